/*
 * Shows a list of notes and highlights that arrives as a JSON string in the "notesData" intent
 * extra. onCreate leads to init, which sets up the toolbar, a loading shimmer, the export button
 * and the list, then calls getIntentJson. getIntentJson parses the JSON, prepareNotesList turns
 * each row into a ReadNotesModel, and makeRecyclerView hands the list to NotesRecyclerAdapter and
 * hides the shimmer. The export button passes the same JSON string and the chapter id to
 * ExportNotesActivity, and a successful result from it is passed on to this activity's caller.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.ReadNotesModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.NotesRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadNotesActivity extends BaseActivity {

  private static final String TAG = "ReadNotesActivity";
  /**
   * Request code that onActivityResult checks to recognise the result coming back from
   * ExportNotesActivity.
   */
  private static final int READ_ACTIVITY_REQUEST = 107;
  private ShimmerFrameLayout loadingShimmer;
  private FloatingActionButton exportFab;
  private RecyclerView notesRecyclerView;
  private String uriId;
  private NotesRecyclerAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    uriId = getIntent().getStringExtra("resId");
    init();
  }

  private void init() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    // The toolbar is installed only when no action bar exists yet, and the title and back icon are
    // set only in that case. If the action bar is still null after setSupportActionBar, init
    // returns before the shimmer, the export button and the list are set up.
    if (getSupportActionBar() == null) {
      setSupportActionBar(toolbar);
      if (getSupportActionBar() == null) {
        return;
      }
      getSupportActionBar().setTitle("Notes and highlights");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
    }
    loadingShimmer = findViewById(R.id.loadingShimmerLayout);
    loadingShimmer.startShimmer();
    exportFab = findViewById(R.id.exportFab);
    exportFab.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent exportActivityIntent =
                new Intent(ReadNotesActivity.this, ExportNotesActivity.class);
            // Export gets the raw "notesData" string, not the parsed list, so rows that are
            // skipped while parsing here are still passed on.
            exportActivityIntent.putExtra(
                "notesJson", ReadNotesActivity.this.getIntent().getStringExtra("notesData"));
            exportActivityIntent.putExtra(
                "chapterId", ReadNotesActivity.this.getIntent().getStringExtra("chapterId"));
            startActivityForResult(exportActivityIntent, READ_ACTIVITY_REQUEST);
          }
        });
    notesRecyclerView = findViewById(R.id.notesRecyclerView);
    notesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    getIntentJson();
  }

  private void getIntentJson() {
    Intent intent = getIntent();
    JSONObject notesJSON = null;
    try {
      notesJSON = new JSONObject(intent.getStringExtra("notesData"));
      // "total" is compared as text, so a numeric 0 and the string "0" both read as "0". A missing
      // "total" also leads to the empty-state branch.
      if (notesJSON.has("total") && !notesJSON.getString("total").equalsIgnoreCase("0")) {
        JSONArray notesArray = notesJSON.getJSONArray("rows");
        // A nonzero total with an empty "rows" array shows the same empty state as a total of 0.
        if (notesArray.length() < 1) {
          loadingShimmer.stopShimmer();
          loadingShimmer.setVisibility(View.GONE);
          customSnackBar.showWithAction("No notes available", "OK", -2, () -> customSnackBar.dismiss());
        } else {
          prepareNotesList(notesArray);
        }
      } else {
        loadingShimmer.stopShimmer();
        loadingShimmer.setVisibility(View.GONE);
        customSnackBar.showWithAction("No notes available", "OK", -2, () -> customSnackBar.dismiss());
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void prepareNotesList(JSONArray notesArray) {
    List<ReadNotesModel> notesData = new ArrayList<>();
    for (int i = 0; i < notesArray.length(); i++) {
      ReadNotesModel model = new ReadNotesModel();
      // Each row is parsed in its own try block, so a malformed row is logged and skipped while
      // the remaining rows are still added.
      try {
        JSONObject currentObj = notesArray.getJSONObject(i);
        model.setQuote(currentObj.getString("quote"));
        JSONArray rangeArray = currentObj.getJSONArray("ranges");
        List<Map<String, String>> rangesList = new ArrayList<>();
        for (int j = 0; j < rangeArray.length(); j++) {
          JSONObject rangeObj = rangeArray.getJSONObject(j);
          Map<String, String> rangeMap = new HashMap<>();
          // Every key of a range object is copied into a string map through getString, so numeric
          // values end up stored as text.
          Iterator<?> keys = rangeObj.keys();

          while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            rangeMap.put(key, rangeObj.getString(key));
          }
          rangesList.add(rangeMap);
        }
        model.setRanges(rangesList);
        model.setText(currentObj.getString("text"));
        List<String> tagsList = new ArrayList<>();
        // A JSON null "tags" value reads back as the text "null" through getString, so that case
        // is skipped along with a missing key. Array entries that read as "null" are dropped in
        // the same way.
        if (currentObj.has("tags")
            && currentObj.getString("tags") != null
            && !currentObj.getString("tags").equalsIgnoreCase("null")) {
          JSONArray tagsArray = currentObj.getJSONArray("tags");

          for (int j = 0; j < tagsArray.length(); j++) {
            if (tagsArray.getString(j) != null
                && !tagsArray.getString(j).equalsIgnoreCase("null")) {
              tagsList.add(tagsArray.getString(j));
            }
          }
        }
        model.setTags(tagsList);
        // Permissions are optional. When present, each key maps to a list of strings, and when
        // absent setPermissions is not called at all.
        if (currentObj.has("permissions")) {
          JSONObject permissionObject = currentObj.getJSONObject("permissions");
          Iterator<?> permsKeys = permissionObject.keys();
          Map<String, List<String>> permissions = new HashMap<>();
          while (permsKeys.hasNext()) {
            String key = String.valueOf(permsKeys.next());
            JSONArray permsArray = permissionObject.getJSONArray(key);
            List<String> permissionList = new ArrayList<>();
            for (int j = 0; j < permsArray.length(); j++) {
              permissionList.add(permsArray.getString(j));
            }
            permissions.put(key, permissionList);
          }

          model.setPermissions(permissions);
        }
        notesData.add(model);
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage());
      }
    }

    // This runs even if every row failed to parse, which gives an empty adapter, and it is the
    // call that stops the shimmer on the success path.
    makeRecyclerView(notesData);
  }

  private void makeRecyclerView(List<ReadNotesModel> notesData) {
    adapter = new NotesRecyclerAdapter(this, notesData);
    notesRecyclerView.setAdapter(adapter);
    loadingShimmer.stopShimmer();
    loadingShimmer.setVisibility(View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a RESULT_OK from the export request closes this screen, passing the export's data back
    // to the caller. Any other result leaves the screen open.
    if(resultCode == RESULT_OK && requestCode == READ_ACTIVITY_REQUEST){
      setResult(RESULT_OK, data);
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_read_notes;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow goes through the same path as the system back button.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
