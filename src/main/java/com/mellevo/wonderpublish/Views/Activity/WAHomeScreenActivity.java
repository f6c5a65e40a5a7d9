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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.AppConfigService;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.time.ServerTimeManager;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.signature.ObjectKey;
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
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import androidx.fragment.app.FragmentTransaction;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.models.BookSection;
import com.android.wslibrary.models.Chapter;
import com.android.wslibrary.assignments.AssignmentService;
import com.android.wslibrary.services.NotificationService;
import com.android.wslibrary.services.TestChapterService;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.wonderpublish.Utils.CoursesDataManager;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.RootChecker;
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.ContextCompat;
import com.android.wslibrary.assignments.UserService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.mellevo.wonderpublish.Utils.IndiaStatesData;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import com.android.wslibrary.assignments.AnnotationSyncService;
import com.android.wslibrary.api.EndpointRegistry;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.mellevo.wonderpublish.Utils.EmailValidator;
import com.mellevo.wonderpublish.Utils.ShopFilterState;
import com.mellevo.wonderpublish.Views.Categories;
import com.mellevo.wonderpublish.Views.WonderComponentMessagingInterface;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import com.razorpay.PaymentResultListener;
import tracking.analytics.user.identity.UserTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import androidx.appcompat.widget.AppCompatImageView;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Fragment.WALiveClasses;
import com.mellevo.wonderpublish.Views.Fragment.WAMyCourses;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import com.google.android.exoplayer2.util.Util;
import com.mellevo.wonderpublish.Utils.CustomBottomSheetBehavior;
import com.mellevo.wonderpublish.services.AudioPlayerService;
import java.util.Collections;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Menu;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.android.wslibrary.parsing.OfflineChecker;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import androidx.core.view.GravityCompat;
import com.android.wslibrary.assignments.TestGenService;
import com.android.wslibrary.models.TestGenSelection;
import com.mellevo.wonderpublish.Views.Fragment.ContactBottomSheetFragment;
import org.apache.commons.lang3.StringUtils;
import com.android.wslibrary.models.WonderCategory;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.mellevo.wonderpublish.Utils.FcmTokenUploadTask;
import java.util.HashMap;
import com.android.wslibrary.api.AssignmentApi;
import com.android.wslibrary.models.TestGenSection;
import android.os.PersistableBundle;
import com.android.wslibrary.models.ChapterElementsModel;
import android.os.AsyncTask;
import com.android.wslibrary.assignments.BooksManager;

/*
 * Hosts the home screen's shop, library, assignment, notification and test-generator fragments,
 * and fills them with data fetched through the library's services. Each service reports back on a
 * listener callback, which hands the data to whichever fragment field is set, so those fragment
 * fields are shared state that must be assigned before the matching fetch starts.
 * getLibraryBookList caches the user's books in the application's primary slot, and
 * displayLibraryBookList reads them back from there. The test generator runs in a bottom sheet
 * with its own view pager, and closeSingleChapTestGen removes those fragments and returns to the
 * first main page.
 */
/**
 * Implements every hosted fragment's interaction interface, so each fragment calls back into this
 * one activity instead of talking to another fragment.
 */

/*
 * Hosts the app's home screen, where a non-swipeable view pager of fragments is switched by code,
 * with a notification badge, Google sign-in, Play in-app updates, deep-link resolution, logout and
 * a state/district update dialog. init() wires the views, then picks the first screen: a pending
 * reloadContext, then a relaunch message and tab from the intent, then a deep link, otherwise the
 * shop. Fields such as reloadContext, googleSignInStatus, unReadNotifications and
 * downloadedVideoFragment carry state between these callbacks. Update callbacks share
 * mAppUpdateManager, RC_APP_UPDATE and inAppUpdateType, so whatever value inAppUpdateType holds is
 * used both to check whether an update type is allowed and to start it.
 */

/*
 * Home-screen activity that hosts the tabbed fragments and reacts to their callbacks, keeps a
 * notification badge in step with broadcasts, runs the sign-in chain and routes deep links.
 * Sign-in runs as a chain of callbacks: registerUser leads to requestLogin, which leads to
 * requestUserDetails. Each step starts the next only on success, and every failure ends the chain
 * by hiding mainLoader. The access token stored in shared prefs decides whether the user counts as
 * logged in; the text "nil" means logged out, and deep-link routing, profile image loading and
 * user tracking all check it. The static fields mScreenContext, reloadContext and
 * mainBottomNavView are shared by every instance of the activity, and the shop filter state lives
 * in static fields of Categories and ShopFilterState.
 */
/**
 * Implements the interaction interfaces of many fragments, so those fragments call back into this
 * single activity rather than into each other.
 */

/*
 * Builds the home screen: setUpToolbar colors the system bars and wires the drawer and its toggle,
 * setupClicks sends drawer and social button taps to the activity's own click handler, setupDrift
 * passes the stored user's name and an email to a helper, and setupFragmentSlide fills the pager
 * from the tab_string resource. None of the views, the pager adapter or the flavor helper is
 * created here, so all of them must be assigned before these methods run. setupFragmentSlide first
 * decides which pages exist and then styles each tab by its page title. When a Notification tab is
 * present, it also makes the broadcast receiver (registered in onResume) that clears
 * notifications.
 */
// Main home screen: navigation drawer, toolbar and bottom tab navigation.

/*
 * Runs part of the home screen. It checks the signed-in user's session and sends unverified users
 * to mobile confirmation, and it opens the four-step test generator in a bottom sheet. It keeps
 * the purchased book id list in sync and broadcasts changes to it, and it shows the session-limit,
 * state/district and logout dialogs. It also imports new server notifications that are not yet
 * stored locally. Most helpers share the activity's fields (preferences, fragments, the static
 * bottom tab bar), so they assume those fields were set before the helper runs.
 */
/**
 * Implements the callback interfaces of the fragments it hosts, so each fragment calls back into
 * this one activity; the notification selection methods below are one such callback pair.
 */

/*
 * Runs the home screen with a bottom tab bar and acts as the callback target for many fragments,
 * including shop, library, profile, notifications, filters and test generation. Activity results
 * are routed by request code, and by the selected tab's position or text, to the profile fragment,
 * the library fragment or an assignments refresh. Banners, shop paging and search go through
 * AssignmentHandler, whose listeners push results back into the shop fragment or the shared book
 * lists. One loader view, mainLoader, is shown and hidden by several fragment callbacks. The
 * search view built in initSearchView sends typed text either to a local library filter or to
 * server suggestions and searches, depending on a boolean resource.
 */

/*
 * Runs the home screen: it answers clicks in the drawer and the menu, handles the back button, and
 * runs a test generator inside a bottom sheet with several pages. The generator starts in
 * onBooksListRequest, which fetches books from TestGenService and keeps only those found in the
 * local user database. Each later step comes through onBottomSheetNext, keyed by a type string,
 * and stores its choices in the static TestGenSelection. The last step requests the questions and
 * starts PracticeActivity with them. onBottomSheetBack and onBackPressed move back through the
 * same pages and sheets, and both rely on the sheet behaviours, the pager and the loader already
 * being set, since none of these methods assign them.
 */
/**
 * Implements the callback interface of every fragment it hosts, so each fragment reports to this
 * one activity; the test-generator fragments drive the bottom-sheet methods below.
 */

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
/**
 * Implements the tab, search-text and click listeners as well as every listed fragment callback,
 * so one activity instance is the single receiver for all of them.
 */

/*
 * Runs the home screen: a bottom tab bar picks pages of a fragment pager, and each tab's text
 * decides the action bar title, the page shown, any data load and the analytics "Navigate" event
 * that go with it. Many fragments call back into the activity through the interfaces it
 * implements. The test-generator callbacks check for a logged-in user id and a network connection,
 * then fetch quiz types and quiz levels in turn and hand the results to the MCQ type fragment.
 * Shared state ties these calls together: the fetched type list, the skip flags, the fetched
 * questions, and flags recording whether library and shop content are loaded.
 */
/**
 * The activity implements every fragment's interaction interface, so the fragments in its pagers
 * reach it through one object. It is also the tab-selection and search-query listener.
 */

/*
 * Home-screen activity that receives deep links, notification taps and callbacks from many hosted
 * fragments, and routes each one to a player, a web view, a book details screen or a dialog. Video
 * and web-link handlers first check connectivity with OfflineChecker and do nothing when offline.
 * Scheduled videos compare their start time against serverTimeHelper, so that helper must be set
 * before onVideoClicked runs. Login checking goes through SessionCountChecker, whose JSON answer
 * picks between OTP verification, requestLogin and error dialogs. Many interface callbacks have
 * empty bodies, so those fragment events have no effect in this activity.
 */

/*
 * Refreshes notifications and book lists for the home screen in the background, then hands the
 * results back to the UI thread. GetLibraryContentTask reads a JSON object holding "context" and
 * "isAddBookToLibrary". It may refresh server time through serverTimeHelper, always fetches
 * notifications, and then asks BooksManager for either test generator books or library books.
 * Fetched lists go into the application's primary slot, and UI updates are posted with
 * runOnUiThread. The task and the activity share asyncTaskStatus and isLibraryLoading to track
 * progress.
 */

