/*
 * Launch screen that decides where the app opens. onCreate builds the flavor helper and prefs,
 * then init logs app-open analytics and either hands a shared text link to ShareToActivity or
 * calls startApp. startApp asks Firebase Dynamic Links for a link, falls back to a deferred app
 * link, and then to a "notifDeepLink" intent extra; whichever link it finds goes to
 * redirectToScreen or to login. With no link at all, advanceToMainActivity picks login, password
 * setup, welcome or the landing screen from the stored access token ("nil" means no session) and
 * the flavor's force-login flags. Content-pull results come back through handleStatus.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.AppConfigService;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.Views.WonderPublishBroadcastReceiver;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.AudioPlayerService;
import com.mellevo.wonderpublish.services.WonderContentPullService;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the broadcast receiver's callback interface so content-pull service results reach
 * this screen through handleStatus.
 */
public class NewSplashScreen extends BaseActivity implements WonderPublishBroadcastReceiver.updateActivityMethods {

    /**
     * Link currently being handled; set from the dynamic link, or parsed from the "notifDeepLink"
     * extra in the deferred-link fallback.
     */
    Uri deepLink;
    /**
     * Filled from the "notificationId" extra just before navigating, or "" when absent, and always
     * forwarded to the next screen.
     */
    String notificationId;
    AppEventsLogger logger;
    /**
     * Set when the link came from the deferred app link or the fbDeepLink path, so
     * redirectToScreen adds "fbdeepLink" to the outgoing intent.
     */
    boolean fblink;
    private AVLoadingIndicatorView splashLoader;
    private TextView splashText;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static, so the value outlives this activity instance and is shared by every instance; true
     * only while a usable link is being routed.
     */
    private static boolean isDeepLinked;
    private static boolean waitingToProcess;
    private BroadcastReceiver registrationBCastReceiver;
    private WonderPublishBroadcastReceiver mReceiver;
    /**
     * Guard so the "readDatabase" content-pull service start for a "callbr" launch happens at most
     * once per activity instance.
     */
    private Boolean sendMessageToService = true;
    /**
     * Static holder of the application context, set in init.
     */
    public static Context contextOfApplication;
    private FlavorSettings flavorsSettingHelper;
    private PublishSharedPrefs wonderPubSharedPrefs;
    /**
     * Test-prep level label passed by name to the book list request.
     */
    public static final String TEST_PREP_LEVEL = "Competitive Exams";


    private static final String TAG = "NewSplashScreen";

    public static volatile LocalDateTime serverTime;

    /*
    _____________________________________________________________________________________
                                    Private Methods
    _____________________________________________________________________________________
     */

