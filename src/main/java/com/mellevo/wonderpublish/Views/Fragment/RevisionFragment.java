/*
 * Draws a chapter's revision sets from static lists that the host fills through onRevisionRequest
 * and setIsSharable. Because the lists are static, any instance the host holds can deliver data
 * while the instance whose view exists (shownFragment) draws it. Tapping a set logs the action,
 * marks it seen and opens it in RevisionActivity; delete and share requests go to the host. Adding
 * a set checks shop view, sign-in and network, asks for a title if there is none, then starts
 * AddRevisionActivity from the host activity. The saved set returns through onActivityResult and
 * is appended to all five static lists at once.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.parsing.OfflineChecker;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Activity.AddRevisionActivity;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.RevisionActivity;
import com.mellevo.wonderpublish.Views.Adapters.RevisionRecyclerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The revision tab of a chapter: its study sets of terms and definitions (KeyValues). A set opens
 * in RevisionActivity; a signed-in user of a library book can add sets (AddRevisionActivity, whose
 * result the host hands back through onActivityResult) and remove, or share, the ones they made.
 * The host hands the sets over on whichever instance it holds, so they are kept statically and
 * drawn by the instance on screen.
 */
public class RevisionFragment extends Fragment implements RevisionRecyclerAdapter.onItemClicked {

    private static final String TAG = "RevisionFragment";
    private static final String ARG_LOGGED_IN = "userLoggedIn";
    /**
     * Read in onCreate to decide whether adding sets is refused.
     */
    private static final String ARG_SHOP_VIEW = "shopView";
    /** The request code the host forwards to onActivityResult for a new set. */
    private static final int ADD_REVISION_REQUEST = 101;

    /**
     * Shared by every instance. Position i in names, topics, ids, syllabus and sharable flags
     * describes the same set, and onRevisionRequest replaces these lists as a whole.
     */
    private static List<String> revisionNames = new ArrayList<>();
    private static List<String> revisionTopics = new ArrayList<>();
    private static List<String> revisionResIds = new ArrayList<>();
    private static List<String> revisionSyllabus = new ArrayList<>();
    private static List<Boolean> revisionSharable = new ArrayList<>();
    private static String revisionBookId, revisionChapterName;
    private static Integer revisionChapterId;
    /** The instance whose view is on screen, or null. */
    private static RevisionFragment shownFragment;

    private OnFragmentInteractionListener mListener;
    /**
     * Defaults to false when the fragment was made without arguments.
     */
    private boolean mShopView;
    /**
     * Set just before the editor starts and cleared on the next resume, so the host's loading is
     * ended exactly once per opening.
     */
    private boolean editorOpened;
    private TextView mChapterTitle, mEmptyText;
    private RecyclerView mRevisionRecyclerView;

    public RevisionFragment() {
        // Required empty public constructor
    }

