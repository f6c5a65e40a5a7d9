/*
 * Plays a video in an Android activity and, for live streams with comments switched on, runs a
 * chat panel beside it. The link from the intent is matched to a provider, and an extractor turns
 * it into a map from resolution height to stream URL. One height is picked from the measured
 * bandwidth class, and initPlayer builds an ExoPlayer whose media source type is set by the
 * content flags. Player errors go to changeVideoSource, which retries the same URL once, then
 * steps through the sorted resolution list, and re-runs extraction when no resolution was ever
 * chosen. Static fields carry the stream URL, chosen height, play position and play state across
 * player rebuilds, and onBackPressed and onDestroy reset them. Chat messages are kept in a map
 * plus an ordered ID list that the adapter shares, and they arrive from push broadcasts, a
 * randomized polling timer and paging requests.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.ChatApi;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naveed.ytextractor.ExtractorException;
import com.naveed.ytextractor.YoutubeStreamExtractor;
import com.naveed.ytextractor.model.YoutubeMedia;
import com.naveed.ytextractor.model.YoutubeMeta;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.EndlessScrollListener;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.JwPlayerExtractor;
import com.mellevo.wonderpublish.Utils.KeyboardHeightPopup;
import com.mellevo.wonderpublish.Utils.StreamValidatorTask;
import com.mellevo.wonderpublish.Utils.VimeoLiveUrlExtractor;
import com.mellevo.wonderpublish.Utils.VimeoMediaExtractor;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.ChatMessageAdapter;
import com.mellevo.wonderpublish.Views.Adapters.VideoPopUpMenuAdapter;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.callbacks.ActionListener;
import com.mellevo.wonderpublish.callbacks.ExtractorCallback;
import com.mellevo.wonderpublish.callbacks.StreamValidatorListener;
import com.mellevo.wonderpublish.callbacks.StringResultListener;
import com.mellevo.wonderpublish.callbacks.UrlValidatorListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Implements the keyboard-height callback so the chat input box can be moved above the soft
 * keyboard by hand, because the window is set not to resize for it. Most state sits in fields that
 * the extractor callbacks, the player listener and the chat callbacks all read and write.
 */
public class CustomMediaPlayer extends BaseActivity implements KeyboardHeightPopup.KeyboardHeightListener {
    /**
     * Chat messages keyed by message ID. A message the user has typed but the server has not yet
     * echoed is stored under "localId_" followed by its text, and updateLocalMessage swaps that
     * key for the server ID when the echo arrives.
     */
    private HashMap<String, NotificationModel> messageMap = new HashMap<>();
    /**
     * Display order of the chat rows. Position i in the adapter is idList.get(i), and the entry is
     * looked up in messageMap. Older pages are inserted at index 0, newer messages are appended,
     * and updateCurrentMinMaxMessageNo reads the two ends.
     */
    private List<String> idList = new ArrayList<>();
    PlayerView videoPlayer;
    TextView videoLoadingText;
    private TextView videoTitle;
    private ImageButton playBtn, fullScreenBtn, playSpeedBtn, resizeBtn, playQualityBtn, scrollDownBtn, pauseBtn;
    SimpleExoPlayer player;
    DataSource.Factory dataSourceFactory;
    DefaultBandwidthMeter defaultBandwidthMeter;
    private PopupWindow popupWindow;
    private static final String TAG = "CustomPlayer";
    /**
     * Playback position in milliseconds, saved before a player is released for a quality change, a
     * pause or picture-in-picture. It is static, so it outlives this instance. initPlayer seeks to
     * it whenever it is above zero, and it is set back to 0 on back press and on destroy.
     */
    private static long playPosition = 0;
    private RecyclerView popupList, chatMessageRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Orientation value as in Configuration: 1 for portrait, 2 for landscape, 0 before init reads
     * it. The fullscreen button, the controller visibility listener and showPopUpMenu all branch
     * on it.
     */
    private static int newOrientation = 0;
    /**
     * playStatus is the play or pause choice the user made. The state listener applies it again
     * after every rebuild, because each new player starts with playWhenReady true.
     * playerInitialized goes false only when an error occurs while offline, and on reconnect
     * networkStatusChecker rebuilds the player because of it.
     */
    private static boolean playStatus = true, playerInitialized;
    /**
     * Passed inverted as the resetPosition argument of prepare, so a seek made just before prepare
     * is kept rather than reset to the start.
     */
    boolean haveCustomStartPosition;
    RelativeLayout bottom_view;
    private RelativeLayout customPlayerLayout, chatParentLayout;
    private LinearLayout resumeVideoLayout, chatBoxLayout;

    private ComponentListener componentListener;
    private DefaultTrackSelector trackSelector;
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;
    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private TextView resumeVideo, startOverVideo;
    private int videoHeight;
    private PublishSharedPrefs sharedPrefs;

    /**
     * URL of the stream initPlayer will play next, whichever provider it came from. Every path
     * that rebuilds the player sets this first.
     */
    private static String youtubeUri;
    private static String stringCurrentVideoSource;
    /**
     * Link from the intent. It selects the provider in init, showRestartAlertDialog and
     * changeVideoSource, and it is the key for saved resume positions.
     */
    private static String resLink;
    /**
     * Height of the resolution now playing, such as 360. The value 0 means none has been chosen
     * yet: changeVideoSource then runs a full re-extraction instead of stepping resolutions, and
     * onResume does not rebuild the player.
     */
    private static int currentVideoSource = 0;
    private Uri videoUri, audioUri;
    private String videoPlayerName, videoResName, videoResId, allowComments, displayComments;
    /**
     * Working copies that checkUrlValidity prunes as stream checks come back. They are the same
     * objects the caller passed in, so a removal here also changes the caller's map and list.
     */
    HashMap<Integer, String> refinedStreamMap;
    /**
     * Resolution height to stream URL for the current video. It is the map that initPlayer's
     * callers, changeVideoQuality, changeVideoSource and onResume read when they pick a URL.
     */
    private HashMap<Integer, String> sparseAdaptiveVideoUrlList, sparseMuxedVideoUrlList;
    List<Integer> refinedResolutionList;
    /**
     * Heights of sparseAdaptiveVideoUrlList. After extraction the list is sorted in descending
     * order, so index 0 is the highest and each step to a larger index is a lower resolution.
     * changeVideoSource relies on this order.
     */
    private List<Integer> sparseAdaptiveResolutionList, sparseMuxedResolutionList, sparseKeyList;
    private SparseArray<?> sparseVideoMetaArray;
    private HashMap<Integer, Boolean> sparseVideoMetaList;
    /**
     * URLs of audio-only streams from YouTube adaptive extraction, without duplicates. initPlayer
     * uses only the first one, as the audio half of a merged source.
     */
    private List<String> sparseOPUSAudioUrl;
    private ChapterElementsModel chapterDetails;
    private VideoPopUpMenuAdapter mAdapter;
    private String[] videoUrls;
    /**
     * Stage timestamps used for duration logs and crash-report keys. startTime is reset at the
     * start of each stage, so each duration covers only the latest stage.
     */
    DateTime startTime, endTime;

    MediaSource mediaSource;
    /**
     * Custom buffering settings from onCreate, used for every on-demand player. Live players get a
     * default load control instead.
     */
    DefaultLoadControl loadControl;
    /**
     * Content flags that pick the media source in initPlayer. That method checks DASH, HLS,
     * progressive, JW Player and Vimeo in that order and takes the first true one, so two flags
     * set together resolve to the earlier one.
     */
    private boolean isProgressive, isDashContent, isHlsContent, isLiveStream, isJWPlayer, isInitialResChanged, isFromDeepLink, isVimeo;
    AVLoadingIndicatorView videoLoader;
    InternetConnectionChecker internetConnectionChecker;
    private TextView overlayTextView, videoTitleLand;
    private int currentOverlayX, currentOverlayY;
    private TextView liveStatusText;
    private Button chatRefreshBtn;

