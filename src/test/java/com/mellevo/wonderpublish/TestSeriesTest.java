package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.BookPurchaser;
import com.android.wslibrary.listeners.ResultListener;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WAMyCourses;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** The test series of the home's Test Series tab and the user's own test series in My Courses (jobs D7, D8). */
@RunWith(RobolectricTestRunner.class)
public class TestSeriesTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // set by the screen after a purchase, for the next home start
        WonderPublishApplication.isInitialized = false;
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void testSeriesIsPaidForOrAddedFreeAndShowsItsRanks() throws Exception {
        AppHost.signIn("9000000003", "meena123");
        Activity home = AppHost.start();
        // My Courses holds no test series yet
        AssignmentsTest.openTab(home, 6, "My Courses");
        assertFalse(myTestSeries(home).isShown());
        TestFragment shop = openTestSeries(home);

        // a paid test series goes to Razorpay, which reports no payment here
        press(shop, "Reasoning Test Series", "Register \u20B9 199");
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the payment as Checkout reports it: to the activity it was opened on, when that is its listener
        assertTrue(home instanceof PaymentResultListener);
        ((PaymentResultListener) home).onPaymentSuccess("pay_test_series_1");
        AppHost.run(3000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reasoning Test Series", String.valueOf(((TextView) done.findViewById(R.id.testTitleTxt)).getText()));
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // now it is recorded as bought
        press(shop, "Reasoning Test Series", "Register \u20B9 199");
        assertEquals(home.getString(R.string.already_registered), LibraryTest.snackbarText(home));
        // in the same start My Courses shows it, and the page then offers its test
        AssignmentsTest.openTab(home, 6, "My Courses");
        assertTrue(myTestSeries(home).isShown());
        StoreTest.row(myTestSeries(home), "Reasoning Test Series");
        shop = openTestSeries(home);
        press(shop, "Reasoning Test Series", "Test");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(3000);
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(TestInstructionActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("13", test.getStringExtra("bookId"));

        // a free book is added without a payment
        press(shop, "Previous Year Papers", "Register");
        AppHost.run(1000);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertEquals("Previous Year Papers", String.valueOf(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.testTitleTxt)).getText()));

        press(shop, "Reasoning Test Series", "Rank");
        Intent rank = shadowOf(home).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals("13", rank.getStringExtra("bookId"));

        // a later start offers its test at once
        RecyclerView books = openTestSeries(AppHost.start()).getView().findViewById(R.id.booksRecyclerView);
        AppHost.find(StoreTest.row(books, "Reasoning Test Series"), "Test");
    }

    @Test
    public void signedOutRegisteringAsksToLogIn() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        press(openTestSeries(home), "Reasoning Test Series", "Register \u20B9 199");
        assertEquals(NewLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownTestSeriesOpensItsTest() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        // bought earlier: the purchase as the shop reports it after a payment
        JSONObject[] bought = new JSONObject[1];
        new BookPurchaser().confirmPurchase("13", "null", "199", "INR", "pay_test_series_2", "book", "mobile", new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                bought[0] = response;
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                bought[0] = new JSONObject();
            }
        });
        for (int i = 0; i < 50 && bought[0] == null; i++) {
            AppHost.run(200);
        }
        assertEquals("OK", bought[0].optString("status"));

        Activity home = AppHost.start();
        // My Courses shows the user's test series under the books
        AssignmentsTest.openTab(home, 6, "My Courses");
        RecyclerView list = myTestSeries(home);
        assertTrue(list.isShown());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = StoreTest.row(list, "Reasoning Test Series");
        assertEquals("Purchased", String.valueOf(((TextView) row.findViewById(R.id.finalPrice)).getText()));

        Activity test = AppHost.click(home, AppHost.find(row, "Test"));
        assertTrue(test instanceof TestInstructionActivity);
        assertEquals("13", test.getIntent().getStringExtra("bookId"));
        assertEquals("3001", test.getIntent().getStringExtra("quizId"));
    }

    /** My Courses' list of the user's test series. */
    private static RecyclerView myTestSeries(Activity home) {
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (page instanceof WAMyCourses) {
                return page.getView().findViewById(R.id.booksRecyclerView);
            }
        }
        throw new AssertionError("no My Courses page");
    }

    /** Taps the Test Series tab and gives its page once the books are shown. */
    private static TestFragment openTestSeries(Activity home) throws Exception {
        AssignmentsTest.openTab(home, 4, "Test Series");
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (page instanceof TestFragment) {
                return (TestFragment) page;
            }
        }
        throw new AssertionError("no test series page");
    }

    /** Presses the button of the book's row in the page's list. */
    private static void press(TestFragment shop, String title, String button) throws Exception {
        RecyclerView books = shop.getView().findViewById(R.id.booksRecyclerView);
        AppHost.find(StoreTest.row(books, title), button).performClick();
        AppHost.run(2000);
    }
}
