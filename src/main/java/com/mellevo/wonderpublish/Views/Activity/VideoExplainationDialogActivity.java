/*
 * Plays a single video in a dialog-sized activity with ExoPlayer. The link passed in the intent is
 * turned into playable stream URLs by a YouTube, JW Player or Vimeo extractor, and one resolution
 * is picked from the saved preference or the measured network quality. onCreate reads the extras
 * and builds the data source factory and load control; init binds the views and routes the link to
 * one extractor; the extractor callback fills the resolution-to-URL map and sets youtubeUri and
 * currentVideoSource; initPlayer then builds the media source and the player from those. Player
 * errors feed changeVideoSource, while optional start and end times clip playback through
 * onSeekProcessed and a polling ProgressTracker. For live YouTube streams with comments on, a chat
 * panel loads past comments, shows messages arriving by broadcast and posts new ones under a local
 * id that the server id later replaces.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.ChatApi;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.naveed.ytextractor.ExtractorException;
import com.naveed.ytextractor.YoutubeStreamExtractor;
import com.naveed.ytextractor.model.YoutubeMedia;
import com.naveed.ytextractor.model.YoutubeMeta;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.JwPlayerExtractor;
import com.mellevo.wonderpublish.Utils.KeyboardHeightPopup;
import com.mellevo.wonderpublish.Utils.StreamValidatorTask;
import com.mellevo.wonderpublish.Utils.VimeoMediaExtractor;
import com.mellevo.wonderpublish.Views.Adapters.ChatMessageAdapter;
import com.mellevo.wonderpublish.Views.Adapters.VideoPopUpMenuAdapter;
import com.mellevo.wonderpublish.Views.Adapters.VideoPopUpMenuVideoExplainAdapter;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.callbacks.ExtractorCallback;
import com.mellevo.wonderpublish.callbacks.StreamValidatorListener;
import com.mellevo.wonderpublish.callbacks.UrlValidatorListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity listens for soft keyboard height so the chat input box can be lifted above the
 * keyboard. customSnackBar, getLayoutResource and networkStatusChecker come from the inherited
 * activity chain. Static fields carry playback state from one instance to the next until
 * onBackPressed or onDestroy resets them.
 */
