/*
 * Lets the user turn notes, passed in as a JSON string extra named "selectedNotes", into a saved
 * study set. The notes feed a StudySetAdapter. Tapping the save frame checks that the adapter's
 * term/definition map has at least four entries, then asks for a title in a dialog. Saving makes
 * two ChapterFetcher.saveKeyValues calls in sequence: the first stores the title and returns a
 * resId, and the second stores the map tagged with that resId. When the second call succeeds, the
 * server result plus the title goes back to the caller as the "data" extra with RESULT_OK, and the
 * activity finishes.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.StudySetAdapter;
import com.mellevo.wonderpublish.Views.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateStudySetActivity extends BaseActivity {

    private static final String TAG = "CreateStudySetActivity";

    /**
     * Stays null if parsing the extra throws JSONException; it is then handed to the adapter
     * unchanged.
     */
    private JSONArray selectedNotes;
    private RecyclerView studySetRecyclerView;
    private StudySetAdapter adapter;
    private AVLoadingIndicatorView saveLoader;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_create_study_set;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The toolbar is installed only when no action bar exists yet, so an existing bar keeps
        // its own title and up indicator.
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Create Study Set");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }

        try {
            selectedNotes = new JSONArray(getIntent().getStringExtra("selectedNotes"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        saveLoader = findViewById(R.id.saveLoader);
        studySetRecyclerView = findViewById(R.id.studySetRecyclerView);
        adapter = new StudySetAdapter(this, selectedNotes);
        studySetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        studySetRecyclerView.setAdapter(adapter);

        FrameLayout saveBtn = findViewById(R.id.saveButtonFrame);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null map makes the tap do nothing, with no toast and no dialog.
                HashMap<String, String> map = adapter.getTermDefinitionMap();
                if (map != null) {
                    // For example, a map with 3 entries shows the minimum message, while one with
                    // 4 entries opens the title dialog.
                    if (map.size() < 4) {
                        Toast.makeText(CreateStudySetActivity.this, getResources().getString(R.string.minimum_mcq_revision), Toast.LENGTH_SHORT).show();
                    } else {
                        showTitleDialog();
                    }
                }
            }
        });
    }

    private void showTitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateStudySetActivity.this);
        builder.setTitle("Create Title");
        View customView = LayoutInflater.from(CreateStudySetActivity.this).inflate(R.layout.title_edit_txt_header, null);
        EditText titleTxt = customView.findViewById(R.id.titleTxt);
        builder.setView(customView);
        // The buttons get null listeners here and are rewired after show(), because getButton only
        // returns them once the dialog is shown. Tapping ADD with an empty title then keeps the
        // dialog open instead of dismissing it.
        builder.setPositiveButton("ADD", null);
        builder.setNegativeButton("CANCEL", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(androidx.core.content.ContextCompat.getColor(CreateStudySetActivity.this, R.color.colorAccent));
        negativeButton.setTextColor(androidx.core.content.ContextCompat.getColor(CreateStudySetActivity.this, R.color.colorActionBarText));
        positiveButton.setOnClickListener(view -> {
            if (!titleTxt.getText().toString().isEmpty()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("title", titleTxt.getText().toString());
                // The first save always sends studySetResId as "-1", and processDataToSave later
                // overwrites this key with the resId the server returned.
                map.put("studySetResId", "-1");
                createTitle(map);
                dialog.dismiss();
            } else {
                Toast.makeText(CreateStudySetActivity.this, "Please enter title.", Toast.LENGTH_SHORT).show();
            }
        });
        negativeButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Performs the first save, sending only the title map with a quiz count of 0. It shows the
     * loader before the request, and the loader is hidden on failure or after the second save.
     */
    private void createTitle(HashMap<String, String> titleMap) {
        if (isNetworkAvailable()) {
            if (adapter != null && adapter.getTermDefinitionMap() != null) {
                saveLoader.smoothToShow();
                ChapterFetcher chapterFetcher = new ChapterFetcher();
                chapterFetcher.saveKeyValues(getIntent().getStringExtra("chapterId"), titleMap, 0, new ResultListener() {
                    @Override
                    public void onWSResultFailed(String errorMsg, int statusCode) {
                        Utils.showErrorToast(CreateStudySetActivity.this, statusCode);
                        saveLoader.smoothToHide();
                    }

                    @Override
                    public void onWSResultSuccess(JSONObject result, int statusCode) {
                        try {
                            // If the result has no resId, no second save is made and the loader is
                            // not hidden here.
                            if (result != null && result.has("resId")) {
                                processDataToSave(adapter.getTermDefinitionMap(), result.optString("resId"), titleMap.get("title"));
                            }
                        } catch (Exception e) {
                            // Any exception from the first attempt leads to one more
                            // processDataToSave call with the same arguments, but only while the
                            // adapter map is still available.
                            if (adapter != null && adapter.getTermDefinitionMap() != null) {
                                processDataToSave(adapter.getTermDefinitionMap(), result.optString("resId"), titleMap.get("title"));
                            } else {
                                customSnackBar.show("Fields can't be empty", Snackbar.LENGTH_SHORT);
                            }
                        }
                    }
                });
            } else {
                customSnackBar.showWithAction("Problem while saving revision. Please try again.", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
            }
        } else {
            customSnackBar.showWithAction("No internet available.", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        }
    }

    private void processDataToSave(HashMap<String, String> dataMap, String titleId, String title) {
        // Counted before studySetResId is added, so that key is not included. Integer division
        // gives 8 entries → 4 and 5 entries → 2.
        final int quizCount = dataMap.size() / 2;
        dataMap.put("studySetResId", titleId);
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        chapterFetcher.saveKeyValues(getIntent().getStringExtra("chapterId"), dataMap, quizCount, new ResultListener() {
            @Override
            public void onWSResultFailed(String errorMsg, int statusCode) {
                saveLoader.hide();
                customSnackBar.showError(statusCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                Toast.makeText(CreateStudySetActivity.this, "Study set created successfully.", Toast.LENGTH_SHORT).show();
                saveLoader.hide();
                Intent intent = new Intent();
                try {
                    // The title is added to the server's own result so the caller receives both.
                    // If put throws, no result is set, yet the activity still finishes.
                    result.put("title", title);
                    intent.putExtra("data", result.toString());
                    setResult(RESULT_OK, intent);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {// gets called on back arrow(home)
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
