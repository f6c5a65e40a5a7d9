/*
 * Home-screen activity that receives deep links, notification taps and callbacks from many hosted
 * fragments, and routes each one to a player, a web view, a book details screen or a dialog. Video
 * and web-link handlers first check connectivity with OfflineChecker and do nothing when offline.
 * Scheduled videos compare their start time against serverTimeHelper, so that helper must be set
 * before onVideoClicked runs. Login checking goes through SessionCountChecker, whose JSON answer
 * picks between OTP verification, requestLogin and error dialogs. Many interface callbacks have
 * empty bodies, so those fragment events have no effect in this activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.SessionCountChecker;
import com.android.wslibrary.helpers.ServerTimeHelper;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomBottomSheetBehavior;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.DeepLinkResource;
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
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction,
        TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener,
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface,
        LiveClassesFragment.OnFragmentInteractionListener, EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener,
        TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener,
        TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener,
        UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener,
        NotificationFragment.OnFragmentInteraction,
        DownloadedVideoFragment.OnFragmentInteractionListener,
        LibraryFragment.OnFragmentInteractionListener {
    private static final String TAG = WAHomeScreenActivity.class.getName();

    /**
     * Loader for the whole screen; showHideLoader and the session-count callbacks show and hide
     * it, so it must be bound before either runs.
     */
    private AVLoadingIndicatorView mainLoader;

    /**
     * May be null; updateBadge checks for null before touching it and otherwise clears the badge.
     */
    private TextView tabBadgeTxt;
    /**
     * Increased by one on each updateBadge call with a positive count, whatever the size of that
     * count.
     */
    private int unReadNotifications = 0;

    /**
     * When true, getAssignments is expected to skip refetching; refreshAssignments sets it back to
     * false first.
     */
    private boolean isAssigmentCalled;
    /**
     * Created lazily by startStopNotificationLoader and reused for every later show or hide.
     */
    private DeepLinkLoader deepLinkLoader;
    /**
     * Source of server time for the start-time check in onVideoClicked; a video with a start date
     * reads it through getServerTime.
     */
    public ServerTimeHelper serverTimeHelper;

    /**
     * email, name and userId are copied into the OTP payload in verifySessionCount, and userId is
     * sent as the password field.
     */
    private String email;
    private String name;
    private String userId;
    private String wonderLoginId;

    /**
     * Checked for the CustomBottomSheetBehavior subtype when the bottom sheet changes state, so it
     * can be locked.
     */
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    /**
     * Static, so one instance sets this for every instance; setupProfileFields is the only place
     * shown that writes it.
     */
    private static boolean mUserLoggedIn;
    /**
     * Facebook event logger used by openFBShopBookDetails; it must be set before a campaign link
     * arrives.
     */
    AppEventsLogger logger;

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
        if (offlineChecker.isConnected(getApplicationContext())) {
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
                        // onVideoNotStartedAction.
                        customSnackBar.showWithAction("Video has not started", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                            onVideoNotStartedAction();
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
        if (offlineChecker.isConnected(getApplicationContext())) {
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


    // resets the flag so that the assignments are fetched again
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
            // The badge text adds the count given here to the count PrefManager keeps for
            // notifications that came while the app was closed. Example: 2 plus 3 shows "5". A
            // zero or negative count, or a missing badge view, clears the badge instead.
            if (tabBadgeTxt != null && unreadNotificationCount > 0) {
                unReadNotifications++;
                tabBadgeTxt.setVisibility(View.VISIBLE);
                tabBadgeTxt.setText(String.valueOf(unreadNotificationCount + new PrefManager(this).getNotificationAppClosed()));
            } else {
                clearNotificationBadgeCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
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
        if (PublishSharedPrefs.getInstance(this).isNotificationPending() && srcIntent.getStringExtra("comingFrom") != null
                && !srcIntent.getStringExtra("comingFrom").isEmpty()
                && srcIntent.getStringExtra("comingFrom").equalsIgnoreCase("notifNoDeepLink")) {
            // The pending flag is cleared before the lookup, so the check runs once even when no
            // notification matches the id.
            PublishSharedPrefs.getInstance(this).setNotificationPending(false);
            String notificationId = srcIntent.getStringExtra("notificationId");
            WSFirebaseMessagingService wSFirebaseMessagingService = new WSFirebaseMessagingService(this);
            // Notifications are synced first so that the list searched below can include the
            // tapped one.
            wSFirebaseMessagingService.syncNotifications(this);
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
        SessionCountChecker sessionCountChecker = new SessionCountChecker();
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
                        if (data.optString("otpDone") == null && data.optString("otpDone").equalsIgnoreCase("null") && data.optString("otpDone").equalsIgnoreCase("false") && getResources().getBoolean(R.bool.required_mobile_verification)) {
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

    /**
     * Inner, non-static callback, so it reads the activity's testGenBooksBottomSheetBehavior field
     * directly.
     */
    class CustomBottomSheetCallBack extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View view, int newState) {
            // When the sheet reports state 3, the behavior is locked, but only if it is the
            // CustomBottomSheetBehavior subtype; other states and other behavior types are left
            // unchanged.
            if (newState == 3) {
                if (testGenBooksBottomSheetBehavior instanceof CustomBottomSheetBehavior) {
                    ((CustomBottomSheetBehavior) testGenBooksBottomSheetBehavior).setLocked(true);
                }
            }

        }
    }

}