    private void advanceToMainActivity(String notifDeepLink) {

        // The stored token is compared with "nil" throughout; matches() is a full-string regex
        // match, so only the exact value "nil" counts as signed out.
        String accessToken = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        boolean isPassSet = WonderPublishApplication.getInstance().getPreferences().isMigrationPasswordSet();

        // Logging is turned on only for signed-out users: a token of "nil" gives true, any real
        // token leaves it false.
        WonderPublishApplication.loggingEnabled = false;
        if (accessToken.matches("nil")) {
            WonderPublishApplication.loggingEnabled = true;
        }

        registerBCastReceiver();
        // Enters the signed-in style routing unless the flavor forces login while there is no
        // session. Example: force_login false and force_mobile_login false with token "nil" still
        // enters here; force_login true with token "nil" drops to the login branch below.
        if ((!getResources().getBoolean(R.bool.force_login) && !getResources().getBoolean(R.bool.force_mobile_login)) || accessToken.matches("nil") == false) {
            // A signed-in user who has not set the migration password is sent to login with
            // "showNewPassScreen" set, ahead of every other screen.
            if (!isPassSet && accessToken.matches("nil") == false) {
                Intent loginIntent = new Intent(this, NewLoginActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("showNewPassScreen", true);
                loginIntent.putExtras(bundle);
                startActivity(loginIntent);
                finish();
            } else {
                PrefManager prefManager = new PrefManager(this);

                // The welcome tour is shown on first launch only when a session exists; a
                // first-launch guest goes on to startMainActivity, which has its own first-launch
                // check.
                if (prefManager.isFirstTimeLaunch() && accessToken.matches("nil") == false) {
                    Intent newWelcomeIntent = new Intent(this, NewWelcomeActivity.class);
                    startActivity(newWelcomeIntent);
                    finish();
                } else {
                    // startMainActivity already calls finish, so isFinishing() is then true and
                    // the second finish below is skipped.
                    startMainActivity();
                    if (!isDestroyed() && !isFinishing())
                        finish();
                }
            }
        } else {
            // Forced-login flavor with no session: plain login screen, no extras.
            Intent loginIntent = new Intent(this, NewLoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    private void advanceToMainActivityFromLink(String place, String bookId, String chapterId, String sectionId) {


        String accessToken = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        WonderPublishApplication.loggingEnabled = false;
        if (accessToken.matches("nil")) {
            WonderPublishApplication.loggingEnabled = true;
        }
        Intent intent = new Intent(this, ShopBookDetailsActivity.class);
        intent.putExtra("userBrowseStoreCategory", getIntent().getBooleanExtra("userBrowseStoreCategory", false));
        intent.putExtra("retainView", getIntent().getBooleanExtra("retainView", false));
        intent.putExtra("splashViewGone", getIntent().getBooleanExtra("splashViewGone", false));
        intent.putExtra("browseStore", getIntent().getBooleanExtra("browseStore", false));
        intent.putExtra("place", place).
                putExtra("bookId", bookId).putExtra("chapId", chapterId).putExtra("sectionId", sectionId);
        if (getIntent().getBooleanExtra("callbr", false) == true) {
            intent.putExtra("callbr", false);
            if (sendMessageToService) {
                Intent MyIntent = new Intent(getApplicationContext(), WonderContentPullService.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyIntent.putExtra("opcode", "readDatabase");
                getApplicationContext().startService(MyIntent);
                sendMessageToService = false;
            }
        }
        startActivity(intent);
        finish();
    }

    private void init() {

        // The logger must exist before logFBAppOpen runs a few lines below, since that method logs
        // through it.
        logger = AppEventsLogger.newLogger(this);


        splashLoader = findViewById(R.id.splashLoader);
        splashText = findViewById(R.id.splashtext);
        // Shows the loading indicator while link lookup and routing run.
        splashLoader.smoothToShow();
        // Styles the splash text through the flavor helper, which onCreate creates before calling
        // init.
        flavorsSettingHelper.resetTabStyle(splashText);
        contextOfApplication = getApplicationContext();
        // Firebase app-open event, tagged with the welcome screen name and the "screen" content
        // type.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(NewSplashScreen.this);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Welcome_Screen");
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, analyticsBundle);
        logFBAppOpen();

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();


        // Runs before any navigation so a stale audio track is cleared first.
        checkAudioPlayerStatus();
        // Tags crash reports with the mobile number stored in the library database.
        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserMobile());
        FirebaseCrashlytics.getInstance().setCustomKey("Status", "WinnersTestBuild-Versions-1.5.3");
        FirebaseCrashlytics.getInstance().log("Splash Screen");
        FirebaseCrashlytics.getInstance().recordException(new Exception());

        // Only a share intent with a declared type takes the share path; text/plain is accepted
        // and any other type is rejected with a toast and the screen closes. A share with a null
        // type, or any other action, goes to startApp.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedLink(intent);
            } else {
                Toast.makeText(this, "URL not valid", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            startApp();
        }
    }

    /**
     * Keeps the stored current track only while the audio player is active. Example: player not
     * active and stored track "t1" gives "" afterwards; with the player active, "t1" is kept.
     */
    private void checkAudioPlayerStatus() {
        Log.d("AudioTrack", AudioPlayerService.playerActive + ": " + Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack());
        if (!AudioPlayerService.playerActive) {
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
        }
    }

    private void getLatestReleaseBooks() {
        new BooksManager().getLatestBooks("Competitive Exams", true, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int responseCode) {
                try {
                    BookResponseParser.parseBookList(jsonObject);
                    startMainActivity();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                Log.e(TAG, "Error Response - " + responseCode);
                startMainActivity();
            }
        });
    }

    private void getSiteMstJson() {
        new AppConfigService().fetchSiteMst(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int responseCode) {

            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {

            }
        });

    }

    private void checkForUpdateAndStartApp() {
        if (!wonderPubSharedPrefs.getAppVersion().isEmpty()) {
            JSONObject appVersionJSON = null;
            try {
                appVersionJSON = new JSONObject(wonderPubSharedPrefs.getAppVersion());
                if ("1.5.3".equalsIgnoreCase(appVersionJSON.optString("appVersion"))) {
                    wonderPubSharedPrefs.setAppVersion("");
                    startApp();
                } else {
                    if ((appVersionJSON.optString("forceUpdate") != null && !appVersionJSON.optString("forceUpdate").equalsIgnoreCase("null") && !appVersionJSON.optString("forceUpdate").isEmpty())) {
                        Intent intent = new Intent(NewSplashScreen.this, ForceUpdateActivity.class);
                        startActivity(intent);
                    } else {
                        wonderPubSharedPrefs.setAppVersion("");
                        startApp();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                startApp();
            }
        } else {
            checkLatestVersion();
        }

    }

    private void checkLatestVersion() {
        AppConfigService appConfigService = new AppConfigService();
        PublishSharedPrefs sharedPrefs = PublishSharedPrefs.getInstance(this);
        appConfigService.fetchLatestVersion(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int responseCode) {
                if (jsonObject != null && jsonObject.optString("appVersion") != null && !jsonObject.optString("appVersion").equalsIgnoreCase("null")) {
                    if ("1.5.3".equalsIgnoreCase(jsonObject.optJSONObject("appVersion").optString("appVersion"))) {
                        sharedPrefs.setAppVersion("");
                        startApp();
                    } else {
                    if (!jsonObject.optJSONObject("appVersion").optString("appVersion").equalsIgnoreCase(sharedPrefs.getPlayStoreVersion())) {
                        Intent intent = new Intent(NewSplashScreen.this, ForceUpdateActivity.class);
                        sharedPrefs.setAppVersion(jsonObject.optJSONObject("appVersion").toString());
                        startActivity(intent);
                    }
                    }
                } else {
                    startApp();
                }
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                Log.e(TAG, responseCode + "");
                startApp();
            }
        });
    }

    private void handleSharedLink(Intent intent) {
        // The shared text itself is taken as the URL; its subject is used only for the rejection
        // check below.
        String sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        // A share whose subject contains this app's own name is refused, so a link shared out of
        // this app and back in is not reprocessed.
        if ((sharedSubject != null && sharedSubject.contains(new FlavorSettings().getAppName()))) {
            Toast.makeText(this, "URL not valid", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The shared text is passed through unparsed as "sharedUrl"; with no text at all the share
        // is rejected.
        if (sharedUrl != null) {
            // The application context is stored on the application object before every handoff out
            // of this screen.
            WonderPublishApplication.getInstance().setContext(getApplicationContext());
            Intent shareToActivityIntent = new Intent(this, ShareToActivity.class);
            shareToActivityIntent.putExtra("sharedUrl", sharedUrl);
            startActivity(shareToActivityIntent);
            finish();
        } else {
            Toast.makeText(this, "URL not valid", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The link is saved to prefs, and WAHomeScreenActivity's static flags are set, before navigating so
     * the landing screen can pick it up. With forced login and no session the user goes to login
     * and only the campaign is logged. Otherwise the user's details are logged and the landing
     * screen opens with extras drawn from the link.
     */
    private void redirectToScreen(Uri deepLink) {

        // Stored before the branch, so the link is kept whether the user lands on login or on the
        // landing screen.
        PublishSharedPrefs.getInstance(this).setDeepLink(deepLink);
        WAHomeScreenActivity.deepLinkClicked = true;
        WAHomeScreenActivity.deepLinkedChecked = false;
        Intent intent = null;
        if (getResources().getBoolean(R.bool.force_login) && WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil")) {
            Bundle params = new Bundle();
            // getQueryParameter returns null when the link has no "utmcampaign" parameter, and
            // that null is what gets logged.
            params.putString("campaignname", deepLink.getQueryParameter("utmcampaign"));
            params.putString("screenname", "Splash screen");
            params.putString("loginstatus", "false");
            logger.logEvent("CampaignEventClick", params);
            intent = new Intent(NewSplashScreen.this, NewLoginActivity.class);
            intent.putExtra("deepLinkResource", true);
            intent.putExtra("deepLink", deepLink.toString());
            if (fblink) {
                intent.putExtra("fbdeepLink", true);
            }
        } else {

            Bundle params = new Bundle();
            params.putString("username", Mellevo.getInstance().getLibraryDb().getUserName());
            params.putString("usermobile", Mellevo.getInstance().getLibraryDb().getUserMobile());
            params.putString("useremail", Mellevo.getInstance().getLibraryDb().getUserEmail());
            params.putString("campaignname", deepLink.getQueryParameter("utmcampaign"));
            params.putString("screenname", "Splash screen");
            params.putString("loginstatus", "true");
            logger.logEvent("CampaignEventClick", params);
            // Landing class is chosen by the flavor settings, so the destination differs per build
            // flavor.
            intent = new Intent(NewSplashScreen.this, flavorSettings.getLandingScreenClass());
            intent.putExtra("deepLinkResource", true);
            intent.putExtra("deepLink", deepLink.toString());
            if (fblink) {
                intent.putExtra("fbdeepLink", true);
            }
            // Forwards the "fromLogin" marker only when it is present and true on the intent that
            // opened this screen.
            if (getIntent().getBooleanExtra("fromLogin", false))
                intent.putExtra("fromLogin", true);
            if (deepLink.toString().contains("library")) {
                intent.putExtra("deepLinkLibrary", true);
            } else {
                intent.putExtra("deepLinkLibrary", false);
            }

            // Also a substring test, so "...?bookId=7&resType=BOOKDETAILS" sets true even though
            // the resType parameter was only appended here.
            if (deepLink.toString().contains("bookId") || deepLink.toString().contains("chapterId") || deepLink.toString().contains("resId"))
                intent.putExtra("deepLinkParamPresent", true);
            else intent.putExtra("deepLinkParamPresent", false);

            // Clears any copy of the landing screen above it in the task so the link opens in one
            // instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }
        // Runs for both branches, so the login intent also carries the notification id.
        if (getIntent().getStringExtra("notificationId") != null && !getIntent().getStringExtra("notificationId").isEmpty()) {
            notificationId = getIntent().getStringExtra("notificationId");
        } else notificationId = "";

        // A launch from a notification is relabelled "notifNoDeepLink" for the next screen, and
        // the library database records that a notification intent was used.
        if (getIntent().getStringExtra("comingFrom") != null && !getIntent().getStringExtra("comingFrom").isEmpty() && getIntent().getStringExtra("comingFrom").equalsIgnoreCase("Notification")) {
            intent.putExtra("comingFrom", "notifNoDeepLink");
            Mellevo.getInstance().getLibraryDb().setNotifIntent(true);

        }
        intent.putExtra("notificationId", notificationId);

        startActivity(intent);
        finish();
    }

    private void registerBCastReceiver() {
        registrationBCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
    }

    private void startApp() {
        // The success listener receives null when the launch intent carries no dynamic link, which
        // sends control to the deferred app link lookup below.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    // Get deep link from result (may be null if no link is found)

                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                        // The text "null" is treated like an empty link and routed as if no link
                        // had arrived.
                        if (deepLink != null && !deepLink.toString().isEmpty() && !deepLink.toString().equalsIgnoreCase("null")) {
                            isDeepLinked = true;
                            // A fresh receiver is created, bound to this activity as its listener.
                            mReceiver = new WonderPublishBroadcastReceiver(NewSplashScreen.this);
                            // Destinations rely on a resType parameter, so a link without one gets
                            // BOOKDETAILS appended as a query parameter;
                            // for example "...?bookId=7" becomes
                            // "...?bookId=7&resType=BOOKDETAILS".
                            if (deepLink.getQueryParameter("resType") == null || deepLink.getQueryParameter("resType").isEmpty()) {
                                deepLink = deepLink.buildUpon().appendQueryParameter("resType", "BOOKDETAILS").build();
                            }

                            WonderPublishApplication.getInstance().setContext(getApplicationContext());
                            // Login comes before the link only when the flavor forces login, no
                            // session exists and this is not the first launch. The link is passed
                            // to login as "deepLinkUri" with a boolean "deepLink", unlike
                            // redirectToScreen, which uses a string "deepLink".
                            if ((getResources().getBoolean(R.bool.force_login)) && WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil") && !(new PrefManager(NewSplashScreen.this).isFirstTimeLaunch())) {
                                isDeepLinked = false;
                                Intent loginIntent = new Intent(this, NewLoginActivity.class);
                                loginIntent.putExtra("deepLink", true);
                                loginIntent.putExtra("deepLinkUri", deepLink.toString());
                                startActivity(loginIntent);
                                finish();
                            } else {
                                redirectToScreen(deepLink);
                            }
                        } else {
                            // The 500 ms delay runs on the main thread before routing.
                            new Handler().postDelayed(() -> {
                                isDeepLinked = false;
                                // After a user change the screen starts a content pull instead of
                                // navigating; navigation then happens in handleStatus when the
                                // service reports back.
                                if (getIntent().getBooleanExtra("userChanged", false)) {
                                    registerBCastReceiver();
                                    // Sync defaults to true when the launching intent does not say
                                    // otherwise.
                                    getContent(getIntent().getBooleanExtra("syncData", true));
                                } else {
                                    WonderPublishApplication.getInstance().setContext(getApplicationContext());
                                    // When notifDeepLink holds a value, that link is opened
                                    // instead.
                                    if (getIntent().getStringExtra("notifDeepLink") == null || getIntent().getStringExtra("notifDeepLink").equalsIgnoreCase("")) {
                                        advanceToMainActivity("");
                                    } else {
                                        redirectToScreen(Uri.parse(getIntent().getStringExtra("notifDeepLink")));
                                    }
                                }
                            }, 500);
                        }
                    } else {
                        // Reached only when Firebase returned no link data; the deferred link
                        // lookup is the second source of a link.
                        AppLinkData.fetchDeferredAppLinkData(NewSplashScreen.this,
                                new AppLinkData.CompletionHandler() {
                                    @Override
                                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {


                                        // A deferred app link always goes straight to
                                        // redirectToScreen and is marked as coming from the
                                        // fbdeepLink path.
                                        if (appLinkData != null) {
                                            Log.d(TAG, "app link data: " + appLinkData);
                                            Uri uri = appLinkData.getTargetUri();
                                            fblink = true;
                                            redirectToScreen(uri);
                                        } else {
                                            isDeepLinked = false;
                                            WonderPublishApplication.getInstance().setContext(getApplicationContext());

                                            // With no usable "notifDeepLink" extra the normal
                                            // startup routing runs.
                                            if (getIntent().getStringExtra("notifDeepLink") == null || getIntent().getStringExtra("notifDeepLink").equalsIgnoreCase("")) {
                                                isDeepLinked = false;
                                                WonderPublishApplication.getInstance().setContext(getApplicationContext());
                                                advanceToMainActivity("");
                                            } else {
                                                if (getIntent().getStringExtra("fbDeepLink") != null || getIntent().getStringExtra("notifDeepLink").equalsIgnoreCase("")) {
                                                    deepLink = Uri.parse(getIntent().getStringExtra("notifDeepLink"));
                                                    fblink = true;
                                                    redirectToScreen(deepLink);
                                                } else if (getIntent().getStringExtra("notifDeepLink").contains("bookId")) {
                                                    deepLink = Uri.parse(getIntent().getStringExtra("notifDeepLink"));
                                                    isDeepLinked = true;
                                                    mReceiver = new WonderPublishBroadcastReceiver(NewSplashScreen.this);
                                                    WonderPublishApplication.getInstance().setContext(getApplicationContext());
                                                    // This gate checks force_mobile_login, whereas the
                                                    // dynamic-link gate checks force_login; the other
                                                    // conditions are the same.
                                                    if ((getResources().getBoolean(R.bool.force_mobile_login)) && WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil") && !(new PrefManager(NewSplashScreen.this).isFirstTimeLaunch())) {
                                                        isDeepLinked = false;
                                                        Intent loginIntent = new Intent(NewSplashScreen.this, NewLoginActivity.class);
                                                        loginIntent.putExtra("deepLinkResource", true);
                                                        loginIntent.putExtra("deepLink", deepLink.toString());
                                                        startActivity(loginIntent);
                                                        finish();
                                                    } else {
                                                        redirectToScreen(deepLink);
                                                    }
                                                } else {
                                                    // A notification link that neither takes the
                                                    // fbDeepLink path nor names a book is dropped, and
                                                    // normal startup routing runs.
                                                    isDeepLinked = false;
                                                    waitingToProcess = false;

                                                    WonderPublishApplication.getInstance().setContext(getApplicationContext());
                                                    advanceToMainActivity("");
                                                }
                                            }
                                        }
                                    }
                                });

                    }
                })
                .addOnFailureListener(this, e -> {
                    // When the dynamic link lookup fails, the screen clears both link flags and
                    // continues as a launch with no link.
                    Log.w(TAG, "getDynamicLink:onFailure", e);
                    isDeepLinked = false;
                    waitingToProcess = false;

                    WonderPublishApplication.getInstance().setContext(getApplicationContext());
                    advanceToMainActivity("");
                });
    }

    private void startMainActivity() {
        Intent intent;
        PrefManager prefManager = new PrefManager(this);
        // First launch goes to WelcomeActivity, which differs from the NewWelcomeActivity used in
        // advanceToMainActivity; every later launch goes to the flavor's landing screen.
        if (prefManager.isFirstTimeLaunch()) {
            intent = new Intent(NewSplashScreen.this, WelcomeActivity.class);
        } else intent = new Intent(this, flavorSettings.getLandingScreenClass());

        // These four flags are copied from the launching intent, each defaulting to false, so the
        // landing screen can restore its view state.
        intent.putExtra("userBrowseStoreCategory", getIntent().getBooleanExtra("userBrowseStoreCategory", false));
        intent.putExtra("retainView", getIntent().getBooleanExtra("retainView", false));
        intent.putExtra("splashViewGone", getIntent().getBooleanExtra("splashViewGone", false));
        intent.putExtra("browseStore", getIntent().getBooleanExtra("browseStore", false));


        // The stored language preference goes with the intent as "defaultLang".
        intent.putExtra("defaultLang", (PublishSharedPrefs.getInstance(this).getUserLangPref()));

        // For a "callbr" launch the flag is turned off for the next screen, and a database read is
        // started once in the content-pull service.
        if (getIntent().getBooleanExtra("callbr", false) == true) {
            intent.putExtra("callbr", false);
            if (sendMessageToService) {
                Intent MyIntent = new Intent(getApplicationContext(), WonderContentPullService.class);
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyIntent.putExtra("opcode", "readDatabase");
                getApplicationContext().startService(MyIntent);
                sendMessageToService = false;
            }
        }
        // Same notification id and "comingFrom" handling as redirectToScreen, so both routes hand
        // the same extras to the next screen.
        if (getIntent().getStringExtra("notificationId") != null && !getIntent().getStringExtra("notificationId").isEmpty()) {
            notificationId = getIntent().getStringExtra("notificationId");
        } else notificationId = "";

        if (getIntent().getStringExtra("comingFrom") != null && !getIntent().getStringExtra("comingFrom").isEmpty() && getIntent().getStringExtra("comingFrom").equalsIgnoreCase("Notification")) {
            intent.putExtra("comingFrom", "notifNoDeepLink");
            Mellevo.getInstance().getLibraryDb().setNotifIntent(true);

        }
        intent.putExtra("notificationId", notificationId);

        startActivity(intent);
        finish();
    }

    private void unregisterBCastReceiver() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }


    // Start the Content Pull Service
    public void getContent(Boolean syncData) {

        // With false nothing is started and no toast is shown.
        if (syncData) {
            Intent MyIntent = new Intent(getApplicationContext(), WonderContentPullService.class);
            MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyIntent.putExtra("opcode", "bookList");
            MyIntent.putExtra("opcode", "readDatabase");
            getApplicationContext().startService(MyIntent);
            // A centered toast tells the user the sync has started.
            Toast toast = Toast.makeText(getApplication(), "Please wait ...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // Implement the updateActivityMethods interface
    @Override
    public void handleStatusIntent(Intent statusIntent) {

    }

    @Override
    public void handleStatus(String opcode, Integer success) {

        // Content Pull Service has returned from a data update function, take appropriate action
        if (opcode.matches("readDatabase")) {
            if (getIntent().getBooleanExtra("userChanged", false)) {
                // After a user change the landing screen opens with sync off, so it does not start
                // another pull.
                Intent intent = new Intent(this, flavorSettings.getLandingScreenClass());
                intent.putExtra("syncData", false);
                startActivity(intent);
                finish();
            } else {
                BookListResult result = WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot);
                // A signed-in user whose primary slot holds a result with no books gets a book
                // list fetch here instead of moving on.
                if (!WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil") && result != null && (result.getBooks() == null || result.getBooks().size() == 0)) {
                    Intent MyIntent = new Intent(getApplicationContext(), WonderContentPullService.class);
                    MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyIntent.putExtra("opcode", "bookList");
                    getApplicationContext().startService(MyIntent);
                } else advanceToMainActivity("");
            }
        } else if (opcode.matches("getBookList")) {
            if (getIntent().getBooleanExtra("userChanged", false)) {
                Intent intent = new Intent(this, flavorSettings.getLandingScreenClass());
                intent.putExtra("syncData", false);
                startActivity(intent);
            } else {
                advanceToMainActivity("");

            }
        } else {
            // Any other opcode is treated as a server failure; only the toast is shown, with no
            // navigation.
            Toast.makeText(this, "Something went wrong, unable to reach the server!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutResource() {
        // The splash layout is chosen by the flavor helper, which must already exist when this is
        // called.
        return flavorsSettingHelper.getSplashLayout();
    }

    /**
     * Logs an "App Open" app-event through the logger created in init, so it must only run after
     * init has set that field.
     */
    public void logFBAppOpen() {
        Bundle params = new Bundle();
        params.putString("App Open", "Splash Screen");
        logger.logEvent("App Open", params);
    }

    /*
    _____________________________________________________________________________________
                                    Overriding BaseActivity Methods
    _____________________________________________________________________________________
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so the flavor helper is already set if the base class
        // asks for getLayoutResource while the activity is being created.
        flavorsSettingHelper = new FlavorSettings(this);
        super.onCreate(savedInstanceState);
        wonderPubSharedPrefs = PublishSharedPrefs.getInstance(this);
        // The slide transition replaces the default one for this screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // All analytics and routing start from here, after the prefs field is set.
        init();
    }
}
