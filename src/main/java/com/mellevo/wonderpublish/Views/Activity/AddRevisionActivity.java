/*
 * Collects term and definition pairs as rows of editable fields and saves them on the server as a
 * new revision set under a chapter. The rows come from two parallel lists, titles and
 * descriptions, which the adapter displays and this activity grows; saving reads a map back from
 * the adapter. Saving makes two server calls in order. The first sends only the title, with
 * studySetResId -1, and must return a resId. The second sends the pairs tagged with that resId. On
 * success, the new set is appended to the chapter data cached in shared preferences and the server
 * response goes back to the caller as the activity result.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.AddRevisionListAdapter;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;
import com.mellevo.wonderpublish.Views.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses BaseActivity for the layout hook, the network check and the API timer that warns while a
 * save call runs long.
 */
public class AddRevisionActivity extends BaseActivity {

    private static final String TAG = "AddRevisionActivity";
    /**
     * Parallel lists, where index i of each forms one row. addRevision appends to both and then
     * notifies the adapter, so the two lists must stay the same length.
     */
    private List<String> titles, descriptions;
    private RecyclerView addRevisionRecyclerView;
    private AddRevisionListAdapter adapter;
    private AVLoadingIndicatorView addRevisionLoader;
    private FrameLayout saveButtonFrame;
    private Context mContext;
    /**
     * resId returned by the first save call; it is sent as studySetResId in the second call.
     */
    private String resId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_revision;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        init();
        try {
            // The bottom tab bar is wired to the shared tab layout; any exception is printed and
            // the screen still opens.
            new BottomNavigation(mContext,AddRevisionActivity.this, (TabLayout) findViewById(R.id.bottom_navigation_tabLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The title and up arrow are set only when no action bar exists yet. The title comes from
        // the "title" extra, which is also the name sent to the server when saving.
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() == null)
                return;
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titles = new ArrayList<>();
        descriptions = new ArrayList<>();
        addRevisionRecyclerView = findViewById(R.id.addRevisionRecyclerView);
        addRevisionLoader = findViewById(R.id.addRevisionLoader);
        addRevisionRecyclerView.setLayoutManager(new LinearLayoutManager(AddRevisionActivity.this));

        saveButtonFrame = findViewById(R.id.saveButtonFrame);

        // Must run last, after the lists and views above are ready.
        setupRevisionList();
    }

    private void setupRevisionList() {
        // Guarantees one blank row so the user has somewhere to type; lists that already hold rows
        // are shown as they are.
        if (titles.isEmpty()) {
            titles.add("");
            descriptions.add("");
        }
        // A fresh adapter is built on each call, replacing any earlier one. The save frame is then
        // shown and its click runs validation.
        adapter = new AddRevisionListAdapter(AddRevisionActivity.this, titles, descriptions);
        addRevisionRecyclerView.setAdapter(adapter);
        saveButtonFrame.setVisibility(View.VISIBLE);
        saveButtonFrame.setOnClickListener(view -> {
            getInputTermsAndDefinitions();
        });
    }

    private void getTermDefinitions() {
        addRevisionLoader.show();
        ChapterFetcher fetcher = new ChapterFetcher();
        fetcher.getKeyValues(getIntent().getStringExtra("resId"), false,
                new ResultListener() {
                    @Override
                    public void onWSResultFailed(String result, int requestCode) {
                        addRevisionLoader.hide();
                        Utils.showErrorToast(AddRevisionActivity.this, requestCode);
                    }

                    @Override
                    public void onWSResultSuccess(JSONObject result, int requestCode) {
                        addRevisionLoader.hide();
                        JSONArray responseArray = ServerResponseProcessingEngine.getJsonArray(result, "keyValues");
                        if (responseArray != null) {
                            try {
                                for (int index = 0; index < responseArray.length(); index++) {
                                    JSONObject revisionObject = responseArray.getJSONObject(index);
                                    if (revisionObject.has("term")) {
                                        String term = revisionObject.getString("term");
                                        titles.add(term);
                                    }
                                    if (revisionObject.has("definition")) {
                                        String definition = revisionObject.getString("definition");
                                        descriptions.add(definition);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            setupRevisionList();
                        } else
                            Toast.makeText(AddRevisionActivity.this, R.string.no_revision_found, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getInputTermsAndDefinitions() {
        HashMap<String, String> termDefinitionMap = adapter.getTermDefinitionMap();
        // An empty map does nothing and shows no message. With 1 to 3 entries, for example 3, only
        // the minimum-count toast shows. With 4 or more entries and a network, the two-call save
        // starts.
        if (!termDefinitionMap.isEmpty()) {
            if (termDefinitionMap.size() < 4)
                Toast.makeText(this, R.string.minimum_mcq_revision, Toast.LENGTH_SHORT).show();
            else {
                if (isNetworkAvailable())
                    createRevision();
                else
                    Toast.makeText(this, "No internet available.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First save call. Its success is the only path into updateRevision, and the loader shown here
     * stays up until that second call ends.
     */
    private void createRevision() {
        addRevisionLoader.show();
        ChapterFetcher fetcher = new ChapterFetcher();
        HashMap<String, String> params = new HashMap<>();
        params.put("title", getIntent().getStringExtra("title"));
        // No set id exists yet, so -1 is sent, together with a count of 0 passed below.
        params.put("studySetResId", "-1");
        // Starts the repeating slow-call warning; each callback below stops it.
        startApiTimer();
        fetcher.saveKeyValues(getIntent().getStringExtra("chapterId"),
                params, 0, new ResultListener() {
                    @Override
                    public void onWSResultFailed(String result, int requestCode) {
                        stopApiTimer();
                        addRevisionLoader.hide();
                        Utils.showErrorToast(AddRevisionActivity.this, requestCode);
                    }

                    @Override
                    public void onWSResultSuccess(JSONObject result, int requestCode) {
                        stopApiTimer();
                        // Only a response carrying resId continues. Any other response hides the
                        // loader and shows the error toast for the request code.
                        if (result != null && result.has("resId")) {
                            resId = result.optString("resId");
                            // The map is fetched from the adapter again here instead of reusing
                            // the one checked during validation.
                            updateRevision(adapter.getTermDefinitionMap());
                        } else {
                            addRevisionLoader.hide();
                            Utils.showErrorToast(AddRevisionActivity.this, requestCode);
                        }
                    }
                });
    }

    private void updateRevision(HashMap<String, String> termDefinitionMap) {
        if (isNetworkAvailable()) {
            // Computed before studySetResId is put into the map, so only the adapter's entries
            // count. For example, 8 entries give 4; with integer division, 9 also gives 4.
            int totalRevision = termDefinitionMap.size() / 2;
            // The set id travels as one more entry in the same map that is sent as parameters.
            termDefinitionMap.put("studySetResId", resId);
            ChapterFetcher fetcher = new ChapterFetcher();
            startApiTimer();
            fetcher.saveKeyValues(getIntent().getStringExtra("chapterId"),
                    termDefinitionMap, totalRevision, new ResultListener() {
                        @Override
                        public void onWSResultFailed(String result, int requestCode) {
                            addRevisionLoader.hide();
                            stopApiTimer();
                            Utils.showErrorToast(AddRevisionActivity.this, requestCode);
                        }

                        @Override
                        public void onWSResultSuccess(JSONObject result, int requestCode) {
                            stopApiTimer();
                            addRevisionLoader.hide();
                            Toast.makeText(AddRevisionActivity.this, R.string.revision_added_successfully, Toast.LENGTH_SHORT).show();
                            Intent resultIntent = new Intent();
                            try {
                                // Cached chapter contents are stored as JSON text keyed by
                                // chapterId; the new set is added to them locally instead of
                                // fetching them again.
                                String tocString = PublishSharedPrefs.getInstance(AddRevisionActivity.this)
                                        .getUserChaptersDetails(getIntent().getStringExtra("chapterId"));
                                JSONObject tocObject = new JSONObject(tocString);
                                JSONArray newResults = tocObject.getJSONArray("results");
                                // Grade, subject, bookId and level are copied from the first
                                // cached result. If the results are empty or the cache is not
                                // valid JSON, this throws JSONException, which is caught and
                                // logged. The activity then closes with no result set.
                                JSONObject popupResult = newResults.getJSONObject(0);
                                JSONObject newResult = new JSONObject();
                                // getString throws if this response lacks resId; the catch below
                                // then closes the screen without a result.
                                newResult.put("id", result.getString("resId"));
                                newResult.put("topicId", getIntent().getStringExtra("chapterId"));
                                newResult.put("resType", "KeyValues");
                                newResult.put("resLink", "blank");
                                newResult.put("resName", getIntent().getStringExtra("title"));
                                // Date.toString gives the default Java date text, not a fixed
                                // pattern.
                                newResult.put("dateCreated", new Date().toString());
                                newResult.put("topicName", getIntent().getStringExtra("chapterName"));
                                newResult.put("syllabus", getIntent().getStringExtra("syllabus"));
                                newResult.put("grade", popupResult.optString("grade"));
                                newResult.put("subject", popupResult.optString("subject"));
                                newResult.put("sharing", "createdbyuser");
                                newResult.put("bookId", popupResult.optString("bookId"));
                                newResult.put("revisionPresent", true);
                                newResult.put("level", popupResult.optString("level"));
                                // Appended after the existing results, then the whole object is
                                // written back so later reads of this chapter include the new set.
                                newResults.put(newResult);
                                PublishSharedPrefs.getInstance(AddRevisionActivity.this)
                                        .setUserChaptersDetails(getIntent().getStringExtra("chapterId"), tocObject.toString());
                                // The title is added to the server response before it is passed
                                // back as the "data" extra.
                                result.put("title", getIntent().getStringExtra("title"));
                                resultIntent.putExtra("data", result.toString());
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                // On any JSON failure the screen still closes, but RESULT_OK is
                                // never set.
                                finish();
                            }
                        }
                    });
        } else {
            // The loader was shown by createRevision, so it is hidden here when the second call
            // cannot start.
            addRevisionLoader.hide();
            Toast.makeText(AddRevisionActivity.this,
                    R.string.internet_connection_offline_text_short, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one blank row at the end and scrolls to it. For example, with 3 rows the new row is
     * inserted at index 3 and the list scrolls to position 3.
     */
    public void addRevision() {
        titles.add("");
        descriptions.add("");
        adapter.notifyItemInserted(titles.size() - 1);
        addRevisionRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onBackPressed() {
        showCloseDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed through onBackPressed, so it asks for confirmation too;
        // other items fall to the superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void showCloseDialog() {
        // One listener serves both buttons. Positive closes without saving; negative only
        // dismisses the dialog.
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog title joins the exit string with the current action bar title.
        builder.setTitle(getString(R.string.exit_revision) + " " + getSupportActionBar().getTitle() + " ?");
        builder.setMessage(R.string.exit_revision_message)
                .setPositiveButton(R.string.exit_revision_dialog, onClickListener)
                .setNegativeButton(R.string.no_revision_dialog, onClickListener).show();
    }
}
