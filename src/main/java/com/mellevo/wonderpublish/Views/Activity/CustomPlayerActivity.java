package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.wslibrary.models.ChapterElementsModel;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.mellevo.winners.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays a downloaded video offline. Started with "playOffline" true, "videoPath" (the name of the
 * file under the app's .Videos folder, where VideoDownloadService puts finished downloads) and
 * "chapterDetail" (the video's ChapterElementsModel, for its title). The file is read through a
 * CacheDataSource that OfflineVideoSourceFactory hands to the player; the cache is only read,
 * never written, so the download is not copied. A file that is gone closes the screen with a
 * message.
 */
public class CustomPlayerActivity extends AppCompatActivity {

    private static final String TAG = "CustomPlayerActivity";
    private static SimpleCache offlineCache;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private long playbackPosition;

    /**
     * The player may ask OfflineVideoSourceFactory for its data source more than once; a read
     * the shared source still holds open is closed before it is handed out again.
     */
    public static void createOfflineDataSource(CacheDataSource dataSource) {
        try {
            dataSource.close();
        } catch (IOException e) {
            Log.w(TAG, "offline data source not closed", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerView = findViewById(R.id.offline_player_view);
        TextView titleView = findViewById(R.id.offline_video_title);
        ChapterElementsModel chapterDetail = getIntent().getParcelableExtra("chapterDetail");
        if (chapterDetail != null && chapterDetail.getResName() != null) {
            titleView.setText(chapterDetail.getResName());
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getLong("playbackPosition", 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("playbackPosition", player != null ? player.getCurrentPosition() : playbackPosition);
    }

    private void initPlayer() {
        String videoPath = getIntent().getStringExtra("videoPath");
        File videoFile = new File(getExternalFilesDir(null) + "/.Videos/", videoPath == null ? "" : videoPath);
        if (!getIntent().getBooleanExtra("playOffline", false) || videoPath == null || videoPath.isEmpty() || !videoFile.isFile()) {
            Toast.makeText(this, "This video is not downloaded on this device.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CacheDataSource dataSource = new CacheDataSource(getOfflineCache(this), new FileDataSource(), new FileDataSource(),
                null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new OfflineVideoSourceFactory(dataSource))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(videoFile)));
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaSource(mediaSource);
        player.seekTo(playbackPosition);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * One cache for the process: a cache folder may be opened by one SimpleCache only.
     */
    private static synchronized SimpleCache getOfflineCache(Context context) {
        if (offlineCache == null) {
            offlineCache = new SimpleCache(new File(context.getCacheDir(), "offline_video_cache"), new NoOpCacheEvictor());
        }
        return offlineCache;
    }
}
