package com.mellevo.wonderpublish.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlavorSettingsTest {

    /**
     * tab_string is "Home,My Courses,Live Classes,Downloaded Video".
     */
    @Test
    public void homeTabsFollowTabString() {
        FlavorSettings settings = new FlavorSettings(RuntimeEnvironment.getApplication());
        assertEquals("shop", settings.getTabKey(0));
        assertEquals("Live_Classes", settings.getTabKey(2));
        assertEquals("video", settings.getTabKey(3));
        assertEquals("", settings.getTabKey(4));
        assertEquals(1, settings.getTabPosition("My_Courses"));
        assertEquals(-1, settings.getTabPosition("assignments"));
        assertEquals("AllElementsFragmentWA", settings.getAllTabScreenName());
        assertEquals("Winners", settings.getAppName());
    }
}
