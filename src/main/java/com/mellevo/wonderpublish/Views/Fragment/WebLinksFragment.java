/*
 * Lists a chapter's solution entries (web links and Q&A sets), opens a tapped entry, and passes
 * add, share, delete and reload requests to the host activity. The host pushes data through
 * onWebLinkRequest on whatever instance it holds. The data lands in static fields, and
 * shownFragment (set in onViewCreated, cleared in onDestroyView) redraws from them when a view is
 * on screen. showLinks rebuilds the adapter from those lists each time. openLink logs the action,
 * starts PracticeActivity for a "QA" entry or WebLinkResourceWebView for any other, then records
 * the entry as seen for the adapter's marks.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.parsing.OfflineChecker;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;
import com.mellevo.wonderpublish.Views.Adapters.ChapterResourceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The solutions tab of a chapter: its reference web links, opened in WebLinkResourceWebView, and
 * its Q&A sets, opened in PracticeActivity. The host hands the list over on whichever instance it
 * holds, so the list is kept statically and drawn by the instance on screen.
 */
public class WebLinksFragment extends Fragment {

    /**
     * Argument key for the seen-resource string; onCreate copies its value into the static
     * usedResStr.
     */
    private static final String ARG_USED_RES = "usedResStr";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The five lists line up by index and are replaced whole by onWebLinkRequest, which stores the
     * lists it is given, not copies.
     */
    private static List<String> linkNames = new ArrayList<>();
    private static List<String> links = new ArrayList<>();
    private static List<String> linkResIds = new ArrayList<>();
    private static List<String> linkResTypes = new ArrayList<>();
    private static List<Boolean> linkFromBook = new ArrayList<>();
    private static String linkBookId, linkChapterName, linkChapterId, linkChapterIndex;
    private static boolean linkShopView;
    /**
     * Static so the value from newInstance or refreshList is still there for a later instance and
     * view.
     */
    private static String usedResStr = "";
    /** The instance whose view is on screen, or null. */
    private static WebLinksFragment shownFragment;

    /**
     * Set in onAttach and cleared in onDetach, so each handler checks it for null before use.
     */
    private OnFragmentInteractionListener mListener;
    private TextView mChapterTitle, mEmptyText;
    private RecyclerView mLinksRecyclerView;
    private ChapterResourceAdapter mAdapter;

    public WebLinksFragment() {
        // Required empty public constructor
    }

