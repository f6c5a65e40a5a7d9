/*
 * Shows the user's live classes in three sections, Live, Upcoming and Completed, and opens a
 * chosen class as video or as an audio-only stream. At startup, init calls getLiveVideos, which
 * first draws the list from the JSON string cached in the library database and then asks the
 * server for a fresh list. Either source goes through prepareLiveClasses, which keeps only videos
 * whose bookId is in the user's library and sorts them into sections by server time. It stores the
 * kept objects in userLiveVideoObjects, and the public click handlers look entries up there by
 * resId. So a list must have been prepared with at least one match before those handlers run. The
 * cache string, the user's book ids and the current audio track live in the shared library
 * database and are read and written across these methods.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.LiveVideosRequest;
import com.android.wslibrary.assignments.ResourceFetcher;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.time.ServerTimeManager;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ResourceLinkTask;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.LiveVideoListAdapter;
import com.mellevo.wonderpublish.services.AudioPlayerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * The inherited customSnackBar shows every message here. The layout comes from getLayoutResource.
 * The adapter sections get this activity, so they can reach onVideoClicked and onAudioClicked.
 */
public class LiveVideosActivity extends BaseActivity {
    private static final String TAG = "LiveVideosActivity";

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Filtered videos from the last prepareLiveClasses pass that found a match; it stays null
     * until then. These are the same JSONObject instances the sections show, so the "live" flags
     * written during sorting are visible here too.
     */
    List<JSONObject> userLiveVideoObjects;

    /**
     * Rebuilt on every prepareLiveClasses pass that has matches; onResume only calls
     * notifyDataSetChanged on it.
     */
    private SectionedRecyclerViewAdapter adapter;
    private Context mContext;
    private BottomNavigation bottomNavigation;
    /**
     * Starts false. The first onResume, the one right after onCreate, only sets it to true. Every
     * later resume then reselects bottom tab 2.
     */
    private boolean isFirstTimeOnResume;
    //UI Controls
    private RecyclerView liveVideosRecyclerView;
    private RelativeLayout noLiveClassesLayout;
    private TextView liveClassesRefreshBtn;

    private AVLoadingIndicatorView liveVideosLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        init();

        try{
            // Tab index 2 is the one onResume reselects. If construction throws, the field stays
            // null, and onResume's own try block absorbs the failure that follows.
            bottomNavigation=new BottomNavigation(mContext,this,findViewById(R.id.bottom_navigation_tabLayout),2);}
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void init() {
        // Refreshes the server clock before any list is sorted; prepareLiveClasses calls it again
        // just before it compares times.
        ServerTimeManager.getInstance().syncServerTime();

        Toolbar toolBar = findViewById(R.id.toolbar);
        // The toolbar is installed only when no action bar exists yet. If one still cannot be had,
        // init returns before any view is looked up or any list is loaded, so the view fields stay
        // null.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() == null) {
                return;
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

        }

        liveVideosLoader = findViewById(R.id.videoLoader);
        liveVideosRecyclerView = findViewById(R.id.liveVideosRecyclerView);
        mLayoutManager = new LinearLayoutManager(this);
        liveVideosRecyclerView.setLayoutManager(mLayoutManager);
        liveVideosRecyclerView.setVisibility(View.VISIBLE);
        noLiveClassesLayout = findViewById(R.id.noliveclasseslayout);
        noLiveClassesLayout.setVisibility(View.GONE);
        liveClassesRefreshBtn = findViewById(R.id.liveClassesRefreshText);
        // The refresh text repeats the startup load on demand. Online, it shows the loader and
        // reloads. Offline, it swaps the list for the empty-state layout without touching the
        // cache.
        liveClassesRefreshBtn.setOnClickListener(v -> {
            if(new OfflineChecker().isOnline(LiveVideosActivity.this)) {
                liveVideosLoader.smoothToShow();
                customSnackBar.show("Updating Live Classes.", Snackbar.LENGTH_LONG);
                getLiveVideos();
            } else {
                customSnackBar.show("No internet connection.",Snackbar.LENGTH_SHORT);
                liveVideosLoader.smoothToHide();
                liveVideosRecyclerView.setVisibility(View.GONE);
                noLiveClassesLayout.setVisibility(View.VISIBLE);
            }
        });

