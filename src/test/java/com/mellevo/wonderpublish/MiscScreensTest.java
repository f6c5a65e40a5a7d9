/*
 * Tests of screens outside the main flows: course selection, the terms page, the crash screen and
 * the crash relaunch, sharing text into the app, and the update prompt. Each starts the
 * BackendServer and the providers, and tearDown clears the access token before stopping the
 * server. Paths where the app ends its process run inside withProcessExitRefused, which installs a
 * SecurityManager that turns exit into an exception and then restores the previous manager. get
 * calls the server with the signed-in user's token, so results can be checked against what the
 * server saved. Preferences and the user database persist between tests of a run, so some tests
 * reset them first.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Activity.CourseSelectionActivity;
import com.mellevo.wonderpublish.Views.Activity.CustomErrorActivity;
import com.mellevo.wonderpublish.Views.Activity.ForceUpdateActivity;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.Activity.ShareToActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Activity.WonderTermsAndCondition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import stubserver.BackendServer;

/** Course preferences, terms, the crash screen, share into the app and the update prompt (jobs B8, I6, K1, K2). */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void coursePreferencesAreSavedAndReturned() throws Exception {
        // Kavya has chosen no course: home sends her to the course selection when she starts the app.
        AppHost.signIn("9000000004", "kavya123");
        // Clears the stored level and course, so the start goes to course selection instead of
        // home.
        forgetCourseChoice();
        Activity selection = AppHost.start();
        assertTrue(selection instanceof CourseSelectionActivity);
        ListView levels = selection.findViewById(R.id.levelListView);
        // Picks the first level in the list; the position and id passed are both zero.
        levels.performItemClick(levels.getChildAt(0), 0, 0);
        AppHost.run(2000);
        selection.findViewById(R.id.mainDoneBtn).performClick();
        // Done before a course is chosen leaves the screen open.
        assertFalse("leaving without a course is refused", selection.isFinishing());

        RecyclerView syllabuses = selection.findViewById(R.id.allCoursesRecyclerView);
        assertEquals("SSC", ((TextView) syllabuses.getChildAt(0).findViewById(R.id.all_course_title)).getText().toString());
        // The second syllabus opens its details, which show Banking as the syllabus name.
        NotificationsTest.tap(syllabuses, 1);
        assertEquals("Banking", ((TextView) selection.findViewById(R.id.detailSyllabusTxt)).getText().toString());
        // The first course of that syllabus is chosen before Done is pressed.
        NotificationsTest.tap(selection.findViewById(R.id.detailCoursesRecyclerView), 0);
        selection.findViewById(R.id.detailDoneBtn).performClick();

        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        // The chosen courses come back as a JSON array in the result intent.
        JSONArray added = new JSONArray(shadowOf(selection).getResultIntent().getStringExtra("addedCourses"));
        assertEquals("503", added.getJSONObject(0).getString("gradeId"));
        // The server's copy of the preferences confirms that the choice was saved, not only
        // returned.
        JSONArray saved = new JSONObject(get("api/getUserPreferences")).getJSONArray("userPreferences");
        assertEquals("Bank PO", saved.getJSONObject(0).getString("grade"));
    }

    @Test
    public void termsScreenShowsThePrivacyPolicy() throws Exception {
        String policy = "http://localhost:18093/local.com/privacy";
        Activity terms = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), WonderTermsAndCondition.class)
                .putExtra("privacypolicybool", true).putExtra("privacypolicy", policy));
        assertEquals("Privacy Policy", ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle().toString());
        // The WebView's last loaded URL must be exactly the URL passed in the extra.
        assertEquals(policy, shadowOf((WebView) terms.findViewById(R.id.mWebView)).getLastLoadedUrl());
    }

    @Test
    public void crashScreenRestartsTheApp() throws Exception {
        // The screen as CustomActivityOnCrash starts it after a crash.
        Intent afterCrash = new Intent(RuntimeEnvironment.getApplication(), CustomErrorActivity.class)
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", CustomActivityOnCrash.getConfig())
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "java.lang.IllegalStateException: boom");
        // The activity is built directly because it must stay in hand for checking whether it is
        // finishing and what it starts.
        Activity screen = Robolectric.buildActivity(CustomErrorActivity.class, afterCrash).setup().get();
        // Restart ends the process after starting the splash, so the exit is refused to let the
        // test continue.
        withProcessExitRefused(() -> screen.findViewById(R.id.restartbtn).performClick());
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewSplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void anUncaughtExceptionRelaunchesHomeWithAMessage() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        withProcessExitRefused(() -> {
            Thread crashing = new Thread(() -> {
                // An exception thrown on a new thread reaches the default uncaught-exception
                // handler rather than the test.
                throw new IllegalStateException("boom");
            });
            crashing.start();
            // join waits for the thread to finish, so the handler has run before the relaunch is
            // checked.
            crashing.join();
        });
        // The relaunch is started from the application, not from an activity.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WAHomeScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(AppHost.follow(relaunch) instanceof WAHomeScreenActivity);
        assertTrue(ShadowToast.showedToast("Something went wrong! Please try again."));
    }

    @Test
    public void textSharedIntoTheAppIsAddedToAChapter() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // As on a device whose stored library is this user's (the tests of a run share the app's database).
        WonderDataSource db = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        db.openDatabase();
        db.clearUserBooks();
        String article = "http://localhost/web/article.html";
        // The shared link goes to the splash as ACTION_SEND text, which hands it on to the share
        // screen.
        Activity share = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), NewSplashScreen.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, article));
        assertTrue(share instanceof ShareToActivity);
        RecyclerView books = share.findViewById(R.id.libraryrecyclerlist);
        View book = null;
        // The loop keeps the last matching row; if no row shows the book, book stays null and the
        // click below fails.
        for (int i = 0; i < books.getChildCount(); i++) {
            if (ProfileTest.showsText(books.getChildAt(i), "Basic Science Notes")) {
                book = books.getChildAt(i);
            }
        }

        Activity chapters = AppHost.click(share, book.findViewById(R.id.librarybookitemframe));
        assertTrue(chapters instanceof ChaptersListActivity);
        // Tapping the first chapter asks for confirmation, and the positive button adds the link
        // to that chapter.
        NotificationsTest.tap(chapters.findViewById(R.id.chaptersListRecyclerView), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(3000);
        assertEquals(BookContentActivity.class.getName(), shadowOf(chapters).getNextStartedActivity().getComponent().getClassName());
        // The chapter's details on the server now hold the shared URL.
        assertTrue(get("api/chapterDetails?topicId=101").contains(article));
    }

    @Test
    public void aShareFromTheAppItselfIsRefused() throws Exception {
        // A share whose subject is the app's own name is refused with a toast, and the splash
        // finishes.
        Activity splash = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), NewSplashScreen.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Winners")
                .putExtra(Intent.EXTRA_TEXT, "http://localhost/web/article.html"));
        assertTrue(splash instanceof NewSplashScreen);
        assertTrue(splash.isFinishing());
        assertEquals("URL not valid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateSendsTheUserToTheStore() throws Exception {
        // As the splash's version check keeps a newer version of the stand-in (that check has no caller).
        PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication())
                .setAppVersion("{\"appVersion\":\"1.6.0\",\"details\":\"<b>Faster tests</b>\",\"forceUpdate\":\"true\"}");
        Activity update = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ForceUpdateActivity.class));
        // The details are shown as text without their HTML tags.
        assertEquals("Faster tests", ((TextView) update.findViewById(R.id.htmlTxt)).getText().toString());
        // A forced update hides the Not now button.
        assertEquals(View.GONE, update.findViewById(R.id.notNowBtnFrameLayout).getVisibility());
        update.findViewById(R.id.updateNowBtnFrameLayout).performClick();
        assertEquals("market://details?id=com.mellevo.winners", shadowOf(update).getNextStartedActivity().getDataString());
        update.onBackPressed();
        // Back does not close a forced update.
        assertFalse(update.isFinishing());
    }

    @Test
    public void anOptionalUpdateCanBeDeclined() throws Exception {
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication());
        // An empty forceUpdate makes the update optional, so Not now is offered.
        prefs.setAppVersion("{\"appVersion\":\"1.6.0\",\"details\":\"Faster tests\",\"forceUpdate\":\"\"}");
        Activity update = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ForceUpdateActivity.class));
        update.findViewById(R.id.notNowBtnFrameLayout).performClick();
        assertTrue(update.isFinishing());
        // Declining saves the offered version and clears the pending version JSON.
        assertEquals("1.6.0", prefs.getPlayStoreVersion());
        assertEquals("", prefs.getAppVersion());
    }

    /** As for a user who has not chosen a level or a course on this device yet. */
    static void forgetCourseChoice() {
        Mellevo.getInstance().getLibraryDb().setUserSelectedLevel("");
        Mellevo.getInstance().getLibraryDb().setUserSelectedCourse("");
    }

    /**
     * A step that may throw checked exceptions, which Runnable does not allow.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the process's exit refused, so the test's own process lives on. */
    private static void withProcessExitRefused(Step step) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // Every other permission check passes, so only process exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status goes into the exception message.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
        } catch (SecurityException exited) {
            // the app ended its process here
        } finally {
            // The previous manager is restored even when the step fails, so later tests run with
            // process exit allowed as before.
            System.setSecurityManager(previous);
        }
    }

    /** A request of the signed-in user to the stand-in. */
    private static String get(String path) throws Exception {
        // Adds siteId with ? or &, so "api/chapterDetails?topicId=101" becomes
        // ".../api/chapterDetails?topicId=101&siteId=21".
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18093/local.com/" + path
                + (path.contains("?") ? "&" : "?") + "siteId=21").openConnection();
        // The token is read from the app's preferences, so it belongs to whoever is signed in at
        // that moment.
        connection.setRequestProperty("X-Auth-Token", PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication()).getAccessToken());
        try (InputStream in = connection.getInputStream()) {
            // The whole response body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
