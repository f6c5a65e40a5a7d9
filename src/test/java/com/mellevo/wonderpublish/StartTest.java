/*
 * Checks which screen the launcher route reaches: intro slides on a first run, login when the
 * build forces sign-in, and the home screen with its tabs once signed in. ForcedLoginResources
 * shadows Resources so a test can switch force_login on through its static flag. tearDown clears
 * that flag and the access token so that the next start is signed out again.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.res.Resources;

import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** The start routes through the program's own classes, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // The flag is static and the shadow applies to every test, so it must be cleared or later
        // tests would see forced sign-in.
        ForcedLoginResources.forced = false;
        // Without a token, the next test's start is signed out.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void firstRunShowsIntroSlides() throws Exception {
        // With no sign-in and nothing stored, the first screen is the intro.
        assertTrue(AppHost.start() instanceof WelcomeActivity);
    }

    @Test
    public void signedOutOnForcedLoginBuildShowsLogin() throws Exception {
        ForcedLoginResources.forced = true;
        assertTrue(AppHost.start() instanceof NewLoginActivity);
    }

    @Test
    public void signedInShowsHomeWithTabs() throws Exception {
        AppHost.signIn("9000000001", "asha123");

        Activity home = AppHost.start();
        assertTrue(home instanceof WAHomeScreenActivity);
        // a tab for each page of tab_string; the Profile page's tab reads "You", the Downloaded Video page's "Downloads"
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // The tab count must equal the number of comma-separated entries in tab_string.
        assertEquals(home.getString(R.string.tab_string).split(",").length, titles.size());
        assertEquals(Arrays.asList("Home", "Assignments", "You", "Notification", "Test Series", "Create a Test", "My Courses",
                "Live Classes", "Downloads"), titles);
    }

    /**
     * A build whose flavor forces sign-in: force_login is true while forced is set. It shadows every
     * test's Resources (robolectric.properties), so views kept from an earlier test share its type.
     */
    @Implements(Resources.class)
    public static class ForcedLoginResources extends ShadowResources {
        /**
         * Static, because a shadow is created per Resources object and the test cannot reach each
         * one.
         */
        static boolean forced;
        @RealObject
        private Resources realResources;

        @Implementation
        protected boolean getBoolean(int id) {
            // && binds tighter than ||, so only force_login while forced returns true; every other
            // case falls through to the real value.
            return forced && id == R.bool.force_login || reflector(ResourcesReflector.class, realResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            /**
             * Direct calls the real getBoolean rather than this shadow, which would otherwise call
             * itself without end.
             */
            @Direct
            boolean getBoolean(int id);
        }
    }
}
