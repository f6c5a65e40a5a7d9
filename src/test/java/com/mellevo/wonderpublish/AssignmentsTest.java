/*
 * Drives the home screen's Assignments tab and the Create a Test flow under Robolectric against a
 * local BackendServer, signing in through AppHost and following each activity a tap starts. Before
 * each test the server and the manifest's content providers start, and afterwards the login state
 * is reset and the server stops. Assignment results come from a quiz answer row queued in the
 * local database and sent before home opens. The generator flow walks book, chapters, question
 * type, level and question count to the player.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.database.DatabaseHelper;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.Views.SendPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The Assignments tab and Create a Test (jobs D5, D6). */
@RunWith(RobolectricTestRunner.class)
public class AssignmentsTest {

    /**
     * The local backend for the app's requests, started before each test on port 18093 and stopped
     * after it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        // Starts the content providers, which Robolectric leaves out, before any screen of the app
        // is built.
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Resets the login state after each test so a signed-in user does not carry into the next
        // one.
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void assignmentsShowTheirResultsAndOneOpensInThePlayer() throws Exception {
        // Signing in stores the access token and marks the first run done, so the launcher leads
        // straight to the home screen asserted below.
        AppHost.signIn("9000000001", "asha123");
        // an earlier attempt of the matter quiz, queued and sent as the player does after a test
        JSONArray answers = new JSONArray().put(new JSONObject().put("id", "q1").put("userOption", "2"))
                .put(new JSONObject().put("id", "q2").put("userOption", "1")).put(new JSONObject().put("id", "q3").put("userOption", ""));
        // The row goes into the UpdateWithQuizAnswers table in the same shape the player queues,
        // naming quiz 1003 and its three answers.
        ContentValues row = new ContentValues();
        row.put("quizId", "1003");
        row.put("quizData", new JSONObject().put("quizId", "1003").put("queData", answers).toString());
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("UpdateWithQuizAnswers", null, row);
        db.close();
        // Sends the queued attempt and gives the request two seconds, so the server holds the
        // result before the assignments list is fetched.
        new SendPostRequest(RuntimeEnvironment.getApplication()).execute();
        AppHost.run(2000);

        Activity home = AppHost.start();
        assertTrue(home instanceof WAHomeScreenActivity);
        RecyclerView list = openAssignmentsTab(home);
        // One assignment has been attempted and one has not; rows 0 and 1 must both be laid out
        // without scrolling for findViewByPosition to return them.
        assertEquals(2, list.getAdapter().getItemCount());
        View done = list.getLayoutManager().findViewByPosition(0);
        View pending = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Matter quiz assignment", text(done, R.id.assignmentNameTxt));
        assertEquals("Teacher", text(done, R.id.assignmentDescTxt));
        // 3 questions: one right, one wrong, one skipped
        assertEquals("1 correct out of 3", text(done, R.id.resultTxt));
        // The unattempted assignment has no result, so its result line is hidden rather than left
        // empty.
        assertEquals(View.GONE, pending.findViewById(R.id.resultTxt).getVisibility());

        // SEE RANK of the done one opens the ranks of its quiz, where Asha is
        Activity ranks = AppHost.click(home, done.findViewById(R.id.seeRankTxt));
        assertTrue(ranks instanceof RankActivity);
        // The rank screen is keyed by the quiz id of the queued attempt.
        assertEquals("1003", ranks.getIntent().getStringExtra("resId"));
        AppHost.find(ranks.findViewById(R.id.rankRecyclerView), "Asha Rao");

        // getNextStartedActivity removes the intent it returns, so the rank screen's start was
        // consumed by the previous click and this click reads the player's intent.
        Activity player = AppHost.click(home, pending.findViewById(R.id.attemptBtnLayout));
        assertTrue(player instanceof PracticeActivity);
        assertEquals("4001", player.getIntent().getStringExtra("quizId"));
        // The player receives the assignment's name as its assignmentType extra.
        assertEquals("Paper 2023 assignment", player.getIntent().getStringExtra("assignmentType"));
    }

    @Test
    public void withoutAssignmentsThePageAsksToLogInOrOffersToWrite() throws Exception {
        // Marks only the first run done, without signing in, so the launcher reaches home signed
        // out.
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        openAssignmentsTab(home);
        TextView login = home.findViewById(R.id.loginMsgTxt);
        assertEquals(View.VISIBLE, login.getVisibility());
        // The login message itself takes the click and leads to the login screen.
        assertTrue(AppHost.click(home, login) instanceof NewLoginActivity);

        // Meena is in no batch, so she has no assignments: the page offers to write to support
        AppHost.signIn("9000000003", "meena123");
        // Starting again from the launcher rebuilds home, so the tab loads under the new sign-in.
        home = AppHost.start();
        openAssignmentsTab(home);
        TextView write = home.findViewById(R.id.emptyStateTxt);
        assertEquals(View.VISIBLE, write.getVisibility());
        // Once signed in, the empty-state text takes the place of the login message.
        assertEquals(View.GONE, home.findViewById(R.id.loginMsgTxt).getVisibility());
        write.performClick();
        // The click starts a chooser, and its wrapped EXTRA_INTENT carries the mail intent.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address is the scheme-specific part of the data URI and must equal the
        // support_email string.
        assertEquals(home.getString(R.string.support_email), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void createATestTakesBookChapterTypeLevelAndCountAndOpensThePlayer() throws Exception {
        Activity home = openGeneratorAtMatterAndHeat();
        // Living World is ticked alongside Matter and Heat, so the test draws from both chapters.
        AppHost.click(home, StoreTest.row(home.findViewById(R.id.testgenchapterlist), "Living World").findViewById(R.id.testgenchapteritem));
        // Moving on from the chapter page asks for the chosen chapters' question types.
        AppHost.click(home, home.findViewById(R.id.testgenchaptersnext));
        // the chapters have four types of questions, none chosen yet; the one picked brings its levels
        RecyclerView choices = home.findViewById(R.id.testgenMCQlist);
        // No type starts checked; the level rows appear in the same list only after a type is
        // picked.
        for (String type : new String[]{"Multiple Choice Questions", "QA", "Fill in the blanks", "Match the answers"}) {
            assertFalse(((CompoundButton) StoreTest.row(choices, type).findViewById(R.id.mcqRadioBtn)).isChecked());
        }
        AppHost.click(home, StoreTest.row(choices, "Multiple Choice Questions").findViewById(R.id.testgenmcqitem));
        // Easy is one of the levels that the chosen type brought into the list.
        AppHost.click(home, StoreTest.row(choices, "Easy").findViewById(R.id.testgenmcqitem));
        AppHost.click(home, home.findViewById(R.id.testgenMCQnext));
        // the matter quiz has two easy questions
        assertEquals("2", String.valueOf(((TextView) home.findViewById(R.id.totalQuestionsTxt)).getText()));
        ((TextView) home.findViewById(R.id.quNumEditText)).setText("2");

        // Asking for 2 of the 2 available questions and pressing next builds the test and opens
        // the player.
        Activity player = AppHost.click(home, home.findViewById(R.id.testgenNumqsnext));
        assertTrue(player instanceof PracticeActivity);
        // A generated test reaches the player as a testGen flag plus its question array serialised
        // as a string in testGenData.
        assertEquals("testGen", player.getIntent().getStringExtra("testGen"));
        JSONArray questions = new JSONArray(player.getIntent().getStringExtra("testGenData"));
        assertEquals(2, questions.length());
        assertEquals("q1", questions.getJSONObject(0).getString("id"));
    }

    @Test
    public void aTestGeneratorClosedBeforeTheQuestionTypesArriveStaysClosed() throws Exception {
        Activity home = openGeneratorAtMatterAndHeat();
        // the user goes back while the chapter's question types are on their way
        home.findViewById(R.id.testgenchaptersnext).performClick();
        home.onBackPressed();
        AppHost.run(2000);
        // A visible bottom tab bar shows that home is back in front; the late reply must not bring
        // the generator over it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_navigation_tabLayout).getVisibility());
    }

    @Test
    public void createATestIsRefusedSignedOutOrOffline() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        // Signed out, the Create a Test tab at position 5 shows a toast instead of the generator.
        openTab(home, 5, "Create a Test");
        assertEquals("Please log in to access Test Generator.", ShadowToast.getTextOfLatestToast());

        AppHost.signIn("9000000001", "asha123");
        home = AppHost.start();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline while signed in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openTab(home, 5, "Create a Test");
        assertEquals("Please connect to internet to access Test Generator", ShadowToast.getTextOfLatestToast());
        // Offline, the generator's pager is given no adapter, so none of its pages are built.
        assertNull(((ViewPager) home.findViewById(R.id.testgencontainer)).getAdapter());
    }

    /** Signs Asha in, opens Create a Test, picks Basic Science Notes and ticks its chapter Matter and Heat. */
    private static Activity openGeneratorAtMatterAndHeat() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        openTab(home, 5, "Create a Test");
        StoreTest.tap(home, home.findViewById(R.id.testgenbooklist), "Basic Science Notes");
        AppHost.click(home, home.findViewById(R.id.testgenbooksnext));
        AppHost.click(home, StoreTest.row(home.findViewById(R.id.testgenchapterlist), "Matter and Heat").findViewById(R.id.testgenchapteritem));
        return home;
    }

    /** Taps the Assignments tab (the second) and gives its list. */
    private static RecyclerView openAssignmentsTab(Activity home) throws Exception {
        // Position 1 must carry the title Assignments; openTab asserts this before tapping.
        openTab(home, 1, "Assignments");
        return home.findViewById(R.id.assignmentRecyclerView);
    }

    /** Scrolls the home's tab bar to the tab at the position, which shows the title, and taps it. */
    static void openTab(Activity home, int position, String title) throws Exception {
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        // The title is checked first, so a reordered tab bar fails here with a clear message
        // instead of tapping the wrong tab.
        assertEquals(title, String.valueOf(tabs.getTabAt(position).getText()));
        // The TabLayout's first child is the strip that holds one view per tab, in tab order.
        View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
        // Scrolls the bar to the tab's left edge so the tab is in sight, as a user would before
        // tapping.
        tabs.scrollTo(tab.getLeft(), 0);
        tab.performClick();
        // Three seconds lets the tab's page load its data from the server.
        AppHost.run(3000);
    }

    private static String text(View row, int id) {
        // String.valueOf turns the CharSequence into a String, so assertEquals compares plain
        // text.
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
