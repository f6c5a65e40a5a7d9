/*
 * Drives the app's video screens end to end under Robolectric against a local backend server. Each
 * test signs in, walks from the home screen into a course chapter or the free video list, and
 * checks what the app starts or shows. The app's request to start the download service is taken
 * from the shadow application, and runService runs it here. runService also lists the service as
 * running with the activity manager, so the app sees an active download. await advances app time
 * while polling, and tearDown undoes the token, service action, database rows, files and clock a
 * test may leave behind.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.database.WonderDataSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;
import com.mellevo.wonderpublish.Views.Activity.DownloadVideoActivity;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.VideosActivityWA;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.services.VideoDownloadService;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Free videos, a video downloaded for offline use, the downloads list and its offline player, the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class VideosAndDownloadsTest {

    /** The stand-in's video file: a 30 s WAV of 8000 16-bit samples a second. */
    private static final long VIDEO_BYTES = 44 + 8000 * 2 * 30;

    /**
     * Started fresh for each test and stopped last in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Clearing the stored token signs the user out, so the next test's sign-in starts with no
        // session.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        // The download action is a static field that outlives each test instance, so it is reset
        // here.
        VideoDownloadService.downloadAction = "";
        // Undoes the fixed clock set by the expiry test; without this, later tests would run 366
        // days ahead.
        DateTimeUtils.setCurrentMillisSystem();
        // Empties the running-service list that runService fills.
        running(null);
        // Download state is kept as general-data rows in the user database; the active, paused and
        // per-video keys are removed so that no half-finished download carries over.
        WonderDataSource data = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        data.openDatabase();
        data.deleteGeneralData("videoDownloadActive");
        data.deleteGeneralData("videoDownloadPaused");
        data.deleteGeneralData("videoDownload1002");
        data.closeDatabase();
        // Removes finished and partial video files; listFiles gives null when a folder was never
        // created, which the loop condition covers.
        for (File dir : List.of(videos(), parts())) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        }
        server.stop();
    }

    @Test
    public void freeVideosListedAndOneOpensInThePlayer() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // The home screen's videos tile opens the free video list.
        Activity videos = AppHost.click(home, home.findViewById(R.id.videos_layout_wa));
        assertTrue(videos instanceof VideosActivityWA);
        RecyclerView list = videos.findViewById(R.id.videoRecyclerViewWA);
        assertTrue(StoreTest.texts(list).containsAll(List.of("How to use the app", "Exam strategy")));

        // Tapping a row's card starts the media player, with the video's link and resource id
        // passed as intent extras.
        Activity player = AppHost.click(videos, StoreTest.row(list, "Exam strategy").findViewById(R.id.videoCard));
        assertTrue(player instanceof CustomMediaPlayer);
        assertEquals("examStrategy1", player.getIntent().getStringExtra("resLink"));
        assertEquals("9002", player.getIntent().getStringExtra("videoResId"));
    }

    @Test
    public void chosenQualityDownloadsWithProgressPausesAndResumes() throws Exception {
        Activity content = openVideoChapter();
        // Medium is chosen here, and the URL asserted next shows that the choice selects the
        // "-medium" file.
        Dialog started = startDownload(content, R.id.btnMedium);
        Intent service = runService();
        assertEquals("http://localhost:18093/local.com/video/heat-medium.mp4", service.getStringExtra("urlpath"));
        // The confirmation's positive button leads to the home screen, on its Downloads tab.
        Activity home = AppHost.click(content, started.findViewById(R.id.positiveBtn));
        assertTrue(home instanceof WAHomeScreenActivity);
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        // The tab showing is read through the view pager's current item, because TabLayout tabs
        // are looked up by position.
        assertEquals("Downloads", String.valueOf(tabs.getTabAt(((ViewPager) home.findViewById(R.id.waHomeViewPager)).getCurrentItem()).getText()));
        RecyclerView list = home.findViewById(R.id.videoListRecyclerView);
        // Waits for the single row to show its pause control and a progress bar above 0.
        await(() -> list.getChildCount() == 1 && shown(list, R.id.pauseLayout)
                && ((ProgressBar) list.getChildAt(0).findViewById(R.id.downloadProgressBar)).getProgress() > 0, "progress");

        list.getChildAt(0).findViewById(R.id.pauseLayout).performClick();
        await(() -> shown(list, R.id.startDownloadLayout), "the paused row");
        // After the pause, the part file is measured and 1 s of app time runs. Its size must stay
        // the same and lie strictly between 0 and the full 44 + 480000 = 480044 bytes, which shows
        // the download stopped partway.
        File part = new File(parts(), "11_101_1002.mp4");
        long held = part.length();
        AppHost.run(1000);
        assertEquals("the paused download stays where it was", held, part.length());
        assertTrue(held > 0 && held < VIDEO_BYTES);

        // Resuming makes the app start the service again, this time with resume_status true.
        list.getChildAt(0).findViewById(R.id.startDownloadLayout).performClick();
        AppHost.run(500);
        assertTrue(runService().getBooleanExtra("resume_status", false));
        // The download is done once the file in .Videos reaches full size. The row then shows
        // neither the pause nor the start control, and the part file must no longer exist.
        await(() -> new File(videos(), "11_101_1002.mp4").length() == VIDEO_BYTES, "the finished file");
        await(() -> list.getChildCount() == 1 && !shown(list, R.id.pauseLayout) && !shown(list, R.id.startDownloadLayout), "the downloaded row");
        assertTrue(StoreTest.texts(list).contains("Heat explained"));
        assertFalse(part.exists());
    }

    @Test
    public void cancelledDownloadLeavesNothingAndTheShopViewOffersNone() throws Exception {
        Activity content = openVideoChapter();
        Dialog started = startDownload(content, R.id.btnLow);
        runService();
        Activity home = AppHost.click(content, started.findViewById(R.id.positiveBtn));
        RecyclerView list = home.findViewById(R.id.videoListRecyclerView);
        // A visible cancel control marks the row as still downloading.
        await(() -> list.getChildCount() == 1 && shown(list, R.id.cancel_progress_layout), "the running row");
        list.getChildAt(0).findViewById(R.id.cancel_progress_layout).performClick();
        AppHost.run(500);
        // Confirming the cancel dialog makes the app send the service a "cancel" action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("cancel", runService().getAction());
        // Both the row and every part file must go; a further second of app time checks that no
        // finished file turns up later.
        await(() -> list.getChildCount() == 0 && parts().list().length == 0, "no row and no part");
        AppHost.run(1000);
        assertFalse(new File(videos(), "11_101_1002.mp4").exists());

        // the same book as seen in the store
        Activity chapters = AppHost.follow(new Intent(home, ChaptersListActivity.class)
                .putExtra("shop view", true).putExtra("book id", "11").putExtra("bookName", "Basic Science Notes"));
        // The same chapter opened with "shop view" true. Asking for a download there shows a
        // library-only message and starts no download service, so nextService finds none.
        Activity shop = StoreTest.tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Matter and Heat");
        startDownload(shop, R.id.btnLow);
        assertTrue(StoreTest.texts(shop.getWindow().getDecorView()).contains("This feature is only for books in your library."));
        assertNull(nextService());
    }

    @Test
    public void downloadedVideoPlaysOfflineIsRefusedOnceExpiredAndSelectedOnesAreDeleted() throws Exception {
        Activity content = openVideoChapter();
        Activity downloads = downloadThenOpenDownloads(content);
        RecyclerView list = downloads.findViewById(R.id.videoListRecyclerView);
        // Tapping a downloaded row opens the offline player. Paths are compared through URIs so
        // both sides use the same form.
        Activity player = AppHost.click(downloads, list.getChildAt(0).findViewById(R.id.downloadCardView));
        assertTrue(player instanceof CustomPlayerActivity);
        assertFalse(player.isFinishing());
        Player exo = ((PlayerView) player.findViewById(R.id.offline_player_view)).getPlayer();
        assertEquals(new File(videos(), "11_101_1002.mp4").toURI().getPath(), exo.getCurrentMediaItem().playbackProperties.uri.getPath());
        // the stand-in's file is a WAV tone, which ExoPlayer plays through the host's audio track
        assertNull(exo.getPlayerError());
        // Any state other than idle shows the player was prepared with the file.
        assertTrue(exo.getPlaybackState() != Player.STATE_IDLE);

        // Select, tick the video, Delete, confirm
        TextView select = downloads.findViewById(R.id.notifTitleText);
        // The title text acts as a mode button. The first tap enters selection, ticking a row
        // turns the text into "Delete", and a second tap asks for confirmation.
        select.performClick();
        AppHost.run(500);
        list.getChildAt(0).findViewById(R.id.downloadCardView).performClick();
        AppHost.run(500);
        assertEquals("Delete", select.getText().toString());
        select.performClick();
        AppHost.run(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getChildCount() == 0, "the emptied list");
        assertFalse(new File(videos(), "11_101_1002.mp4").exists());

        // a year later the course (365 days) has run out: the download is refused and removed
        content = openVideoChapter();
        downloadThenOpenDownloads(content);
        // Joda's clock is fixed 366 days ahead, one day past the 365-day course. Reopening
        // Downloads then lists nothing, and the file has been removed.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(366));
        Activity later = AppHost.follow(new Intent(content, DownloadVideoActivity.class));
        AppHost.run(2000);
        assertEquals(0, ((RecyclerView) later.findViewById(R.id.videoListRecyclerView)).getChildCount());
        assertFalse(new File(videos(), "11_101_1002.mp4").exists());
    }

    @Test
    public void bottomBarOpensHomeMyCoursesLiveClassesAndDownloads() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        Activity courses = AppHost.click(home, home.findViewById(R.id.layout_free_course));
        // From the course screen, tab 3 opens Downloads.
        Activity downloads = AppHost.click(courses, tab(courses, 3));
        assertTrue(downloads instanceof DownloadVideoActivity);
        // Tabs 0 to 2 from Downloads: home and my courses both open WAHomeScreenActivity and
        // differ only in the "context" extra. Live classes opens LiveVideosActivity with no
        // context extra, hence null.
        String[] contexts = {"navigate_to_home", "navigate_to_my_courses", null};
        Class<?>[] screens = {WAHomeScreenActivity.class, WAHomeScreenActivity.class, LiveVideosActivity.class};
        for (int i = 0; i < 3; i++) {
            tab(downloads, i).performClick();
            AppHost.run(500);
            // Each start is read from the queue rather than followed, so downloads stays the
            // activity clicked on the next pass.
            Intent next = shadowOf(downloads).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(contexts[i], next.getStringExtra("context"));
        }
    }

    /** From the start: My Courses, Basic Science Notes, its chapter with the video. */
    private static Activity openVideoChapter() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // The book row is found by its title in the My Courses list, and its frame is what gets
        // clicked.
        View book = StoreTest.row((RecyclerView) StoreTest.myCourses(home), "Basic Science Notes");
        Activity chapters = AppHost.click(home, book.findViewById(R.id.librarybookitemframe));
        return StoreTest.tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Matter and Heat");
    }

    /** The video's download button, the quality, the confirmation; gives the dialog that follows. */
    private static Dialog startDownload(Activity content, int quality) throws Exception {
        // The video is found by its visible title text. The walk up the parents stops at the first
        // ancestor holding the option menu icon, taken as the row.
        View row = find(content.findViewById(R.id.booksectionviewpager), "Heat explained");
        while (row.findViewById(R.id.optionMenuImgView) == null) row = (View) row.getParent();
        row.findViewById(R.id.optionMenuImgView).performClick();
        AppHost.run(1000);
        ShadowDialog.getLatestDialog().findViewById(quality).performClick();
        AppHost.run(1000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepts the extra confirmation only when one is showing. The dialog left after that is
        // returned so callers can press its buttons.
        if (ask != null && ask.isShowing()) {
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.run(1000);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Downloads the video in low quality and opens the Downloads screen from the chapter's bottom bar. */
    private static Activity downloadThenOpenDownloads(Activity content) throws Exception {
        // The negative button keeps the flow on the chapter, whose bottom bar is used below to
        // reach Downloads.
        startDownload(content, R.id.btnLow).findViewById(R.id.negativeBtn).performClick();
        runService();
        await(() -> new File(videos(), "11_101_1002.mp4").length() == VIDEO_BYTES, "the finished file");
        AppHost.run(1000);
        Activity downloads = AppHost.click(content, tab(content, 3));
        assertTrue(downloads instanceof DownloadVideoActivity);
        // The failure message lists every text on screen, to show what was there when the count is
        // off.
        assertEquals(StoreTest.texts(downloads.getWindow().getDecorView()).toString(), 1, ((RecyclerView) downloads.findViewById(R.id.videoListRecyclerView)).getChildCount());
        return downloads;
    }

    /** The host runs the download service the app started, listed as running, and gives its intent. */
    private static Intent runService() throws Exception {
        Intent service = nextService();
        // Listed as running before the service is built, so the app already sees it active during
        // the first command.
        running(service);
        Robolectric.buildService(VideoDownloadService.class, service).create().startCommand(0, 1);
        return service;
    }

    private static Intent nextService() {
        Intent service;
        // Skips started services of other classes, or with no component, until one for
        // VideoDownloadService appears. Returns null once the queue runs out, and each call
        // consumes the entries it reads.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && (service.getComponent() == null || !VideoDownloadService.class.getName().equals(service.getComponent().getClassName())));
        return service;
    }

    private static void running(Intent service) {
        // Null empties the list; otherwise the list holds one entry naming the service's
        // component.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        if (service != null) info.service = service.getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(service == null ? List.of() : List.of(info));
    }

    private static void await(BooleanSupplier condition, String what) throws Exception {
        // Checks the condition before running anything, then runs 200 ms of app time per retry.
        // Gives up after 20 s of wall-clock time with "no " plus the description.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); AppHost.run(200)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
        }
    }

    private static boolean shown(RecyclerView list, int id) {
        // Only the first row is checked, and an empty list gives false.
        return list.getChildCount() > 0 && list.getChildAt(0).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View tab(Activity activity, int position) {
        // The tab layout's first child is the strip holding the tab views. Positions 0 to 3 are
        // used here as home, my courses, live classes and downloads.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.bottom_navigation_tabLayout)).getChildAt(0)).getChildAt(position);
    }

    private static File videos() {
        // Finished videos go in .Videos under the app's external files folder, and partial ones go
        // in .VideosPart.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".Videos");
    }

    private static File parts() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".VideosPart");
    }

    private static View find(View view, String text) {
        // A hidden view and its whole subtree are skipped, so only text on visible pages matches.
        // Search is depth-first and the first match wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the CharSequence directly, with no conversion to String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
