package com.mellevo.wonderpublish.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.wslibrary.Mellevo;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of this build flavor, read from its resources: the app name, the landing screen
 * (landing_screen_name), the splash layout, the fragment of the chapter's "All" tab
 * (all_tab_screen_name) and the home tabs (tab_string).
 */
public class FlavorSettings {

    /**
     * The words of tab_string that add a home page, in the order the home screen adds the pages,
     * and the key of each page (the screen name the home screen switches on).
     */
    private static final String[] TAB_WORDS = {"Home", "Library", "Assignments", "Profile", "Notification",
            "Test Series", "Create a Test", "My Courses", "Live Classes", "Downloaded Video"};
    private static final String[] TAB_KEYS = {"shop", "library", "assignments", "profile", "notification",
            "test_series", "Create a Test", "My_Courses", "Live_Classes", "video"};

    private final Context context;

    /**
     * Settings read through the library's context.
     */
    public FlavorSettings() {
        this(Mellevo.getInstance().getContext());
    }

    public FlavorSettings(Context context) {
        this.context = context;
    }

    /**
     * "AllElementsFragment" or "AllElementsFragmentWA": the fragment that fills a chapter's "All"
     * tab.
     */
    public String getAllTabScreenName() {
        return context.getString(R.string.all_tab_screen_name);
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    /**
     * The screen the app lands on after the splash, the login and the onboarding; it is the home
     * screen as well.
     */
    public Class<?> getLandingScreenClass() {
        String name = context.getString(R.string.landing_screen_name);
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("landing_screen_name names no class: " + name, e);
        }
    }

    public int getSplashLayout() {
        return R.layout.activity_splash_screen;
    }

    /**
     * The position of the home page with this key, or -1 when the flavor has no such page.
     */
    public int getTabPosition(String tabKey) {
        return getTabKeys().indexOf(tabKey);
    }

    /**
     * The key of the home page at this position, or "" past the last page.
     */
    public String getTabKey(int position) {
        List<String> keys = getTabKeys();
        return position >= 0 && position < keys.size() ? keys.get(position) : "";
    }

    /**
     * Gives a home tab the tab look (resetTabStyle) and the icon of the page at that position.
     */
    public void setupTab(TabLayout.Tab tab, int position, TextView tabText) {
        resetTabStyle(tabText);
        String key = getTabKey(position);
        if ("assignments".equals(key)) {
            tab.setIcon(R.drawable.ic_practice_test);
        } else if ("profile".equals(key)) {
            tab.setIcon(R.drawable.ic_user_account_disabled);
        }
    }

    /**
     * The text look of the home tabs: accent colour when selected, grey otherwise, in Rubik Medium.
     */
    public void resetTabStyle(TextView textView) {
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.text_color_selector));
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Rubik-Medium.ttf"));
    }

    private List<String> getTabKeys() {
        String tabString = context.getString(R.string.tab_string);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < TAB_WORDS.length; i++) {
            if (tabString.contains(TAB_WORDS[i])) {
                keys.add(TAB_KEYS[i]);
            }
        }
        return keys;
    }
}
