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
package com.mellevo.wonderpublish.Views.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import com.android.wslibrary.assignments.AnnotationSyncService;
import com.android.wslibrary.assignments.LoginService;
import com.android.wslibrary.assignments.RegistrationService;
import com.android.wslibrary.assignments.UserDetailsService;
import com.android.wslibrary.callbacks.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.network.ApiEndpoints;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.o.d_2;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkResource;
import com.mellevo.wonderpublish.Utils.EmailValidator;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.ShopFilterState;
import com.mellevo.wonderpublish.Utils.SignOutHelper;
import com.mellevo.wonderpublish.Views.Categories;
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
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.Views.WonderComponentMessagingInterface;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import tracking.analytics.user.identity.UserTracker;

/**
 * Implements the interaction interfaces of many fragments, so those fragments call back into this
 * single activity rather than into each other.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener, WAShopFragment.OnFragmentInteraction, TabLayout.c_2, SearchView.l,
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener, EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener, UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener,
        LibraryFragment.OnFragmentInteractionListener {

    private static final String TAG = WAHomeScreenActivity.class.getName();
    /**
     * Set to "library" by relaunchTab when tab 1 is relaunched; because it is static, the value
     * outlives this activity instance.
     */
    public static String mScreenContext;
    /**
     * Read by reloadRequiredContext in a string switch, so it must be non-null before that call or
     * the switch throws a NullPointerException.
     */
    public static String reloadContext;

    /**
     * Static, so the selected tab position that prepareFilter reads is whatever tab layout was
     * last assigned here.
     */
    private static TabLayout mainBottomNavView;
    private TextView tabBadgeTxt;
    /**
     * Raised by one for each badge broadcast in refreshNotificationBadge and lowered by
     * notificationRead, which clamps it at zero.
     */
    private int unReadNotifications = 0;

    private ImageView profileCircleImageView;

    private FilterDialogFragment filterDialogFragment;
    private WAShopFragment waShopFragment;
    private List<WonderBook> mShopBookList;
    private List<WonderBook> mSearchBookList;

    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver notificationDismissReceiver;

    FlavorSettings flavorsSettingHelper;
    private CustomViewPager fragmentViewPager;
    /**
     * Created from the current time when null, passed into the profile image request, then reset
     * to null, so every setUpProfileData call builds a new one.
     */
    private d_2 userImageGlideKey;

    /**
     * Cleared together with isFilterActive by resetFilterFields whenever the shop filter is reset.
     */
    private boolean isShopLoaded;
    private boolean isFilterActive;

    private TextView mProfileUserNameText;
    private PublishSharedPrefs wonderPubSharedPrefs;

    private AVLoadingIndicatorView mainLoader;
    FrameLayout frameLayoutNotification;

    /**
     * Credentials and profile fields for the sign-in chain; registerUser and requestLogin send
     * wonderLoginId as the username and userId as the password.
     */
    private String wonderLoginId;
    private String userId;
    private String name;
    private String email;
    /**
     * Must be non-null by the time a 401 login failure arrives, because equalsIgnoreCase is called
     * on it; it is also saved to prefs after user details load.
     */
    private String loginType;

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
     * Both receivers listen for the plain action strings "notificationReceiver" and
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
                } else refreshNotificationBadge();
            }
        };
        registerReceiver(notificationReceiver, new IntentFilter("notificationReceiver"));

        notificationDismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationDismissed();
            }
        };
        registerReceiver(notificationDismissReceiver, new IntentFilter("notificationDismiss"));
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
        RegistrationService.register(params, new ResultListener() {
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
        LoginService.login(params, new ResultListener() {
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
                    WonderPublishApplication.getInstance().getSharedPrefs().storePassword(userId, getString(R.string.salt));
                    WonderPublishApplication.getInstance().getSharedPrefs().setAccessToken(response.optString("access_token"));
                    WonderPublishApplication.getInstance().getSharedPrefs().setLoggedIn(true);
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
        new UserDetailsService().getUserDetails(new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int responseCode) {
                Utils.showErrorToast(WAHomeScreenActivity.this, responseCode);
                mainLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                try {
                    if (response != null && response.length() > 0) {
                        WonderPublishApplication.getInstance().getSharedPrefs().setUserName(response.getString("name"));
                        WonderPublishApplication.getInstance().getSharedPrefs().setUserMobile(response.getString("mobile"));
                        WonderPublishApplication.getInstance().getSharedPrefs().setUserId(response.getString("id"));
                        WonderPublishApplication.getInstance().getSharedPrefs().setUserEmail(response.optString("email"));
                        // For example, with id "42" and profilePic "a.jpg", the URL is baseUrl
                        // plus
                        // "funlearn/showProfileImage?id=42&fileName=a.jpg&type=user&imgType=passport".
                        String profileImageUrl = ApiEndpoints.baseUrl + "funlearn/showProfileImage?id="
                                + response.getString("id") + "&fileName=" + response.getString("profilePic")
                                + "&type=user&imgType=passport";
                        WonderPublishApplication.getInstance().getSharedPrefs().setProfileImageUrl(profileImageUrl);
                        WonderPublishApplication.getInstance().getSharedPrefs().setLoginType(loginType);
                        // The registration token is sent and the profile fields refreshed before
                        // the tracking and completeness checks below, so they run even when
                        // UserInfoActivity is opened next.
                        new WSFirebaseMessagingService(WAHomeScreenActivity.this).sendRegistrationToken();
                        setupProfileFields();
                        if (!WonderPublishApplication.getInstance().getSharedPrefs().getAccessToken().equalsIgnoreCase("nil")) {
                            String userEmail = WonderPublishApplication.getInstance().getSharedPrefs().getUserEmail();
                            String savedUserId = WonderPublishApplication.getInstance().getSharedPrefs().getUserId();
                            // Users without a valid e-mail are identified by a generated guest address
                            String trackedEmail = !EmailValidator.isValid(userEmail) ? "guest_" + savedUserId + "@guest.example" : userEmail;
                            UserTracker.identify(savedUserId, trackedEmail, null);
                        } else {
                            UserTracker.identify("Guest", "", null);
                        }
                        // A missing or empty email or mobile sends the user to UserInfoActivity,
                        // with the result arriving under request code 888. The return skips
                        // refreshAssignments until the profile is complete.
                        if (WonderPublishApplication.getInstance().getSharedPrefs().getUserEmail() == null
                                || WonderPublishApplication.getInstance().getSharedPrefs().getUserEmail().equalsIgnoreCase("")
                                || WonderPublishApplication.getInstance().getSharedPrefs().getUserMobile() == null
                                || WonderPublishApplication.getInstance().getSharedPrefs().getUserMobile().equalsIgnoreCase("")) {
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
     * Tabs 0 and 1 always map to "shop" and "library"; tabs 2 and 3 take their keys from the
     * flavor settings. Any other position does nothing.
     */
    private void relaunchTab(int tabPosition) {
        switch (tabPosition) {
            case 0:
                changeScreen("shop");
                break;
            case 1:
                mScreenContext = "library";
                changeScreen("library");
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
                || !WonderPublishApplication.getInstance().getSharedPrefs().getAccessToken().matches("nil")) {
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
                customSnackBar.showWithAction("Unable to find any web browser.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, this::onBrowserUnavailable);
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
        // Waits 500 ms on the current thread's looper, then calls j() on the result of v(0) only
        // when that result is non-null.
        new Handler().postDelayed(() -> {
            if (mainBottomNavView.v(0) != null) {
                mainBottomNavView.v(0).j();
            }
        }, 500);
    }

    private void reloadRequiredContext() {
        // Only "navigate_to_downloads" has an effect: it hides the notification frame and moves
        // the pager to item 3. Any other value does nothing.
        switch (reloadContext) {
            case "navigate_to_downloads":
                frameLayoutNotification.setVisibility(View.GONE);
                fragmentViewPager.setCurrentItem(3);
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
            if (!WonderPublishApplication.getInstance().getSharedPrefs().getAccessToken().equalsIgnoreCase("nil")) {
                if (userImageGlideKey == null) {
                    userImageGlideKey = new d_2(System.currentTimeMillis());
                }
                com.bumptech.glide.c_2.v(getApplicationContext())
                        .l(wonderPubSharedPrefs.getProfileImageUrl()).b0(R.drawable.book_cover_placeholder)
                        .i(com.bumptech.glide.load.engine.h_2.a).i0(userImageGlideKey).C0(profileCircleImageView);
                userImageGlideKey = null;
            }
        } else {
            wonderPubSharedPrefs = PublishSharedPrefs.getInstance(this);
            setUpProfileData();
        }
    }

    /**
     * Shows an indefinite snackbar whose RESTART action calls onUpdateRestartClicked. Only a
     * Resources.NotFoundException is caught here.
     */
    private void popupSnackbarForCompleteUpdate() {

        try {
            customSnackBar.showWithAction("An update has just been downloaded.\nRestart to update", "RESTART",
                    BaseTransientBottomBar.LENGTH_INDEFINITE, this::onUpdateRestartClicked);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
