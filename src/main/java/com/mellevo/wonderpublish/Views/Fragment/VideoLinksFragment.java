/*
 * Keeps a chapter's video list in static fields that the host fills through the setters and
 * onVideoLinkRequest. Whichever instance shownFragment names draws the list in a RecyclerView
 * through ChapterResourceAdapter. onViewCreated makes the new instance the shown one, draws what
 * is already held and asks the host for content; onDestroyView gives the slot up. A tapped row
 * goes to playVideo, which checks the connection and start date, opens a player or browser, then
 * records the video through videoOpened. Download marks and seen marks are static too, so they
 * carry over to each adapter built later.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.time.ServerTimeManager;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;
import com.mellevo.wonderpublish.Views.Adapters.ChapterResourceAdapter;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

/**
 * The videos tab of a chapter: the chapter's reference videos (the book's and the ones the user
 * added), played in the app's player (videoPlayer "custom") or by YouTube. A video with a start
 * date plays only once the server time has passed it. The host hands the list over on whichever
 * instance it holds, so the list is kept statically and drawn by the instance on screen.
 */
public class VideoLinksFragment extends Fragment {

    private static final String TAG = "VideoLinksFragment";
    private static final String ARG_USED_RES = "usedResStr";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These lists line up by index, so position n in each refers to the same video; all of them
     * must come from one chapter.
     */
    private static List<String> videoNames = new ArrayList<>();
    private static List<String> videoLinks = new ArrayList<>();
    private static List<String> videoPlayers = new ArrayList<>();
    private static List<String> videoResIds = new ArrayList<>();
    private static List<Boolean> videoSharable = new ArrayList<>();
    private static List<ChapterElementsModel> videoElements = new ArrayList<>();
    /**
     * Resource ids with a download in progress; a set, so marking the same id twice keeps one
     * entry.
     */
    private static final Set<String> downloadingIds = new HashSet<>();
    private static String bookName, videoBookId, videoChapterName, videoChapterId, videoChapterIndex;
    private static boolean videoShopView;
    private static CustomSnackBar customSnackBar;
    /**
     * Seen resource ids, taken from the arguments in onCreate and from the library database in
     * refreshList; each new adapter gets the latest value.
     */
    private static String usedResStr = "";
    /** The instance whose view is on screen, or null. */
    private static VideoLinksFragment shownFragment;

    private OnFragmentInteractionListener mListener;
    private TextView mChapterTitle, mEmptyText;
    private RecyclerView mVideoRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private ChapterResourceAdapter mAdapter;

    public VideoLinksFragment() {
        // Required empty public constructor
    }

