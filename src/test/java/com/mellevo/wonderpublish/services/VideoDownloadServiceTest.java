package com.mellevo.wonderpublish.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from a file server on loopback that answers ranges, as the video hosts do.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {

    private final byte[] video = new byte[300 * 1024];
    private HttpServer server;
    private final List<Integer> results = new ArrayList<>();
    private final List<Integer> percentages = new ArrayList<>();
    private String filePath;
    private final CountDownLatch rest = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(video);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replace("bytes=", "").replace("-", ""));
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (video.length - 1) + "/" + video.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, video.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video, from, video.length - from);
            }
        });
        // sends the first third, then the rest once the test lets it
        server.createContext("/held.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video, 0, 100 * 1024);
                out.flush();
                rest.await(10, TimeUnit.SECONDS);
                out.write(video, 100 * 1024, video.length - 100 * 1024);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra("result", 0));
                if (intent.hasExtra("filepath")) {
                    filePath = intent.getStringExtra("filepath");
                }
            }
        }, new IntentFilter("video_download_service_receiver"));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                percentages.add(intent.getIntExtra("current_percentage", 0));
            }
        }, new IntentFilter("video_download_progress"));
    }

    @After
    public void tearDown() {
        rest.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsTheVideoToVideosFolder() throws Exception {
        download(false);

        assertEquals(Arrays.asList(4, 1), results);
        assertEquals(100, (int) percentages.get(percentages.size() - 1));
        File file = new File(filePath);
        assertEquals("1_2_3.mp4", file.getName());
        assertEquals(".Videos", file.getParentFile().getName());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumesFromThePartAlreadyDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File partDir = new File(context.getExternalFilesDir(null) + "/.VideosPart/");
        assertTrue(partDir.mkdirs());
        try (OutputStream out = new FileOutputStream(new File(partDir, "1_2_3.mp4"))) {
            out.write(video, 0, 100 * 1024);
        }

        download(true);

        assertEquals(Arrays.asList(5, 1), results);
        assertTrue(percentages.get(0) > 33);
        assertArrayEquals(video, Files.readAllBytes(new File(filePath).toPath()));
    }

    @Test
    public void cancellingAPausedDownloadLeavesTheRunningOneGoing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File partDir = new File(context.getExternalFilesDir(null) + "/.VideosPart/");
        assertTrue(partDir.mkdirs());
        File paused = new File(partDir, "1_2_7.mp4");
        try (OutputStream out = new FileOutputStream(paused)) {
            out.write(video, 0, 1024);
        }
        PublishSharedPrefs.getInstance(context).putVideoDownloadPaused("7", 1024L);

        Intent intent = new Intent(context, VideoDownloadService.class);
        intent.putExtra("urlpath", "http://127.0.0.1:" + server.getAddress().getPort() + "/held.mp4");
        intent.putExtra("download_service_id", "3");
        intent.putExtra("filename", "1_2_3");
        ServiceController<VideoDownloadService> service = Robolectric.buildService(VideoDownloadService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (percentages.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the user cancels the paused download while the other one runs
        service.withIntent(new Intent(context, VideoDownloadService.class).setAction("cancel").putExtra("download_service_id", "7")).startCommand(0, 2);
        rest.countDown();
        end = System.currentTimeMillis() + 10000;
        while (filePath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(4, 3, 1), results);
        assertFalse(paused.exists());
        assertFalse(PublishSharedPrefs.getInstance(context).getVideoDownloadPausedMap().containsKey("7"));
        assertArrayEquals(video, Files.readAllBytes(new File(filePath).toPath()));
    }

    private void download(boolean resume) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadService.class);
        intent.putExtra("urlpath", "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4");
        intent.putExtra("download_service_id", "3");
        intent.putExtra("filename", "1_2_3");
        intent.putExtra("resume_status", resume);
        Robolectric.buildService(VideoDownloadService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (filePath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
