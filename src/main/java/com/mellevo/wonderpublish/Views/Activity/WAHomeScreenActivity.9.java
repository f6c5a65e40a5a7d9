/*
 * Runs the home screen, where a bottom tab bar and a custom view pager hold the fragments, and
 * this activity implements each fragment's callback interface so that loads, filter choices,
 * searches and deep-linked resources all come back here. onCreate first reads the launch extras
 * into the deep-link fields and syncs server time. It then sends any locally queued annotation
 * actions, starts the in-app update check and the push token and topic registration, and only
 * after that calls init() and getNotifications(). The two shared book lists are linked:
 * mShopBookList is refilled from mSearchBookList whenever a search or filter is cleared. The
 * notification receivers are registered in onResume and unregistered in onPause, so they are
 * active only while the screen is in the foreground.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import com.android.wslibrary.assignments.WonderFilter;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.time.ServerTimeHelper;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderCategory;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.DeepLinkResource;
import com.mellevo.wonderpublish.Utils.FcmTokenUploadTask;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.WonderApplication;
import com.mellevo.wonderpublish.Views.Categories;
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
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenNumqsFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the tab, search-text and click listeners as well as every listed fragment callback,
 * so one activity instance is the single receiver for all of them.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction,
        TabLayout.OnTabSelectedListener,
        SearchView.OnQueryTextListener, LevelFragment.OnFragmentInteractionListener,
        FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener,
        TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener,
        TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener,
        UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {
    FrameLayout frameLayoutNotification;
    ImageView btnBackHamburger;

    private static final String TAG = WAHomeScreenActivity.class.getName();

    /**
     * Static, so they outlive this instance; onDestroy keeps both flags and the stored deep link
     * only when deepLinkClicked is true and deepLinkedChecked is still false, and onCreate resets
     * deepLinkedChecked on every creation.
     */
    public static boolean deepLinkClicked;
    public static boolean deepLinkedChecked;
    /**
     * Set from the "context" extra in onCreate when present, and overwritten in every onNewIntent
     * call, with null if that intent has no such extra.
     */
    public static String reloadContext;

    private CustomViewPager fragmentViewPager;

    /**
     * Static and possibly null, so onCreateOptionsMenu checks it; its tab count also sets the
     * threshold used in onFragmentLoaded.
     */
    private static TabLayout mainBottomNavView;

    private String searchQuery;
    private TextView notificationTitleText;

    private FirebaseAnalytics mFirebaseAnalytics;

    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver notificationDismissReceiver;
    private BroadcastReceiver notificationDeleteReceiver;

    private boolean notificationTabClicked;

    /**
     * Update manager object to manage update flow
     */
    private AppUpdateManager mAppUpdateManager;

    /**
     * The update info task of the mAppUpdateManager
     */
    private Task<AppUpdateInfo> appUpdateInfoTask;

    private InstallStateUpdatedListener installStateUpdatedListener;

    private PrefManager prefManager;


    /**
     * Filled only when the launch intent has no "context" extra but does carry "sharedResource".
     */
    public static String sharedResourceLink;

    FlavorSettings flavorsSettingHelper;
    private boolean isDeepLinkedParamPresent;
    private boolean isDeepLinked;
    private boolean isdeepLinkedLibrary;
    private boolean isFilterActive;
    private boolean isShopLoaded;
    /**
     * Counts non-reload onFragmentLoaded calls; shop content is requested once when it reaches the
     * tab count minus two, and later loads push it past that value so they do not trigger again.
     */
    private int loadedFragmentCount;
    private String bookIdAdded;
    private DeepLinkLoader deepLinkLoader;
    private AssignmentFragment mAssignmentFragment;
    private List<WonderBook> mSearchBookList;
    /**
     * Refilled in place from mSearchBookList whenever the search text or the category filter is
     * cleared, so both lists must already exist at those points.
     */
    private List<WonderBook> mShopBookList;
    private WAShopFragment waShopFragment;
    private PublishSharedPrefs wonderPubSharedPrefs;
    Boolean googleSignInStatus = Boolean.FALSE;
    /**
     * Chooses between the plain and active notification icons; reset to 0 when the notification
     * item is tapped.
     */
    private int unReadNotifications = 0;

    AppEventsLogger logger;

    /**
     * Quiz start and end windows are compared against this helper's server time, which is synced
     * at the start of onCreate.
     */
    public ServerTimeHelper serverTimeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with setIsAppOpen(false) in onDestroy.
        new PrefManager(this).setIsAppOpen(true);
        logger = AppEventsLogger.newLogger(WAHomeScreenActivity.this);
        serverTimeHelper = ServerTimeHelper.getInstance();
        serverTimeHelper.syncServerTime();
        // Cleared on each creation so that a value left by an earlier instance cannot decide
        // whether onDestroy keeps the pending deep link.
        deepLinkedChecked = false;
        deepLinkLoader = new DeepLinkLoader(this);
        flavorsSettingHelper = new FlavorSettings(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        btnBackHamburger = findViewById(R.id.btnBack_hamburger);

        // The update listener is registered here and unregistered in onDestroy, so the two calls
        // must stay paired; the lambda only forwards each install state to onInstallStateChanged.
        this.mAppUpdateManager = AppUpdateManagerFactory.create(this);
        // Returns a task that checks for an update.
        this.appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        // Create a listener to track install state updates.
        this.installStateUpdatedListener = installState -> onInstallStateChanged(installState);

// Register the listener.
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        checkAppUpdate();


        // A "context" extra takes precedence over "sharedResource"; the three boolean deep-link
        // extras default to false when absent.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("context") != null) {
                reloadContext = getIntent().getStringExtra("context");
            } else if (getIntent().getStringExtra("sharedResource") != null) {
                sharedResourceLink = getIntent().getStringExtra("sharedResource");
                Toast.makeText(this, "Redirecting... Please Wait", Toast.LENGTH_SHORT).show();
            }
            isDeepLinked = getIntent().getBooleanExtra("deepLinkResource", false);
            isdeepLinkedLibrary = getIntent().getBooleanExtra("deepLinkLibrary", false);
            isDeepLinkedParamPresent = getIntent().getBooleanExtra("deepLinkParamPresent", false);
        }

        Log.e(TAG, "on create; google sign in status: " + googleSignInStatus);

        // The local user database is opened only to read queued annotation actions and is closed
        // before they are sent; nothing is sent when the queue is empty.
        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        dataSource.openDatabase();
        List<JSONObject> annotationActions = dataSource.getAnnotationActions();
        dataSource.closeDatabase();
        if (!annotationActions.isEmpty()) {
            sendAllLocalAnnotationActions();
        }


        prefManager = new PrefManager(this);
        prefManager.setFirstTimeLaunch(false);
        wonderPubSharedPrefs = PublishSharedPrefs.getInstance(this);

        // The upload task receives the shared prefs, the server key string resource and a
        // PrefManager, and starts at once.
        FcmTokenUploadTask fcmTokenUploadTask=new FcmTokenUploadTask(wonderPubSharedPrefs, getResources().getString(R.string.fcmserverkey), new PrefManager(this));
        fcmTokenUploadTask.execute();

        Log.e("firetest", ":" + PublishSharedPrefs.getInstance(this).isTopicSubscription() + ":" + PublishSharedPrefs.getInstance(this).isDeviceRegistration());
        // Topic subscription and device registration run only while their stored flags are false,
        // so later launches skip whichever step is already recorded.
        if (!PublishSharedPrefs.getInstance(this).isTopicSubscription()) {
            new WSFirebaseMessagingService(WAHomeScreenActivity.this).subscribeTopics();
        }

        if (!PublishSharedPrefs.getInstance(this).isDeviceRegistration()) {
            new WSFirebaseMessagingService(WAHomeScreenActivity.this).registerDevice();
        }
        // Runs after all intent flags and prefs above are set, and getNotifications follows it.
        init();

        getNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that repeated invalidateOptionsMenu calls never stack duplicate items;
        // on any tab other than 0 the menu stays empty.
        menu.clear();
        if (mainBottomNavView != null && mainBottomNavView.getSelectedTabPosition() == 0) {
            // 1001: notifications item, 23: refresh item
            menu.add(0, 1001, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 23, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(23).setIcon(getResources().getDrawable(R.drawable.ic_web_resource_refresh));
            // For example, a count of 0 gives the plain bell, and 3 gives the active one.
            if (unReadNotifications < 1) {
                menu.findItem(1001).setIcon(R.drawable.ic_notification_wa);
            } else {
                menu.findItem(1001).setIcon(R.drawable.ic_notification_wa_active);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        new PrefManager(this).setIsAppOpen(false);
        // A deep link that was clicked but not yet checked survives this destroy; in every other
        // case both flags and the stored deep link are reset.
        if (deepLinkClicked && !deepLinkedChecked) {
            //do nothing
        } else {
            deepLinkClicked = false;
            deepLinkedChecked = false;
            PublishSharedPrefs.getInstance(this).setDeepLink(null);
        }
        notificationTabClicked = false;
        // Unregisters the listener added in onCreate before the superclass tears down.
        mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        super.onDestroy();
    }

    @Override
    public void onDialogInteraction(WonderCategory data) {
        // All four static Categories inputs are overwritten before the level check, so even a
        // cleared filter replaces them.
        Categories.inputLevel =  data.getLevel();
        Categories.inputSyllabus = data.getSyllabus();
        Categories.inputGrade = data.getGrade();
        Categories.inputSubject = data.getSubject();

        // A level that is null or the literal text "null" in any case counts as no filter; the
        // shop list is then restored from the search list and the method returns early.
        if (data.getLevel()!=null && !data.getLevel().equalsIgnoreCase("null")){
            isFilterActive = true;
            WonderPublishApplication.crashReportPending = true;
            WonderApplication.appInForeground = true;
        }
        else {
            isShopLoaded = false;
            isFilterActive = false;
            mShopBookList.clear();
            WonderApplication.appInForeground = false;
            mShopBookList.addAll(mSearchBookList);
            return;
        }
        WonderFilter wonderFilter = new WonderFilter();

        // Each entry takes the category value when WonderPublishApplication.crashReportPending is
        // true and the literal string "null" otherwise.
        HashMap hashmap = new HashMap();
        hashmap.put("level", WonderPublishApplication.crashReportPending?data.getLevel():"null");
        hashmap.put("syllabus", WonderPublishApplication.crashReportPending?data.getSyllabus():"null");
        hashmap.put("grade", WonderPublishApplication.crashReportPending?data.getGrade():"null");
        hashmap.put("subject", WonderPublishApplication.crashReportPending?data.getSubject():"null");
        hashmap.put("categories", WonderPublishApplication.crashReportPending?"true":"null");
    }

    @Override
    public void onEmptyVideoList() {
        // Removes both the title text and its icons when the video list is empty.
        notificationTitleText.setText("");
        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }


    @Override
    public void onFragmentInteraction(String string) {

        // Only "profile" is acted on; its tab index comes from the flavor settings and sets the
        // app bar size.
        if ("profile".equalsIgnoreCase(string)) {
            int index = 0;
            index = flavorsSettingHelper.getTabIndex(string);
            changeAppbarSize(index);
        }

    }

    @Override
    public void onFragmentLoaded(String tab) {
        // The profile loader is shown on every call, before the tab is checked.
        loaderControlProfile(true);
        // "reload" skips the counter and fetches shop content immediately.
        if ("reload".equalsIgnoreCase(tab)) {
            getShopContent("");
        } else {
            loadedFragmentCount = loadedFragmentCount + 1;
            Log.e(TAG, tab + " Fragment loaded " + loadedFragmentCount);
            // With six tabs, for example, the fourth non-reload load makes the count equal 6 - 2 =
            // 4 and requests shop content.
            if (loadedFragmentCount == mainBottomNavView.getTabCount() - 2) {
                getShopContent("");
            }
        }
    }

    public void onGoogleLogin(boolean goToProfile) {
        // True starts sign-in; false calls changeAppbarSize with the fixed index 4.
        if (goToProfile) {
            signIn();
        } else {
            changeAppbarSize(4);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only three context values are recognised; any other value, or null, falls through to the
        // notification check alone.
        reloadContext = intent.getStringExtra("context");
        if (reloadContext != null && reloadContext.equalsIgnoreCase("shop_login_add_book")) {
            // The added book id is stored before the library reloads with this context.
            bookIdAdded = intent.getStringExtra("Added_Book_Id");
            getLibraryContent(reloadContext, true);
        } else if (reloadContext != null && reloadContext.equalsIgnoreCase("navigate_to_downloads")) {
            getLibraryContent("", false);
            // The notification frame is hidden for the downloads page (3) and shown again for the
            // home page (0), as onResume also does.
            frameLayoutNotification.setVisibility(View.GONE);
            fragmentViewPager.setCurrentItem(3);
        } else if (reloadContext != null && reloadContext.equalsIgnoreCase("navigate_to_home")) {
            frameLayoutNotification.setVisibility(View.VISIBLE);
            fragmentViewPager.setCurrentItem(0);
        }
        // Runs for every new intent, whatever its context, before the superclass handles it.
        checkForNotifNoDeeplink(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_search:
                // The search action only clears an active filter here and still consumes the
                // event.
                if (isFilterActive) {
                    resetFilterFields();
                }

                return true;

            case 23:
                // Refresh shows a snackbar and the shop loader, then refreshes the shop fragment
                // and the banners.
                getCustomSnackBar().show("Refreshing home...", Snackbar.LENGTH_SHORT);
                controlShopLoader(true);
                waShopFragment.refreshShop();
                getBanners();
                return true;
            case 1001:
            case R.id.notificationBtnWA:
                // The count is cleared before invalidateOptionsMenu so that the rebuilt menu shows
                // the plain icon; the menu item and the layout button share this branch.
                unReadNotifications = 0;
                invalidateOptionsMenu();
                startActivity(new Intent(WAHomeScreenActivity.this, NotificationActivityWA.class));
                return true;
            case R.id.statusWA:
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Each non-null receiver is unregistered here, mirroring its registration in onResume.
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
        }

        if (notificationDismissReceiver != null) {
            unregisterReceiver(notificationDismissReceiver);
        }

        if (notificationDeleteReceiver != null) {
            unregisterReceiver(notificationDeleteReceiver);
        }

        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text of two characters or fewer counts as cleared: "ab" restores the shop list, while
        // "abc" asks for suggestions. The restore runs only when both lists exist and their sizes
        // differ.
        if (newText == null || TextUtils.isEmpty(newText) || newText.length() <= 2) {
            if (mShopBookList != null && mSearchBookList != null) {
                if (mShopBookList.size() != mSearchBookList.size()) {
                    mShopBookList.clear();
                    mShopBookList.addAll(mSearchBookList);
                }
            }
        } else {
            // The query is kept and logged as a search analytics event with its term.
            getSearchSuggestion(newText);
            searchQuery = newText;
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, newText);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "search_term");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        }
        // Returning false lets the SearchView keep its default handling of the text change.
        return false;
    }

    public void onQuizClicked(DeepLinkResource resource) {
        String quizResDate = "";
        // A start date that is non-null, non-empty and not "null" marks a timed test; anything
        // else goes to the practice path.
        if (resource.getStartDate() != null && !resource.getStartDate().isEmpty() && !resource.getStartDate().equalsIgnoreCase("null")) {
            try {
                JSONObject resObj = new JSONObject(resource.getResourceDetails());
                quizResDate = resObj.optString("testResultDate");
                // "UTC" is removed before "T" is replaced with a space, since otherwise the T
                // inside it would become a space; "#" becomes ":", so "10#30#00Z" turns into
                // "10:30:00". If the details fail to parse, quizResDate stays empty.
                quizResDate = quizResDate.replace("#", ":").replace("UTC", "").replace("T", " ").replace("Z", "");
            } catch (JSONException e) {
                Log.e(TAG, "onQuizClicked: ", e);
            }
            // Both dates have "#" turned back into ":" before parsing, so the end date must be
            // non-null once a start date is present.
            LocalDateTime start = stringToDate(resource.getStartDate().replace("#", ":")),
                    end = stringToDate(resource.getEndDate().replace("#", ":"));
            // Both comparisons are strict, so a server time exactly equal to start or end matches
            // none of the three branches and nothing is shown.
            if (serverTimeHelper.getServerTime().isAfter(start)
                    && serverTimeHelper.getServerTime().isBefore(end)) {
                Intent quizIntent = new Intent(getApplicationContext(), TestInstructionActivity.class);
                try {
                    // Quiz JSON that fails to parse is stored as an empty object, so this path
                    // always writes an instruction object before the activity opens.
                    PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setQuizInstructionJson(new JSONObject(resource.getQuizJson()));
                } catch (JSONException e) {
                    PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setQuizInstructionJson(new JSONObject());
                }
                quizIntent.putExtra("jsonData", true);
                quizIntent.putExtra("bookId", resource.getBookId());

                quizIntent.putExtra("chapterId", resource.getChapterId());

                quizIntent.putExtra("shopView", false);

                quizIntent.putExtra("chapterName", resource.getChapterName());

                quizIntent.putExtra("quizId", resource.getResourceId());
                quizIntent.putExtra("isFromDeepLink", true);
                quizIntent.putExtra("testResultDate", quizResDate);

                // Seen resources are held in one comma-separated string; wrapping the id in commas
                // stops id 12 from matching inside 123, which relies on the stored string having
                // commas at both ends.
                if (wonderPubSharedPrefs.getSeenResources()
                        .contains("," + resource.getResourceId() + ",")) {
                    quizIntent.putExtra("isReAttempt", true);
                } else {
                    quizIntent.putExtra("isReAttempt", false);
                }
                openActivity(quizIntent);
            } else if (serverTimeHelper.getServerTime().isBefore(start)) {
                // Both out-of-window cases show an indefinite snackbar whose OK action goes to its
                // own acknowledgement method.
                customSnackBar.showWithAction("Test has not started yet", "OK",
                        Snackbar.LENGTH_INDEFINITE, this::onTestNotStartedAck);
            } else if (serverTimeHelper.getServerTime().isAfter(end)) {
                customSnackBar.showWithAction("Test has expired", "OK",
                        Snackbar.LENGTH_INDEFINITE, this::onTestExpiredAck);
            }
        } else {
            // The keys "chapterid" and "shopview" here differ in case from the timed path's keys,
            // and shopview is true here.
            Intent quizIntent = new Intent(getApplicationContext(), PracticeActivity.class);
            quizIntent.putExtra("activityType", resource.getChapterName());
            quizIntent.putExtra("bookId", resource.getBookId());
            quizIntent.putExtra("chapterid", resource.getChapterId());

            quizIntent.putExtra("quizId", resource.getResourceId());

            quizIntent.putExtra("shopview", true);
            try {
                PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setQuizInstructionJson(new JSONObject(resource.getQuizJson()));
            } catch (JSONException e) {
                PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setQuizInstructionJson(new JSONObject());
            }
            quizIntent.putExtra("jsonData", true);
            quizIntent.putExtra("isFromDeepLink", true);
            if (wonderPubSharedPrefs.getSeenResources()
                    .contains("," + resource.getResourceId() + ",")) {
                quizIntent.putExtra("isReAttempt", true);
            } else {
                quizIntent.putExtra("isReAttempt", false);
            }
            // Below Android N the intent also gets FLAG_ACTIVITY_NEW_TASK; it is built with the
            // application context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                quizIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            openActivity(quizIntent);
        }
    }

    public void onReadClicked(DeepLinkResource resource) {
        // Opens the resource in the chapter reader with its id, link and name.
        Intent in = new Intent(getApplicationContext(), ReadChapterActivity.class);
        in.putExtra(WonderApplication.extraResId, resource.getResourceId());
        in.putExtra(WonderApplication.extraResLink, resource.getResourceLink());
        // "pdf" is added only when the details parse and their fileType matches ignoring case; a
        // parse failure is logged and the other extras are still sent.
        try {
            JSONObject resObj = new JSONObject(resource.getResourceDetails());
            if ("pdf".equalsIgnoreCase(resObj.optString("fileType"))) {
                in.putExtra("fileType", "pdf");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        in.putExtra("", resource.getResourceLink());
        in.putExtra(WonderApplication.extraResName, resource.getChapterName());

        in.putExtra("shopView", false);
        // Only "true" in any case sets isEbook; the flag must be non-null.
        if (resource.getEbookFlag().equalsIgnoreCase("true")) {
            in.putExtra("isEbook", true);
        } else {
            in.putExtra("isEbook", false);
        }
        in.putExtra("bookId", resource.getBookId());
        in.putExtra("chapterId", resource.getChapterId());
        in.putExtra("deepLink", resource.getDeepLink());
        in.putExtra("isFromDeepLink", true);
        openActivity(in);
    }

    @Override
    protected void onResume() {

        try {
            setupProfileFields();
            // For a user type of "nil", an assignment fragment that exists is handed an empty
            // answer array.
            if (WonderPublishApplication.getInstance().getPreferences().getUserType().equalsIgnoreCase("nil")) {
                if (mAssignmentFragment != null) {
                    JSONArray answer = new JSONArray();
                    mAssignmentFragment.onRequestResponse(answer);
                }
            }
            Typeface typeface = Typeface.MONOSPACE;

            // Registered under plain action strings, and undone in onPause.
            if (notificationReceiver != null) {
                registerReceiver(notificationReceiver, new IntentFilter("notificationReceiver"));
            }

            if (notificationDismissReceiver != null) {
                registerReceiver(notificationDismissReceiver, new IntentFilter("notificationDismiss"));
            }

            if (notificationDeleteReceiver != null) {
                registerReceiver(notificationDeleteReceiver, new IntentFilter("notificationDelete"));
            }

            // In-app update checks
            try {


                // Two separate update-info requests are made, each with its own success handler.
                mAppUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                info -> onUpdateInfoAvailable(info));

                mAppUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                info -> onUpdateInfoChecked(info));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Banners are fetched only when a network connection is present.
            if (new InternetConnectionChecker().isNetworkConnected(getBaseContext())) {
                getBanners();
            }
            if (fragmentViewPager != null) {
                // Returning to pages 1 or 2 jumps back to the home page and shows the notification
                // frame again.
                if (fragmentViewPager.getCurrentItem() == 1 || fragmentViewPager.getCurrentItem() == 2) {

                    fragmentViewPager.setCurrentItem(0);
                    frameLayoutNotification.setVisibility(View.VISIBLE);
                }

            }
            super.onResume();

            // Opens the video tab once when it was requested
            if (new PrefManager(this).getVideoFragment().equalsIgnoreCase("video")) {
                // The stored request is cleared right after navigating, so it acts once.
                handleBottomNavigation("", 3);
                new PrefManager(this).setVideoFragment("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Empties the bundle after the superclass has written to it, so a recreated activity gets
        // no saved fragment or view state and rebuilds through onCreate.
        outState.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