    /**
     * @param usedResStr the seen resources (",id1,id2,") when the tab is made
     */
    public static VideoLinksFragment newInstance(String usedResStr, String param2) {
        VideoLinksFragment fragment = new VideoLinksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USED_RES, usedResStr);
        args.putString(ARG_PARAM2, param2);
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
        // An instance created without the argument keeps the value already held instead of
        // clearing it.
        if (getArguments() != null && getArguments().getString(ARG_USED_RES) != null) {
            usedResStr = getArguments().getString(ARG_USED_RES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chapter_resources, container, false);
        mChapterTitle = v.findViewById(R.id.chapterResourceTitle);
        mEmptyText = v.findViewById(R.id.chapterResourceEmpty);
        // The layout is a general resource list; the empty text and the add button get their video
        // wording here.
        mEmptyText.setText(R.string.no_videos);
        TextView addButton = v.findViewById(R.id.chapterResourceAddBtn);
        addButton.setText(R.string.add_video);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.addVideoResource();
            }
        });
        mRefreshLayout = v.findViewById(R.id.chapterResourceRefresh);
        // A pull asks the host to load the chapter's videos from the server again.
        mRefreshLayout.setOnRefreshListener(() -> {
            // The spinner stops at once rather than when new data arrives. With no chapter index
            // held there is nothing to ask for, so the pull does nothing.
            mRefreshLayout.setRefreshing(false);
            if (mListener != null && videoChapterIndex != null) {
                mListener.onRequestChapterData(videoChapterIndex, false);
            }
        });
        mVideoRecyclerView = v.findViewById(R.id.chapterResourceList);
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // shownFragment is set before the host is asked, so a list handed over through
        // onVideoLinkRequest during getContentList is drawn on this instance.
        shownFragment = this;
        showVideos();
        mListener.getContentList();
    }

    @Override
    public void onDestroyView() {
        // Only the instance still named is cleared, so an older view torn down after a newer one
        // took the slot does not blank the newer one.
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

    public void setCustomSnackBar(CustomSnackBar snackBar) {
        // Stored statically, so the showMessage of every instance uses it.
        customSnackBar = snackBar;
    }

    /**
     * The resource ids of the videos, in the order of the lists of onVideoLinkRequest.
     */
    public void setupResIds(List<String> resIds) {
        // Does not redraw; the ids take effect at the next showVideos, so give them before
        // onVideoLinkRequest.
        videoResIds = resIds;
    }

    /**
     * One flag per video: true for the book's own videos, false for the ones the user added (these
     * can be removed).
     */
    public void setIsSharable(List<Boolean> isSharable) {
        // Like setupResIds, this takes effect only at the next redraw.
        videoSharable = isSharable;
    }

    public void setBookName(String name) {
        // Used as the title prefix in showVideos.
        bookName = name;
    }

    /**
     * The chapter's videos: names, links, players and elements line up by index with the ids of
     * setupResIds. chapterIndex is the chapter's position in the book.
     */
    public void onVideoLinkRequest(List<String> names, List<String> links, List<String> players, String syllabus,
                                   String grade, String subject, String level, String chapterName, String chapterId,
                                   String chapterIndex, String chapterDesc, boolean shopView, String bookId,
                                   List<ChapterElementsModel> elements) {
        // Each list replaces the previous chapter's. Only the shown instance redraws; with none on
        // screen, the data waits for the next onViewCreated.
        videoNames = names;
        videoLinks = links;
        videoPlayers = players;
        videoChapterName = chapterName;
        videoChapterId = chapterId;
        videoChapterIndex = chapterIndex;
        videoShopView = shopView;
        videoBookId = bookId;
        videoElements = elements;
        if (shownFragment != null) {
            shownFragment.showVideos();
        }
    }

    private void showVideos() {
        // Before onCreateView there are no views, and after detaching there is no activity for the
        // adapter, so nothing is drawn; onViewCreated draws later.
        if (mVideoRecyclerView == null || getActivity() == null) {
            return;
        }
        if (videoChapterName != null) {
            // With a book name the title reads "Physics - Motion"; without one it is just
            // "Motion".
            mChapterTitle.setText(bookName != null ? bookName + " - " + videoChapterName : videoChapterName);
            mChapterTitle.setVisibility(View.VISIBLE);
        }
        mEmptyText.setVisibility(videoNames.isEmpty() ? View.VISIBLE : View.GONE);
        // A fresh adapter is built on every redraw, so the download marks are applied to it again
        // below.
        mAdapter = new ChapterResourceAdapter(getActivity(), videoNames, null, videoResIds, videoSharable,
                usedResStr, R.drawable.ic_video_icon, BookContentActivity.enableShareDeeplink,
                new ChapterResourceAdapter.ResourceActionListener() {
                    @Override
                    public void onResourceOpened(int position) {
                        playVideo(position);
                    }

                    @Override
                    public void onResourceShared(int position) {
                        // Positions outside videoNames are ignored, and every parallel list is
                        // read at that same index.
                        if (mListener != null && position >= 0 && position < videoNames.size()) {
                            mListener.shareResource(videoBookId, videoChapterId, videoChapterName, videoResIds.get(position),
                                    videoNames.get(position), "Reference Videos", videoLinks.get(position));
                        }
                    }

                    @Override
                    public void onResourceDeleted(int position) {
                        if (mListener != null && position >= 0 && position < videoNames.size()) {
                            mListener.deleteResource(videoResIds.get(position), videoNames.get(position));
                        }
                    }
                });
        // Re-applies the static download set so rows still downloading keep their mark on the new
        // adapter.
        mAdapter.setBusy(downloadingIds, getString(R.string.downloading_resource));
        mVideoRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Plays the video at position, as a tap on its row does (used for deep links). action is the
     * label of the tapped control; every control plays the video.
     */
    public void onVideoClicked(int position, String action) {
        // The host may hold an instance that is not on screen, so the call goes to the shown one
        // and uses its activity; with none shown, this instance plays the video.
        VideoLinksFragment target = shownFragment != null ? shownFragment : this;
        target.playVideo(position);
    }

    private void playVideo(int position) {
        // The checks run in order: position, then connection, then start date. Any failure returns
        // before a player opens or the video is logged.
        if (getActivity() == null || position < 0 || position >= videoLinks.size()) {
            return;
        }
        if (!new OfflineChecker().isOnline(getActivity())) {
            showMessage(getString(R.string.no_connection_msg));
            return;
        }
        // The element list may be shorter than the links; a missing element means no start date
        // and no chapter detail.
        ChapterElementsModel element = position < videoElements.size() ? videoElements.get(position) : null;
        String resLink = videoLinks.get(position);
        String startDate = element != null ? element.getTestStartDate() : null;
        // The literal text "null" counts as no start date.
        if (startDate != null && !startDate.isEmpty() && !startDate.equalsIgnoreCase("null")) {
            // Times arrive with '#' where ':' belongs, so "10#30#00" becomes "10:30:00" before
            // parsing. A date that cannot be read gives null, and the video plays.
            LocalDateTime start = stringToDate(startDate.replace("#", ":"));
            if (start != null && ServerTimeManager.getInstance().getServerTime().isBefore(start)) {
                showMessage("Video has not started");
                return;
            }
        }
        // A missing player entry becomes "null", which is not "custom", so that video goes to the
        // YouTube branch.
        String player = position < videoPlayers.size() ? videoPlayers.get(position) : "null";
        if (player != null && player.equalsIgnoreCase("custom")) {
            Intent playerIntent = new Intent(getActivity(), CustomMediaPlayer.class);
            // videoUrl is built from the link before any Vimeo rewrite below; the resLink extra
            // carries the rewritten form.
            playerIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + resLink);
            playerIntent.putExtra("shopView", videoShopView);
            playerIntent.putExtra("intent", "videos");
            if (resLink.contains("https://vimeo") || resLink.contains("https://api.vimeo.com")) {
                // The last path segment is kept as the video id, so a link ending in "/12345"
                // becomes the Vimeo player form ending in "/video/12345". The element is updated
                // too, so chapterDetail carries the same link.
                resLink = "https://player.vimeo.com/video/" + resLink.substring(resLink.lastIndexOf("/") + 1);
                if (element != null) {
                    element.setResLink(resLink);
                }
            }
            playerIntent.putExtra("resLink", resLink);
            playerIntent.putExtra("chapterDetail", element);
            startActivity(playerIntent);
        } else {
            String url = "http://www.youtube.com/watch?v=" + resLink;
            try {
                // Tries any app that handles the YouTube watch link; if none is installed, the
                // in-app web view opens it instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException exception) {
                Intent webIntent = new Intent(getActivity(), WebLinkResourceWebView.class);
                webIntent.putExtra("resourceUrl_View", url);
                webIntent.putExtra("shopView", videoShopView);
                webIntent.putExtra("intent", "videos");
                startActivity(webIntent);
            }
        }
        // Reached only after one of the branches starts an activity, so early returns never mark
        // or log a video.
        videoOpened(videoResIds.get(position));
    }

    /**
     * Records the video as seen and in the user's action log, and lets the host refresh the marks.
     */
    private void videoOpened(String resId) {
        // The id is stored as seen in the library database and then logged with both tab and
        // action set to "videos". The host is told last, so it can refresh the tab's marks.
        Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
        HashMap<String, String> action = new HashMap<>();
        action.put("id", resId);
        action.put("resId", resId);
        action.put("fromTab", "videos");
        action.put("actionName", "videos");
        action.put("viewFrom", "");
        new UserLogHelper().logActions(action);
        if (mListener != null) {
            mListener.onResourceClicked("Reference Videos", true);
        }
    }

    /**
     * Re-reads the seen resources and redraws the marks.
     */
    public void refreshList() {
        // The value is stored statically, so adapters built later also start from it.
        usedResStr = Mellevo.getInstance().getLibraryDb().getSeenResources();
        VideoLinksFragment target = shownFragment != null ? shownFragment : this;
        if (target.mAdapter != null) {
            target.mAdapter.setUsedResStr(usedResStr);
        }
    }

    /**
     * Marks the video of resourceId as downloading (true) or done (false).
     */
    public void setDownloadStatus(String resourceId, boolean downloading) {
        if (downloading) {
            downloadingIds.add(resourceId);
        } else {
            downloadingIds.remove(resourceId);
        }
        // The set is shared, so the change reaches the shown instance's adapter even when the call
        // comes to another instance. Without an activity the label string cannot be read, so the
        // marks wait for the next showVideos.
        VideoLinksFragment target = shownFragment != null ? shownFragment : this;
        if (target.mAdapter != null && target.getActivity() != null) {
            target.mAdapter.setBusy(downloadingIds, target.getString(R.string.downloading_resource));
        }
    }

    private void showMessage(String message) {
        if (customSnackBar != null) {
            // The snack bar stays until OK is tapped; with none set, a short toast shows instead.
            customSnackBar.showWithAction(message, "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start dates come as Date.toString text ("EEE MMM dd HH:mm:ss zzz yyyy") or ISO with a 'Z';
     * null when neither form fits.
     */
    private LocalDateTime stringToDate(String date) {
        try {
            // Locale.ENGLISH lets day and month names parse in any device language; on failure the
            // ISO form is tried next.
            return LocalDateTime.parse(date, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            try {
                return LocalDateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "unreadable start date: " + date, ex);
                return null;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void getContentList();

        void addVideoResource();

        void deleteResource(String id, String type);

        void shareResource(String bookId, String chapterId, String chapterName, String resourceId, String resourceName,
                           String resourceType, String resourceReference);

        /**
         * A pull to refresh calls this with localChange false.
         */
        void onRequestChapterData(String chapterNo, boolean localChange);

        void onResourceClicked(String resourceType, boolean refreshTab);
    }
}
