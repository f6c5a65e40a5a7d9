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
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserDetailsUpdater;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.DeepLinkResolver;
import com.mellevo.wonderpublish.Utils.DeepLinkResource;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.IndiaStatesData;
import com.mellevo.wonderpublish.Utils.SignOutHelper;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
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
import com.mellevo.wonderpublish.callbacks.ResultCallback;
import com.android.wslibrary.callbacks.ResultListener;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction, TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener,
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener, FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener{

    private static final String TAG = WAHomeScreenActivity.class.getName();


    private AVLoadingIndicatorView mainLoader;
    private TextView mProfileUserNameText;
    private Button mLogoutButton;
    private PublishSharedPrefs wonderPubSharedPrefs;
    private GoogleSignInOptions gso;
    private FrameLayout infoTxtLayout, historyTxtLayout, inviteTxtLayout, logoutLayout;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Static, so a value set here outlives this activity instance; init() checks it before any
     * intent extra and, when it is non-empty, calls reloadRequiredContext() instead of choosing a
     * screen itself.
     */
    public static String reloadContext;
    private String seingleSyllabus;
    private String userId, email, name, loginType;
    private List<WonderBook> mLibraryBookList;
    private List<String> purchasedBookIds;
    private ViewPager adViewPager;
    /**
     * Static, so the last instance's init() overwrites it and it keeps pointing at that instance's
     * tab layout after the activity is gone.
     */
    private static TabLayout mainBottomNavView;
    private FrameLayout mSettingsLayout;
    private FrameLayout contactUsLayout;
    private FrameLayout manageStorageLayout;
    private ImageView profileCircleImageView;
    private FrameLayout userSelectedCourseLayout;
    private TextView notificationTitleText;
    private DownloadedVideoFragment downloadedVideoFragment;
    private FrameLayout appTutorialLayout;
    private FrameLayout FAQLayout;
    /**
     * Cleared to false on every path through both sign-in handlers, whether sign-in succeeded or
     * failed.
     */
    Boolean googleSignInStatus = false;
    AppCompatImageButton instagramBtn;
    AppCompatImageButton facebookBtn;
    AppCompatImageButton btnYoutube;
    AppCompatImageButton twitterBtn;
    AppCompatImageButton telegramBtn;
    AppCompatImageButton browserBtn;
    TextView logoutTitle;
    private TextView tabBadgeTxt;
    private boolean notificationTabClicked;
    /**
     * Unread count for the notification button badge; the button's click handler resets it to
     * zero.
     */
    private int unReadNotifications = 0;
    private AppUpdateManager mAppUpdateManager;
    /**
     * Request code passed to both startUpdateFlowForResult calls, so the update flow's result
     * comes back tagged with 999.
     */
    private int RC_APP_UPDATE = 999;
    private int inAppUpdateType = 1;
    AppCompatImageButton buttonNotification;
    FrameLayout frameLayoutNotification;
    LinearLayout lltNotification;
    private CustomFragmentAdapter fragmentAdapter;
    private CustomViewPager fragmentViewPager;
    private DeepLinkLoader deepLinkLoader;
    FlavorSettings flavorsSettingHelper;
    private boolean isDeepLinked, isDeepLinkedParamPresent;
    /**
     * Shows the Downloads page, which is page index 3 of the pager, and records 3 in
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
        fragmentViewPager.setCurrentItem(3);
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

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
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
        purchasedBookIds = new ArrayList<>();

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
    private void openProfileAndDismiss(androidx.appcompat.app.AlertDialog sessionIssueDialog, View dialogRoot) {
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
            new UserDetailsUpdater().updateUserDetails("","","",selectedIndiaState.getState(), selectedIndiaState.getDistrict(), new ResultListener() {
                @Override
                public void onWSResultFailed(String message, int statusCode) {
                   // On failure the dialog stays open and errorTxt still reads "Updating please
                   // wait..."; only a snackbar built from the status code reports the error.
                   customSnackBar.showErrorMessage(statusCode);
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



}
