/*
 * Main home screen: it hosts the bottom tab navigation and the many fragments that call back into
 * it. It also resolves deep links passed in the launch intent and checks the app version against
 * the server, starting a Play Core in-app update when one is needed. It merges completed-test
 * results into the assigned-test list shown by the assignment fragment, and it decides when to
 * refresh notifications. Its methods share state through the shared preferences
 * (wonderPubSharedPrefs), the static bottom TabLayout and the inAppUpdateType field. Each update
 * path sets inAppUpdateType before it calls checkAppUpdate, and appUpdateInfoTask and
 * deepLinkLoader must be assigned before the methods that use them run.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.VersionChecker;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.helpers.ServerTimeHelper;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.o.d_2;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.DeepLinkResolver;
import com.mellevo.wonderpublish.Utils.DeepLinkResource;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.SignOutHelper;
import com.mellevo.wonderpublish.callbacks.ResultCallback;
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
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.Views.SendPostRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the interaction interfaces of every fragment it hosts, so those fragments report
 * events straight to this activity. It also acts as the tab-selection, click and search-query
 * listener for its own views.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction, TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener, LevelFragment.OnFragmentInteractionListener,
        FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener,TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {
    private static final String TAG = WAHomeScreenActivity.class.getName();
    private static final String SHOP_NAME = "Home";
    private static final int NOTIFICATION_ITEM_ID = 1001;

    /**
     * Static, so it is shared by every instance of the activity. The session-timeout callback in
     * checkLatestVersion checks it for null before calling changeScreen, because that callback can
     * run after the view is gone.
     */
    private static TabLayout mainBottomNavView;
    private Toolbar mainToolbar;
    ImageView btnBackHamburger;
    private ViewPager adViewPager;
    private NotificationFragment mNotificationFragment;
    private TextView tabBadgeTxt;
    private String searchQuery;
    private boolean isdeepLinkedLibrary;
    private boolean isShopLoaded;
    private boolean isCourseLoading = false;
    private boolean isLibraryLoading;
    private boolean isVersionChecked;
    private boolean isLibraryLoaded;
    private boolean isLoggedIn;
    private TextView mProfileUserNameText;
    private WAShopFragment waShopFragment;
    private LibraryFragment mLibraryFragment;
    private AssignmentFragment mAssignmentFragment;
    private ProfileFragment profileFragment;
    private boolean isFilterActive;
    private boolean testGenTypeSkip;
    private boolean testGenDiffLevelSkip;
    private JSONObject filterJson;
    private MenuItem mSearchItem;
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    private BottomSheetBehavior bottomSheetBehavior;
    private FilterDialogFragment filterDialogFragment;
    private EBookFragment eBookFragment;
    private TestGeneratorFragment mTestGeneratorFragment;
    private TestGenBooksFragment mTestGenBooksFrag;
    private CustomViewPager testGenViewPager;
    private CustomViewPager fragmentViewPager;
    private TestGenChapterFragment mTestGenChapterFrag;
    private TestGenNumqsFragment mTestGenNumqsFrag;
    private TestGenMCQTypeFragment mTestGenMCQTypeFrag;
    private DownloadedVideoFragment downloadedVideoFragment;
    private RelativeLayout mTestGenBottomSheet;
    private PublishSharedPrefs wonderPubSharedPrefs;
    private EBookFragment classesEbookFragment;
    private TextView  notificationTitleText;
    AppCompatImageButton telegramBtn,twitterBtn,instagramBtn,facebookBtn,browserBtn,
            buttonNotification,btnYoutube;
    FrameLayout frameLayoutNotification;
    private PrefManager prefManager;
    LinearLayout lltNotification;
    private CardView  googleCardView;
    FlavorSettings flavorsSettingHelper;
    private JSONArray suggestionArray;
    private CursorAdapter suggestionAdapter;
    private FrameLayout logoutLayout;
    private FrameLayout mainFrameLayout;
    private FrameLayout mSettingsLayout;
    /**
     * Starts as the text "none" rather than null, so string comparisons on it never fail on a
     * fresh activity.
     */
    private String asyncTaskStatus = "none";
    private String exam_removed;
    private String exam_added;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    Boolean googleSignInStatus = false;
    private TextView googleLoginBtn, fbLoginBtn;
    private Button mLogoutButton;
    private TestFragment testFragment;
    private boolean isDeepLinkedParamPresent;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver notificationDismissReceiver;
    private BroadcastReceiver notificationDeleteReceiver;
    private Runnable timeRunnable;
    private String loginType;
    /**
     * Public static deep-link flags and context strings live for the whole process, not for one
     * activity instance, so they survive the activity being recreated.
     */
    public static boolean deepLinkClicked;
    public static boolean deepLinkedChecked;
    public static String sharedResourceLink;
    public static String mScreenContext;
    public static String reloadContext;
    private FrameLayout manageStorageLayout;
    private FrameLayout infoTxtLayout;
    private TextView profilehelptext;
    private FrameLayout contactUsLayout;
    private FrameLayout historyTxtLayout;
    private FrameLayout FAQLayout;
    private FrameLayout appTutorialLayout;
    private FrameLayout inviteTxtLayout;
    private FrameLayout userSelectedCourseLayout;
    private List<WonderBook> mLibraryBookList;
    private List<WonderBook> mShopBookList;
    private List<WonderBook> mSearchBookList;
    private List<WonderBook> mTestGenBooksList;
    ArrayList<JSONObject> testQuestions;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String wonderLoginId;
    private String seingleSyllabus;
    private DeepLinkLoader deepLinkLoader;
    private AVLoadingIndicatorView mainLoader;
    private static boolean mUserLoggedIn;
    private String bookIdAdded;
    private static final String PREF_NAME = "welcome-screen";
    private static final int COURSE_SELECTION_CODE = 303;
    private boolean notificationTabClicked;
    private long lastClickTime = 0l;
    private int unReadNotifications = 0;
    private int PRIVATE_MODE = 0;
    private int RC_APP_UPDATE = 999;
    /**
     * Must be assigned before checkAppUpdate runs. If it is not, the call fails inside
     * checkAppUpdate's try block and is only logged.
     */
    private Task<AppUpdateInfo> appUpdateInfoTask;
    /**
     * Defaults to an immediate update. checkLatestVersion switches it to FLEXIBLE when the server
     * response has no usable forceUpdate value, and checkIfForceUpdateRequired always sets it back
     * to IMMEDIATE.
     */
    private int inAppUpdateType = AppUpdateType.IMMEDIATE;

    private ImageView logoImageView;
    private ImageView profileCircleImageView;
    private d_2 userImageGlideKey;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private AppUpdateManager mAppUpdateManager;
    private boolean isAssigmentCalled;
    private List<String> purchasedBookIds;

    private boolean permRequest;
    /**
     * Static, so the selected book position is shared across instances and keeps its value when a
     * new activity instance is created.
     */
    private static int mSelectedBookPosition = 0;

    public ServerTimeHelper serverTimeHelper;


    private String userId,email,name;
    private ScheduledExecutorService service;
    private ScheduledFuture future;
    private HandlerThread handlerThread;
    private boolean isDeepLinked;
    private int totalLoadedBooks = 20;
    private int loadedFragmentCount;
    private FragmentManager fragmentManager;
    private CustomFragmentAdapter adapter;
    AppEventsLogger logger;
    private CustomFragmentAdapter fragmentAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private TextView mLogin;
    private TextView mSignUp;

    private ViewOutlineProvider outlineProvider;

    TextView logoutTitle;

    List<String> typeList;

    /**
     * Copies the results of completed tests onto the matching assigned tests and
     * hands the updated list to the assignment fragment.
     */
    private void arrangeCompleteTests(JSONArray completedTests, JSONArray assignedTests) {
        // Outer loop over completed tests. For each one, every assigned test is scanned and all
        // entries whose testId matches are updated, not just the first.
        for (int i = 0; i < completedTests.length(); i++) {
            JSONObject completedTest = completedTests.optJSONObject(i);
            // optString returns an empty string when the key is missing, so such a test never
            // matches a non-empty testId.
            String testGenId = completedTest.optString("testgenid");
            for (int j = 0; j < assignedTests.length(); j++) {
                JSONObject assignedTest = assignedTests.optJSONObject(j);
                // The match ignores case, so ids that differ only in letter case are treated as
                // the same test.
                if (assignedTest.optString("testId").equalsIgnoreCase(testGenId)) {
                    try {
                        int skipped = completedTest.optInt("skipped");
                        int totalQuestions = completedTest.optInt("totalQuestions");
                        // The correct count is total minus (skipped + wrong). Example:
                        // totalQuestions 10, skipped 2, wrongAnswers 3 gives "5 correct out of
                        // 10". The subtraction is evaluated before the string concatenation
                        // because it sits to the left of the first string.
                        assignedTest.put("result",
                                totalQuestions - (skipped + completedTest.optInt("wrongAnswers")) + " correct out of " + totalQuestions);
                        // The raw counts are copied as strings (optString), not as numbers, so
                        // consumers of assignedTests see text values.
                        assignedTest.put("totalQuestions", completedTest.optString("totalQuestions"));
                        assignedTest.put("wrongAnswers", completedTest.optString("wrongAnswers"));
                        assignedTests.put(j, assignedTest);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }
            }
            // Called once per completed test, each time with the whole assignedTests array as
            // updated so far. When completedTests is empty the fragment is never called.
            mAssignmentFragment.onRequestResponse(assignedTests);
        }
    }

    /**
     * A null or empty name does nothing. "shop" selects tab 0, and "assignments" selects the tab
     * position that the flavor settings give for that name.
     */
    private void changeScreen(String screenName) {
        if (screenName != null && !screenName.isEmpty()) {
            // Any other name, such as "profile", leaves the selected tab unchanged.
            if (!screenName.equals("shop")) {
                if (screenName.equals("assignments")) {
                    mainBottomNavView.getTabAt(flavorsSettingHelper.getTabPosition("assignments")).select();
                }
            } else {
                mainBottomNavView.getTabAt(0).select();
            }
        }
    }

    private void checkAppUpdate() {
        try {
            // The listener runs only if the update-info task succeeds. On failure nothing is
            // attached, so no update dialog appears.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onAppUpdateInfoReceived(appUpdateInfo));
        }catch (Exception e){
            Log.e(TAG,"checkAppUpdate: ",e);
        }

    }

    /**
     * Scans the "results" array for the entry whose id matches resourceId (ignoring case) and maps
     * its resType to a localized chapter label. It returns null when nothing matches, when the
     * results array is absent, or when the resType is not one of the listed cases.
     */
    private String checkDeepLinkedResType(String resourceId, JSONObject response) {
        String resourceName = null;
        JSONArray arr = BookResponseParser.getJSONArraySafe(response, "results");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    String obtainedResType = obj.optString("resType");
                    if (resourceId.equalsIgnoreCase(obj.getString("id"))) {
                        switch (obtainedResType) {
                            case "Notes":
                                // optString gives an empty string for a missing key, which passes
                                // this test and picks notes_chapter. Only a sharing value of JSON
                                // null or the text "null" selects read_chapter.
                                if (obj.optString("sharing") != null && !obj.optString("sharing").equalsIgnoreCase("null")) {
                                    resourceName = getString(R.string.notes_chapter);
                                } else {
                                    resourceName = getString(R.string.read_chapter);
                                }
                                break;
                            case "Reference Web Links":
                                resourceName = getString(R.string.solutions_chapter);
                                break;
                            case "Reference Videos":
                                resourceName = getString(R.string.videos_chapter);
                                break;
                            case "Multiple Choice Questions":
                                resourceName = getString(R.string.objective_types_chapter);
                                break;
                            case "Flash cards":
                                resourceName = getString(R.string.flash_cards_chapter);
                                break;
                            case "KeyValues":
                                resourceName = getString(R.string.revision_chapter);
                                break;
                            case "QA":
                                // "QA" has no string resource, so the literal type name is
                                // returned as the label.
                                resourceName = "QA";
                                break;

                        }
                        // Stops scanning after the first id match, even if the match had an
                        // unknown resType and produced no label.
                        break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                    // getString throws when an entry has no id, and the scan ends there. The
                    // method then returns whatever label was found before that point, normally
                    // null.
                    break;
                }
            }
        }
        return resourceName;
    }

    private void checkForDeepLink() {
        // Nothing happens unless the intent explicitly flags a deep-linked resource. The
        // "deepLink" extra is only parsed in that case.
        if (getIntent().getBooleanExtra("deepLinkResource", false)) {
            Uri linkUri = Uri.parse(getIntent().getStringExtra("deepLink"));
            boolean isFbDeepLink = getIntent().getBooleanExtra("fbdeepLink", false);
            // When arriving from login, non-link-service links wait for the user's library to load
            // before navigating. The loader is shown only for that path.
            if (getIntent().getBooleanExtra("fromLogin", false)) {
                if (isFbDeepLink) {
                    openFBShopBookDetails(linkUri);
                } else {
                    startStopDeepLinkLoader(true);
                    deepLinkLoader.setMessage("Loading Library...");
                    // The library callback hands the loaded list together with the original URI to
                    // onLibraryLoadedForDeepLink, which does the navigation.
                    getLibraryBookList(list -> onLibraryLoadedForDeepLink(linkUri, list));
                }
            } else {
                // Outside the login path, the loader is shown before either branch, so the
                // link-service path also displays it.
                startStopDeepLinkLoader(true);
                if (isFbDeepLink) {
                    openFBShopBookDetails(linkUri);
                } else {
                    // The resolver reports its progress, result and failure through callbacks.
                    // Each callback hops to the UI thread with runOnUiThread before touching the
                    // loader, toasts or navigation.
                    new DeepLinkResolver(this, linkUri, new ResultCallback<DeepLinkResource>() {
                        @Override
                        public void onFailure(Exception e) {
                            WAHomeScreenActivity.this.runOnUiThread(() -> {
                                if (e != null) {
                                    Toast.makeText(WAHomeScreenActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
                                            .show();
                                }
                                // On failure the app falls back to the shop details of the link's
                                // bookId query parameter. If the link has no bookId, that id is
                                // null.
                                DeepLinkResource resource = new DeepLinkResource();
                                resource.setBookId(linkUri.getQueryParameter("bookId"));
                                WAHomeScreenActivity.this.openShopBookDetails(resource);
                            });
                        }

                        @Override
                        public void updateStatus(String status) {
                            WAHomeScreenActivity.this.runOnUiThread(() -> WAHomeScreenActivity.this.deepLinkLoader.setMessage(status));
                        }

                        @Override
                        public void onSuccess(DeepLinkResource resource) {
                            WAHomeScreenActivity.this.runOnUiThread(() -> {
                                WAHomeScreenActivity.this.deepLinkLoader.setMessage("Navigating to resource...");
                                // A successful resolution with no resource uses the same bookId
                                // fallback as the failure path.
                                if (resource != null) {
                                    WAHomeScreenActivity.this.redirectToScreen(resource);
                                } else {
                                    DeepLinkResource bookResource = new DeepLinkResource();
                                    bookResource.setBookId(linkUri.getQueryParameter("bookId"));
                                    WAHomeScreenActivity.this.openShopBookDetails(bookResource);
                                }
                            });
                        }
                    }).execute();
                }
            }
        }
    }

    private void checkForNotifNoDeeplink() {
        // Delegates to the overload with a null argument.
        checkForNotifNoDeeplink(null);
    }

    private void checkGoogleUser() {
        // Applies only to a user whose access token is not the "nil" sentinel and whose login type
        // is "googleLogin", and only in flavors where force_mobile_login is false.
        if (!wonderPubSharedPrefs.getAccessToken().equalsIgnoreCase("nil")
                && "googleLogin".equalsIgnoreCase(wonderPubSharedPrefs.getLoginType())
                && !getResources().getBoolean(R.bool.force_mobile_login)) {
            new SignOutHelper(this, flavorsSettingHelper, mainLoader, "mobileFlow");
            // Switches to the shop tab before showing the logout dialog, so the dialog appears
            // over the home tab.
            changeScreen("shop");
            googleUserLogoutDialog();
        }
    }

    private void checkIfForceUpdateRequired() {
        // The cached value is the server's appVersion JSON that checkLatestVersion stores. When it
        // is empty, the version is fetched from the server instead of being read from the cache.
        if (!wonderPubSharedPrefs.getAppVersion().isEmpty()) {
            try {
                JSONObject versionObject = new JSONObject(wonderPubSharedPrefs.getAppVersion());
                // An update is considered only when neither the cached server version nor the
                // recorded store version equals the literal "1.5.3".
                if (!"1.5.3".equalsIgnoreCase(versionObject.optString("appVersion"))
                        && !"1.5.3".equalsIgnoreCase(wonderPubSharedPrefs.getPlayStoreVersion())) {
                    // optString never returns null, so the real test is that forceUpdate is
                    // non-empty and not the text "null". Only then is an immediate update started.
                    if (versionObject.optString("forceUpdate") != null
                            && !versionObject.optString("forceUpdate").equalsIgnoreCase("null")
                            && !versionObject.optString("forceUpdate").isEmpty()) {
                        inAppUpdateType = AppUpdateType.IMMEDIATE;
                        checkAppUpdate();
                    } else {
                        // Clearing the cache means the next call finds it empty and falls through
                        // to checkLatestVersion for a fresh server check.
                        wonderPubSharedPrefs.setAppVersion("");
                    }
                } else {
                    wonderPubSharedPrefs.setAppVersion("");
                }
            } catch (JSONException e) {
                // Malformed cached JSON is only logged and stays stored, so later calls hit the
                // same parse error.
                Log.e(TAG, e.getMessage());
            }
        } else {
            checkLatestVersion();
        }
    }

    private void checkLatestVersion() {
        VersionChecker versionChecker = new VersionChecker();
        PublishSharedPrefs sharedPrefs = PublishSharedPrefs.getInstance(this);
        versionChecker.getLatestVersion(new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int responseCode) {
                // A 401 response shows the session-timeout dialog. Every failure, 401 or not, is
                // logged with its response code.
                if (responseCode == 401) {
                    WAHomeScreenActivity.this.showSessionTimeOutDialog(() -> {
                        if (WAHomeScreenActivity.mainBottomNavView != null) {
                            WAHomeScreenActivity.this.changeScreen("profile");
                        }
                    });
                }
                Log.e(WAHomeScreenActivity.TAG, "" + responseCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // When the activity was opened from a notification, that notification is marked
                // read as soon as the version check succeeds.
                if (WAHomeScreenActivity.this.getIntent().getStringExtra("notificationId") != null
                        && !WAHomeScreenActivity.this.getIntent().getStringExtra("notificationId").isEmpty()) {
                    WAHomeScreenActivity activity = WAHomeScreenActivity.this;
                    activity.notificationRead(activity.getIntent().getStringExtra("notificationId"));
                }
                // optString never returns null, so this checks that appVersion is present and not
                // JSON null. The version string itself is read from the nested appVersion object.
                if (response != null && response.optString("appVersion") != null
                        && !response.optString("appVersion").equalsIgnoreCase("null")) {
                    // The server's version equals "1.5.3", so the cached version is cleared and a
                    // SendPostRequest is run instead of an update.
                    if ("1.5.3".equalsIgnoreCase(response.optJSONObject("appVersion").optString("appVersion"))) {
                        sharedPrefs.setAppVersion("");
                        new SendPostRequest(WAHomeScreenActivity.this).execute();
                    } else if (!response.optJSONObject("appVersion").optString("appVersion")
                            .equalsIgnoreCase(sharedPrefs.getPlayStoreVersion())) {
                        sharedPrefs.setAppVersion(response.optJSONObject("appVersion").toString());
                        if (response.optString("forceUpdate") != null
                                && !response.optString("forceUpdate").equalsIgnoreCase("null")
                                && !response.optString("forceUpdate").isEmpty()) {
                            WAHomeScreenActivity.this.inAppUpdateType = AppUpdateType.IMMEDIATE;
                        } else {
                            WAHomeScreenActivity.this.inAppUpdateType = AppUpdateType.FLEXIBLE;
                        }
                        WAHomeScreenActivity.this.checkAppUpdate();
                    } else if (sharedPrefs.getAccessToken().equalsIgnoreCase("nil")
                            && WAHomeScreenActivity.this.getResources().getBoolean(R.bool.restrict_user_login_count)) {
                        WAHomeScreenActivity.this.verifySessionCount(sharedPrefs.getUserName());
                    }
                } else {
                    // A response without appVersion follows the same SendPostRequest path as the
                    // matching-version case.
                    new SendPostRequest(WAHomeScreenActivity.this).execute();
                }
            }
        });
    }

    private void checkNewNotifications(JSONObject response) {
        // A nonzero last-seen id means earlier notifications were recorded. Only a strictly newer
        // latestNotificationId refreshes the list; for example, stored 40 and latest 42 refreshes,
        // while latest 40 just stops the loader.
        if (Mellevo.getInstance().getSharedPrefs().getLastNotificationId() != 0) {
            try {
                // optInt returns 0 when latestNotificationId is missing, so a response without it
                // never triggers a refresh here.
                if (response.optInt("latestNotificationId") > wonderPubSharedPrefs.getLastNotificationId()) {
                    updateNotifications(response);
                } else {
                    startStopNotificationLoader(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                startStopNotificationLoader(false);
            }
        } else {
            try {
                // With no last-seen id, the list is always refreshed. If mLibraryBookList is still
                // null, the size call throws, and the catch only stops the loader without updating
                // notifications.
                Log.d(TAG, "Library Book List Size: " + mLibraryBookList.size());
                updateNotifications(response);
            } catch (Exception e) {
                startStopNotificationLoader(false);
            }
        }
    }

}
