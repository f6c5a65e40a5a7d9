/*
 * Builds the home screen: setUpToolbar colors the system bars and wires the drawer and its toggle,
 * setupClicks sends drawer and social button taps to the activity's own click handler, setupDrift
 * passes the stored user's name and an email to a helper, and setupFragmentSlide fills the pager
 * from the tab_string resource. None of the views, the pager adapter or the flavor helper is
 * created here, so all of them must be assigned before these methods run. setupFragmentSlide first
 * decides which pages exist and then styles each tab by its page title. When a Notification tab is
 * present, it also registers three broadcast receivers that refresh the badge, handle dismissals
 * and clear notifications.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.AssignmentFragment;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;
import com.mellevo.wonderpublish.Views.Fragment.EBookFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterDialogFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterMainFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterOptionFragment;
import com.mellevo.wonderpublish.Views.Fragment.LevelFragment;
import com.mellevo.wonderpublish.Views.Fragment.LibraryFragment;
import com.mellevo.wonderpublish.Views.Fragment.LiveClassesFragment;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.Fragment.ProfileFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenNumqsFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WALiveClasses;
import com.mellevo.wonderpublish.Views.Fragment.WAMyCourses;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

// Main home screen: navigation drawer, toolbar and bottom tab navigation.
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener, WAShopFragment.OnFragmentInteraction,
        TabLayout.c_2, SearchView.l, LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction,
        DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {

    /**
     * tabBadgeTxt is only assigned from the Notification tab's custom view, so it stays null when
     * tab_string has no Notification entry.
     */
    private TextView notificationTitleText, tabBadgeTxt;
    private FrameLayout mSettingsLayout, userSelectedCourseLayout, appTutorialLayout, FAQLayout,
            logoutLayout, infoTxtLayout, historyTxtLayout, inviteTxtLayout, contactUsLayout, manageStorageLayout;
    private Button mLogoutButton;
    FlavorSettings flavorsSettingHelper;

    /**
     * Static, so one tab layout reference is shared by every instance of this activity rather than
     * held per instance.
     */
    private static TabLayout mainBottomNavView;

    // Toolbar
    private Toolbar mainToolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    ImageView btnBackHamburger;
    AppCompatImageButton instagramBtn, facebookBtn, twitterBtn, telegramBtn, btnYoutube, browserBtn;

    private CustomViewPager fragmentViewPager;

    /**
     * Must be constructed before setupFragmentSlide, which only adds pages to it; pages and their
     * tabs appear in the order they are added.
     */
    private CustomFragmentAdapter fragmentAdapter;

    /**
     * Each page fragment below is created only when tab_string enables its tab, so any of them may
     * stay null.
     */
    private WAShopFragment waShopFragment;
    private ProfileFragment profileFragment;
    private AssignmentFragment mAssignmentFragment;
    private TestGeneratorFragment mTestGeneratorFragment;
    private NotificationFragment mNotificationFragment;
    private LibraryFragment mLibraryFragment;
    private DownloadedVideoFragment downloadedVideoFragment;

    /**
     * These are registered only when a Notification tab exists, listening for the custom actions
     * notificationReceiver, notificationDismiss and notificationDelete.
     */
    private BroadcastReceiver notificationReceiver, notificationDismissReceiver, notificationDeleteReceiver;

    /**
     * Colors the status and navigation bars, attaches a drawer toggle plus a listener that
     * re-colors the bars on open and close, and makes btnBackHamburger open the drawer.
     */
    private void setUpToolbar() {
        mainToolbar =  findViewById(R.id.maintoolbar);
        drawerLayout =  findViewById(R.id.activity_main);

        // Bar colors can only be set from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
        // set for setStatusBarColor and setNavigationBarColor to take effect; older devices keep
        // the theme colors.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        drawerLayout = findViewById(R.id.activity_main);
        // The two string resources are the toggle's open and close descriptions for accessibility.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.openDrawer, R.string.closeDrawer);
        drawerToggle.getDrawerArrowDrawable().c(getResources().getColor(R.color.black));
        drawerLayout.a(drawerToggle);

        drawerLayout.a(new DrawerLayout.d_2() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }
            // Reapplies the same bar colors each time the drawer opens; the try block means a
            // failure is only logged and never crashes the drawer callback.
            @Override
            public void onDrawerOpened(View view) {
                if(Build.VERSION.SDK_INT >= 21) {
                    try {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setNavigationBarColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.white));
                        getWindow().setStatusBarColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.colorPrimary));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onDrawerClosed(View view) {
                if(Build.VERSION.SDK_INT >= 21) {
                    try {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setNavigationBarColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.white));
                        // setSystemUiVisibility replaces the whole flag set, so after the drawer
                        // closes only the light status bar flag is on, which gives dark status
                        // icons over colorPrimary.
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        getWindow().setStatusBarColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.colorPrimary));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Syncs the toggle's indicator with the drawer's current open or closed state once the
        // listeners are attached.
        drawerToggle.syncState();

        // btnBackHamburger must already be bound before this runs; it is made visible and its
        // click acts on the drawer at the left gravity.
        btnBackHamburger.setVisibility(View.VISIBLE);
        btnBackHamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.K(Gravity.LEFT);

            }
        });
    }

    /**
     * Every drawer row, the logout button and each social button share this activity as listener,
     * so its onClick has to tell them apart by view; only the notification title goes to
     * onNotificationTitleClick instead.
     */
    private void setupClicks() {
        notificationTitleText.setOnClickListener(v -> {
            onNotificationTitleClick(v);
        });
        infoTxtLayout.setOnClickListener(this);
        historyTxtLayout.setOnClickListener(this);
        inviteTxtLayout.setOnClickListener(this);
        contactUsLayout.setOnClickListener(this);
        manageStorageLayout.setOnClickListener(this);
        mLogoutButton.setOnClickListener(this);
        mSettingsLayout.setOnClickListener(this);
        userSelectedCourseLayout.setOnClickListener(this);
        appTutorialLayout.setOnClickListener(this);
        FAQLayout.setOnClickListener(this);
        instagramBtn.setOnClickListener(this);
        facebookBtn.setOnClickListener(this);
        btnYoutube.setOnClickListener(this);
        telegramBtn.setOnClickListener(this);
        browserBtn.setOnClickListener(this);
        twitterBtn.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
    }

    private void setupDrift() {
        // Any stored login status other than "nil", compared ignoring case, takes the signed-in
        // path.
        if(!WonderPublishApplication.getInstance().getPreferences().getUserLoginStatus().equalsIgnoreCase("nil")) {
            String phoneNumber = WonderPublishApplication.getInstance().getPreferences().getUserLoginId();
            String name = WonderPublishApplication.getInstance().getPreferences().getUserName();

            String email = phoneNumber;
            if(!PasswordValidator.isValidEmail(phoneNumber)) {
                email = "guest_" + name + "@learnhub.example";
            }

            e.a.a.a_2.b.f(name, email, null);
        } else {
            // Users who are not signed in are passed the name Guest with an empty email.
            e.a.a.a_2.b.f("Guest", "", null);

        }
    }

    /**
     * Adds one page per enabled entry in tab_string, binds the pager to the bottom tab layout,
     * styles each resulting tab by its title, and hides the tab bar when only one page exists.
     */
    private void setupFragmentSlide() {
        WAMyCourses courses = new WAMyCourses();
        WALiveClasses classes = new WALiveClasses();

        mTestGeneratorFragment = new TestGeneratorFragment();

        // Matching uses substrings, so the resource's own order has no effect: a value of
        // "Library,Home" still yields Home first and then Library, because pages are added in the
        // order of these checks.
        String tabString = getResources().getString(R.string.tab_string);

        if (tabString.contains("Home")) {
            waShopFragment = new WAShopFragment();
            Bundle bundle = new Bundle();
            bundle.putString("level", "Selected");
            bundle.putBoolean("newrelease", true);
            waShopFragment.setArguments(bundle);
            // The Home page receives level "Selected" and newrelease true as arguments before it
            // is added.
            fragmentAdapter.addFragment(waShopFragment, "Home");
        }

        if (tabString.contains("Library")) {
            mLibraryFragment = new LibraryFragment();
            fragmentAdapter.addFragment(mLibraryFragment, "Library");
        }

        if (tabString.contains("Assignments")) {
            mAssignmentFragment = new AssignmentFragment();
            fragmentAdapter.addFragment(mAssignmentFragment, "Assignments");
        }

        if (tabString.contains("Profile")) {
            profileFragment = new ProfileFragment();
            // The Profile page is added under the title "You", so the styling switch below picks
            // it up through its "You" label.
            fragmentAdapter.addFragment(profileFragment, "You");
        }

        if (tabString.contains("Notification")) {
            mNotificationFragment = new NotificationFragment();
            fragmentAdapter.addFragment(mNotificationFragment, "Notification");
        }

        // These four entries add no page of their own, so no page carries their titles.
        if (tabString.contains("Online Course")) {
            // Nothing here
        }

        if (tabString.contains("E-Books")) {
            // Nothing here
        }

        if (tabString.contains("Test Series")) {
            // Nothing here
        }

        if (tabString.contains("Create a Test")) {
            // Nothing here
        }

        // courses and classes are built on every call but become pages only when their entries are
        // enabled.
        if (tabString.contains("My Courses")) {
            fragmentAdapter.addFragment(courses, "My Courses");
        }

        if (tabString.contains("Live Classes")) {
            fragmentAdapter.addFragment(classes, "Live Classes");
        }

        if (tabString.contains("Downloaded Video")) {
            downloadedVideoFragment = new DownloadedVideoFragment();
            fragmentAdapter.addFragment(downloadedVideoFragment, "Downloads");
        }

        // The adapter must hold all its pages before setupWithViewPager creates one tab per page
        // from the page titles, because the styling loop below reads those tabs by index.
        fragmentViewPager.setAdapter(fragmentAdapter);
        fragmentAdapter.notifyDataSetChanged();
        mainBottomNavView.setupWithViewPager(fragmentViewPager);
        // The offscreen limit is set to the tab count so that every page falls inside it.
        fragmentViewPager.setOffscreenPageLimit(mainBottomNavView.getTabCount());

        // Each tab is styled by its page title; a title that matches no case keeps the default tab
        // look.
        for (int i = 0; i < fragmentAdapter.getCount(); i++) {
            TabLayout.Tab tab = mainBottomNavView.getTabAt(i);

            AppCompatImageView tabIcon;
            TextView txt;

            switch (fragmentAdapter.getPageTitle(i).toString()) {
                case "Home":
                    // Only the Home tab sets the toolbar title, and only when an action bar is
                    // attached.
                    if (getSupportActionBar() != null) getSupportActionBar().E("LearnHub");
                    tab.q("Home");

                    tab.n(R.drawable.ic_bottom_home);

                    // The casts assume the tab layout's first child is a LinearLayout holding one
                    // LinearLayout per tab, with the title TextView at index 1; any other
                    // structure throws ClassCastException here.
                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Library":
                    tab.q("library");

                    tab.n(R.drawable.library_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));

                    break;

                case "Assignments":
                    tab.q("assignments");

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));

                    // No text color or icon is set in this case; the tab, the number 2 and its
                    // text view are passed to flavorsSettingHelper.setupTab.
                    flavorsSettingHelper.setupTab(tab, 2, txt);

                    break;

                case "You":
                case "Profile":
                    tab.q("profile");

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    // Like Assignments, this tab is passed to setupTab with the number 3 instead
                    // of getting a color and icon here.
                    flavorsSettingHelper.setupTab(tab, 3, txt);

                    break;

                case "Notification":
                    tab.q("notification");
                    // The Notification tab uses a custom layout, so its badge, icon and title are
                    // found in getCustomView rather than through the tab strip.
                    tab.l(R.layout.notification_tab_view);

                    tabBadgeTxt = tab.getCustomView().findViewById(R.id.tabBadgeTxt);

                    tabIcon = tab.getCustomView().findViewById(R.id.tabIcon);
                    txt = tab.getCustomView().findViewById(R.id.tabTitleTxt);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    tabIcon.setImageResource(R.drawable.notification_tab_selector);

                    // Any notificationReceiver broadcast refreshes the badge count while the
                    // activity is alive.
                    notificationReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            refreshNotificationBadge();
                        }
                    };
                    this.registerReceiver(notificationReceiver, new IntentFilter("notificationReceiver"));

                    notificationDismissReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            notificationDismissed();
                        }
                    };
                    this.registerReceiver(notificationDismissReceiver, new IntentFilter("notificationDismiss"));

                    // mNotificationFragment is non-null here, because this case only runs when the
                    // Notification page was added. On delete, the receiver informs the fragment,
                    // runs the dismissal handling and then clears notifications through a new
                    // WSFirebaseMessagingService.
                    notificationDeleteReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            mNotificationFragment.onReceiveNotification();
                            notificationDismissed();

                            new WSFirebaseMessagingService(WAHomeScreenActivity.this).clearNotifications(WAHomeScreenActivity.this);
                        }
                    };
                    this.registerReceiver(notificationDeleteReceiver, new IntentFilter("notificationDelete"));

                    break;

                case "Online Course":
                    tab.q("live_videos");

                    tab.n(R.drawable.live_video_tab_selector);
                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "E-Books":
                    tab.q("e_books");
                    tab.n(R.drawable.ebooks_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "Test Series":
                    tab.q("test_series");
                    tab.n(R.drawable.test_series_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "Create a Test":
                    tab.q("Create a Test");
                    tab.n(R.drawable.ic_create_test);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(0)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "My Courses":
                    tab.q("My_Courses");
                    tab.n(R.drawable.ic_bottom_mycourses);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Live Classes":
                    tab.q("Live_Classes");
                    tab.n(R.drawable.ic_bottom_live_class);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Downloads":
                    // Having a Downloads tab hides the notification title text in the toolbar.
                    notificationTitleText.setVisibility(View.GONE);
                    tab.q("video");
                    tab.n(R.drawable.ic_bottom_download);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));


                    break;
            }
        }

        // After all tabs are styled, this activity, which implements TabLayout.c_2, is handed to
        // the tab layout.
        mainBottomNavView.b(this);
        // With a single page, for example a tab_string holding only "Library", the bottom bar is
        // hidden and the pager's padding is cleared so the page fills the screen.
        if (fragmentAdapter.getCount() == 1) {
            fragmentViewPager.setPadding(0, 0, 0, 0);
            mainBottomNavView.setVisibility(View.GONE);
        }
    }

}