    /**
     * @param usedResStr the seen resources (",id1,id2,") when the tab is made
     */
    public static WebLinksFragment newInstance(String usedResStr, String param2) {
        WebLinksFragment fragment = new WebLinksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USED_RES, usedResStr);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context throws a
        // RuntimeException at attach time.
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
        // With no argument, the static value left by an earlier instance or by refreshList stays
        // in use.
        if (getArguments() != null && getArguments().getString(ARG_USED_RES) != null) {
            usedResStr = getArguments().getString(ARG_USED_RES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chapter_resources, container, false);
        mChapterTitle = v.findViewById(R.id.chapterResourceTitle);
        mEmptyText = v.findViewById(R.id.chapterResourceEmpty);
        // The shared chapter-resource layout is set up for this tab: its empty text and add button
        // get the solution strings, and the button is made visible.
        mEmptyText.setText(R.string.no_solutions);
        TextView addButton = v.findViewById(R.id.chapterResourceAddBtn);
        addButton.setText(R.string.add_solution);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.addRelatedWebRef();
            }
        });
        SwipeRefreshLayout refreshLayout = v.findViewById(R.id.chapterResourceRefresh);
        // A pull asks the host to load the chapter's links from the server again.
        refreshLayout.setOnRefreshListener(() -> {
            // The spinner stops at once instead of waiting for the reload to finish.
            refreshLayout.setRefreshing(false);
            // A null chapter index means no data has come yet, so there is no chapter to reload.
            if (mListener != null && linkChapterIndex != null) {
                mListener.onRequestData(linkChapterIndex, false);
            }
        });
        mLinksRecyclerView = v.findViewById(R.id.chapterResourceList);
        mLinksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering before showLinks lets onWebLinkRequest, called on any instance, redraw this
        // view. The host is then asked for the content list.
        shownFragment = this;
        showLinks();
        mListener.getContentList();
    }

    @Override
    public void onDestroyView() {
        // Cleared only while this is still the registered instance, so a newer instance's
        // registration is kept.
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
     * The chapter's web links and Q&A sets: names, links, ids, types and the from-the-book flags
     * (false for what the user added) line up by index. chapterIndex is the chapter's position in
     * the book.
     */
    public void onWebLinkRequest(List<String> names, List<String> resLinks, String syllabus, String grade,
                                 String subject, String level, String chapterName, String chapterId, String bookId,
                                 String chapterIndex, List<String> resIds, List<String> resTypes,
                                 List<Boolean> fromBook, String chapterDesc, boolean shopView) {
        // The static fields take the data even when no view exists; a view made later draws it in
        // onViewCreated.
        linkNames = names;
        links = resLinks;
        linkResIds = resIds;
        linkResTypes = resTypes;
        linkFromBook = fromBook;
        linkChapterName = chapterName;
        linkChapterId = chapterId;
        linkBookId = bookId;
        linkChapterIndex = chapterIndex;
        linkShopView = shopView;
        // The instance on screen is redrawn, not this one, since the host may call an instance
        // that has no view.
        if (shownFragment != null) {
            shownFragment.showLinks();
        }
    }

    private void showLinks() {
        // Before onCreateView, or once the activity is gone, there are no views to fill; the data
        // waits in the static fields.
        if (mLinksRecyclerView == null || getActivity() == null) {
            return;
        }
        // The title stays hidden until a chapter name has arrived.
        if (linkChapterName != null) {
            mChapterTitle.setText(linkChapterName);
            mChapterTitle.setVisibility(View.VISIBLE);
        }
        // An empty name list shows the "no solutions" text over the empty list.
        mEmptyText.setVisibility(linkNames.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter per call, built on the current lists, the seen string, the link drawable
        // and BookContentActivity's share flag.
        mAdapter = new ChapterResourceAdapter(getActivity(), linkNames, linkResTypes, linkResIds, linkFromBook,
                usedResStr, R.drawable.ic_link_res, BookContentActivity.enableShareDeeplink,
                new ChapterResourceAdapter.ResourceActionListener() {
                    @Override
                    public void onResourceOpened(int position) {
                        openLink(position);
                    }

                    @Override
                    public void onResourceShared(int position) {
                        // The bounds check skips any position outside the current lists.
                        if (mListener != null && position >= 0 && position < linkNames.size()) {
                            mListener.shareResource(linkBookId, linkChapterId, linkChapterName, linkResIds.get(position),
                                    linkNames.get(position), linkResTypes.get(position), links.get(position));
                        }
                    }

                    @Override
                    public void onResourceDeleted(int position) {
                        if (mListener != null && position >= 0 && position < linkNames.size()) {
                            mListener.deleteResource(linkResIds.get(position), linkNames.get(position));
                        }
                    }
                });
        mLinksRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Opens the entry at position, as a tap on its row does (used for deep links).
     */
    public void listViewShowClicked(int position) {
        // A deep link may reach an instance without a view, so the instance on screen opens the
        // entry when there is one.
        WebLinksFragment target = shownFragment != null ? shownFragment : this;
        target.openLink(position);
    }

    private void openLink(int position) {
        // With no activity, or a position outside links, nothing is opened, logged or marked seen.
        if (getActivity() == null || position < 0 || position >= links.size()) {
            return;
        }
        String resId = linkResIds.get(position);
        // The log record carries the id under both "id" and "resId".
        HashMap<String, String> action = new HashMap<>();
        action.put("id", resId);
        action.put("resId", resId);
        action.put("fromTab", "solutions");
        action.put("viewFrom", "");
        // The type is matched ignoring case, so "qa" also opens practice. For these entries the
        // link field holds the quiz id.
        if ("QA".equalsIgnoreCase(linkResTypes.get(position))) {
            action.put("actionName", "learn");
            new UserLogHelper().logActions(action);
            Intent intent = new Intent(getActivity(), PracticeActivity.class);
            intent.putExtra("activityType", linkNames.get(position));
            intent.putExtra("bookId", linkBookId);
            intent.putExtra("chapterid", chapterIndexValue());
            intent.putExtra("quizId", links.get(position));
            intent.putExtra("shopview", linkShopView);
            intent.putExtra("quizType", "QA");
            intent.putExtra("resId", resId);
            intent.putExtra("pageContext", "learn");
            // Below API 24 the intent also gets FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT < 24) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } else {
            action.put("actionName", "weblinks");
            new UserLogHelper().logActions(action);
            // Only web links need a connection. When offline, the user sees a message and the
            // entry is not marked seen.
            if (!new OfflineChecker().isOnline(getActivity())) {
                showMessage(getString(R.string.no_connection_msg));
                return;
            }
            String url = links.get(position);
            if (!url.contains("http")) {
                url = "http://" + url;
            }
            if (url.contains("http#")) {
                url = url.replaceAll("http#", "http:");
            } else if (url.contains("https#")) {
                url = url.replaceAll("https#", "https:");
            }
            Intent webIntent = new Intent(getActivity(), WebLinkResourceWebView.class);
            webIntent.putExtra("resourceUrl_View", url);
            webIntent.putExtra("shopView", linkShopView);
            webIntent.putExtra("intent", "webref");
            startActivity(webIntent);
        }
        // After either activity starts, the entry is stored as seen, and the host is told with
        // refreshTab true.
        Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
        if (mListener != null) {
            mListener.onResourceClicked("Reference Web Links", true);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so a missing or non-numeric
     * index gives 0.
     */
    private int chapterIndexValue() {
        try {
            return Integer.parseInt(linkChapterIndex);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Re-reads the seen resources and redraws the marks.
     */
    public void refreshList() {
        // The seen string is static, so any instance can update it, but only the instance on
        // screen has an adapter to redraw.
        usedResStr = Mellevo.getInstance().getLibraryDb().getSeenResources();
        WebLinksFragment target = shownFragment != null ? shownFragment : this;
        if (target.mAdapter != null) {
            target.mAdapter.setUsedResStr(usedResStr);
        }
    }

    private void showMessage(String message) {
        // Without a listener or its snackbar, the message falls back to a short toast.
        CustomSnackBar snackBar = mListener != null ? mListener.getCustomSnackBar() : null;
        if (snackBar != null) {
            // The snackbar is indefinite, so it stays until the user taps OK.
            snackBar.showWithAction(message, "OK", Snackbar.LENGTH_INDEFINITE, snackBar::dismiss);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host activity; the fragment asks it to add, share, delete or reload
     * entries, and tells it which entry was opened.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void getContentList();

        void addRelatedWebRef();

        void deleteResource(String id, String type);

        void shareResource(String bookId, String chapterId, String chapterName, String resourceId, String resourceName,
                           String resourceType, String resourceReference);

        /**
         * The pull-to-refresh passes linkChapterIndex as chapterNo with localChange false.
         */
        void onRequestData(String chapterNo, boolean localChange);

        void onResourceClicked(String resourceType, boolean refreshTab);

        CustomSnackBar getCustomSnackBar();
    }
}
