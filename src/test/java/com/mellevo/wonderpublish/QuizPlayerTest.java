/*
 * Drives the app's quiz screens end to end under Robolectric, against a BackendServer started on
 * port 18093 for each test. The tests open a quiz from My Courses or a deep link, submit answers
 * through the page's JavaScript interface, queue results while offline, gate a scheduled test by
 * its time window, show ranks and page through the quiz list. setUp gives each test the same clean
 * state: a fresh server, cleared preferences and no handed-over quiz. tearDown signs out, drops
 * any deep link and stops the server, so no test depends on another's order. Results are checked
 * on both sides: queued() counts rows waiting in the local UpdateWithQuizAnswers table, and
 * score() asks the server through TestRankFetcher what it recorded.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.TestRankFetcher;
import com.android.wslibrary.database.DatabaseHelper;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.FacebookSdk;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.messaging.RemoteMessage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Activity.VideoExplainationDialogActivity;
import com.mellevo.wonderpublish.callbacks.QuizJsInterface;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import stubserver.BackendServer;

/** Quizzes: the player and its results, scheduled tests and their instructions, ranks, the quiz list. */
@RunWith(RobolectricTestRunner.class)
public class QuizPlayerTest {

    /**
     * Deep-link query for resource 3001 of book 13, chapter 301. It opens the test's instruction
     * screen first, not the player, as scheduledTestStartsOnlyInsideItsTimeWindow shows.
     */
    private static final String MOCK_TEST = "bookId=13&chapterId=301&resId=3001&resType=Multiple%20Choice%20Questions";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The same port appears in the video address asserted by the rank test, so changing it
        // means changing that expectation too.
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // the quiz a book screen handed over last: a closing book screen clears it, which the tests' screens never do
        BookContentActivity.quizJsonData = null;
        // signed out as after a logout (which finds the database open), so no quiz counts as seen: a seen one is a re-attempt, which is not sent
        new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB").openDatabase();
        // Wipes sign-in, deep link and other stored preferences left by an earlier test.
        PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication()).clearAll();
        // each test is a fresh start of the app, as on a device; the Facebook SDK, through whose context the quiz queue is written,
        // would keep the first test's application
        Field context = FacebookSdk.class.getDeclaredField("applicationContext");
        // The field is written by reflection, so setAccessible is needed whatever its access
        // modifier.
        context.setAccessible(true);
        // The field is static, hence the null receiver.
        context.set(null, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Without this, a deep link stored by one test would route the next test's AppHost.start.
        WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void chapterQuizAnsweredAndSubmittedIsScoredAndPosted() throws Exception {
        ProfileTest.signInWithDetails("9000000001", "asha123");
        Activity practice = openMatterQuiz();
        assertTrue(practice instanceof PracticeActivity);
        assertTrue(page(practice).contains("At sea level water boils at") && page(practice).contains("Heat flows from"));

        // right, wrong, skipped
        submit(practice, "[{\"id\":\"q1\",\"userOption\":\"2\"},{\"id\":\"q2\",\"userOption\":\"1\"},{\"id\":\"q3\",\"userOption\":\"\"}]", 1, 1, 1);
        // The result was sent at once, so nothing waits in the queue.
        assertEquals(0, queued());
        // submit passes the correct count as the score, so one right answer out of three is
        // recorded as "1" for resource 1003 of book 11.
        assertEquals("1", score("11", "1003"));
    }

    @Test
    public void offlineTheResultIsQueuedAndHomeSendsItWhenItStarts() throws Exception {
        ProfileTest.signInWithDetails("9000000001", "asha123");
        Activity practice = openMatterQuiz();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in this test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app treats itself as offline, so the result goes to the local
        // queue instead of the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(practice, "[{\"id\":\"q1\",\"userOption\":\"2\"},{\"id\":\"q2\",\"userOption\":\"3\"},{\"id\":\"q3\",\"userOption\":\"2\"}]", 3, 0, 0);
        assertEquals(1, queued());
        // optString gives "" because the server has no attempt to report yet.
        assertEquals("", score("11", "1003"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Starting the app again with the network back is what sends the queued row, which empties
        // the queue and records the score of 3.
        AppHost.start();
        assertEquals(0, queued());
        assertEquals("3", score("11", "1003"));
    }

    @Test
    public void aLinkedQuizOfAnUnownedBookLeadsToTheBooksDetailsToBuy() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Book 12 is not among this user's books, yet its linked quiz still opens in the player.
        Activity practice = DeepLinkTest.open("bookId=12&chapterId=201&resId=2002&resType=Multiple%20Choice%20Questions");
        assertTrue(practice instanceof PracticeActivity);
        assertTrue(page(practice).contains("The longest river of India is the"));

        // Back raises a dialog; its positive button leads to the book's store page instead of
        // closing the quiz.
        practice.onBackPressed();
        Activity details = AppHost.click(practice, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(details instanceof ShopBookDetailsActivity);
        assertEquals("General Knowledge Guide", text(details, R.id.bookDetailsTitleTxt));
        // The action reads Buy Now because the book is not owned.
        assertEquals("Buy Now", text(details, R.id.bookDetailsActionBtn));
    }

    @Test
    public void scheduledTestStartsOnlyInsideItsTimeWindow() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity instructions = DeepLinkTest.open(MOCK_TEST);
        assertTrue(instructions instanceof TestInstructionActivity);
        assertEquals("Questions: 2", text(instructions, R.id.instructionQuestionsTxt));
        // Starting from the instructions opens the player, whose page carries the test's end date
        // as a script variable.
        Activity test = AppHost.click(instructions, instructions.findViewById(R.id.startTestBtn));
        assertTrue(test instanceof PracticeActivity);
        assertTrue(page(test).contains("Next in series 2, 4, 8, 16") && page(test).contains("var testEndDate='2035-12-31 23:59:59'"));

        // Each row holds a start, an end and the expected refusal; the first window lies in the
        // future and the second in the past, relative to when the test runs.
        String[][] windows = {{"2034-06-01T10:00:00Z", "2034-06-01T11:00:00Z", "Test has not started yet"},
                {"2024-01-01T00:00:00Z", "2024-01-02T00:00:00Z", "Test has expired"}};
        for (String[] window : windows) {
            // The instruction screen is launched directly with a jsonData holding only the window,
            // so no server data is involved.
            Activity closed = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), TestInstructionActivity.class)
                    .putExtra("jsonData", "{\"testStartDate\":\"" + window[0] + "\",\"testEndDate\":\"" + window[1] + "\"}").putExtra("quizId", "3001"));
            // click returning the same activity means no new screen was started.
            assertEquals(closed, AppHost.click(closed, closed.findViewById(R.id.startTestBtn)));
            assertEquals(window[2], text(closed, com.google.android.material.R.id.snackbar_text));
        }
    }

    @Test
    public void rankShowsTheUsersRankScoreAndAnswersAndThePublicList() throws Exception {
        ProfileTest.signInWithDetails("9000000001", "asha123");
        Activity instructions = DeepLinkTest.open(MOCK_TEST);
        Activity test = AppHost.click(instructions, instructions.findViewById(R.id.startTestBtn));
        // q9 right and q10 wrong, none skipped, so the score is 1.
        submit(test, "[{\"id\":\"q9\",\"userOption\":\"3\"},{\"id\":\"q10\",\"userOption\":\"1\"}]", 1, 1, 0);

        Activity rank = showRank();
        assertTrue(rank instanceof RankActivity);
        // The only attempter ranks first.
        assertEquals("1", text(rank, R.id.rankTxt));
        assertEquals("1", text(rank, R.id.scoreTxt));
        assertEquals("ATTEMPTED BY 1 STUDENTS", text(rank, R.id.attemptedTxt));
        AppHost.find(rank.findViewById(R.id.rankRecyclerView), "Asha Rao");
        AppHost.click(rank, rank.findViewById(R.id.showAnalysisFrameBtn));
        WebView review = rank.findViewById(R.id.scoreWebView);
        assertEquals(View.VISIBLE, review.getVisibility());
        // The review page is loaded in results mode with the answers exactly as they were
        // submitted.
        assertTrue(shadowOf(review).getLastLoadDataWithBaseURL().data.contains("setResultsMode([{\"id\":\"q9\",\"userOption\":\"3\"}"));
        // the review links the video explanation of a question that has one
        Activity clip = new WebPage(review).click(rank, "Next in series 2, 4, 8, 16", "Video explanation");
        assertTrue(clip instanceof VideoExplainationDialogActivity);
        // The clip's address is served by the local server, hence its port.
        assertTrue(((PlayerView) clip.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem().playbackProperties.uri.toString()
                .startsWith("http://localhost:18093/local.com/video/greetings01-"));

        // signed out: the list alone
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        // Signed out, the public list still shows, but the user's own rank row is hidden.
        rank = showRank();
        AppHost.find(rank.findViewById(R.id.rankRecyclerView), "Asha Rao");
        assertEquals(View.GONE, rank.findViewById(R.id.userRankLayout).getVisibility());

        // signed in without an attempt
        ProfileTest.signInWithDetails("9000000002", "ravi123");
        rank = showRank();
        // A signed-in user without an attempt gets a message instead of a rank.
        assertEquals("You did not attempt this test.", text(rank, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void quizListShowsTenAPageMarksNewOnesAndOpensAQuiz() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // the server marks a quiz new, by push
        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "resourceUpdated").addData("resType", "quiz").addData("resId", "8005").build());
        Activity home = AppHost.start();
        Activity quizzes = AppHost.click(home, home.findViewById(R.id.quiz_layout_wa));
        RecyclerView list = quizzes.findViewById(R.id.quizRecyclerViewWA);
        // The first page holds ten quizzes.
        assertEquals(10, list.getAdapter().getItemCount());
        TextView label = StoreTest.row(list, "Daily quiz").findViewById(R.id.resLabelTxt);
        assertEquals("NEW", label.getText().toString());
        assertEquals(View.GONE, StoreTest.row(list, "Weekly quiz 10").findViewById(R.id.resLabelTxt).getVisibility());
        // Scrolling far past the end asks for the next page, which run(2000) lets arrive; it adds
        // one more quiz.
        list.scrollBy(0, 10000);
        AppHost.run(2000);
        assertEquals(11, list.getAdapter().getItemCount());

        // Back to the top so that the Daily quiz row is bound again and can be tapped.
        list.scrollToPosition(0);
        AppHost.run(500);
        Activity practice = StoreTest.tap(quizzes, list, "Daily quiz");
        assertTrue(practice instanceof PracticeActivity);
        assertTrue(page(practice).contains("The capital of India is"));
        // Opening the quiz clears its NEW label.
        assertEquals(View.GONE, StoreTest.row(list, "Daily quiz").findViewById(R.id.resLabelTxt).getVisibility());
    }

    /** Opens Matter quiz of Basic Science Notes from My Courses, as the user does. */
    private static Activity openMatterQuiz() throws Exception {
        Activity home = AppHost.start();
        Activity chapters = StoreTest.tap(home, (RecyclerView) StoreTest.myCourses(home), "Basic Science Notes");
        Activity content = StoreTest.tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Matter and Heat");
        // The content screen's pager is scrolled until PRACTICE NOW appears, then that button is
        // clicked.
        return AppHost.click(content, AppHost.scrollTo(content.findViewById(R.id.booksectionviewpager), "PRACTICE NOW"));
    }

    /** Opens the ranks of Mock test 1 from its chapter in the store's view of Reasoning Test Series. */
    private static Activity showRank() throws Exception {
        // Opens the chapter list as the store does, with shop view set and the book's id and name
        // as extras.
        Activity chapters = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ChaptersListActivity.class)
                .putExtra("shop view", true).putExtra("book id", "13").putExtra("bookName", "Reasoning Test Series"));
        Activity content = StoreTest.tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Mock Test 1");
        // find, unlike scrollTo in openMatterQuiz, expects SHOW RANK to be reachable without
        // scrolling.
        return AppHost.click(content, AppHost.find(content.findViewById(R.id.booksectionviewpager), "SHOW RANK"));
    }

    /** The page's script submits the answers as it does on its Submit button (see QuizTemplateRepository). */
    private static void submit(Activity practice, String answers, int correct, int wrong, int skipped) throws Exception {
        // Takes the object the activity registered on its WebView under the name JSInterface, the
        // one the page's script calls.
        QuizJsInterface page = (QuizJsInterface) shadowOf((WebView) practice.findViewById(R.id.qawebview)).getJavascriptInterface("JSInterface");
        // The calls keep the page's order: loader, send, then mark attempted.
        page.showSubmitLoader();
        // The total is the sum of the three counts, and the last argument repeats the correct
        // count as the score.
        page.sendToServer(answers, correct, wrong, skipped, correct + wrong + skipped, 40, correct);
        page.quizAttempted(true);
        // Lets the request to the server complete before the caller checks.
        AppHost.run(3000);
    }

    private static String page(Activity practice) {
        return shadowOf((WebView) practice.findViewById(R.id.qawebview)).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The results waiting in the queue. */
    private static int queued() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // count(*) always yields one row, so moveToFirst always lands on a value.
        Cursor rows = db.rawQuery("select count(*) from UpdateWithQuizAnswers", null);
        rows.moveToFirst();
        int count = rows.getInt(0);
        rows.close();
        // The cursor and database are closed so that later opens by the app or by the test find
        // nothing left open.
        db.close();
        return count;
    }

    /** The signed-in user's score of the quiz as the stand-in records it ("" before an attempt). */
    private static String score(String bookId, String resId) throws Exception {
        // Map.of is immutable, so its entries are copied into a HashMap to pass to
        // fetchUserTestRank.
        HashMap<String, String> params = new HashMap<>(Map.of("bookId", bookId, "resId", resId));
        // ProfileTest.await turns the listener callback into a result; optString returns "" when
        // userScore is absent.
        return ProfileTest.await(listener -> new TestRankFetcher().fetchUserTestRank(params, listener)).optString("userScore");
    }
}
