/*
 * Tests of the live classes: the class store on the home's tab, buying a class, and the classes
 * screen that lists them. The test opens the tab, captures the classes-screen intent it starts,
 * and reuses that intent to open the screen before and after the purchase. The purchase is
 * completed by calling the details screen's payment-success callback directly, and then the
 * screen's sections, their order and which rows open the player are checked. tearDown clears the
 * stored access token instead of signing out. The helper row lays the whole list out before
 * searching it.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Fragment.LiveClassesFragment;
import com.mellevo.wonderpublish.Views.Fragment.WALiveClasses;
import com.razorpay.PaymentResultListener;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** The live classes: the store of classes on the home's tab, its purchase, and the classes screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassesTest {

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
    public void boughtClassesAreSortedByServerTimeAndOpen() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(7).performClick();
        AppHost.run(3000);
        // The intent is only captured here; it is followed twice later, so the screen is built
        // fresh before and after the purchase.
        Intent classesIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveVideosActivity.class.getName(), classesIntent.getComponent().getClassName());

        // the store of classes on the tab: a class opens its details; the payment Razorpay would report is handed to the screen
        LiveClassesFragment store = (LiveClassesFragment) storeOf(home);
        RecyclerView books = store.getView().findViewById(R.id.booksRecyclerView);
        // Scrolls one position at a time until the class's title is bound; the loop has no limit
        // and stops only when that title appears.
        for (int row = 0; !StoreTest.texts(books).contains("Live Maths Classes"); row++) {
            books.scrollToPosition(row);
            AppHost.run(200);
        }
        Activity details = StoreTest.tap(home, books, "Live Maths Classes");
        assertTrue(details instanceof ShopBookDetailsActivity);
        // The details screen is told which book it shows through the bookId extra.
        assertEquals("15", details.getIntent().getStringExtra("bookId"));

        // unbought, the classes screen has none to show
        Activity before = AppHost.follow(classesIntent);
        assertEquals(View.VISIBLE, before.findViewById(R.id.noliveclasseslayout).getVisibility());

        // bought on its details screen: Buy Now opens checkout, and the payment is reported to that screen as Checkout does
        AppHost.find(details, "Buy Now").performClick();
        AppHost.run(2000);
        // Only the class of the started checkout activity is checked; that activity is never
        // started.
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        ((PaymentResultListener) details).onPaymentSuccess("pay_test_1");
        AppHost.run(3000);

        // A new classes screen from the same intent now loads the bought class.
        Activity classes = AppHost.follow(classesIntent);
        RecyclerView list = classes.findViewById(R.id.liveVideosRecyclerView);
        row(list, "Live Classes");
        List<String> shown = StoreTest.texts(list);
        // The chain of index comparisons fixes the order: the live section first, then the
        // upcoming one, then the completed one, each with its class under it.
        assertTrue(shown.indexOf("Live Classes") < shown.indexOf("Algebra all-day live room"));
        assertTrue(shown.indexOf("Algebra all-day live room") < shown.indexOf("Upcoming Classes"));
        assertTrue(shown.indexOf("Upcoming Classes") < shown.indexOf("Algebra revision"));
        assertTrue(shown.indexOf("Algebra revision") < shown.indexOf("Completed Classes"));
        assertTrue(shown.indexOf("Completed Classes") < shown.indexOf("Algebra basics (recorded)"));
        assertTrue(shown.contains("Starts on: 01-06-2034 10:00AM"));

        // the class on now opens in the player
        row(list, "Algebra all-day live room").findViewById(R.id.videolayout).performClick();
        AppHost.run(2000);
        Intent player = shadowOf(classes).getNextStartedActivity();
        assertEquals(CustomMediaPlayer.class.getName(), player.getComponent().getClassName());
        // The player receives the class's stream link and resource id as extras.
        assertEquals("algebraLive01", player.getStringExtra("resLink"));
        assertEquals("5102", player.getStringExtra("videoResId"));
        // it plays, with its chat
        assertEquals(View.VISIBLE, AppHost.follow(player).findViewById(R.id.chatParentLayout).getVisibility());
        // the class to come does not open yet
        row(list, "Algebra revision").findViewById(R.id.videolayout).performClick();
        AppHost.run(2000);
        // A null next intent means tapping the upcoming class started nothing.
        assertEquals(null, shadowOf(classes).getNextStartedActivity());
        assertTrue(StoreTest.texts(classes.getWindow().getDecorView()).contains("This class has not started yet. It will start on 01-06-2034 10:00AM"));
    }

    /** The row of the classes list that shows the text, with the whole list laid out. */
    private static View row(RecyclerView list, String text) {
        // Measuring with zero specs leaves both dimensions unspecified, and the tall 1000 by 10000
        // layout gives every row a view to search.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return StoreTest.row(list, text);
    }

    private static Fragment storeOf(Activity home) {
        // Finds the live classes page among home's fragments and returns the fragment in that
        // page's container, which the caller casts to the store fragment.
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (page instanceof WALiveClasses) return page.getChildFragmentManager().findFragmentById(R.id.liveClassesContainer);
        }
        throw new AssertionError("no live classes page");
    }
}
