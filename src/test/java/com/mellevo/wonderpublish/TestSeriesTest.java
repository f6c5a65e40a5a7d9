package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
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
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/**
 * The test series of the home's Test Series tab and the user's own test series (jobs D7, D8).
 * The shop's register, test and rank buttons come from a list adapter the code lacks; the test
 * presses them through the fragment's button handler, as that adapter would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssignmentsTest.TestsFlavorResources.class, instrumentedPackages = AssignmentsTest.TestsFlavorResources.SANDBOX)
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
        AppHost.signIn("9000000002", "ravi123");
        Activity home = AppHost.start();
        TestFragment shop = openTestSeries(home);

        // a paid test series goes to Razorpay, which reports no payment here
        shop.onTestBtnPressed("Register \u20B9 199", position(shop, "Reasoning Test Series"));
        AppHost.run(2000);
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the payment as Razorpay would report it to the screen
        shop.onPaymentSuccess("pay_test_series_1");
        AppHost.run(3000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reasoning Test Series", String.valueOf(((TextView) done.findViewById(R.id.testTitleTxt)).getText()));
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // now it is recorded as bought
        shop.onTestBtnPressed("Register \u20B9 199", position(shop, "Reasoning Test Series"));
        AppHost.run(2000);
        assertEquals(home.getString(R.string.already_registered), LibraryTest.snackbarText(home));

        // a free book is added without a payment
        shop.onTestBtnPressed("Register", position(shop, "Previous Year Papers"));
        AppHost.run(3000);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertEquals("Previous Year Papers", String.valueOf(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.testTitleTxt)).getText()));

        shop.onTestBtnPressed("Rank", position(shop, "Reasoning Test Series"));
        Intent rank = shadowOf(home).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals("13", rank.getStringExtra("bookId"));
    }

    @Test
    public void signedOutRegisteringAsksToLogIn() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        TestFragment shop = openTestSeries(home);
        shop.onTestBtnPressed("Register \u20B9 199", position(shop, "Reasoning Test Series"));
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
        // nothing in the code places it: the home, its listener, hosts it
        UserTestFragment mine = new UserTestFragment();
        ((FragmentActivity) home).getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        AppHost.run(3000);
        RecyclerView list = mine.getView().findViewById(R.id.booksRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = StoreTest.row(list, "Reasoning Test Series");
        TextView purchased = row.findViewById(R.id.finalPrice);
        assertEquals("Purchased", String.valueOf(purchased.getText()));

        Activity test = AppHost.click(home, purchased);
        assertTrue(test instanceof TestInstructionActivity);
        assertEquals("13", test.getIntent().getStringExtra("bookId"));
        assertEquals("3001", test.getIntent().getStringExtra("quizId"));
    }

    /** Taps the Test Series tab and gives its page once the books are shown. */
    private static TestFragment openTestSeries(Activity home) throws Exception {
        AssignmentsTest.openTab(home, 2, "Test Series");
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (page instanceof TestFragment) {
                return (TestFragment) page;
            }
        }
        throw new AssertionError("no test series page");
    }

    /** The position of the book in the page's list, as its buttons report it. */
    private static int position(TestFragment shop, String title) {
        RecyclerView books = shop.getView().findViewById(R.id.booksRecyclerView);
        return books.getChildAdapterPosition(StoreTest.row(books, title));
    }
}