/**
 * Implements the interaction interfaces of every fragment it hosts, so those fragments report
 * events straight to this activity. It also acts as the tab-selection, click and search-query
 * listener for its own views.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener, PaymentResultListener,
        WAShopFragment.OnFragmentInteraction, TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener, LevelFragment.OnFragmentInteractionListener,
        FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener,TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener, AssignmentFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {
    /**
     * Uses the fully qualified class name as the log tag for the Log.d and Log.e calls below.
     * <p>
     * Used as the tag for every error log written by the task.
     */
    private static final String TAG = WAHomeScreenActivity.class.getName();
    private static final String SHOP_NAME = "Home";
    private static final int NOTIFICATION_ITEM_ID = 1001;

    /**
     * Static, so it is shared by every instance of the activity. The session-timeout callback in
     * checkLatestVersion checks it for null before calling changeScreen, because that callback can
     * run after the view is gone.
     * <p>
     * Static, so it outlives a single activity instance. The session-timeout action in
     * getChapterList checks it for null before calling changeScreen.
     * <p>
     * Static, so the last instance's init() overwrites it and it keeps pointing at that instance's
     * tab layout after the activity is gone.
     * <p>
     * Static, so the selected tab position that prepareFilter reads is whatever tab layout was
     * last assigned here.
     * <p>
     * Static, so one tab layout reference is shared by every instance of this activity rather than
     * held per instance.
     * <p>
     * Static, so every instance of this activity shares one tab bar reference; showFeatures and
     * startTestGen both act on it.
     * <p>
     * Static, so every instance of this activity shares it; the methods here read it without a
     * null check, so it must be assigned before any result or callback arrives.
     * <p>
     * Static, so every instance of the activity shares one reference; the session-timeout
     * callbacks check it for null before calling changeScreen("profile").
     * <p>
     * Static and possibly null, so onCreateOptionsMenu checks it; its tab count also sets the
     * threshold used in onFragmentLoaded.
     * <p>
     * Static, so it is shared by every instance of this activity. The assignments branch reads its
     * second tab, and the 401 handlers check it for null before switching screens.
     */
    private static TabLayout mainBottomNavView;
    // Toolbar
    private Toolbar mainToolbar;
    ImageView btnBackHamburger;
    private ViewPager adViewPager;
    private NotificationFragment mNotificationFragment;
    /**
     * May be null; updateBadge checks for null before touching it and otherwise clears the badge.
     */
    private TextView tabBadgeTxt;
    /**
     * Holds the last typed text longer than two characters.
     */
    private String searchQuery;
    private boolean isdeepLinkedLibrary;
    /**
     * When this is false, closeSingleChapTestGen calls getShopContent after returning to the first
     * page.
     * <p>
     * Cleared together with isFilterActive by resetFilterFields whenever the shop filter is reset.
     * <p>
     * Checked by the Home tab, which requests shop content only while this is false.
     */
    private boolean isShopLoaded;
    private boolean isCourseLoading = false;
    /**
     * Guard read by getLibraryContent: while true, new library requests are dropped rather than
     * queued.
     * <p>
     * Set to true when doInBackground starts and cleared only in onPostExecute.
     */
    private boolean isLibraryLoading;
    private boolean isVersionChecked;
    /**
     * Cleared by the library branch whenever library content must be fetched again.
     * <p>
     * Only when this is true can a "library_testgen" context reach the test generator branch;
     * otherwise every run takes the library branch.
     */
    private boolean isLibraryLoaded;
    private boolean isLoggedIn;
    private TextView mProfileUserNameText;
    /**
     * Each page fragment below is created only when tab_string enables its tab, so any of them may
     * stay null.
     * <p>
     * May be null, so the library callback checks it before pushing the book count and purchased
     * ids.
     */
    private WAShopFragment waShopFragment;
    private LibraryFragment mLibraryFragment;
    private AssignmentFragment mAssignmentFragment;
    private ProfileFragment profileFragment;
    private boolean isFilterActive;
    private boolean testGenTypeSkip;
    /**
     * Read only by onBottomSheetBack: when this flag and testGenTypeSkip are both true, going back
     * from page 3 moves two pages instead of one.
     * <p>
     * Each flag is true when the server returned exactly one choice, so that selection step was
     * filled in automatically instead of being shown.
     */
    private boolean testGenDiffLevelSkip;
    private JSONObject filterJson;
    private MenuItem mSearchItem;
    /**
     * Checked for the CustomBottomSheetBehavior subtype when the bottom sheet changes state, so it
     * can be locked.
     */
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    private BottomSheetBehavior bottomSheetBehavior;
    private FilterDialogFragment filterDialogFragment;
    private EBookFragment eBookFragment;
    private TestGeneratorFragment mTestGeneratorFragment;
    /**
     * The four test-generator fragments live only while the bottom sheet is open.
     * closeSingleChapTestGen nulls them, and callbacks check for null before using them.
     * <p>
     * Created on the first successful book fetch if nothing has set it yet, then reused so later
     * fetches update the same fragment.
     */
    private TestGenBooksFragment mTestGenBooksFrag;
    /**
     * getChapterList works on this pager after chapters arrive.
     */
    private CustomViewPager testGenViewPager;
    private CustomViewPager fragmentViewPager;
    private TestGenChapterFragment mTestGenChapterFrag;
    private TestGenNumqsFragment mTestGenNumqsFrag;
    private TestGenMCQTypeFragment mTestGenMCQTypeFrag;
    private DownloadedVideoFragment downloadedVideoFragment;
    private RelativeLayout mTestGenBottomSheet;
    private PublishSharedPrefs wonderPubSharedPrefs;
    /**
     * Receives both "liveclasses" and "onlinecourse" books from displayShopBookList.
     */
    private EBookFragment classesEbookFragment;
    /**
     * tabBadgeTxt is only assigned from the Notification tab's custom view, so it stays null when
     * tab_string has no Notification entry.
     */
    private TextView  notificationTitleText;
    AppCompatImageButton telegramBtn,twitterBtn,instagramBtn,facebookBtn,browserBtn,
            buttonNotification,btnYoutube;
    FrameLayout frameLayoutNotification;
    private PrefManager prefManager;
    LinearLayout lltNotification;
    private CardView  googleCardView;
    FlavorSettings flavorsSettingHelper;
    /**
     * Holds the latest "searchList" array from getSearchSuggestion and must be set before
     * getSuggestionCursor reads it.
     * <p>
     * Read by suggestion position in the suggestion listener, so its order must match the rows
     * shown by suggestionAdapter.
     */
    private JSONArray suggestionArray;
    /**
     * Receives the cursor built by getSuggestionCursor, and an empty cursor with the same two
     * columns when getSearchedItems submits a query.
     * <p>
     * Maps the cursor column "suggest_text_1" onto the suggestionTxt view of each suggestion row.
     */
    private CursorAdapter suggestionAdapter;
    private FrameLayout logoutLayout;
    private FrameLayout mainFrameLayout;
    private FrameLayout mSettingsLayout;
    /**
     * Starts as the text "none" rather than null, so string comparisons on it never fail on a
     * fresh activity.
     * <p>
     * Holds the label of the last step reached. It is reset to "none" at the start of each run,
     * returned from doInBackground and logged in onPostExecute. It is written from the background
     * thread and from the BooksManager callbacks.
     */
    private String asyncTaskStatus = "none";
    private String exam_removed;
    private String exam_added;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    /**
     * Cleared to false on every path through both sign-in handlers, whether sign-in succeeded or
     * failed.
     * <p>
     * Set to true by signIn once the Google sign-in flow has been started.
     * <p>
     * Read by onStop to decide whether to hide the main loader.
     */
    Boolean googleSignInStatus = false;
    private TextView googleLoginBtn, fbLoginBtn;
    private Button mLogoutButton;
    private TestFragment testFragment;
    private boolean isDeepLinkedParamPresent;
    /**
     * These are registered only when a Notification tab exists, listening for the custom actions
     * notificationReceiver, notificationDismiss and notificationDelete.
     */
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver notificationDismissReceiver;
    private BroadcastReceiver notificationDeleteReceiver;
    private Runnable timeRunnable;
    /**
     * Must be non-null by the time a 401 login failure arrives, because equalsIgnoreCase is called
     * on it; it is also saved to prefs after user details load.
     */
    private String loginType;
    /**
     * Public static deep-link flags and context strings live for the whole process, not for one
     * activity instance, so they survive the activity being recreated.
     * <p>
     * Static, so they outlive this instance; onDestroy keeps both flags and the stored deep link
     * only when deepLinkClicked is true and deepLinkedChecked is still false, and onCreate resets
     * deepLinkedChecked on every creation.
     */
    public static boolean deepLinkClicked;
    /**
     * Static flag, cleared before the library is reloaded for request code 101.
     */
    public static boolean deepLinkedChecked;
    /**
     * Filled only when the launch intent has no "context" extra but does carry "sharedResource".
     */
    public static String sharedResourceLink;
    /**
     * Static and public, so its value is shared by every instance. followDeepLink sets it to
     * "library" only on its logged-in library branch.
     * <p>
     * Set to "library" by relaunchTab when tab 1 is relaunched; because it is static, the value
     * outlives this activity instance.
     */
    public static String mScreenContext;
    /**
     * Static, so a value set here outlives this activity instance; init() checks it before any
     * intent extra and, when it is non-empty, calls reloadRequiredContext() instead of choosing a
     * screen itself.
     * <p>
     * Read by reloadRequiredContext in a string switch, so it must be non-null before that call or
     * the switch throws a NullPointerException.
     * <p>
     * Set from the "context" extra in onCreate when present, and overwritten in every onNewIntent
     * call, with null if that intent has no such extra.
     * <p>
     * Static and public. When it equals "shop_login_add_book" (any case), selecting the library
     * tab forces a fresh library load.
     */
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
    /**
     * Created lazily and cleared on every displayLibraryBookList call, so it only ever holds the
     * latest primary-slot contents.
     */
    private List<WonderBook> mLibraryBookList;
    /**
     * Indexed directly by the position passed to getBookDetails, so positions must match the order
     * in which the shop shows books.
     * <p>
     * Refilled in place from mSearchBookList whenever the search text or the category filter is
     * cleared, so both lists must already exist at those points.
     */
    private List<WonderBook> mShopBookList = new ArrayList<>();
    private List<WonderBook> mSearchBookList = new ArrayList<>();
    /**
     * Holds whatever list onBottomSheetNext last received, whatever the step. onChapterListRequest
     * passes it to getChapterList, so chapters load for the books stored by the "testgenbooks"
     * step.
     */
    private List<WonderBook> mTestGenBooksList;
    /**
     * Rows that each carry "diffLevel" and "count" strings; the "testgentypes" step searches them
     * for the question count of the chosen level.
     * <p>
     * Holds the question objects from the latest successful level fetch. Each success replaces the
     * whole list.
     */
    ArrayList<JSONObject> testQuestions;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Credentials and profile fields for the sign-in chain; registerUser and requestLogin send
     * wonderLoginId as the username and userId as the password.
     */
    private String wonderLoginId;
    private String seingleSyllabus;
    /**
     * Created lazily by startStopNotificationLoader and reused for every later show or hide.
     */
    private DeepLinkLoader deepLinkLoader;
    /**
     * One loader shared by the library, profile, shop and filter callbacks, so each of them can
     * hide a loader another one showed.
     * <p>
     * Loader for the whole screen; showHideLoader and the session-count callbacks show and hide
     * it, so it must be bound before either runs.
     */
    private AVLoadingIndicatorView mainLoader;
    /**
     * Static, so one instance sets this for every instance; setupProfileFields is the only place
     * shown that writes it.
     */
    private static boolean mUserLoggedIn;
    private String bookIdAdded;
    private static final String PREF_NAME = "welcome-screen";
    private static final int COURSE_SELECTION_CODE = 303;
    /**
     * True only after the notification tab is selected. Every other tab branch resets it to false.
     */
    private boolean notificationTabClicked;
    private long lastClickTime = 0l;
    /**
     * Unread count for the notification button badge; the button's click handler resets it to
     * zero.
     * <p>
     * Raised by one for each badge broadcast in refreshNotificationBadge and lowered by
     * notificationRead, which clamps it at zero.
     * <p>
     * Chooses between the plain and active notification icons; reset to 0 when the notification
     * item is tapped.
     * <p>
     * Set by updateBadge to the stored unread count.
     */
    private int unReadNotifications = 0;
    private int PRIVATE_MODE = 0;
    /**
     * Request code passed to both startUpdateFlowForResult calls, so the update flow's result
     * comes back tagged with 999.
     */
    private int RC_APP_UPDATE = 999;
    /**
     * Must be assigned before checkAppUpdate runs. If it is not, the call fails inside
     * checkAppUpdate's try block and is only logged.
     * <p>
     * The update info task of the mAppUpdateManager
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
    /**
     * Created from the current time when null, passed into the profile image request, then reset
     * to null, so every setUpProfileData call builds a new one.
     */
    private ObjectKey userImageGlideKey;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Update manager object to manage update flow
     */
    private AppUpdateManager mAppUpdateManager;
    /**
     * getAssignments starts a network fetch only while this is false and the user is logged in.
     * <p>
     * When true, getAssignments is expected to skip refetching; refreshAssignments sets it back to
     * false first.
     */
    private boolean isAssigmentCalled;
    /**
     * Starts as the stored ids of the last library list, is cleared and refilled in place by
     * updatePurchaseBookIds and passed on to SearchActivity by
     * showResultScreen, so it must be non-null before either runs.
     * <p>
     * May be null; getPurchaseBookIds returns an empty list in that case.
     */
    private List<String> purchasedBookIds;

    private boolean permRequest;
    /**
     * Static, so the selected book position is shared across instances and keeps its value when a
     * new activity instance is created.
     */
    private static int mSelectedBookPosition = 0;

    /**
     * Quiz start and end windows are compared against this helper's server time, which is synced
     * at the start of onCreate.
     * <p>
     * Source of server time for the start-time check in onVideoClicked; a video with a start date
     * reads it through getServerTime.
     * <p>
     * Must be assigned before the task runs with isAddBookToLibrary true, because it is
     * dereferenced on that path.
     */
    public ServerTimeManager serverTimeHelper;


    /**
     * email, name and userId are copied into the OTP payload in verifySessionCount, and userId is
     * sent as the password field.
     */
    private String userId,email,name;
    private ScheduledExecutorService service;
    private ScheduledFuture future;
    private HandlerThread handlerThread;
    /**
     * followDeepLink reads this flag together with isdeepLinkedLibrary and the access token to
     * choose the screen a deep link opens.
     */
    private boolean isDeepLinked;
    /**
     * Starts at one page of 20 and grows by rows for every page after the first; for example
     * getNextShopPage(20, 20) raises it to 40.
     */
    private int totalLoadedBooks = 20;
    /**
     * Counts non-reload onFragmentLoaded calls; shop content is requested once when it reaches the
     * tab count minus two, and later loads push it past that value so they do not trigger again.
     */
    private int loadedFragmentCount;
    private FragmentManager fragmentManager;
    private CustomFragmentAdapter adapter;
    /**
     * Facebook event logger used by openFBShopBookDetails; it must be set before a campaign link
     * arrives.
     */
    AppEventsLogger logger;
    /**
     * Must be constructed before setupFragmentSlide, which only adds pages to it; pages and their
     * tabs appear in the order they are added.
     */
    private CustomFragmentAdapter fragmentAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private TextView mLogin;
    private TextView mSignUp;

    private ViewOutlineProvider outlineProvider;

    TextView logoutTitle;

    /**
     * Set by the quiz-type fetch. The level-fetch success path reads it again to rebuild the
     * "Select Test Type" option.
     */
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
     * A null or empty name does nothing. "shop" selects tab 0, and any other name, such as
     * "assignments" or "profile", selects the tab position that the flavor settings give for it.
     */
    private void changeScreen(String screenName) {
        if (screenName != null && !screenName.isEmpty()) {
            // A name the flavor has no tab for, such as "library" here, leaves the selected tab
            // unchanged.
            if (!screenName.equals("shop")) {
                if (flavorsSettingHelper.getTabPosition(screenName) >= 0) {
                    mainBottomNavView.getTabAt(flavorsSettingHelper.getTabPosition(screenName)).select();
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
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onUpdateInfoReceived(appUpdateInfo));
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
                    // loadDeepLinkBook, which does the navigation.
                    getLibraryBookList(list -> loadDeepLinkBook(linkUri, list));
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
        AppConfigService versionChecker = new AppConfigService();
        PublishSharedPrefs sharedPrefs = PublishSharedPrefs.getInstance(this);
        versionChecker.fetchLatestVersion(new ResultListener() {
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
        if (Mellevo.getInstance().getLibraryDb().getNotifId() != 0) {
            try {
                // optInt returns 0 when latestNotificationId is missing, so a response without it
                // never triggers a refresh here.
                if (response.optInt("latestNotificationId") > wonderPubSharedPrefs.getNotifId()) {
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


    /**
     * Shows the dialog only when RootChecker reports a rooted device. setCancelable(false) keeps
     * back presses and outside taps from closing it, so exitApp is the only way
     * out.
     */
    private void checkRootedDevice() {
        if (RootChecker.isDeviceRooted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
            AlertDialog alertDialog = builder.setTitle("Alert")
                    .setMessage("This is a rooted device.\nWinners Institute app will not run on rooted device.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> exitApp(dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Tears down the test-generator flow and restores the main screen: it collapses the sheet and
     * shows the bottom navigation again. It then removes the generator fragments from both the
     * fragment manager and the adapter, and drops their references. Finally it moves the main
     * pager to page 0 and loads the shop if it was never loaded. Nothing happens before the sheet
     * was first opened.
     */
    private void closeSingleChapTestGen() {
        if (testGenBooksBottomSheetBehavior != null && testGenBooksBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // Clears the count fragment's error message while that fragment is still referenced,
            // just before it is removed and nulled.
            mTestGenNumqsFrag.clearErrorMsg();
            testGenBooksBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mainBottomNavView.setVisibility(View.VISIBLE);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mTestGenBooksFrag);
            fragmentTransaction.remove(mTestGenChapterFrag);
            fragmentTransaction.remove(mTestGenMCQTypeFrag);
            fragmentTransaction.commit();
            fragmentManager.popBackStack();
            // All four fragments are removed from the adapter here, including the count fragment,
            // so none of their pages remain.
            adapter.removeFragment(mTestGenBooksFrag, "");
            adapter.removeFragment(mTestGenChapterFrag, "");
            adapter.removeFragment(mTestGenMCQTypeFrag, "");
            adapter.removeFragment(mTestGenNumqsFrag, "");
            // Nulling these makes later callbacks skip delivery, such as the null check on
            // mTestGenChapterFrag in getChapterList when a request finishes after the sheet
            // closed.
            mTestGenBooksFrag = null;
            mTestGenChapterFrag = null;
            mTestGenMCQTypeFrag = null;
            mTestGenNumqsFrag = null;
            // Must follow the removals so the view pager rebuilds its pages from the shorter
            // fragment list.
            adapter.notifyDataSetChanged();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Winners");
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
            fragmentViewPager.setCurrentItem(0);
            if (!isShopLoaded) {
                getShopContent("shop");
            }
            // Resets the notification-tab flag so returning from the generator does not count as a
            // tab click.
            notificationTabClicked = false;

        }
    }

    /**
     * Rebuilds mLibraryBookList from the book model stored in the application's primary slot,
     * which getLibraryBookList fills. A missing model or book list yields an empty list.
     * mLibraryFragment must already be set.
     */
    private void displayLibraryBookList(List<WonderBook> bookList) {
        WonderPublishApplication wonderPublishApplication = WonderPublishApplication.getInstance();
        if (mLibraryBookList == null) {
            mLibraryBookList = new ArrayList<>();
        }
        mLibraryBookList.clear();
        BookListResult model = wonderPublishApplication.getModelForSlot(WonderPublishApplication.primarySlot);
        if (model != null && model.getBooks() != null) {
            for (WonderBook m : model.getBooks()) {
                mLibraryBookList.add(m);
            }
        }


        // The fragment gets its own ArrayList, so adding or removing items there leaves
        // mLibraryBookList unchanged.
        List<WonderBook> bookListClone = new ArrayList<>();
        bookListClone.addAll(mLibraryBookList);
        mLibraryFragment.onRequestResponse(bookListClone);
    }


    /**
     * Splits shop books into three lists by book type and sends each list to its fragment; a
     * fragment whose field is null is skipped. For example, books typed "ebook", "testseries" and
     * "onlinecourse" land one each in the ebook, test and classes lists. Any other type is
     * dropped. getBookType must not return null, because a switch on a null string throws.
     */
    private void displayShopBookList(List<WonderBook> bookList) {
        List<WonderBook> testBookList = new ArrayList<>();
        List<WonderBook> liveClassesBookList = new ArrayList<>();
        List<WonderBook> eBookList = new ArrayList<>();
        for (WonderBook m : bookList) {
            switch (m.getBookType()) {
                case "ebook":
                    eBookList.add(m);
                    break;
                case "testseries":
                    testBookList.add(m);
                    break;

                // Both types fall through to the same list, so live classes and online courses
                // share classesEbookFragment.
                case "liveclasses":
                case "onlinecourse":
                    liveClassesBookList.add(m);
                    break;

            }

        }
        if (eBookFragment != null) {
            eBookFragment.displayShopBookList(eBookList);
        }
        if (testFragment != null) {
            testFragment.displayShopBookList(testBookList);
        }
        if (classesEbookFragment != null) {
            classesEbookFragment.displayShopBookList(liveClassesBookList);
        }
    }

    /**
     * Sends the selected books' IDs to the chapter service and builds one TestBookWithChapters per
     * returned book ID, then hands them to the chapter fragment. Without a network connection it
     * only shows a toast, and no request or sheet navigation happens.
     */
    private void getChapterList(List<WonderBook> bookList, String bookString) {
        WonderPublishApplication.loggingEnabled = false;
        WonderPublishApplication.sessionActive = true;
        List<String> bookIds = new ArrayList<>();
        // IDs keep the order of bookList. The whole list is joined by objectListToString into one
        // request parameter.
        for (int i = 0; i < bookList.size(); i++) {
            WonderBook model = bookList.get(i);

            bookIds.add(model.getID());
        }
        boolean isNetworkAvailable = getNetworkState();
        if (isNetworkAvailable) {
            new TestChapterService().fetchChapters(objectListToString(bookIds), new ResultListener() {
                @Override
                public void onWSResultFailed(String errorjson, int result) {
                    // A 401 response first opens the session-timeout dialog, whose action switches
                    // to the profile screen. The error toast and onBottomSheetBack below still run
                    // for 401 and for every other failure code.
                    if (result == 401) {
                        showSessionTimeOutDialog(() -> {
                            if (mainBottomNavView != null) {
                                changeScreen("profile");
                            }
                        });
                    }
                    Utils.showErrorToast(WAHomeScreenActivity.this, result);
                    onBottomSheetBack();
                }

                @Override
                public void onWSResultSuccess(JSONObject chapterListResponse, int reqType) {
                    // The map is keyed by book ID, and each key becomes one BookSection
                    // entry. A null or empty map takes the "No test found" toast instead.
                    Map<String, List<Chapter>> userTestMap = ServerResponseProcessingEngine.processTestChapterListResponse(chapterListResponse);
                    if (userTestMap != null && userTestMap.size() > 0) {
                        List<BookSection> testBooksWithChapter = new ArrayList<>();
                        Set<String> keys = userTestMap.keySet();
                        // The local database is opened once for all keys and closed after the
                        // loop. getUserBookById must find every returned ID locally, since its
                        // title is read without a null check.
                        WonderDataSource wonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                        wonderDataSource.openDatabase();
                        for (String key : keys) {
                            BookSection testbookModel = new BookSection();
                            testbookModel.setBookId(key);
                            testbookModel.setBookTitle(wonderDataSource.getUserBookById(key).getTitle());
                            testbookModel.setChapters(userTestMap.get(key));
                            testBooksWithChapter.add(testbookModel);
                        }
                        wonderDataSource.closeDatabase();
                        testGenViewPager.setCurrentItem(1, true);
                        // The chapter fragment may have been nulled by closeSingleChapTestGen
                        // while the request was in flight.
                        if (mTestGenChapterFrag != null) {
                            mTestGenChapterFrag.onTestGenertorResponse(testBooksWithChapter);
                        }

                    } else
                        Toast.makeText(WAHomeScreenActivity.this, "No test found in selected book(s).", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Please connect to internet first", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches the user's books, stores them in the application's primary slot, then reads the slot
     * back and hands a copy to the callback. That way the callback sees exactly what
     * displayLibraryBookList would read later.
     */
    private void getLibraryBookList(LibraryBookListCallback libraryBookListCallback) {
        BooksManager libraryService = new BooksManager();
        // Array holder so the anonymous listener can replace the list
        List<WonderBook>[] bookListHolder = new List[]{new ArrayList<WonderBook>()};
        libraryService.getLibraryBooks(true, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> bookList, int reqType) {
                WonderPublishApplication wonderPublishApplication = WonderPublishApplication.getInstance();
                Integer primarySlot = WonderPublishApplication.primarySlot;
                // The slot is written before it is read back below, so the list handed to the
                // callback comes from the stored model.
                wonderPublishApplication.setModelForSlot(new BookListResult(bookList), primarySlot);
                if (bookListHolder[0] == null) {
                    bookListHolder[0] = new ArrayList<>();
                }
                bookListHolder[0].clear();
                BookListResult model = wonderPublishApplication.getModelForSlot(primarySlot);
                if (model != null && model.getBooks() != null) {
                    for (WonderBook m : model.getBooks()) {
                        bookListHolder[0].add(m);
                    }
                }
                List<WonderBook> bookListClone = new ArrayList<>();
                bookListClone.addAll(bookListHolder[0]);
                libraryBookListCallback.libraryBookListCallBack(bookListClone);
            }

            @Override
            public void onWSBookResultFailed(String errMsg, int HTTPResponseCode) {
                // On failure the callback receives the holder's initial empty list; data already
                // in the slot is not consulted.
                libraryBookListCallback.libraryBookListCallBack(bookListHolder[0]);
            }
        });
    }

    /**
     * Chooses where a pending deep link goes, using the access token value "nil" as "logged out",
     * as getAssignments does. A library link goes to the library when logged in, but to the shop
     * when logged out. A non-library link always goes to the shop. Each branch clears the stored
     * deep link so it is followed once, then turns off the matching loader. Nothing happens when
     * isDeepLinked is false.
     */
    private void followDeepLink() {
        if (isDeepLinked && isdeepLinkedLibrary && WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            changeScreen("shop");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlShopLoader(false);
        } else if (isDeepLinked && isdeepLinkedLibrary && !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            mScreenContext = "library";
            changeScreen("library");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlLibraryLoader(false);
        } else if (isDeepLinked && !isdeepLinkedLibrary) {
            changeScreen("shop");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlShopLoader(false);
        }
    }

    /**
     * Recomputes isLoggedIn from the stored access token on every call. It fetches assignments
     * only when logged in and isAssigmentCalled is false. Tracing the else-if: a logged-out user
     * gets an empty list. A logged-in user with isAssigmentCalled already true matches neither
     * branch, and the fragment is left as is.
     */
    private void getAssignments() {
        isLoggedIn = !PublishSharedPrefs.getInstance(this).getAccessToken().equalsIgnoreCase("nil");
        if (!isAssigmentCalled && isLoggedIn) {
            AssignmentService assignmentService = new AssignmentService();
            assignmentService.fetchAssignments(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject assignmentResponse, int reqType) {
                    if (assignmentResponse != null) {
                        // Routing by "completedTests": an empty array sends "assignments" to the
                        // fragment unchanged, a non-empty array goes through arrangeCompleteTests,
                        // and a missing array sends "assignments" as they are (an empty list when
                        // missing).
                        JSONArray assign = assignmentResponse.optJSONArray("assignments");
                        JSONArray completedTest = assignmentResponse.optJSONArray("completedTests");
                        if (completedTest != null && completedTest.length() < 1) {
                            if (mAssignmentFragment != null)
                                mAssignmentFragment.onRequestResponse(assign);
                        } else if (completedTest != null) {
                            arrangeCompleteTests(completedTest, assign);
                        } else {
                            mAssignmentFragment.onRequestResponse(assign == null ? new JSONArray() : assign);
                        }


                    }
                }

                @Override
                public void onWSResultFailed(String jsonString, int HTTPResponseCode) {
                    // A failed fetch still gives the fragment an empty array so its view can
                    // settle, then shows the HTTP error in the snackbar.
                    mAssignmentFragment.onRequestResponse(new JSONArray());
                    customSnackBar.showError(HTTPResponseCode);
                }

            });
        } else if (!isAssigmentCalled || !isLoggedIn) {
            mAssignmentFragment.onRequestResponse(new JSONArray());
        }
    }

    /**
     * Reads every stored value whose key starts with "notification_" from the local user database
     * and turns each JSON string into a NotificationModel.
     */
    private List<NotificationModel> getNotificationList() {
        WonderDataSource wonderDataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        wonderDataSource.openDatabase();
        List<String> notificationJsonList = wonderDataSource.queryGeneralDataIds("notification_", null, null);
        wonderDataSource.closeDatabase();
        List<NotificationModel> notificationList = new ArrayList<>();
        try {
            for (String notificationJson : notificationJsonList) {
                JSONObject notificationObject = new JSONObject(notificationJson);
                NotificationModel model = new NotificationModel();
                // Stored values use "~~" for "," and "~" for ":"
                model.setImageUrl(URLEncoder.encode(notificationObject.optString("imageUrl").replaceAll("~~", ",")
                        .replaceAll("~", ":")));
                model.setTitle(notificationObject.optString("title").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setBody(notificationObject.optString("body").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setNotificationId(notificationObject.optString("notificationId"));
                model.setLink(notificationObject.optString("link").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setSentTime(notificationObject.optString("sentTime"));
                model.setIsRead(notificationObject.optString("isRead"));
                "true".equals(model.getIsRead());
                notificationList.add(model);
            }
        } catch (JSONException ex) {
            // A malformed entry ends the loop, but the notifications parsed before it are still
            // returned.
            Log.e(getClass().getSimpleName(), ex.getMessage());
        }
        return notificationList;
    }

    /**
     * Success passes the whole response to checkNewNotifications. Failure only logs it and stops
     * the notification loader.
     */
    private void getNotifications() {
        NotificationService.getNotifications(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject notificationJSON, int reqType) {
                Log.d(TAG, "Notification JSON: " + notificationJSON);
                checkNewNotifications(notificationJSON);
            }

            @Override
            public void onWSResultFailed(String jsonString, int HTTPResponseCode) {
                Log.d(TAG, "Notification JSON: " + jsonString);
                startStopNotificationLoader(false);
            }
        });
    }

    private boolean getNetworkState() {
        return new InternetConnectionChecker().isNetworkConnected(this);
    }

    /**
     * On success the response's "searchList" replaces suggestionArray and the suggestion cursor is
     * rebuilt. If that key is missing, the exception is logged and the old suggestions stay.
     */
    private void getSearchSuggestion(String suggestionText) {
        BooksManager wonderSearchClient = new BooksManager();
        wonderSearchClient.getSearchSuggestions(suggestionText, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jsonResponse, int reqType) {
                try {
                    suggestionArray = jsonResponse.getJSONArray("searchList");
                    getSuggestionCursor();
                } catch (JSONException ex) {
                    Log.e(TAG, "JSONException", ex);
                }


            }

            @Override
            public void onWSResultFailed(String jsonString, int HTTPResponseCode) {

                Utils.showErrorToast( WAHomeScreenActivity.this, HTTPResponseCode);
            }

        });

    }

    /**
     * Hides the search menu item whatever landingPage is. It does nothing if the menu item has not
     * been created yet.
     */
    private void handleActionBarView(boolean landingPage) {
        if (mSearchItem != null) {
            mSearchItem.setVisible(false);
        }
    }

    /**
     * Clears the suggestion list first by handing the adapter an empty cursor with the same
     * columns, then runs the book search. An empty or null result shows an indefinite snackbar
     * whose OK button dismisses it, and stops the shop loader. Otherwise the books open in the
     * result screen titled "Search Result".
     */
    private void getSearchedItems(String str) {
        suggestionAdapter.changeCursor(new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1}));
        BooksManager wonderSearchClient = new BooksManager();
        wonderSearchClient.searchBooks(str, new BookResultListener() {

            @Override
            public void onWSBookResultSuccess(List<WonderBook> bookList, int reqType) {
                if (bookList == null || bookList.isEmpty()) {
                    customSnackBar.showWithAction("No result found.", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
                    controlShopLoader(false);
                } else {
                    showResultScreen(bookList, "Search Result");
                }
            }

            @Override
            public void onWSBookResultFailed(String errMsg, int HTTPResponseCode) {
                customSnackBar.showError(HTTPResponseCode);
                controlShopLoader(false);
            }

        });


    }


    /**
     * When no courses are stored locally, it loads them first. It opens CourseSelectionActivity
     * (request code 303, isFirstTime true) unless courses now exist with no unnamed grades, or the
     * course_selection resource is false. In those two cases, as when courses were already stored,
     * it only asks for profile details if the user's name or mobile number is empty. A failed load
     * does nothing.
     */
    private void getUserSelectedCourses() {
        CoursesDataManager dataManager = new CoursesDataManager(WAHomeScreenActivity.this, customSnackBar);

        if (Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty()) {
            dataManager.load("", 1, new CoursesDataManager.LoadCallback() {
                @Override
                public void onSuccess() {

                    if ((!Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty() &&
                            dataManager.getUnnamedGrades().size() <= 0) || !getResources().getBoolean(R.bool.course_selection)) {
                        if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty()) {
                            showUpdateUserDetailsDialog();
                        }
                    } else {
                        Intent intent = new Intent(WAHomeScreenActivity.this, CourseSelectionActivity.class);
                        intent.putExtra("isFirstTime", true);
                        startActivityForResult(intent, COURSE_SELECTION_CODE);
                    }
                }


                @Override
                public void onFailed() {
                }
            });

        } else {
            if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty()) {
                showUpdateUserDetailsDialog();
            }
        }


    }

    /**
     * Lets getLibraryBookList hand its result back on both the success and the failure path.
     * A single-method callback that receives a list of WonderBook objects.
     */
    private interface LibraryBookListCallback {
        void libraryBookListCallBack(List<WonderBook> bookList);

    }

    /**
     * Builds one cursor row per suggestion, using the array index as the _ID: ["x","y"] becomes
     * rows (0,"x") and (1,"y"). The adapter needs the _ID column, and the second column is what it
     * shows.
     */
    private void getSuggestionCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        for (int i = 0; i < suggestionArray.length(); i++) {
            try {
                cursor.addRow(new Object[]{i, suggestionArray.getString(i)});
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException", ex);
            }
        }
        suggestionAdapter.changeCursor(cursor);

    }

    private void getShopContent(String screenContent) {
        wonderPubSharedPrefs.getUserSelectedLevel();
        wonderPubSharedPrefs.getSelectedSyllabus();
    }

    /**
     * Shows an informational login dialog. The positive button's listener is attached only after
     * show(), because getButton returns the button only once the dialog is shown. Attaching a
     * listener replaces the default close-on-click, so openProfileAndDismiss receives the
     * dialog and decides when to close it.
     */
    private void googleUserLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Login!");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("If you had used Google sign in earlier, you can use the same email address to login. You can use Forgot Password to set your password.");

        builder.setPositiveButton("OK", null);
        AlertDialog dialogUSerLogoutByTime = builder.create();
        dialogUSerLogoutByTime.show();
        Button dialogAcquireButton = dialogUSerLogoutByTime.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogAcquireButton.setOnClickListener(view -> openProfileAndDismiss(dialogUSerLogoutByTime, view));

    }
    /**
     * Shows the Downloads page, at the Downloads tab's position in the pager, and records 3 in
     * WonderPublishApplication.relaunchTab so a relaunch can return to it. The title text doubles
     * as the selection control: it is blank with no icon when nothing is downloaded, otherwise
     * "Select" with an empty checkbox, which onSelectClicked matches on.
     */
    private void handleBottomNavigation(String title,int position){
        WonderPublishApplication.relaunchTab = 3;
        invalidateOptionsMenu();
        changeAppbarSize(3);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("Downloads");
        }
        notificationTitleText.setVisibility(View.VISIBLE);
        // downloadedVideoFragment must already be assigned here, because it is dereferenced with
        // no null check.
        if(downloadedVideoFragment.isNoDownloadAvailable()){
            notificationTitleText.setText("");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }else {
            notificationTitleText.setText("Select");
            Drawable drawable1= ContextCompat.getDrawable(this,android.R.drawable.checkbox_off_background);
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(drawable1,null,null,null);
        }

        frameLayoutNotification.setVisibility(View.GONE);

        // Refreshes the fragment's list before the page is shown, so downloads finished since the
        // last visit appear.
        downloadedVideoFragment.checkForNewDownload();
        fragmentViewPager.setCurrentItem(flavorsSettingHelper.getTabPosition("video"));
        notificationTabClicked = false;
    }

    //handle google sign in
    private void handleSignInResponse(GoogleSignInAccount account) {
        userId = account.getId();
        email = account.getEmail();
        name = account.getDisplayName();
        loginType = "googleLogin";
        googleSignInStatus = false;
    }

    private void handleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> completedTask) {
        try {
            Log.e(TAG,"In Handle Sign In Result");
            // getResult(ApiException.class) throws on a failed sign-in, so the assignments below
            // run only for a real account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            userId = account.getId();
            email = account.getEmail();
            name = account.getDisplayName();

            loginType = "googleLogin";
            googleSignInStatus = false;

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "Unable to sign in", Toast.LENGTH_SHORT).show();
            googleSignInStatus = false;
            // Hides the loader only on failure; the success path leaves it for later steps to
            // hide.
            mainLoader.hide();

        }
    }

    /**
     * Static so any activity can close the soft keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                // A new, unattached view is used only for its window token when nothing has focus,
                // so the hide call still has an argument.
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch(NullPointerException ne){
                Log.e(TAG,"hideKeyboard: view cannot be found",ne);
        }
    }
    //Initial setup
    private void init() {
        mainLoader = findViewById(R.id.mainloader);
        adViewPager= findViewById(R.id.imageSliderViewPager);
        fragmentViewPager = findViewById(R.id.waHomeViewPager);
        mainBottomNavView = findViewById(R.id.bottom_navigation_tabLayout);
        infoTxtLayout = findViewById(R.id.infoTxtLayout);
        historyTxtLayout = findViewById(R.id.historyTxtLayout);
        inviteTxtLayout = findViewById(R.id.inviteTxtLayout);
        contactUsLayout=findViewById(R.id.contactUsLayout);
        manageStorageLayout=findViewById(R.id.manageStorageLayout);

        mLogoutButton = findViewById(R.id.logoutbtn);
        mProfileUserNameText = findViewById(R.id.textView_name);
        mSettingsLayout = findViewById(R.id.settingsLayout);
        profileCircleImageView=findViewById(R.id.imageView_avatar);
        userSelectedCourseLayout=findViewById(R.id.currentCourseLayout);
        notificationTitleText=findViewById(R.id.notifTitleText);
        appTutorialLayout=findViewById(R.id.appTutorialLayout);
        FAQLayout=findViewById(R.id.FAQLayout);
        instagramBtn=findViewById(R.id.instagramBtn);
        facebookBtn=findViewById(R.id.facebookBtn);
        btnYoutube=findViewById(R.id.btnYoutube);
        telegramBtn=findViewById(R.id.telegramBtn);
        browserBtn=findViewById(R.id.browserBtn);
        twitterBtn=findViewById(R.id.btnTwitter);
        logoutLayout=findViewById(R.id.logoutLayout);
        frameLayoutNotification = findViewById(R.id.frameLayout_notification);
        lltNotification = findViewById(R.id.lltNotification);
        buttonNotification = findViewById(R.id.button_notification);
        tabBadgeTxt=findViewById(R.id.notification_count);
        // Seeds the badge from the count PrefManager keeps; zero hides the badge through
        // clearNotificationBadgeCount().
        int counts = new PrefManager(WAHomeScreenActivity.this).getNotificationAppClosed();
        if (counts != 0){
            tabBadgeTxt.setVisibility(View.VISIBLE);
            tabBadgeTxt.setText(String.valueOf(counts));

        }else {
            clearNotificationBadgeCount();

        }

        logoutTitle=findViewById(R.id.logoutTitle);
        Paint paint=logoutTitle.getPaint();
        String logoutsettings="Logout";
        float width=paint.measureText(logoutsettings);
        // Paints "Logout" with a horizontal two-colour gradient that spans the measured width of
        // the word, so the colours stretch across the text; CLAMP holds the end colours past the
        // edges.
        Shader textShader=new LinearGradient(0,0,width, logoutTitle.getTextSize(),new int[]{
                Color.parseColor("#D13F7F"), Color.parseColor("#8129A7")
        },null, Shader.TileMode.CLAMP);
        logoutTitle.getPaint().setShader(textShader);

        seingleSyllabus = getResources().getString(R.string.single_syllabus);
        wonderPubSharedPrefs = PublishSharedPrefs.getInstance(this);
        mLibraryBookList = new ArrayList<>();
        purchasedBookIds = wonderPubSharedPrefs.getPurchasedBookIds();

        // When the saved language is "hi", it is reset to "en" and the activity restarts with
        // CLEAR_TOP and NEW_TASK. There is no return after finish(), so the rest of init still
        // runs in this instance while it closes.
        if (wonderPubSharedPrefs.getUserLangPref().equalsIgnoreCase("hi")) {
            wonderPubSharedPrefs.setUserLangPref("en");
            //reload the app.
            Intent intent = new Intent(WAHomeScreenActivity.this, WAHomeScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        setUpToolbar();
        registerNotificationReceivers();
        initGoogleSignIn();
        initHomeViewPager();
        setupClicks();
        // Read before the branch so that a relaunch message, and the relaunchTab extra it comes
        // with, take priority over deep links.
        String relaunchMessage = getIntent().getStringExtra("relaunchMessage");
        if(reloadContext != null && !reloadContext.isEmpty()){
            reloadRequiredContext();
        }else{

            if(relaunchMessage != null){
                Toast.makeText(this, relaunchMessage, Toast.LENGTH_LONG).show();
                int relaunchTab = getIntent().getIntExtra("relaunchTab",0);
                relaunchTab(relaunchTab);
            }else if(isDeepLinked && !isDeepLinkedParamPresent) {
                followDeepLink();
            }else if(!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")){
                changeScreen("shop");
                getUserSelectedCourses();
            }else{
                changeScreen("shop");
            }
        }

        // These deep-link and notification checks run after a screen has already been chosen
        // above.
        checkForDeepLink();
        checkForNotifNoDeeplink();
        buttonNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is reset to zero before opening NotificationActivityWA, so every tap
                // clears the badge.
                unReadNotifications=0;
                tabBadgeTxt.setText(String.valueOf(unReadNotifications));
                if(unReadNotifications >0){
                    tabBadgeTxt.setVisibility(View.VISIBLE);
                    tabBadgeTxt.setText(unReadNotifications);
                }else {
                    clearNotificationBadgeCount();
                }
                startActivity(new Intent(WAHomeScreenActivity.this, NotificationActivityWA.class));
            }
        });
    }

    /**
     * Builds a client that asks for the user's email on top of the default sign-in scope; gso is
     * kept in a field alongside mGoogleSignInClient.
     */
    private void initGoogleSignIn() {
        // Configure Google Sign In
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


    }

    private void initHomeViewPager(){
        // Swiping is turned off, so pages change only through setCurrentItem calls such as the one
        // in handleBottomNavigation.
        fragmentViewPager.setPagingEnabled(false);
        fragmentAdapter = new CustomFragmentAdapter(getSupportFragmentManager());
        setupFragmentSlide();
    }


    /**
     * Returns true when the local user database "WonderLibraryUserDB" has no book with this id,
     * meaning the book is treated as a shop item rather than a library one. The database is opened
     * on every call.
     */
    private boolean isShopBook(String id){
        WonderDataSource wonderDataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        wonderDataSource.openDatabase();
        WonderBook bookObj = wonderDataSource.getUserBookById(id);
        return bookObj == null;
    }


    /**
     * Checks that both lists have the same size and that every entry of libraryList is in the
     * purchasedBookIds field; otherList is used only for its size. For example, sizes 2 and 2 with
     * library ids ["a","b"] and purchased ids ["a","b"] gives true, while a size mismatch returns
     * false before any id is compared.
     */
    private boolean isSimilarElements(List<String> otherList, List<String> libraryList) {
        if(otherList.size() == libraryList.size()){
            for(String str : libraryList){
                if(!purchasedBookIds.contains(str)){
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Starts the Play update flow only when an update is available and the configured update type
     * is allowed; otherwise nothing happens.
     */
    private void onUpdateInfoReceived(AppUpdateInfo appUpdateInfo){
        if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(inAppUpdateType)) {
            try {
                mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, inAppUpdateType, this, RC_APP_UPDATE);
            } catch (IntentSender.SendIntentException e) {
                // the update flow could not be started; the app keeps running
            }
        }
    }


    /**
     * Resolves a book deep link in the background while deepLinkLoader shows progress text. If
     * resolution fails, or succeeds but yields no resource, it falls back to the shop detail page
     * for the link's bookId query parameter, so the user always lands somewhere.
     */
    private void loadDeepLinkBook(Uri data, List segmentList){
        deepLinkLoader.setMessage("Processing book...");
        DeepLinkResolver deepLinkResolver = new DeepLinkResolver(this, data, new ResultCallback<DeepLinkResource>() {
            @Override
            public void onFailure(Exception ex) {
                // The exception may be null, so a toast is shown only when there is a message
                // source.
                if(ex != null){
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                    //open shop item
                DeepLinkResource deepLinkResource = new DeepLinkResource();
                deepLinkResource.setBookId(data.getQueryParameter("bookId"));
                openShopBookDetails(deepLinkResource);
            }

            @Override
            public void updateStatus(String message) {
                // Resolver status messages are posted to the UI thread before they touch the
                // loader view.
                WAHomeScreenActivity.this.runOnUiThread(() -> {
                    deepLinkLoader.setMessage(message);
                });
            }

            @Override
            public void onSuccess(DeepLinkResource deepLinkResource) {
                deepLinkLoader.setMessage("Navigating to resource...");
                if(deepLinkResource != null){
                    redirectToScreen(deepLinkResource);
                }else{
                        //open shop item
                    DeepLinkResource deeplink = new DeepLinkResource();
                    deeplink.setBookId(data.getQueryParameter("bookId"));
                    openShopBookDetails(deeplink);
                }
            }
        });
        // Nothing happens until execute() is called; the callbacks above handle every outcome.
        deepLinkResolver.execute();
    }


    /**
     * Closes this activity and then ends the whole process with System.exit(0); the dialog
     * arguments are not used.
     */
    private void exitApp(DialogInterface dialogInterface, int i) {


        finish();

        System.exit(0);
    }

    /**
     * The profile screen is opened before the session dialog is dismissed.
     */
    private void openProfileAndDismiss(AlertDialog sessionIssueDialog, View dialogRoot) {
        changeScreen("profile");
        sessionIssueDialog.dismiss();
    }

    /**
     * A flexible update only asks the user to restart once its download state reaches DOWNLOADED;
     * earlier states are ignored.
     */
    private void onInstallStateUpdated(InstallState state) {
        if(state.installStatus() == InstallStatus.DOWNLOADED){
            popupSnackbarForCompleteUpdate();
        }
    }


    private void dismissQuizSnackBar() {
        customSnackBar.dismiss();
    }

    private void dismissQuizSnackBarAlt() {
        customSnackBar.dismiss();
    }

    /**
     * Resumes an update flow that is already running, the DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
     * state, for example after the app returns to the foreground during an update; any other
     * availability does nothing.
     */
    private void startImmediateUpdate(AppUpdateInfo appUpdateInfo){
        if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
            try {
                mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, inAppUpdateType, this, RC_APP_UPDATE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Covers a flexible update that finished downloading while the app was away, so the restart
     * prompt is shown again.
     */
    private void onFlexibleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED){
            popupSnackbarForCompleteUpdate();
        }
    }


    private void dismissVideoSnackBar() {
        customSnackBar.dismiss();
    }

    private void dismissBrowserSnackBar() {
        customSnackBar.dismiss();
    }

    /**
     * Installs the downloaded flexible update through mAppUpdateManager.
     */
    private void completeFlexibleUpdate() {
        mAppUpdateManager.completeUpdate();
    }


    /**
     * Acts on the title label's text: "Select" turns on multi-selection in the downloads fragment,
     * and "Delete" removes the selected videos. The checkbox icon shows the opposite of
     * getSelectionState() read before enableSelection(true) is called, so a fragment not yet in
     * selection mode gets a checked box.
     */
    private void onSelectClicked(View v) {
        if(notificationTitleText.getText().toString().contains("Select")){
            if(downloadedVideoFragment != null){
                if(downloadedVideoFragment.getSelectionState()){
                    Drawable drawable1= ContextCompat.getDrawable(WAHomeScreenActivity.this,android.R.drawable.checkbox_off_background);
                    notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(drawable1,null,null,null);
                }else{
                    Drawable drawable1= ContextCompat.getDrawable(WAHomeScreenActivity.this,android.R.drawable.checkbox_on_background);
                    notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(drawable1,null,null,null);
                }
                downloadedVideoFragment.enableSelection(true);
            }
        }else if(notificationTitleText.getText().toString().contains("Delete")){
            if(downloadedVideoFragment != null){
                downloadedVideoFragment.deleteVideos();
            }else{
                customSnackBar.show("Error while deleting videos", Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * Only the positive button logs out: it shows the loader, resets the stored notification count
     * to zero so the badge starts empty next launch, and hands off to SignOutHelper with the
     * loader and flavour settings.
     */
    private void onLogoutDialogClick(DialogInterface dialogInterface, int i) {
        switch (i){
            case DialogInterface.BUTTON_POSITIVE:
                mainLoader.smoothToShow();
                try {
                    new PrefManager(this).setNotificationAppClosed(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new SignOutHelper(this, flavorsSettingHelper, mainLoader,"");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The contact screen is opened before the session-limit dialog is dismissed.
     */
    private void onSessionExceedContact(AlertDialog dialog, View v2) {
        openContact();
        dialog.dismiss();
    }

    private void showLogoutMessage() {
        // LENGTH_INDEFINITE keeps the message on screen until something dismisses it.
        customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE);
        mainLoader.smoothToShow();
    }


    /**
     * An empty string from validateUserDetailsSpinnersFields means the chosen state and district
     * are valid; any other value is the error message to show in errorTxt.
     */
    private void onUpdateDetailsClicked(IndiaStatesData selectedIndiaState, TextView errorTxt, Dialog dialog, View v) {
        String isOk = validateUserDetailsSpinnersFields(selectedIndiaState.getState(),selectedIndiaState.getDistrict());
        if(isOk.isEmpty()){
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setText("Updating please wait...");
            errorTxt.setTextColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.quiz_right_selection));
            PublishSharedPrefs sharedPrefs = Mellevo.getInstance().getLibraryDb();
            // Only state and district are sent; the other three fields are passed as empty
            // strings.
            new UserService().updateProfile("","","",selectedIndiaState.getState(), selectedIndiaState.getDistrict(), new ResultListener() {
                @Override
                public void onWSResultFailed(String message, int statusCode) {
                   // On failure the dialog stays open and errorTxt still reads "Updating please
                   // wait..."; only a snackbar built from the status code reports the error.
                   customSnackBar.showError(statusCode);
                }

                @Override
                public void onWSResultSuccess(JSONObject successObj, int statusCode) {
                    // The new state and district are saved locally only after the server accepts
                    // them, so stored prefs never get ahead of the server.
                    dialog.dismiss();
                    sharedPrefs.setUserState(selectedIndiaState.getState());
                    sharedPrefs.setUserDistrict(selectedIndiaState.getDistrict());
                    customSnackBar.show("Details updated successfully", Snackbar.LENGTH_SHORT);

                }
            });
        }else{
            errorTxt.setText(isOk);
            errorTxt.setTextColor(ContextCompat.getColor(WAHomeScreenActivity.this, R.color.quiz_wrong_selection));
            errorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works only on the badge's own text and leaves unReadNotifications unchanged. For example,
     * "3" becomes "2", and "1" becomes "0", which then clears the badge. Non-numeric text throws a
     * NumberFormatException, which is caught, so the badge stays visible and unchanged.
     */
    private void notificationDismissed() {
        try {
            if (tabBadgeTxt != null) {
                tabBadgeTxt.setVisibility(View.VISIBLE);
                // The check for a count above zero keeps the badge from going negative when a
                // dismissal arrives while it already shows zero.
                if (Integer.parseInt(tabBadgeTxt.getText().toString()) > 0) {
                    tabBadgeTxt.setText(String.valueOf(Integer.parseInt(tabBadgeTxt.getText().toString()) - 1));
                }
                if (Integer.parseInt(tabBadgeTxt.getText().toString()) == 0) {
                    clearNotificationBadgeCount();
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowers the counter and refreshes the options menu only when the count reaches zero. For
     * example, 1 becomes 0 and refreshes the menu, 3 becomes 2 and does nothing, and 0 becomes -1,
     * which is then clamped back to 0 and refreshes the menu.
     */
    private void notificationRead(String notificationId) {
        unReadNotifications--;
        if (unReadNotifications <= 0) {
            unReadNotifications = 0;
            invalidateOptionsMenu();
        }
    }

    /**
     * Makes the two receivers (onResume registers them) of the plain action strings "notificationReceiver" and
     * "notificationDismiss". A broadcast carrying a non-empty "resType" extra is handed to the
     * shop fragment, so waShopFragment must already be set when such a broadcast arrives. Any
     * other broadcast counts as a new notification.
     */
    private void registerNotificationReceivers() {
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getStringExtra("resType") != null && !intent.getStringExtra("resType").isEmpty()) {
                    waShopFragment.independentResUpdated(intent.getStringExtra("resType"));
                } else {
                    refreshNotificationBadge();
                    // the Notification page lists the store anew, and its unread count sets the badge
                    if (mNotificationFragment != null) mNotificationFragment.onReceiveNotification();
                }
            }
        };

        notificationDismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationDismissed();
            }
        };
    }

    /**
     * The badge shows the in-session count plus the count that PrefManager kept while the app was
     * closed. For example, a counter that rises to 2 with 3 stored notifications shows "5". A null
     * badge view falls through to clearNotificationBadgeCount.
     */
    private void refreshNotificationBadge() {
        try {
            unReadNotifications++;
            if (tabBadgeTxt != null && unReadNotifications != 0) {
                tabBadgeTxt.setVisibility(View.VISIBLE);
                tabBadgeTxt.setText(String.valueOf(unReadNotifications
                        + new PrefManager(this).getNotificationAppClosed()));
            } else {
                clearNotificationBadgeCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSONException while building the parameters is only logged, so the request is still sent
     * with whatever fields were put before it. The email is left out entirely when it is null or
     * empty.
     */
    private void registerUser() {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("username", wonderLoginId);
            params.put("password", userId);
            params.put("mobile", "mobile");
            if (!TextUtils.isEmpty(email)) {
                params.put("email", email);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        new UserService().register(params, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int responseCode) {
                Utils.showErrorToast(WAHomeScreenActivity.this, responseCode);
                mainLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // A success callback can still carry the failed status code, so the code is
                // checked here before login is tried. Login starts only when the network is
                // reachable at that moment.
                if (responseCode == WonderComponentMessagingInterface.RESULT_STATUS_FAILED.intValue()) {
                    Toast.makeText(getApplicationContext(), "Registration failed \n Please try after sometime.", Toast.LENGTH_SHORT).show();
                    mainLoader.hide();
                } else if (new InternetConnectionChecker().isNetworkConnected(getBaseContext())) {
                    Toast.makeText(getApplication(), "Please Wait...", Toast.LENGTH_SHORT).show();
                    requestLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "Please Connect To Internet", Toast.LENGTH_LONG).show();
                    mainLoader.hide();
                }
            }
        });
    }

    /**
     * Logs in with the same username and password pair that registerUser sent.
     */
    private void requestLogin() {
        JSONObject params = new JSONObject();
        try {
            params.put("username", wonderLoginId);
            params.put("password", userId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        new UserService().login(params, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int responseCode) {
                // A 401 gets a different message for Google sign-in than for password sign-in; 500
                // and all other codes fall through to generic messages.
                if (responseCode == 401) {
                    if (loginType.equalsIgnoreCase("googleLogin")) {
                        Toast.makeText(WAHomeScreenActivity.this, "Please use normal login for this email Id", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Wrong Email or Password", Toast.LENGTH_LONG).show();
                    }
                } else if (responseCode == 500) {
                    Toast.makeText(getApplicationContext(), "Server Error\nPlease Try Again Later", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong\nPlease try again later", Toast.LENGTH_LONG).show();
                }
                Log.e(TAG, message);
                mainLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // Only a non-empty response continues the chain. The token saved here is the value
                // that later "nil" checks read, and user details are requested only after it is
                // stored.
                if (response.length() > 0) {
                    WonderPublishApplication.getInstance().getPreferences().setSecureValue(userId, getString(R.string.salt));
                    WonderPublishApplication.getInstance().getPreferences().setAccessToken(response.optString("access_token"));
                    requestUserDetails();
                }
                Log.d(TAG, "Login response received");
            }
        });
    }

    /**
     * Uses getString for name, mobile, id and profilePic, so a response missing any of them throws
     * a JSONException, which is caught and hides the loader. The email is read with optString and
     * may be empty.
     */
    private void requestUserDetails() {
        new UserService().getUserDetails(new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int responseCode) {
                Utils.showErrorToast(WAHomeScreenActivity.this, responseCode);
                mainLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                try {
                    if (response != null && response.length() > 0) {
                        WonderPublishApplication.getInstance().getPreferences().setUserName(response.getString("name"));
                        WonderPublishApplication.getInstance().getPreferences().setUserMobile(response.getString("mobile"));
                        WonderPublishApplication.getInstance().getPreferences().setUserId(response.getString("id"));
                        WonderPublishApplication.getInstance().getPreferences().setUserEmail(response.optString("email"));
                        WonderPublishApplication.getInstance().getPreferences().setUserPrivileges(response.optString("roles"));
                        // For example, with id "42" and profilePic "a.jpg", the URL is hostUrlA
                        // plus
                        // "funlearn/showProfileImage?id=42&fileName=a.jpg&type=user&imgType=passport".
                        String profileImageUrl = EndpointRegistry.hostUrlA + "funlearn/showProfileImage?id="
                                + response.getString("id") + "&fileName=" + response.getString("profilePic")
                                + "&type=user&imgType=passport";
                        WonderPublishApplication.getInstance().getPreferences().setUserImage(profileImageUrl);
                        WonderPublishApplication.getInstance().getPreferences().setLoginType(loginType);
                        // The registration token is sent and the profile fields refreshed before
                        // the tracking and completeness checks below, so they run even when
                        // UserInfoActivity is opened next.
                        new WSFirebaseMessagingService(WAHomeScreenActivity.this).registerDevice();
                        setupProfileFields();
                        if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
                            String userEmail = WonderPublishApplication.getInstance().getPreferences().getUserEmail();
                            String savedUserId = WonderPublishApplication.getInstance().getPreferences().getUserId();
                            // Users without a valid e-mail are identified by a generated guest address
                            String trackedEmail = !EmailValidator.isValid(userEmail) ? "guest_" + savedUserId + "@guest.example" : userEmail;
                            UserTracker.identify(savedUserId, trackedEmail, null);
                        } else {
                            UserTracker.identify("Guest", "", null);
                        }
                        // A missing or empty email or mobile sends the user to UserInfoActivity,
                        // with the result arriving under request code 888. The return skips
                        // refreshAssignments until the profile is complete.
                        if (WonderPublishApplication.getInstance().getPreferences().getUserEmail() == null
                                || WonderPublishApplication.getInstance().getPreferences().getUserEmail().equalsIgnoreCase("")
                                || WonderPublishApplication.getInstance().getPreferences().getUserMobile() == null
                                || WonderPublishApplication.getInstance().getPreferences().getUserMobile().equalsIgnoreCase("")) {
                            Intent intent = new Intent(WAHomeScreenActivity.this, UserInfoActivity.class);
                            startActivityForResult(intent, 888);
                            loaderControlProfile(false);
                            return;
                        }
                        refreshAssignments();
                        loaderControlProfile(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    mainLoader.hide();
                }
            }
        });
    }

    /**
     * Tab 0 always maps to "shop"; tabs 1 to 3 take their keys from the flavor settings ("library"
     * where the flavor has a library tab). Any other position does nothing.
     */
    private void relaunchTab(int tabPosition) {
        switch (tabPosition) {
            case 0:
                changeScreen("shop");
                break;
            case 1:
                mScreenContext = "library";
                changeScreen(flavorsSettingHelper.getTabKey(1));
                break;
            case 2:
                changeScreen(flavorsSettingHelper.getTabKey(2));
                break;
            case 3:
                changeScreen(flavorsSettingHelper.getTabKey(3));
                break;
        }
    }

    private void redirectToScreen(DeepLinkResource deepLinkResource) {
        // Deep links are only followed when login is optional or the user is logged in
        if (!getResources().getBoolean(R.bool.force_login) && !getResources().getBoolean(R.bool.force_mobile_login)
                || !WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil")) {
            // Because && binds tighter than ||, the check passes when neither force-login flag is
            // set, or when the token is not "nil". matches treats "nil" as a regex, but with no
            // special characters it matches only that exact text.
            switch (deepLinkResource.getResourceType()) {
                case "CHAPTERLIST":
                case "BOOKDETAILS":
                    openShopBookDetails(deepLinkResource);
                    break;
                case "AUDIOLINK":
                    onAudioNotificationCLicked(deepLinkResource);
                    break;
                case "Multiple Choice Questions":
                    onQuizClicked(deepLinkResource);
                    break;
                case "Notes":
                    onReadClicked(deepLinkResource);
                    break;
                // "KeyValues" is accepted but opens nothing; any type not listed throws an
                // IllegalStateException.
                case "KeyValues":
                    break;
                case "Reference Web Links":
                    onWebLinkClicked(deepLinkResource);
                    break;
                case "Reference Videos":
                    onVideoClicked(deepLinkResource.getVideoType(), deepLinkResource.getVideoTitle(), deepLinkResource.getVideoBookId());
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + deepLinkResource.getResourceType());
            }
        } else {
            // On the logged-out path the deep-link loader is stopped before sign-out begins, so it
            // does not keep spinning.
            startStopDeepLinkLoader(false);
            new SignOutHelper(this, flavorsSettingHelper, mainLoader, "");
            Toast.makeText(this, "Session expired please login.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Types 1 to 3 each pin the intent to one fixed app package, and any other type leaves the
     * intent open to any handler. When the pinned app is absent, the fallback opens userName
     * parsed as a URI.
     */
    private void openSocialMediaApps(String webUrl, String userName, int type) {
        Uri uri = Uri.parse(webUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (type == 1) {
            intent.setPackage("com.instagram.android");
        } else if (type == 2) {
            intent.setPackage("com.facebook.katana");
        } else if (type == 3) {
            intent.setPackage("com.google.android.youtube");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(userName)));
        }
    }

    private void openWebBrowser(String webUrl) {
        Uri uri = Uri.parse(webUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When no activity resolves the intent, nothing happens and no message is shown; the catch
        // covers only a handler that disappears after it was resolved.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                customSnackBar.showWithAction("Unable to find any web browser.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, this::dismissBrowserSnackBar);
            }
        }
    }

    /**
     * Both branches clear the stored deep link before launching. isShopBook is worked out for
     * either branch but passed on only to BookContentActivity.
     */
    private void onAudioNotificationCLicked(DeepLinkResource deepLinkResource) {
        boolean isShopBook = isShopBook(deepLinkResource.getBookId());
        if (deepLinkResource.getToScreen().equalsIgnoreCase("indVideos")) {
            Intent intent = new Intent(getApplicationContext(), VideosActivityWA.class);
            PublishSharedPrefs.getInstance(getApplicationContext()).setDeepLink(null);
            openActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), BookContentActivity.class);
            intent.putExtra("deepLinked", true);
            intent.putExtra("book id", deepLinkResource.getBookId());
            intent.putExtra("deepLinkedChapterId", deepLinkResource.getChapterId());
            intent.putExtra("shop view", isShopBook);
            // selectedChapter is sent only when non-empty, and Integer.valueOf throws a
            // NumberFormatException on non-numeric text.
            if (!deepLinkResource.getSelectedChapter().isEmpty()) {
                intent.putExtra("selectedChapter", Integer.valueOf(deepLinkResource.getSelectedChapter()));
            }
            intent.putExtra("chapterName", deepLinkResource.getChapterName());
            intent.putExtra("toScreen", deepLinkResource.getToScreen());
            PublishSharedPrefs.getInstance(getApplicationContext()).setDeepLink(null);
            openActivity(intent);
        }
    }

    /**
     * Stops the deep-link loader right after the launch request is made, so every deep-link path
     * that ends here clears the loader.
     */
    private void openActivity(Intent intent) {
        startActivity(intent);
        startStopDeepLinkLoader(false);
    }

    /**
     * Joins the items with commas and no spaces. For example, ["a","b"] gives "a,b" and an empty
     * list gives "". A null item is appended as the text "null".
     */
    private String objectListToString(List<String> list) {
        StringBuilder listAsFilter = new StringBuilder(64);
        Boolean appended = false;
        for (String object : list) {
            if (appended)
                listAsFilter.append(",");
            listAsFilter.append(object);
            appended = true;
        }
        return listAsFilter.toString();
    }

    /**
     * Replaces any earlier filter dialog with a new one on each call. The action bar mode follows
     * whether tab 0 is selected.
     */
    private void prepareFilter(JSONObject filterData) {
        filterDialogFragment = new FilterDialogFragment();
        filterDialogFragment.setupFilterData(filterData);
        if (mainBottomNavView.getSelectedTabPosition() == 0) handleActionBarView(true);
        else handleActionBarView(false);

    }

    /**
     * Clears the static filter inputs and flags, then rebuilds mShopBookList from mSearchBookList;
     * both lists must be non-null at this point.
     */
    private void resetFilterFields() {
        Categories.inputLevel = null;
        Categories.inputSyllabus = null;
        Categories.inputGrade = null;
        Categories.inputSubject = null;
        isShopLoaded = false;
        isFilterActive = false;
        ShopFilterState.isFilterApplied = false;
        mShopBookList.clear();
        mShopBookList.addAll(mSearchBookList);
    }

    private void selectShopFragment() {
        // Waits 500 ms on the current thread's looper, then selects the first tab only when it
        // exists.
        new Handler().postDelayed(() -> {
            if (mainBottomNavView.getTabAt(0) != null) {
                mainBottomNavView.getTabAt(0).select();
            }
        }, 500);
    }

    private void reloadRequiredContext() {
        // "navigate_to_downloads" hides the notification frame and moves the pager to the Downloads
        // page; "navigate_to_my_courses" selects the My Courses tab. Any other value does nothing.
        switch (reloadContext) {
            case "navigate_to_downloads":
                frameLayoutNotification.setVisibility(View.GONE);
                fragmentViewPager.setCurrentItem(flavorsSettingHelper.getTabPosition("video"));
                break;
            case "navigate_to_my_courses":
                mainBottomNavView.getTabAt(flavorsSettingHelper.getTabPosition("My_Courses")).select();
                break;
        }
    }

    /**
     * Starts the sync only when the network is reachable at call time; when offline, this method
     * itself does nothing else.
     */
    private void sendAllLocalAnnotationActions() {
        if (new InternetConnectionChecker().isNetworkConnected(getBaseContext()))
            new AnnotationSyncService().syncPendingActions();
    }

    /**
     * When the prefs field is null, it is filled and the method calls itself once, which then
     * takes the non-null branch. A stored name of "null" is treated as no name, which hides the
     * text view.
     */
    private void setUpProfileData() {
        if (wonderPubSharedPrefs != null) {
            String userName = wonderPubSharedPrefs.getUserName();
            wonderPubSharedPrefs.getUserEmail();
            wonderPubSharedPrefs.getUserMobile();
            if (userName != null && !userName.isEmpty() && !userName.equalsIgnoreCase("null")) {
                mProfileUserNameText.setVisibility(View.VISIBLE);
                mProfileUserNameText.setText(userName);
            } else {
                mProfileUserNameText.setText("");
                mProfileUserNameText.setVisibility(View.GONE);
            }
            // The profile image is loaded only when the token is not "nil", so logged-out users
            // keep whatever the image view already shows.
            if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
                if (userImageGlideKey == null) {
                    userImageGlideKey = new ObjectKey(System.currentTimeMillis());
                }
                com.bumptech.glide.Glide.with(getApplicationContext())
                        .load(wonderPubSharedPrefs.getUserImage()).placeholder(R.drawable.book_cover_placeholder)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).signature(userImageGlideKey).into(profileCircleImageView);
                userImageGlideKey = null;
            }
        } else {
            wonderPubSharedPrefs = PublishSharedPrefs.getInstance(this);
            setUpProfileData();
        }
    }

    /**
     * Shows an indefinite snackbar whose RESTART action calls completeFlexibleUpdate. Only a
     * Resources.NotFoundException is caught here.
     */
    private void popupSnackbarForCompleteUpdate() {

        try {
            customSnackBar.showWithAction("An update has just been downloaded.\nRestart to update", "RESTART",
                    BaseTransientBottomBar.LENGTH_INDEFINITE, this::completeFlexibleUpdate);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the status and navigation bars, attaches a drawer toggle plus a listener that
     * re-colors the bars on open and close, and makes btnBackHamburger open the drawer.
     */
    private void setUpToolbar() {
        mainToolbar =  findViewById(R.id.maintoolbar);
        // The toolbar is the action bar, so the titles and the menu items of the tabs show in it.
        setSupportActionBar(mainToolbar);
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
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.black));
        drawerLayout.addDrawerListener(drawerToggle);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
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
                drawerLayout.openDrawer(Gravity.LEFT);

            }
        });
    }

    /**
     * Every drawer row, the logout button and each social button share this activity as listener,
     * so its onClick has to tell them apart by view; only the notification title goes to
     * onSelectClicked instead.
     */
    private void setupClicks() {
        notificationTitleText.setOnClickListener(v -> {
            onSelectClicked(v);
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
        if(!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            String phoneNumber = WonderPublishApplication.getInstance().getPreferences().getLoginWith();
            String name = WonderPublishApplication.getInstance().getPreferences().getUserName();

            String email = phoneNumber;
            if(!PasswordValidator.isValidEmail(phoneNumber)) {
                email = "guest_" + name + "@learnhub.example";
            }

            UserTracker.identify(name, email, null);
        } else {
            // Users who are not signed in are passed the name Guest with an empty email.
            UserTracker.identify("Guest", "", null);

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

        // These two entries add no page of their own, so no page carries their titles.
        if (tabString.contains("Online Course")) {
            // Nothing here
        }

        if (tabString.contains("E-Books")) {
            // Nothing here
        }

        // The test series shop of the test preparation level.
        if (tabString.contains("Test Series")) {
            testFragment = new TestFragment();
            Bundle testArgs = new Bundle();
            testArgs.putString("level", TestFragment.TEST_PREP_LEVEL);
            testFragment.setArguments(testArgs);
            fragmentAdapter.addFragment(testFragment, "Test Series");
        }

        // Selecting this page opens the test generator sheet (onTabSelected).
        if (tabString.contains("Create a Test")) {
            fragmentAdapter.addFragment(mTestGeneratorFragment, "Create a Test");
        }

        // courses and classes are built on every call but become pages only when their entries are
        // enabled.
        if (tabString.contains("My Courses")) {
            fragmentAdapter.addFragment(courses, "My Courses");
            // The My Courses page is the library page when there is no Library tab, so the
            // library lists loaded here reach it.
            if (mLibraryFragment == null) {
                mLibraryFragment = courses;
            }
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
                    if (getSupportActionBar() != null) getSupportActionBar().setTitle("LearnHub");
                    tab.setTag("Home");

                    tab.setIcon(R.drawable.ic_bottom_home);

                    // The casts assume the tab layout's first child is a LinearLayout holding one
                    // LinearLayout per tab, with the title TextView at index 1; any other
                    // structure throws ClassCastException here.
                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Library":
                    tab.setTag("library");

                    tab.setIcon(R.drawable.library_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));

                    break;

                case "Assignments":
                    tab.setTag("assignments");

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));

                    // No text color or icon is set in this case; the tab, its position and its
                    // text view are passed to flavorsSettingHelper.setupTab.
                    flavorsSettingHelper.setupTab(tab, i, txt);

                    break;

                case "You":
                case "Profile":
                    tab.setTag("profile");

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    // Like Assignments, this tab is passed to setupTab with its position instead
                    // of getting a color and icon here.
                    flavorsSettingHelper.setupTab(tab, i, txt);

                    break;

                case "Notification":
                    tab.setTag("notification");
                    // The Notification tab uses a custom layout, so its badge, icon and title are
                    // found in getCustomView rather than through the tab strip.
                    tab.setCustomView(R.layout.notification_tab_view);

                    tabBadgeTxt = tab.getCustomView().findViewById(R.id.tabBadgeTxt);

                    tabIcon = tab.getCustomView().findViewById(R.id.tabIcon);
                    txt = tab.getCustomView().findViewById(R.id.tabTitleTxt);

                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    tabIcon.setImageResource(R.drawable.notification_tab_selector);

                    // The badge and dismissal receivers are those registerNotificationReceivers
                    // made (a resource update goes on to the shop page, anything else refreshes
                    // the badge); onResume registers them and this one.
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

                    break;

                case "Online Course":
                    tab.setTag("live_videos");

                    tab.setIcon(R.drawable.live_video_tab_selector);
                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "E-Books":
                    tab.setTag("e_books");
                    tab.setIcon(R.drawable.ebooks_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "Test Series":
                    tab.setTag("test_series");
                    tab.setIcon(R.drawable.test_series_tab_selector);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "Create a Test":
                    tab.setTag("Create a Test");
                    tab.setIcon(R.drawable.ic_create_test);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(0)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));
                    break;

                case "My Courses":
                    tab.setTag("My_Courses");
                    tab.setIcon(R.drawable.ic_bottom_mycourses);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Live Classes":
                    tab.setTag("Live_Classes");
                    tab.setIcon(R.drawable.ic_bottom_live_class);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));

                    break;

                case "Downloads":
                    // Having a Downloads tab hides the notification title text in the toolbar.
                    notificationTitleText.setVisibility(View.GONE);
                    tab.setTag("video");
                    tab.setIcon(R.drawable.ic_bottom_download);

                    txt = (TextView) ((LinearLayout) ((LinearLayout) mainBottomNavView.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    txt.setTextColor(getResources().getColorStateList(R.color.text_color_selector));
                    txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Medium.ttf"));


                    break;
            }
        }

        // After all tabs are styled, this activity, which implements TabLayout.OnTabSelectedListener,
        // is handed to the tab layout.
        mainBottomNavView.addOnTabSelectedListener(this);
        // With a single page, for example a tab_string holding only "Library", the bottom bar is
        // hidden and the pager's padding is cleared so the page fills the screen.
        if (fragmentAdapter.getCount() == 1) {
            fragmentViewPager.setPadding(0, 0, 0, 0);
            mainBottomNavView.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a three-step prompt sequence over the first three bottom tabs (Shop, Library,
     * profile) with identical styling, except that the profile step uses a white value where the
     * first two use holo_red_dark; the tab bar must already have at least three tabs.
     */
    private void showFeatures() {
        new TapTargetSequence(this)
                .continueOnCancel(true)
                .targets(TapTarget.forView(mainBottomNavView.getTabAt(0).view, "Shop", "Search and browse the books.").outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9f).targetCircleColor(R.color.white).titleTextSize(20).titleTextColor(R.color.white).descriptionTextSize(10).descriptionTextColor(android.R.color.holo_red_dark).textColor(R.color.white).textTypeface(Typeface.SANS_SERIF).dimColor(R.color.black).drawShadow(true).cancelable(true).tintTarget(true).targetRadius(40),
                        TapTarget.forView(mainBottomNavView.getTabAt(1).view, "Library", "See your added books here.").outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9f).targetCircleColor(R.color.white).titleTextSize(20).titleTextColor(R.color.white).descriptionTextSize(10).descriptionTextColor(android.R.color.holo_red_dark).textColor(R.color.white).textTypeface(Typeface.SANS_SERIF).dimColor(R.color.black).drawShadow(true).cancelable(true).tintTarget(true).targetRadius(40),
                        TapTarget.forView(mainBottomNavView.getTabAt(2).view, "Your profile", "Maintain your account here.").outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.9f).targetCircleColor(R.color.white).titleTextSize(20).titleTextColor(R.color.white).descriptionTextSize(10).descriptionTextColor(R.color.white).textColor(R.color.white).textTypeface(Typeface.SANS_SERIF).dimColor(R.color.black).drawShadow(true).cancelable(true).tintTarget(true).targetRadius(40))

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        WAShopFragment fragment = waShopFragment;
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget prompt) {
                    }

                    @Override
                    public void onSequenceStep(TapTarget prompt, boolean wasTapped) {
                    }
                })
                .start();
    }

    /**
     * Creates the loader on first use in either branch, then starts it with the "deepLink" key or
     * stops it.
     */
    private void startStopDeepLinkLoader(boolean toStart) {
        if (toStart) {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.showLoader("deepLink");
        } else {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.hideLoader();
        }
    }

    /**
     * Asks the server whether the current user finished OTP verification and routes them to mobile
     * confirmation if not.
     */
    private void verifySessionCount() {
        // Skipped entirely when the stored access token is the string "nil".
        if (!wonderPubSharedPrefs.getAccessToken().equalsIgnoreCase("nil")) {
            new UserService().checkSessionCount(wonderPubSharedPrefs.getUserEmail(), new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int resultCode) {
                    try {
                        // Any of empty, "null" or "false" in otpDone counts as not verified and
                        // sends the user to confirmation.
                        if (result.optString("otpDone") == null
                                || result.optString("otpDone").equalsIgnoreCase("null")
                                || result.optString("otpDone").equalsIgnoreCase("false")
                                || result.optString("otpDone").isEmpty()) {
                            Intent intent = new Intent(WAHomeScreenActivity.this, MobileConfirmationActivity.class);
                            try {
                                // The server result is reused as the payload: the stored mobile
                                // and email are added to it before it is sent as jsonData.
                                result.put("mobile", wonderPubSharedPrefs.getUserMobile());
                                result.put("email", wonderPubSharedPrefs.getUserEmail());
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                            intent.putExtra("title", "Verify your number");
                            intent.putExtra("migrationFlow", true);
                            intent.putExtra("jsonData", result.toString());
                            // Request code 222 identifies this confirmation flow when its result
                            // comes back to the activity.
                            startActivityForResult(intent, 222);
                        } else {
                            // A verified user is only marked as migrated in preferences; nothing
                            // else happens.
                            wonderPubSharedPrefs.setUserMigration(true);
                        }
                    } catch (Exception e) {
                        // Any error while reading the response is logged, so a malformed reply
                        // never ends the callback with an exception.
                        Log.e(TAG, "Exception", e);
                    }
                }

                @Override
                public void onWSResultFailed(String errorResponse, int errorCode) {
                }
            });
        }
    }

    /**
     * Locks the test generator sheet once it reaches the expanded state, but only when its
     * behaviour is a CustomBottomSheetBehavior; other states and sliding are ignored.
     * <p>
     * Inner, non-static callback, so it reads the activity's testGenBooksBottomSheetBehavior field
     * directly.
     */
    class CustomBottomSheetCallBack extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // When the sheet reports state 3, the behavior is locked, but only if it is the
            // CustomBottomSheetBehavior subtype; other states and other behavior types are left
            // unchanged.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                if (testGenBooksBottomSheetBehavior instanceof CustomBottomSheetBehavior) {
                    ((CustomBottomSheetBehavior) testGenBooksBottomSheetBehavior).setLocked(true);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    }

    /**
     * Opens the test generator: it hides the bottom tabs, expands the sheet, and fills its pager
     * with the books, chapters, MCQ type and number-of-questions steps, in that order.
     */
    private void startTestGen(String bookId) {
        mainBottomNavView.setVisibility(View.GONE);
        mTestGenBottomSheet = findViewById(R.id.testgenlayoutcontainer);
        testGenViewPager = mTestGenBottomSheet.findViewById(R.id.testgencontainer);
        testGenBooksBottomSheetBehavior = BottomSheetBehavior.from(mTestGenBottomSheet);
        testGenBooksBottomSheetBehavior.setHideable(true);
        testGenBooksBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The callback is attached after the sheet is set to expanded, so the lock is applied on a
        // later change to the expanded state.
        testGenBooksBottomSheetBehavior.setBottomSheetCallback(new WAHomeScreenActivity.CustomBottomSheetCallBack());
        adapter = new CustomFragmentAdapter(getSupportFragmentManager());

        // Each step fragment is created only once and then reused, so bookId reaches them only on
        // the first call; later calls keep the existing instances.
        if (mTestGenBooksFrag == null)
            mTestGenBooksFrag = TestGenBooksFragment.newInstance(bookId, "");

        if (mTestGenChapterFrag == null)
            mTestGenChapterFrag = TestGenChapterFragment.newInstance(bookId, "");

        if (mTestGenMCQTypeFrag == null)
            mTestGenMCQTypeFrag = TestGenMCQTypeFragment.newInstance(bookId, "");

        if (mTestGenNumqsFrag == null)
            mTestGenNumqsFrag = new TestGenNumqsFragment();

        // Insertion order sets the page index: 0 books, 1 chapters, 2 MCQ type, 3 number of
        // questions.
        adapter.addFragment(mTestGenBooksFrag, "");
        adapter.addFragment(mTestGenChapterFrag, "");
        adapter.addFragment(mTestGenMCQTypeFrag, "");
        adapter.addFragment(mTestGenNumqsFrag, "");
        // Swiping is turned off, so only code can move between steps.
        testGenViewPager.setPagingEnabled(false);
        testGenViewPager.setAdapter(adapter);
        // A limit of 4 covers all four pages, so no step fragment is destroyed while the user
        // moves through the pager.
        testGenViewPager.setOffscreenPageLimit(4);
    }

    /**
     * Does nothing unless the audio service reports an active player.
     */
    private void stopAudio() {
        if (AudioPlayerService.playerActive) {
            // Clears the stored current track before the stop request goes to the service.
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
            Intent intent = new Intent(WAHomeScreenActivity.this, AudioPlayerService.class);
            intent.setAction("Stop_Service");
            // The stop action is delivered as a service start command through ExoPlayer's Util
            // helper, which uses the foreground-start call on platform versions that need it.
            Util.startForegroundService(WAHomeScreenActivity.this, intent);
        }
    }

    /**
     * Replaces the purchased id list and broadcasts it only when isSimilarElements reports a
     * difference, so repeated identical lists do not trigger a new broadcast.
     */
    private void updatePurchaseBookIds(List<String> bookIds) {
        if (!isSimilarElements(purchasedBookIds, bookIds)) {
            purchasedBookIds.clear();
            purchasedBookIds.addAll(bookIds);
            Intent pricesIntent = new Intent("showShopPrice");
            // bookIds must be an ArrayList, since it is cast to one for the extra; it is then
            // sent as a local broadcast under the "showShopPrice" action.
            pricesIntent.putStringArrayListExtra("purchasedBookIds", (ArrayList<String>) bookIds);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(WAHomeScreenActivity.this).sendBroadcast(pricesIntent);
        }
    }

    /**
     * The books travel through the application's secondary model slot rather than the intent;
     * SearchActivity receives only the purchased ids, the screen type "result" and the query.
     */
    private void showResultScreen(List<WonderBook> books, String query) {
        WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(books), WonderPublishApplication.secondarySlot);
        Intent intent = new Intent(WAHomeScreenActivity.this, SearchActivity.class);
        intent.putStringArrayListExtra("purchaseBookIds", (ArrayList<String>) purchasedBookIds);
        intent.putExtra("screenType", "result");
        intent.putExtra("query", query);
        startActivity(intent);
    }

    /**
     * Each fragment is checked for null first, so only the fragments already created switch to
     * their no-internet screen.
     */
    private void showNoInternetMessage() {
        if (eBookFragment != null) {
            eBookFragment.noInternetScreen();
        }
        if (testFragment != null) {
            testFragment.noInternetScreen();
        }
        if (classesEbookFragment != null) {
            classesEbookFragment.noInternetScreen();
        }
    }

    /**
     * The message depends on sessionCount: for "3" it shows login_limit_desc; for "", "null" or
     * "0" it shows login_limit_web_desc.
     */
    private void showSessionExceedDialog(String sessionCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
        builder.setTitle(R.string.login_limit_title);
        if (!sessionCount.isEmpty() && !sessionCount.equalsIgnoreCase("null") && !sessionCount.equalsIgnoreCase("0")) {
            builder.setMessage(R.string.login_limit_desc);
        } else {
            builder.setMessage(R.string.login_limit_web_desc);
        }
        // Both buttons are created without listeners here; their behaviour is attached after
        // show() below.
        builder.setPositiveButton("CONTACT US", null);
        builder.setNegativeButton("CANCEL", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Listeners are set after show() so a button click does not dismiss the dialog on its own
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onSessionExceedContact(dialog, view));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Asks the user for state and district in a dialog that cannot be cancelled, so it closes only
     * through the update button's handler.
     */
    private void showUpdateUserDetailsDialog() {
        IndiaStatesData statesData = new IndiaStatesData(WAHomeScreenActivity.this);
        Dialog dialog = new Dialog(WAHomeScreenActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_state_district_dialog);
        AppCompatSpinner stateSpinner = dialog.findViewById(R.id.stateSpinner);
        AppCompatSpinner districtSpinner = dialog.findViewById(R.id.districtSpinner);
        TextView userDetailsTitle = dialog.findViewById(R.id.errorTxt);
        Button updateLocationBtn = dialog.findViewById(R.id.updateBtn);
        List<String> statesList = new ArrayList<>(statesData.getStateNames());
        // States are sorted ignoring case before the placeholder is inserted at index 0, so the
        // placeholder always stays at the top.
        Collections.sort(statesList, (State1, state2) -> State1.compareToIgnoreCase(state2));
        statesList.add(0, "Select State");
        stateSpinner.setAdapter(new ArrayAdapter(WAHomeScreenActivity.this, android.R.layout.simple_spinner_dropdown_item, statesList));
        List<String> districtList = new ArrayList<>();
        districtList.add(0, "Select District");
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(WAHomeScreenActivity.this, android.R.layout.simple_spinner_dropdown_item, districtList);
        districtSpinner.setAdapter(districtAdapter);
        // The district list holds only its placeholder and stays disabled until a real state is
        // chosen.
        districtSpinner.setEnabled(false);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Runs only when the chosen state differs from the one already recorded, so
                // repeated selection events for the same position change nothing.
                if (!statesList.get(position).equalsIgnoreCase(statesData.getState())) {
                    statesData.setSelectedState(statesList.get(position));
                    // A state item matching the select_state resource resets the districts to the
                    // placeholder, disables the spinner and clears the recorded district.
                    if (String.valueOf(stateSpinner.getSelectedItem()).equalsIgnoreCase(getString(R.string.select_state))) {
                        districtList.clear();
                        districtList.add(0, "Select District");
                        districtAdapter.notifyDataSetChanged();
                        districtSpinner.setEnabled(false);
                        statesData.setSelectedDistrict(null);
                    } else {
                        districtSpinner.setEnabled(true);
                        // The adapter keeps the given list itself, so clearing it also empties
                        // districtList; the placeholder is therefore dropped and only real
                        // districts follow.
                        districtAdapter.clear();
                        districtList.addAll(statesData.getDistrictsForState(statesData.getState()));
                        districtAdapter.notifyDataSetChanged();
                        districtSpinner.setSelection(0);
                        // Records the first district right away, so a district is recorded even if
                        // the user never touches the district spinner; this needs the state to
                        // have at least one district.
                        statesData.setSelectedDistrict(districtList.get(0));

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The bounds check keeps a stale position from going past the list after it has
                // been rebuilt.
                if (position < districtList.size()) {
                    statesData.setSelectedDistrict(districtList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        updateLocationBtn.setOnClickListener(view -> onUpdateDetailsClicked(statesData, userDetailsTitle, dialog, view));
        dialog.show();
        // The window size is set after show(), and only if a window exists, so the dialog spans
        // the full screen width.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns the state message when the state placeholder is still chosen, otherwise the district
     * message when the district placeholder is, and otherwise an empty string; the state check
     * always comes first.
     */
    private String validateUserDetailsSpinnersFields(String selectedStateName, String selectedDistrictName) {
        String message = "";
        if (selectedStateName.equalsIgnoreCase(getString(R.string.select_state))) {
            return getString(R.string.select_state_msg);
        }
        if (selectedDistrictName.equalsIgnoreCase(getString(R.string.select_district))) {
            return getString(R.string.select_district_msg);
        }
        return message;
    }

    private void showLogoutDialog() {
        // The same listener serves both buttons; onLogoutDialogClick tells them apart by the
        // which argument.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onLogoutDialogClick(dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
        // The title includes the app name of the current flavour.
        builder.setTitle(String.format("Logout %s?", flavorsSettingHelper.getAppName()));
        builder.setMessage("All downloaded data will be cleared from this device\nAre you sure you want to logout?").setPositiveButton("YES", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener).show();
    }

    /**
     * Signs the client out of the previous account, logs the attempt and records in
     * googleSignInStatus that the flow has begun.
     */
    private void signIn() {
        mGoogleSignInClient.signOut();
        Log.e(TAG, "Starting google login");
        googleSignInStatus = true;
    }

    /**
     * A false toSelect shows "Select" with a checked checkbox icon; a true toSelect shows "Delete"
     * with the delete icon.
     */
    @Override
    public void changeSelectionState(boolean toSelect) {
        if (!toSelect) {
            notificationTitleText.setText("Select");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, android.R.drawable.checkbox_on_background), null, null, null);
        } else {
            notificationTitleText.setText("Delete");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, R.drawable.ic_delete_res_black), null, null, null);
        }
    }

    /**
     * Restores the "Select" label with the unchecked checkbox icon.
     */
    @Override
    public void changeToNormalSelection() {
        notificationTitleText.setText("Select");
        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, android.R.drawable.checkbox_off_background), null, null, null);
    }

    /**
     * Parses a timestamp as the long date form first and falls back to "yyyy-MM-dd HH:mm:ss"; null
     * or empty input gives the current time instead of an error.
     */
    private LocalDateTime stringToDate(String timestampString) {
        String pattern = "EEE MMM dd HH:mm:ss zzz yyyy";
        if (timestampString == null || timestampString.isEmpty()) {
            return LocalDateTime.now();
        }
        // Dropping ".000" removes zero milliseconds so the plain second-precision pattern can
        // match.
        timestampString = timestampString.replace(".000", "");
        // For ISO-style input, the T becomes a space and the trailing Z is turned into a space and
        // trimmed away, leaving the "yyyy-MM-dd HH:mm:ss" shape the fallback expects.
        if (timestampString.contains("Z")) {
            timestampString = timestampString.replace("T", " ").replace("Z", " ").trim();
        }
        try {
            LocalDateTime localDate = LocalDateTime.parse(timestampString, DateTimeFormat.forPattern(pattern));
            return localDate;
        } catch (IllegalArgumentException e) {
            // Falls back to the plain timestamp form when the long date form does not parse
            return LocalDateTime.parse(timestampString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Imports server notifications that are not yet stored locally, then stops the notification
     * loader on every path, including JSON errors and "nothing new" replies.
     */
    private void updateNotifications(JSONObject notifications) {
        WSFirebaseMessagingService wsFirebaseMessagingService = new WSFirebaseMessagingService(this);
        // A missing key, or a value containing "NothingNew", skips all processing.
        if (notifications.has("latestNotifications") && !notifications.optString("latestNotifications").contains("NothingNew")) {
            try {
                String userBatches = notifications.optString("userBatches");
                String bookIds = notifications.optString("bookIds");
                // The user's batches and library book ids are saved first and are also passed to
                // every handled message.
                Mellevo.getInstance().getLibraryDb().setUserBatches(userBatches);
                Mellevo.getInstance().getLibraryDb().setUserLibraryBooks(bookIds);
                JSONArray latestNotifications = new JSONArray(notifications.optString("latestNotifications"));
                WonderDataSource wonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                wonderDataSource.openDatabase();
                // The database is opened only long enough to read the stored notification rows and
                // is closed before any new message is handled.
                List<String> notificationsFromDb = wonderDataSource.queryGeneralDataIds("notification_", null, null);
                wonderDataSource.closeDatabase();
                List<String> ids = new ArrayList<>();
                // Each stored row is a JSON string; only its notificationId is kept for the
                // duplicate check.
                for (String notificationsStr : notificationsFromDb) {
                    ids.add(new JSONObject(notificationsStr).optString("notificationId"));
                }
                for (int i = 0; i < latestNotifications.length(); i++) {
                    // A notification is handled only if its id is not already stored and its
                    // status is not "deleted"; so if ids 5 and 6 are stored, only a new 7 that is
                    // not deleted is handled.
                    if (!ids.contains(latestNotifications.getJSONObject(i).optString("notificationId"))) {
                        if (!latestNotifications.getJSONObject(i).optString("status").equalsIgnoreCase("deleted")) {
                            wsFirebaseMessagingService.handleMessage(latestNotifications.getJSONObject(i), bookIds, userBatches, this);
                        }
                    }
                }
                // The latest notification id is saved only after the loop finishes; a JSON error
                // stops processing before this line, so it is not saved in that case.
                Mellevo.getInstance().getLibraryDb().setNotifId(notifications.optString("latestNotificationId"));
                // also when home was not in front to hear the stored notifications' broadcasts
                if (mNotificationFragment != null) mNotificationFragment.onReceiveNotification();
                startStopNotificationLoader(false);
            } catch (JSONException e) {
                Log.e(TAG, "Error while getting latest notifications array");
                startStopNotificationLoader(false);
            }
        } else {
            startStopNotificationLoader(false);
        }
    }

    /**
     * The branches are tested in order and the first match wins. Request 777 with RESULT_OK is
     * taken by the earlier branch, and the profile-tab test further down catches every remaining
     * request while that tab is selected, ahead of the 303, app-update and fallback branches. For
     * example, request 999 with the profile tab open goes to the profile fragment and shows no
     * toast.
     */
    @Override
    protected void onActivityResult(int RCRequestCode, int RCResultCode, Intent intent) {
        super.onActivityResult(RCRequestCode, RCResultCode, intent);
        if (RCRequestCode == 888) {

            // For request 888, any result other than RESULT_OK closes the home screen.
            if (RCResultCode != Activity.RESULT_OK) {
                finish();
            } else {
                refreshAssignments();
            }
        } else if ((RCRequestCode == 777 || RCRequestCode == 22) && RCResultCode == Activity.RESULT_OK) {
            // The tab is recognised by its tag, compared with "profile" regardless of case.
            if (mainBottomNavView.getTabAt(mainBottomNavView.getSelectedTabPosition()).getTag().toString().equalsIgnoreCase("profile")) {
                profileFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
            } else if (mainBottomNavView.getSelectedTabPosition() == 2) {
                refreshAssignments();
            }
        } else if (RCRequestCode == 777) {
            // request 777 without RESULT_OK needs no handling
        } else if (RCRequestCode == 321 && RCResultCode == Activity.RESULT_OK) {
            mLibraryFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
        } else if (RCRequestCode == 101) {
            // Handles request 101 whatever the result code: it clears the flag and then reloads
            // the library with context "openDeepLinkedBook" and add-to-library set to true.
            deepLinkedChecked = false;
            getLibraryContent("openDeepLinkedBook", true);
        } else if (mainBottomNavView.getTabAt(mainBottomNavView.getSelectedTabPosition()).getTag().toString().equalsIgnoreCase("profile")) {
            profileFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
        } else if (RCRequestCode == COURSE_SELECTION_CODE && RCResultCode == Activity.RESULT_OK) {
            mainBottomNavView.getTabAt(0).select();
            if (waShopFragment != null) {
                JSONArray addedCourses = new JSONArray();
                JSONArray removedCourses = new JSONArray();
                Bundle bundle = intent.getExtras();
                try {
                    // Each array is parsed on its own, so a malformed extra falls back to an empty
                    // array without affecting the other one.
                    if (bundle != null && bundle.containsKey("addedCourses")) {
                        addedCourses = new JSONArray(bundle.getString("addedCourses"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onParsingAddedCourses: ", e);
                    addedCourses = new JSONArray();
                }
                try {
                    if (bundle != null && bundle.containsKey("removedCourses")) {
                        removedCourses = new JSONArray(bundle.getString("removedCourses"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onParsingRemovedCourses: ", e);
                    removedCourses = new JSONArray();
                }
                // Prompts for user details when either the stored user name or the stored mobile
                // number is empty.
                if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty())
                    showUpdateUserDetailsDialog();
            }
        } else if (RCRequestCode == RC_APP_UPDATE) {
            // -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED; any code other
            // than -1, 0 or 1 shows nothing.
            if (RCResultCode == -1) {
                Toast.makeText(this, "App download starts...", Toast.LENGTH_LONG).show();
            } else if (RCResultCode == 0) {
                Toast.makeText(this, "App download canceled.", Toast.LENGTH_LONG).show();
            } else if (RCResultCode == 1) {
                Toast.makeText(this, "App download failed.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Fallback: only refreshes assignments when the tab at position 2 is selected and the
            // result is OK.
            if (mainBottomNavView.getSelectedTabPosition() == 2) {
                if (RCResultCode == Activity.RESULT_OK) {
                    refreshAssignments();
                }
            }
        }
    }

    /**
     * Fetches banners and always hands the shop fragment a JSONObject, using an empty one on
     * failure so the fragment still renders. waShopFragment is used without a null check here.
     */
    public void getBanners() {
        BooksManager courseAssignmentHandler = new BooksManager();
        courseAssignmentHandler.fetchBanners(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject result, int successFrom) {

                waShopFragment.loadBanners(result);
            }

            @Override
            public void onWSResultFailed(String error, int errorFrom) {
                // The session-timeout dialog is shown only for error 401, and only while the
                // activity is neither finishing nor destroyed, so no dialog is attached to a dead
                // window.
                if (!WAHomeScreenActivity.this.isFinishing() && !WAHomeScreenActivity.this.isDestroyed() && errorFrom == 401)
                    showSessionTimeoutDialog();
                waShopFragment.loadBanners(new JSONObject());
            }
        });
    }

    /**
     * When offline, no request is made and a snackbar is shown instead. When online, it fetches
     * rows books starting at startingRow. A first page (startingRow 0) leaves totalLoadedBooks
     * unchanged.
     */
    public void getNextShopPage(int startingRow, int rows) {
        if (getNetworkState()) {
            if (startingRow > 0)
                totalLoadedBooks += rows;
            BooksManager assignmentHandling = new BooksManager();
            assignmentHandling.fetchShopBooks(startingRow, rows, new BookResultListener() {
                @Override
                public void onWSBookResultSuccess(List<WonderBook> resultList, int successFrom) {
                    // Results are applied only when tab 0 is selected and
                    // WonderPublishApplication.appInForeground is false; the result list is stored in the
                    // secondary slot of the application, shown, and kept as the search list.
                    if (mainBottomNavView.getSelectedTabPosition() == 0 && !WonderPublishApplication.appInForeground) {
                        WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(resultList), WonderPublishApplication.secondarySlot);
                        mShopBookList.clear();
                        mShopBookList.addAll(resultList);
                        displayShopBookList(mShopBookList);
                        mSearchBookList.clear();
                        mSearchBookList.addAll(mShopBookList);
                    }
                }

                @Override
                public void onWSBookResultFailed(String error, int errorFrom) {
                    // Failures show an error toast chosen by errorFrom.
                    Utils.showErrorToast(WAHomeScreenActivity.this, errorFrom);
                }
            });
        } else {
            customSnackBar.show("Please connect to the internet.", -1);
        }
    }

    /**
     * List shimmer is allowed only when no filter is active and the search view is collapsed;
     * mSearchItem must be set before this is called.
     */
    public boolean getListShimmerState() {
        return !isFilterActive && !mSearchItem.isActionViewExpanded();
    }

    @Override
    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    @Override
    public void controlLibraryLoader(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            // Hides with smoothToHide, while the profile, shop and filter loader callbacks use
            // hide().
            mainLoader.smoothToHide();
        }
    }

    @Override
    public void loaderControlProfile(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            mainLoader.hide();
        }
    }

    @Override
    public void getLatestTime() {
        // Delegates to serverTimeHelper, which must already be assigned.
        serverTimeHelper.syncServerTime();
    }

    @Override
    public void controlNotificationLoader(boolean b) {
        if (mNotificationFragment != null) {
            mNotificationFragment.startStopNotificationLoader(b);
        }
    }

    @Override
    public void clearNotificationBadgeCount() {
        // Resets the badge by hiding it and setting its text to "0".
        tabBadgeTxt.setVisibility(View.GONE);
        tabBadgeTxt.setText("0");
    }

    @Override
    public List<String> getPurchaseBookIds() {
        return purchasedBookIds == null ? new ArrayList<>() : purchasedBookIds;
    }

    public void getSharedQA(String testAssessID, String testAssessType) {
        // Opens PracticeActivity for a quiz id and assignment type, outside shop view and in the
        // assignments page context.
        Intent practiceIntent = new Intent(WAHomeScreenActivity.this, PracticeActivity.class);
        practiceIntent.putExtra("assignmentType", testAssessType);
        practiceIntent.putExtra("quizId", testAssessID);
        practiceIntent.putExtra("shopview", false);
        practiceIntent.putExtra("pageContext", "assignments");
        practiceIntent.putExtra("assignments", "assignments");
        startActivity(practiceIntent);
    }

    /**
     * Runs a circular reveal or hide on the given view, centred vertically and placed horizontally
     * from the right edge. The start radius goes from 0 to width when showing, and from width to 0
     * when hiding.
     */
    public void circleReveal(int viewID, int posFromRight, boolean containsOverflow, final boolean isShow) {
        final View myView = findViewById(viewID);

        // The search item is expanded whether the view is being shown or hidden.
        mSearchItem.expandActionView();
        int width = myView.getWidth();

        // Moves the centre left by posFromRight button widths, then back by half a width. For
        // example, with a view 1080 px wide, a 48 px button and posFromRight 1: 1080 - (48 - 24) =
        // 1056. With posFromRight 2 the centre is 1008.
        if (posFromRight > 0)
            width -= (posFromRight * getResources().getDimensionPixelSize(
                    com.razorpay.R.dimen.abc_action_button_min_width_material))
                    - (getResources().getDimensionPixelSize(com.razorpay.R.dimen.abc_action_button_min_width_material) / 2);
        // When there is an overflow menu, its button width is also taken off, so the centre lands
        // on the intended action button.
        if (containsOverflow)
            width -= getResources().getDimensionPixelSize(com.razorpay.R.dimen.abc_action_button_min_width_overflow_material);

        int cx = width;
        int cy = myView.getHeight() / 2;

        Animator anim;
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, width, 0);

        anim.setDuration(300);

        // hide the view when the closing animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the hiding animation sets the view to GONE at the end; a reveal leaves the
                // view as it is.
                if (!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.GONE);
                }
            }
        });

        // make the view visible and start the animation
        if (isShow) {
            // The view must be visible before a reveal starts, or the animation has nothing to
            // draw.
            myView.setVisibility(View.VISIBLE);
        }

        // start the animation
        anim.start();
    }

    @Override
    public void getLibraryContent(String context, boolean isAddBookToLibrary) {
        try {
            if (isLibraryLoading) return;
            JSONObject data = new JSONObject();
            data.put("context", context);
            data.put("isAddBookToLibrary", isAddBookToLibrary);
            new GetLibraryContentTask().execute(data);
        } catch (JSONException e) {
            Log.e(TAG, "getLibraryContent: ", e);
        }
    }

    /**
     * Opens a web link in WebLinkResourceWebView when online; otherwise shows the no-network
     * dialog.
     */
    public void listViewShowClicked(String resourceUrl) {
        if (new OfflineChecker().isOnline(this)) {
            Log.d(TAG, "Weblink: " + resourceUrl);
            if (!resourceUrl.contains("http") && !resourceUrl.contains("https")) {
                resourceUrl = "http://" + resourceUrl;
            }
            if (resourceUrl.contains("http#")) {
                resourceUrl = resourceUrl.replaceAll("http#", "http:");
            } else if (resourceUrl.contains("https#")) {
                resourceUrl = resourceUrl.replaceAll("https#", "https:");
            }
            Intent intent = new Intent(WAHomeScreenActivity.this, WebLinkResourceWebView.class);
            intent.putExtra("resourceUrl_View", resourceUrl);
            intent.putExtra("shopView", true);
            intent.putExtra("intent", "webref");
            startActivity(intent);
        } else {
            showNoNetDialog("view");
        }
    }

    /**
     * Positions past the end of mShopBookList and null entries are ignored. Non-print books open
     * the chapter list; print books open the shop book details screen with only the book id.
     */
    public void getBookDetails(int position) {
        if (position <= mShopBookList.size() - 1) {
            if (mShopBookList.get(position) != null) {
                if (!mShopBookList.get(position).getBookType().equalsIgnoreCase("print")) {
                    Intent chaptersActivity = new Intent(this, ChaptersListActivity.class);

                    // Turns on the application-wide logging flag before the chapter screen opens.
                    WonderPublishApplication.loggingEnabled = true;
                    chaptersActivity.putExtra("shop view", true);
                    chaptersActivity.putExtra("book id", mShopBookList.get(position).getID());
                    chaptersActivity.putExtra("bookName", mShopBookList.get(position).getTitle());
                    // A book counts as "free" when its offer price is empty, the text "null" or
                    // "0.0". For example "0.0" gives free and "49.0" gives paid.
                    if (!mShopBookList.get(position).getOfferPrice().isEmpty()
                            && !mShopBookList.get(position).getOfferPrice().equalsIgnoreCase("null")
                            && !mShopBookList.get(position).getOfferPrice().equalsIgnoreCase("0.0")) {
                        chaptersActivity.putExtra("bookValue", "paid");
                    } else {
                        chaptersActivity.putExtra("bookValue", "free");
                    }
                    chaptersActivity.putExtra("bookAuthor", mShopBookList.get(position).getAuthor());
                    chaptersActivity.putExtra("bookCoverImage", mShopBookList.get(position).getDisplayImage());
                    startActivity(chaptersActivity);
                } else {
                    Intent shopBookDetailsActivity = new Intent(this, ShopBookDetailsActivity.class);
                    shopBookDetailsActivity.putExtra("bookId", mShopBookList.get(position).getID());
                    startActivity(shopBookDetailsActivity);
                }
            }
        }
    }

    @Override
    public void controlShopLoader(boolean showLoader) {
        // Unlike the other loader callbacks, this one checks mainLoader for null, so it can be
        // called before the loader exists.
        if (mainLoader != null) {
            if (showLoader) {
                mainLoader.setVisibility(View.VISIBLE);
                mainLoader.smoothToShow();
            } else {
                mainLoader.hide();
            }
        }
    }

    @Override
    public void filterLoaderControl(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            mainLoader.hide();
        }
    }

    /**
     * Expects the menu to contain action_filter_search. It clears and hides the close button,
     * recolours the text and hint, and attaches a suggestions adapter that starts with no cursor.
     */
    public void initSearchView(Menu menu) {
        SearchView searchView = (SearchView) menu.findItem(R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView cancelImage = (ImageView) searchView.findViewById(com.razorpay.R.id.search_close_btn);
        cancelImage.setImageResource(0);

        suggestionAdapter = new SimpleCursorAdapter(this,
                R.layout.search_suggestion_item,
                null,
                new String[]{"suggest_text_1"},
                new int[]{R.id.suggestionTxt},
                0);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        cancelImage.setVisibility(View.GONE);

        EditText searchPlate = (EditText) searchView.findViewById(com.razorpay.R.id.search_src_text);
        searchPlate.setTextColor(Color.parseColor("#444444"));
        searchPlate.setHintTextColor(Color.parseColor("#3d444444"));

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // When the course_selection resource is false and a library fragment exists, typed
                // text only filters the library locally, with no server call or analytics.
                if (!getResources().getBoolean(R.bool.course_selection) && mLibraryFragment != null) {
                    mLibraryFragment.filterBooks(newText);
                    return false;
                }
                // Only text of three or more characters fetches suggestions and logs a search
                // event; for example "ab" does nothing and "abc" fetches.
                if (newText != null && !TextUtils.isEmpty(newText) && newText.length() > 2) {
                    getSearchSuggestion(newText);

                    searchQuery = newText;

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, newText);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FirebaseAnalytics.Param.SEARCH_TERM);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Focus is cleared on every submit, so the keyboard and the suggestion list close
                // even when the search is rejected.
                searchPlate.clearFocus();
                if (!getResources().getBoolean(R.bool.course_selection) && mLibraryFragment != null) {
                    hideKeyboard(WAHomeScreenActivity.this);
                    return false;
                }
                hideKeyboard(WAHomeScreenActivity.this);
                if (query != null && !query.isEmpty()) {
                    // Queries of one or two characters are rejected with a snackbar whose OK
                    // action dismisses it; an empty or null query just returns false.
                    if (query.length() < 3) {
                        customSnackBar.showWithAction("Need at least 3 characters to search.", "OK", -2, () -> customSnackBar.dismiss());
                        return false;
                    }
                    searchPlate.setEnabled(false);
                    searchPlate.setEnabled(true);
                    // Starts the search and shows the shop loader; returning true marks the submit
                    // as handled by this listener.
                    getSearchedItems(query);
                    controlShopLoader(true);
                    return true;
                }
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            // Select and click are handled the same way: the query text is taken from
            // suggestionArray at the row position. A JSONException is only logged, and the event
            // is still reported as handled.
            @Override
            public boolean onSuggestionSelect(int position) {
                try {
                    controlShopLoader(true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search_Suggestion: " + suggestionArray.getString(position));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_search_suggestion");
                    mFirebaseAnalytics.logEvent("Search_Suggestion_Click", bundle);

                    getSearchedItems(suggestionArray.getString(position));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                try {
                    controlShopLoader(true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search_Suggestion: " + suggestionArray.getString(position));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_search_suggestion");
                    mFirebaseAnalytics.logEvent("Search_Suggestion_Click", bundle);
                    getSearchedItems(suggestionArray.getString(position));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Uses a fixed limit of 21 with the two-argument overload.
     */
    public String getShortenedString(String text) {
        return getShortenedString(text, 21);
    }

    @Override
    public void onBackPressed() {
        // Only the first matching branch runs, in this order: the main sheet (its state equals
        // STATE_EXPANDED or its peek height is above zero), the open test-generator sheet, the
        // drawer, tabs 1 or 2, selection mode on tab 3, and only then the default back action.
        if (bottomSheetBehavior != null && (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                || bottomSheetBehavior.getPeekHeight() > 0)) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // Collapsing the sheet also shows the bottom tabs again, so the tabs return together
            // with the collapsed sheet.
            mainBottomNavView.setVisibility(View.VISIBLE);
        } else if (testGenBooksBottomSheetBehavior != null
                && testGenBooksBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // The same closing path is used when the book fetch finds nothing and when a test is
            // launched, so every exit from the generator goes through it.
            closeSingleChapTestGen();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (mainBottomNavView != null && (mainBottomNavView.getSelectedTabPosition() == 1
                || mainBottomNavView.getSelectedTabPosition() == 2)) {
            // Go back to the first tab
            mainBottomNavView.getTabAt(0).select();
        } else if (mainBottomNavView != null && mainBottomNavView.getSelectedTabPosition() == 3
                && downloadedVideoFragment.getSelectionState()) {
            // Leave the selection mode of the downloaded videos
            downloadedVideoFragment.enableSelection(false);
            // The "Select" label and the empty checkbox icon come back only when downloads exist;
            // with none, the title text is left as it is.
            if (!downloadedVideoFragment.isNoDownloadAvailable()) {
                notificationTitleText.setText("Select");
                notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                        android.R.drawable.checkbox_off_background), null, null, null);
            }
        } else {
            // Runs only after every other layer has been ruled out, and finish() then ends the
            // activity.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onBooksListRequest() {
        // Without a network connection no request is made and the user only sees a toast.
        if (new InternetConnectionChecker().isNetworkConnected(WAHomeScreenActivity.this)) {
            new TestGenService().getTestGenBooks(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int statusCode) {
                    Log.d(TAG, "Test Book List: " + result.toString());
                    List<WonderBook> userBooksList = new ArrayList<>();
                    // Each entry in "books" must carry an "id"; that id is the key for the local
                    // lookup below.
                    JSONArray bookArray = result.optJSONArray("books");
                    for (int i = 0; i < bookArray.length(); i++) {
                        try {
                            JSONObject bookObj = bookArray.getJSONObject(i);
                            // Only books that exist in the local "WonderLibraryUserDB" are kept.
                            // For example, if the server lists ids 4, 7 and 9 and only 4 and 9 are
                            // stored locally, the fragment receives those two.
                            WonderDataSource mWonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                            mWonderDataSource.openDatabase();
                            if (mWonderDataSource.getUserBookById(bookObj.get("id").toString()) != null)
                                userBooksList.add(mWonderDataSource.getUserBookById(bookObj.get("id").toString()));
                            mWonderDataSource.closeDatabase();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException", e);
                        }
                    }
                    // An empty result shows a toast and closes the sheet, so the user never sees a
                    // book page with nothing on it.
                    if (userBooksList.size() > 0) {
                        if (mTestGenBooksFrag != null) {
                            mTestGenBooksFrag.onTestGenertorResponse(userBooksList);
                        } else {
                            mTestGenBooksFrag = new TestGenBooksFragment();
                            mTestGenBooksFrag.onTestGenertorResponse(userBooksList);
                        }
                    } else {
                        Toast.makeText(WAHomeScreenActivity.this, "No books with quiz were found in your library.", Toast.LENGTH_SHORT).show();
                        closeSingleChapTestGen();
                    }

                }

                @Override
                public void onWSResultFailed(String result, int statusCode) {
                    // On 401 the session-timeout dialog opens and its callback moves to the
                    // profile screen. The error toast and the step back run for every failure, 401
                    // included.
                    if (statusCode == 401) {
                        showSessionTimeOutDialog(() -> {
                            if (mainBottomNavView != null) {
                                changeScreen("profile");
                            }
                        });
                    }
                    Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                    WAHomeScreenActivity.this.onBottomSheetBack();
                }
            });
        } else {
            Toast.makeText(this, "Please connect to internet first", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Lets a fragment close the whole generator sheet through the same path as the back button.
     */
    public void onBottomSheetClose() {
        closeSingleChapTestGen();
    }

    /**
     * On page 0 this collapses the sheet and shows the tabs unless the sheet is hidden; on any
     * other page it moves back through the pager. For example, with both skip flags true, page 3
     * goes to page 1 and page 2 goes to page 1; with either flag false, page 3 goes to page 2.
     */
    public void onBottomSheetBack() {
        if (testGenViewPager != null) {
            if (testGenViewPager.getCurrentItem() == 0) {
                if (testGenBooksBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    testGenBooksBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    mainBottomNavView.setVisibility(View.VISIBLE);
                }
            } else {
                if (testGenTypeSkip && testGenDiffLevelSkip) {
                    if (testGenViewPager.getCurrentItem() == 3) {
                        testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 2);
                    } else {
                        testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 1);
                    }
                } else {
                    testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 1);
                }
            }
        }
    }

    /**
     * Moves the generator forward by one step, chosen by type. selectedItems is stored before the
     * switch for every type, and nothing happens at all while testGenViewPager is null.
     */
    public void onBottomSheetNext(List selectedItems, String type) {
        mTestGenBooksList = selectedItems;
        if (testGenViewPager != null) {
            switch (type) {
                // An empty or null selection shows a toast and stays on the same page; otherwise
                // the chapters load for the stored books.
                case "testgenbooks":
                    // Books Selected

                    if (selectedItems != null && selectedItems.size() > 0) {
                        onChapterListRequest();
                    } else {
                        Toast.makeText(this, "Please select a book.", Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Needs at least one chapter before moving on to the question-type step.
                case "testgenchapters":
                    // Chapters Selected

                    if (selectedItems != null && selectedItems.size() > 0) {


                        // Mode and level are cleared so that choices from an earlier run cannot
                        // pass the checks in the "testgentypes" step.
                        TestGenSelection.setTestMode("");
                        TestGenSelection.setTestLevel("");
                        onTestGenQuesTypeRequest(selectedItems);

                    } else {
                        Toast.makeText(this, "Please select a chapter.", Toast.LENGTH_SHORT).show();
                    }

                    break;

                // The loader is shown and hidden within this one call, whether or not the checks
                // pass.
                case "testgentypes":
                    // Question Types Selected
                    mainLoader.smoothToShow();
                    // Both the test mode and the test level must be non-empty before moving on;
                    // each missing value gets its own toast.
                    if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("")) {
                        if (TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")) {
                            // The first row whose diffLevel matches the chosen level, ignoring
                            // case, supplies the count. For example, with the level "hard" and
                            // rows easy/5 and hard/12, "12" is passed on. If no row matches,
                            // setupQuestionValue is not called.
                            for (int i = 0; i < testQuestions.size(); i++) {
                                try {
                                    if (TestGenSelection.getTestLevel().equalsIgnoreCase(testQuestions.get(i).getString("diffLevel"))) {
                                        TestGenNumqsFragment.setupQuestionValue(testQuestions.get(i).getString("count"));
                                        break;
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException", e);
                                }
                            }


                            // Moves the pager to page 3 with a scroll; page 3 is the page that
                            // onBottomSheetBack handles specially when both skip flags are set.
                            testGenViewPager.setCurrentItem(3, true);
                        } else {
                            Toast.makeText(this, "Please select difficulty level.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Please select test type.", Toast.LENGTH_SHORT).show();
                    }
                    mainLoader.smoothToHide();
                    break;

                // Chapter ids are joined with commas for the request, so [12, 15] is sent as
                // "12,15", together with the stored mode, level and number of questions.
                case "testgenqnums":
                    // Number of questions Selected
                    new TestGenService().getTestGenQuestions(StringUtils.join(TestGenSelection.getChapterIds(), ','),
                            TestGenSelection.getTestMode(), TestGenSelection.getTestLevel(),
                            TestGenSelection.getNumberOfQuestions(),
                            new ResultListener() {
                                @Override
                                public void onWSResultSuccess(JSONObject result, int statusCode) {
                                    try {
                                        // The two arrays are sent to PracticeActivity as JSON
                                        // strings. "isPassage" is read as a string and compared to
                                        // "true" ignoring case, and the passage text is added only
                                        // in that case, while the flag itself is always sent.
                                        JSONArray results = ServerResponseProcessingEngine.getJsonArray(result, "results");
                                        JSONArray chaptersList = ServerResponseProcessingEngine.getJsonArray(result, "chaptersList");
                                        String isPassage = result.getString("isPassage");
                                        Intent intent;
                                        intent = new Intent(WAHomeScreenActivity.this, PracticeActivity.class);
                                        if (isPassage.equalsIgnoreCase("true")) {
                                            String passage = result.getString("passage");
                                            intent.putExtra("testGenPassage", passage);
                                        }
                                        Log.d("ServerRespProcess: ", "is passage: " + isPassage);
                                        intent.putExtra("testGenIsPassage", isPassage);
                                        intent.putExtra("testGen", "testGen");
                                        intent.putExtra("testGenData", results.toString());
                                        intent.putExtra("testGenChaptersData", chaptersList.toString());
                                        // The name is chosen in order: the primary user if not
                                        // empty, then the current user if not empty, and otherwise
                                        // the literal "user".
                                        String primaryUser = WonderPublishApplication.getInstance().getPreferences().getUserName();
                                        String currentUser = WonderPublishApplication.getInstance().getPreferences().getUserName();
                                        if (primaryUser != null && !primaryUser.equalsIgnoreCase("")) {
                                            intent.putExtra("userName", primaryUser);
                                        } else if (currentUser != null && !currentUser.equalsIgnoreCase("")) {
                                            intent.putExtra("userName", currentUser);
                                        } else {
                                            intent.putExtra("userName", "user");
                                        }
                                        // The sheet is closed and the loader hidden before the
                                        // practice screen opens. A JSONException, for example a
                                        // missing "isPassage", is only logged and no screen is
                                        // opened.
                                        closeSingleChapTestGen();
                                        showHideLoader(false);
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException", e);
                                    }

                                }

                                @Override
                                public void onWSResultFailed(String result, int statusCode) {
                                    if (statusCode == 401) {
                                        showSessionTimeOutDialog(() -> {
                                            if (mainBottomNavView != null) {
                                                changeScreen("profile");
                                            }
                                        });
                                    }
                                    Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                                    // Unlike a failed book fetch, a failed question fetch does not
                                    // step back, so the user stays on the question-count page.
                                    showHideLoader(false);
                                }
                            });
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onChapterListRequest() {
        // Always asks for the chapters of the list most recently stored by onBottomSheetNext, with
        // the fixed filter "all".
        getChapterList(this.mTestGenBooksList, "all");

    }

    @Override
    public void onClick(View v) {
        // Sends drawer and menu taps by view id; ids with no case fall through to the shared call
        // after the switch.
        switch (v.getId()) {



            // The social and web buttons only call openWebBrowser with a fixed address and do not
            // change the selected tab.
            case R.id.facebookBtn:
                openWebBrowser("https://www.facebook.com/theexampleinstitute");
                break;

            case R.id.telegramBtn:
                openWebBrowser("https://telegram.me/ExampleInstituteExampleTutor");
                break;

            case R.id.instagramBtn:
                openWebBrowser("https://www.instagram.com/exampletutorinstitute/");
                break;

            case R.id.currentCourseLayout:
                selectShopFragment();
                break;

            // Items that open another activity also call selectShopFragment, so the shop tab is
            // selected behind the new screen.
            case R.id.historyTxtLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, PurchaseHistoryActivity.class));
                selectShopFragment();
                break;
            case R.id.infoTxtLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, EditUserProfileActivity.class));
                selectShopFragment();
                break;
            case R.id.manageStorageLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, ManageStorageActivity.class));
                selectShopFragment();
                break;
            // Sends the same share text as invitefriendslayout, but without the analytics event
            // and without calling selectShopFragment.
            case R.id.inviteTxtLayout:
                Intent menushareIntent = new Intent(Intent.ACTION_SEND);
                menushareIntent.setType("text/plain");
                menushareIntent.putExtra(Intent.EXTRA_SUBJECT, flavorsSettingHelper.getAppName());
                menushareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitestring));
                startActivity(Intent.createChooser(menushareIntent, "Select"));
                break;
            case R.id.settingsLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, SettingsActivity.class));
                selectShopFragment();
                break;
            case R.id.appTutorialLayout:
                openWebBrowser("https://www.youtube.com/watch?v=bBUDKMSjhMU");
                break;
            case R.id.invitefriendslayout:
                Bundle params2 = new Bundle();
                params2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile_Screen");
                params2.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "SignUp");
                params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                // The SHARE event is logged before the chooser opens, so it is counted even if the
                // user cancels the share.
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params2);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, flavorsSettingHelper.getAppName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitestring));
                startActivity(Intent.createChooser(shareIntent, "Select"));
                selectShopFragment();
                break;
            // The contact sheet is a separate dialog fragment, shown with its own tag through the
            // support fragment manager.
            case R.id.contactUsLayout:
                ContactBottomSheetFragment contactBottomSheetFragment = new ContactBottomSheetFragment();
                contactBottomSheetFragment.show(getSupportFragmentManager(), contactBottomSheetFragment.getTag());
                break;
            // Both logout ids lead to the same confirmation dialog.
            case R.id.logoutbtn:
            case R.id.logoutLayout:
                showLogoutDialog();
                break;
            case R.id.FAQLayout:
                openWebBrowser("https://www.learning.example/faqs/");
                break;



            case R.id.browserBtn:
                openWebBrowser("https://www.institute.example/home/");
                break;

            case R.id.btnTwitter:
                openWebBrowser("https://twitter.com/The_ExampleTutor");
                break;

            case R.id.btnYoutube:
                openWebBrowser("https://www.youtube.com/c/ExampleInstitute");
                break;




        }
        // Runs after every branch, including ids that match no case, so this drawer call follows
        // every click handled here.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with setIsAppOpen(false) in onDestroy.
        new PrefManager(this).setIsAppOpen(true);
        logger = AppEventsLogger.newLogger(WAHomeScreenActivity.this);
        serverTimeHelper = ServerTimeManager.getInstance();
        serverTimeHelper.syncServerTime();
        // Cleared on each creation so that a value left by an earlier instance cannot decide
        // whether onDestroy keeps the pending deep link.
        deepLinkedChecked = false;
        deepLinkLoader = new DeepLinkLoader(this);
        flavorsSettingHelper = new FlavorSettings(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        btnBackHamburger = findViewById(R.id.btnBack_hamburger);

        // The update listener is registered here and unregistered in onDestroy, so the two calls
        // must stay paired; the lambda only forwards each install state to onInstallStateUpdated.
        this.mAppUpdateManager = AppUpdateManagerFactory.create(this);
        // Returns a task that checks for an update.
        this.appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        // Create a listener to track install state updates.
        this.installStateUpdatedListener = installState -> onInstallStateUpdated(installState);

// Register the listener.
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        checkAppUpdate();


        // A "context" extra takes precedence over "sharedResource"; the three boolean deep-link
        // extras default to false when absent. The static context is cleared first, so that one
        // left by an earlier instance cannot decide the screen this one opens.
        reloadContext = null;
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
        // the version check, which also sends the quiz results queued while offline
        checkIfForceUpdateRequired();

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
            menu.add(0, NOTIFICATION_ITEM_ID, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 23, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(23).setIcon(getResources().getDrawable(R.drawable.ic_web_resource_refresh));
            // For example, a count of 0 gives the plain bell, and 3 gives the active one.
            if (unReadNotifications < 1) {
                menu.findItem(NOTIFICATION_ITEM_ID).setIcon(R.drawable.ic_notification_wa);
            } else {
                menu.findItem(NOTIFICATION_ITEM_ID).setIcon(R.drawable.ic_notification_wa_active);
            }
            // The search box of the store page.
            getMenuInflater().inflate(R.menu.home_search_menu, menu);
            mSearchItem = menu.findItem(R.id.action_filter_search);
            initSearchView(menu);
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
            WonderPublishApplication.appInForeground = true;
        }
        else {
            isShopLoaded = false;
            isFilterActive = false;
            mShopBookList.clear();
            WonderPublishApplication.appInForeground = false;
            mShopBookList.addAll(mSearchBookList);
            return;
        }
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
            index = flavorsSettingHelper.getTabPosition(string);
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
        // Only four context values are recognised; any other value, or null, falls through to the
        // notification check alone.
        reloadContext = intent.getStringExtra("context");
        if (reloadContext != null && reloadContext.equalsIgnoreCase("shop_login_add_book")) {
            // The added book id is stored before the library reloads with this context.
            bookIdAdded = intent.getStringExtra("Added_Book_Id");
            getLibraryContent(reloadContext, true);
        } else if (reloadContext != null && reloadContext.equalsIgnoreCase("navigate_to_downloads")) {
            getLibraryContent("", false);
            // The notification frame is hidden for the downloads page and shown again for the
            // home page (0), as onResume also does.
            frameLayoutNotification.setVisibility(View.GONE);
            fragmentViewPager.setCurrentItem(flavorsSettingHelper.getTabPosition("video"));
        } else if (reloadContext != null && reloadContext.equalsIgnoreCase("navigate_to_home")) {
            frameLayoutNotification.setVisibility(View.VISIBLE);
            fragmentViewPager.setCurrentItem(0);
        } else if (reloadContext != null && reloadContext.equalsIgnoreCase("navigate_to_my_courses")) {
            mainBottomNavView.getTabAt(flavorsSettingHelper.getTabPosition("My_Courses")).select();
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
            case NOTIFICATION_ITEM_ID:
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
                // The followed link is used up once its quiz opens.
                PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setDeepLink(null);
                openActivity(quizIntent);
            } else if (serverTimeHelper.getServerTime().isBefore(start)) {
                // Both out-of-window cases show an indefinite snackbar whose OK action goes to its
                // own acknowledgement method.
                customSnackBar.showWithAction("Test has not started yet", "OK",
                        Snackbar.LENGTH_INDEFINITE, this::dismissQuizSnackBar);
            } else if (serverTimeHelper.getServerTime().isAfter(end)) {
                customSnackBar.showWithAction("Test has expired", "OK",
                        Snackbar.LENGTH_INDEFINITE, this::dismissQuizSnackBarAlt);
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
            PublishSharedPrefs.getInstance(WAHomeScreenActivity.this).setDeepLink(null);
            openActivity(quizIntent);
        }
    }

    public void onReadClicked(DeepLinkResource resource) {
        // Opens the resource in the chapter reader with its id, link and name.
        Intent in = new Intent(getApplicationContext(), ReadChapterActivity.class);
        in.putExtra(ResourceKeys.RESOURCE_ID, resource.getResourceId());
        in.putExtra(ResourceKeys.RESOURCE_LINK, resource.getResourceLink());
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
        in.putExtra(ResourceKeys.RESOURCE_NAME, resource.getChapterName());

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
            // For a signed-out user ("nil"), an assignment fragment that exists is handed an empty
            // answer array.
            if (WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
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
                                info -> startImmediateUpdate(info));

                mAppUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(
                                info -> onFlexibleUpdateInfo(info));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Banners are fetched only when a network connection is present.
            if (new InternetConnectionChecker().isNetworkConnected(getBaseContext())) {
                getBanners();
            }
            if (fragmentViewPager != null) {
                // Returning to the Live Classes page, whose tab opens the live classes screen, jumps
                // back to the home page and shows the notification frame again.
                if (fragmentViewPager.getCurrentItem() == flavorsSettingHelper.getTabPosition("Live_Classes")) {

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
            // An access token equal to "nil" (ignoring case; sign-in stores the token, not a user
            // id) counts as not logged in here, which is why the final branch asks the user to log in.
            if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(this)) {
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
        if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(getApplicationContext())) {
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
        if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil") && connChecker.isNetworkConnected(getApplicationContext())) {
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
     * Chooses a branch by the tab's tag (the key setupFragmentSlide gives each tab), not its
     * position. A tag that matches no case falls to the default branch, which shows pager page 0.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null) {
            String tabTag = tab.getTag().toString();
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
                    // reloadContext is "shop_login_add_book" or WonderPublishApplication.isInitialized is
                    // set. Otherwise the stored books are used: an empty list triggers a fetch
                    // with false, and a non-empty list goes straight to the library fragment.
                    // The My Courses page is the library page, so it loads the same way.
                    case "library":
                    case "My_Courses":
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
                                if ((!TextUtils.isEmpty(reloadContext) && reloadContext.equalsIgnoreCase("shop_login_add_book")) || WonderPublishApplication.isInitialized) {
                                    isLibraryLoaded = false;
                                    WonderPublishApplication.isInitialized = false;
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
                                if (profileFragment != null)
                                    profileFragment.setupProfileFields();
                                handleActionBarView(false);
                                if (orders != null && !orders.isEmpty() && !WonderPublishApplication.isInitialized) {
                                    mLibraryFragment.onRequestResponse(orders);
                                } else {
                                    WonderPublishApplication.isInitialized = false;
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
                            Bundle bundle7 = new Bundle();
                            bundle7.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile");
                            bundle7.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                            mFirebaseAnalytics.logEvent("Navigate", bundle7);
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
                // A reply that arrives after the sheet was closed (its fragments nulled) is dropped.
                if (mTestGenMCQTypeFrag == null)
                    return;
                // resultsArr holds the "results" array from the response and is the source of
                // testQuestions.
                JSONArray resultsArr = ServerResponseProcessingEngine.getJsonArray(response, "results");
                try {
                    testGenViewPager.setCurrentItem(2, true);
                    if (mTestGenMCQTypeFrag != null) {
                        TestGenMCQTypeFragment.selectedType = null;
                        mTestGenMCQTypeFrag.onTestGenertorResponse(data);
                    }
                    List<TestGenSection> testTypeOptions = new ArrayList<>();
                    TestGenSection curOption = new TestGenSection();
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
                    List<TestGenSection> testLevelsOptions = new ArrayList<>();
                    TestGenSection levelOption = new TestGenSection();
                    levelOption.setTitle("Select Difficulty Level");
                    levelOption.setItems(typeList);
                    testLevelsOptions.add(levelOption);
                    mTestGenMCQTypeFrag.onTestGenQuizTypeResponse(testLevelsOptions, "level");
                } else if (typeList.size() == 1) {
                    testGenDiffLevelSkip = true;
                    TestGenSelection.setTestLevel(typeList.get(0));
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
                // A reply that arrives after the sheet was closed (its fragments nulled) is dropped.
                if (mTestGenMCQTypeFrag == null)
                    return;
                // Stored in the field because the level-fetch success path rebuilds the type
                // option from it.
                typeList = ServerResponseProcessingEngine.processTestQuizTypesResponse(response);
                if (typeList.size() > 1) {
                    testGenTypeSkip = false;
                    testGenViewPager.setCurrentItem(2, true);
                    if (mTestGenMCQTypeFrag != null) {
                        TestGenMCQTypeFragment.selectedType = null;
                        mTestGenMCQTypeFrag.onTestGenertorResponse(data);
                    }
                    List<TestGenSection> testTypeOptions = new ArrayList<>();
                    TestGenSection curOption = new TestGenSection();
                    curOption.setTitle("Select Test Type");
                    curOption.setItems(typeList);
                    testTypeOptions.add(curOption);
                    mTestGenMCQTypeFrag.onTestGenQuizTypeResponse(testTypeOptions, "type");
                } else if (typeList.size() == 1) {
                    testGenTypeSkip = true;
                    TestGenSelection.setTestMode(typeList.get(0));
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

    @Override
    protected int getLayoutResource() {
        return R.layout.new_ui_nav_drawer;
    }

    /**
     * Parses videoResTagsJson into a ChapterElementsModel and opens a player for it. Only a
     * "custom" link gets the start-time gate; any other link goes to an external view intent. Both
     * branches of the vimeo test build the same CustomMediaPlayer intent, with resLink set to
     * vidRefId and the parsed model passed as chapterDetail.
     */
    public void onVideoClicked(String videoLink, String vidRefId, String videoResTagsJson) {
        OfflineChecker offlineChecker = new OfflineChecker();
        ChapterElementsModel videoRes = BookResponseParser.fromJson(videoResTagsJson, ChapterElementsModel.class);
        // When there is no connection the method returns without any message or action.
        if (offlineChecker.isOnline(getApplicationContext())) {
            if (videoLink.equalsIgnoreCase("custom")) {
                String startDate = videoRes.getTestStartDate();
                // A null or empty start date skips the time gate, and the video opens at once.
                if (startDate != null && !startDate.isEmpty()) {
                    // The stored start date uses '#' in place of ':', so the colons are put back
                    // before stringToDate parses it.
                    startDate = startDate.replace("#", ":");
                    LocalDateTime localDateTime = stringToDate(startDate);
                    // timeDiff stays 0 when parsing gives null, and because 0 is not less than 0
                    // such a video is reported as not started.
                    long timeDiff = 0;
                    if (localDateTime != null) {
                        timeDiff = localDateTime.toDateTime().getMillis()
                                - serverTimeHelper.getServerTime().toDateTime().getMillis();
                    }
                    // Negative means the start time has passed. Example: start 10:00 and server
                    // time 10:05 gives -300000 ms, so the player opens; a start 5 minutes later
                    // gives +300000 and shows the snackbar.
                    if (timeDiff < 0) {
                        if (vidRefId.contains("vimeo")) {
                            stopAudio();
                            Intent intent = new Intent(getApplicationContext(), CustomMediaPlayer.class);
                            intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + vidRefId);
                            intent.putExtra("shopView", true);
                            intent.putExtra("intent", "videos");
                            // Rewrites a vimeo or api.vimeo link to the player form. The id after
                            // the last '/' is kept, so a link ending in /12345 becomes the
                            // player.vimeo.com/video/12345 address. The model is changed in place
                            // before it is put into the intent.
                            if (videoRes.getResLink().contains("https://vimeo") || videoRes.getResLink().contains("https://api.vimeo.com")) {
                                String resLink = videoRes.getResLink();
                                resLink = resLink.substring(resLink.lastIndexOf("/") + 1);
                                videoRes.setResLink("https://player.vimeo.com/video/" + resLink);
                            }
                            intent.putExtra("resLink", vidRefId);
                            intent.putExtra("chapterDetail", videoRes);
                            intent.putExtra("isFromDeepLink", true);

                            openActivity(intent);
                        } else {
                            stopAudio();
                            Intent intent = new Intent(getApplicationContext(), CustomMediaPlayer.class);
                            intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + vidRefId);
                            intent.putExtra("shopView", true);
                            intent.putExtra("intent", "videos");
                            if (videoRes.getResLink().contains("https://vimeo") || videoRes.getResLink().contains("https://api.vimeo.com")) {
                                String resLink = videoRes.getResLink();
                                resLink = resLink.substring(resLink.lastIndexOf("/") + 1);
                                videoRes.setResLink("https://player.vimeo.com/video/" + resLink);
                            }
                            intent.putExtra("resLink", vidRefId);
                            intent.putExtra("chapterDetail", videoRes);
                            intent.putExtra("isFromDeepLink", true);

                            openActivity(intent);

                        }
                    } else {
                        // Indefinite snackbar stays until its OK action runs
                        // dismissVideoSnackBar.
                        customSnackBar.showWithAction("Video has not started", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                            dismissVideoSnackBar();
                        });
                    }
                } else {
                    if (vidRefId.contains("vimeo")) {
                        stopAudio();
                        Intent intent = new Intent(getApplicationContext(), CustomMediaPlayer.class);
                        intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + vidRefId);
                        intent.putExtra("shopView", true);
                        intent.putExtra("intent", "videos");
                        intent.putExtra("resLink", vidRefId);
                        intent.putExtra("chapterDetail", videoRes);
                        intent.putExtra("isFromDeepLink", true);

                        openActivity(intent);
                    } else {
                        stopAudio();
                        Intent intent = new Intent(getApplicationContext(), CustomMediaPlayer.class);
                        intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + vidRefId);
                        intent.putExtra("shopView", true);
                        intent.putExtra("intent", "videos");
                        intent.putExtra("resLink", vidRefId);
                        intent.putExtra("chapterDetail", videoRes);
                        intent.putExtra("isFromDeepLink", true);

                        openActivity(intent);
                    }
                }
            } else {
                stopAudio();
                // Non-custom links are treated as YouTube ids and handed to any app that can view
                // the watch URL.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + vidRefId));
                try {
                    openActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent1 = new Intent(getApplicationContext(), WebLinkResourceWebView.class);
                    intent1.putExtra("resourceUrl_View", "http://www.youtube.com/watch?v=" + vidRefId);
                    intent1.putExtra("shopView", true);
                    intent1.putExtra("intent", "videos");
                    intent1.putExtra("isFromDeepLink", true);

                    openActivity(intent1);
                }
            }
        }

    }

    /**
     * Opens a deep-linked web resource in the in-app web view, tagged with the resource's book id,
     * only while online.
     */
    public void onWebLinkClicked(DeepLinkResource deepLinkResource) {
        OfflineChecker offlineChecker = new OfflineChecker();
        if (offlineChecker.isOnline(getApplicationContext())) {
            String link = deepLinkResource.getLink();
            Log.d(TAG, "Weblink: " + link);
            if(!link.contains("http") && !link.contains("https")) {
                link = "http://" + link;
            }
            // Links can arrive with '#' in place of the colon after the scheme; "http#" is checked
            // first, and only one of the two replacements is applied.
            if (link.contains("http#")) {
                link = link.replaceAll("http#", "http:");
            } else if (link.contains("https#")) {
                link = link.replaceAll("https#", "https:");
            }
            Intent intent = new Intent(getApplicationContext(), WebLinkResourceWebView.class);
            intent.putExtra("resourceUrl_View", link);
            intent.putExtra("shopView", true);
            intent.putExtra("intent", "webref");
            intent.putExtra("bookId", deepLinkResource.getBookId());
            intent.putExtra("isFromDeepLink", true);
            openActivity(intent);
        }
    }

    /**
     * Handles a Facebook campaign link. It logs a CampaignEventProgress event carrying the user's
     * name, mobile and email from the library database and the utmcampaign value, then opens
     * ShopBookDetailsActivity for the id query parameter.
     */
    public void openFBShopBookDetails(Uri data) {
        Bundle params = new Bundle();
        params.putString("username", Mellevo.getInstance().getLibraryDb().getUserName());
        params.putString("usermobile", Mellevo.getInstance().getLibraryDb().getUserMobile());
        params.putString("useremail", Mellevo.getInstance().getLibraryDb().getUserEmail());
        params.putString("campaignname", data.getQueryParameter("utmcampaign"));
        params.putString("screenname", "Home Screen");
        logger.logEvent("CampaignEventProgress", params);

        Log.d(TAG, "FB Book Id:" + data.getQueryParameter("id"));
        Log.d(TAG, "FB Book link:" + data.toString());
        Intent i;
        i = new Intent(getApplicationContext(), ShopBookDetailsActivity.class);
        i.putExtra("bookId", data.getQueryParameter("id"));
        // This key contains a space, unlike the "shopView" key sent to the media and web screens.
        i.putExtra("shop view", true);
        i.putExtra("deepLinked", true);
        i.putExtra("openPublish", false);
        i.putExtra("campaignname", data.getQueryParameter("utmcampaign"));
        // Started with startActivity directly, unlike the other deep-link openers, which go
        // through openActivity.
        startActivity(i);
    }

    /**
     * Opens book details for a deep-link resource with the same flags as the Facebook path, but
     * without campaign data or event logging.
     */
    public void openShopBookDetails(DeepLinkResource deepLinkResource) {
        Intent intent = new Intent(getApplicationContext(), ShopBookDetailsActivity.class);
        intent.putExtra("bookId", deepLinkResource.getBookId());
        intent.putExtra("shop view", true);
        intent.putExtra("deepLinked", true);
        intent.putExtra("openPublish", false);
        openActivity(intent);
    }

    /**
     * Callbacks from here to onChildFragmentInteraction are interface methods with empty bodies,
     * so test generator, filter, level and tab events are received and dropped.
     */
    public void onTestGenFragmentInteraction(Uri uri) {
    }

    public void onTestGenNumqsRequest() {
    }


    public void onLevelSelected(int level) {

    }

    public void onBoardSelected(String env) {
    }


    public void onClassSelected(String className) {
    }


    public void onSubjectSelected(String subject) {
    }


    @Override
    public void libraryLoginBottomSheet() {
        startActivity(new Intent(this, NewLoginActivity.class));
    }

    @Override
    public void onOptionSelected(int opt, boolean val) {

    }


    @Override
    public void onClickApply() {
    }

    private void setCourseName() {

    }

    @Override
    public void onFilterOptionClick(int position, String title) {

    }

    @Override
    public void onFilterBackPressed() {

    }

    @Override
    public void onClickClose() {

    }

    @Override
    public void onClickClear() {
    }


    /**
     * Returning false leaves the submit action to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClassFilterInteraction(boolean val) {

    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onChildFragmentInteraction(Uri uri) {

    }

    /**
     * This two-argument overload does nothing, so nothing is written to either bundle through it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }


    // the assignments page has its list, so getAssignments need not fetch it again
    @Override
    public void isDataLoaded(boolean isDataLoaded) {
        isAssigmentCalled = isDataLoaded;
    }

    // resets the flag so that the assignments are fetched again
    @Override
    public void refreshAssignments() {
        isAssigmentCalled = false;
        getAssignments();
    }

    public void getFilterCategories() {

    }

    /**
     * Delegates to getFilterCategories, whose body is empty.
     */
    @Override
    public void refreshCategories() {
        getFilterCategories();
    }

    @Override
    public void refreshNotificationsList() {
        // Reloads library content tagged "refreshNotification", with the boolean argument set to
        // true.
        getLibraryContent("refreshNotification", true);
    }

    public void setupProfileFields() {
        // The user counts as logged in when the stored access token is anything but "nil" in any
        // letter case; the profile data is then refreshed.
        mUserLoggedIn = !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil");

        setUpProfileData();

    }

    public void showHideLoader(Boolean booleanVisibility) { // used to show/hide the loader

        if (booleanVisibility) {
            // Uses the animated show and hide of the loader view.
            mainLoader.smoothToShow();
        } else {
            mainLoader.smoothToHide();
        }
    }


    // method to show alert message
    public void showNoNetDialog(String type) {

        AlertDialog.Builder builder;
        // On API 22 and above the dialog uses the device-default light alert theme; on older
        // versions it uses the builder's default theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // Only "add" and "view" (in any case) show a dialog; null or any other type shows nothing.
        // Both dialogs cannot be cancelled and close only through their button.
        if (type != null && type.equalsIgnoreCase("add")) {
            builder.setTitle("No Internet")
                    .setMessage("Adding videos will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else if (type != null && type.equalsIgnoreCase("view")) {
            builder.setTitle("No Internet")
                    .setMessage("Videos will not be downloaded with the book.\nVideos will work only when you are online.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }


    @Override
    public void showSessionTimeoutDialog() {
        // The timeout dialog's action calls onSessionTimeoutAction.
        showSessionTimeOutDialog(() -> onSessionTimeoutAction());
    }

    /**
     * Action of the session-timeout dialog: moves to the profile screen, as the other timeout
     * dialogs of this screen do.
     */
    private void onSessionTimeoutAction() {
        if (mainBottomNavView != null) {
            changeScreen("profile");
        }
    }

    @Override
    public void showShop() {
        changeScreen("shop");
    }


    /**
     * Both branches create the loader if it is missing, so a hide before any show does not hit a
     * null reference.
     */
    public void startStopNotificationLoader(boolean start) {
        if (start) {
            if (deepLinkLoader == null)
                deepLinkLoader = new DeepLinkLoader(this);
            deepLinkLoader.showLoader("notification");
        } else {
            if(deepLinkLoader == null)
                deepLinkLoader = new DeepLinkLoader(this);
            deepLinkLoader.hideLoader();
        }
    }

    @Override
    public void updateBadge(int unreadNotificationCount) {
        try {
            // The badge shows the stored unread count, which already holds the notifications that
            // came while the app was closed, and later pushes count up from it. A zero or
            // negative count, or a missing badge view, clears the badge instead.
            unReadNotifications = unreadNotificationCount;
            if (tabBadgeTxt != null && unreadNotificationCount > 0) {
                tabBadgeTxt.setVisibility(View.VISIBLE);
                tabBadgeTxt.setText(String.valueOf(unreadNotificationCount));
            } else {
                clearNotificationBadgeCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkout reports a payment to the activity it was opened on: the page shown (Test Series)
     * opened it here, so the result goes on to that page.
     */
    @Override
    public void onPaymentSuccess(String paymentId) {
        PaymentResultListener page = checkoutPage();
        if (page != null) page.onPaymentSuccess(paymentId);
    }

    @Override
    public void onPaymentError(int code, String message) {
        PaymentResultListener page = checkoutPage();
        if (page != null) page.onPaymentError(code, message);
    }

    private PaymentResultListener checkoutPage() {
        Fragment page = fragmentAdapter.getItem(fragmentViewPager.getCurrentItem());
        return page instanceof PaymentResultListener ? (PaymentResultListener) page : null;
    }

    private void changeAppbarSize(int tabCount) {
    }

    /**
     * Opens the details for a tapped notification that had no deep link. It runs only when the
     * pending flag is set and comingFrom equals "notifNoDeepLink"; a null argument falls back to
     * the activity's own intent.
     */
    private void checkForNotifNoDeeplink(Intent srcIntent) {
        if (srcIntent == null) srcIntent = getIntent();
        if (PublishSharedPrefs.getInstance(this).isNotifIntent() && srcIntent.getStringExtra("comingFrom") != null
                && !srcIntent.getStringExtra("comingFrom").isEmpty()
                && srcIntent.getStringExtra("comingFrom").equalsIgnoreCase("notifNoDeepLink")) {
            // The pending flag is cleared before the lookup, so the check runs once even when no
            // notification matches the id.
            PublishSharedPrefs.getInstance(this).setNotifIntent(false);
            String notificationId = srcIntent.getStringExtra("notificationId");
            // Notifications are synced first so that the list searched below can include the
            // tapped one.
            getNotifications();
            List<NotificationModel> notifications = getNotificationList();
            // The first notification whose id matches, ignoring case, is opened with NO_HISTORY
            // and CLEAR_TASK flags, and the badge is cleared.
            for (int i = 0; i < notifications.size(); i++) {
                if (notifications.get(i).getNotificationId().equalsIgnoreCase(notificationId)) {
                    Intent intent = new Intent(this, NotificationDetailsActivity.class);
                    intent.putExtra("notification", notifications.get(i));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    clearNotificationBadgeCount();
                    break;
                }
            }
        }
    }


    /**
     * Cuts a long string to length characters, counting the ellipsis. Example: a 16-character
     * title with length 10 becomes its first 7 characters plus "...". When actual is longer than
     * length, length must be at least 3 or substring throws.
     */
    public String getShortenedString(String actual, int length) {
        return actual.length() <= length ? actual : actual.substring(0, length - 3) + "...";
    }

    public void setSearchtoolbar() {


    }

    private void showSingleCourseSelectionDialog(String coursesName) {

    }

    /**
     * Asks the server whether wonderLoginId may open another session, then branches on the JSON
     * answer. allowLogin without "not" leads to OTP or requestLogin. "not exist" shows a toast.
     * Any other "not" opens the session-exceed dialog with noOfMobileUsers.
     */
    private void verifySessionCount(String s) {
        UserService sessionCountChecker = new UserService();
        sessionCountChecker.checkSessionCount(wonderLoginId, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int errorCode) {
                // A failed request hides the loader and shows a toast chosen by Utils for the
                // error code.
                mainLoader.hide();
                Utils.showErrorToast(WAHomeScreenActivity.this, errorCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject data, int statusCode) {
                try {
                    if (!data.optString("allowLogin").contains("not")) {
                        // When this condition holds, the server response gets login details added
                        // and is sent as JSON text to MobileConfirmationActivity for OTP entry,
                        // started for a result with request code 777; otherwise requestLogin runs.
                        if ((data.optString("otpDone") == null || data.optString("otpDone").equalsIgnoreCase("null") || data.optString("otpDone").equalsIgnoreCase("false")) && getResources().getBoolean(R.bool.required_mobile_verification)) {
                            data.put("loginId", wonderLoginId);
                            data.put("process", "login");
                            data.put("name", name);
                            data.put("mobile", "");
                            data.put("email", email);
                            data.put("password", userId);

                            Intent otpIntent = new Intent(WAHomeScreenActivity.this, MobileConfirmationActivity.class);

                            otpIntent.putExtra("jsonData", data.toString());
                            startActivityForResult(otpIntent, 777);
                        } else {
                            requestLogin();
                        }
                    } else {
                        if (data.optString("allowLogin").contains("not exist")) {
                            Toast.makeText(WAHomeScreenActivity.this, "This user does not exist", Toast.LENGTH_SHORT).show();
                            mainLoader.smoothToHide();
                        } else {
                            mainLoader.hide();
                            showSessionExceedDialog(data.optString("noOfMobileUsers"));

                        }
                    }

                } catch (JSONException e) {
                    mainLoader.hide();
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    // Refreshes notifications, then reloads either the test generator books or the library books.
    private class GetLibraryContentTask extends AsyncTask<JSONObject, Integer, String> {

        /**
         * Only params[0] is read. With no argument, all work is skipped and "none" is returned.
         */
        @Override
        protected String doInBackground(JSONObject... params) {
            asyncTaskStatus = "none";
            isLibraryLoading = true;
            if (params.length > 0) {
                JSONObject jsonObject = params[0];
                String context;
                boolean isAddBookToLibrary;
                try {
                    // getString and getBoolean throw JSONException if a key is missing or has the
                    // wrong type. The catch at the end then skips all later steps, including the
                    // notification fetch.
                    context = jsonObject.getString("context");
                    isAddBookToLibrary = jsonObject.getBoolean("isAddBookToLibrary");
                    // Server time is refreshed only for runs that add a book to the library.
                    if (isAddBookToLibrary) {
                        serverTimeHelper.syncServerTime();
                    }
                        // Notifications are fetched on every run, whatever the context. The labels
                        // around the call leave "refreshNotification" as the status if
                        // getNotifications throws.
                        asyncTaskStatus = "refreshNotification";
                        getNotifications();
                        asyncTaskStatus = "refreshNotification Success";

                    // Example: context "library_testgen", isLibraryLoaded true and
                    // isAddBookToLibrary false enters this branch. Context "refreshNotification",
                    // or any run with isAddBookToLibrary true, goes to the library branch instead.
                    if (!context.equalsIgnoreCase("refreshNotification") &&
                            isLibraryLoaded && !isAddBookToLibrary) {
                        // Inside this branch only "library_testgen" does any work. Any other
                        // context ends the run after notifications.
                        if (context.equalsIgnoreCase("library_testgen")) {
                            try {
                                asyncTaskStatus = "library_testgen";
                                BooksManager booksManager = new BooksManager();
                                // isAddBookToLibrary is always false here, because the enclosing
                                // condition requires it.
                                booksManager.getTestGenBooks(isAddBookToLibrary, new BookResultListener() {
                                    @Override
                                    public void onWSBookResultFailed(String message, int statusCode) {
                                        asyncTaskStatus = "library_testgen Failed";
                                        // The error toast and closeSingleChapTestGen touch the UI,
                                        // so they are posted to the main thread rather than run in
                                        // the callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeSingleChapTestGen();
                                                Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onWSBookResultSuccess(List<WonderBook> wonderBookList, int books_found) {
                                        BookListResult bookListResult = new BookListResult(wonderBookList);


                                        // The list is stored before onBooksListRequest is posted,
                                        // so that handler can read the new books from the primary
                                        // slot.
                                        WonderPublishApplication.getInstance().setModelForSlot(bookListResult,WonderPublishApplication.primarySlot);

                                        asyncTaskStatus = "library_testgen Success";
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBooksListRequest();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "doInBackground: ", e);
                            }
                        }
                    }else{
                        try {
                            BooksManager booksManager = new BooksManager();
                            // This branch also runs for the initial load, while isLibraryLoaded is
                            // false, and for every add-to-library run.
                            booksManager.getLibraryBooks(isAddBookToLibrary, new BookResultListener() {
                                @Override
                                public void onWSBookResultFailed(String message, int statusCode) {
                                    // On failure only the status changes; no UI update or toast
                                    // follows.
                                    asyncTaskStatus = "refreshNotification Failed";
                                }

                                @Override
                                public void onWSBookResultSuccess(List<WonderBook> wonderBookList, List<String> purchasedBookIds, int books_found) {
                                    // The full list is stored, including books that are not shown
                                    // in the library.
                                    WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(wonderBookList),WonderPublishApplication.primarySlot);

                                    // The library database's added-to-library flag is cleared only
                                    // after a successful fetch on an add run.
                                    if (isAddBookToLibrary) {
                                        Mellevo.getInstance().getLibraryDb().setForceUpdateLibraryOnce(false);
                                    }
                                    // Counts only the books flagged to show in the library.
                                    // Example: three books, two with isShowInLibrary true, gives a
                                    // count of 2.
                                    int showInLibraryBooksCount = 0;
                                    for (WonderBook wonderBook : wonderBookList) {
                                        if (wonderBook.isShowInLibrary()) {
                                            showInLibraryBooksCount++;
                                        }
                                    }
                                    // A final copy is needed so the anonymous Runnable can capture
                                    // the count.
                                    final int libraryBooksCount = showInLibraryBooksCount;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Purchased ids are forwarded only when the shop
                                            // fragment exists, so they are dropped while it is
                                            // null.
                                            if (waShopFragment != null) {
                                                waShopFragment.setLibraryBooksCount(libraryBooksCount);
                                                updatePurchaseBookIds(purchasedBookIds);
                                            }
                                            // The library page shows the books just stored.
                                            if (mLibraryFragment != null) {
                                                displayLibraryBookList(wonderBookList);
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "doInBackground: ", e);
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }

            }

            // Returns whatever label asyncTaskStatus holds when the BooksManager calls hand
            // control back.
            return asyncTaskStatus;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread and clears the loading flag whatever the result. It does
                // not touch isLibraryLoaded.
                isLibraryLoading = false;
                Log.d("getLibraryContent", "---------------onPostExecute asyncTaskStatus : --------------- " + "  " + result);
            }catch (Exception e){
                Log.e(TAG, "onPostExecute: ", e);
            }

        }
    }
}
