package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.DatabaseHelper;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubserver.BackendServer;

/** The Assignments tab of a flavor that has it (job D5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssignmentsTest.TestsFlavorResources.class, instrumentedPackages = AssignmentsTest.TestsFlavorResources.SANDBOX)
public class AssignmentsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void assignmentsShowTheirResultsAndOneOpensInThePlayer() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // an earlier attempt of the matter quiz, queued and sent as the player does after a test
        JSONArray answers = new JSONArray().put(new JSONObject().put("id", "q1").put("userOption", "2"))
                .put(new JSONObject().put("id", "q2").put("userOption", "1")).put(new JSONObject().put("id", "q3").put("userOption", ""));
        ContentValues row = new ContentValues();
        row.put("quizId", "1003");
        row.put("quizData", new JSONObject().put("quizId", "1003").put("queData", answers).toString());
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("UpdateWithQuizAnswers", null, row);
        db.close();
        new SendPostRequest(RuntimeEnvironment.getApplication()).execute();
        AppHost.run(2000);

        Activity home = AppHost.start();
        assertTrue(home instanceof WAHomeScreenActivity);
        RecyclerView list = openAssignmentsTab(home);
        assertEquals(2, list.getAdapter().getItemCount());
        View done = list.getLayoutManager().findViewByPosition(0);
        View pending = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Matter quiz assignment", text(done, R.id.assignmentNameTxt));
        assertEquals("Teacher", text(done, R.id.assignmentDescTxt));
        // 3 questions: one right, one wrong, one skipped
        assertEquals("1 correct out of 3", text(done, R.id.resultTxt));
        assertEquals(View.GONE, pending.findViewById(R.id.resultTxt).getVisibility());

        Activity player = AppHost.click(home, pending.findViewById(R.id.attemptBtnLayout));
        assertTrue(player instanceof PracticeActivity);
        assertEquals("4001", player.getIntent().getStringExtra("quizId"));
        assertEquals("Paper 2023 assignment", player.getIntent().getStringExtra("assignmentType"));
    }

    @Test
    public void signedOutAssignmentsAskToLogIn() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        openAssignmentsTab(home);
        TextView login = home.findViewById(R.id.loginMsgTxt);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertTrue(AppHost.click(home, login) instanceof NewLoginActivity);
    }

    /** Taps the Assignments tab (the second) and gives its list. */
    private static RecyclerView openAssignmentsTab(Activity home) throws Exception {
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        assertEquals("Assignments", String.valueOf(tabs.getTabAt(1).getText()));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        AppHost.run(3000);
        return home.findViewById(R.id.assignmentRecyclerView);
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    /**
     * A build flavor with the Assignments, Test Series and Create a Test tabs. Its tests run in a
     * sandbox of their own (SANDBOX names no real package): the app's statics keep the resources of
     * the first test of a sandbox, and those carry the shadow of that test.
     */
    @Implements(Resources.class)
    public static class TestsFlavorResources extends ShadowResources {
        static final String SANDBOX = "tests.flavor";

        @RealObject
        private Resources realResources;

        @Implementation
        protected CharSequence getText(int id) {
            return id == R.string.tab_string ? "Home,Assignments,Test Series,Create a Test,My Courses"
                    : reflector(ResourcesReflector.class, realResources).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            CharSequence getText(int id);
        }
    }
}
