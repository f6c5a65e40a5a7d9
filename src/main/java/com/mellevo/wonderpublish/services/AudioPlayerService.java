/*
 * Plays an audio track in the background as a foreground service with a media notification.
 * onStartCommand reads a Start_Service intent, picks a thumbnail, loads it off the main thread,
 * and passes the resource link to a YouTube, JW Player or Vimeo extractor. Each extractor callback
 * sets audioUrl and useHls, then calls initPlayer. initPlayer builds an HLS or progressive source,
 * seeks to a resume position and attaches a fresh media session. On the failure paths the current
 * track in the library database is cleared and an AUDIO_ERROR broadcast is sent. Title,
 * description, URL, link and playerActive are static, so they are shared beyond any single service
 * instance.
 */
package com.mellevo.wonderpublish.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.models.ChapterElementsModel;
import com.bumptech.glide.Glide;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.naveed.ytextractor.ExtractorException;
import com.naveed.ytextractor.YoutubeStreamExtractor;
import com.naveed.ytextractor.model.YoutubeMedia;
import com.naveed.ytextractor.model.YoutubeMeta;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.JwPlayerExtractor;
import com.mellevo.wonderpublish.Utils.PlayerNotificationCallback;
import com.mellevo.wonderpublish.Utils.VimeoMediaExtractor;
import com.mellevo.wonderpublish.Utils.VimeoLiveUrlExtractor;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.callbacks.ExtractorCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class AudioPlayerService extends Service {
    /**
     * Static, and read back by the notification adapter each time it asks for the title and text.
     */
    private static String audioTitle;
    private static String audioDesc;
    /**
     * Starts as the intent's "videoUrl" extra and is replaced by the extractor callbacks before
     * initPlayer parses it.
     */
    private static String audioUrl;
    private Bitmap thumbnail;
    private static String thumbnailUrl;
    /**
     * When above zero, initPlayer seeks here and does not consult the saved resume positions.
     */
    private static long startPositionMs;
    /**
     * Set by createNotificationId and reused as the request code of the notification's content
     * PendingIntent.
     */
    private static int notificationId;
    /**
     * True only after initPlayer finishes without an exception, and false after releaseAll or a
     * handled Stop_Service; Stop_Service does nothing while it is false.
     */
    public static boolean playerActive;
    private PlayerNotificationManager notificationManager;
    ProgressiveMediaSource mediaSource;
    HlsMediaSource hlsSource;
    SimpleExoPlayer player;
    private Context serviceContext;
    /**
     * When true, initPlayer builds an HLS source even if the URL has no ".m3u8".
     */
    private boolean useHls;
    private boolean jwPlatform;
    private boolean vimeo;
    private ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
    /**
     * Maps a height or extractor key to a stream URL. The YouTube path uses heights, the Vimeo
     * path reads key 240 and the JW Player path reads key 0.
     */
    private HashMap<Integer, String> urlsByResolution;
    /**
     * Keys in the order they were collected; the YouTube path plays the entry at index 0.
     */
    private List<Integer> resolutions;
    /**
     * Distinct audio-only stream URLs in extractor order; the first one is played when no live
     * muxed stream wins.
     */
    private List<String> audioUrls;
    private boolean hasAudioOnly;
    private boolean hasMuxed;
    private ChapterElementsModel chapterDetail;
    private MediaSessionCompat mediaSession;
    /**
     * Attached as data to the intent that the notification opens.
     */
    private Uri shareUri = null;
    private Uri mediaUri = null;
    private boolean isCombinedStream;
    private boolean isLiveStream;
    /**
     * Bare id or URL of the source; also the key looked up in the saved resume positions.
     */
    private static String resourceLink;
    private List<Integer> videoHeights;
    private HashMap<Integer, String> urlsByHeight;



    /**
     * Resolves a Vimeo API URL. An empty stream map means the link is retried as a live event, and
     * a live result is played as HLS; otherwise the 240 entry is played progressively. The error
     * paths still call initPlayer with the current audioUrl before clearing the track and
     * broadcasting AUDIO_ERROR.
     */
    private void extractVimeoUrl(String url) {
        new VimeoMediaExtractor(new ExtractorCallback() {
            @Override
            public void onExtractorSuccess(int statusCode, HashMap<Integer, String> streamUrlMap, String vimeoId) {
                if (streamUrlMap.size() == 0) {
                    // A one-element array holds the result because a local captured by the
                    // anonymous listener must be effectively final.
                    final String[] audioUrl = new String[1];
                    new VimeoLiveUrlExtractor(new com.mellevo.wonderpublish.callbacks.StringResultListener() {
                        @Override
                        public void onSuccess(String videoId) {
                            audioUrl[0] = videoId;
                            // An empty string from the live extractor is treated like an error.
                            if (audioUrl[0].isEmpty()) {
                                initPlayer();
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                Intent intent = new Intent();
                                intent.setAction("AUDIO_ERROR");
                                sendBroadcast(intent);
                            } else {
                                isLiveStream = true;
                                AudioPlayerService.audioUrl = audioUrl[0];
                                // Live Vimeo URLs are manifests, so HLS is forced regardless of
                                // the URL text.
                                useHls = true;
                                initPlayer();
                            }
                        }

                        @Override
                        public void onError(String errorMsg, String vimeoId) {
                            initPlayer();
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                            Intent intent = new Intent();
                            intent.setAction("AUDIO_ERROR");
                            sendBroadcast(intent);
                        }
                    }).execute(resourceLink);
                } else {
                    urlsByResolution = streamUrlMap;
                    resolutions = new ArrayList<>();
                    resolutions.addAll(streamUrlMap.keySet());
                    audioUrls = new ArrayList<>();
                    if (resolutions != null && resolutions.size() > 0) {
                        // The 240 entry is chosen whatever other keys the map holds.
                        audioUrl = urlsByResolution.get(240);
                        useHls = false;
                        initPlayer();
                    } else {
                        audioUrl = resourceLink;
                        useHls = false;
                        initPlayer();
                    }
                }
            }

            @Override
            public void onExtractorError(int statusCode, String errorMsg, String vimeoId) {
                // On extractor error the raw resource link becomes the URL, so initPlayer still
                // has something to parse.
                audioUrl = resourceLink;
                Log.d("onExtractorError", "Vimeo URL  -------   " + errorMsg);
                initPlayer();
                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                Intent intent = new Intent();
                intent.setAction("AUDIO_ERROR");
                sendBroadcast(intent);
            }
        }).execute(url);
    }
    /**
     * Gathers YouTube streams into resolutions, urlsByResolution and audioUrls, then picks one and
     * calls initPlayer. Live or formerly live content prefers the normal-stream list and takes
     * only muxed entries as HLS. Other content prefers the media list, where audio-only URLs and
     * muxed heights are both collected. Any exception thrown while starting extraction is only
     * logged, and no error broadcast is sent.
     */
    private void extractYoutubeUrl() {
        try {
            new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
                @Override
                public void onExtractionDone(List<YoutubeMedia> medias, List<YoutubeMedia> normalStreams, YoutubeMeta meta) {
                    // Fresh collections per extraction, so streams from an earlier start never mix
                    // into this selection.
                    resolutions = new ArrayList<>();
                    videoHeights = new ArrayList<>();
                    urlsByResolution = new HashMap<>();
                    urlsByHeight = new HashMap<>();
                    audioUrls = new ArrayList<>();

                    if (meta.getisLive() || meta.getIsLiveContent()) {
                        // Only a currently live broadcast sets isLiveStream; content that was once
                        // live still uses the normal-stream preference.
                        if (meta.getisLive()) isLiveStream = true;
                        // Try the normal streams first for live content
                        if (normalStreams != null && normalStreams.size() > 0) {
                            for (int i = 0; i < normalStreams.size(); i++) {
                                YoutubeMedia media = normalStreams.get(i);
                                if (media.isMuxed()) {
                                    // The height comes from the stream's list position: index 0
                                    // maps to 144, which is stripped later, and index 6 maps to
                                    // 1440, which the 1080 cap rejects.
                                    int resolution = mapItagToResolution(i);
                                    // Keeps one URL per height, capped at 1080, with the first
                                    // stream seen for a height winning.
                                    if (!resolutions.contains(resolution) && resolution <= 1080) {
                                        // Normal streams of a live broadcast are played as HLS.
                                        useHls = true;
                                        isCombinedStream = false;
                                        resolutions.add(resolution);
                                        // Store URL by resolution
                                        urlsByResolution.put(resolution, media.getUrl());
                                    }
                                }
                            }
                        } else if (medias != null && medias.size() > 0) {
                            // Fall back to the media list
                            for (YoutubeMedia media : medias) {
                                if (media.isAudioOnly()) {
                                    if (!audioUrls.contains(media.getUrl())) {
                                        useHls = false;
                                        isCombinedStream = false;
                                        hasAudioOnly = true;
                                        audioUrls.add(media.getUrl());
                                    }
                                } else if (media.isMuxed()) {
                                    // A resolution label such as "720p" becomes 720 before the
                                    // duplicate and cap checks.
                                    String resolutionString = media.getResolution().replace("p", "");
                                    int resolution = Integer.valueOf(resolutionString);
                                    if (!resolutions.contains(resolution) && resolution <= 1080) {
                                        useHls = false;
                                        isCombinedStream = false;
                                        hasMuxed = true;
                                        resolutions.add(resolution);
                                        // Store URL by resolution
                                        urlsByResolution.put(resolution, media.getUrl());
                                    }
                                }
                            }
                        }
                    } else {
                        isLiveStream = false;
                        // Try the media list first for non-live content
                        if (medias != null && medias.size() > 0) {

                            for (YoutubeMedia media : medias) {
                                if (media.isAudioOnly()) {
                                    if (!audioUrls.contains(media.getUrl())) {
                                        useHls = false;
                                        isCombinedStream = false;
                                        hasAudioOnly = true;
                                        audioUrls.add(media.getUrl());
                                    }
                                } else if (media.isMuxed()) {
                                    String resolutionString = media.getResolution().replace("p", "");
                                    int resolution = Integer.valueOf(resolutionString);
                                    if (!resolutions.contains(resolution) && resolution <= 1080) {
                                        useHls = false;
                                        isCombinedStream = false;
                                        hasMuxed = true;
                                        resolutions.add(resolution);
                                        // Store URL by resolution
                                        urlsByResolution.put(resolution, media.getUrl());
                                    }
                                }
                            }
                        } else if (normalStreams != null && normalStreams.size() > 0) {
                            // Fall back to the normal streams
                            for (int i = 0; i < normalStreams.size(); i++) {
                                YoutubeMedia media = normalStreams.get(i);
                                if (media.isMuxed()) {
                                    int resolution = mapItagToResolution(i);
                                    if (!resolutions.contains(resolution) && resolution <= 1080) {
                                        useHls = false;
                                        isCombinedStream = false;
                                        resolutions.add(resolution);
                                        // Store URL by resolution
                                        urlsByResolution.put(resolution, media.getUrl());
                                    }
                                }
                            }
                        }
                    }
                    // 144 is dropped from both the map and the list, so it can never be the chosen
                    // entry.
                    urlsByResolution.remove(144);
                    // If 144 is in resolutions, remove it
                    for (Iterator<Integer> iterator = resolutions.iterator(); iterator.hasNext();) {
                        if (iterator.next() == 144) {
                            iterator.remove();
                        }
                    }


                    // When audio-only streams exist, a live broadcast still plays its first muxed
                    // height. Otherwise the first audio-only URL is played; for example, audioUrls
                    // [a, b] plays a.
                    if (hasAudioOnly) {
                        if (isLiveStream && resolutions != null && resolutions.size() > 0) {
                            audioUrl = urlsByResolution.get(resolutions.get(0));
                            initPlayer(); ;
                        } else if (audioUrls != null && audioUrls.size() > 0) {
                            audioUrl = audioUrls.get(0);
                            initPlayer();
                        }else {
                            initPlayer();
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");

                            Intent intent = new Intent();
                            intent.setAction("AUDIO_ERROR");
                            sendBroadcast(intent);
                        }
                    } else {
                        // Without audio-only streams, the first collected height plays;
                        // resolutions [360, 720] plays the 360 URL.
                        if (resolutions != null && resolutions.size() > 0) {
                            // Use the first collected resolution
                            audioUrl = urlsByResolution.get(resolutions.get(0));
                            initPlayer();
                        }else {
                            // With no usable stream, initPlayer runs on the intent's URL before
                            // the error broadcast.
                            initPlayer();
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");

                            Intent intent = new Intent();
                            intent.setAction("AUDIO_ERROR");
                            sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void onExtractionGoesWrong(ExtractorException e,String videoId,String url) {
                    // Extraction failure takes the same path as finding no streams: play what
                    // audioUrl holds, clear the track and broadcast AUDIO_ERROR.
                    Log.d("AudioPlayerService", "Exception while getting youtube links", e);
                    initPlayer();
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    Intent intent = new Intent();
                    intent.setAction("AUDIO_ERROR");
                    sendBroadcast(intent);
                }
            }).Extract(resourceLink);
        } catch (Exception e) {
            Log.d("AudioPlayerService", "extractYoutubeUrl: ", e);
        }
    }

    // Maps a stream's position in the normal stream list to a video height
    private int mapItagToResolution(int index) {
        switch (index) {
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
                // Index 0 and any index above 6 fall through to 144.
                return 144;
        }
    }
    /**
     * Releases any existing player, session and notification manager, then creates the
     * notification channel, a new player and a new PlayerNotificationManager under a fresh
     * notification id. The player is created before the manager so that initPlayer can attach it
     * right away.
     */
    private void initNotificationManager() {
        try {
            if (serviceContext == null) {
                serviceContext = this;
            }
            // Releasing first means the old player is freed before its field is replaced.
            releaseAll();
            // The final argument is the channel importance passed to NotificationUtil.
            NotificationUtil.createNotificationChannel(serviceContext, "Mellevo_Channel", R.string.application_name, R.string.application_desc, NotificationUtil.IMPORTANCE_LOW);
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector(), new DefaultLoadControl());
            notificationManager = new PlayerNotificationManager(serviceContext, "Mellevo_Channel", createNotificationId(), new PlayerNotificationManager.MediaDescriptionAdapter() {
                @Override
                public String getCurrentContentTitle(Player player) {
                    return audioTitle;
                }

                @Override
                public String getCurrentContentText(Player player) {
                    return audioDesc;
                }

                @Override
                public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                    // Returns whatever loadThumbnail has stored so far, which stays null until the
                    // background load completes.
                    return thumbnail;
                }

                 @Override
                 public PendingIntent createCurrentContentIntent(Player player) {
                     // Tapping the notification opens the splash screen in a cleared task,
                     // carrying shareUri as its data when one was given.
                     Intent openAppIntent = new Intent(AudioPlayerService.this, NewSplashScreen.class);
                     if(shareUri!=null){
                         openAppIntent.setData(shareUri);
                     }
                     openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                     // the same request code; newer Android versions require a mutability flag, so
                     // FLAG_IMMUTABLE is set.
                     PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                             getApplicationContext(), notificationId, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    return notifyPendingIntent;
                }
            }, new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationPosted(int i, Notification notification, boolean ongoing) {
                    try {
                        // Promotes the service to the foreground with the manager's notification;
                        // a failure is logged and playback continues.
                        startForeground(i, notification);
                    } catch (Exception e) {
                        Log.d("AudioPlayerService", "onNotificationStarted: ", e);
                    }
                }

                @Override
                public void onNotificationCancelled(int i, boolean dismissedByUser) {
                    // When the notification is cancelled, including when the user dismisses it,
                    // the whole service stops.
                    stopSelf();
                }
            }, new PlayerNotificationCallback());
        } catch (Exception e) {
            Log.d("AudioPlayerService", "initNotificationManager: ", e);
        }
    }
    /**
     * Builds a media source from audioUrl and starts playback. The notification manager and player
     * are created first if they are missing; then the manager is configured, the source prepared,
     * the start position chosen, audio attributes set and a fresh media session attached. Any
     * exception is logged, and in that case playerActive is left unset.
     */
    private void initPlayer() {
        try {
            if (notificationManager == null) {
                initNotificationManager();
            }
            notificationManager.setPlayer(player);


            // Set Notification Parameters


            notificationManager.setColorized(true);
            notificationManager.setUseChronometer(true);
            notificationManager.setSmallIcon(R.drawable.exo_notification_small_icon);
            notificationManager.setBadgeIconType(0);
            notificationManager.setVisibility(1);
            notificationManager.setUseNavigationActions(false);
            // Fast forward and rewind each move by 10 seconds.
            notificationManager.setFastForwardIncrementMs(10000L);
            notificationManager.setRewindIncrementMs(10000L);
            notificationManager.setPriority(0);
            Log.i("AudioPlayerService", "Audio Url: " + audioUrl);
            mediaUri = Uri.parse(audioUrl);
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(
                            this, Util.getUserAgent(this,  getResources().getString(R.string.appNameID)));

            // A URL containing ".m3u8" is played as HLS even when useHls is false.
            if(useHls||mediaUri.toString().contains(".m3u8")) {
                Log.i("AudioPlayerService", "Audio Url: " + mediaUri.toString());
                hlsSource =
                        new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);
                // Setting play-when-ready before prepare makes playback start as soon as enough is
                // buffered.
                player.setPlayWhenReady(true);
                player.prepare(hlsSource);
            }else{

                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);

                player.setPlayWhenReady(true);
                player.prepare(mediaSource);
            }
            try {

                // An explicit start position takes precedence over the saved resume map.
                if (startPositionMs>0) {
                    player.seekTo(startPositionMs);

                }else{

                    // The saved value is parsed as comma-separated id=position pairs inside
                    // braces. "{abc=5000, xyz=0}" splits into "{abc=5000" and " xyz=0}", which
                    // become abc -> 5000 and xyz -> 0 once the braces and spaces are stripped.
                    if(!PublishSharedPrefs.getInstance(AudioPlayerService.this).getVideoResumePosition().isEmpty()) {

                        HashMap<String, Long> videoResumePositions = new HashMap<>();
                        String[] videoPositions = PublishSharedPrefs.getInstance(AudioPlayerService.this).getVideoResumePosition().split(",");

                        for (int i = 0; i < videoPositions.length; i++) {

                            String vIdPosition =  videoPositions[i];
                            // Splitting on the last "=" keeps any "=" inside an id as part of the
                            // id.
                            int index = vIdPosition.lastIndexOf("=");
                            String vID = vIdPosition.substring(0, index);
                            // The substring still begins with "=", which the next line removes.
                            String vPostion = vIdPosition.substring(index);

                            vPostion = vPostion.replace("=", "");
                            vID = vID.replace("{", "").trim();
                            vPostion = vPostion.replace("}", "").trim();
                            videoResumePositions.put(vID, Long.valueOf(vPostion));
                        }

                        if (!videoResumePositions.isEmpty()) {
                            // Seeks only when a positive position is stored for this resourceLink;
                            // otherwise the player keeps its default start.
                            if (videoResumePositions.get(resourceLink) != null && videoResumePositions.get(resourceLink) > 0) {

                                player.seekTo(videoResumePositions.get(resourceLink));
                            }
                        }
                    }else {
                        player.seekTo(0);
                    }
                }


            }catch (NumberFormatException e){
                player.seekTo(0);
            }
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()

                            .setUsage(1)
                            .setContentType(2)
                            .build();
            // Passing true lets ExoPlayer request and react to audio focus itself.
            player.setAudioAttributes(audioAttributes, true);
            // Build the media session and set it to be active.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,thumbnail).build();

            /* Create a new MediaSession. */
            if (mediaSession != null) {
                // The previous session is deactivated and released before it is replaced, so the
                // service holds one session at a time.
                if (mediaSession.isActive()) mediaSession.setActive(false);
                mediaSession.release();
            }
            mediaSession = new MediaSessionCompat(this, "MELLEVO_AUDIO");
            mediaSession.setActive(true);
            mediaSession.setMetadata(metadata);
            // Linking the session token lets the notification act as the session's media-style
            // controls.
            notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
            // Reached only when every step above succeeded.
            playerActive = true;
        } catch (Exception e) {
            Log.d("AudioPlayerService", "initPlayer: ", e);
        }
    }

    /**
     * Blocks on Glide's result, which is why onStartCommand runs it on the AsyncTask executor. If
     * the load fails, thumbnail keeps its previous value.
     */
    private void loadThumbnail() {
        try {
            thumbnail = Glide.with(this).asBitmap().load(thumbnailUrl).submit().get();
        } catch (ExecutionException | InterruptedException e) {
            android.util.Log.e("AudioPlayerService", "Error while getting audio thumbnail", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Detaches the notification manager from the player before releasing the player, then
     * deactivates and releases the session. Each reference is nulled so that
     * initNotificationManager and initPlayer rebuild from scratch.
     */
    private void releaseAll() {
        try {
            if (notificationManager != null) {
                notificationManager.setPlayer(null);
                notificationManager = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
            if (mediaSession != null) {
                if (mediaSession.isActive()) mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
            playerActive = false;
        } catch (Exception e) {
            Log.d("AudioPlayerService", "releaseAll: ", e);
        }
    }

    /**
     * Formats the current day of month, hour, minute and second as one number. Day 25 at 14:03:07
     * gives "25140307", or 25140307; the largest possible value, 31235959, fits in an int. Two
     * calls within the same second return the same id.
     */
    private int createNotificationId() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("ddHHmmss", Locale.getDefault());

        String dateValue = formatter.format(date);

        notificationId = Integer.parseInt(dateValue);
        return notificationId;
    }

    public AudioPlayerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the player and notification manager up front, before any start command arrives.
        serviceContext = this;
        initNotificationManager();


    }

    @Override
    public void onDestroy() {
        // Teardown follows releaseAll's order: detach the manager, release the player, then
        // deactivate and release the session.
        notificationManager.setPlayer(null);
        notificationManager = null;
        player.release();
        player = null;
        if (mediaSession != null) {
            if (mediaSession.isActive()) mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, for example after a sticky restart, or a missing or empty action returns
        // START_NOT_STICKY without doing anything.
        if (intent != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
            if (intent.getAction().equalsIgnoreCase("Start_Service")) {

                audioUrl = intent.getStringExtra("videoUrl");
                resourceLink = intent.getStringExtra("resLink");
                audioTitle = intent.getStringExtra("audioTitle");
                audioDesc = intent.getStringExtra("audioDesc");

                // A link with no "/" is treated as a bare YouTube id, so "abc123" gets its
                // thumbnail from the YouTube image host. For a jwplatform link ending in
                // "/players/AbCd1234-XyZ", the media id is "AbCd1234".
                if (resourceLink != null && !resourceLink.isEmpty() && (!resourceLink.contains("/") || resourceLink.contains("youtube") || resourceLink.contains("youtu.be") )) {
                    jwPlatform = false;
                    thumbnailUrl = "https://img.youtube.com/vi/" + resourceLink + "/0.jpg";
                } else if (resourceLink != null && !resourceLink.isEmpty() && resourceLink.contains("jwplatform")) {
                    jwPlatform = true;
                    // The media id ends at the first "-" after the last "/", or at the end of the link.
                    int idEnd = resourceLink.indexOf("-", resourceLink.lastIndexOf("/") + 1);
                    thumbnailUrl = "https://cdn.jwplayer.com/v2/media/" + resourceLink.substring(resourceLink.lastIndexOf("/") + 1, idEnd < 0 ? resourceLink.length() : idEnd) + "/poster.jpg?width=720";
                }
                thumbnailUrl = "https://i.vimeocdn.com/video/982818779_640x360.jpg?r=pad";

                chapterDetail = intent.getParcelableExtra("chapterDetail");
                shareUri =  Uri.parse(intent.getStringExtra("shareAudio"));
                // Thumbnail loading blocks, so it runs off the main thread alongside extraction;
                // the notification may first show no large icon.
                AsyncTask.execute(this::loadThumbnail);

                // The same YouTube test as above. The JW Player branch below also accepts
                // "jwplayer" links, which the thumbnail branch does not.
                if (resourceLink != null && !resourceLink.isEmpty() && (!resourceLink.contains("/") || resourceLink.contains("youtube") || resourceLink.contains("youtu.be") )) {
                    jwPlatform = false;
                    extractYoutubeUrl();
                } else if (resourceLink != null && !resourceLink.isEmpty() && (resourceLink.contains("jwplatform") || resourceLink.contains("jwplayer"))) {
                    jwPlatform = true;
                    // Uses the same id rule as the thumbnail: the text after the last "/", cut at
                    // the first "-" if there is one.
                    int idEnd = resourceLink.indexOf("-", resourceLink.lastIndexOf("/") + 1);
                    String jwPlayerUrl = "https://cdn.jwplayer.com/v2/media/" + resourceLink.substring(resourceLink.lastIndexOf("/") + 1, idEnd < 0 ? resourceLink.length() : idEnd);
                    extractJwPlayerUrl(jwPlayerUrl);
                }else if (resourceLink != null && !resourceLink.isEmpty() && (resourceLink.contains("vimeo"))) {
                    vimeo = true;
                    // The Vimeo id is everything after the last "/"; ".../12345" becomes the API
                    // URL ending in "/videos/12345".
                    String vimeoPlayerUrl = "https://api.vimeo.com/videos/" + resourceLink.substring(resourceLink.lastIndexOf("/") + 1);
                    extractVimeoUrl(vimeoPlayerUrl);
                }
                // START_STICKY lets the system recreate the service after it is killed; the
                // recreated call receives a null intent.
                return START_STICKY;
            } else if (intent.getAction().equalsIgnoreCase("Stop_Service")) {
                // Playback is stopped before stopping. The service then
                // leaves the foreground and stops only for this startId.
                if (playerActive) {
                    // The player is stopped, not released, before the service leaves the
                    // foreground; only this startId is stopped.
                    player.stop();
                    playerActive = false;
                    stopForeground(true);
                    stopSelf(startId);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resolves a JW Player media URL and plays the entry stored under key 0 through the
     * progressive path, unless the URL contains ".m3u8". An empty result still runs initPlayer,
     * then clears the current track and broadcasts AUDIO_ERROR.
     */
    private void extractJwPlayerUrl(String url) {
        new JwPlayerExtractor(new ExtractorCallback() {

            @Override
            public void onExtractorSuccess(int linkType, HashMap<Integer, String> result, String jwPlayerId) {
                urlsByResolution = result;
                resolutions = new ArrayList<>();
                resolutions.addAll(result.keySet());
                audioUrls = new ArrayList<>();
                if (resolutions != null && resolutions.size() > 0) {
                    // Key 0 is read whatever other keys the extractor returned.
                    audioUrl = urlsByResolution.get(0);
                    initPlayer();
                }else {
                    initPlayer();
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    Intent intent = new Intent();
                    intent.setAction("AUDIO_ERROR");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onExtractorError(int requestcode, String error, String jwPlayerId) {
            }
        }).execute(url);
    }

}
