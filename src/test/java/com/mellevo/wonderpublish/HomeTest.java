/*
 * Checks the home shell under Robolectric. A relaunch after a crash must return to the saved tab,
 * each bottom tab must be fully visible and show its fragment, the drawer entries and the bell
 * must start their screens, and logout must lead back to login. An annotation action is queued in
 * the user database before start, to check that home sends it. started clicks a view, or only
 * looks, and then reads the next activity the home started, so each call uses up one queued start.
 * setUp and tearDown start and stop the stub backend on port 18093 and reset the login state.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.database.WonderDataSource;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.EditUserProfileActivity;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.ManageStorageActivity;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.NotificationActivityWA;
import com.mellevo.wonderpublish.Views.Activity.PurchaseHistoryActivity;
import com.mellevo.wonderpublish.Views.Activity.SettingsActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Fragment.AssignmentFragment;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.Fragment.ProfileFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.WALiveClasses;
import com.mellevo.wonderpublish.Views.Fragment.WAMyCourses;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** The home shell: its tabs, the drawer, the bell, and what it does at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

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
    public void theRelaunchAfterACrashReturnsToTheTabInUse() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        AppHost.run(1000);

        // the app's crash handler starts its landing screen again, with the tab the user was on
        Activity again = AppHost.follow(new Intent(home, WAHomeScreenActivity.class)
                .putExtra("relaunchMessage", "Something went wrong! Please try again.")
                .putExtra("relaunchTab", WonderPublishApplication.relaunchTab));
        // The relaunched home must select the tab it was given, here 2.
        assertEquals(2, ((TabLayout) again.findViewById(R.id.bottom_navigation_tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void tabsShowTheirPagesAndTheDrawerAndBellOpenTheirScreens() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // The user database is opened by name, and a create action for resource 1001 is queued
        // before the home starts, so start-up has exactly one action to send.
        WonderDataSource queue = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        queue.openDatabase();
        queue.insertAnnotationAction("1001", new JSONObject().put("bookId", "11").put("quote", "Solid").put("text", "a note"), "create");
        queue.closeDatabase();

        Activity home = AppHost.start();
        assertTrue(home instanceof WAHomeScreenActivity);
        queue.openDatabase();
        // An empty queue after start shows that the home sent the action and removed it.
        assertEquals("the queued note was sent", 0, queue.getAnnotationActions().size());
        queue.closeDatabase();

        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        ViewPager pages = home.findViewById(R.id.waHomeViewPager);
        // The page types are listed in tab order, so index i is both the tab's position and the
        // pager item that tab must show.
        Class<?>[] pageTypes = {WAShopFragment.class, AssignmentFragment.class, ProfileFragment.class, NotificationFragment.class,
                TestFragment.class, TestGeneratorFragment.class, WAMyCourses.class, WALiveClasses.class, DownloadedVideoFragment.class};
        assertEquals(pageTypes.length, tabs.getTabCount());
        // Tabs are visited from last to first, and each one is scrolled into view before it is
        // checked.
        for (int i = pageTypes.length - 1; i >= 0; i--) {
            // the user scrolls the bar to the tab, which shows on the phone's screen as wide as its icon and title ask
            View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            tabs.scrollTo(tab.getLeft(), 0);
            // The scroll must show the whole tab: scrollX at or before its left edge, and its
            // right edge within scrollX plus the bar's width. For example, a tab from 900 to 1140
            // in a 1080-wide bar scrolled to 900 passes, since 1140 is at most 1980.
            assertTrue(tabs.getScrollX() <= tab.getLeft() && tab.getRight() <= tabs.getScrollX() + tabs.getWidth());
            int width = tab.getWidth();
            // Measuring without limits gives the width the icon and title ask for. The laid-out
            // width must be at least that.
            tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(pageTypes[i].getSimpleName() + "'s tab is " + width + " px of " + tab.getMeasuredWidth(), width >= tab.getMeasuredWidth());
            tab.performClick();
            AppHost.run(1000);
            assertEquals(i, pages.getCurrentItem());
            // The fragment the adapter gives for position i must be of the type listed for that
            // tab.
            assertTrue(pageTypes[i].isInstance(((FragmentPagerAdapter) pages.getAdapter()).getItem(i)));
            // the Live Classes tab opens the live classes screen as well
            assertEquals(i == 7 ? LiveVideosActivity.class.getName() : null, started(home, -1));
        }

        // The drawer's My Courses entry switches the pager to item 6, the WAMyCourses page.
        AppHost.click(home, home.findViewById(R.id.myCoursesLayout));
        assertEquals(6, pages.getCurrentItem());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
        // After the first tab is selected again, the free courses tile opens a screen with its own
        // bottom bar. That bar's second tab must return to a home showing the My Courses page.
        Activity courses = AppHost.click(home, home.findViewById(R.id.layout_free_course));
        TabLayout bottomBar = courses.findViewById(R.id.bottom_navigation_tabLayout);
        Activity homeAgain = AppHost.click(courses, ((ViewGroup) bottomBar.getChildAt(0)).getChildAt(1));
        assertEquals(6, ((ViewPager) homeAgain.findViewById(R.id.waHomeViewPager)).getCurrentItem());

        // Each started call clicks one entry and takes the single activity it started, so a
        // missing start shows as null and a wrong one as another class name.
        assertEquals(EditUserProfileActivity.class.getName(), started(home, R.id.infoTxtLayout));
        assertEquals(PurchaseHistoryActivity.class.getName(), started(home, R.id.historyTxtLayout));
        assertEquals(ManageStorageActivity.class.getName(), started(home, R.id.manageStorageLayout));
        assertEquals(SettingsActivity.class.getName(), started(home, R.id.settingsLayout));
        assertEquals(NotificationActivityWA.class.getName(), started(home, R.id.button_notification));
        home.findViewById(R.id.inviteTxtLayout).performClick();
        // Invite starts a chooser whose wrapped EXTRA_INTENT must be a share intent.
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The FAQ entry must open this address.
        Uri faq = Uri.parse("https://www.learning.example/faqs/");
        // the device has a browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // An activity with an https VIEW filter is registered so the FAQ intent has an activity to
        // resolve to before the home sends it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        home.findViewById(R.id.FAQLayout).performClick();
        assertEquals(faq, shadowOf(home).getNextStartedActivity().getData());

        AppHost.click(home, home.findViewById(R.id.logoutLayout));
        // Confirming the logout dialog must lead to the login screen and leave the stored access
        // token as nil.
        Activity after = AppHost.click(home, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(after instanceof NewLoginActivity);
        assertEquals("nil", WonderPublishApplication.getInstance().getPreferences().getAccessToken());
    }

    /** Clicks the view (none: only looks) and gives the class of the screen the home starts. */
    private static String started(Activity home, int viewId) throws Exception {
        // A viewId of -1 skips the click, so the call only reports a start that is already queued,
        // as the tab loop uses it.
        if (viewId != -1) {
            home.findViewById(viewId).performClick();
            AppHost.run(1000);
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        // Returns null when nothing was started; otherwise returns the class name of the started
        // intent's component.
        return next == null ? null : next.getComponent().getClassName();
    }
}
