package com.mellevo.wonderpublish.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads one video at a time to the app's storage, for playing offline, as a foreground
 * service with a progress notification.
 * <p>
 * Start: extras "urlpath" (the file's url), "download_service_id" (the resource id), "filename"
 * (bookId_topicId_resId), "chapter_element" (the ChapterElementsModel, for the title) and
 * "resume_status" (true: go on from the part already downloaded). The part being downloaded is
 * kept in .VideosPart and moved to .Videos/&lt;filename&gt;.mp4 (under the app's external files
 * folder) when complete, so .Videos holds finished videos only. Actions "pause" and "cancel", or
 * downloadAction set to them, stop the running download at its next block: a paused part stays for
 * a resume, a cancelled one is deleted (as is the part of a paused download that is cancelled).
 * <p>
 * Progress goes out as the local broadcast "video_download_progress" ("resourceId",
 * "current_percentage", "current_progress_text"), and each change of state as
 * "video_download_service_receiver" with "resourceId" and "result": 4 started, 5 resumed, 1
 * complete (with "filepath"), 2 paused, 3 cancelled, -110 nothing to download (no url or file
 * name), -111 the server could not be read (the part stays, as paused), -198 the file could not be
 * written. The prefs keep, by resource id, the download's link (for a resume), its percentage and
 * the bytes of a paused part; the general data "videoDownloadActive" record of a download that
 * stops before its end becomes the "videoDownloadPaused" record, and that of a finished one
 * "videoDownload" + the resource id.
 */
public class VideoDownloadService extends Service {

    private static final String TAG = "VideoDownloadService";

    /**
     * "pause" or "cancel" stops the running download at its next block.
     */
    public static volatile String downloadAction = "";

    public static final String DOWNLOAD_RECEIVER = "video_download_service_receiver";
    public static final String PROGRESS_RECEIVER = "video_download_progress";
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_PAUSED = 2;
    public static final int RESULT_CANCELLED = 3;
    public static final int RESULT_STARTED = 4;
    public static final int RESULT_RESUMED = 5;
    public static final int RESULT_NOTHING_TO_DOWNLOAD = -110;
    public static final int RESULT_SERVER_ERROR = -111;
    public static final int RESULT_STORAGE_ERROR = -198;

    private static final String CHANNEL_ID = "video_download";
    private static final int NOTIFICATION_ID = 4101;
    private static final int BUFFER_SIZE = 8192;

    private Thread downloadThread;
    private volatile String runningResourceId;
    private volatile String notificationTitle;
    private volatile int notificationPercentage;
    private volatile String notificationText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = null;
        if (intent != null && intent.getParcelableExtra("chapter_element") != null) {
            title = ((ChapterElementsModel) intent.getParcelableExtra("chapter_element")).getResName();
        }
        // Started with startForegroundService: the notification has to be up at once. While a
        // download runs it keeps showing that download.
        if (!isDownloading()) {
            notificationTitle = title;
            notificationPercentage = 0;
            notificationText = "";
        }
        startForeground(NOTIFICATION_ID, buildNotification(notificationTitle, notificationPercentage, notificationText));

        String action = intent != null ? intent.getAction() : null;
        if ("pause".equals(action) || "cancel".equals(action)) {
            String resourceId = intent.getStringExtra("download_service_id");
            if (isDownloading() && "cancel".equals(action) && resourceId != null && !resourceId.isEmpty()
                    && !resourceId.equals(runningResourceId)) {
                cancelPaused(resourceId);
                return START_NOT_STICKY;
            }
            downloadAction = action;
            if (!isDownloading()) {
                if ("cancel".equals(action) && resourceId != null && !resourceId.isEmpty()) {
                    cancelPaused(resourceId);
                }
                stopDownloadService();
            }
            return START_NOT_STICKY;
        }
        if (intent == null || isDownloading()) {
            // Only one download runs at a time.
            return START_NOT_STICKY;
        }

        final String url = intent.getStringExtra("urlpath");
        final String resourceId = intent.getStringExtra("download_service_id") != null ? intent.getStringExtra("download_service_id") : "";
        final String fileName = intent.getStringExtra("filename");
        final boolean resume = intent.getBooleanExtra("resume_status", false);
        final String videoTitle = title != null ? title : fileName;
        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            sendResult(RESULT_NOTHING_TO_DOWNLOAD, resourceId, null);
            stopDownloadService();
            return START_NOT_STICKY;
        }
        downloadAction = "";
        runningResourceId = resourceId;
        downloadThread = new Thread(() -> {
            download(url, resourceId, fileName, resume, videoTitle);
            stopDownloadService();
        }, TAG);
        downloadThread.start();
        return START_NOT_STICKY;
    }

    private boolean isDownloading() {
        return downloadThread != null && downloadThread.isAlive();
    }

    private void download(String url, String resourceId, String fileName, boolean resume, String title) {
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(this);
        File videoDir = new File(getExternalFilesDir(null) + "/.Videos/");
        File partDir = new File(getExternalFilesDir(null) + "/.VideosPart/");
        File part = new File(partDir, fileName + ".mp4");
        File video = new File(videoDir, fileName + ".mp4");
        if ((!videoDir.exists() && !videoDir.mkdirs()) || (!partDir.exists() && !partDir.mkdirs())
                || (!resume && part.exists() && !part.delete())) {
            sendResult(RESULT_STORAGE_ERROR, resourceId, null);
            return;
        }
        prefs.putVideoDownloadPausedLink(resourceId, url);
        sendResult(resume ? RESULT_RESUMED : RESULT_STARTED, resourceId, null);

        long downloaded = part.exists() ? part.length() : 0;
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (downloaded > 0) {
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = connection.getResponseCode();
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                Log.e(TAG, "download of " + resourceId + " answered " + code);
                stopBeforeEnd(prefs, resourceId, downloaded);
                sendResult(RESULT_SERVER_ERROR, resourceId, null);
                return;
            }
            if (!append) {
                // The server sends the whole file: it replaces the part.
                downloaded = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length >= 0 ? downloaded + length : -1;
            InputStream in = connection.getInputStream();
            try {
                out = new FileOutputStream(part, append);
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + part, e);
                sendResult(RESULT_STORAGE_ERROR, resourceId, null);
                return;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int percentage = -1;
            for (int n; (n = in.read(buffer)) != -1; ) {
                if ("pause".equals(downloadAction)) {
                    out.close();
                    stopBeforeEnd(prefs, resourceId, downloaded);
                    sendResult(RESULT_PAUSED, resourceId, null);
                    return;
                }
                if ("cancel".equals(downloadAction)) {
                    out.close();
                    part.delete();
                    prefs.removeVideoDownloadPaused(resourceId);
                    sendResult(RESULT_CANCELLED, resourceId, null);
                    return;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    Log.e(TAG, "cannot write " + part, e);
                    out.close();
                    part.delete();
                    prefs.removeVideoDownloadPaused(resourceId);
                    sendResult(RESULT_STORAGE_ERROR, resourceId, null);
                    return;
                }
                downloaded += n;
                if (total > 0 && (int) (downloaded * 100 / total) != percentage) {
                    percentage = (int) (downloaded * 100 / total);
                    String progressText = formatSize(downloaded) + " / " + formatSize(total);
                    prefs.putDownloadVideoPercentage(resourceId, percentage);
                    sendProgress(resourceId, percentage, progressText);
                    notifyProgress(title, percentage, progressText);
                }
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "download of " + resourceId + " broke off", e);
            closeQuietly(out);
            stopBeforeEnd(prefs, resourceId, part.length());
            sendResult(RESULT_SERVER_ERROR, resourceId, null);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (!part.renameTo(video)) {
            part.delete();
            prefs.removeVideoDownloadPaused(resourceId);
            sendResult(RESULT_STORAGE_ERROR, resourceId, null);
            return;
        }
        prefs.putDownloadVideoPercentage(resourceId, 100);
        prefs.removeVideoDownloadPaused(resourceId);
        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        dataSource.openDatabase();
        // The downloads list reads a finished video's record under "videoDownload" + its id.
        String element = dataSource.getGeneralData("videoDownloadActive");
        if (element == null) {
            element = dataSource.getGeneralData("videoDownloadPaused");
        }
        if (element != null) {
            dataSource.saveGeneralData("videoDownload" + resourceId, element);
        }
        dataSource.deleteGeneralData("videoDownloadActive");
        dataSource.deleteGeneralData("videoDownloadPaused");
        dataSource.closeDatabase();
        sendResult(RESULT_COMPLETE, resourceId, video.getAbsolutePath());
    }

    /**
     * Cancelling a download that is not running (a paused one) deletes its part.
     */
    private void cancelPaused(String resourceId) {
        File[] parts = new File(getExternalFilesDir(null) + "/.VideosPart/").listFiles();
        if (parts != null) {
            for (File part : parts) {
                if (part.getName().endsWith("_" + resourceId + ".mp4")) {
                    part.delete();
                }
            }
        }
        PublishSharedPrefs.getInstance(this).removeVideoDownloadPaused(resourceId);
        sendResult(RESULT_CANCELLED, resourceId, null);
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the download has failed already
            }
        }
    }

    /**
     * A download that stops before its end stays to be resumed: the bytes held are kept in the
     * prefs, and the active download record becomes the paused one.
     */
    private void stopBeforeEnd(PublishSharedPrefs prefs, String resourceId, long downloaded) {
        prefs.putVideoDownloadPaused(resourceId, downloaded);
        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        dataSource.openDatabase();
        String active = dataSource.getGeneralData("videoDownloadActive");
        if (active != null) {
            dataSource.saveGeneralData("videoDownloadPaused", active);
            dataSource.deleteGeneralData("videoDownloadActive");
        }
        dataSource.closeDatabase();
    }

    private void sendResult(int result, String resourceId, String filePath) {
        Intent intent = new Intent(DOWNLOAD_RECEIVER);
        intent.putExtra("result", result);
        intent.putExtra("resourceId", resourceId);
        if (filePath != null) {
            intent.putExtra("filepath", filePath);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendProgress(String resourceId, int percentage, String progressText) {
        Intent intent = new Intent(PROGRESS_RECEIVER);
        intent.putExtra("resourceId", resourceId);
        intent.putExtra("current_percentage", percentage);
        intent.putExtra("current_progress_text", progressText);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void notifyProgress(String title, int percentage, String progressText) {
        notificationTitle = title;
        notificationPercentage = percentage;
        notificationText = progressText;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(title, percentage, progressText));
    }

    private android.app.Notification buildNotification(String title, int percentage, String progressText) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.video_download_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_icon)
                .setContentTitle(getString(R.string.video_download_title, title != null ? title : ""))
                .setContentText(progressText)
                .setProgress(100, percentage, percentage <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void stopDownloadService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    private static String formatSize(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
