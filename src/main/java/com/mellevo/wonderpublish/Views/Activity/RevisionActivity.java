package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.RevisionListAdapter;
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One study set (a "KeyValues" resource) of a chapter: its terms and definitions, with flash cards
 * and a multiple-choice revision quiz made from them. The chapter's all tab starts it with the
 * extras resId/quizId (the set), type, title, chapterName, syllabus and chapterId. Terms added at
 * the foot of the list are saved into the set; the server changes only the user's own sets.
 */
public class RevisionActivity extends BaseActivity {

    private static final String TAG = "RevisionActivity";
    private RecyclerView revisionRecyclerView;
    private AVLoadingIndicatorView revisionLoader;
    private FrameLayout saveButtonFrame;
    private RevisionListAdapter adapter;
    private List<String> titles, definitions, revisionIds;
    private HashMap<String, JSONObject> revisionResult;
    /**
     * The set as the server answered it ({resId, title, keyValues[]}): what the flash cards show.
     */
    private String keyValuesJson;
    /**
     * How many pairs the set holds on the server; the rows after them are new.
     */
    private int savedCount;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_revision;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        titles = new ArrayList<>();
        definitions = new ArrayList<>();
        revisionIds = new ArrayList<>();
        revisionResult = new HashMap<>();
        revisionRecyclerView = findViewById(R.id.revisionRecyclerView);
        revisionLoader = findViewById(R.id.revisionLoader);
        saveButtonFrame = findViewById(R.id.saveButtonFrame);
        revisionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        saveButtonFrame.setVisibility(View.GONE);
        saveButtonFrame.setOnClickListener(view -> saveRevision());
        getKeyValues();
    }

    /**
     * Loads the set's pairs and lists them. An empty set starts with one blank row to type in.
     */
    private void getKeyValues() {
        revisionLoader.show();
        new ChapterFetcher().getKeyValues(getIntent().getStringExtra("resId"), false, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int statusCode) {
                revisionLoader.hide();
                customSnackBar.showError(statusCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                revisionLoader.hide();
                keyValuesJson = result.toString();
                titles.clear();
                definitions.clear();
                revisionIds.clear();
                JSONArray keyValues = ServerResponseProcessingEngine.getJsonArray(result, "keyValues");
                if (keyValues != null) {
                    for (int index = 0; index < keyValues.length(); index++) {
                        JSONObject pair = keyValues.optJSONObject(index);
                        if (pair == null) continue;
                        titles.add(pair.optString("term"));
                        definitions.add(pair.optString("definition"));
                        if (pair.has("id")) revisionIds.add(pair.optString("id"));
                    }
                }
                savedCount = titles.size();
                boolean emptySet = titles.isEmpty();
                if (emptySet) {
                    titles.add("");
                    definitions.add("");
                }
                adapter = new RevisionListAdapter(RevisionActivity.this, titles, definitions, revisionResult,
                        revisionIds, getIntent().getStringExtra("syllabus"));
                revisionRecyclerView.setAdapter(adapter);
                if (emptySet) {
                    // The blank row is a new one, so what is typed in it is collected.
                    adapter.refreshListUI(0);
                    saveButtonFrame.setVisibility(View.VISIBLE);
                } else {
                    saveButtonFrame.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The add row at the foot of the list: one more blank term to type in.
     */
    public void addRevision() {
        if (adapter == null) return;
        titles.add("");
        definitions.add("");
        adapter.notifyItemInserted(titles.size());
        revisionRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
        saveButtonFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the set's pairs with the new ones after them; the server keeps what is sent as the set.
     */
    private void saveRevision() {
        HashMap<String, String> newTerms = adapter.getTermDefinitionMap();
        if (newTerms.isEmpty()) {
            Toast.makeText(this, "Please enter the term and its definition.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.internet_connection_offline_text_short, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        int count = 0;
        for (int index = 0; index < savedCount; index++, count++) {
            params.put("term" + count, titles.get(index));
            params.put("definition" + count, definitions.get(index));
        }
        for (int index = 0; index < newTerms.size() / 2; index++, count++) {
            params.put("term" + count, newTerms.get("term" + index));
            params.put("definition" + count, newTerms.get("definition" + index));
        }
        params.put("studySetResId", getIntent().getStringExtra("resId"));
        revisionLoader.show();
        new ChapterFetcher().saveKeyValues(getIntent().getStringExtra("chapterId"), params, count, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int statusCode) {
                revisionLoader.hide();
                customSnackBar.showError(statusCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                revisionLoader.hide();
                Toast.makeText(RevisionActivity.this, R.string.revision_added_successfully, Toast.LENGTH_SHORT).show();
                getKeyValues();
            }
        });
    }

    /**
     * The flash-cards card: the set's terms, turned over to their definitions.
     */
    public void startFlashCards() {
        if (keyValuesJson == null) return;
        Intent intent = new Intent(this, FlashCardActivity.class);
        intent.putExtra("flashcardobject", keyValuesJson);
        startActivity(intent);
    }

    /**
     * The MCQ card: the set asked as multiple-choice questions in the practice player, which
     * records the attempt as a revision quiz.
     */
    public void startRevisionMCQ() {
        if (!isNetworkAvailable()) {
            customSnackBar.show(getString(R.string.internet_connection_offline_text_short), Snackbar.LENGTH_SHORT);
            adapter.notifyItemChanged(0);
            return;
        }
        revisionLoader.show();
        new ChapterFetcher().getFlashCardMcq(getIntent().getStringExtra("resId"), new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int statusCode) {
                revisionLoader.hide();
                customSnackBar.showError(statusCode);
                adapter.notifyItemChanged(0);
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                revisionLoader.hide();
                Intent intent = new Intent(RevisionActivity.this, PracticeActivity.class);
                intent.putExtra("revision", result.toString());
                intent.putExtra("quizId", getIntent().getStringExtra("quizId"));
                intent.putExtra("resId", getIntent().getStringExtra("resId"));
                intent.putExtra("resType", getIntent().getStringExtra("type"));
                startActivity(intent);
                // Turns the MCQ card on again.
                adapter.notifyItemChanged(0);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
