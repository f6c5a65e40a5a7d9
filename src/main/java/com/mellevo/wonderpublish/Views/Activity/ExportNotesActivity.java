/*
 * Shows the notes passed in the notesJson extra as a tappable list, lets the user pick several of
 * them, and hands the picked notes to CreateStudySetActivity. Each tap toggles a row's checkbox
 * and adds or removes that note in selectedChaptersArray and, as a position string, in
 * ExportNotesAdapter.selectedItems, so the two stay in step. The export frame is visible only
 * while at least one note is picked, and pressing it sends the picks with the chapterId extra
 * onward. An OK result from that screen is passed back to this activity's caller and this screen
 * closes. A separate title dialog posts a typed title through createTitle to
 * ChapterFetcher.saveKeyValues.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.ExportNotesAdapter;
import com.mellevo.wonderpublish.Views.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportNotesActivity extends BaseActivity {

    private static final String TAG = "ExportNotesActivity";
    private RecyclerView exportListRecycler;
    private FrameLayout exportButtonFrame;
    /**
     * Holds the rows array parsed from the notesJson extra; if parsing throws it stays null, and
     * that null is what the adapter and the tap handler receive.
     */
    private JSONArray notesArray;
    private ExportNotesAdapter notesAdapter;
    /**
     * Rebuilt from scratch on every export press, so earlier presses leave nothing behind in it.
     */
    private JSONArray exportNotes;
    private AVLoadingIndicatorView exportloader;
    /**
     * Picked notes in the order they were tapped; the export frame's visibility follows whether
     * this list is empty.
     */
    private List<JSONObject> selectedChaptersArray;
    /**
     * Request code that tags the CreateStudySetActivity launch so onActivityResult can match its
     * reply.
     */
    private static final int READ_ACTIVITY_REQUEST = 107;

    /**
     * Copies the picks in tap order into a fresh JSONArray and sends it as a string, so two taps
     * on rows 4 then 1 arrive as [row4, row1].
     */
    private void addStudySet() {
        exportNotes = new JSONArray();
        for (JSONObject jsonObject : selectedChaptersArray) {
            exportNotes.put(jsonObject);
        }

        Intent studySetIntent = new Intent(this, CreateStudySetActivity.class);
        studySetIntent.putExtra("selectedNotes", exportNotes.toString());
        studySetIntent.putExtra("chapterId", getIntent().getStringExtra("chapterId"));
        startActivityForResult(studySetIntent, READ_ACTIVITY_REQUEST);
        // The loader is hidden as soon as the next screen is launched, without waiting for a
        // result.
        exportloader.smoothToHide();
    }

    /**
     * Sends the title with chapterId to saveKeyValues. The success callback is empty, so on
     * success the loader stays visible; only failure hides it.
     */
    private void createTitle(HashMap<String, String> postData) {
        if (isNetworkAvailable()) {
            exportloader.smoothToShow();
            new ChapterFetcher().saveKeyValues(getIntent().getStringExtra("chapterId"), postData, 0, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int type) {
                }

                @Override
                public void onWSResultFailed(String message, int error) {
                    Utils.showErrorToast(ExportNotesActivity.this, error);
                    exportloader.smoothToHide();
                }
            });
        } else {

            Toast.makeText(this,"No internet available.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the title prompt with null button listeners, so no built-in dismiss-on-click is
     * attached and the listeners set below take over.
     */
    private void showTitleDialog() {
        AlertDialog.Builder titleDialog = new AlertDialog.Builder(ExportNotesActivity.this);
        titleDialog.setTitle("Create Title");
        View titleEditTxtView = LayoutInflater.from(this).inflate(R.layout.title_edit_txt_header, null);
        final EditText titleTxt = (EditText) titleEditTxtView.findViewById(R.id.titleTxt);
        titleDialog.setView(titleEditTxtView);
        titleDialog.setPositiveButton("ADD", null);
        titleDialog.setNegativeButton("CANCEL", null);
        final AlertDialog alertDialog = titleDialog.create();
        alertDialog.show();
        // getButton is called only after show(), because the dialog's buttons are created when it
        // is shown.
        Button enroll = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        enroll.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        cancel.setTextColor(ContextCompat.getColor(this, R.color.colorActionBarText));
        enroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty title keeps the dialog open and shows a snackbar; a non-empty one is
                // posted with studySetResId "-1" and the dialog closes.
                if (!titleTxt.getText().toString().isEmpty()) {
                    HashMap<String,String> postData = new HashMap<>();
                    postData.put("title",titleTxt.getText().toString());
                    postData.put("studySetResId","-1");
                    createTitle(postData);
                    alertDialog.dismiss();
                } else {
                    showTopSnackBar("Please enter title");
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode==RESULT_OK && requestCode == READ_ACTIVITY_REQUEST) {
            setResult(Activity.RESULT_OK,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exportListRecycler = (RecyclerView) findViewById(R.id.exportListRecycler);
        exportButtonFrame = (FrameLayout) findViewById(R.id.exportButtonFrame);
        exportloader = (AVLoadingIndicatorView) findViewById(R.id.exportloader);

        try {
            JSONObject notesObj = new JSONObject(getIntent().getStringExtra("notesJson"));
            notesArray = notesObj.getJSONArray("rows");
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Select highlights to export");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
        // Starts each screen with no picks, which is why the export frame is hidden a few lines
        // below.
        selectedChaptersArray = new ArrayList<>();
        notesAdapter = new ExportNotesAdapter(this,notesArray);
        exportListRecycler.setLayoutManager(new LinearLayoutManager(this));
        exportListRecycler.setAdapter(notesAdapter);
        exportButtonFrame.setVisibility(View.GONE);
        exportButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addStudySet();
            }
        });
        exportListRecycler.addOnItemTouchListener(new ExportNotesActivity.NotesListItemClickListener(ExportNotesActivity.this, new ExportNotesActivity.NotesListItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CheckBox exportCheckBox = (CheckBox) view.findViewById(R.id.exportCheckBox);
                TextView exportNoteTxt = (TextView) view.findViewById(R.id.exportNoteTxt);
                // The branch is chosen from the checkbox state before the toggle at the end, so an
                // unchecked row is added and a checked row is removed.
                if (!exportCheckBox.isChecked()) {
                    selectedChaptersArray.add(notesArray.optJSONObject(position));
                    ExportNotesAdapter.selectedItems.add(String.valueOf(position));
                    exportButtonFrame.setVisibility(View.VISIBLE);
                } else {
                    // Removal finds the note by equals, matching it to the object added earlier
                    // because optJSONObject hands back the stored row; a child with no adapter
                    // position (-1) gives null here, as it did when added.
                    selectedChaptersArray.remove(notesArray.optJSONObject(position));
                    ExportNotesAdapter.selectedItems.remove(String.valueOf(position));
                    // The frame is hidden again only when the last pick is removed, for example
                    // after tapping rows 2, 5, then 2 and 5 again.
                    if (selectedChaptersArray.size()==0) {
                        exportButtonFrame.setVisibility(View.GONE);
                    }
                }
                exportCheckBox.setChecked(!exportCheckBox.isChecked());
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_export_notes;
    }

    /**
     * Turns taps on RecyclerView rows into onItemClick calls with the tapped child view and its
     * adapter position.
     */
    private static class NotesListItemClickListener implements RecyclerView.OnItemTouchListener {
        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }

        private OnItemClickListener mListener;

        GestureDetector mGestureDetector;

        NotesListItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // onSingleTapUp returning true makes onTouchEvent report true only when a tap
            // finishes, so scrolls and flings do not select rows.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }

            // Returning false never claims the gesture, so the list keeps scrolling normally under
            // this listener.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
            // not used
        }
    }

}