public class VideoExplainationDialogActivity
        extends BaseActivity
        implements KeyboardHeightPopup.KeyboardHeightListener {

    private static final String TAG = "CustomPlayer";
    boolean haveCustomStartPosition = false;
    /**
     * Start of the clip in milliseconds, set only when a start time parses. It stays 0 otherwise,
     * so the clamp in onSeekProcessed then never moves a seek.
     */
    long startTimeMillis;
    DataSource.Factory dataSourceFactory; // used to create video source

    PlayerView videoPlayer;
    /**
     * Built once in onCreate and passed to every player that initPlayer creates, so each rebuild
     * after an error or a quality change buffers the same way.
     */
    DefaultLoadControl loadControl;
    DefaultBandwidthMeter defaultBandwidthMeter;
    MediaSource mediaSource;
    SimpleExoPlayer player; // object for video source player used for video streaming
    private ComponentListener componentListener; // Listener to video player events
    InternetConnectionChecker internetConnectionChecker;
    private ImageButton playQualityBtn;
    private ImageButton fullScreenBtn;
    private TextView overlayTextView;
    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private ImageButton playSpeedBtn;
    private ImageButton rewind;
    private ImageButton fastForward;
    private LinearLayout seekbarTime;
    private PopupWindow popupWindow;
    private RecyclerView popupList;
    private ImageView closeButton;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView liveStatusText;
    private RecyclerView chatMessageRecyclerView;
    private RelativeLayout customPlayerLayout;
    private LinearLayout resumeVideoLayout;
    private TextView resumeVideo,startOverVideo;
    private TextView videoTitle;
    private TextView videoTitleLand;
    /**
     * Present only when both a start and an end time parse; initPlayer purges the old tracker
     * before replacing the pair on each rebuild.
     */
    ProgressTracker progressTracker;
    PositionListener positionListener;
    private LinearLayout chatBoxLayout;
    /**
     * These statics live as long as the process, not the activity. playPosition is the resume
     * point that initPlayer seeks to, playStatus remembers whether the user paused, and
     * playerInitialized false marks a player lost to a network error. All of them are set back to
     * their defaults in onBackPressed and onDestroy.
     */
    private static long playPosition;
    private static boolean playStatus = true;
    private static boolean playerInitialized;
    /**
     * Height of the chosen stream, such as 720. The value 0 means that no stream has been chosen
     * yet, and both changeVideoSource and onResume branch on that.
     */
    private static int currentVideoSource;
    private static String stringCurrentVideoSource;
    private static int newOrientation;
    private String[] videoUrls;
    /**
     * Aliases of the map and list handed to checkUrlValidity; validator callbacks remove failing
     * entries from these same objects, so the caller's collections shrink too.
     */
    List<Integer> refinedResolutionList;
    HashMap<Integer, String> refinedStreamMap;
    /**
     * Shared with ChatMessageAdapter. idList holds the display order of messages and messageMap
     * resolves each id to its message, so both must change together before the adapter is
     * notified.
     */
    private HashMap<String, NotificationModel> messageMap = new HashMap<>();
    private List<String> idList = new ArrayList<>();
    /**
     * Static link read from the intent; extractYoutubeUrl always extracts from this value,
     * including when changeVideoSource re-runs extraction.
     */
    private static String resLink;
    private String startTime;
    private String endTime;
    private ChapterElementsModel chapterDetails;
    private String allowComments;
    private String displayComments;
    private ChatMessageAdapter messageAdapter;
    private ImageView sendCommentImageView;
    private TextInputEditText commentInputText;
    private RelativeLayout chatParentLayout;
    private BroadcastReceiver chatMessageReceiver;
    private boolean isFromDeepLink;
    private PublishSharedPrefs sharedPrefs;
    private SparseArray<?> sparseVideoMetaArray;
    private HashMap<Integer, Boolean> sparseVideoMetaList;
    private List<Integer> sparseKeyList;
    private KeyboardHeightPopup keyboardHeightProvider;
    private boolean commentBoxMeasure;
    /**
     * Resting Y of the chat input box, measured after layout. Keyboard moves are computed as
     * offsets from it.
     */
    private float initialY;
    private int currentOverlayX;
    private int currentOverlayY;
    private String videoResName;
    private int videoHeight;
    private String videoResId;
    /**
     * URLs of audio-only streams from the YouTube muxed list, without duplicates. initPlayer
     * merges only the first of them with a video-only stream.
     */
    private List<String> sparseOPUSAudioUrl;
    private String videoPlayerName;
    /**
     * Every playable resolution, sorted in descending order once a source is chosen. Index 0 is
     * therefore the highest resolution, and the fallback picks rely on that.
     */
    private List<Integer> sparseAdaptiveResolutionList;
    /**
     * Resolutions whose stream already carries audio; initPlayer plays these on their own rather
     * than merging them with the separate audio.
     */
    private List<Integer> sparseMuxedResolutionList;

    /**
     * Maps each resolution to its stream URL. It is filled by whichever extractor ran, and
     * changeVideoQuality, changeVideoSource and onResume read it.
     */
    private HashMap<Integer, String> sparseAdaptiveVideoUrlList;
    private HashMap<Integer, String> sparseMuxedVideoUrlList;
    private Uri videoUri;
    private Uri audioUri;
    private VideoPopUpMenuVideoExplainAdapter mAdapter;
    /**
     * Holds the chosen stream URL for every extractor path, not only YouTube; initPlayer parses it
     * into videoUri.
     */
    private static String youtubeUri;
    /**
     * Set once any muxed YouTube stream is kept and never cleared within an instance.
     */
    private boolean isProgressive = false;
    /**
     * Process-wide sampler singleton; it is started in init and is stopped on release paths and
     * after each stream choice.
     */
    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;
    /**
     * initPlayer checks these flags in a fixed order: DASH, then HLS, then progressive, then JW
     * Player, then Vimeo. The first match decides the media source type.
     */
    private boolean isHlsContent = false;
    private boolean isDashContent = false;
    private boolean isJWPlayer = false;
    private boolean isVimeo = false;
    private boolean isLiveStream = false;

    /**
     * Synchronized with removeMessage on the activity, so a broadcast and a local send cannot
     * interleave their edits of idList and messageMap. There are three cases: a server copy of the
     * user's own pending message replaces it, a new id is appended, and an id already listed is
     * ignored. Two pending local messages with identical text share one id, so the second is
     * dropped.
     */
    private synchronized void addMessage(NotificationModel message) {
        if(!message.getMessageId().contains("localId_") && messageMap.containsKey("localId_" + message.getMessage()) && message.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
            try {
                Log.i("Notification 4", "from notification change " + message.getMessage());
                messageMap.put(message.getMessageId(), message);
                // The server id takes over the list slot of the local id, so the message keeps its
                // place on screen and is only redrawn. If the local id has left idList, indexOf
                // gives -1, set throws, and the catch leaves the state as it was.
                this.idList.set(idList.indexOf("localId_" + message.getMessage()), message.getMessageId());
                messageMap.remove("localId_" + message.getMessage());
                messageAdapter.notifyItemChanged(idList.indexOf(message.getMessageId()));
            } catch (IndexOutOfBoundsException ex) {
                Log.i("CustomPlayer", ex.getMessage());
            }
        } else if (!idList.contains(message.getMessageId())){
            messageMap.put(message.getMessageId(), message);
            idList.add(message.getMessageId());
            Log.i("Notification 1","from local save " + message.getMessage());
            if(message.getMessageId().contains("localId_")) {
                Log.i("Notification 2","Message sent " + message.getMessage());
                // Only messages typed on this device carry the local prefix, so only they are
                // posted to the server. The server copy later arrives by broadcast and goes
                // through the replacement branch above.
                sendMessage(message.getMessage(), videoResId);
            }
            // The new id was appended, so its position is the last index; scrolling there keeps
            // the newest message visible.
            messageAdapter.notifyItemInserted(idList.size()-1);
            chatMessageRecyclerView.scrollToPosition(idList.size()-1);
        }
    }

    /**
     * Registers the token as a viewer of the resource only when commenting is on. Both outcomes
     * are logged and there is no retry.
     */
    private void addWatchingUser(String resId, String token) {
        if(!"on".equalsIgnoreCase(allowComments)) {
            return;
        }
        new ChatApi().addWatchingUser(resId, token, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    /**
     * Sends a block request through ChatApi and only logs the response or the error.
     */
    private void blockUser(String sender) {
        new ChatApi().blockUser(sender, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    /**
     * Ends the activity once playback reaches the end time. It is fed by ProgressTracker and works
     * on the activity's current player field, not on the player it was built with.
     */
    public class PositionListener {

        SimpleExoPlayer simpleExoPlayer;
        long videoEndTimeMillis;
        VideoExplainationDialogActivity mContext;

        public PositionListener(SimpleExoPlayer simpleExoPlayer, long videoEndTimeMillis, VideoExplainationDialogActivity mContext) {
            this.simpleExoPlayer = simpleExoPlayer;
            this.videoEndTimeMillis = videoEndTimeMillis;
            this.mContext = mContext;
        }

        /**
         * Runs on every tracker tick. When the position is at or past the end time it saves that
         * position, releases the player and finishes the activity. The player null check makes
         * later ticks do nothing, because player is cleared on the first match.
         */
        private void progress(long currentPosition) {
            if (videoEndTimeMillis <= currentPosition) {
                if (player != null) {
                    mDeviceBandwidthSampler.stopSampling();
                    // Saved into the static so a new instance could resume there; onDestroy resets
                    // it to 0 after finish.
                    playPosition = player.getCurrentPosition();
                    player.removeListener(componentListener);
                    player.release();
                    player = null;
                    mContext.finish();
                }
            }
        }
    }

    /**
     * Polls the player position on the main looper and hands it to the PositionListener, giving a
     * callback when the clip end is reached without relying on player events.
     */
    public class ProgressTracker implements Runnable {

        private final Player player;
        private static final int DELAY_MS = 1;
        private final Handler handler;
        private PositionListener positionListener;

        protected ProgressTracker(Player player, PositionListener positionListener) {
            this.player = player;
            this.positionListener = positionListener;
            // The Handler binds to the looper of the constructing thread, and the constructor
            // posts the first tick straight away.
            handler = new Handler();
            handler.post(this);
        }

        /**
         * removeCallbacks drops every pending post of this runnable, so one call stops the loop
         * however many times it was posted.
         */
        protected void purgeHandler() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            final long currentPosition = player.getCurrentPosition();
            Log.e("Position::", String.valueOf(player.getCurrentPosition()));
            positionListener.progress(currentPosition);
            handler.postDelayed(this, DELAY_MS);
        }
    }

    /**
     * Recovery for playback errors. For a chosen resolution it moves to the next lower entry of
     * the descending list, or to the next higher one when it is already at the lowest, and
     * rebuilds the player. Example: with [720, 480, 360] and 480 playing it switches to 360, and
     * with 360 playing it switches to 480. When no resolution has been chosen yet, the whole
     * YouTube extraction runs again.
     */
    private void changeVideoSource() {
        if(currentVideoSource != 0){
            if(sparseAdaptiveResolutionList != null && sparseAdaptiveResolutionList.size() > 0) {
                for(int j=0;j<sparseAdaptiveResolutionList.size();j++) {
                    if (sparseAdaptiveResolutionList.get(j) == ((int) currentVideoSource)) {
                        // j+1 is the next lower resolution because the list is sorted in
                        // descending order; that branch is tried first.
                        if((j+1) < sparseAdaptiveResolutionList.size()) {
                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(j+1));
                            currentVideoSource = sparseAdaptiveResolutionList.get(j+1);
                            if (player != null) {
                                player.removeListener(componentListener);
                                player.release();
                                player = null;
                                initPlayer();
                                return;
                            }
                        } else if(((j-1) < sparseAdaptiveResolutionList.size()) && (j-1 >= 0)) {
                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(j-1));
                            currentVideoSource = sparseAdaptiveResolutionList.get(j-1);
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
                // Reached when the current resolution is not in the list, when the list has one
                // entry, or when player was null. In those cases only the shared speed selection
                // is reset and no rebuild happens.
                VideoPopUpMenuVideoExplainAdapter.selectedPlayBackSpeed = 3;
            }
        } else {
            // The player is released here but not cleared; extraction is asynchronous, and
            // initPlayer later builds a new player once a stream is chosen.
            if (player != null) {
                player.removeListener(componentListener);
                player.release();
                extractYoutubeUrl();
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_video_explaination_dialog;
    }

    /**
     * Deletes depth-first: children go before their directory, because a directory delete only
     * succeeds once it is empty. The first child that fails stops the walk and returns false. A
     * null path, or one that is neither a file nor a directory, also returns false.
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

            // The directory is now empty so delete it
            return dir.delete();
        }else if (dir!= null && dir.isFile())
            return dir.delete();
        else {
            return false;
        }
    }

    /**
     * Starts the JW Player extractor on the given media URL. On success the callback turns the
     * returned resolution map into a descending list, chooses a stream from the network class and
     * builds the player. An empty map or an error shows a blocking snackbar whose OK button leaves
     * the screen through onBackPressed.
     */
    private void extractJWPlayerUrl(String youtubeUrl){
        JwPlayerExtractor jwPlayerExtractor = new JwPlayerExtractor(new ExtractorCallback() {
            @Override
            public void onExtractorSuccess(int status, HashMap<Integer, String> videoUrlHashMap, String resId) {
                sparseAdaptiveVideoUrlList = videoUrlHashMap;
                sparseAdaptiveResolutionList = new ArrayList<>();
                sparseAdaptiveResolutionList.addAll(videoUrlHashMap.keySet());
                if(sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                    // Sorting in descending order makes index 0 the highest resolution and the
                    // last index the lowest; the fallbacks below depend on that.
                    Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                    mDeviceBandwidthSampler.startSampling();
                    // The quality is ConnectionClassManager's current estimate; the sampling
                    // restarted here is stopped again once a stream is picked.
                    mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                    // This path uses the JW Player rungs 180, 270, 360 and 540. Example: with
                    // {720, 540, 270} a MODERATE network gets 540, a POOR one gets 270, and GOOD
                    // or EXCELLENT get 720. A POOR network that has none of its rungs gets the
                    // highest stream.
                    switch(mConnectionClass.name()){
                        case "POOR":
                            if(sparseAdaptiveVideoUrlList.containsKey(180)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(180);
                                currentVideoSource = 180;
                            } else if(sparseAdaptiveVideoUrlList.containsKey(270)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(270);
                                currentVideoSource = 270;
                            } else if(sparseAdaptiveVideoUrlList.containsKey(360)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                currentVideoSource = 360;
                            }  else {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                currentVideoSource = sparseAdaptiveResolutionList.get(0);
                            }
                            break;
                        case "MODERATE":
                            if(sparseAdaptiveVideoUrlList.containsKey(540)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(540);
                                currentVideoSource = 540;
                            } else if(sparseAdaptiveVideoUrlList.containsKey(360)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(360);
                                currentVideoSource = 360;
                            } else if(sparseAdaptiveVideoUrlList.containsKey(270)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(270);
                                currentVideoSource = 270;
                            }  else if(sparseAdaptiveVideoUrlList.containsKey(180)) {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(180);
                                currentVideoSource = 180;
                            }  else {
                                youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                currentVideoSource = sparseAdaptiveResolutionList.get(0);
                            }
                            break;
                        case "GOOD":
                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                            break;
                        case "EXCELLENT":
                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                            break;
                        case "UNKNOWN":
                            // Unknown quality uses the lowest resolution, the last entry of the
                            // descending list.
                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1));
                            currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1);
                            break;
                    }
                    mDeviceBandwidthSampler.stopSampling();
                    Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                    Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());
                    // Extraction finishes asynchronously, so the user may already have closed the
                    // screen; building a player then would start playback for a dead activity.
                    if(!isFinishing() && !isDestroyed()){
                        initPlayer();
                    }
                } else {
                    // An empty map from a successful extraction is treated like an error: the user
                    // must confirm, and the screen then closes.
                    customSnackBar.showWithAction("This video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                        Log.i(TAG, "Video not found.");
                        customSnackBar.dismiss();
                        onBackPressed();
                    });
                }
            }

            @Override
            public void onExtractorError(int status, String message, String resId) {
                Log.w(TAG, "Extraction failed: " + message);
                customSnackBar.showWithAction("This video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                    customSnackBar.dismiss();
                    onBackPressed();
                });
            }
        });
        jwPlayerExtractor.execute(youtubeUrl);
    }

    /**
     * Same selection flow as the player-platform path, but a single stream is used as is. With
     * several streams it plays the second-lowest resolution.
     */
    private void extractVimeoUrl(String vimeoUrl){
        VimeoMediaExtractor vimeoMediaExtractor = new VimeoMediaExtractor(new ExtractorCallback() {
            @Override
            public void onExtractorSuccess(int status, HashMap<Integer, String> videoUrlHashMap, String resId) {
                sparseAdaptiveVideoUrlList = videoUrlHashMap;
                sparseAdaptiveResolutionList = new ArrayList<>();
                sparseAdaptiveResolutionList.addAll(videoUrlHashMap.keySet());
                if(sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                    Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                    mDeviceBandwidthSampler.startSampling();
                    mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                    // Example: with [1080, 720, 360] the index is size minus 2, which is 1, so 720
                    // plays. With exactly one entry that entry plays. The network class is read
                    // but does not change the choice.
                    if(sparseAdaptiveVideoUrlList.size() == 1) {
                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                    } else {
                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 2));
                        currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 2);
                    }

                    mDeviceBandwidthSampler.stopSampling();
                    Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                    Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());
                    if(!isFinishing() && !isDestroyed()){
                        initPlayer();
                    }
                } else {
                    customSnackBar.showWithAction("This video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                        Log.i(TAG, "Video not found.");
                        customSnackBar.dismiss();
                        onBackPressed();
                    });
                }
            }

            @Override
            public void onExtractorError(int status, String message, String resId) {
                Log.w(TAG, "Extraction failed: " + message);
                customSnackBar.showWithAction("This video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                    customSnackBar.dismiss();
                    onBackPressed();
                });
            }
        });
        vimeoMediaExtractor.execute(vimeoUrl);
    }

    /**
     * Extracts streams for resLink, then branches on live, muxed or adaptive results to fill the
     * resolution map. For non-live content it drops unreachable URLs through checkUrlValidity, and
     * it chooses a stream from the saved preference or the network class before calling
     * initPlayer. It is re-entered from changeVideoSource when no resolution was ever chosen.
     */
    private void extractYoutubeUrl(){
        Log.d(TAG, "youtube link: " + youtubeUri);
        YoutubeStreamExtractor youtubeStreamExtractor = new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
            @Override
            public void onExtractionDone(List<YoutubeMedia> muxedList, List<YoutubeMedia> adaptiveAV, YoutubeMeta meta) {
                Log.d(TAG, "youtube link details: " + muxedList);
                Log.d(TAG, "youtube link details: " + adaptiveAV);
                Log.d(TAG, "youtube link details: " + meta);
                sparseAdaptiveResolutionList = new ArrayList<>();
                sparseMuxedResolutionList = new ArrayList<>();
                sparseAdaptiveVideoUrlList = new HashMap<>();
                sparseMuxedVideoUrlList = new HashMap<>();
                sparseOPUSAudioUrl = new ArrayList<>();
                // A live stream registers the viewer for chat, shows the live badge and, when
                // comments are allowed, measures the chat box, shows the keyboard height popup
                // after layout, loads past comments and shows the chat panel.
                if(meta.getisLive()) {
                    addWatchingUser(videoResId, getFirebaseToken());
                    isLiveStream = true;
                    liveStatusText.setVisibility(View.VISIBLE);
                    if("on".equalsIgnoreCase(allowComments)) {
                        initialY = chatBoxLayout.getY();
                        customPlayerLayout.post(() -> {
                            keyboardHeightProvider.show();
                        });
                        getAllComments(videoResId);
                        chatParentLayout.setVisibility(View.VISIBLE);
                    }
                    // Live entries carry no usable resolution, so the index in adaptiveAV stands
                    // for one. Example: eight muxed entries map to 144, 240, 360, 480, 720, 1080,
                    // 1440 and 144. The 1440 entry fails the 1080 cap and the last 144 is already
                    // present, so six streams remain, all played as HLS.
                    for(int i=0;i<adaptiveAV.size();i++) {
                        YoutubeMedia media = adaptiveAV.get(i);
                        if (media.isMuxed()) {
                            int resolution = getLiveIndexResolution(i);
                            if(!sparseAdaptiveResolutionList.contains(resolution) && resolution <= 1080) {
                                isHlsContent = true;
                                isDashContent = false;
                                sparseAdaptiveResolutionList.add(resolution);
                                sparseAdaptiveVideoUrlList.put(resolution, media.getUrl());
                            }
                        }
                    }
                } else {
                    // Non-live content with a muxed list keeps video-only streams up to 1080,
                    // collects separate audio URLs and keeps muxed streams. The first stream seen
                    // for a resolution wins, so a video-only stream listed before a muxed one of
                    // the same height blocks the muxed one.
                    if(muxedList.size() > 0) {
                        isLiveStream = false;
                        chatParentLayout.setVisibility(View.GONE);
                        liveStatusText.setVisibility(View.GONE);
                        for (YoutubeMedia media : muxedList) {
                            if (media.isVideoOnly()) {
                                // Resolution text such as "720p" becomes 720. Text that is not
                                // digits once "p" is removed makes Integer.valueOf throw
                                // NumberFormatException inside the callback.
                                int resolutionInt = Integer.valueOf(media.getResolution().replace("p", ""));
                                if (resolutionInt <= 1080) {
                                    if (!sparseAdaptiveResolutionList.contains(resolutionInt)) {
                                        isHlsContent = false;
                                        isDashContent = false;
                                        sparseAdaptiveResolutionList.add(resolutionInt);
                                        sparseAdaptiveVideoUrlList.put(resolutionInt, media.getUrl());
                                    }
                                }
                            } else if (media.isAudioOnly()) {
                                // OPUS audio is there
                                if (!sparseOPUSAudioUrl.contains(media.getUrl()))
                                    sparseOPUSAudioUrl.add(media.getUrl());
                            } else if (media.isMuxed()) {
                                int resolutionInt = Integer.valueOf(media.getResolution().replace("p", ""));
                                if (!sparseAdaptiveResolutionList.contains(resolutionInt) && resolutionInt <= 1080) {
                                    isHlsContent = false;
                                    isDashContent = false;
                                    // A muxed stream sets isProgressive and is recorded in
                                    // sparseMuxedResolutionList, which makes initPlayer play that
                                    // resolution alone instead of merging it with separate audio.
                                    isProgressive = true;
                                    sparseMuxedResolutionList.add(resolutionInt);
                                    sparseAdaptiveResolutionList.add(resolutionInt);
                                    sparseAdaptiveVideoUrlList.put(resolutionInt, media.getUrl());
                                }
                            }
                        }
                    } else if (adaptiveAV.size() > 0) {
                        isLiveStream = false;
                        chatParentLayout.setVisibility(View.GONE);
                        liveStatusText.setVisibility(View.GONE);
                        // Same index-to-height mapping as the live branch, used when only adaptive
                        // entries exist. These are also played as HLS.
                        for(int i=0;i<adaptiveAV.size();i++) {
                            YoutubeMedia media = adaptiveAV.get(i);
                            if (media.isMuxed()) {
                                int resolution = getLiveIndexResolution(i);
                                if(!sparseAdaptiveResolutionList.contains(resolution) && resolution <= 1080) {
                                    isHlsContent = true;
                                    isDashContent = false;
                                    sparseAdaptiveResolutionList.add(resolution);
                                    sparseAdaptiveVideoUrlList.put(resolution, media.getUrl());
                                }
                            }
                        }
                    } else if(meta.getIsLiveContent() && meta.getIsLowLatencyLiveStream() && !meta.getisLive()) {
                        customSnackBar.showWithAction("Video is being processed. Please check later.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                            Log.i(TAG, "No streaming Links were found. Video transitioning from live to uploaded.");
                            customSnackBar.dismiss();
                            onBackPressed();
                        });
                    } else {
                        customSnackBar.showWithAction("Video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                            Log.i(TAG, "Video not found.");
                            customSnackBar.dismiss();
                            onBackPressed();
                        });
                    }
                }
                // Runs for every branch above. For live streams the maps pass straight through;
                // otherwise each URL is probed and the callback receives only the reachable ones.
                checkUrlValidity(sparseAdaptiveVideoUrlList, sparseAdaptiveResolutionList, new UrlValidatorListener() {
                    @Override
                    public void onUrlValidatorResponse(HashMap<Integer, String> videoUrlHashMap, List<Integer> resolutionList) {
                        sparseAdaptiveVideoUrlList = videoUrlHashMap;
                        sparseAdaptiveResolutionList = resolutionList;
                        if(sparseAdaptiveVideoUrlList != null && sparseAdaptiveVideoUrlList.size() > 0) {
                            // Sorted in descending order so that index 0 is the highest resolution
                            // and the last index the lowest for the fallbacks below.
                            Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                            Collections.sort(sparseAdaptiveResolutionList, Collections.reverseOrder());
                            mDeviceBandwidthSampler.startSampling();
                            mConnectionClass = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
                            // A stored preference of 0 means that the user never chose a quality,
                            // so the network class alone decides. Example: with [720, 480, 360]
                            // POOR gets 360, MODERATE gets 480, GOOD or EXCELLENT get 720, and
                            // UNKNOWN gets 360, the lowest entry.
                            if(Mellevo.getInstance().getLibraryDb().getUserPreferredVideoQuality() == 0) {
                                switch (mConnectionClass.name()) {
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
                                    case "GOOD":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "EXCELLENT":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                        break;
                                    case "UNKNOWN":
                                        youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1));
                                        currentVideoSource = sparseAdaptiveResolutionList.get(sparseAdaptiveResolutionList.size() - 1);
                                        break;
                                }
                            } else {
                                // A saved preference is honoured only when that exact resolution
                                // survived validation. Otherwise the network table below applies,
                                // as when 1080 is saved but only [720, 480] are reachable.
                                if(sparseAdaptiveVideoUrlList.containsKey(Mellevo.getInstance().getLibraryDb().getUserPreferredVideoQuality())) {
                                    youtubeUri = sparseAdaptiveVideoUrlList.get(Mellevo.getInstance().getLibraryDb().getUserPreferredVideoQuality());
                                    currentVideoSource = Mellevo.getInstance().getLibraryDb().getUserPreferredVideoQuality();
                                } else {
                                    switch (mConnectionClass.name()) {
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
                                        case "GOOD":
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                            break;
                                        case "EXCELLENT":
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                            break;
                                        // When a preference was saved but is missing, UNKNOWN
                                        // takes the highest stream; with no preference saved,
                                        // UNKNOWN takes the lowest.
                                        case "UNKNOWN":
                                            youtubeUri = sparseAdaptiveVideoUrlList.get(sparseAdaptiveResolutionList.get(0));
                                            currentVideoSource = sparseAdaptiveResolutionList.get(0);
                                            break;
                                    }
                                }
                            }
                            // Sampling stops once a stream is chosen; onPause, onBackPressed,
                            // onDestroy and PositionListener also stop it when they release the
                            // player.
                            mDeviceBandwidthSampler.stopSampling();
                            Log.i(TAG, "Coming from youtube extractor, is finishing: " + isFinishing());
                            Log.i(TAG, "Coming from youtube extractor, is destroyed: " + isDestroyed());
                            // The validation round trip is also asynchronous, so the lifecycle is
                            // checked again before the player is built.
                            if(!isFinishing() && !isDestroyed()){
                                initPlayer();
                            }
                        } else {
                            customSnackBar.showWithAction("This video is not available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                                Log.i(TAG, "Video not found.");
                                customSnackBar.dismiss();
                                onBackPressed();
                            });
                        }
                    }
                });
            }

            @Override
            public void onExtractionGoesWrong(final ExtractorException e, String vidId, String resId) {
                Log.w(TAG, "Exception while getting youtube links", e);
                customSnackBar.showWithAction("Video Is Not Available.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                    customSnackBar.dismiss();
                    onBackPressed();
                });
            }
        });
        youtubeStreamExtractor.Extract(resLink);
    }

    /**
     * Fetches the stored comments for a resource and merges them into the shared map and id list,
     * then redraws the whole chat and scrolls to its end. Failures are only logged, so the chat
     * stays as it was.
     */
    private void getAllComments(String resId) {
        ChatApi commentService = new ChatApi();
        long mRequestStartTime = System.currentTimeMillis();
        commentService.getAllComments(resId, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                if(response != null) {
                    Log.d(TAG, "Get All Comments Response Time: " + (System.currentTimeMillis() - mRequestStartTime));
                    JSONArray commentsArray = response.optJSONArray("comments");
                    List<NotificationModel> messageArrayList = new ArrayList<>();
                    // Walks the array from its last element to its first, so ids are appended in
                    // the reverse of the response order.
                    for(int index = commentsArray.length() - 1; index >= 0; index--) {
                        JSONObject responseObj = commentsArray.optJSONObject(index);
                        NotificationModel message = (NotificationModel) BookResponseParser.fromJson(responseObj.toString(), NotificationModel.class);
                        // Stripping "Z" makes Joda parse the text in the default zone rather than
                        // UTC. The device offset is then added back by hand to turn it into local
                        // wall time.
                        DateTime dateTime = new DateTime(responseObj.optString("dateCreated").replace("Z", ""));
                        // The offset is printed on its own, for example "+05:30", and read from
                        // there.
                        int hours = Integer.parseInt(dateTime.toString("ZZ").substring(1).split(":")[0]);
                        int minutes = Integer.parseInt(dateTime.toString("ZZ").substring(1).split(":")[1]);
                        // Example: a stored 10:00 with offset "-04:00" gives hours 4 and minutes 0
                        // and becomes 06:00. A positive offset adds its hours and minutes instead.
                        if(dateTime.toString("ZZ").charAt(0) == '-') {
                            dateTime = dateTime.minusHours(hours);
                            dateTime = dateTime.minusMinutes(minutes);
                        } else {
                            dateTime = dateTime.plusHours(hours);
                            dateTime = dateTime.plusMinutes(minutes);
                        }
                        // Shown as day-month-year and 24-hour time, in the same format the send
                        // button uses for local messages.
                        message.setSentTime(new LocalDate(dateTime).toString("dd-MM-yyyy") + " "+ new LocalTime(dateTime).toString("HH:mm"));
                        messageArrayList.add(message);
                        messageMap.put(message.getMessageId(), message);
                        // The map entry is overwritten with the fresh copy, but the id is appended
                        // only once, so reloading comments never duplicates rows.
                        if(! idList.contains(message.getMessageId())) {
                            idList.add(message.getMessageId());
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                    chatMessageRecyclerView.scrollToPosition(idList.size()-1);
                }
            }
        });
    }

    /**
     * Returns the device id stored in the shared prefs; it is the token used to add and remove
     * this device as a viewer.
     */
    private String getFirebaseToken(){
        String[] deviceToken= {"null"};
        deviceToken[0] = PublishSharedPrefs.getInstance(this).getDeviceId();
        return deviceToken[0];
    }

    /**
     * Binds the views, hides the controls this screen does not use and sets up the chat list, the
     * broadcast receiver and the play, pause and send buttons. Last of all it routes resLink to
     * one extractor. It relies on allowComments, displayComments, resLink and videoResId, which
     * onCreate has already filled.
     */
    private void init(){
        // Sampling begins before extraction so the bandwidth estimate has data by the time a
        // stream is chosen.
        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
        mDeviceBandwidthSampler.startSampling();
        Log.d(TAG, "inside init");
        sharedPrefs = Mellevo.getInstance().getLibraryDb();
        keyboardHeightProvider = new KeyboardHeightPopup(this);
        videoPlayer = (PlayerView) findViewById(R.id.player_view);
        // A secure surface is left out of screenshots and screen recordings. It is set only when
        // the player view has a surface view.
        View surfaceView = videoPlayer.getVideoSurfaceView();
        if(surfaceView != null) {
            ((SurfaceView)surfaceView).setSecure(true);
            Log.d(TAG, "surface view secure");
        }
        playSpeedBtn = (ImageButton) findViewById(R.id.exo_playspeed);
        closeButton = (ImageView) findViewById(R.id.closeDialogImg);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rewind = (ImageButton) findViewById(R.id.exo_rew);
        // Rewind, fast-forward, the time bar, speed, quality, overlay text, fullscreen and the
        // resume prompt all start hidden on this screen.
        rewind.setVisibility(View.GONE);
        fastForward = (ImageButton) findViewById(R.id.exo_ffwd);
        fastForward.setVisibility(View.GONE);
        seekbarTime = (LinearLayout) findViewById(R.id.seekbar_time);
        seekbarTime.setVisibility(View.GONE);
        playSpeedBtn.setVisibility(View.GONE);
        playBtn = (ImageButton) findViewById(R.id.exo_play);
        pauseBtn = (ImageButton) findViewById(R.id.exo_pause);
        videoTitle = (TextView) findViewById(R.id.exo_videotitle);
        videoTitleLand = (TextView) findViewById(R.id.exo_videotitle_land);
        playQualityBtn = (ImageButton) findViewById(R.id.exo_videoquality);
        playQualityBtn.setVisibility(View.GONE);
        customPlayerLayout = (RelativeLayout) findViewById(R.id.customplayerRoot);
        chatParentLayout = (RelativeLayout) findViewById(R.id.chatParentLayout);
        overlayTextView = findViewById(R.id.overlaytext);
        overlayTextView.setVisibility(View.GONE);
        fullScreenBtn = (ImageButton) findViewById(R.id.exo_fullscreen);
        fullScreenBtn.setVisibility(View.GONE);
        liveStatusText = (TextView) findViewById(R.id.exo_live_video);
        resumeVideoLayout = (LinearLayout) findViewById(R.id.resumevideolayout);
        resumeVideoLayout.setVisibility(View.GONE);
        resumeVideo = (TextView) findViewById(R.id.resumevideo);
        startOverVideo = (TextView) findViewById(R.id.startovervideo);
        commentInputText = (TextInputEditText) findViewById(R.id.commentInputText);
        sendCommentImageView = (ImageView) findViewById(R.id.sendCommentImageView);
        chatBoxLayout = (LinearLayout) findViewById(R.id.chatBoxLayout);
        // Posted so that the Y coordinate is read after the first layout pass, when the box has
        // its real position.
        chatBoxLayout.post(() -> {
            initialY = chatBoxLayout.getY();
        });
        newOrientation = getResources().getConfiguration().orientation;
        // The player height is sized for the starting orientation. The false flag only resizes the
        // view and requests no rotation.
        setFullScreen(getResources().getConfiguration().orientation, false);
        Log.d(TAG, "orientation set");
        // Tapping the live badge seeks to the reported duration, which jumps to the live edge of
        // the stream.
        liveStatusText.setOnClickListener(view -> {
             if(player != null) {
                  player.seekTo(player.getDuration());
             }
        });
        // In landscape, where newOrientation equals 2, the landscape title appears and disappears
        // together with the player controls.
        videoPlayer.setControllerVisibilityListener(visibility -> {
            if (newOrientation == 2) {
                if (visibility == View.VISIBLE)
                    videoTitleLand.setVisibility(View.VISIBLE);
                else
                    videoTitleLand.setVisibility(View.GONE);
            }
        });
        chatMessageRecyclerView = (RecyclerView) findViewById(R.id.chatMessageRecyclerView);
        // The chat panel shows when comments are either displayed or allowed. Otherwise the player
        // is centred on a black background and the title turns white to stay readable.
        if("on".equalsIgnoreCase(displayComments) || "on".equalsIgnoreCase(allowComments)) {
            if (chatParentLayout != null) {
                chatParentLayout.setVisibility(View.VISIBLE);
            }
            videoTitle.setTextColor(getResources().getColor(R.color.black));
        } else {
            if (chatParentLayout != null) {
                chatParentLayout.setVisibility(View.GONE);
            }
            customPlayerLayout.setGravity(Gravity.CENTER_VERTICAL);
            customPlayerLayout.setBackgroundColor(Color.BLACK);
            videoTitle.setTextColor(getResources().getColor(R.color.white));
        }
        chatMessageRecyclerView.setLayoutManager(new LinearLayoutManager(VideoExplainationDialogActivity.this));
        // Chat broadcasts carry either a "deleteMessage" or an "addMessage" parcel. Each is
        // handled 500 ms after arrival on a new main-thread Handler.
        chatMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new Handler().postDelayed(() -> {
                    if(intent.getParcelableExtra("deleteMessage") != null) {
                        NotificationModel addMessage = intent.getParcelableExtra(("deleteMessage"));
                        removeMessage(addMessage);
                    } else {
                        NotificationModel addMessage = intent.getParcelableExtra(("addMessage"));
                        Log.i("Notification 3","from broadcaster " + addMessage.getMessage());
                        addMessage(addMessage);
                    }
                }, 500);
            }
        };
        // The adapter gets the same map and list instances, so the notify calls in addMessage,
        // removeMessage and getAllComments refer to positions in idList. The last argument is
        // whether the user's privileges contain "ROLE_USER_LOGIN_RESET_MANAGER".
        messageAdapter = new ChatMessageAdapter(messageMap, idList, VideoExplainationDialogActivity.this, sharedPrefs.getUserPrivileges().contains("ROLE_USER_LOGIN_RESET_MANAGER"));
        chatMessageRecyclerView.setAdapter(messageAdapter);
        // Empty or null input is ignored. Otherwise a local message is built, shown at once
        // through addMessage, which also posts it, and then the field is cleared and the keyboard
        // hidden.
        sendCommentImageView.setOnClickListener(view -> {
            if(commentInputText.getText() == null || commentInputText.getText().toString().isEmpty()) {
                return;
            }
            NotificationModel message = new NotificationModel();
            message.setMessage(commentInputText.getText().toString());
            // The local id is the prefix plus the text itself. addMessage and removeMessage
            // rebuild this id from the text of a server copy to find the pending entry.
            message.setMessageId("localId_" + commentInputText.getText().toString());
            message.setResId(videoResId);
            message.setSender(sharedPrefs.getUserMobile());
            message.setAdminUser(sharedPrefs.getUserPrivileges().contains("ROLE_USER_LOGIN_RESET_MANAGER") + "");
            message.setSentTime(new LocalDate().toString("dd-MM-yyyy") + " "+ new LocalTime().toString("HH:mm"));
            addMessage(message);
            commentInputText.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentInputText.getWindowToken(), 0);
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    // 3 = player ready
                    if(player.getPlaybackState() == 3) {
                        playBtn.setVisibility(View.GONE);
                        pauseBtn.setVisibility(View.VISIBLE);
                        // The static flag survives player rebuilds. onPlayerStateChanged reads it
                        // to keep a rebuilt player paused or playing as the user left it.
                        playStatus = true;
                        player.setPlayWhenReady(true);
                    }
                }
            }
        });
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    // Presses are ignored unless the player is ready, so play and pause do nothing
                    // while buffering.
                    if(player.getPlaybackState() == 3) {
                        playBtn.setVisibility(View.VISIBLE);
                        pauseBtn.setVisibility(View.GONE);
                        playStatus = false;
                        player.setPlayWhenReady(false);
                    }
                }
            }
        });
        if(resLink != null && !resLink.isEmpty() &&
                (!resLink.contains("/") || (resLink != null && !resLink.isEmpty() && resLink.contains("youtube") || resLink.contains("youtu.be")))){
            isJWPlayer = false;
            extractYoutubeUrl();
        } else {
            if(resLink != null && !resLink.isEmpty() && (resLink.contains("jwplatform") || resLink.contains("jwplayer"))){
                isJWPlayer = true;
                // The media id is taken between the last "/" and the first "-" after it, or the
                // end of the link when that segment has no "-".
                int idEnd = resLink.indexOf("-", resLink.lastIndexOf("/") + 1);
                // Example: ".../players/abcd-efgh.js" gives "abcd", and ".../media/abcd" gives
                // "abcd" because that segment has no "-".
                String link = resLink.substring(resLink.lastIndexOf("/") + 1, idEnd < 0 ? resLink.length() : idEnd);
                extractJWPlayerUrl("https://cdn.jwplayer.com/v2/media/"+link);
            } else {
                // Only the last path segment is kept and appended to the Vimeo API videos
                // endpoint; for ".../video/12345" that segment is "12345".
                if(resLink != null && !resLink.isEmpty() && (resLink.contains("vimeo"))){
                    isVimeo = true;
                    String link = resLink.substring(resLink.lastIndexOf("/") + 1);
                    extractVimeoUrl("https://api.vimeo.com/videos/"+link);
                }
            }
        }
    }

    /**
     * Builds a fresh player for youtubeUri from the content flags and seeks to the start time or
     * to the saved position. When an end time is given, it also starts the tracker that closes the
     * screen at that time. Callers must have set youtubeUri and currentVideoSource first.
     */
    private void initPlayer(){
        videoUri = Uri.parse(youtubeUri);
        // Only the first separate audio URL is used; it matters only when the merging branch below
        // is taken.
        if(sparseOPUSAudioUrl != null && ! sparseOPUSAudioUrl.isEmpty()) {
            audioUri = Uri.parse(sparseOPUSAudioUrl.get(0));
        }
        componentListener = new ComponentListener();
        // Any earlier player is released first, so repeated rebuilds do not keep two decoders
        // alive.
        if(player != null) {
            player.release();
            player = null;
        }
        Log.i(TAG, "Player getting instantiated");
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector(), loadControl);
        Log.i(TAG, "Player getting instantiated player: " + player);
        if(isDashContent) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else if(isHlsContent) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else if(isProgressive && (sparseOPUSAudioUrl == null || sparseOPUSAudioUrl.isEmpty() || sparseMuxedResolutionList.contains(currentVideoSource))) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else if(isJWPlayer) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else if(isVimeo) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else {
            // A video-only stream and the first audio stream are played together as one
            // MergingMediaSource.
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);

            mediaSource = new MergingMediaSource(videoSource, audioSource);
        }

        // Marks the player as healthy; networkStatusChecker rebuilds only after onPlayerError has
        // set this to false.
        playerInitialized = true;
        player.addListener(componentListener);
        // Every rebuild asks to play. onPlayerStateChanged then pauses again if the user had
        // paused.
        player.setPlayWhenReady(true);
        videoPlayer.setPlayer(player);
        player.prepare(mediaSource);
        try {
            // The start time is read as minutes and seconds around the first ":". Example: "1:30"
            // gives 90 seconds, which is 90000 ms. A value with no ":" or with non-numbers throws
            // and falls to the catch.
            if(startTime != null && !startTime.isEmpty()){
                String minutes = startTime.substring(0, startTime.indexOf(":"));
                String seconds = startTime.substring(startTime.indexOf(":") +1);
                long startTimeToSet = (Integer.parseInt(minutes) * 60L) + (Integer.parseInt(seconds));
                long startTimeInMiliseconds = TimeUnit.SECONDS.toMillis(startTimeToSet);
                // Taking the larger value keeps a saved position that is past the clip start, so a
                // rebuild does not jump back to the start.
                player.seekTo(Math.max(startTimeInMiliseconds, playPosition));
                startTimeMillis = startTimeInMiliseconds;
                if(endTime != null && !endTime.isEmpty()) {
                    String minutesend = endTime.substring(0, endTime.indexOf(":"));
                    String secondsend = endTime.substring(endTime.indexOf(":") +1);
                    long endTimeToSet = (Integer.parseInt(minutesend) * 60L) + (Integer.parseInt(secondsend));
                    long endTimeInMiliseconds = TimeUnit.SECONDS.toMillis(endTimeToSet);
                    // The previous tracker's loop is stopped before a new one starts, so only the
                    // newest pair watches the end time.
                    if(progressTracker != null) {
                        progressTracker.purgeHandler();
                    }
                    positionListener = new PositionListener(player, endTimeInMiliseconds, VideoExplainationDialogActivity.this);
                    progressTracker = new ProgressTracker(player, positionListener);
                    // The constructor has already posted a tick, and this direct call runs one
                    // more at once and reposts itself too.
                    progressTracker.run();
                }
            } else {
                haveCustomStartPosition = false;
                player.seekTo(playPosition);
            }
        } catch (Exception e) {
            // Any parse failure, including one in the end time after the seek above, plays from
            // the beginning with no end tracking.
            haveCustomStartPosition = false;
            player.seekTo(0);
        }
    }

    @Override
    protected void networkStatusChecker(boolean connectivityStatus) {
        if(connectivityStatus) {
            // playerInitialized is true in every other state, so a reconnect during normal
            // playback changes nothing.
            if(!playerInitialized) {
                this.customSnackBar.show((getResources().getString(R.string.internet_connection_online_text)+ " Resuming Video"), BaseTransientBottomBar.LENGTH_SHORT);
                if(player != null) {
                    player.removeListener(componentListener);
                    player.release();
                    playStatus = true;
                    initPlayer();
                }
            }
        } else {
            this.customSnackBar.show(getResources().getString(R.string.internet_connection_offline_text), BaseTransientBottomBar.LENGTH_SHORT);
        }
    }

    /**
     * Speed changes apply to on-demand video only. A live stream refuses them with a snackbar, and
     * the player must exist when this is called.
     */
    public void changeVideoSpeed(float speed) {
        if(!isLiveStream){
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameters);
        } else {
            customSnackBar.showWithAction("Playback speed can’t be changed during Live Classes.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () ->{
                customSnackBar.dismiss();
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Stored in the static so the controller listener and showPopUpMenu know the orientation
        // without a Configuration at hand.
        newOrientation = newConfig.orientation;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(videoTitle != null && videoTitleLand != null) {
                videoTitle.setVisibility(View.GONE);
                videoTitleLand.setVisibility(View.VISIBLE);
                videoTitleLand.setText(videoResName);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(videoTitle != null && videoTitleLand != null) {
                videoTitle.setVisibility(View.VISIBLE);
                videoTitleLand.setVisibility(View.GONE);
                videoTitleLand.setText(videoResName);
            }
        }
        setFullScreen(newConfig.orientation, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // API 26 and 27 get an opaque theme; every other version uses the dialog theme.
        if(Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27){
            this.setTheme(R.style.Opaque);
        } else {
            this.setTheme(R.style.AppTheme_Dialog);
        }
        super.onCreate(savedInstanceState);
        // The window takes the full width and a fixed 1200 px height over a transparent
        // background, and touching outside it does not close it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 1200);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setFinishOnTouchOutside(false);
        String userAgent = Util.getUserAgent(this, getResources().getString(R.string.appNameID));
        dataSourceFactory = new DefaultDataSourceFactory(this, new DefaultHttpDataSourceFactory(userAgent));
        // The player keeps 20 s of media buffered and starts, or resumes after a stall, once 1.5 s
        // are available. A target of -1 leaves the byte target unset, and the time thresholds take
        // priority over size.
        loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 16))
                .setBufferDurationsMs(20000, 20000, 1500, 1500)
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .createDefaultLoadControl();
        Log.d(TAG, "data source factory created");
        // True from the start, so a connectivity callback before any error does not rebuild a
        // player.
        playerInitialized = true;
        internetConnectionChecker = new InternetConnectionChecker();
        // The portrait player height is the screen height divided by 2.6; a 2340 px screen gives
        // 900 px.
        videoHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels/2.6);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keyboard starts hidden and does not resize or pan the window;
        // onKeyboardHeightChanged moves the chat box by hand instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        isFromDeepLink = getIntent().getBooleanExtra("isFromDeepLink",false);
        resLink = getIntent().getStringExtra("resLink");
        videoUrls = getIntent().getStringArrayExtra("videoUrls");
        startTime = getIntent().getStringExtra("startTime");
        endTime = getIntent().getStringExtra("endTime");
        chapterDetails = (ChapterElementsModel) getIntent().getSerializableExtra("chapterDetail");
        // The chapter model, when present, supplies comment settings, name, player and id;
        // otherwise each value comes from its own extra.
        if(chapterDetails != null) {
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
        // A NullPointerException inside init is logged and swallowed, so the screen stays open
        // with whatever was set up before the failure.
        try {
            Log.d(TAG, "init to be called");
            init();
        }catch(NullPointerException e){
            Log.w(TAG, "init method try catch", e);
        }
    }

    /**
     * Saves the position, then enters picture-in-picture on API 24 and later when the device
     * supports it, using the params builder on API 26 and later. Nothing happens otherwise.
     */
    public void pictureInPicture(){
        PackageManager pm = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            playPosition = player.getCurrentPosition();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                PictureInPictureParams params = new PictureInPictureParams.Builder().build();
                enterPictureInPictureMode(params);
            }else{
                this.enterPictureInPictureMode();
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    }

    @Override
    public void onBackPressed(){
        if(player != null){
            if(!isLiveStream && player.getCurrentPosition() != player.getDuration() && player.getCurrentPosition() != 0){
                long currentPosition =  player.getCurrentPosition();
            }
            mDeviceBandwidthSampler.stopSampling();
            if(componentListener != null)
                player.removeListener(componentListener);
            player.release();
            player = null;
            // Position, stream URL, resolution, play flag, orientation and the adapter's speed
            // index, where 3 is the reset value, are cleared here and again in onDestroy.
            playPosition = 0;
            youtubeUri = "";
            currentVideoSource = 0;
            playStatus = true;
            newOrientation = 0;
            VideoPopUpMenuVideoExplainAdapter.selectedPlayBackSpeed = 3;
        }
        if(isFromDeepLink) {
            Intent intent = new Intent(this, ShopBookDetailsActivity.class);
            intent.putExtra("bookId", chapterDetails.getBookId());
            intent.putExtra("deepLinked", true);
            startActivity(intent);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates a popup list for either the speed or the quality menu, anchored to the tapped view.
     * In portrait it drops down below the view; in landscape it is placed in window coordinates.
     */
    private void showPopUpMenu(String menuItem, View view){
        View popupView = getLayoutInflater().inflate(R.layout.video_pop_up_menu_layout, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupList = (RecyclerView) popupView.findViewById(R.id.videopopuplist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mLayoutManager = layoutManager;
        popupList.setLayoutManager(mLayoutManager);
        popupList.setHasFixedSize(true);
        switch (menuItem){
            case "speed":
                mAdapter = new VideoPopUpMenuVideoExplainAdapter(this, getResources().getStringArray(R.array.video_playback_speed), this.player, "speed", isLiveStream);
                popupList.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                break;
            case  "quality":
                List<String> refineList = new ArrayList<>();
                // Resolutions are grouped into labels by how many exist. Example: [1080, 720, 480,
                // 360] gives High and Medium, [720, 360] gives Medium and Low, and [480] gives
                // Medium alone.
                if(sparseAdaptiveResolutionList.size() > 2) {
                    for(int i=0;i<sparseAdaptiveResolutionList.size();i++) {
                        if(sparseAdaptiveResolutionList.get(i) == 1080 || sparseAdaptiveResolutionList.get(i) == 720) {
                            if(! refineList.contains("High"))
                                refineList.add("High");
                        } else if(sparseAdaptiveResolutionList.get(i) == 480 || sparseAdaptiveResolutionList.get(i) == 360) {
                            if(! refineList.contains("Medium"))
                                refineList.add("Medium");
                        } else if(sparseAdaptiveResolutionList.get(i) == 240 || sparseAdaptiveResolutionList.get(i) == 144) {
                            if(! refineList.contains("Low"))
                                refineList.add("Low");
                        }
                    }
                } else if (sparseAdaptiveResolutionList.size() == 2){
                    for(int i=0;i<sparseAdaptiveResolutionList.size();i++) {
                        if (sparseAdaptiveResolutionList.get(i) == 1080 || sparseAdaptiveResolutionList.get(i) == 720 || sparseAdaptiveResolutionList.get(i) == 480) {
                            if (!refineList.contains("Medium"))
                                refineList.add("Medium");
                        } else if (sparseAdaptiveResolutionList.get(i) == 360 || sparseAdaptiveResolutionList.get(i) == 240 || sparseAdaptiveResolutionList.get(i) == 144) {
                            if (!refineList.contains("Low"))
                                refineList.add("Low");
                        }
                    }
                } else if (sparseAdaptiveResolutionList.size() < 2) {
                    for(int i=0;i<sparseAdaptiveResolutionList.size();i++) {
                        if (sparseAdaptiveResolutionList.get(i) == 1080 || sparseAdaptiveResolutionList.get(i) == 720 || sparseAdaptiveResolutionList.get(i) == 480 || sparseAdaptiveResolutionList.get(i) == 360
                                || sparseAdaptiveResolutionList.get(i) == 240 || sparseAdaptiveResolutionList.get(i) == 144) {
                            if (!refineList.contains("Medium"))
                                refineList.add("Medium");
                        }
                    }
                }
                // The label marked as current follows the same size rule for 1080 to 360, and 240
                // or 144 are always marked Medium. A resolution outside these six leaves the
                // previous label unchanged.
                switch (currentVideoSource){
                    case 1080:
                        if(sparseAdaptiveResolutionList.size() > 2)
                            stringCurrentVideoSource = "High";
                        else
                            stringCurrentVideoSource = "Medium";
                        break;
                    case 720:
                        if(sparseAdaptiveResolutionList.size() > 2)
                            stringCurrentVideoSource = "High";
                        else
                            stringCurrentVideoSource = "Medium";
                        break;
                    case 480:
                        if(sparseAdaptiveResolutionList.size() > 2)
                            stringCurrentVideoSource = "Medium";
                        else
                            stringCurrentVideoSource = "Low";
                        break;
                    case 360:
                        if(sparseAdaptiveResolutionList.size() > 2)
                            stringCurrentVideoSource = "Medium";
                        else
                            stringCurrentVideoSource = "Low";
                        break;
                    case 240:
                        stringCurrentVideoSource = "Medium";
                        break;
                    case 144:
                        stringCurrentVideoSource = "Medium";
                        break;
                }
                mAdapter = new VideoPopUpMenuVideoExplainAdapter(this, sparseAdaptiveResolutionList, this.player, "quality", currentVideoSource, refineList, stringCurrentVideoSource);
                popupList.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                break;
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] location = new int[2];
        Rect anchorRect = new Rect();
        view.getLocationInWindow(location);
        view.getLocalVisibleRect(anchorRect);
        // In landscape both branches place the popup at the anchor's horizontal centre and 50 px
        // below its bottom edge.
        if(newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            popupWindow.showAsDropDown(view);
        } else {
            if (menuItem.equalsIgnoreCase("speed"))
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, location[0] + (view.getWidth()/2), location[1] + view.getHeight()+50);
            else
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, (location[0] + (view.getWidth()/2)), location[1] + view.getHeight()+50);
        }
    }

    /**
     * Single listener attached to each player that initPlayer builds. It is removed before every
     * release so a dead player cannot call back.
     */
    private class ComponentListener implements Player.EventListener {
        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i(TAG, "load on player: " + isLoading);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.w(TAG, "playback error", e);
            // The resume point is saved only for on-demand video and only when playback is neither
            // at the start nor at the end.
            if(! internetConnectionChecker.isNetworkConnected(VideoExplainationDialogActivity.this)) {
                if(!isLiveStream && player.getCurrentPosition() != player.getDuration() && player.getCurrentPosition() != 0){
                    PublishSharedPrefs.getInstance(VideoExplainationDialogActivity.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
                }
                VideoExplainationDialogActivity.this.customSnackBar.show("No Internet. Please connect device to internet", Snackbar.LENGTH_LONG);
                playStatus = true;
                // With this flag false, the next online callback in networkStatusChecker rebuilds
                // the player.
                playerInitialized = false;
            } else {
                // Errors whose message mentions a 302 status or an illegal state move to a
                // neighbouring resolution through changeVideoSource.
                if( e.getMessage().contains("302")) {
                    VideoExplainationDialogActivity.this.customSnackBar.show("Changing Video Source", Snackbar.LENGTH_LONG);
                    changeVideoSource();
                } else if(e.getMessage().contains("IllegalState")) {
                    VideoExplainationDialogActivity.this.customSnackBar.show("Error While Streaming Video, Trying Again...", Snackbar.LENGTH_LONG);
                    changeVideoSource();
                } else if(e.getSourceException() instanceof HlsPlaylistTracker.PlaylistStuckException) {
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                    playStatus = false;
                    player.setPlayWhenReady(false);
                } else if(e.getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                    if(! internetConnectionChecker.isNetworkConnected(VideoExplainationDialogActivity.this)) {
                        if(!isLiveStream && player.getCurrentPosition() != player.getDuration() && player.getCurrentPosition() != 0){
                            PublishSharedPrefs.getInstance(VideoExplainationDialogActivity.this).saveVideoResumePosition(player.getCurrentPosition(), resLink);
                        }
                        VideoExplainationDialogActivity.this.customSnackBar.show("No Internet. Please connect device to internet", Snackbar.LENGTH_LONG);
                        playStatus = true;
                        playerInitialized = false;
                    } else {
                        VideoExplainationDialogActivity.this.customSnackBar.show("Error While Streaming Video, Trying Again...", Snackbar.LENGTH_LONG);
                        changeVideoSource();
                    }
                } else {
                    changeVideoSource();
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // playback states: 1 idle, 2 buffering, 3 ready, 4 ended
            Log.i(TAG, "player state changed");
            if ((playWhenReady) && (playbackState == 3)) {
                Log.i(TAG, "player state: ready to play");
                // playStatus false means the user paused, or that playback reached the end.
                if(! playStatus){
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                    playStatus = false;
                    player.setPlayWhenReady(false);
                }
            }  else if ((playWhenReady) && (playbackState == 2)) {
                Log.i(TAG, "player state: buffering");
                if(! playStatus){
                    playBtn.setVisibility(View.VISIBLE);
                    pauseBtn.setVisibility(View.GONE);
                    playStatus = false;
                    player.setPlayWhenReady(false);
                }
            } else if ((playWhenReady) && (playbackState == 1)) {
                Log.i(TAG, "player state: idle");
            } else if ((playWhenReady) && (playbackState == 4)) {
                // At the end of playback the play button is shown and playback stops, so pressing
                // play restarts from the ended state.
                Log.i(TAG, "player state: end");
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                playStatus = false;
                player.setPlayWhenReady(false);
            }

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.i(TAG, "player state: repeat mode changed");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {
            if (player != null) {
                long mSeekPosition = player.getCurrentPosition();
                if (mSeekPosition < startTimeMillis) {
                    player.seekTo(startTimeMillis);
                }
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.i(TAG, "player state: shuffle enabled");
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Log.i(TAG, "track changed on player");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroup, TrackSelectionArray trackSelections) {
            Log.i(TAG, "track changed on player");
            Log.i(TAG, "track group " + trackGroup);
            Log.i(TAG, "track array " + trackSelections);
        }
    }

    @Override
    public void onPause() {
        if(player != null) {
            if(progressTracker != null){
                progressTracker.purgeHandler();
            }
            mDeviceBandwidthSampler.stopSampling();
            // onResume and initPlayer use this saved position to continue at the same point.
            playPosition = player.getCurrentPosition();
            player.removeListener(componentListener);
            player.release();
            player = null;
        }
        super.onPause();
        keyboardHeightProvider.setKeyboardListener(null);
        // unregisterReceiver throws when the receiver was never registered, which happens whenever
        // onResume skipped registration.
        try {
            unregisterReceiver(chatMessageReceiver);
        } catch(Exception e) {

        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "On Stop");
        super.onStop();
    }

    @Override
    public void onResume() {
        if(player == null) {
            // The URL is looked up again from the resolution map so the rebuilt player uses the
            // same stream.
            int videoSourceInt = currentVideoSource;
            if(videoSourceInt != 0){
                if(this.sparseAdaptiveVideoUrlList != null) {
                    youtubeUri = this.sparseAdaptiveVideoUrlList.get(videoSourceInt);
                    initPlayer();
                }
            }
        }
        super.onResume();
        keyboardHeightProvider.setKeyboardListener(this);
        // Chat broadcasts are received only by a logged-in user, whose stored access token is not
        // "nil", and only when comments are allowed. API 33 and later register the receiver as not
        // exported.
        if(!sharedPrefs.getAccessToken().equalsIgnoreCase("nil") && "on".equalsIgnoreCase(allowComments)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"));
            }
        }
    }

    /**
     * With click true it requests the other orientation. With click false it sizes the player to
     * videoHeight in portrait or to the full height in landscape. Either way the chat panel shows
     * only in portrait for a live stream that allows comments.
     */
    private void setFullScreen(int orientation, boolean click){
        if(click){
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Requesting sensor portrait forces the turn, and switching back to unspecified
                // lets the sensor rotate the screen freely afterwards.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoPlayer.getLayoutParams().height = videoHeight;
                videoPlayer.requestLayout();
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                videoPlayer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                videoPlayer.requestLayout();
            }
        }
        // A null send button means init has not bound the chat views yet, so the panel is left
        // alone; the Y coordinate is re-read because the layout may have moved.
        if(sendCommentImageView != null && orientation == Configuration.ORIENTATION_PORTRAIT && "on".equalsIgnoreCase(allowComments) && isLiveStream) {
            chatParentLayout.setVisibility(View.VISIBLE);
            initialY = chatBoxLayout.getY();
        } else if(sendCommentImageView != null) {
            chatParentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the free heap is under 10 MB, when native heap use is 95% or more, or
     * when the system reports low memory. Example: a 256 MB heap limit with 250 MB in use leaves 6
     * MB, so the result is false.
     */
    private boolean isEnoughMemory() {
        long memLeft = getAvailHeapMemoryMB(), nativeMemConsumed = 0L;
        boolean lowMemStatus = false;
        boolean nativeMemLeft = false;
        boolean result = false;

        // Native heap use is measured only from API 26; below that it counts as 0%, which never
        // reaches the limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nativeMemConsumed = getAvailNativeMemoryPercent();
            nativeMemLeft = (nativeMemConsumed >= 95);
        } else {
            nativeMemConsumed = 0L;
            nativeMemLeft = nativeMemConsumed >= 95;
        }

        lowMemStatus = getLowMemoryStatus();
        if (memLeft < 10 || nativeMemLeft || lowMemStatus) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    // checks available heap memory of the process.
    private long getAvailHeapMemoryMB() {
        // Free heap is the heap limit minus the heap now in use, in whole megabytes. Integer
        // division rounds each part down.
        Runtime instance = Runtime.getRuntime();
        long heapUsedMB = (instance.totalMemory() - instance.freeMemory()) / 1048576;
        long heapAvailableMB = (instance.maxMemory() / 1048576) - heapUsedMB;
        return heapAvailableMB;
    }

    /**
     * Share of the native heap in use, as an integer percentage; 90 MB used out of 120 MB gives
     * 75.
     */
    private long getAvailNativeMemoryPercent() {
        long memoryPercent = 0L;
        long memoryTotal = Debug.getNativeHeapSize();
        long memoryUsed = memoryTotal - Debug.getNativeHeapFreeSize();
        memoryPercent = (memoryUsed * 100) / memoryTotal;
        return memoryPercent;
    }

    /**
     * Asks ActivityManager whether the system as a whole is in a low-memory state.
     */
    private boolean getLowMemoryStatus() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Warns that memory is short. When ytExtract is false, confirming starts YouTube extraction
     * before the dialog closes.
     */
    private void showMemoryWarningDialog(boolean ytExtract) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insufficient memory! ");
        builder.setMessage("Not enough memory left to continue the video!!!\nSystem may close the app without warning!!!");
        builder.setPositiveButton("Okay", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button exists only after show(). Replacing its listener removes the default
        // dismissal, so the click handler dismisses the dialog itself.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ytExtract)
                    extractYoutubeUrl();
                dialog.dismiss();
            }
        });
    }

    /**
     * Switches to the resolution behind a quality label, saves it as the preferred quality and
     * rebuilds the player. Which resolutions each label covers depends on how many streams exist.
     * With two or fewer, "Medium" tries the highest first and "Low" starts from 360.
     */
    public void changeVideoQuality(String label){
        // Does nothing until a player and at least one stream exist. Each pick is also saved as
        // the preferred quality, which the YouTube path honours on later openings. If no
        // resolution of the label exists, youtubeUri stays as it was and the same stream is
        // rebuilt at the saved position.
        if(player != null && this.sparseAdaptiveVideoUrlList != null && this.sparseAdaptiveVideoUrlList.size() > 0) {
            // The position is saved before release, and initPlayer seeks back to it.
            playPosition = player.getCurrentPosition();
            player.removeListener(componentListener);
            player.release();
            if(label.equalsIgnoreCase("High")) {
                if(this.sparseAdaptiveVideoUrlList.get(1080) != null && ! this.sparseAdaptiveVideoUrlList.get(1080).isEmpty()) {
                    youtubeUri = this.sparseAdaptiveVideoUrlList.get(1080);
                    currentVideoSource = 1080;
                    Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(1080);
                }
                else if(this.sparseAdaptiveVideoUrlList.get(720) != null && ! this.sparseAdaptiveVideoUrlList.get(720).isEmpty()){
                    youtubeUri = this.sparseAdaptiveVideoUrlList.get(720);
                    currentVideoSource = 720;
                    Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(720);
                }
                stringCurrentVideoSource = "High";
            } else if (label.equalsIgnoreCase("Medium")) {
                // Example: with {1080, 720, 480, 360, 240}, Medium gives 480 and Low gives 240.
                // With {720, 360}, Medium gives 720 and Low gives 360.
                if(this.sparseAdaptiveVideoUrlList.size() > 2) {
                    if (this.sparseAdaptiveVideoUrlList.get(480) != null && ! this.sparseAdaptiveVideoUrlList.get(480).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(480);
                        currentVideoSource = 480;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(480);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(360) != null && ! this.sparseAdaptiveVideoUrlList.get(360).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(360);
                        currentVideoSource = 360;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(360);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(240) != null && ! this.sparseAdaptiveVideoUrlList.get(240).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(240);
                        currentVideoSource = 240;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(240);
                    }

                    else if(this.sparseAdaptiveVideoUrlList.get(144) != null && ! this.sparseAdaptiveVideoUrlList.get(144).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(144);
                        currentVideoSource = 144;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(144);
                    }
                 }
                else {
                    if(this.sparseAdaptiveVideoUrlList.get(1080) != null && ! this.sparseAdaptiveVideoUrlList.get(1080).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(1080);
                        currentVideoSource = 1080;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(1080);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(720) != null && ! this.sparseAdaptiveVideoUrlList.get(720).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(720);
                        currentVideoSource = 720;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(720);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(480) != null && ! this.sparseAdaptiveVideoUrlList.get(480).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(480);
                        currentVideoSource = 480;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(480);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(360) != null && ! this.sparseAdaptiveVideoUrlList.get(360).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(360);
                        currentVideoSource = 360;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(360);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(240) != null && ! this.sparseAdaptiveVideoUrlList.get(240).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(240);
                        currentVideoSource = 240;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(240);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(144) != null && ! this.sparseAdaptiveVideoUrlList.get(144).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(144);
                        currentVideoSource = 144;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(144);
                    }
                }
                stringCurrentVideoSource = "Medium";
            } else if (label.equalsIgnoreCase("Low")){
                if(this.sparseAdaptiveVideoUrlList.size() > 2) {
                    if(this.sparseAdaptiveVideoUrlList.get(240) != null && ! this.sparseAdaptiveVideoUrlList.get(240).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(240);
                        currentVideoSource = 240;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(240);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(144) != null && ! this.sparseAdaptiveVideoUrlList.get(144).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(144);
                        currentVideoSource = 144;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(144);
                    }
                } else {
                    if(this.sparseAdaptiveVideoUrlList.get(360) != null && ! this.sparseAdaptiveVideoUrlList.get(360).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(360);
                        currentVideoSource = 360;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(360);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(240) != null && ! this.sparseAdaptiveVideoUrlList.get(240).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(240);
                        currentVideoSource = 240;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(240);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(144) != null && ! this.sparseAdaptiveVideoUrlList.get(144).isEmpty()){
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(144);
                        currentVideoSource = 144;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(144);
                    }
                    else if(this.sparseAdaptiveVideoUrlList.get(480) != null && ! this.sparseAdaptiveVideoUrlList.get(480).isEmpty()) {
                        youtubeUri = this.sparseAdaptiveVideoUrlList.get(480);
                        currentVideoSource = 480;
                        Mellevo.getInstance().getLibraryDb().setUserPreferredVideoQuality(480);
                    }
                }
                stringCurrentVideoSource = "Low";
            }
            // The speed selection index goes back to 3, its reset value, because the rebuilt
            // player starts at normal speed.
            VideoPopUpMenuAdapter.selectedPlayBackSpeed = 3;
            // The popup is closed 250 ms later, which leaves the tap feedback visible; the player
            // rebuild below does not wait for it.
            if(popupList != null) {
                if(popupWindow != null && popupWindow.isShowing()) {
                    new Handler().postDelayed(() -> {
                        popupWindow.dismiss();
                    }, 250);
                }
            }
            initPlayer();
        }
    }

    /**
     * Probes every stream URL of on-demand content in parallel and calls back once with only the
     * streams that answered 200. Live content and setup failures call back at once with the maps
     * as they are. An empty map starts no task, so that case never calls back.
     */
    private void checkUrlValidity(HashMap<Integer, String> streamMap, List<Integer> resolutionList, UrlValidatorListener urlValidityCheckerCallBack) {
        refinedStreamMap = streamMap;
        refinedResolutionList = resolutionList;
        if(! isLiveStream) {
            try {
                // A one-element array serves as a counter that the anonymous callbacks can change;
                // the callback fires when the last of streamCount answers arrives.
                int[] iteratorCount = {0};
                final int streamCount = streamMap.size();
                for (Map.Entry<Integer, String> streamPair : streamMap.entrySet()) {
                    StreamValidatorTask streamValidatorTask = new StreamValidatorTask(new StreamValidatorListener() {
                        @Override
                        public void onWSStreamValidatorResponse(int statusCode) {
                            iteratorCount[0] += 1;
                            // getKey returns an Integer, so list remove takes the overload that
                            // removes by value. A failed 480 removes the number 480, not index
                            // 480.
                            if (statusCode != 200) {
                                refinedStreamMap.remove(streamPair.getKey());
                                refinedResolutionList.remove(streamPair.getKey());
                            }
                            // The result is delivered only once the final answer is in, whichever
                            // order the tasks finish in.
                            if (iteratorCount[0] >= streamCount) {
                                Log.d(TAG, "valid resolutions: " + refinedResolutionList.toString());
                                urlValidityCheckerCallBack.onUrlValidatorResponse(refinedStreamMap, refinedResolutionList);
                            }
                        }
                    });
                    streamValidatorTask.execute(streamPair.getValue());
                }
            } catch (Exception e) {
                // Setup failures skip validation and pass along whatever the maps hold at that
                // moment.
                urlValidityCheckerCallBack.onUrlValidatorResponse(refinedStreamMap, refinedResolutionList);
            }
        } else {
            // Live streams are not probed and keep every extracted stream.
            urlValidityCheckerCallBack.onUrlValidatorResponse(streamMap, resolutionList);
        }
    }

    /**
     * Maps a position in the adaptive list to a height: 0 gives 144, then 240, 360, 480 and 720, 5
     * gives 1080 and 6 gives 1440. Any other index also gives 144, which the callers then drop as
     * a duplicate once 144 is in the list.
     */
    private int getLiveIndexResolution(int index) {
        int resolution = 144;
        switch(index){
            case 0:
                resolution = 144;
                break;
            case 1:
                resolution = 240;
                break;
            case 2:
                resolution = 360;
                break;
            case 3:
                resolution = 480;
                break;
            case 4:
                resolution = 720;
                break;
            case 5:
                resolution = 1080;
                break;
            case 6:
                resolution = 1440;
                break;
        }
        return resolution;
    }

    @Override
    public void onKeyboardHeightChanged(int keyboardHeight, int orientation) {
        if(! commentBoxMeasure) {
            chatBoxLayout.post(() -> {
                initialY = chatBoxLayout.getY();
            });
            commentBoxMeasure = true;
        }
        if(keyboardHeight == 0) {
            chatBoxLayout.setY(initialY);
            chatBoxLayout.requestLayout();
        } else if (keyboardHeight < 0){
            chatBoxLayout.setY(initialY);
            chatBoxLayout.requestLayout();
        } else {
            // Example: a resting Y of 1500 with a 700 px keyboard places the box at 800.
            float updatedY = initialY - keyboardHeight;

            int chatMsgRecyclerHeight = chatBoxLayout.getMeasuredHeight();
            int totalMsgBoxHeight = chatBoxLayout.getHeight();
            chatBoxLayout.setY(updatedY);
            chatBoxLayout.requestLayout();
        }
    }
    /**
     * Posts one comment for the resource; success and failure are only logged, so a failed send
     * leaves the local copy on screen under its local id.
     */
    private void sendMessage(String message, String resId) {
        new ChatApi().sendMessage(resId, message, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    /**
     * Counterpart of addWatchingUser, also gated on allowComments; onDestroy calls it with the
     * same device token.
     */
    private void removeWatchingUser(String resId, String token) {
        if(!"on".equalsIgnoreCase(allowComments)) {
            return;
        }
        new ChatApi().removeWatchingUser(resId, token, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressTracker != null)
            progressTracker.purgeHandler();
        Log.i(TAG, "On Destroy");
        Log.i(TAG, "On Destroy player " + player);
        if(player != null){
            if(!isLiveStream){
                long currentPosition = 0;
                if(player.getCurrentPosition() != player.getDuration()){
                    currentPosition =  player.getCurrentPosition();
                }
            }
            mDeviceBandwidthSampler.stopSampling();
            player.removeListener(componentListener);
            player.release();
            videoPlayer.setPlayer(null);
            player = null;
        }
        // Reset here as well as in onBackPressed, because closing through the close button or the
        // end-time listener goes through finish and not back.
        playPosition = 0;
        youtubeUri = "";
        currentVideoSource = 0;
        playStatus = true;
        playerInitialized = true;
        newOrientation = 0;
        VideoPopUpMenuVideoExplainAdapter.selectedPlayBackSpeed = 3;
        videoPlayer = null;
        // Uses the same device id token that addWatchingUser registered during a live stream.
        removeWatchingUser(videoResId, getFirebaseToken());
        keyboardHeightProvider.release();
        finish();
    }

    /**
     * Handles the chat item menu. Delete removes the row locally and, for messages the server
     * already knows, also on the server. Block and unblock send one request each.
     */
    public void optionItemCLicked(MenuItem item, NotificationModel message) {
        switch(item.getItemId()) {
            case R.id.deleteComment:
                removeMessage(message);
                // A local id was never stored on the server, so only the on-screen row is removed.
                if(! message.getMessageId().contains("localId_"))
                    removeComment(message.getMessageId());
                break;
            case R.id.blockUser:
                blockUser(message.getMessageId());
                break;
            case R.id.unBlockUser:
                unBlockUser(message.getSender());
                break;
        }
    }

    /**
     * Sends an unblock request for the sender through ChatApi and only logs the outcome.
     */
    private void unBlockUser(String sender) {
        new ChatApi().unblockUser(sender, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    /**
     * Deletes a stored comment by its server id; the on-screen row has already been removed by
     * removeMessage.
     */
    private void removeComment(String messageId) {
        new ChatApi().removeComment(messageId, new ResultListener() {
            @Override
            public void onWSResultFailed(String error, int requestcode) {
                Log.e(TAG, "message" + error);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int requestcode) {
                Log.e(TAG, "message" + response);
            }
        });
    }

    /**
     * Removes one row and notifies the adapter at its old position. It is synchronized with
     * addMessage because both edit the shared id list and map.
     */
    private synchronized void removeMessage(NotificationModel message) {
        // A pending local copy of the user's own message is found through the text-based local id
        // and removed first. This covers a delete that arrives before the server copy has replaced
        // the local one.
        if(messageMap.containsKey("localId_" + message.getMessage()) && message.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
            int position = idList.indexOf("localId_" + message.getMessage());
            idList.remove("localId_" + message.getMessage());
            messageMap.remove("localId_" + message.getMessage());
            messageAdapter.notifyItemRemoved(position);
            return;
        }
        // Otherwise the message is removed under its own id; an id that is not shown leaves the
        // chat unchanged.
        if (messageMap.containsKey(message.getMessageId())) {
            int position = idList.indexOf(message.getMessageId());
            idList.remove(message.getMessageId());
            messageMap.remove(message.getMessageId());
            messageAdapter.notifyItemRemoved(position);
        }
    }
}