    private KeyboardHeightPopup keyboardHeightProvider;
    private TextInputEditText commentInputText;
    private ImageView sendCommentImageView;
    /**
     * Resting Y position of the chat input box, read after layout. onKeyboardHeightChanged places
     * the box relative to it.
     */
    private float initialY;
    private float initialZ;
    /**
     * Makes the keyboard callback re-read initialY only on its first call, once layout has
     * settled.
     */
    private boolean commentBoxMeasure;
    private ChatMessageAdapter messageAdapter;
    private BroadcastReceiver chatMessageReceiver;
    /**
     * The one pending chat poll. It is cancelled and recreated together with its thread every time
     * the polling is reset.
     */
    private Timer getLatestMsgTimer;
    private EndlessScrollListener chatScrollListener;
    private Context mContext;
    /**
     * Count of player errors since the last time playback reached the ready state.
     * changeVideoSource retries the same URL while the count is at most 1 and switches to another
     * resolution after that.
     */
    int videoFirstTry = 0;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_custom_player;
    }

    /**
     * Deletes a file or a directory tree depth-first. Children go before their parent, because a
     * directory can be deleted only when it is empty. It returns false at the first failure and
     * leaves whatever remains in place. A null argument, or a path that is neither a file nor a
     * directory, gives false.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // The directory is empty only at this point, after all its children are gone.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Binds the views, wires the player controls, starts the slow-load timer and launches the
     * extractor that matches resLink. It must run after onCreate has read resLink, videoResName,
     * allowComments and videoResId, and after videoHeight is set, because setFullScreen and the
     * title setup read them. Any exception ends the rest of the setup silently.
     */
    private void init() {


        try {
            Log.d(TAG,"inside init");
            // Library preferences used later for the user name, privileges and access token in the
            // chat code and in onResume.
            sharedPrefs = Mellevo.getInstance().getLibraryDb();

            // The keyboard-height popup is only created here. initChatBox shows it once a live
            // chat is actually displayed.
            keyboardHeightProvider = new KeyboardHeightPopup(this);
            keyboardHeightProvider.setKeyboardListener(this);

            videoPlayer = findViewById(R.id.video_view);
            videoLoader = findViewById(R.id.videoLoader);
            videoLoadingText = findViewById(R.id.video_loading_text);

            /**
             * Mark the video surface as secure so that it cannot be captured.
             */
            SurfaceView surface = (SurfaceView) videoPlayer.getVideoSurfaceView();
            // The null check covers a player view that has no surface view to secure.
            if (surface != null) {
                surface.setSecure(true);
            }

            playSpeedBtn = findViewById(R.id.exo_playspeed);
            playBtn = findViewById(R.id.exo_play);
            resizeBtn = findViewById(R.id.exo_resize);
            pauseBtn = findViewById(R.id.exo_pause);
            videoTitle = findViewById(R.id.exo_videotitle);
            videoTitleLand = findViewById(R.id.exo_videotitle_land);
            playQualityBtn = findViewById(R.id.exo_videoquality);
            customPlayerLayout = findViewById(R.id.customplayerholder);

            chatParentLayout = findViewById(R.id.chatParentLayout);

            overlayTextView = findViewById(R.id.overlaytext);
            overlayTextView.setVisibility(View.GONE);


            fullScreenBtn = findViewById(R.id.exo_fullscreen);

            liveStatusText =(TextView)findViewById(R.id.exo_live_video);

            resumeVideoLayout = findViewById(R.id.resumevideolayout);

            // Default Hidden
            resumeVideoLayout.setVisibility(View.GONE);

            resumeVideo = findViewById(R.id.resumevideo);

            startOverVideo = findViewById(R.id.startovervideo);


            commentInputText = findViewById(R.id.commentInputText);
            sendCommentImageView = findViewById(R.id.sendCommentImageView);
            bottom_view = findViewById(R.id.bottom_view);
            chatBoxLayout = findViewById(R.id.chatBoxLayout);
            chatRefreshBtn = (Button) findViewById(R.id.chatRefreshBtn);
            scrollDownBtn = findViewById(R.id.scrollToLastBtn);

            // Posted so the read happens after the layout pass. Read immediately, getY and getZ
            // would return values from before layout.
            chatBoxLayout.post(() -> {
                initialY = chatBoxLayout.getY();
            });

            chatBoxLayout.post(() -> {
                initialZ = chatBoxLayout.getZ();
            });

            // Shared bandwidth sampler. Each extractor starts it just before reading the
            // connection class and stops it once a resolution is chosen.
            mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();

            // Seeded from the current configuration so the fullscreen toggle and the controller
            // listener know the orientation before any configuration change arrives.
            newOrientation = getResources().getConfiguration().orientation;

            // With false as the second argument this sizes the player for the current orientation
            // and shows or hides the chat panel. It does not request a rotation.
            setFullScreen(getResources().getConfiguration().orientation, false);

            videoLoader.setVisibility(View.VISIBLE);
            videoLoadingText.setVisibility(View.VISIBLE);

            // Tapping the live label seeks to the reported duration, the newest point available in
            // the live window.
            liveStatusText.setOnClickListener(v -> {
                if (player != null) {
                    player.seekTo(player.getDuration());
                }
            });

            // The landscape title follows controller visibility only in landscape (2). In portrait
            // the separate portrait title is used and stays as it is.
            videoPlayer.setControllerVisibilityListener(visibility -> {
                if (newOrientation == 2) {
                    if (visibility == View.VISIBLE) {
                        videoTitleLand.setVisibility(View.VISIBLE);
                    } else {
                        videoTitleLand.setVisibility(View.GONE);
                    }
                }
            });

            chatMessageRecyclerView = findViewById(R.id.chatMessageRecyclerView);

            videoTitle.setTextColor(getResources().getColor(R.color.black));
            // Must run before any extractor starts, because every success callback calls
            // initChatBox, which reads chatScrollListener.
            initChat();

            // Which title view shows the video name depends on the current orientation. The
            // player's bottom area is hidden in both cases.
            if (fullScreenBtn != null && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_white);
                videoTitle.setText(videoResName);
                videoTitleLand.setVisibility(View.GONE);
                bottom_view.setVisibility(View.GONE);
            } else if (fullScreenBtn != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_exit_white);
                videoTitle.setVisibility(View.GONE);
                videoTitleLand.setText(videoResName);
                bottom_view.setVisibility(View.GONE);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resizeBtn.setVisibility(View.GONE);
            }
            // The icon and resize button are set for the state being entered. setFullScreen with
            // true then asks for the opposite orientation, and the layout itself changes later in
            // onConfigurationChanged.
            fullScreenBtn.setOnClickListener(v -> {
                if (fullScreenBtn != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_exit_white);
                    resizeBtn.setVisibility(View.VISIBLE);
                    bottom_view.setVisibility(View.GONE);
                } else if (fullScreenBtn != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_white);
                    videoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    resizeBtn.setVisibility(View.GONE);
                    bottom_view.setVisibility(View.GONE);

                }
                setFullScreen(newOrientation, true);
            });
            // Play and pause only act when the player is in STATE_READY, so taps during buffering
            // or after an error do nothing. The static playStatus records the choice so the state
            // listener can apply it again after a rebuild.
            playBtn.setOnClickListener(v -> {
                if (player != null) {
                    if (player.getPlaybackState() == Player.STATE_READY) {
                        playBtn.setVisibility(View.GONE);
                        pauseBtn.setVisibility(View.VISIBLE);
                        playStatus = true;
                        player.setPlayWhenReady(playStatus);
                    }
                }
            });
            pauseBtn.setOnClickListener(v -> {
                if (player != null) {
                    if (player.getPlaybackState() == Player.STATE_READY) {
                        playBtn.setVisibility(View.VISIBLE);
                        pauseBtn.setVisibility(View.GONE);
                        playStatus = false;
                        player.setPlayWhenReady(playStatus);
                    }
                }
            });
            // The speed menu needs a player to adjust. The quality menu checks for a player inside
            // showPopUpMenu.
            playSpeedBtn.setOnClickListener(v -> {
                if (player != null) {
                    showPopUpMenu("speed", playSpeedBtn);
                }
            });
            playQualityBtn.setOnClickListener(v -> showPopUpMenu("quality", playQualityBtn));
            // Toggles between fit and zoom. The button is hidden in portrait, where fit is forced.
            resizeBtn.setOnClickListener(v -> {
                if (videoPlayer.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                    videoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                } else {
                    videoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }
            });

            scrollDownBtn.setOnClickListener(view ->
                    chatMessageRecyclerView.smoothScrollToPosition(idList.size() - 1));

            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Status", "Before Extraction");
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().log("Inside Init");
            FirebaseCrashlytics.getInstance().recordException(new Exception());

            // Registers a wait message with a 5000 ms argument. The timer is stopped in
            // onIsPlayingChanged once playback starts and when either alert dialog appears; the
            // snackbar's OK button also stops it.
            startApiTimer(() -> {
                if (customSnackBar != null) {
                    customSnackBar.showWithAction("Taking longer than expected. We are getting your video data. Please wait...", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                        if (customSnackBar != null) {
                            customSnackBar.dismiss();
                        }
                        stopApiTimer();
                    });
                }
            }, 5000);
            // Provider detection: a link without any '/' is taken as a bare YouTube video ID; then
            // links containing youtube or youtu.be, then jwplatform, then vimeo. A link that
            // matches none of these starts no extraction, and the loader stays on screen. The same
            // order is repeated in showRestartAlertDialog and changeVideoSource and must stay the
            // same in all three.
            if (resLink != null && !resLink.isEmpty() && (!resLink.contains("/") || resLink.contains("youtube") || resLink.contains("youtu.be"))) {
                isJWPlayer = false;
                isVimeo = false;
                //Extract YouTube URL if YouTubeID.
                Log.i(TAG, "extract yotube url");

                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Status", "Youtube Extraction");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().log("Inside Init");
                FirebaseCrashlytics.getInstance().recordException(new Exception());

                extractYoutubeUrl();
            } else if (resLink != null && !resLink.isEmpty() && resLink.contains("jwplatform")) {
                isJWPlayer = true;
                isVimeo = false;
                // For JW Player the media ID is the text between the last '/' and the first '-'
                // after it. For example, ".../abcd1234-xyz" yields "abcd1234"; a last segment with
                // no '-' is the ID as a whole.
                int idEnd = resLink.indexOf("-", resLink.lastIndexOf("/") + 1);
                extractJWPlayerUrl("https://cdn.jwplayer.com/v2/media/" + resLink.substring(resLink.lastIndexOf("/") + 1, idEnd < 0 ? resLink.length() : idEnd));
            } else if (resLink != null && !resLink.isEmpty() && resLink.contains("vimeo")) {
                isVimeo = true;
                // The Vimeo video ID is the last path segment; a link ending in /12345 gives
                // 12345. The query asks only for the type, pictures, files and status fields.
                String url = "https://api.vimeo.com/videos/" + resLink.substring(resLink.lastIndexOf("/") + 1) + "?fields=type,pictures,files,status";
                Log.i(TAG, "Going in Vimeo Extraction");
                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Status", "Vimeo Extraction");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().log("Inside Init");
                FirebaseCrashlytics.getInstance().recordException(new Exception());
                extractVimeoUrl(url);
            }
            // Manual refresh asks for every message numbered after the highest one shown.
            chatRefreshBtn.setOnClickListener(v -> {
                customSnackBar.show("Getting new comments...", Snackbar.LENGTH_SHORT);
                getLatestMessages(videoResId, chatScrollListener.getCurrMax());
            });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sets up the chat list: layout manager, paging scroll listener, push receiver, shared adapter
     * and send button. The receiver built here is registered in onResume only for a logged-in user
     * when comments are allowed, and unregistered in onPause.
     */
    private void initChat() {
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        chatMessageRecyclerView.setLayoutManager(linearLayoutManager);
        // The listener keeps the lowest and highest message numbers shown, which
        // updateCurrentMinMaxMessageNo sets. When it asks for older messages, page minus one is
        // passed as the message number for the backward fetch.
        chatScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadPreviousMessages(int page, int totalItemsCount, RecyclerView view) {
                getPreviousMessages(videoResId, page - 1);
            }

            @Override
            public void onLastItemVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    scrollDownBtn.setVisibility(View.GONE);
                } else {
                    scrollDownBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Newer messages come through getLatestMessages.
            }
        };
        // Clearing first keeps exactly one paging listener attached if the chat is initialised
        // again.
        chatMessageRecyclerView.clearOnScrollListeners();
        chatMessageRecyclerView.addOnScrollListener(chatScrollListener);

        // Handles "CHAT_MESSAGE" broadcasts that carry a NotificationModel under either
        // "deleteMessage" or "addMessage".
        chatMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handling is delayed by 500 ms. The Handler is created inside onReceive, which
                // runs on the main thread for a receiver registered this way, so the work also
                // runs there and may touch the views and the shared lists.
                new Handler().postDelayed(() -> {
                    if (intent.getParcelableExtra("deleteMessage") != null) {
                        NotificationModel notificationModel = intent.getParcelableExtra("deleteMessage");
                        removeMessage(notificationModel);
                        resetGetLatestMsgTimer();
                    } else {
                        NotificationModel notificationModel = intent.getParcelableExtra("addMessage");
                        // A message numbered below the current maximum is older than what is shown
                        // and is dropped. An equal number passes on, and addMessage ignores its ID
                        // if that ID is already listed.
                        if (notificationModel.getChatMessageNo() < chatScrollListener.getCurrMax()) {
                            return;
                        }
                        // Underscores in the sender become spaces unless the user's own name has
                        // an underscore; for example a_b is shown as a b.
                        if (!sharedPrefs.getUserName().contains("_")) {
                            notificationModel.setSender(notificationModel.getSender().replace("_", " "));
                        }
                        if (notificationModel.getMessage().contains("_")) {
                            notificationModel
                                    .setMessage(notificationModel.getMessage()
                                            .replace("_", " "));
                        }
                        // A jump of more than one means messages were missed. For example, with a
                        // maximum of 10, message 13 triggers a fetch of everything after 10, while
                        // message 11 is appended directly.
                        if (notificationModel.getChatMessageNo() - chatScrollListener.getCurrMax() > 1) {
                            getLatestMessages(videoResId, chatScrollListener.getCurrMax());
                        } else {
                            addMessage(notificationModel);
                            resetGetLatestMsgTimer();
                        }
                    }
                }, 500);
            }
        };

        // The adapter holds the same map and list objects, so every change to messageMap or idList
        // must be followed by a notify call on it. The last argument marks the user as a chat
        // admin.
        messageAdapter = new ChatMessageAdapter(messageMap, idList, CustomMediaPlayer.this,
                sharedPrefs.getUserPrivileges().contains("ROLE_USER_LOGIN_RESET_MANAGER"));
        chatMessageRecyclerView.setAdapter(messageAdapter);

        // Sending shows the message at once under a local ID and posts it from addMessage. When
        // the server copy arrives with the same text and sender, updateLocalMessage swaps the ID
        // in place.
        sendCommentImageView.setOnClickListener(view -> {
            if (commentInputText.getText() == null
                    || commentInputText.getText().toString().trim().isEmpty()) {
                return;
            }
            NotificationModel notificationModel = new NotificationModel();
            notificationModel.setMessage(commentInputText.getText().toString().trim());
            // The local ID is built from the text alone, so sending the same text twice before its
            // echo gives the same ID. addMessage then finds it already listed and neither shows
            // nor sends it a second time.
            notificationModel.setMessageId("localId_" + commentInputText.getText().toString().trim()
                    .replace("_", " "));
            notificationModel.setResId(videoResId);
            notificationModel.setSender(sharedPrefs.getUserName());
            notificationModel.setAdminUser(sharedPrefs.getUserPrivileges()
                    .contains("ROLE_USER_LOGIN_RESET_MANAGER") + "");
            // The same "dd-MM-yyyy HH:mm" format the server messages are converted to, so all rows
            // read alike.
            notificationModel.setSentTime(
                    new LocalDate().toString("dd-MM-yyyy") +
                            " " +
                            new LocalTime().toString("HH:mm"));
            // A provisional number one past the current maximum keeps the local row counted as the
            // newest until the server copy replaces it.
            notificationModel.setChatMessageNo((chatScrollListener.getCurrMax() + 1) + "");

            addMessage(notificationModel);
            commentInputText.setText("");
            //Hide the Keyboard
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(commentInputText.getWindowToken(), 0);
        });
        scrollDownBtn.setOnClickListener(view ->
                chatMessageRecyclerView.smoothScrollToPosition(idList.size() - 1));
    }

    /**
     * Layout manager that ignores the IndexOutOfBoundsException RecyclerView can throw when the
     * shared lists change without a matching notify call. That layout pass is abandoned and the
     * app keeps running.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);

            } catch (IndexOutOfBoundsException e) {
                // Ignore inconsistency errors thrown by RecyclerView during layout.
            }
        }
    }

    /**
     * Builds and prepares a new player for youtubeUri. The caller must first set youtubeUri and
     * the content flags, and for the merged case the audio list. It releases any old player, picks
     * the media source, restores the resume position and prepares. Extractors, quality and source
     * changes, onResume and reconnection all come through here.
     */
    private void initPlayer() {
        // Only writes the current network type and speed into crash-report keys; it changes
        // nothing about playback.
        checkNetwork();
        try {
            videoLoader.setVisibility(View.GONE);
            videoLoadingText.setVisibility(View.GONE);
            Log.i(TAG, "init player started");

            videoUri = Uri.parse(youtubeUri);
            // The audio URI is only replaced when YouTube extraction found audio-only streams;
            // otherwise the earlier value stays. Only the final merged branch below reads it.
            if (sparseOPUSAudioUrl != null && !sparseOPUSAudioUrl.isEmpty()) {
                audioUri = Uri.parse(sparseOPUSAudioUrl.get(0));
            }
            componentListener = new ComponentListener();

            // The old player is released first so its decoders and network connections are freed
            // before a second player is created.
            if (player != null) {
                player.release();
                player = null;
            }

            trackSelector = new DefaultTrackSelector();

            // Start Player
            if (isLiveStream) {
                // Live streams get the default buffering; on-demand streams get the 20 s buffer
                // set up in onCreate.
                player = ExoPlayerFactory.newSimpleInstance(
                        this,
                        new DefaultRenderersFactory(this),
                        trackSelector,
                        new DefaultLoadControl()
                );
            } else {
                player = ExoPlayerFactory.newSimpleInstance(
                        this,
                        new DefaultRenderersFactory(this),
                        trackSelector,
                        loadControl
                );
            }

            // YouTube adaptive streams with separate video and audio leave all five flags false.
            // They reach the last branch, which merges the video-only URL with the first
            // audio-only URL.
            if (isDashContent) {
                mediaSource = new DashMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(videoUri);
            } else if (isHlsContent) {
                mediaSource = new HlsMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(videoUri);
            } else if (isProgressive) {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(videoUri);
            } else if (isJWPlayer) {
                // An m3u8 address is HLS, which carries its own variants, so the quality button is
                // hidden. Any other address is one progressive file per resolution, and the
                // quality menu switches between them.
                if (videoUri.toString().contains("m3u8")) {
                    mediaSource = new HlsMediaSource
                            .Factory(dataSourceFactory)
                            .createMediaSource(videoUri);
                    playQualityBtn.setVisibility(View.GONE);
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(videoUri);
                    playQualityBtn.setVisibility(View.VISIBLE);
                }
            } else if (isVimeo) {
                if (videoUri.toString().contains("m3u8")) {
                    mediaSource = new HlsMediaSource
                            .Factory(dataSourceFactory)
                            .createMediaSource(videoUri);
                    playQualityBtn.setVisibility(View.GONE);
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(videoUri);
                    playQualityBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // A merged source plays both progressive streams on one shared timeline, so the
                // audio track and the video track start, seek and pause together.
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(videoUri);
                ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(audioUri);
                mediaSource = new MergingMediaSource(videoSource, audioSource);
            }

            // Marks the player as healthy; onPlayerError clears this only when it finds the device
            // offline.
            playerInitialized = true;
            player.addListener(componentListener);
            // Every new player starts playing as soon as it is ready. If the user had paused,
            // onPlayerStateChanged pauses it again.
            player.setPlayWhenReady(true);
            videoPlayer.setPlayer(player);
            // The resume position comes from the in-memory playPosition if set, otherwise from the
            // saved map for this link, otherwise 0. Live streams are never seeked.
            if (!isLiveStream) {
                try {
                    if (playPosition > 0) {
                        haveCustomStartPosition = true;
                        player.seekTo(playPosition);
                    } else if (!PublishSharedPrefs.getInstance(this).getVideoResumePosition().isEmpty()) {
                        HashMap<String, Long> positionMapForSharedPref = new HashMap<>();
                        String positionMapForSharedPrefString = PublishSharedPrefs.getInstance(this).getVideoResumePosition();
                        String[] pairs = positionMapForSharedPrefString.split(",");
                        for (int i = 0; i < pairs.length; i++) {
                            String pair = pairs[i];
                            int eqIndex = pair.lastIndexOf("=");
                            String key = pair.substring(0, eqIndex);
                            String value = pair.substring(eqIndex).replace("=", "");
                            positionMapForSharedPref.put(key.replace("{", "").trim(), Long.parseLong(value.replace("}", "").trim()));
                        }

                        // A seek happens only when this link has a saved position greater than
                        // zero.
                        if (!positionMapForSharedPref.isEmpty() && positionMapForSharedPref.get(resLink) != null && positionMapForSharedPref.get(resLink) > 0) {
                            haveCustomStartPosition = true;
                            player.seekTo(positionMapForSharedPref.get(resLink));
                        }
                    } else {
                        haveCustomStartPosition = false;
                        player.seekTo(0);
                    }
                } catch (final NumberFormatException ex) {
                    haveCustomStartPosition = false;
                    player.seekTo(0);
                }
            }

            Log.i(TAG, "prepare player done");
            endTime = DateTime.now();
            Log.i(TAG, "Duration to " +
                    "map -- success: " + new Duration(startTime, endTime).getStandardSeconds());

            // Live uses the one-argument prepare, which resets to the default position. For
            // on-demand, resetPosition is the inverse of haveCustomStartPosition, so the seek
            // above survives preparation.
            if (isLiveStream) {
                player.prepare(mediaSource);
            } else {
                player.prepare(mediaSource, !haveCustomStartPosition, false);
            }

            Log.i(TAG, "preparing player started");

        } catch (Exception e) {
            // Failures are only logged and reported; no new player is playing after an exception
            // here.
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Video Exception Message", e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        }

    }

    /**
     * Runs the JW Player extractor on the media endpoint built by the caller. It receives a
     * height-to-URL map, picks the starting height from the bandwidth class and builds the player.
     * Any extractor error leads to the retry dialog.
     */
    private void extractJWPlayerUrl(String resLink) {
        new JwPlayerExtractor(new ExtractorCallback() {

            @Override
            public void onExtractorSuccess(int statusCode, HashMap<Integer, String> urls, String meta) {
                initChatBox();
                // The extractor's map becomes the source map directly; the resolution list is
                // built from its keys.
                sparseAdaptiveVideoUrlList = urls;
                sparseAdaptiveResolutionList = new ArrayList<>();
                sparseAdaptiveResolutionList.addAll(urls.keySet());
                if (sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                    // Descending order puts the highest resolution at index 0, which the choices
                    // below and changeVideoSource depend on.
                    Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                    // The class is read right after sampling starts, so it reflects samples the
                    // connection-class manager already holds, and is UNKNOWN when there are none.
                    mDeviceBandwidthSampler.startSampling();
                    mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();

                    // With only one resolution it is used whatever the bandwidth.
                    if (sparseAdaptiveVideoUrlList.size() == 1) {
                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                    } else {
                        // EXCELLENT and GOOD take the highest. MODERATE takes the first of 540,
                        // 360, 270 or 180 that exists, and POOR the first of 180, 270 or 360; both
                        // fall back to the highest. For heights {720, 540, 360}, MODERATE gives
                        // 540 and POOR gives 360.
                        switch (mConnectionClass.name()) {
                            case "EXCELLENT":
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                break;
                            case "GOOD":
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                break;
                            case "MODERATE":
                                if (sparseAdaptiveVideoUrlList.containsKey(540)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(540);
                                    currentVideoSource = 540;
                                } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                    currentVideoSource = 360;
                                } else if (sparseAdaptiveVideoUrlList.containsKey(270)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(270);
                                    currentVideoSource = 270;
                                } else if (sparseAdaptiveVideoUrlList.containsKey(180)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(180);
                                    currentVideoSource = 180;
                                } else {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                    currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                }
                                break;
                            case "POOR":
                                if (sparseAdaptiveVideoUrlList.containsKey(180)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(180);
                                    currentVideoSource = 180;
                                } else if (sparseAdaptiveVideoUrlList.containsKey(270)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(270);
                                    currentVideoSource = 270;
                                } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                    currentVideoSource = 360;
                                } else {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                    currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                }
                                break;
                            case "UNKNOWN":
                                youtubeUri = sparseAdaptiveVideoUrlList.get(180);
                                currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 2);
                                break;
                        }
                    }
                    mDeviceBandwidthSampler.stopSampling();
                    Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                    Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());
                    // Extraction runs asynchronously; if the user left meanwhile, no player is
                    // built for a finished activity.
                    if (!CustomMediaPlayer.this.isFinishing() && !CustomMediaPlayer.this.isDestroyed()) {
                        initPlayer();
                    }
                } else {
                    // An empty map leaves nothing to play; the only action closes the screen.
                    customSnackBar.showWithAction("This video is not available.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                        Log.i(TAG, "Video not found.");
                        customSnackBar.dismiss();
                        onBackPressed();
                    });
                }
            }

            @Override
            public void onExtractorError(int statusCode, String message, String data) {
                showRestartAlertDialog();
            }
        }).execute(resLink);
    }

    /**
     * Queries the Vimeo API. A response with no files is treated as a live event and resolved to
     * an HLS address by a second extractor. Otherwise the height-to-file map is used to start
     * on-demand playback at a low resolution. Errors show the closing alert.
     */
    private void extractVimeoUrl(String apiUrl) {
        try {
            // Running on the thread-pool executor keeps this request from waiting behind other
            // AsyncTasks on the default serial executor.
            new VimeoMediaExtractor(new ExtractorCallback() {
                @Override
                public void onExtractorError(int statusCode, String message, String data) {
                    endTime = DateTime.now();
                    //Crashlytics
                    FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                    FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionError -- Vimeo API");
                    FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                    FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                    FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                    FirebaseCrashlytics.getInstance().setCustomKey("Error", message);
                    FirebaseCrashlytics.getInstance().setCustomKey("Response Code", statusCode);
                    try {
                        new RuntimeException();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    showAlertDialog(message);
                }

                @Override
                public void onExtractorSuccess(int statusCode, HashMap<Integer, String> urls, String meta) {
                    Log.i(TAG, "Vimeo Extraction done");
                    // No downloadable files means the video is live, so its HLS address is fetched
                    // from the link instead.
                    if (urls.size() == 0) {
                        endTime = DateTime.now();
                        //Crashlytics
                        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                        FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionEmpty -- Vimeo Live");
                        FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                        FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                        FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
                        try {
                            new RuntimeException();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        startTime = DateTime.now();
                        // A one-element array gives the anonymous callback a slot to store the
                        // result in.
                        String[] videoLink = new String[1];
                        new VimeoLiveUrlExtractor(new StringResultListener() {
                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                endTime = DateTime.now();
                                //Crashlytics
                                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionError -- Vimeo Live");
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                                FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                                FirebaseCrashlytics.getInstance().setCustomKey("Error", errorMessage);
                                FirebaseCrashlytics.getInstance().setCustomKey("Response Code", errorCode);
                                try {
                                    new RuntimeException();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                showAlertDialog("There seems to be something wrong with the video. Please try again after some time.");
                            }

                            @Override
                            public void onSuccess(String result) {
                                endTime = DateTime.now();

                                //Crashlytics
                                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionSuccess -- Vimeo Live");
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                                FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                                try {
                                    new RuntimeException();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                videoLink[0] = result;
                                // Live Vimeo is played as HLS first. The variant heights are
                                // collected later in onTimelineChanged from the master playlist,
                                // and playback then switches to 240.
                                if (videoLink[0] != null && !videoLink[0].isEmpty()) {
                                    startTime = DateTime.now();
                                    isLiveStream = true;
                                    // The device is registered as watching only when comments are
                                    // allowed; onDestroy removes it under the same condition.
                                    addWatchingUser(videoResId, getFirebaseToken());
                                    liveStatusText.setVisibility(View.VISIBLE);
                                    initChatBox();

                                    youtubeUri = videoLink[0];
                                    isHlsContent = true;
                                    initPlayer();
                                } else {
                                    showAlertDialog("There seems to be something wrong with the video. Please try again after some time.");
                                }
                            }
                        }).execute(resLink);
                    } else {
                        endTime = DateTime.now();
                        //Crashlytics
                        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                        FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionSuccess -- Vimeo API");
                        FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                        FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                        FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                        try {
                            new RuntimeException();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        // The timer restarts here so the next logged durations measure only
                        // resolution choice and player setup.
                        startTime = DateTime.now();
                        initChatBox();

                        sparseAdaptiveVideoUrlList = urls;
                        sparseAdaptiveResolutionList = new ArrayList<>();
                        sparseAdaptiveResolutionList.addAll(urls.keySet());
                        if (sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                            Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                            mDeviceBandwidthSampler.startSampling();
                            mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();

                            if (sparseAdaptiveVideoUrlList.size() == 1) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                currentVideoSource = sparseAdaptiveResolutionList.get(0);
                            } else {
                                        // With several files, 240 is preferred and then 360; the
                                        // bandwidth class read above is not consulted here.
                                        if(sparseAdaptiveVideoUrlList.get(240) != null) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(240);
                                        }
                                        else if(sparseAdaptiveVideoUrlList.get(360) != null){
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                        }
                                        // The last entry of the descending list is the lowest
                                        // height; with {1080, 720, 360, 240} this is 240.
                                        currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1);
                            }
                            mDeviceBandwidthSampler.stopSampling();
                            //Crashlytics
                            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Resolutions Prepared -- Vimeo API");
                            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                            FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", currentVideoSource);
                            try {
                                new RuntimeException();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                            Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());

                            Log.i(TAG, "Init Player");
                            if (!CustomMediaPlayer.this.isFinishing() && !CustomMediaPlayer.this.isDestroyed()) {
                                initPlayer();
                            }
                        } else {
                            showAlertDialog("There seems to be something wrong with the video. Please try again after some time.");
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);
        } catch (Exception e) {
            e.printStackTrace();
            endTime = DateTime.now();
            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionError -- Vimeo");
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
            FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
            FirebaseCrashlytics.getInstance().setCustomKey("Error", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs the YouTube extractor on resLink. The result is sorted into live, adaptive, muxed-only
     * or empty. The URLs are then checked, 144p is dropped, a starting height is chosen from the
     * bandwidth class, and the player is built.
     */
    private void extractYoutubeUrl() {
        Log.i(TAG, "youtube extraction started");

        new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
            @Override
            public void onExtractionDone(List<YoutubeMedia> adativeStream, List<YoutubeMedia> muxedStream, YoutubeMeta ytMeta) {

                Log.i(TAG, "extract youtube url done");

                endTime = DateTime.now();
                Log.i(TAG, "Duration to " +
                        "extract -- error: " + new Duration(startTime, endTime).getStandardSeconds());

                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionDone -- Youtube");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                startTime = DateTime.now();

                customSnackBar.show("Loading Video.. Please Wait.", Snackbar.LENGTH_LONG);

                Log.i(TAG, "parse youtube url started");

                // Fresh lists each time, so a retry after an error never mixes in URLs from an
                // earlier extraction.
                sparseAdaptiveResolutionList = new ArrayList<>();
                sparseMuxedResolutionList = new ArrayList<>();
                sparseAdaptiveVideoUrlList = new HashMap<>();
                sparseMuxedVideoUrlList = new HashMap<>();
                sparseOPUSAudioUrl = new ArrayList<>();

                // For a live stream the muxed entries are HLS variants. Their height comes from
                // their position in the list through getLiveIndexResolution, not from the stream
                // itself; for example position 2 becomes 360.
                if (ytMeta.getisLive()) {

                    addWatchingUser(videoResId, getFirebaseToken());

                    isLiveStream = true;
                    liveStatusText.setVisibility(View.VISIBLE);

                    for (int itag = 0; itag < muxedStream.size(); itag += 1) {
                        YoutubeMedia ytFile = muxedStream.get(itag);
                        if (ytFile.isMuxed()) {
                            int height = Integer.valueOf(getLiveIndexResolution(itag));
                            // Heights above 1080 are skipped, and the first URL seen for a height
                            // is kept.
                            if (!sparseAdaptiveResolutionList.contains(height) && height <= 1080) {
                                isHlsContent = true;
                                isDashContent = false;
                                sparseAdaptiveResolutionList.add(height);
                                sparseAdaptiveVideoUrlList.put(height, ytFile.getUrl());
                            }
                        }
                    }
                } else if (adativeStream.size() > 0) {
                    // On-demand video has no chat, so the panel and its refresh button are hidden.
                    isLiveStream = false;
                    chatParentLayout.setVisibility(View.GONE);

                    chatRefreshBtn.setVisibility(View.GONE);
                    liveStatusText.setVisibility(View.GONE);

                    for (YoutubeMedia ytFile : adativeStream) {
                        if (ytFile.isVideoOnly()) {
                            // Heights come from labels such as "720p", which becomes 720.
                            int height = Integer.valueOf(ytFile.getResolution().replace("p", ""));
                            if (height <= 1080) {
                                if (!sparseAdaptiveResolutionList.contains(height)) {
                                    isHlsContent = false;
                                    isDashContent = false;
                                    sparseAdaptiveResolutionList.add(height);
                                    sparseAdaptiveVideoUrlList.put(height, ytFile.getUrl());
                                }
                            }
                        } else if (ytFile.isAudioOnly()) {
                            // Audio-only URLs are kept for merging with a video-only stream in
                            // initPlayer.
                            if (!sparseOPUSAudioUrl.contains(ytFile.getUrl())) {
                                sparseOPUSAudioUrl.add(ytFile.getUrl());
                            }
                        } else if (ytFile.isMuxed()) {
                            int height = Integer.valueOf(ytFile.getResolution().replace("p", ""));
                            if (!sparseAdaptiveResolutionList.contains(height) && height <= 1080) {
                                isHlsContent = false;
                                isDashContent = false;
                                // Once any muxed stream is added, isProgressive makes initPlayer
                                // play the chosen URL alone, since its progressive branch is
                                // checked before the merged one.
                                isProgressive = true;
                                sparseAdaptiveResolutionList.add(height);
                                sparseAdaptiveVideoUrlList.put(height, ytFile.getUrl());
                            }
                        }
                    }
                } else if (muxedStream.size() > 0) {
                    // A non-live video with only muxed streams is handled like the live case:
                    // heights by list position, played as HLS.
                    isLiveStream = false;
                    liveStatusText.setVisibility(View.GONE);

                    for (int itag = 0; itag < muxedStream.size(); itag += 1) {
                        YoutubeMedia ytFile = muxedStream.get(itag);
                        if (ytFile.isMuxed()) {
                            int height = Integer.valueOf(getLiveIndexResolution(itag));
                            if (!sparseAdaptiveResolutionList.contains(height) && height <= 1080) {
                                isHlsContent = true;
                                isDashContent = false;
                                sparseAdaptiveResolutionList.add(height);
                                sparseAdaptiveVideoUrlList.put(height, ytFile.getUrl());
                            }
                        }
                    }
                } else {
                    // With no streams at all, a video that was live and is not live now gets a
                    // "being processed" message; anything else is reported unavailable. Both
                    // messages close the screen.
                    if (ytMeta.getIsLiveContent() && ytMeta.getIsLowLatencyLiveStream() && !ytMeta.getisLive()) {
                        customSnackBar.showWithAction("Video is being processed. Please check later.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                            Log.i(TAG, "No streaming Links were found. Video transitioning from live to uploaded.");
                            customSnackBar.dismiss();
                            onBackPressed();
                        });
                    } else {
                        customSnackBar.showWithAction("Video is not available.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                            Log.i(TAG, "Video not found.");
                            customSnackBar.dismiss();
                            onBackPressed();
                        });
                    }
                }
                // Called for every outcome; it shows the chat only for a live stream with comments
                // allowed or displayed.
                initChatBox();

                Log.i(TAG, "parse youtube url done");

                endTime = DateTime.now();
                Log.i(TAG, "Duration to " +
                        "parse -- success: " + new Duration(startTime, endTime).getStandardSeconds());

                Log.i(TAG, "check youtube url started");
                // The resolution choice runs inside this callback, after the stream checks,
                // because the check can remove heights whose URL does not answer with 200.
                checkUrlValidity(sparseAdaptiveVideoUrlList, sparseAdaptiveResolutionList, new UrlValidatorListener() {
                    @Override
                    public void onUrlValidatorResponse(HashMap<Integer, String> urls, List<Integer> resolutions) {

                        Log.i(TAG, "check youtube url done");

                        endTime = DateTime.now();
                        Log.i(TAG, "Duration to " +
                                "check -- success: " + new Duration(startTime, endTime).getStandardSeconds());

                        Log.i(TAG, "map youtube url started");

                        sparseAdaptiveVideoUrlList = urls;
                        // 144 is dropped from both the map and the list. For live streams,
                        // positions 0 and 7 and above all map to 144, so those variants disappear
                        // here.
                        sparseAdaptiveVideoUrlList.remove(144);
                        sparseAdaptiveResolutionList = resolutions;
                        for (Iterator<Integer> iterator = sparseAdaptiveResolutionList.iterator(); iterator.hasNext(); ) {
                            if (iterator.next() == 144) {
                                iterator.remove();
                            }
                        }
                        if (sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                            Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                            mDeviceBandwidthSampler.startSampling();
                            mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                            // The stored preference is set to 360 in onCreate and replaced
                            // whenever the user picks a quality.
                            int qualityState = WonderPublishApplication.getInstance().getPreferences().getUserPreferredVideoQuality();

                            if (qualityState == 0) {
                                // EXCELLENT and GOOD take the highest. MODERATE takes 480, 360 or
                                // 240 if present, and POOR takes 240 or 360; both fall back to the
                                // highest. UNKNOWN takes the lowest. For {720, 480, 360, 240}:
                                // MODERATE gives 480, POOR gives 240 and UNKNOWN gives 240.
                                switch (mConnectionClass.name()) {
                                    case "EXCELLENT":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "GOOD":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "MODERATE":
                                        if (sparseAdaptiveVideoUrlList.containsKey(480)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(480);
                                            currentVideoSource = 480;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                            currentVideoSource = 360;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(240)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(240);
                                            currentVideoSource = 240;
                                        } else {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        }
                                        break;
                                    case "POOR":
                                        if (sparseAdaptiveVideoUrlList.containsKey(240)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(240);
                                            currentVideoSource = 240;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                            currentVideoSource = 360;
                                        } else {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        }
                                        break;
                                    case "UNKNOWN":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1);
                                        break;
                                }
                            } else {
                                switch (mConnectionClass.name()) {
                                    case "EXCELLENT":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "GOOD":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "MODERATE":
                                        if (sparseAdaptiveVideoUrlList.containsKey(480)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(480);
                                            currentVideoSource = 480;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                            currentVideoSource = 360;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(240)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(240);
                                            currentVideoSource = 240;
                                        } else {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        }
                                        break;
                                    case "POOR":
                                        if (sparseAdaptiveVideoUrlList.containsKey(240)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(240);
                                            currentVideoSource = 240;
                                        } else if (sparseAdaptiveVideoUrlList.containsKey(360)) {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                            currentVideoSource = 360;
                                        } else {
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        }
                                        break;
                                    case "UNKNOWN":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1);
                                        break;
                                }
                            }
                            mDeviceBandwidthSampler.stopSampling();
                            //Crashlytics
                            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Resolutions Prepared -- Youtube");
                            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                            FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", currentVideoSource);
                            try {
                                new RuntimeException();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                            Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());
                            if (!CustomMediaPlayer.this.isFinishing() && !CustomMediaPlayer.this.isDestroyed()) {
                                Log.i(TAG, "map youtube url done");

                                endTime = DateTime.now();
                                Log.i(TAG, "Duration to " +
                                        "map -- success: " + new Duration(startTime, endTime).getStandardSeconds());

                                initPlayer();
                            }
                        } else {
                            customSnackBar.showWithAction("This video is not available.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                                Log.i(TAG, "Video not found.");
                                customSnackBar.dismiss();
                                onBackPressed();
                            });
                        }
                    }
                });

            }

            // Extraction failure is reported with the extractor's message and data, then the retry
            // dialog is offered.
            @Override
            public void onExtractionGoesWrong(final ExtractorException e, String message, String data) {
                Log.i(TAG, "extract youtube url done");

                endTime = DateTime.now();
                Log.i(TAG, "Duration to " +
                        "extract -- error: " + new Duration(startTime, endTime).getStandardSeconds());

                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "onExtractionGoneWrong -- Youtube");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Exception Message", message);
                FirebaseCrashlytics.getInstance().setCustomKey("Video Exception data", data);
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", new Duration(startTime, endTime).getStandardSeconds());
                FirebaseCrashlytics.getInstance().recordException(e);

                showRestartAlertDialog();
            }

        })
                .Extract(resLink);
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only working button leaves the screen. It
     * is used when a video cannot be resolved. The slow-load snackbar and its timer are stopped
     * first so they do not appear over the dialog.
     */
    private void showAlertDialog(String message) {

        //Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
        FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Alert Dialog");
        FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
        FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
        FirebaseCrashlytics.getInstance().setCustomKey("Alert Message", message);
        try {
            new RuntimeException();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            if (!isFinishing() && !isDestroyed()) {
                if (customSnackBar != null) {
                    customSnackBar.dismiss();
                    stopApiTimer();
                }

                // Cancelling is turned off on the builder, on the dialog and for outside touches,
                // so only the button closes it.
                androidx.appcompat.app.AlertDialog.Builder materialAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                materialAlertDialogBuilder.setCancelable(false);
                androidx.appcompat.app.AlertDialog alertDialog = materialAlertDialogBuilder.create();
                View view = getLayoutInflater().inflate(R.layout.retry_video_dialog, null, false);
                alertDialog.setView(view);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

                TextView body = view.findViewById(R.id.body);
                TextView title = view.findViewById(com.razorpay.R.id.title);
                title.setText(videoResName);
                body.setText(message);
                Button positiveBtn = view.findViewById(R.id.positiveBtn);
                positiveBtn.setText("Okay");
                Button negativeBtn = view.findViewById(R.id.negativeBtn);
                positiveBtn.setText("OK");
                positiveBtn.setOnClickListener(v -> {
                    if (!isFinishing() && !isDestroyed()) {
                        onBackPressed();
                        alertDialog.dismiss();
                    }
                });
                negativeBtn.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the active network type and its downstream speed or details into crash-report keys;
     * exceptions are only printed.
     */
    private void checkNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            NetworkCapabilities nw = null;
            // From API 23 the capabilities of the active network give a bandwidth estimate; older
            // versions fall back to NetworkInfo details.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nw = cm.getNetworkCapabilities(cm.getActiveNetwork());
            } else {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            if (nw != null) {
                String guessEffectiveConnection = null;
                // Integer division gives whole megabits per second: 12000 kbps becomes "12" and
                // 999 kbps becomes "0".
                guessEffectiveConnection = String.valueOf((nw.getLinkDownstreamBandwidthKbps() / 1000));
                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Net Information");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Connection Type", cm.getActiveNetworkInfo().getTypeName());
                FirebaseCrashlytics.getInstance().setCustomKey("Down Speed", guessEffectiveConnection);
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (activeNetwork != null) {
                //Crashlytics
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Net Information");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Connection Type", cm.getActiveNetworkInfo().getTypeName());
                FirebaseCrashlytics.getInstance().setCustomKey("Network Details", activeNetwork.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("Network Extra Details", activeNetwork.getExtraInfo());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For adaptive YouTube streams, one validator task per URL checks the stream; entries whose
     * response code is not 200 are removed. The callback fires once, after the last response
     * arrives. Live, HLS and progressive content skip the check and pass the inputs through
     * unchanged. With an empty map no task starts and the callback is not called.
     */
    private void checkUrlValidity(HashMap<Integer, String> urls, List<Integer> resolutions,
                                  final UrlValidatorListener urlValidityCheckerCallBack) {
        this.refinedStreamMap = urls;
        this.refinedResolutionList = resolutions;
        if (!isLiveStream && !isHlsContent && !isProgressive) {
            try {
                // The one-element array is a mutable counter that the anonymous callbacks can
                // increment. Validation is finished once the count reaches the starting number of
                // URLs, whatever order the responses arrive in.
                final int[] it = {0};
                final int total = urls.size();
                for (final Map.Entry<Integer, String> stream : urls.entrySet()) {
                    StreamValidatorTask resolutionValidator = new StreamValidatorTask(new StreamValidatorListener() {
                        @Override
                        public void onWSStreamValidatorResponse(int responseCode) {

                            // Counted before the code check, so failed and successful responses
                            // both bring completion closer.
                            it[0]++;

                            if (responseCode != 200) {
                                refinedStreamMap.remove(stream.getKey());
                                // The key is an Integer object, so List.remove(Object) removes the
                                // height by value, not the element at that index.
                                refinedResolutionList.remove(stream.getKey());
                            }
                            if (it[0] >= total) {
                                Log.d(TAG, "valid resolutions: " + refinedResolutionList.toString());
                                urlValidityCheckerCallBack.onUrlValidatorResponse(refinedStreamMap, refinedResolutionList);
                            }
                        }
                    });
                    resolutionValidator.execute(stream.getValue());
                }
            } catch (Exception e) {
                // If starting the tasks throws, the caller still gets whatever the map and list
                // hold at that moment.
                urlValidityCheckerCallBack.onUrlValidatorResponse(refinedStreamMap, refinedResolutionList);
            }
        } else {
            urlValidityCheckerCallBack.onUrlValidatorResponse(urls, resolutions);
        }
    }

    /**
     * Switches to another height at the current position. It saves the position, releases the
     * player, stores the choice as the user's preference and rebuilds; initPlayer then seeks to
     * the saved playPosition. It does nothing without a player or without resolved URLs.
     */
    public void changeVideoQuality(int selectedQuality) {
        if (player != null && sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
            playPosition = player.getCurrentPosition();
            player.removeListener(componentListener);
            player.release();
            youtubeUri = sparseAdaptiveVideoUrlList.get(selectedQuality);
            currentVideoSource = selectedQuality;
            WonderPublishApplication.getInstance().getPreferences().setUserPreferredVideoQuality(selectedQuality);
            // Resets the shared speed selection index to 3, the same value every player reset in
            // this class uses, since the new player starts with default playback parameters.
            VideoPopUpMenuAdapter.selectedPlayBackSpeed = 3;
            // Dismiss the popupWindow on Quality selection
            if (popupList != null) {
                final PopupWindow popupWindow = this.popupWindow;
                if (popupWindow != null && popupWindow.isShowing()) {
                    // The popup closes 250 ms later, after the tap has been handled.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> this.popupWindow.dismiss(), 250);
                }
            }
            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Quality");
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
            FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", currentVideoSource);
            try {
                new RuntimeException();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            initPlayer();
        }
    }

    public void changeVideoSpeed(float selectedSpeed) {
        if (!isLiveStream) {
            // Only the speed is given, so the pitch stays at its default; live streams refuse
            // speed changes.
            PlaybackParameters playbackParameters = new PlaybackParameters(selectedSpeed);
            player.setPlaybackParameters(playbackParameters);
        } else {
            Toast.makeText(this, "Cannot change playback speed for Live Classes.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives connectivity changes. On reconnect the player is rebuilt only when onPlayerError
     * marked it unusable because the device was offline; otherwise ExoPlayer continues on its own.
     */
    @Override
    protected void networkStatusChecker(boolean connectionStatus) {
        try {
            if (connectionStatus) {
                if (!playerInitialized) {
                    customSnackBar.show(getResources().getString(R.string.internet_connection_online_text) + " Resuming Video", Snackbar.LENGTH_SHORT);
                    if (player != null) {
                        player.removeListener(componentListener);
                        player.release();
                        playStatus = true;
                        initPlayer();
                    }
                }
            } else {
                customSnackBar.show(getResources().getString(R.string.internet_connection_offline_text), Snackbar.LENGTH_SHORT);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One instance per player build. It is removed before each release so a released player cannot
     * call back into the next one.
     */
    private class ComponentListener implements Player.EventListener {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The first moment of actual playback ends the slow-load wait message.
            if (isAPiTimerRunning() && isPlaying) {
                stopApiTimer();
                if (customSnackBar != null) {
                    customSnackBar.dismiss();
                }
            }
        }

        /**
         * Recovery order: when offline, save the position and wait for the reconnect callback. A
         * message containing 302 or IllegalState leads to a source change. A stuck HLS playlist
         * gets a rebuild with the same URL. An HTTP error checks connectivity again before
         * changing the source, and anything else changes the source.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Counted before recovery, so the first error reaches changeVideoSource with a count
            // of 1 and retries the same URL.
            videoFirstTry++;
            Log.d(TAG, "playback error", error);
            endTime = DateTime.now();
            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Player Error");
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
            FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
            FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
            FirebaseCrashlytics.getInstance().setCustomKey("Player Error", error.getMessage());
            try {
                new RuntimeException();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (!internetConnectionChecker.isNetworkConnected(CustomMediaPlayer.this)) {
                // The position is saved only for on-demand video that is neither at the start nor
                // at the end.
                if (!isLiveStream && (player.getCurrentPosition() != player.getDuration()) && player.getCurrentPosition() != 0) {
                    PublishSharedPrefs.getInstance(CustomMediaPlayer.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
                }
                customSnackBar.show("No Internet. Please connect device to internet", Snackbar.LENGTH_LONG);
                playStatus = true;
                playerInitialized = false;
            } else if (error.getMessage().contains("302")) {
                customSnackBar.show("Changing Video Source", Snackbar.LENGTH_LONG);
                changeVideoSource();
            } else if (error.getMessage().contains("IllegalState")) {
                customSnackBar.show("Error While Streaming Video, Trying Again...", Snackbar.LENGTH_LONG);
                changeVideoSource();
            } else if (error.getSourceException() instanceof HlsPlaylistTracker.PlaylistStuckException) {
                if (player != null) {
                    player.removeListener(componentListener);
                    player.release();
                    player = null;
                    initPlayer();
                }
            } else if ((error.getSourceException() instanceof HttpDataSource.HttpDataSourceException)) {
                // An HTTP failure may be caused by lost connectivity, so connectivity is checked
                // again before another source is tried.
                if (!internetConnectionChecker.isNetworkConnected(CustomMediaPlayer.this)) {
                    if (!isLiveStream && (player.getCurrentPosition() != player.getDuration()) && player.getCurrentPosition() != 0) {
                        PublishSharedPrefs.getInstance(CustomMediaPlayer.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
                    }
                    customSnackBar.show("No Internet. Please connect device to internet", Snackbar.LENGTH_LONG);
                    playStatus = true;
                    playerInitialized = false;
                } else {
                    customSnackBar.show("Error While Streaming Video, Trying Again...", Snackbar.LENGTH_LONG);
                    changeVideoSource();
                }
            } else {
                changeVideoSource();
            }
        }

        /**
         * Keeps the buttons in line with playStatus. Every rebuilt player starts with
         * playWhenReady true, so if the user had paused, the ready and buffering states pause it
         * again. At the end of playback the play button is shown and playStatus becomes false.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "player state changed");
            Log.i(TAG, "prepare player done");
            endTime = DateTime.now();
            if (playWhenReady && playbackState == Player.STATE_READY) {
                // media actually playing
                Log.i(TAG, "player state: ready to play");
                // Reaching ready clears the error count, so the next failure again gets one
                // same-URL retry.
                videoFirstTry = 0;
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "On Player State Change --- Ready");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (!playStatus) {
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                    playStatus = false;
                    player.setPlayWhenReady(playStatus);
                }
            } else if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
                // media prepared, but not playing
                Log.i(TAG, "player state: buffering");
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "On Player State Change --- Buffering");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (!playStatus) {
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                    playStatus = false;
                    player.setPlayWhenReady(playStatus);
                }
            } else if (playWhenReady && playbackState == Player.STATE_IDLE) {
                // media ready to be prepared
                Log.i(TAG, "player state: idle");
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "On Player State Change --- Idle");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (playWhenReady && playbackState == Player.STATE_ENDED) {
                // media playback end.
                Log.i(TAG, "player state: end");
                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "On Player State Change --- End");
                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                FirebaseCrashlytics.getInstance().setCustomKey("Duration", (new Duration(startTime, endTime)).getStandardSeconds());
                try {
                    new RuntimeException();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // When playback ends the player is paused and the play button shown, so pressing
                // it does not act on a finished timeline.
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                playStatus = false;
                player.setPlayWhenReady(playStatus);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups,
                                    TrackSelectionArray trackSelections) {
            Log.i(TAG, "track changed on player");
            Log.i(TAG, "track group " + trackGroups);
            Log.i(TAG, "track array " + trackSelections);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i(TAG, "load on player: " + isLoading);

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.i(TAG, "player state: repeat mode changed");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.i(TAG, "player state: shuffle enabled");
        }

        /**
         * For live Vimeo only, once the source is prepared, the master playlist variants are
         * copied into the resolution maps. On the first occasion playback switches to 240 through
         * changeVideoQuality. isInitialResChanged stops the rebuilt player from switching again
         * when its own timeline is prepared.
         */
        @Override
        public void onTimelineChanged(Timeline timeline,
                                      Object manifest, int reason) {
            Log.i(TAG, "track changed on player");
            endTime = DateTime.now();
            new Duration(startTime, endTime);
            if (player != null) {
                if (isVimeo && isLiveStream && reason == 0) { // 0 = TIMELINE_CHANGE_REASON_PREPARED
                    Object var = player.getCurrentManifest();
                    if (var instanceof HlsManifest) {
                        updateStreamLinksFrom((HlsManifest) var);
                        if (!isInitialResChanged) {
                            isInitialResChanged = true;
                            videoFirstTry = 0;
                            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Resolutions Prepared -- Vimeo Live");
                            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                            FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", (240));
                            try {
                                new RuntimeException();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // isHlsContent is still true, so the 240 variant URL is played as HLS
                            // by the rebuilt player.
                            changeVideoQuality(240);

                        }
                    }

                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }
    }

    /**
     * Offers a retry after a failed extraction. Retry resets the stage timer and repeats provider
     * detection exactly as init does; the other button closes the screen.
     */
    private void showRestartAlertDialog() {
        if (!isFinishing() && !isDestroyed()) {
            if (customSnackBar != null) {
                customSnackBar.dismiss();
                stopApiTimer();
            }

            androidx.appcompat.app.AlertDialog.Builder materialAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            materialAlertDialogBuilder.setCancelable(false);
            androidx.appcompat.app.AlertDialog alertDialog = materialAlertDialogBuilder.create();
            View view = getLayoutInflater().inflate(R.layout.retry_video_dialog, null, false);
            alertDialog.setView(view);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

            TextView body = view.findViewById(R.id.body);
            TextView title = view.findViewById(com.razorpay.R.id.title);
            title.setText(videoResName);
            body.setText("Video playback has failed.");
            Button positiveBtn = view.findViewById(R.id.positiveBtn);
            Button negativeBtn = view.findViewById(R.id.negativeBtn);
            positiveBtn.setOnClickListener(v -> {
                // The stage timer restarts so logged durations measure only the retry.
                startTime = DateTime.now();
                customSnackBar.show("Reloading video. Please wait...", Snackbar.LENGTH_SHORT);
                if (resLink != null && !resLink.isEmpty() && (!resLink.contains("/") || resLink.contains("youtube") || resLink.contains("youtu.be"))) {
                    isJWPlayer = false;
                    isVimeo = false;
                    //Extract YouTube URL if YouTubeID.
                    Log.i(TAG, "extract yotube url");
                    extractYoutubeUrl();
                } else if (resLink != null && !resLink.isEmpty() && resLink.contains("jwplatform")) {
                    isJWPlayer = true;
                    isVimeo = false;
                    int idEnd = resLink.indexOf("-", resLink.lastIndexOf("/") + 1);
                    extractJWPlayerUrl("https://cdn.jwplayer.com/v2/media/" + resLink.substring(resLink.lastIndexOf("/") + 1, idEnd < 0 ? resLink.length() : idEnd));
                } else if (resLink != null && !resLink.isEmpty() && resLink.contains("vimeo")) {
                    isVimeo = true;
                    String url = "https://api.vimeo.com/videos/" + resLink.substring(resLink.lastIndexOf("/") + 1) + "?fields=type,pictures,files,status";
                    extractVimeoUrl(url);
                }

                alertDialog.dismiss();
            });

            negativeBtn.setOnClickListener(v -> {
                alertDialog.dismiss();
                onBackPressed();
            });
        }
    }

    /**
     * Shows the active network type and a speed text. Its two buttons close the dialog and forward
     * to the ActionListener, onAccept for the positive button and onDismiss for the negative one.
     */
    private void showSlowNetworkAlertDialog(ConnectivityManager cm, String internetSpeed, ActionListener actionListener) {
        try {
            androidx.appcompat.app.AlertDialog.Builder materialAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            materialAlertDialogBuilder.setCancelable(false);
            androidx.appcompat.app.AlertDialog alertDialog = materialAlertDialogBuilder.create();
            View view = getLayoutInflater().inflate(R.layout.slow_network_dialog, null, false);
            alertDialog.setView(view);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

            TextView body = view.findViewById(R.id.body);
            TextView body2 = view.findViewById(R.id.body2);
            TextView title = view.findViewById(com.razorpay.R.id.title);
            title.setText("Network Information");
            body.setText("You are currently connected to: \n" + cm.getActiveNetworkInfo().getTypeName() + " Network");
            body2.setText("Your current internet speed is: \n" + internetSpeed);
            Button positiveBtn = view.findViewById(R.id.positiveBtn);
            Button negativeBtn = view.findViewById(R.id.negativeBtn);
            positiveBtn.setOnClickListener(v -> {
                actionListener.onAccept();
                alertDialog.dismiss();
            });
            negativeBtn.setOnClickListener(v -> {
                alertDialog.dismiss();
                actionListener.onDismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the speed or quality popup around a list adapter and shows it next to the button that
     * was tapped. The speed entries come from a string array resource; the quality entries are the
     * resolved heights.
     */
    private void showPopUpMenu(final String menuType, View container) {

        View popupView = getLayoutInflater().inflate(R.layout.video_pop_up_menu_layout, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        this.popupWindow = new PopupWindow(popupView, width, height, focusable);

        // Kept in a field so changeVideoQuality can tell a popup has been built and close it after
        // a selection.
        popupList = popupView.findViewById(R.id.videopopuplist);

        mLayoutManager = new LinearLayoutManager(this);
        popupList.setLayoutManager(mLayoutManager);
        popupList.setHasFixedSize(true);

        String[] playbackSpeeds;

        switch (menuType) {
            case "speed":
                if (player != null) {
                    playbackSpeeds = getResources().getStringArray(R.array.video_playback_speed);
                    mAdapter = new VideoPopUpMenuAdapter(CustomMediaPlayer.this, playbackSpeeds, player, menuType, isLiveStream);
                    popupList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case "quality":
                if (sparseAdaptiveResolutionList != null && !sparseAdaptiveResolutionList.isEmpty() && player != null) {
                    // The quality list is sorted ascending for display, and the placeholder values
                    // -1 and 0 are removed. A copy is used, so the shared list that
                    // changeVideoSource indexes keeps its order.
                    List<Integer> menuResolutionList = new ArrayList<>(sparseAdaptiveResolutionList);
                    Collections.sort(menuResolutionList);
                    for (Iterator<Integer> iter = menuResolutionList.iterator(); iter.hasNext(); ) {
                        int integerVal = iter.next();
                        if (integerVal == -1 || integerVal == 0) {
                            iter.remove();
                        }
                    }
                    mAdapter = new VideoPopUpMenuAdapter(CustomMediaPlayer.this, menuResolutionList, player, menuType, currentVideoSource, isJWPlayer, isVimeo, isLiveStream);
                    popupList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        /*
         * Get the popup window anchor and show the popup
         * window relative to it.
         * */
        int[] anchor_loc = new int[2];
        Rect anchor_r = new Rect();
        container.getLocationInWindow(anchor_loc);
        container.getLocalVisibleRect(anchor_r);

        // Portrait (1) drops the popup below the button; landscape places it at the button's
        // horizontal centre, 50 px below its bottom edge, in window coordinates.
        if (newOrientation == 1) {
            popupWindow.showAsDropDown(container);
        } else {
            if (menuType.equalsIgnoreCase("speed")) {
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, anchor_loc[0] + container.getWidth() / 2,
                        anchor_loc[1] + container.getHeight() + 50);
            } else {
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, anchor_loc[0] + container.getWidth() / 2,
                        anchor_loc[1] + container.getHeight() + 50);
            }
        }
    }

    /**
     * Recovers from a playback error by choosing another URL. When no height was ever chosen it
     * re-runs extraction. Otherwise it finds the current height in the descending list and retries
     * it while the error count is at most 1. After that it moves one step lower, or one step
     * higher when already at the lowest. Each branch rebuilds only when a player exists.
     */
    private void changeVideoSource() {
        checkNetwork();

        //Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
        FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Source");
        FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
        FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
        FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", currentVideoSource);
        FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
        try {
            new RuntimeException();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Zero means extraction never picked a height, so the whole extraction is repeated.
        if (currentVideoSource != 0) {
            if (sparseAdaptiveResolutionList != null && sparseAdaptiveResolutionList.size() > 0) {
                for (int i = 0; i < sparseAdaptiveResolutionList.size(); i++) {
                    if (sparseAdaptiveResolutionList.get(i) == currentVideoSource) {
                        // First error after playback: the same URL is tried once more before any
                        // resolution change.
                        if (videoFirstTry <= 1) {

                            //Crashlytics
                            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Source");
                            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                            FirebaseCrashlytics.getInstance().setCustomKey("Changed Resolution", currentVideoSource);
                            FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
                            try {
                                new RuntimeException();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            youtubeUri = sparseAdaptiveVideoUrlList.get(currentVideoSource);
                            if (player != null) {
                                player.removeListener(componentListener);
                                player.release();
                                player = null;
                                initPlayer();
                                return;
                            }
                        } else {
                            // Stepping to the next index means a lower height. For [720, 480, 360,
                            // 240], a second error at 480 moves to 360, while at 240 the branch
                            // below moves up to 360.
                            int newIndex = i + 1;
                            if (newIndex < sparseAdaptiveResolutionList.size()) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(newIndex));
                                currentVideoSource = sparseAdaptiveResolutionList.get(newIndex);

                                //Crashlytics
                                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Source");
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                                FirebaseCrashlytics.getInstance().setCustomKey("Changed Resolution", currentVideoSource);
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
                                try {
                                    new RuntimeException();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                if (player != null) {
                                    player.removeListener(componentListener);
                                    player.release();
                                    player = null;
                                    initPlayer();
                                    return;
                                }
                            } else if ((i - 1) < sparseAdaptiveResolutionList.size() && (i - 1) >= 0) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(i - 1));
                                currentVideoSource = sparseAdaptiveResolutionList.get(i - 1);

                                //Crashlytics
                                FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
                                FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Source");
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
                                FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
                                FirebaseCrashlytics.getInstance().setCustomKey("Changed Resolution", currentVideoSource);
                                FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
                                try {
                                    new RuntimeException();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                if (player != null) {
                                    player.removeListener(componentListener);
                                    player.release();
                                    player = null;
                                    initPlayer();
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached only when no rebuild returned early: the current height is not in the
                // list, or no player exists.
                VideoPopUpMenuAdapter.selectedPlayBackSpeed = 3;
            }
        } else {
            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Flow Status", "Change Video Source");
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().setCustomKey("Res Id", videoResId);
            FirebaseCrashlytics.getInstance().setCustomKey("Initial Resolution", currentVideoSource);
            FirebaseCrashlytics.getInstance().setCustomKey("Video Retry Count", videoFirstTry);
            try {
                new RuntimeException();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            startTime = DateTime.now();
            // Re-extraction happens only when a player exists; that player is released first, and
            // a new one is built when extraction succeeds.
            if (player != null) {
                player.removeListener(componentListener);
                player.release();

                if (resLink != null && !resLink.isEmpty() && (!resLink.contains("/") || resLink.contains("youtube") || resLink.contains("youtu.be"))) {
                    isJWPlayer = false;
                    isVimeo = false;
                    //Extract YouTube URL if YouTubeID.
                    Log.i(TAG, "extract yotube url");
                    extractYoutubeUrl();
                } else if (resLink != null && !resLink.isEmpty() && resLink.contains("jwplatform")) {
                    isJWPlayer = true;
                    isVimeo = false;
                    int idEnd = resLink.indexOf("-", resLink.lastIndexOf("/") + 1);
                    extractJWPlayerUrl("https://cdn.jwplayer.com/v2/media/" + resLink.substring(resLink.lastIndexOf("/") + 1, idEnd < 0 ? resLink.length() : idEnd));
                } else if (resLink != null && !resLink.isEmpty() && resLink.contains("vimeo")) {
                    isVimeo = true;
                    String url = "https://api.vimeo.com/videos/" + resLink.substring(resLink.lastIndexOf("/") + 1) + "?fields=type,pictures,files,status";
                    extractVimeoUrl(url);
                }
            }
        }
    }

    /**
     * Leaving saves the resume position for unfinished on-demand video, releases the player and
     * resets the static fields so the next instance starts from scratch. When the screen was
     * opened from a deep link, the book details screen is started before this one closes.
     */
    @Override
    public void onBackPressed() {
        if (player != null) {
            // Nothing is saved for live streams or at position 0 or the end, so finished or
            // unstarted videos do not resume.
            if (!isLiveStream && (player.getCurrentPosition() != player.getDuration() && player.getCurrentPosition() != 0)) {
                try {
                    PublishSharedPrefs.getInstance(CustomMediaPlayer.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
                } catch (final NumberFormatException ex) {
                    Log.d(TAG, "Number Format exception", ex);
                }
            }
            mDeviceBandwidthSampler.stopSampling();
            if (componentListener != null) {
                player.removeListener(componentListener);
            }
            player.release();
            player = null;
            playPosition = 0;
            youtubeUri = "";
            currentVideoSource = 0;
            playStatus = true;
            newOrientation = 0;
            VideoPopUpMenuAdapter.selectedPlayBackSpeed = 3;
        }
        if(keyboardHeightProvider != null){
            keyboardHeightProvider.release();
        }
        if(isFromDeepLink) {
            Intent intent = new Intent(this, ShopBookDetailsActivity.class);
            intent.putExtra("bookId", chapterDetails.getBookId());
            intent.putExtra("deepLinked", true);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * With isFromBottomBar true, the user tapped the fullscreen button and the opposite
     * orientation is requested: landscape from portrait, and portrait and then unspecified from
     * landscape. With false, a rotation has already happened and the player is resized: a fixed
     * height in portrait, the full parent in landscape. The chat panel is then shown or hidden.
     */
    private void setFullScreen(int orientation, boolean isFromBottomBar) {
        try {
            if (isFromBottomBar) {
                if (orientation == 1) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before rotating to landscape, where the comment box
                    // is not shown.
                    imm.hideSoftInputFromWindow(commentInputText.getWindowToken(), 0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation == 2) {

                    // After requesting portrait, the request is set back to unspecified.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                if (orientation == 1) {
                    // videoHeight was computed in onCreate from the screen height.
                    videoPlayer.getLayoutParams().height = videoHeight;
                    videoPlayer.requestLayout();
                } else if (orientation == 2) {
                    // Fix to hide soft-keyboard on fullscreen.
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentInputText.getWindowToken(), 0);

                    videoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    videoPlayer.requestLayout();
                }
                if (fullScreenBtn != null && (orientation == 1)) {
                    fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_white);
                } else if (fullScreenBtn != null && orientation == 2) {
                    fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_exit_white);
                }
            }
            // The chat is shown only in portrait, for a live stream with comments allowed, and
            // only after the rotation has taken place, not at the moment the button is tapped.
            if (sendCommentImageView != null && orientation == 1 && "on".equalsIgnoreCase(allowComments) &&
                    isLiveStream && !isFromBottomBar) {
                if(chatParentLayout != null){
                    chatParentLayout.setVisibility(View.VISIBLE);
                    chatRefreshBtn.setVisibility(View.VISIBLE);
                }
                // The resting position is read again here because the layout changed with the
                // rotation.
                initialY = chatBoxLayout.getY();
                initialZ = chatBoxLayout.getZ();
            } else if (sendCommentImageView != null) {
                if(chatParentLayout != null){
                    chatParentLayout.setVisibility(View.GONE);
                    chatRefreshBtn.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters picture-in-picture when the device supports it. The position is saved first so a
     * rebuilt player can resume there. API 26 and later pass default parameters; API 24 and 25 use
     * the no-argument call.
     */
    public void pictureInPicture() {
        PackageManager packageManager = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            playPosition = player.getCurrentPosition();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder().build();
                enterPictureInPictureMode(mPictureInPictureParamsBuilder);
            } else {
                enterPictureInPictureMode();
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    }

    /**
     * Prepares the shared playback objects and reads the intent, then calls init. The preferred
     * quality is reset to 360 on every launch. The bottom navigation is attached in its own try
     * block, so it appears even if setup above fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for convertDpToPixel and the bottom navigation.
        mContext = this;

        try {
            Log.i(TAG, "On Create");

            // Check for the connectivity
            checkNetwork();

            startTime = DateTime.now();
            WonderPublishApplication.getInstance().getPreferences().setUserPreferredVideoQuality(360);

            // The HTTP data source identifies itself with a user agent built from the app name;
            // every media source in initPlayer reads through this factory.
            dataSourceFactory = new DefaultDataSourceFactory(
                    this,
                    new DefaultHttpDataSourceFactory(
                            Util.getUserAgent(this, getResources().getString(R.string.appNameID))
                    ));
            Log.i(TAG, "Default Data Source");

            // Buffers at least and at most 20 s and starts or resumes after 1.5 s. With no byte
            // target and time given priority, the buffer is bounded by duration rather than by
            // memory size.
            loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(
                            new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(20000, 20000, 1500, 1500)
                    .setTargetBufferBytes(C.LENGTH_UNSET)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .createDefaultLoadControl();
            Log.d(TAG, "default Load Control");
            // Starts as healthy; only an offline player error clears it.
            playerInitialized = true;
            internetConnectionChecker = new InternetConnectionChecker();
            // The portrait player height is the screen height divided by 2.6; a 1920 px screen
            // gives 738.
            videoHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels / 2.6);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // Keeps the screen on during playback. The keyboard neither resizes nor pans the
            // layout, which is why the chat box is moved by hand in onKeyboardHeightChanged.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            /*
             * Get the intentData and check for action if required.
             * */
            isFromDeepLink = getIntent().getBooleanExtra("isFromDeepLink", false);
            resLink = getIntent().getStringExtra("resLink");
            videoUrls = getIntent().getStringArrayExtra("videoUrls");
            chapterDetails = getIntent().getParcelableExtra("chapterDetail");
            // Chapter details, when present, supply comment settings, title, player name and
            // resource ID; otherwise separate extras supply them.
            if ((chapterDetails != null)) {
                allowComments = chapterDetails.getAllowComments();
                displayComments = chapterDetails.getDisplayComments();
                videoResName = chapterDetails.getResName();
                videoPlayerName = chapterDetails.getVideoPlayer();
                videoResId = chapterDetails.getId();
            } else {
                allowComments = getIntent().getStringExtra("allowComments");
                displayComments = getIntent().getStringExtra("displayComments");
                videoResName = getIntent().getStringExtra("videoResName");
                videoPlayerName = getIntent().getStringExtra("videoPlayerName");
                videoResId = getIntent().getStringExtra("videoResId");
            }
            try {
                Log.d(TAG, "init to be called");
                // initialise Components
                init();
            } catch(NullPointerException exc){
                Log.d(TAG, "init method try catch", exc);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Bottom Navigation Bar
        try{
            // Attached separately so a failure in setup above does not leave the screen without
            // navigation.
            new BottomNavigation(mContext, this,
                    (TabLayout) findViewById(R.id.bottom_navigation_tabLayout));
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Copies the variants of an HLS master playlist into the resolution map and list, keyed by
     * height. A variant whose format lacks a height is keyed by ExoPlayer's NO_VALUE (-1), which
     * the quality menu filters out along with 0. If two variants share a height, the later one
     * wins.
     */
    private void updateStreamLinksFrom(HlsManifest var) {
        if (var.masterPlaylist.variants != null) {
            HashMap<Integer, String> newSparseList = new HashMap<>();
            StringBuilder debugBuilder = new StringBuilder();
            debugBuilder.append("found -> ");
            for (HlsMasterPlaylist.Variant url :
                    var.masterPlaylist.variants) {
                if (url != null) {
                    debugBuilder.append("\n");
                    debugBuilder.append(url.format.height).append("|").append(url.url.toString());
                    try {
                        newSparseList.put(url.format.height, url.url.toString());
                    } catch (NullPointerException ex) {
                        android.util.Log.e(TAG, "updateStreamLinksFrom: ", ex);
                    }
                }
            }
            android.util.Log.e(TAG, new StringBuilder().append("Resolutions ").append(debugBuilder).toString());
            if (sparseAdaptiveVideoUrlList == null) {
                sparseAdaptiveVideoUrlList = new HashMap<>();
            }
            if (sparseAdaptiveResolutionList == null) {
                sparseAdaptiveResolutionList = new ArrayList<>();
            }
            // Merged into the existing map, so heights already present get the variant URL.
            sparseAdaptiveVideoUrlList.putAll(newSparseList);
            sparseAdaptiveResolutionList.addAll(newSparseList.keySet());
        }
    }

    /**
     * Rebuilds the player released in onPause, but only when a height was chosen, at the position
     * saved in onPause. The chat receiver is registered only for a logged-in user (token not
     * "nil") with comments allowed.
     */
    @Override
    public void onResume() {
        if (player == null && currentVideoSource != 0 && sparseAdaptiveVideoUrlList != null) {
            youtubeUri = sparseAdaptiveVideoUrlList.get(currentVideoSource);
            initPlayer();
        }
        super.onResume();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardListener(this);
        }

        if(!sharedPrefs.getAccessToken().equalsIgnoreCase("nil")) {
            if ("on".equalsIgnoreCase(allowComments)) {
                // From API 33 the receiver must be declared exported or not; not exported means
                // only this app can deliver CHAT_MESSAGE broadcasts to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"));
                }
            }
        }
    }

    /**
     * Releases the player whenever the activity leaves the foreground, saving the position for
     * onResume.
     */
    @Override
    public void onPause() {
        if (player != null) {
            mDeviceBandwidthSampler.stopSampling();
            playPosition = player.getCurrentPosition();
            player.removeListener(componentListener);
            player.release();
            player = null;
        }
        super.onPause();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardListener(null);
        }
        // Unregistering a receiver that was never registered throws, which happens when onResume
        // skipped registration; the exception is ignored.
        try{
            unregisterReceiver(chatMessageReceiver);
        } catch(Exception exp){
        }
    }

    @Override
    public void onStop() {

        Log.i(TAG, "On Stop");

        super.onStop();
    }

    /**
     * Final cleanup. The resume position is saved and the player released, the static fields are
     * reset, the device is removed from the watching list, and the chat polling stops so no timer
     * thread outlives the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "On Destroy");
        Log.i(TAG, "On Destroy player " + player);
        if (player != null) {
            if (!isLiveStream && (player.getCurrentPosition() != player.getDuration() && player.getCurrentPosition() != 0)) {
                PublishSharedPrefs.getInstance(CustomMediaPlayer.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
            }
            mDeviceBandwidthSampler.stopSampling();
            player.removeListener(componentListener);
            player.release();
            videoPlayer.setPlayer(null);
            player = null;
        }
        playPosition = 0;
        youtubeUri = "";
        currentVideoSource = 0;
        playStatus = true;
        newOrientation = 0;
        VideoPopUpMenuAdapter.selectedPlayBackSpeed = 3;
        // Reset to healthy so the next instance does not inherit an offline flag.
        playerInitialized = true;
        videoPlayer = null;

        removeWatchingUser(videoResId, getFirebaseToken());
        if(keyboardHeightProvider != null){
            keyboardHeightProvider.release();
        }
        cancelGetLatestMsgTimer();
    }

    /**
     * Swaps between the portrait and landscape title and stores the new orientation for the
     * fullscreen button, the controller listener and the popups. setFullScreen with false then
     * resizes the player and shows or hides the chat.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            newOrientation = newConfig.orientation;
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (videoTitle != null && videoTitleLand != null) {
                    videoTitle.setVisibility(View.GONE);
                    videoTitleLand.setVisibility(View.VISIBLE);
                    videoTitleLand.setText(videoResName);
                    bottom_view.setVisibility(View.GONE);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (videoTitle != null && videoTitleLand != null) {
                    videoTitle.setVisibility(View.VISIBLE);
                    videoTitleLand.setVisibility(View.GONE);
                    videoTitleLand.setText(videoResName);
                    bottom_view.setVisibility(View.GONE);
                }
            }
            setFullScreen(newConfig.orientation, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recognises the server copy of a message this user sent. Its ID is not local, a local entry
     * with the same text exists, and the sender is the user. For example, a local entry
     * "localId_hello" at position 4 is replaced by server ID m77 at the same position, so the row
     * does not move. Returns true when it replaced an entry, so callers do not add it again.
     */
    public synchronized boolean updateLocalMessage(NotificationModel notificationModel) {
        if (!notificationModel.getMessageId().contains("localId_") && messageMap.containsKey("localId_" + notificationModel.getMessage())
                && notificationModel.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
            try {
                Log.i("Notification 4", "from notification change " + notificationModel.getMessage());
                messageMap.put(notificationModel.getMessageId(), notificationModel);
                // If the local ID is missing from the list, indexOf gives -1 and set throws; the
                // exception is caught and the map keeps both keys.
                idList.set(idList.indexOf("localId_" + notificationModel.getMessage()), notificationModel.getMessageId());
                messageMap.remove("localId_" + notificationModel.getMessage());
            } catch (IndexOutOfBoundsException exc) {
                Log.i(TAG, exc.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a message once. A server copy of a local message replaces that entry in place. A new
     * local message is also posted to the server. Each new row is appended, announced to the
     * adapter and scrolled to, and the number range is updated in every case.
     */
    private synchronized void addMessage(NotificationModel notificationModel) {
        if (updateLocalMessage(notificationModel)) {
            return;
        }
        if (!idList.contains(notificationModel.getMessageId())) {
            messageMap.put(notificationModel.getMessageId(), notificationModel);
            idList.add(notificationModel.getMessageId());
            // Only local IDs are posted; messages from the server or pushes are already stored
            // there.
            if (notificationModel.getMessageId().contains("localId_")) {
                sendMessage(notificationModel.getMessage(), videoResId);
            }
            int newItemIndex = (idList.size() - 1);
            messageAdapter.notifyItemInserted(newItemIndex);
            chatMessageRecyclerView.scrollToPosition(newItemIndex);
        }
        updateCurrentMinMaxMessageNo();
    }

    /**
     * Removes the user's own unsent local copy, matched by text, if one exists; otherwise removes
     * the entry with this server ID. The index is taken before removal so the adapter is told
     * which row disappeared.
     */
    private synchronized void removeMessage(NotificationModel notificationModel) {
        if (messageMap.containsKey("localId_" + notificationModel.getMessage()) && notificationModel.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
            int removeIndex = idList.indexOf("localId_" + notificationModel.getMessage());
            idList.remove("localId_" + notificationModel.getMessage());
            messageMap.remove("localId_" + notificationModel.getMessage());
            messageAdapter.notifyItemRemoved(removeIndex);
        } else {
            if (messageMap.containsKey(notificationModel.getMessageId())) {
                int removeIndex = idList.indexOf(notificationModel.getMessageId());
                idList.remove(notificationModel.getMessageId());
                messageMap.remove(notificationModel.getMessageId());
                messageAdapter.notifyItemRemoved(removeIndex);
            }
        }
    }


    /**
     * Moves the chat box up by the keyboard height from its resting position, and puts it back
     * when the keyboard closes. With initialY 1200 and a height of 800, the box is placed at Y
     * 400.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        if (!commentBoxMeasure) {
            chatBoxLayout.post(() -> {
                initialY = chatBoxLayout.getY();
            });
            commentBoxMeasure = true;
        }
        // Heights of 0, 2 or any negative value are treated as a closed keyboard, and the box
        // returns to its resting position.
        if (height == 0 || height == 2) {
            chatBoxLayout.setY(initialY);
            chatBoxLayout.requestLayout();
            return;
        }
        if (height < 0) {
            chatBoxLayout.setY(initialY);
            chatBoxLayout.requestLayout();
        } else {
            float testDifference = initialY - height;
            int testInt = chatBoxLayout.getMeasuredHeight();
            int testInt2 = chatBoxLayout.getHeight();
            chatBoxLayout.setY(testDifference);
            chatBoxLayout.requestLayout();
        }

    }

    /**
     * Posts a chat message. The result is only logged, and the local row stays until the server
     * copy arrives through a push or a poll.
     */
    private void sendMessage(String message, String resId) {

        ChatApi chatApi = new ChatApi();
        chatApi.sendMessage(resId, message, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    /**
     * Runs actions from a message's menu. Delete removes the row at once, and calls the server
     * only for server IDs, since a local ID does not exist there. Block uses the message ID;
     * unblock uses the sender name with underscores turned into spaces.
     */
    public void optionItemCLicked(MenuItem item, NotificationModel notificationModel) {

        switch (item.getItemId()) {
            case R.id.deleteComment: {
                removeMessage(notificationModel);
                if (!notificationModel.getMessageId().contains("localId_")) {
                    removeComment(notificationModel.getMessageId());
                }
                break;
            }
            case R.id.blockUser: {
                blockUser(notificationModel.getMessageId());

                break;
            }
            case R.id.unBlockUser: {
                unBlockUser(notificationModel.getSender().replace("_", " "));
                break;
            }
        }
    }

    /**
     * Warns about low memory. OK runs YouTube extraction when it has not yet run, then closes the
     * dialog.
     */
    private void showMemoryWarningDialog(boolean isYoutubeExtracted) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Insufficient memory! ");
        alertDialog.setMessage("Not enough memory left to continue the video!!!\nSystem may close the app without warning!!!");
        alertDialog.setPositiveButton("Okay", null);
        AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.show();
        alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    if (!isYoutubeExtracted)
                        extractYoutubeUrl();
                    alertDialog1.dismiss();
                });
    }

    /**
     * Despite its name, returns the share of the native heap in use, as a whole percent. A 200 MB
     * heap with 20 MB free gives 90. A heap size of 0 would make the division throw.
     */
    private long getAvailNativeMemoryPercent() {
        long nativeHeapSize = Debug.getNativeHeapSize();
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        return (nativeHeapSize - nativeHeapFreeSize) * 100 / nativeHeapSize;
    }

    /**
     * Headroom left before the maximum heap, in whole MB: a maximum of 256 with 200 in use gives
     * 56.
     */
    private long getAvailHeapMemoryMB() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        return availHeapSizeInMB;
    }

    private boolean getLowMemoryStatus() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        return memoryInfo.lowMemory;
    }

    /**
     * Enough memory means at least 10 MB of heap headroom and, from API 26, native heap use below
     * 95 percent.
     */
    private boolean isEnoughMemory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getAvailHeapMemoryMB() >= 10 && getAvailNativeMemoryPercent() < 95 && !getLowMemoryStatus();
        }
        return getAvailHeapMemoryMB() >= 10 && !getLowMemoryStatus();
    }

    /**
     * The pattern is one character class, so each listed character (space, brackets, braces, pipe,
     * percent, both quotes and comma) becomes a space before trimming: "a[b]|c" becomes "a b  c".
     */
    private String replaceSpecialChars(String text) {
        return text.replaceAll("[ \\[ | \\] | { | } | % | ' | \" | , ]", " ").trim();
    }

    /**
     * Density scaling at 160 dpi per dp: 10 dp on a 480 dpi screen gives 30 px.
     */
    private float convertDpToPixel(float dp) {
        return dp * (mContext.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * Shows the chat for a live stream when comments are allowed or displayed, records the box's
     * resting position, starts the keyboard tracker and loads the newest messages. In every other
     * case the chat is hidden. Every successful extraction calls it, so it must tolerate being
     * called more than once.
     */
    private void initChatBox() {
        try {
            videoTitle.setTextColor(getResources().getColor(R.color.black));
            if (("on".equalsIgnoreCase(allowComments) || "on".equalsIgnoreCase(displayComments)) && isLiveStream) {

                if (chatParentLayout != null && chatParentLayout.getVisibility() != View.VISIBLE) {
                    chatParentLayout.setVisibility(View.VISIBLE);
                    chatRefreshBtn.setVisibility(View.VISIBLE);
                }

                chatBoxLayout.post(() -> {
                    initialY = chatBoxLayout.getY();
                });

                chatBoxLayout.post(() -> {
                    initialZ = chatBoxLayout.getZ();
                });

                // Posted so the keyboard tracker starts only after the player layout has gone
                // through a layout pass.
                customPlayerLayout.post(() -> {
                    keyboardHeightProvider.show();
                });
                customSnackBar.show("Getting new comments...", Snackbar.LENGTH_SHORT);
                // This first fetch also starts the polling chain, because its response resets the
                // poll timer.
                getLatestMessages(videoResId, chatScrollListener.getCurrMax());
            } else {
                if(chatParentLayout != null) {
                    chatParentLayout.setVisibility(View.GONE);
                    chatRefreshBtn.setVisibility(View.GONE);
                }

            }
        } catch(Exception ex){
            ex.printStackTrace();
            //Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
            FirebaseCrashlytics.getInstance().setCustomKey("Video Exception Message", ex.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Video Link", resLink);
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        }
    }

    private void getLatestMessages(String videoId, int messageNo) {
        getLatestMessages(videoId, messageNo, false);
    }

    /**
     * Fetches messages numbered after messageNo. Each is parsed, its time is converted and it is
     * added unless it replaces a local copy. The list is then refreshed and the number range
     * updated. The poll timer is reset after a success or a failure; a polled call (scheduled)
     * does not show the "up to date" notice.
     */
    private void getLatestMessages(String videoId, int messageNo, boolean scheduled) {

        ChatApi chatApi = new ChatApi();
        chatApi.getLatestMessages(messageNo, videoId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                if (response != null && response.optString("status").equalsIgnoreCase("OK")) {

                    // Taken before adding, so the list scrolls to the end only when it was empty
                    // or the user was already at the bottom.
                    int oldSize = idList.size();
                    boolean isAtLastRange = chatScrollListener.isLastItemVisible();
                    try {
                        JSONArray chatMsgArr = new JSONArray(response.optString("chatMessages"));
                        for (int i = 0; i < chatMsgArr.length(); i++) {

                            JSONObject tempJson = chatMsgArr.optJSONObject(i);
                            NotificationModel tempNotification = (NotificationModel) BookResponseParser.fromJson(tempJson.toString(), NotificationModel.class);
                            // The server text has a space between date and time and '~' between
                            // time fields; the replacements turn it into ISO text that DateTime
                            // can parse.
                            DateTime dateTime = new DateTime(tempJson.optString("dateCreated").replace(" ", "T").replace("~", ":"));
                            // The server timestamp is parsed with its offset, and the offset is
                            // read back out of its ISO form "yyyy-MM-ddTHH:mm:ss.SSS±HH:mm" (in a
                            // zero-offset zone "+00:00"). Splitting on ".000" leaves "+05:30"
                            // as element 1, so hour 5 and minute 30 are taken from it. For
                            // example, "2020-01-01T10:00:00.000+05:30" gives hour=5 and minute=30.
                            int hour = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[0]);
                            int minute = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[1]);
                            // A negative offset is subtracted and any other is added to the wall
                            // time. For +05:30, 10:00 becomes 15:30.
                            if (dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].charAt(0) == '-') {
                                dateTime = dateTime.minusHours(hour)
                                        .minusMinutes(minute);
                            } else {
                                dateTime = dateTime.plusHours(hour)
                                        .plusMinutes(minute);
                            }
                            tempNotification.setSentTime(new LocalDate(dateTime).toString("dd-MM-yyyy")
                                    + " " +
                                    new LocalTime(dateTime).toString("HH:mm"));
                            // A server copy of the user's own local message takes over that
                            // entry's position instead of adding a second row.
                            if (!updateLocalMessage(tempNotification)) {
                                messageMap.put(tempNotification.getMessageId(), tempNotification);
                                if (!idList.contains(tempNotification.getMessageId())) {
                                    idList.add(tempNotification.getMessageId());
                                }
                            }
                        }
                        messageAdapter.notifyDataSetChanged();

                        updateCurrentMinMaxMessageNo();

                        if (isAtLastRange || oldSize == 0) {
                            chatMessageRecyclerView.scrollToPosition(idList.size() - 1);
                        }
                    } catch (JSONException e) {
                        // On a JSONException the method returns before the timer reset below, so
                        // this response schedules no further poll.
                        return;
                    }

                } else {
                    if (!scheduled) {
                        customSnackBar.show("The chat is up to date.", Snackbar.LENGTH_SHORT);
                    }
                }
                resetGetLatestMsgTimer();
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                resetGetLatestMsgTimer();
            }
        });
    }

    private void unBlockUser(String userId) {

        ChatApi chatApi = new ChatApi();
        chatApi.unblockUser(userId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    /**
     * Fetches older messages and inserts them at the top. The array is walked from last to first
     * and each entry is inserted at index 0, so the array's order is kept: [m1, m2, m3] inserts
     * m3, then m2, then m1, leaving m1 first. A failed request or an unreadable array tells the
     * scroll listener the load failed.
     */
    private void getPreviousMessages(String videoId, int messageNo) {

        customSnackBar.show("Getting older comments...", Snackbar.LENGTH_SHORT);
        ChatApi chatApi = new ChatApi();
        chatApi.getPreviousMessages("back", messageNo, videoId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                if (response != null) {
                    JSONArray chatMsgArr;
                    try {
                        chatMsgArr = new JSONArray(response.optString("chatMessages"));
                    } catch (JSONException e) {
                        if (chatScrollListener != null) {
                            chatScrollListener.lastRequestFailed();
                        }
                        return;
                    }
                    for (int i = chatMsgArr.length() - 1; i >= 0; i--) {

                        JSONObject tempJson = chatMsgArr.optJSONObject(i);
                        NotificationModel tempNotification = (NotificationModel) BookResponseParser.fromJson(tempJson.toString(), NotificationModel.class);
                        DateTime dateTime = new DateTime(tempJson.optString("dateCreated").replace(" ", "T").replace("~", ":"));
                        // This uses the same offset extraction as the latest-messages path. It
                        // depends on the text containing ".000", so it only works while the
                        // milliseconds are zero.
                        int hour = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[0]);
                        int minute = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[1]);
                        if (dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].charAt(0) == '-') {
                            dateTime = dateTime.minusHours(hour)
                                    .minusMinutes(minute);
                        } else {
                            dateTime = dateTime.plusHours(hour)
                                    .plusMinutes(minute);
                        }
                        tempNotification.setSentTime(new LocalDate(dateTime).toString("dd-MM-yyyy")
                                + " " +
                                new LocalTime(dateTime).toString("HH:mm"));
                        if (!updateLocalMessage(tempNotification)) {
                            messageMap.put(tempNotification.getMessageId(), tempNotification);
                            if (!idList.contains(tempNotification.getMessageId())) {
                                idList.add(0, tempNotification.getMessageId());
                            }
                        }
                    }
                    // The inserted range is announced as the full array length at position 0.
                    messageAdapter.notifyItemRangeInserted(0, chatMsgArr.length());

                    updateCurrentMinMaxMessageNo();
                } else {
                    customSnackBar.show("No new comments", Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                if (chatScrollListener != null) {
                    chatScrollListener.lastRequestFailed();
                }
            }
        });
    }

    /**
     * Asks the server to delete a comment by message ID; the result is only logged, as the row was
     * already removed locally.
     */
    private void removeComment(String messageId) {

        ChatApi chatApi = new ChatApi();
        chatApi.removeComment(messageId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {

                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    /**
     * Sends a block request for the author of the given message ID; the result is only logged.
     */
    private void blockUser(String messageId) {

        ChatApi chatApi = new ChatApi();
        chatApi.blockUser(messageId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    /**
     * Registers this device as watching the resource. It is skipped unless comments are allowed,
     * so removeWatchingUser skips under the same condition.
     */
    private void addWatchingUser(String resId, String fireBaseToken) {

        if (!"on".equalsIgnoreCase(allowComments)) {
            return;
        }

        ChatApi chatApi = new ChatApi();
        chatApi.addWatchingUser(resId, fireBaseToken, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    private void removeWatchingUser(String resId, String fireBaseToken) {

        if (!"on".equalsIgnoreCase(allowComments)) {
            return;
        }

        ChatApi chatApi = new ChatApi();
        chatApi.removeWatchingUser(resId, fireBaseToken, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                android.util.Log.e(TAG, "message" + response);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }

    /**
     * Loads every comment for a resource and appends it. The array is walked from last to first,
     * so the rows appear in reverse of server order: [c1, c2, c3] is appended as c3, c2, c1. Local
     * copies are not matched here.
     */
    private void getAllComments(String resId) {
        customSnackBar.show("Getting new comments...", Snackbar.LENGTH_SHORT);

        ChatApi chatApi = new ChatApi();

        long mRequestStartTime = System.currentTimeMillis();
        chatApi.getAllComments(resId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                if (response != null) {
                    Log.d(TAG,"Get All Comments Response Time: " +
                            (System.currentTimeMillis() - mRequestStartTime));
                    JSONArray chatMsgArr = response.optJSONArray("comments");
                    List<NotificationModel> chatMessages = new ArrayList<>();
                    for (int i = chatMsgArr.length() - 1; i >= 0; i--) {

                        JSONObject tempJson = chatMsgArr.optJSONObject(i);
                        NotificationModel tempNotification = (NotificationModel) BookResponseParser.fromJson(tempJson.toString(), NotificationModel.class);
                        // With the trailing "Z" removed, the text has no zone, so DateTime parses
                        // it in the device's default zone instead of UTC.
                        DateTime dateTime = new DateTime(tempJson.optString("dateCreated").replace("Z", ""));
                        int hour = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[0]);
                        int minute = Integer.parseInt(dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[1]);
                        if (dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].charAt(0) == '-') {
                            dateTime = dateTime.minusHours(hour)
                                    .minusMinutes(minute);
                        } else {
                            dateTime = dateTime.plusHours(hour)
                                    .plusMinutes(minute);
                        }
                        tempNotification.setSentTime(new LocalDate(dateTime).toString("dd-MM-yyyy")
                                + " " +
                                new LocalTime(dateTime).toString("HH:mm"));
                        chatMessages.add(tempNotification);
                        messageMap.put(tempNotification.getMessageId(), tempNotification);
                        if (!idList.contains(tempNotification.getMessageId())) {
                            idList.add(tempNotification.getMessageId());
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                    chatMessageRecyclerView.scrollToPosition((idList.size() - 1));
                } else {
                    customSnackBar.show("No new comments", Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                android.util.Log.e(TAG, "message" + message);
            }
        });
    }


    /**
     * Returns the device ID stored by PrefManager; the watching-user calls send it as the token.
     */
    private String getFirebaseToken() {
        String[] firebaseToken = {"null"};
        PrefManager prefManager = new PrefManager(this);
        firebaseToken[0] = prefManager.getDeviceID();
        return firebaseToken[0];
    }

    /**
     * Loads a page and reads the live stream address from its inline player config. The text from
     * the live API host to three characters before "json_url" is returned only if it contains
     * ".m3u8". A failed download or missing markers give an empty string. It makes a blocking
     * network request, so it must run off the main thread.
     */
    private String parseVimeoLiveLinkFromDOM(String var) {
        String vimeoLiveLink = "";
        Element doc;
        try {
            try {
                doc = Jsoup.connect(var).get();
            } catch (final IOException e) {
                return vimeoLiveLink;
            }
            String configText = "";
            for (Element el : doc.select("script")) {
                for (org.jsoup.nodes.DataNode node : el.dataNodes()) {
                    if (node.getWholeData().contains("var config =")) {
                        configText = node.getWholeData()
                                .replace("(function(document, player) ", "");
                        // This break leaves only the inner loop, so a later script that also
                        // contains the config replaces the one found first.
                        break;
                    }
                }
            }
            String urlWithFile = configText.substring(configText.indexOf("https://live-api.cloud.vimeo.com"),
                    configText.indexOf("json_url") - 3);
            if (urlWithFile.contains(".m3u8")) {
                vimeoLiveLink = urlWithFile;
            }
        } catch (StringIndexOutOfBoundsException ex) {
            android.util.Log.e(TAG, "parseVimeoLiveLinkFromDOM: ", ex);
        }
        return vimeoLiveLink;
    }

    /**
     * Schedules one poll 8 to 13 seconds ahead. The poll's response resets the timer, so polling
     * repeats as a chain and never runs two at once. It does nothing once the activity is
     * destroyed.
     */
    private void startGetLatestMsgTimer() {

        if (isDestroyed() || getTimerInstance() == null) {
            return;
        }

        // The task runs on the Timer's own thread; the fetch is started from there.
        getLatestMsgTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (CustomMediaPlayer.this.isDestroyed()) {
                    return;
                }
                if (chatScrollListener != null) {
                    getLatestMessages(videoResId, chatScrollListener.getCurrMax(), true);
                }
            }
        }, getRandomSecondsFrom(8, 13));
    }

    /**
     * A cancelled Timer can never schedule again, so the field is cleared and getTimerInstance
     * builds a new one.
     */
    private void cancelGetLatestMsgTimer() {
        if (getLatestMsgTimer != null) {
            getLatestMsgTimer.cancel();
            getLatestMsgTimer = null;
        }
    }

    private Timer getTimerInstance() {
        if (getLatestMsgTimer == null) {
            getLatestMsgTimer = new Timer();
        }
        return getLatestMsgTimer;
    }

    /**
     * Cancel then start leaves at most one poll pending, however many responses or pushes call
     * this.
     */
    private void resetGetLatestMsgTimer() {
        cancelGetLatestMsgTimer();
        startGetLatestMsgTimer();
    }

    /**
     * Returns a whole number of seconds in milliseconds, inclusive at both ends: for 8 and 13,
     * nextInt(6) gives 0 to 5, so the delay is 8000 to 13000 ms.
     */
    private int getRandomSecondsFrom(final int minSeconds, final int maxSeconds) {
        if (minSeconds >= maxSeconds) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        final Random r = new Random();
        final int randomInt = r.nextInt((maxSeconds - minSeconds) + 1) + minSeconds;
        return randomInt * 1000;
    }

    /**
     * Maps a stream's position in the extractor's muxed list to a height; position 4 gives 720.
     * Position 0 and positions 7 and above give 144, which extraction later removes, and 1440 is
     * dropped by the callers' 1080 limit.
     */
    private int getLiveIndexResolution(int itag) {
        switch (itag) {
            case 1:
                return 240;
            case 2:
                return 360;
            case 3:
                return 480;
            case 4:
                return 720;
            case 5:
                return 1080;
            case 6:
                return 1440;
            default:
                return 144;
        }
    }



    /**
     * Sets the scroll listener's range from the message numbers of the first and last rows. The
     * result is right only while idList is ordered by message number, which the append, prepend
     * and in-place replacement above keep. Nothing changes when the list is empty.
     */
    private void updateCurrentMinMaxMessageNo() {
        if (idList == null) {
            return;
        }
        if (idList.isEmpty()) {
            return;
        }

        String temp = idList.get(0);
        if (messageMap.containsKey(temp)) {
            chatScrollListener.setCurrMin(messageMap.get(temp).getChatMessageNo());
        }

        temp = idList.get(idList.size() - 1);
        if (messageMap.containsKey(temp)) {
            chatScrollListener.setCurrMax(messageMap.get(temp).getChatMessageNo());
        }
        android.util.Log.e(TAG, "updateCurrentMinMaxMessageNo: " + "max-" + chatScrollListener.getCurrMax() +
                " " + "min-"
                + chatScrollListener.getCurrMin());
    }

}