        liveVideosRecyclerView.addOnItemTouchListener(new VideoItemClickListener(this, (view, position) -> {

        }));
        // The startup load uses the same online/offline split as the refresh text above.
        if(new OfflineChecker().isOnline(LiveVideosActivity.this)) {
            getLiveVideos();
        } else {
            customSnackBar.show("No internet connection.",Snackbar.LENGTH_SHORT);
            liveVideosLoader.smoothToHide();
            liveVideosRecyclerView.setVisibility(View.GONE);
            noLiveClassesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works in two phases. First it draws the cached list, if one exists, so something shows at
     * once. Then it always sends the network request, whose result redraws the screen. A null
     * response or a failed request falls back to the cache again. The cache string is written only
     * by prepareLiveClasses and is cleared whenever it fails to parse or nothing in it matches.
     */
    private void getLiveVideos(){
        if (Mellevo.getInstance().getLibraryDb().getLiveVideos() != null && !Mellevo.getInstance().getLibraryDb().getLiveVideos().isEmpty()) {
            try {
                customSnackBar.show("Updating Live Classes.", Snackbar.LENGTH_LONG);
                prepareLiveClasses(new JSONArray(Mellevo.getInstance().getLibraryDb().getLiveVideos()));
            } catch (JSONException e) {
                // A cache that is not a JSON array is wiped, so the next call goes straight to the
                // network path and does not fail the same way again.
                Mellevo.getInstance().getLibraryDb().setLiveVideos("");
                customSnackBar.show("Updating Live Classes.", Snackbar.LENGTH_LONG);
                liveVideosRecyclerView.setVisibility(View.GONE);
                noLiveClassesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no cache, both the list and the empty-state layout are hidden until the
            // response arrives, so only the loader area is left on screen.
            customSnackBar.show("Updating Live Classes.", Snackbar.LENGTH_LONG);
            liveVideosRecyclerView.setVisibility(View.GONE);
            noLiveClassesLayout.setVisibility(View.GONE);
        }
        LiveVideosRequest liveVideosRequest = new LiveVideosRequest();
        liveVideosRequest.loadLiveVideos(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int requesId) {
                if (response != null) {
                    try {
                        // The server sends the array as a string field. optString returns an empty
                        // string when "videos" is missing, and parsing that throws JSONException,
                        // which lands in the empty-state branch below.
                        JSONArray allVideosArray = new JSONArray(response.optString("videos"));
                        String bookIds = response.optString("bookIds");
                        // Must be stored before prepareLiveClasses runs, because that method
                        // filters against getUserLibraryBooks. Doing it later would filter the
                        // fresh list with the old book ids.
                        Mellevo.getInstance().getLibraryDb().setUserLibraryBooks(bookIds);
                        prepareLiveClasses(allVideosArray);
                    } catch (JSONException e) {
                        Log.e(TAG, "exception while getting videos array");
                        liveVideosLoader.smoothToHide();
                        liveVideosRecyclerView.setVisibility(View.GONE);
                        noLiveClassesLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null body is treated like a failure: the cache is redrawn if it exists,
                    // and otherwise the empty state is shown.
                    if (Mellevo.getInstance().getLibraryDb().getLiveVideos() != null && !Mellevo.getInstance().getLibraryDb().getLiveVideos().isEmpty()) {
                        try {
                            prepareLiveClasses(new JSONArray(Mellevo.getInstance().getLibraryDb().getLiveVideos()));
                        } catch (JSONException e) {
                            Mellevo.getInstance().getLibraryDb().setLiveVideos("");
                            liveVideosLoader.smoothToHide();
                            liveVideosRecyclerView.setVisibility(View.GONE);
                            noLiveClassesLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        liveVideosLoader.smoothToHide();
                        liveVideosRecyclerView.setVisibility(View.GONE);
                        noLiveClassesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onWSResultFailed(String error, int requestId) {
                // Same fallback as a null body. The loader is hidden on every path here, either
                // directly or by prepareLiveClasses.
                if (Mellevo.getInstance().getLibraryDb().getLiveVideos() != null && !Mellevo.getInstance().getLibraryDb().getLiveVideos().isEmpty()) {
                    try {
                        prepareLiveClasses(new JSONArray(Mellevo.getInstance().getLibraryDb().getLiveVideos()));
                    } catch (JSONException e) {
                        Mellevo.getInstance().getLibraryDb().setLiveVideos("");
                        liveVideosRecyclerView.setVisibility(View.GONE);
                        noLiveClassesLayout.setVisibility(View.VISIBLE);
                        liveVideosLoader.smoothToHide();
                    }
                } else {
                    liveVideosRecyclerView.setVisibility(View.GONE);
                    noLiveClassesLayout.setVisibility(View.VISIBLE);
                    liveVideosLoader.smoothToHide();
                }

            }
        });
    }

    /**
     * The base class inflates this layout, so every view id used in init must exist in it.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_live_videos;
    }

    /**
     * Stops the background audio player before a video opens. The stop is sent only when a player
     * is active and the device is online. When offline, the no-connection message is shown.
     */
    public void stopAudio() {
        try {
            OfflineChecker offlineChecker = new OfflineChecker();
            if (AudioPlayerService.playerActive && offlineChecker.isOnline(LiveVideosActivity.this)) {
                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                Intent intent = new Intent(this, AudioPlayerService.class);
                intent.setAction("Stop_Service");
                Util.startForegroundService(this, intent);
            } else if (!offlineChecker.isOnline(LiveVideosActivity.this)) {
                customSnackBar.show("No internet connection.", Snackbar.LENGTH_SHORT);
            }

        } catch (Exception e) {
            Log.e(TAG, "stopAudio: ", e);
        }
    }

    /**
     * Reports a single tap on a row to a callback, with the row's adapter position. It only
     * watches touch events passing through the RecyclerView and never consumes them.
     */
    private static class VideoItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);

        }

        VideoItemClickListener(Context context, OnItemClickListener OnItemClickListener) {
            mListener = OnItemClickListener;
            // Returning true from onSingleTapUp makes the detector's onTouchEvent return true on
            // the event that completes a tap. The callback therefore fires once per tap, not on
            // every move or scroll.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // Null when the touch falls between rows or below the last one, and then no callback
            // fires.
            View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(motionEvent)) {
                mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
            }

            // Returning false never claims the gesture, so scrolling and the rows' own click
            // handling keep working. It also means this class's onTouchEvent is never called.
            return false;
        }


        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    }

    /**
     * Turns a raw video array into the three sections. A video is kept when its bookId equals,
     * ignoring case, any trimmed id from the user's library books. contains() compares JSONObjects
     * by identity, so it only stops the same object from being added twice when two library ids
     * match it. For example, ids "12" and " 12" with one video whose bookId is "12" add that video
     * once.
     */
    private void prepareLiveClasses(JSONArray videoArray) {
        List<JSONObject> userVideosList = new ArrayList<>();
        try {
            List<String> bookIds = Mellevo.getInstance().getLibraryDb().getUserLibraryBooks();
            // An empty array or an empty library clears the cache and shows the empty-state
            // layout. In both cases the user has nothing to see.
            if (videoArray.length() <= 0 || bookIds.size() <= 0) {
                Mellevo.getInstance().getLibraryDb().setLiveVideos("");
                liveVideosRecyclerView.setVisibility(View.GONE);
                noLiveClassesLayout.setVisibility(View.VISIBLE);
                liveVideosLoader.smoothToHide();
            } else {
                for (int i = 0; i < videoArray.length(); i++) {
                    JSONObject video = videoArray.getJSONObject(i);
                    for (int j = 0; j < bookIds.size(); j++) {
                        if (bookIds.get(j).trim().equalsIgnoreCase(video.optString("bookId")) && !userVideosList.contains(video)) {
                            userVideosList.add(video);
                        }
                    }
                }
                if (userVideosList.size() <= 0) {
                    Mellevo.getInstance().getLibraryDb().setLiveVideos("");
                    liveVideosRecyclerView.setVisibility(View.GONE);
                    noLiveClassesLayout.setVisibility(View.VISIBLE);
                    liveVideosLoader.smoothToHide();
                } else {
                    userLiveVideoObjects = userVideosList;
                    // The whole unfiltered array is cached, not just the matches. A later cached
                    // draw therefore filters again with whatever book ids are stored then. The
                    // string is made before the loop below writes any "live" flags, so the cached
                    // copy is written without this pass's flags.
                    Mellevo.getInstance().getLibraryDb().setLiveVideos(videoArray.toString());
                    liveVideosRecyclerView.setVisibility(View.VISIBLE);
                    noLiveClassesLayout.setVisibility(View.GONE);
                    List<JSONObject> userPastList = new ArrayList<>();
                    List<JSONObject> userFutureList = new ArrayList<>();
                    List<JSONObject> userLiveList = new ArrayList<>();
                    ServerTimeManager.getInstance().syncServerTime();
                    for (int i = 0; i < userVideosList.size(); i++) {
                        // Sorting rules with server time 10:00. Start 9:00 and end 11:00 goes to
                        // live. Start 9:00 and end 9:30 goes to completed. Start 11:00 goes to
                        // upcoming, with or without an end. Start 9:00 with no end goes to
                        // completed. A missing or "null" startTime goes to completed without a
                        // "live" key being written.
                        if (userVideosList.get(i) != null && !userVideosList.get(i).optString("startTime").isEmpty() && !userVideosList.get(i).optString("startTime").equalsIgnoreCase("null")) {
                            // Stored times use "~" where the parsers expect ":", so the character
                            // is swapped back before parsing. The comparators below do the same
                            // swap.
                            LocalDateTime start = stringToDate(userVideosList.get(i).optString("startTime").replace("~", ":"));
                            LocalDateTime end;
                            if (userVideosList.get(i) != null && !userVideosList.get(i).optString("endTime").isEmpty() && !userVideosList.get(i).optString("endTime").equalsIgnoreCase("null")) {
                                end = stringToDate(userVideosList.get(i).optString("endTime").replace("~", ":"));
                            } else if (start.isAfter(ServerTimeManager.getInstance().getServerTime())) {
                                // The flag is written onto the shared object, so the adapter rows
                                // and userLiveVideoObjects both see it. The continue skips the
                                // live/upcoming/completed tests below, which need an end time.
                                userVideosList.get(i).put("live", false);
                                userFutureList.add(userVideosList.get(i));
                                continue;
                            } else {
                                userVideosList.get(i).put("live", false);
                                userPastList.add(userVideosList.get(i));
                                continue;
                            }

                            if (start.isBefore(ServerTimeManager.getInstance().getServerTime()) && end.isAfter(ServerTimeManager.getInstance().getServerTime())) {
                                userVideosList.get(i).put("live", true);
                                userLiveList.add(userVideosList.get(i));
                            }

                            if (start.isAfter(ServerTimeManager.getInstance().getServerTime())) {
                                userVideosList.get(i).put("live", false);
                                userFutureList.add(userVideosList.get(i));
                            }

                            if ((end.isBefore(ServerTimeManager.getInstance().getServerTime()))) {
                                userVideosList.get(i).put("live", false);
                                userPastList.add(userVideosList.get(i));
                            }
                        } else {
                            userPastList.add(userVideosList.get(i));
                        }
                    }
                    // Sections are added in the fixed order Live, Upcoming, Completed, and only
                    // when they are non-empty. An empty group therefore produces no header at all.
                    adapter = new SectionedRecyclerViewAdapter();

                    if (!userLiveList.isEmpty()) {

                        // Live classes are sorted by start time, newest first. Starts at 9:00 and
                        // 9:30 show as 9:30, then 9:00.
                        Collections.sort(userLiveList, (o1, o2) -> {
                            LocalDateTime dateTime1 = stringToDate(o1.optString("startTime").replace("~", ":"));
                            LocalDateTime dateTime2 = stringToDate(o2.optString("startTime").replace("~", ":"));
                            return dateTime2.compareTo(dateTime1);
                        });
                        adapter.addSection(new LiveVideoListAdapter(this, "Live Classes", userLiveList,this));
                    }

                    if (!userFutureList.isEmpty()) {
                        // Upcoming classes are sorted by start time, earliest first, so the next
                        // class to begin is at the top of its section.
                        Collections.sort(userFutureList, (o1, o2) -> {
                            LocalDateTime dateTime1 = stringToDate(o1.optString("startTime").replace("~", ":"));
                            LocalDateTime dateTime2 = stringToDate(o2.optString("startTime").replace("~", ":"));
                            return dateTime1.compareTo(dateTime2);
                        });
                        adapter.addSection(new LiveVideoListAdapter(this, "Upcoming Classes", userFutureList,this));
                    }

                    if (!userPastList.isEmpty()) {
                        // Completed classes are sorted by start time, most recent first. Entries
                        // that were filed here for lacking a startTime reach stringToDate with an
                        // empty string and so sort as the current time.
                        Collections.sort(userPastList, (o1, o2) -> {
                            LocalDateTime dateTime1 = stringToDate(o1.optString("startTime").replace("~", ":"));
                            LocalDateTime dateTime2 = stringToDate(o2.optString("startTime").replace("~", ":"));
                            return dateTime2.compareTo(dateTime1);
                        });
                        adapter.addSection(new LiveVideoListAdapter(this, "Completed Classes", userPastList,this));
                    }

                    // Replaces any adapter from an earlier pass, so a cached draw followed by the
                    // network draw leaves only the newer list.
                    liveVideosRecyclerView.setAdapter(adapter);
                    liveVideosLoader.smoothToHide();
                }
            }
        } catch (JSONException e) {
            // A JSONException here, for example from an element that is not an object, hides the
            // whole list, including sections already sorted.
            Log.e(TAG, "exception while getting videos array");
            liveVideosRecyclerView.setVisibility(View.GONE);
            noLiveClassesLayout.setVisibility(View.VISIBLE);
            liveVideosLoader.smoothToHide();
        }

    }

    /**
     * Parses a start or end time by trying four patterns in turn. The first is a full zone name,
     * the second ISO with a literal Z, the third "yyyy-MM-dd HH:mm:ss.S", and the last a zone
     * abbreviation Joda cannot read (such as IST), read by SimpleDateFormat. Zone text is read but
     * the time is kept as written, because the result is a LocalDateTime. A null or empty
     * string yields the current local time. A string that fits none of the patterns throws
     * IllegalArgumentException from the last parse to the caller.
     */
    private LocalDateTime stringToDate(String dateStr) {
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH);
                LocalDateTime dateTime = LocalDateTime.parse(dateStr, dtf);
                return dateTime;
            } catch (IllegalArgumentException e) {
                try {
                    DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    LocalDateTime dateTime = LocalDateTime.parse(dateStr, dtf1);
                    return dateTime;
                } catch (IllegalArgumentException e1) {
                    try {
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.S");
                        DateTimeFormatter dtf2 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
                        // Parses with the one-digit fraction pattern, formats the result with
                        // three fraction digits, and parses that back. For example, "2020-05-01
                        // 10:30:00.0" becomes "2020-05-01T10:30:00.000", which parses to the same
                        // date and time.
                        LocalDateTime date = LocalDateTime.parse(LocalDateTime.parse(dateStr, formatter).toString("yyyy-MM-dd'T'HH:mm:ss.SSS"), dtf2);
                        return date;
                    } catch (IllegalArgumentException e2) {
                        SimpleDateFormat dtf3 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                        try {
                            // The Date is an instant. Converting it with the formatter's time
                            // zone, which parsing zone text can set, turns it back into the
                            // wall-clock fields that were written.
                            return new LocalDateTime(dtf3.parse(dateStr), DateTimeZone.forTimeZone(dtf3.getTimeZone()));
                        } catch (ParseException e3) {
                            throw new IllegalArgumentException(e3);
                        }
                    }

                }
            }
        } else {
            return LocalDateTime.now();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The toolbar home button also arrives here through onOptionsItemSelected.
        LiveVideosActivity.this.finish();
    }

    /**
     * The loader shows at once and startLiveClass hides it again. Offline, the "view" variant of
     * the no-network dialog explains why nothing opened.
     */
    public void onVideoClicked(String resId) {
        liveVideosLoader.smoothToShow();
        if (new OfflineChecker().isOnline(LiveVideosActivity.this)) {
            startLiveClass(resId);
        } else {
            liveVideosLoader.smoothToHide();
            showNoNetDialog("view");
        }
    }

    /**
     * Opens one class once it has started. The entry is found by a case-insensitive resId match in
     * userLiveVideoObjects. If none matches, object stays an empty JSONObject, every optString
     * returns an empty string, and the no-start-time branch below is taken.
     */
    private void startLiveClass(String resId) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < userLiveVideoObjects.size(); i++) {
            if (userLiveVideoObjects.get(i).optString("resId").equalsIgnoreCase(resId)) {
                object = userLiveVideoObjects.get(i);
                break;
            }
        }
        liveVideosLoader.smoothToHide();
        // Started before the start-time check, so it runs whether or not the class has begun.
        ResourceLinkTask task = new ResourceLinkTask(object.optString("resId"), object.optString("resLink"));
        task.execute();
        String startDateStr = object.optString("startTime").replace("~", ":");
        if (!startDateStr.isEmpty()) {
            // Both values become millisecond instants through the same default-zone conversion. A
            // negative difference means the class has started. Start 10:00 with server time 10:05
            // gives -300000 and opens the class. A start exactly equal to server time gives 0 and
            // shows the not-started message.
            if (stringToDate(startDateStr).toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis() < 0) {
                stopAudio();
                // There are three routes. videoPlayer "custom" with a link containing "vimeo"
                // rewrites the link and then opens CustomMediaPlayer. Any other "custom" link
                // opens CustomMediaPlayer unchanged. Any other player value hands a watch-page URL
                // to whatever app can view it.
                if (object.optString("videoPlayer").equalsIgnoreCase("custom")) {
                    if (object.optString("resLink").replace("#", ":").contains("vimeo")) {
                        Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                        if (object.optString("resLink").contains("https://vimeo") || object.optString("resLink").contains("https://api.vimeo.com")) {
                            // Keeps only the text after the last "/", so a link ending in
                            // "/videos/12345" becomes a player embed link for id 12345. The
                            // rewrite is stored back into the shared object.
                            String id = object.optString("resLink").substring(object.optString("resLink").lastIndexOf("/") + 1);
                            try {
                                object.put("resLink", "https://player.vimeo.com/video/" + id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent videoPlayerIntent = new Intent(this, CustomMediaPlayer.class);
                        // videoUrl always gets the watch-page prefix plus the raw link. resLink
                        // gets the link with "#" turned back into ":".
                        videoPlayerIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                        videoPlayerIntent.putExtra("intent", "videos");
                        videoPlayerIntent.putExtra("resLink", object.optString("resLink").replace("#", ":"));
                        videoPlayerIntent.putExtra("allowComments", object.optString("allowComments"));
                        videoPlayerIntent.putExtra("displayComments", object.optString("displayComments"));
                        videoPlayerIntent.putExtra("videoResName", object.optString("name"));
                        videoPlayerIntent.putExtra("videoResId", object.optString("resId"));
                        startActivity(videoPlayerIntent);
                    } else {
                        // Clearing the stored audio track matches what stopAudio does when it
                        // stops the player, so any audio session is forgotten before video opens.
                        Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                        Intent videoPlayerIntent = new Intent(this, CustomMediaPlayer.class);
                        videoPlayerIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                        videoPlayerIntent.putExtra("intent", "videos");
                        videoPlayerIntent.putExtra("resLink", object.optString("resLink").replace("#", ":"));
                        videoPlayerIntent.putExtra("allowComments", object.optString("allowComments"));
                        videoPlayerIntent.putExtra("displayComments", object.optString("displayComments"));
                        videoPlayerIntent.putExtra("videoResName", object.optString("name"));
                        videoPlayerIntent.putExtra("videoResId", object.optString("resId"));
                        startActivity(videoPlayerIntent);
                    }
                } else {
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    // An ACTION_VIEW intent lets any installed viewer handle the link.
                    // ActivityNotFoundException means no app accepts it, and the in-app
                    // WebLinkResourceWebView is opened with the same URL instead.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + object.optString("resLink")));
                    try {
                        startActivity(webIntent);
                    } catch (ActivityNotFoundException ex) {
                        stopAudio();
                        Intent videoPlayerIntent = new Intent(this, WebLinkResourceWebView.class);
                        videoPlayerIntent.putExtra("resourceUrl_View", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                        videoPlayerIntent.putExtra("intent", "videos");
                        startActivity(videoPlayerIntent);
                    }
                }

            } else {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd-MM-yyyy hh:mma");
                // The start date here is parsed with stringToDate, and it is shown as, for
                // example, "01-05-2020 10:30AM".
                LocalDateTime startDateTime = stringToDate(startDateStr);
                customSnackBar.showWithAction("This class has not started yet. It will start on " + startDateTime.toString(dateFormatter), "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                    customSnackBar.dismiss();
                });
            }
        } else {
            // With no start time the class is treated as open. The same three routes as above run
            // without the time check.
            stopAudio();
            if (object.optString("videoPlayer").equalsIgnoreCase("custom")) {
                if (object.optString("resLink").replace("#", ":").contains("vimeo")) {
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    if (object.optString("resLink").contains("https://vimeo") || object.optString("resLink").contains("https://api.vimeo.com")) {
                        String id = object.optString("resLink").substring(object.optString("resLink").lastIndexOf("/") + 1);
                        try {
                            object.put("resLink", "https://player.vimeo.com/video/" + id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent videoPlayerIntent = new Intent(this, CustomMediaPlayer.class);
                    videoPlayerIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                    videoPlayerIntent.putExtra("intent", "videos");
                    videoPlayerIntent.putExtra("resLink", object.optString("resLink").replace("#", ":"));
                    videoPlayerIntent.putExtra("allowComments", object.optString("allowComments"));
                    videoPlayerIntent.putExtra("displayComments", object.optString("displayComments"));
                    videoPlayerIntent.putExtra("videoResName", object.optString("name"));
                    videoPlayerIntent.putExtra("videoResId", object.optString("resId"));
                    startActivity(videoPlayerIntent);
                } else {
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    Intent videoPlayerIntent = new Intent(this, CustomMediaPlayer.class);
                    videoPlayerIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                    videoPlayerIntent.putExtra("intent", "videos");
                    videoPlayerIntent.putExtra("resLink", object.optString("resLink").replace("#", ":"));
                    videoPlayerIntent.putExtra("allowComments", object.optString("allowComments"));
                    videoPlayerIntent.putExtra("displayComments", object.optString("displayComments"));
                    videoPlayerIntent.putExtra("videoResName", object.optString("name"));
                    videoPlayerIntent.putExtra("videoResId", object.optString("resId"));
                    startActivity(videoPlayerIntent);
                }
            } else {
                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + object.optString("resLink")));
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    stopAudio();
                    Intent videoPlayerIntent = new Intent(this, WebLinkResourceWebView.class);
                    videoPlayerIntent.putExtra("resourceUrl_View", "http://www.youtube.com/watch?v=" + object.optString("resLink"));
                    videoPlayerIntent.putExtra("intent", "videos");
                    startActivity(videoPlayerIntent);
                }
            }
        }
    }

    /**
     * Starts a class as audio only. It finds the entry by resId, fetches its resource details,
     * parses the first chapter element, and checks that element's own test start date. It then
     * builds a deep link, shortens it with Firebase Dynamic Links, and starts AudioPlayerService
     * with the short link as "shareAudio". The service is started only when shortening succeeds.
     * Like startLiveClass, it expects userLiveVideoObjects to be filled.
     */
    public void onAudioClicked(String resId) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < userLiveVideoObjects.size(); i++) {
            if (userLiveVideoObjects.get(i).optString("resId").equalsIgnoreCase(resId)) {
                object = userLiveVideoObjects.get(i);
                break;
            }
        }
        customSnackBar.show("Preparing Audio Channel", Snackbar.LENGTH_SHORT);
        liveVideosLoader.smoothToShow();
        ResourceFetcher resourceFetcher = new ResourceFetcher();
        resourceFetcher.fetchResource("", "", object.optString("resId"), new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject body, int requestId) {
                try {
                    // A missing or literal "null" resourceDetails shows a snackbar that stays
                    // until OK is pressed, and OK also leaves the screen through onBackPressed.
                    if (body.optString("resourceDetails").isEmpty() || "null".equalsIgnoreCase(body.optString("resourceDetails"))) {
                        liveVideosLoader.smoothToHide();
                        customSnackBar.showWithAction("Problem while playing Live Classes. Please try again later.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                            customSnackBar.dismiss();
                            onBackPressed();
                        });
                    } else {
                        JSONArray rootChapterArray = new JSONArray(body.optString("resourceDetails"));
                        // Only the first element is used. An empty array makes getJSONObject(0)
                        // throw JSONException, which ends in the same leave-the-screen snackbar.
                        JSONObject object_chapter = rootChapterArray.getJSONObject(0);
                        ChapterElementsModel chapterDetail = BookResponseParser.fromJson(object_chapter.toString(), ChapterElementsModel.class);
                        String startDateStr = "";
                        if (chapterDetail.getTestStartDate() != null && !chapterDetail.getTestStartDate().isEmpty() && !chapterDetail.getTestStartDate().equalsIgnoreCase("null")) {
                            // Unlike the "~" in the list's times, this date stores "#" in place of
                            // ":".
                            startDateStr = chapterDetail.getTestStartDate().replace("#", ":");
                        }
                        if (!startDateStr.isEmpty()) {
                            if (stringToDate(startDateStr).toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis() < 0) {
                                final String[] shareresourceUrl = new String[1];
                                WonderDataSource wonderDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                                wonderDataSource.openDatabase();
                                wonderDataSource.closeDatabase();
                                // The ten %s slots take, in order: book id, topic id as chapterId,
                                // the resource link as resId, "AUDIOLINK", resPaid, chapter index
                                // 0, "liveClasses", topic name and id. This started branch passes
                                // resPaid true; the no-start-date branch below passes false.
                                final String resourceUrl = String.format(EndpointRegistry.hostUrlA + getResources().getString(R.string.resource_deep_link)
                                        + "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=false&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s", chapterDetail.getBookId(), chapterDetail.getTopicId(), chapterDetail.getResLink(), "AUDIOLINK", true, 0, "liveClasses", chapterDetail.getTopicName(), chapterDetail.getId());
                                FirebaseDynamicLinks.getInstance().createDynamicLink()
                                        .setLink(Uri.parse(resourceUrl))
                                        .setDomainUriPrefix("https://links.example")
                                        .setAndroidParameters(
                                                new DynamicLink.AndroidParameters.Builder("com.mellevo.winners")
                                                        .build())
                                        .buildShortDynamicLink()
                                        .addOnCompleteListener(task -> {
                                            // If building the short link fails, the loader is
                                            // hidden and the user is told.
                                            if (task.isSuccessful()) {
                                                shareresourceUrl[0] = ((ShortDynamicLink) task.getResult()).getShortLink().toString();

                                                // Built only after the short link exists, because
                                                // the link is one of the extras the service gets.
                                                Intent audioIntent = new Intent(LiveVideosActivity.this, AudioPlayerService.class);
                                                audioIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterDetail.getResLink());
                                                audioIntent.putExtra("intent", "videos");
                                                // Runs after videoUrl has been put, so videoUrl
                                                // carries the original link and only resLink carries
                                                // the rewritten one.
                                                if (chapterDetail.getResLink().contains("https://vimeo") || chapterDetail.getResLink().contains("https://api.vimeo.com")) {
                                                    String id = chapterDetail.getResLink().substring(chapterDetail.getResLink().lastIndexOf("/") + 1);
                                                    chapterDetail.setResLink("https://player.vimeo.com/video/" + id);
                                                }
                                                audioIntent.putExtra("resLink", chapterDetail.getResLink());
                                                // The whole parsed model travels in the intent, so
                                                // ChapterElementsModel must be Serializable or
                                                // Parcelable for this putExtra overload to compile.
                                                audioIntent.putExtra("chapterDetail", chapterDetail);
                                                try {
                                                    // Resource names arrive URL-encoded. Decoding turns
                                                    // "+" into a space and "%20"-style escapes into
                                                    // their characters. The raw name is used if decoding
                                                    // fails.
                                                    audioIntent.putExtra("audioTitle", URLDecoder.decode(chapterDetail.getResName(), "utf-8"));
                                                } catch (UnsupportedEncodingException e) {
                                                    audioIntent.putExtra("audioTitle", chapterDetail.getResName());
                                                    Log.e(TAG, "error while decoding video name", e);
                                                }
                                                audioIntent.putExtra("audioOnly", true);
                                                // Sends the "Start_Service" action to the same
                                                // service that stopAudio sends "Stop_Service" to.
                                                audioIntent.setAction("Start_Service");
                                                audioIntent.putExtra("shareAudio",((ShortDynamicLink) task.getResult()).getShortLink().toString());
                                                liveVideosLoader.smoothToHide();
                                                // The library helper calls startForegroundService on
                                                // Android 8 and later and startService before that.
                                                Util.startForegroundService(LiveVideosActivity.this, audioIntent);
                                            } else {
                                                liveVideosLoader.smoothToHide();
                                                customSnackBar.show("Problem while playing Live Classes. Please try again later.", Snackbar.LENGTH_SHORT);
                                            }
                                        });
                            } else {
                                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd-MM-yyyy hh:mma");
                                LocalDateTime startDateTime = stringToDate(startDateStr);
                                // The not-started message uses the same date format and
                                // dismiss-only action as the one in startLiveClass.
                                customSnackBar.showWithAction("This class has not started yet. It will start on " + startDateTime.toString(dateFormatter), "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                                    customSnackBar.dismiss();
                                });
                            }
                        } else {
                            final String[] shareresourceUrl = new String[1];
                            // Same parameter order as the link above, but resPaid is false,
                            // because this path has no start date.
                            final String resourceUrl = String.format(EndpointRegistry.hostUrlA + getResources().getString(R.string.resource_deep_link)
                                    + "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=false&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s", chapterDetail.getBookId(), chapterDetail.getTopicId(), chapterDetail.getResLink(), "AUDIOLINK", false, 0, "liveClasses", chapterDetail.getTopicName(), chapterDetail.getId());
                            customSnackBar.show("Preparing Audio Channel", Snackbar.LENGTH_SHORT);
                            FirebaseDynamicLinks.getInstance().createDynamicLink()
                                    .setLink(Uri.parse(resourceUrl))
                                    .setDomainUriPrefix("https://links.example")
                                    .setAndroidParameters(
                                            new DynamicLink.AndroidParameters.Builder("com.mellevo.winners")
                                                    .build())
                                    .buildShortDynamicLink()
                                    .addOnCompleteListener(task -> {
                                        // The same steps as the started branch above, so any
                                        // change to the service extras has to be made in both
                                        // places.
                                        if (task.isSuccessful()) {
                                            Intent audioIntent = new Intent(LiveVideosActivity.this, AudioPlayerService.class);
                                            audioIntent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterDetail.getResLink());
                                            audioIntent.putExtra("intent", "videos");
                                            if (chapterDetail.getResLink().contains("https://vimeo") || chapterDetail.getResLink().contains("https://api.vimeo.com")) {
                                                String id = chapterDetail.getResLink().substring(chapterDetail.getResLink().lastIndexOf("/") + 1);
                                                chapterDetail.setResLink("https://player.vimeo.com/video/" + id);
                                            }
                                            audioIntent.putExtra("resLink", chapterDetail.getResLink());
                                            audioIntent.putExtra("chapterDetail", chapterDetail);
                                            try {
                                                audioIntent.putExtra("audioTitle", URLDecoder.decode(chapterDetail.getResName(), "utf-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                audioIntent.putExtra("audioTitle", chapterDetail.getResName());
                                                Log.e(TAG, "error while decoding video name", e);
                                            }
                                            audioIntent.putExtra("audioOnly", true);
                                            audioIntent.setAction("Start_Service");
                                            audioIntent.putExtra("shareAudio", ((ShortDynamicLink) task.getResult()).getShortLink().toString());
                                            liveVideosLoader.smoothToHide();
                                            Util.startForegroundService(LiveVideosActivity.this, audioIntent);
                                        }else{
                                            // On failure the service is not started, the
                                            // loader is hidden and the user is told.
                                            shareresourceUrl[0] =resourceUrl;
                                            liveVideosLoader.smoothToHide();
                                            customSnackBar.show("Problem while playing Live Classes. Please try again later.", Snackbar.LENGTH_SHORT);
                                        }
                                    });

                        }
                    }
                } catch (JSONException e) {
                    liveVideosLoader.smoothToHide();
                    customSnackBar.showWithAction("Problem while playing Live Classes. Please try again later.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                        customSnackBar.dismiss();
                        onBackPressed();
                    });
                }
            }

            @Override
            public void onWSResultFailed(String error, int requestId) {
                liveVideosLoader.smoothToHide();
                customSnackBar.showWithAction("Problem while playing Live Classes. Please try again later.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                    customSnackBar.dismiss();
                    onBackPressed();
                });
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes the screen. super still runs afterwards for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only "add" and "view" show a dialog, and any other value, including null, shows nothing. The
     * dialog cannot be cancelled, so the OK button is the only way out. From API 22 on, it uses
     * the device's light alert theme.
     */
    public void showNoNetDialog(String intent) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        if (intent != null && intent.equalsIgnoreCase("add")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding videos will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (intent != null && intent.equalsIgnoreCase("view")) {
            builder.setTitle("No Internet")
                    .setMessage("Live classes will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the existing rows, for example after returning from a player. It does not sort
        // videos again, so a class stays in its old section until the list is loaded again.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        if (isFirstTimeOnResume) {
            try {
                if (bottomNavigation.getTabLayout() != null) {
                    // Keeps tab 2 selected when the user comes back to this screen. A null tab or
                    // a null bottomNavigation throws inside the try and is only logged.
                    if (!bottomNavigation.getTabLayout().getTabAt(2).isSelected()) {
                        bottomNavigation.getTabLayout().getTabAt(2).select();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isFirstTimeOnResume = true;
        }
    }
}
