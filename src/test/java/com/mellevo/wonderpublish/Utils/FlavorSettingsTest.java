/*
 * Checks that FlavorSettings maps home tab positions to keys following the flavor's tab_string
 * resource, and that it reports the all-tab screen name and the app name.
 */
package com.mellevo.wonderpublish.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlavorSettingsTest {

    /**
     * tab_string is "Home,Assignments,Profile,Notification,Test Series,Create a Test,My Courses,Live Classes,Downloaded Video".
     */
    @Test
    public void homeTabsFollowTabString() {
        FlavorSettings settings = new FlavorSettings(RuntimeEnvironment.getApplication());
        // Keys do not simply copy the titles: position 0, "Home", gives "shop" and position 8,
        // "Downloaded Video", gives "video".
        assertEquals("shop", settings.getTabKey(0));
        assertEquals("test_series", settings.getTabKey(4));
        assertEquals("Live_Classes", settings.getTabKey(7));
        assertEquals("video", settings.getTabKey(8));
        // Position 9 is one past the last of the nine titles and gives an empty key.
        assertEquals("", settings.getTabKey(9));
        assertEquals(6, settings.getTabPosition("My_Courses"));
        // An unknown key gives -1 rather than a position.
        assertEquals(-1, settings.getTabPosition("library"));
        assertEquals("AllElementsFragmentWA", settings.getAllTabScreenName());
        assertEquals("Winners", settings.getAppName());
    }
}