    public static RevisionFragment newInstance(Boolean userLoggedIn, boolean shopView) {
        RevisionFragment fragment = new RevisionFragment();
        Bundle args = new Bundle();
        // Boolean.TRUE.equals turns a null argument into false.
        args.putBoolean(ARG_LOGGED_IN, Boolean.TRUE.equals(userLoggedIn));
        args.putBoolean(ARG_SHOP_VIEW, shopView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShopView = getArguments().getBoolean(ARG_SHOP_VIEW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chapter_resources, container, false);
        mChapterTitle = v.findViewById(R.id.chapterResourceTitle);
        mEmptyText = v.findViewById(R.id.chapterResourceEmpty);
        mEmptyText.setText(R.string.no_revision_found);
        TextView addButton = v.findViewById(R.id.chapterResourceAddBtn);
        addButton.setText(R.string.add_revision);
        addButton.setVisibility(View.VISIBLE);
        // An empty title makes addRevision ask the user for one in a dialog.
        addButton.setOnClickListener(view -> validateAddRevision(""));
        // The shared layout's refresh control is disabled here; the content comes only from the
        // host.
        v.findViewById(R.id.chapterResourceRefresh).setEnabled(false);
        mRevisionRecyclerView = v.findViewById(R.id.chapterResourceList);
        mRevisionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before drawing, so a reply the host sends during getContentList reaches this
        // instance through onRevisionRequest.
        shownFragment = this;
        showRevisions();
        mListener.getContentList();
    }

    /**
     * Coming back from the editor ends the loading the host showed while it opened.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (editorOpened && mListener != null) {
            editorOpened = false;
            // Pairs with onAddTitle(true) in addRevision, ending the loading the host showed.
            mListener.onAddTitle(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared only if this instance is still registered, so a newer instance that already took
        // over is not dropped.
        if (shownFragment == this) {
            shownFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * One flag per set: true for the book's own sets, false for the ones the user made (these can
     * be removed and shared).
     */
    public void setIsSharable(List<Boolean> isSharable) {
        // Set separately from onRevisionRequest. The adapter reads it beside revisionNames, so it
        // must line up with the names by index.
        revisionSharable = isSharable;
    }

    /**
     * The chapter's study sets: names, topics, ids and syllabus line up by index. chapterId is the
     * chapter's id, chapterName its numbered title.
     */
    public void onRevisionRequest(BookContentActivity activity, List<String> names, List<String> topics,
                                  List<String> resIds, String bookId, Integer chapterId, String chapterName,
                                  List<String> syllabus) {
        revisionNames = names;
        revisionTopics = topics;
        revisionResIds = resIds;
        revisionBookId = bookId;
        revisionChapterId = chapterId;
        revisionChapterName = chapterName;
        revisionSyllabus = syllabus;
        // Only the instance on screen redraws; with no view shown, the data waits for the next
        // onViewCreated.
        if (shownFragment != null) {
            shownFragment.showRevisions();
        }
    }

    private void showRevisions() {
        // Before the view exists or after detaching, nothing is drawn.
        if (mRevisionRecyclerView == null || getActivity() == null) {
            return;
        }
        // A null chapter name keeps whatever title was shown before.
        if (revisionChapterName != null) {
            mChapterTitle.setText(revisionChapterName);
            mChapterTitle.setVisibility(View.VISIBLE);
        }
        mEmptyText.setVisibility(revisionNames.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built over the same static lists on each redraw.
        mRevisionRecyclerView.setAdapter(new RevisionRecyclerAdapter(getActivity(), revisionNames, revisionSharable, this));
    }

    /**
     * Opens the set at position for revising (also used for deep links).
     */
    @Override
    public void onRevisionClicked(int position) {
        // Clicks and deep links may arrive on an instance without a view, so the work goes to the
        // instance on screen when there is one.
        RevisionFragment target = shownFragment != null ? shownFragment : this;
        target.openRevision(position);
    }

    private void openRevision(int position) {
        // Positions outside the id list are ignored, for example 3 when there are three sets.
        if (getActivity() == null || position < 0 || position >= revisionResIds.size()) {
            return;
        }
        String resId = revisionResIds.get(position);
        HashMap<String, String> action = new HashMap<>();
        action.put("id", resId);
        action.put("resId", resId);
        action.put("fromTab", "revision");
        action.put("actionName", "revision");
        action.put("viewFrom", "");
        new UserLogHelper().logActions(action);
        // The set is marked seen and the action logged before RevisionActivity starts.
        Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
        Intent revisionIntent = new Intent(getActivity(), RevisionActivity.class);
        revisionIntent.putExtra("quizId", resId);
        revisionIntent.putExtra("type", "KeyValues");
        revisionIntent.putExtra("title", revisionNames.get(position));
        // Falls back to the chapter name when topics is shorter, e.g. two topics and position 2.
        revisionIntent.putExtra("chapterName", position < revisionTopics.size() ? revisionTopics.get(position) : revisionChapterName);
        revisionIntent.putExtra("resId", resId);
        // A missing syllabus entry is sent as an empty string.
        revisionIntent.putExtra("syllabus", position < revisionSyllabus.size() ? revisionSyllabus.get(position) : "");
        revisionIntent.putExtra("chapterId", String.valueOf(revisionChapterId));
        startActivity(revisionIntent);
    }

    @Override
    public void onDeleteClicked(int position) {
        // The name is read at the same position as the id, so both lists must line up for this
        // lookup.
        if (mListener != null && position >= 0 && position < revisionResIds.size()) {
            // Sends the set's id and its name; the host does the deletion.
            mListener.deleteResource(revisionResIds.get(position), revisionNames.get(position));
        }
    }

    @Override
    public void onMenuItemClicked(int itemId, int position) {
        if (mListener == null || position < 0 || position >= revisionResIds.size()) {
            return;
        }
        if (itemId == R.id.showshareview) {
            // Sharing sends the book, chapter id as text, chapter name, the set's id and name,
            // type KeyValues and an empty reference.
            mListener.shareResource(revisionBookId, String.valueOf(revisionChapterId), revisionChapterName,
                    revisionResIds.get(position), revisionNames.get(position), "KeyValues", "");
        } else if (itemId == R.id.delete) {
            // The menu's delete entry takes the same path as the delete button, bounds check
            // included.
            onDeleteClicked(position);
        }
    }

    /**
     * Starts adding a study set to the chapter: only a signed-in user of a library book, and only
     * online. Without a title the user is asked for one first.
     */
    public void validateAddRevision(String title) {
        RevisionFragment target = shownFragment != null ? shownFragment : this;
        // Forwarded like onRevisionClicked, so the on-screen instance runs the checks with its own
        // activity and shop-view flag.
        target.addRevision(title);
    }

    private void addRevision(String title) {
        Activity activity = getActivity();
        if (activity == null || mListener == null) {
            return;
        }
        // The checks run in a fixed order: shop view, sign-in, network, then title. A signed-out
        // user in shop view therefore sees the library-only message.
        if (mShopView) {
            showMessage(getString(R.string.feature_only_for_books_in_library));
            return;
        }
        // The literal "nil" token, ignoring case, means no user is signed in.
        if (Mellevo.getInstance().getLibraryDb().getAccessToken().equalsIgnoreCase("nil")) {
            showMessage(getString(R.string.please_login_to_avail_this_feature));
            return;
        }
        if (!new OfflineChecker().isOnline(activity)) {
            // The host hears about the missing network only if it implements noInternetListener;
            // otherwise the add stops silently.
            if (activity instanceof noInternetListener) {
                ((noInternetListener) activity).netNotAvailable("add_revision");
            }
            return;
        }
        // A title made only of spaces counts as missing.
        if (title == null || title.trim().isEmpty()) {
            askTitle(activity);
            return;
        }
        Intent addIntent = new Intent(activity, AddRevisionActivity.class);
        addIntent.putExtra("title", title.trim());
        addIntent.putExtra("chapterId", String.valueOf(revisionChapterId));
        // The first topic and the first syllabus entry stand for the chapter, with the chapter
        // name and an empty string as fallbacks.
        addIntent.putExtra("chapterName", !revisionTopics.isEmpty() ? revisionTopics.get(0) : revisionChapterName);
        addIntent.putExtra("syllabus", !revisionSyllabus.isEmpty() ? revisionSyllabus.get(0) : "");
        // Set before the editor starts, so the resume after it closes stops the host's loading.
        editorOpened = true;
        mListener.onAddTitle(true);
        // Started from the host, which hands RESULT_OK back to this fragment.
        activity.startActivityForResult(addIntent, ADD_REVISION_REQUEST);
    }

    private void askTitle(Activity activity) {
        // A plain text field built in code is placed in the dialog to read the title.
        final EditText titleInput = new EditText(activity);
        titleInput.setHint(R.string.revision_title_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_revision)
                .setView(titleInput)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String title = titleInput.getText().toString();
                    dialog.dismiss();
                    // A blank entry shows the hint as a toast and closes the dialog without adding
                    // anything.
                    if (!title.trim().isEmpty()) {
                        // Runs every check again with the typed title, so a sign-out or lost
                        // connection during the dialog is still caught.
                        addRevision(title);
                    } else {
                        Toast.makeText(activity, R.string.revision_title_hint, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * A set saved in AddRevisionActivity ("data": its resId and title) joins the list at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without a "data" extra are ignored; the request code is
        // not checked.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("data") == null) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(data.getStringExtra("data"));
            String resId = saved.optString("resId");
            // An empty id, or one already listed, adds nothing, so the same result delivered twice
            // is added only once.
            if (resId.isEmpty() || revisionResIds.contains(resId)) {
                return;
            }
            // All five lists grow together to keep their positions aligned. A new set is marked
            // false, as one the user made and can remove or share.
            revisionResIds.add(resId);
            revisionNames.add(saved.optString("title"));
            // The new set's topic is the chapter name.
            revisionTopics.add(revisionChapterName);
            revisionSyllabus.add(!revisionSyllabus.isEmpty() ? revisionSyllabus.get(0) : "");
            revisionSharable.add(false);
        } catch (JSONException e) {
            // Malformed JSON is logged and nothing is added or redrawn.
            Log.e(TAG, "JSONException", e);
            return;
        }
        if (shownFragment != null) {
            // The on-screen instance draws the new row, even when this result reached a different
            // instance.
            shownFragment.showRevisions();
        }
    }

    private void showMessage(String message) {
        // The host's snackbar stays up until its OK action dismisses it; without a snackbar a
        // short toast is shown instead.
        CustomSnackBar snackBar = mListener != null ? mListener.getCustomSnackBar() : null;
        if (snackBar != null) {
            snackBar.showWithAction(message, "OK", Snackbar.LENGTH_INDEFINITE, snackBar::dismiss);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void getContentList();

        /**
         * true when the editor opens, false when the user comes back from it.
         */
        void onAddTitle(boolean showAnim);

        /**
         * Receives the set's id and, as the second value, the set's name.
         */
        void deleteResource(String id, String type);

        void shareResource(String bookId, String chapterId, String chapterName, String resourceId, String resourceName,
                           String resourceType, String resourceReference);

        CustomSnackBar getCustomSnackBar();
    }

    /**
     * Told when an action needs the network and the device is offline; actionName names the action
     * for the host's message.
     */
    public interface noInternetListener {
        /**
         * Called with "add_revision" from addRevision.
         */
        void netNotAvailable(String actionName);
    }
}
