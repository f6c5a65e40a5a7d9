/*
 * Runs the home screen: a bottom tab bar picks pages of a fragment pager, and each tab's text
 * decides the action bar title, the page shown, any data load and the analytics "Navigate" event
 * that go with it. Many fragments call back into the activity through the interfaces it
 * implements. The test-generator callbacks check for a logged-in user id and a network connection,
 * then fetch quiz types and quiz levels in turn and hand the results to the MCQ type fragment.
 * Shared state ties these calls together: the fetched type list, the skip flags, the fetched
 * questions, and flags recording whether library and shop content are loaded.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import com.android.wslibrary.api.AssignmentApi;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.TestGenOption;
import com.android.wslibrary.models.TestGenSelection;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.WonderApplication;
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
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements every fragment's interaction interface, so the fragments in its pagers
 * reach it through one object. It is also the tab-selection and search-query listener.
 */
public class WAHomeScreenActivity extends BaseActivity implements
        View.OnClickListener, WAShopFragment.OnFragmentInteraction, TabLayout.OnTabSelectedListener,
        SearchView.OnQueryTextListener,
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface,
        LiveClassesFragment.OnFragmentInteractionListener, EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener, UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener,
        NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {
    private static final String TAG = WAHomeScreenActivity.class.getName();
    /**
     * Static, so it is shared by every instance of this activity. The assignments branch reads its
     * second tab, and the 401 handlers check it for null before switching screens.
     */
    private static TabLayout mainBottomNavView;
    /**
     * Holds the question objects from the latest successful level fetch. Each success replaces the
     * whole list.
     */
    ArrayList<JSONObject> testQuestions;
    private ProfileFragment profileFragment;
    private CustomViewPager fragmentViewPager;
    /**
     * Set by the quiz-type fetch. The level-fetch success path reads it again to rebuild the
     * "Select Test Type" option.
     */
    List<String> typeList;
    /**
     * Each flag is true when the server returned exactly one choice, so that selection step was
     * filled in automatically instead of being shown.
     */
    private boolean testGenDiffLevelSkip, testGenTypeSkip;
    private TestGenChapterFragment mTestGenChapterFrag;
    private TestGenMCQTypeFragment mTestGenMCQTypeFrag;
    private CustomViewPager testGenViewPager;
    /**
     * Static and public. When it equals "shop_login_add_book" (any case), selecting the library
     * tab forces a fresh library load.
     */
    public static String reloadContext;
    private AVLoadingIndicatorView mainLoader;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean isLoggedIn;
    private List<WonderBook> mLibraryBookList;
    private NotificationFragment mNotificationFragment;
    /**
     * Cleared by the library branch whenever library content must be fetched again.
     */
    private boolean isLibraryLoaded;
    /**
     * Checked by the Home tab, which requests shop content only while this is false.
     */
    private boolean isShopLoaded;
    private DownloadedVideoFragment downloadedVideoFragment;
    private TextView notificationTitleText;
    FrameLayout frameLayoutNotification;
    private TextView tabBadgeTxt;
    /**
     * True only after the notification tab is selected. Every other tab branch resets it to false.
     */
    private boolean notificationTabClicked;
    private LibraryFragment mLibraryFragment;
    /**
     * Read by onStop to decide whether to hide the main loader.
     */
    Boolean googleSignInStatus = false;

    /**
     * The checks run in this order: logged in and online starts the multiple-books generator;
     * otherwise, if offline, the connection toast shows; otherwise the log-in toast shows. A
     * logged-out user who is also offline therefore sees only the connection message. Any
     * exception is printed and swallowed.
     */
    @Override
    public void onStartMultipleBooksTestGen() {
        try{
            InternetConnectionChecker connChecker = new InternetConnectionChecker();
            // A user id equal to "nil" (ignoring case) counts as not logged in here, which is why
            // the final branch asks the user to log in.
            if (!WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(this)) {
                startTestGen("multiple books");
            } else if (!connChecker.isNetworkConnected(this)) {
                Toast.makeText(this, "Please connect to internet to access Test Generator", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Please log in to access Test Generator.", Toast.LENGTH_SHORT).show();

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Uses the same login-then-network order as the multiple-books starter. It checks the network
     * with the application context and has no exception guard, so a failure here propagates to the
     * caller.
     */
    @Override
    public void onStartMultipleChaptersTestGen() {
        InternetConnectionChecker connChecker = new InternetConnectionChecker();
        if (!WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(getApplicationContext())) {
            startTestGen("multiple chapters");
        } else if (!connChecker.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(this, "Please connect to internet to access Test Generator", Toast.LENGTH_SHORT).show();
        } else{
            Toast.makeText(this, "Please log in to access Test Generator.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same gate as the other two starters and passes "single chapter" to startTestGen
     * only when both the login and network checks pass.
     */
    @Override
    public void onStartSingleChapterTestGen() {
        InternetConnectionChecker connChecker = new InternetConnectionChecker();
        if (!WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(getApplicationContext())) {
            startTestGen("single chapter");
        } else if (!connChecker.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(this, "Please connect to internet to access Test Generator", Toast.LENGTH_SHORT).show();
        } else{
            Toast.makeText(this, "Please log in to access Test Generator.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the main loader only when googleSignInStatus is true. The flag is still true after
     * this runs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (googleSignInStatus) {
            mainLoader.hide();
            googleSignInStatus = true;
        }
        Log.e(TAG, "On Stop");
    }

    /**
     * Chooses a branch by the tab's text, not its position, so changing a tab's label changes
     * which branch runs. Text that matches no case falls to the default branch, which shows pager
     * page 0.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null) {
            String tabTag = tab.getText().toString();
            int position = tab.getPosition();

            // The selected position is recorded in relaunchTab before any branch runs, so it is
            // stored even for unmatched tabs.
            WonderPublishApplication.relaunchTab = position;
            invalidateOptionsMenu();
            // Position 4 skips the app-bar resize here. The profile branches call changeAppbarSize
            // themselves.
            if (position != 4)
                changeAppbarSize(position);
            if (tabTag != null) {
                switch (tabTag) {
                    case "live_videos":
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Online Course");
                        }
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        break;
                    case "e_books":

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("E-Books");
                        }
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        break;
                    // Library flow for a logged-in user with books. A forced reload happens when
                    // reloadContext is "shop_login_add_book" or WonderApplication.isInitialized is
                    // set. Otherwise the stored books are used: an empty list triggers a fetch
                    // with false, and a non-empty list goes straight to the library fragment.
                    case "library":
                        notificationTabClicked = false;
                        fragmentViewPager.setCurrentItem(position);
                        // The local database stays open for this whole branch and is closed only
                        // after every path below has run.
                        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
                        dataSource.openDatabase();
                        List<WonderBook> orders = dataSource.getAllUserBooks();
                        // A logged-out user skips the database list entirely, and the fragment
                        // receives an empty list.
                        if (!WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil")) {
                            if (isLoggedIn || (mLibraryBookList != null && !mLibraryBookList.isEmpty())) {
                                // isInitialized is cleared together with the forced reload, so the
                                // next library selection falls back to the stored books unless
                                // reloadContext still matches.
                                if ((!TextUtils.isEmpty(reloadContext) && reloadContext.equalsIgnoreCase("shop_login_add_book")) || WonderApplication.isInitialized) {
                                    isLibraryLoaded = false;
                                    WonderApplication.isInitialized = false;
                                    getLibraryContent("library", true);
                                } else if (orders != null) {
                                    if (orders.isEmpty()) {
                                        isLibraryLoaded = false;
                                        getLibraryContent("library", false);
                                    } else {
                                        if (mLibraryBookList != null && !mLibraryBookList.isEmpty()) {
                                            mLibraryFragment.onRequestResponse(orders);
                                        } else {
                                            mLibraryFragment.onRequestResponse(orders);
                                        }
                                    }
                                }
                            } else {
                                // Freshly logged in with no library yet: refresh the user state, then show the stored books or fetch them
                                isLoggedIn = !WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil");
                                // This branch runs when isLoggedIn was false and no books were
                                // held in memory. It updates isLoggedIn, refreshes the profile
                                // fields, then shows stored books or fetches them with a forced
                                // reload.
                                isLibraryLoaded = false;
                                profileFragment.setupProfileFields();
                                handleActionBarView(false);
                                if (orders != null && !orders.isEmpty()) {
                                    mLibraryFragment.onRequestResponse(orders);
                                } else {
                                    getLibraryContent("library", true);
                                }
                            }
                        } else {
                            mLibraryFragment.onRequestResponse(new ArrayList<>());
                        }
                        dataSource.closeDatabase();
                        // The library analytics event is logged on every path through this branch,
                        // logged in or not.
                        Bundle bundle4 = new Bundle();
                        bundle4.putString(FirebaseAnalytics.Param.ITEM_NAME, "Library");
                        bundle4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                        mFirebaseAnalytics.logEvent("Navigate", bundle4);
                        break;
                    // onStartMultipleBooksTestGen only shows a toast when the user is offline or
                    // logged out. The title and page change below still happen in that case.
                    case "Create a Test":
                        onStartMultipleBooksTestGen();
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Create a Test");
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        break;
                    // Refreshes the profile fields before showing the page, so the profile
                    // reflects the current login state.
                    case "profile":
                        notificationTabClicked = false;
                        handleActionBarView(false);
                        if (!isLoggedIn && !WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil"))
                            handleActionBarView(false);
                        profileFragment.setupProfileFields();
                        fragmentViewPager.setCurrentItem(position);
                        Bundle bundle6 = new Bundle();
                        bundle6.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile");
                        bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                        mFirebaseAnalytics.logEvent("Navigate", bundle6);
                        changeAppbarSize(position);

                        break;
                    // Moves the pager first, then opens a separate activity on top of it.
                    case "Live_Classes":
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        startActivity(new Intent(this, LiveVideosActivity.class));
                        break;
                    case "My_Courses":
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        startActivity(new Intent(this, LibraryActivity.class));
                        break;
                    // The notification title text doubles as a "Select" control with a checkbox
                    // icon. It is blanked when there are no downloads, and the notification frame
                    // is hidden while this tab is shown.
                    case "video":
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Downloads");
                        }
                        notificationTitleText.setVisibility(View.VISIBLE);
                        if (downloadedVideoFragment.isNoDownloadAvailable()) {
                            notificationTitleText.setText("");
                            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        } else {
                            notificationTitleText.setText("Select");
                            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(
                                    ContextCompat.getDrawable(this, android.R.drawable.checkbox_off_background), null, null, null);
                        }
                        frameLayoutNotification.setVisibility(View.GONE);
                        // Asks the downloads fragment to look for new downloads each time this tab
                        // is selected.
                        downloadedVideoFragment.checkForNewDownload();
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        break;
                    case "test_series":
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Test series");
                        }
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = false;
                        break;
                    case "Home":
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Winners");
                        }
                        notificationTitleText.setVisibility(View.GONE);
                        fragmentViewPager.setCurrentItem(position);
                        // Shop content is requested only while isShopLoaded is false, so returning
                        // to Home does not refetch it.
                        if (!isShopLoaded)
                            getShopContent("shop");
                        Bundle bundle2 = new Bundle();
                        bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store");
                        bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                        mFirebaseAnalytics.logEvent("Navigate", bundle2);
                        notificationTabClicked = false;
                        // Shows the notification frame again, undoing what the video tab hid.
                        frameLayoutNotification.setVisibility(View.VISIBLE);
                        break;
                    case "notification":
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("Notifications");
                        }
                        // Notifications are marked as read only when the badge is showing, which
                        // avoids a call when nothing is unread.
                        if (tabBadgeTxt != null && tabBadgeTxt.getVisibility() == View.VISIBLE) {
                            mNotificationFragment.markAsReadNotification();
                        }
                        // Clears the system notifications, then hides the tab badge and resets its
                        // stored count.
                        WSFirebaseMessagingService firebaseMessagingService = new WSFirebaseMessagingService(this);
                        firebaseMessagingService.clearNotifications(this);
                        tabBadgeTxt.setVisibility(View.GONE);
                        clearNotificationBadgeCount();
                        Bundle bundle3 = new Bundle();
                        bundle3.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notification");
                        bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                        mFirebaseAnalytics.logEvent("Navigate", bundle3);
                        fragmentViewPager.setCurrentItem(position);
                        notificationTabClicked = true;
                        break;
                    // If a second tab exists, this shows the assignments page and fetches
                    // assignments. If not, it behaves exactly like the profile branch.
                    case "assignments":
                        notificationTabClicked = false;
                        if (mainBottomNavView.getTabAt(1) != null) {
                            handleActionBarView(true);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setTitle("Assignments");
                            }
                            if (!isLoggedIn && !WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil"))
                                handleActionBarView(false);
                            fragmentViewPager.setCurrentItem(position);
                            Bundle bundle5 = new Bundle();
                            bundle5.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assignments");
                            bundle5.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                            mFirebaseAnalytics.logEvent("Navigate", bundle5);
                            getAssignments();
                        } else {
                            // No second tab present: behave like the profile tab
                            handleActionBarView(false);
                            if (!isLoggedIn && !WonderPublishApplication.getInstance().getPreferences().getUserId().equalsIgnoreCase("nil"))
                                handleActionBarView(false);
                            profileFragment.setupProfileFields();
                            fragmentViewPager.setCurrentItem(position);
                            Bundle bundle6 = new Bundle();
                            bundle6.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile");
                            bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                            mFirebaseAnalytics.logEvent("Navigate", bundle6);
                            changeAppbarSize(position);
                        }
                        break;
                    // An unrecognised tab restores the full action bar view and shows page 0,
                    // whatever position was tapped.
                    default:
                        notificationTabClicked = false;
                        handleActionBarView(true);
                        fragmentViewPager.setCurrentItem(0);
                        break;
                }
            }
        }
    }

    /**
     * Passes the fragment's loader flag straight through, so the fragment controls when the shared
     * loader shows.
     */
    @Override
    public void onTestGenNumqsFragInteraction(Boolean shouldShowLoader) {
        showHideLoader(shouldShowLoader);
    }

    /**
     * Fetches quiz levels for the selected items and type. On success it moves to page 2, rebuilds
     * the type option from the typeList field, stores the returned questions, and then offers a
     * level picker or skips it. If no levels come back, nothing advances.
     */
    @Override
    public void onTestGenQuesLevelRequest(List data, String type) {
        new AssignmentApi().fetchQuizLevels(objectListToString(data), type, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // resultsArr holds the "results" array from the response and is the source of
                // testQuestions.
                JSONArray resultsArr = ServerResponseProcessingEngine.getJsonArray(response, "results");
                try {
                    testGenViewPager.setCurrentItem(2, true);
                    if (mTestGenChapterFrag != null) {
                        TestGenMCQTypeFragment.selectedType = null;
                        mTestGenMCQTypeFrag.onTestGenertorResponse(data);
                    }
                    List<TestGenOption> testTypeOptions = new ArrayList<>();
                    TestGenOption curOption = new TestGenOption();
                    curOption.setTitle("Select Test Type");
                    curOption.setItems(typeList);
                    testTypeOptions.add(curOption);
                    mTestGenMCQTypeFrag.onTestGenQuizTypeResponse(testTypeOptions, "type");
                    // Starts a new list, so questions from an earlier fetch never carry over.
                    testQuestions = new ArrayList<>();
                    for (int i = 0; i < resultsArr.length(); i++) {
                        JSONObject questionObject = resultsArr.getJSONObject(i);
                        testQuestions.add(questionObject);
                    }
                } catch (JSONException e) {
                      // A JSON error is only logged. Level processing below still runs, possibly
                      // with a partly filled question list.
                      Log.e(TAG, e.getMessage());
                }

                // This local typeList holds difficulty levels and shadows the field, so the field
                // keeps the quiz types.
                List<String> typeList = ServerResponseProcessingEngine.processTestQuizLevelsResponse(response);
                // For example, two levels show a "Select Difficulty Level" picker with both, while
                // exactly one level is selected automatically and the flow advances.
                if (typeList.size() > 1) {
                    testGenDiffLevelSkip = false;
                    List<TestGenOption> testLevelsOptions = new ArrayList<>();
                    TestGenOption levelOption = new TestGenOption();
                    levelOption.setTitle("Select Difficulty Level");
                    levelOption.setItems(typeList);
                    testLevelsOptions.add(levelOption);
                    mTestGenMCQTypeFrag.onTestGenQuizTypeResponse(testLevelsOptions, "level");
                } else if (typeList.size() == 1) {
                    testGenDiffLevelSkip = true;
                    TestGenSelection.setSelectedLevel(typeList.get(0));
                    // With one level, the bottom-sheet step moves on to "testgentypes" without a
                    // view, and testGenDiffLevelSkip records the skip.
                    onBottomSheetNext(null, "testgentypes");
                }
            }

            @Override
            public void onWSResultFailed(String errorMessage, int errorCode) {
                // A 401 shows the session-timeout dialog, and its action switches to the profile
                // screen. The error toast and the step back run for every error code, including
                // 401.
                if (errorCode == 401)
                    showSessionTimeOutDialog(() -> {
                        if (mainBottomNavView != null) {
                            changeScreen("profile");
                        }
                    });
                Utils.showErrorToast(WAHomeScreenActivity.this, errorCode);
                // Returns the bottom sheet one step so the user can retry from the previous
                // selection.
                onBottomSheetBack();
            }
        });
    }

    /**
     * Fetches quiz types for the selected items. More than one type shows a type picker on page 2.
     * Exactly one type is selected automatically and chains straight into the level request. An
     * empty result does nothing.
     */
    @Override
    public void onTestGenQuesTypeRequest(List data) {
        new AssignmentApi().fetchQuizTypes(objectListToString(data), new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // Stored in the field because the level-fetch success path rebuilds the type
                // option from it.
                typeList = ServerResponseProcessingEngine.processTestQuizTypesResponse(response);
                if (typeList.size() > 1) {
                    testGenTypeSkip = false;
                    testGenViewPager.setCurrentItem(2, true);
                    if (mTestGenChapterFrag != null) {
                        TestGenMCQTypeFragment.selectedType = null;
                        mTestGenMCQTypeFrag.onTestGenertorResponse(data);
                    }
                    List<TestGenOption> testTypeOptions = new ArrayList<>();
                    TestGenOption curOption = new TestGenOption();
                    curOption.setTitle("Select Test Type");
                    curOption.setItems(typeList);
                    testTypeOptions.add(curOption);
                    mTestGenMCQTypeFrag.onTestGenQuizTypeResponse(testTypeOptions, "type");
                } else if (typeList.size() == 1) {
                    testGenTypeSkip = true;
                    TestGenSelection.setSelectedType(typeList.get(0));
                    // Passes the single type on, so the type and level requests run in sequence
                    // without any user input.
                    onTestGenQuesLevelRequest(data, typeList.get(0));
                }
            }

            @Override
            public void onWSResultFailed(String errorMessage, int errorCode) {
                // Handles failure the same way as the level request: a session dialog on 401, an
                // error toast, then one step back in the bottom sheet.
                if (errorCode == 401)
                    showSessionTimeOutDialog(() -> {
                        if (mainBottomNavView != null) {
                            changeScreen("profile");
                        }
                    });
                Utils.showErrorToast(WAHomeScreenActivity.this, errorCode);
                onBottomSheetBack();
            }
        });
    }

}
