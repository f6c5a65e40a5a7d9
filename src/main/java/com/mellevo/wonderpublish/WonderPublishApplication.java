/*
 * Application class that sets up process-wide services in onCreate: font overrides, a relaxed
 * StrictMode policy, Joda time zones, the shared library and its server list, a crash screen, a
 * default uncaught-exception handler and user tracking. It also acts as a shared store, holding a
 * static instance, four book-list models in slots 0 to 3 and lazily created preferences.
 * updateLoginState saves or clears the access token in those preferences. The crash handler reads
 * the library's stored token to choose which screen to restart, then reports the error and ends
 * the process.
 */
package com.mellevo.wonderpublish;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.FontOverride;
import com.mellevo.wonderpublish.Views.Activity.CustomErrorActivity;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;

import net.danlew.android.joda.JodaTimeAndroid;

import tracking.analytics.user.identity.UserTracker;

public class WonderPublishApplication extends MultiDexApplication {
    public static boolean analyticsEnabled = true;
    public static boolean appInForeground = false;
    public static boolean crashReportPending = false;
    public static final String databaseName = "WonderLibraryUserDB";
    public static final Boolean disabledFlag = false;
    private static WonderPublishApplication instance = null;
    public static boolean isInitialized = false;
    public static boolean loggingEnabled = true;
    /**
     * Slot numbers 0 to 3 choose which of the four model fields below getModelForSlot and
     * setModelForSlot read or write.
     */
    public static final Integer primarySlot = 0;
    public static final Integer quaternarySlot = 3;
    public static Integer relaunchTab = 0;
    public static final Integer secondarySlot = 1;
    public static boolean sessionActive = false;
    public static final Integer tertiarySlot = 2;
    private Context context;
    private BookListResult primaryModel = null;
    private BookListResult quaternaryModel = null;
    private PublishSharedPrefs preferences = null;
    private BookListResult secondaryModel = null;
    private BookListResult tertiaryModel = null;

    private void permitAllStrictMode() {
        // permitAll turns off StrictMode checks on the calling thread, here the main thread from
        // onCreate, so disk and network work there is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public static WonderPublishApplication getInstance() {
        if (instance == null) {
            instance = new WonderPublishApplication();
            instance.primaryModel = null;
            instance.secondaryModel = null;
        }
        return instance;
    }

    // Relaunches the landing screen (or the login screen when signed out), reports the crash and exits.
    private void handleUncaughtException(Thread thread, Throwable e) {
        Log.e("WonderApplication", "Uncaught Exception: ", e);
        // An OutOfMemoryError gets its own message and any other throwable gets the general one.
        // Either message is passed to the relaunched screen as relaunchMessage.
        String message = e instanceof OutOfMemoryError ? "Memory Overload! Unable to load more." : "Something went wrong! Please try again.";
        // A stored token equal to "nil", in any letter case, counts as signed out.
        if (!Mellevo.getInstance().getLibraryDb().getAccessToken().equalsIgnoreCase("nil")) {
            Class <?> landingClass = WAHomeScreenActivity.class;
            try {
                // The landing activity class name comes from a string resource; if that class is
                // missing, WAHomeScreenActivity is used.
                landingClass = Class.forName(getResources().getString(R.string.landing_screen_name));
            } catch (ClassNotFoundException ex) {
                Log.e("WonderApplication", "startMainActivity: ", ex);
            }
            Intent intent = new Intent(this, landingClass);
            intent.putExtra("relaunchMessage", message);
            intent.putExtra("relaunchTab", relaunchTab);
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, NewLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Reporting comes before System.exit, since nothing after exit runs.
        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserId());
        FirebaseCrashlytics.getInstance().recordException(e);
        System.exit(1);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files right after the base context is attached, before any
        // classes from them are loaded.
        MultiDex.install(this);
    }

    public BookListResult getModelForSlot(Integer slot) {
        // A slot that matches none of the four constants returns null.
        if (primarySlot == slot) {
            return primaryModel;
        } else if (secondarySlot == slot) {
            return secondaryModel;
        } else if (tertiarySlot == slot) {
            return tertiaryModel;
        } else if (quaternarySlot == slot) {
            return quaternaryModel;
        } else {
            return null;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The user database (databaseName), opened for the caller's queries.
     */
    public WonderDataSource getDatabase(String databaseId) {
        // Each call creates and opens a new data source for the given id on the library's context;
        // the returned object is already open.
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), databaseId);
        dataSource.openDatabase();
        return dataSource;
    }

    public PublishSharedPrefs getPreferences() {
        // The preferences object is created on first use from the context field and reused after
        // that, so calling setContext after the first call does not change it.
        if (preferences == null) {
            preferences = PublishSharedPrefs.getInstance(context);
        }
        return preferences;
    }

    public void setModelForSlot(BookListResult model, int slot) {
        // Each check compares int values, so slot 2 stores into tertiaryModel, and a slot outside
        // 0 to 3 changes nothing.
        if (primarySlot.intValue() == slot) {
            primaryModel = model;
        }
        if (secondarySlot.intValue() == slot) {
            secondaryModel = model;
        }
        if (tertiarySlot.intValue() == slot) {
            tertiaryModel = model;
        }
        if (quaternarySlot.intValue() == slot) {
            quaternaryModel = model;
        }
    }
    public void setContext(Context context) {
        this.context = context;
    }

    public void updateLoginState(Boolean loggedIn, String accessToken) {
        // The site setting is read before any clearing and written back at the end, so it survives
        // the clearAll of a logout.
        String siteMap = getPreferences().getSiteMst();
        if (loggedIn) {
            getPreferences().setAccessToken(accessToken);
        } else {
            getPreferences().clearAccessToken();
            if (primaryModel != null) {
                if (primaryModel.getBooks() != null) {
                    // The primary slot's book list is emptied in place, so any holder of that same
                    // model object sees the empty list.
                    primaryModel.getBooks().clear();
                }
            }
            // Logout clears everything of the user; a pending deep link is kept for after sign-in.
            Uri deepLink = getPreferences().getDeepLink();
            getPreferences().clearAll();
            getPreferences().setDeepLink(deepLink);
        }
        getPreferences().setSiteMst(siteMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance returns this running application during the setup below.
        instance = this;
        FontOverride.overrideFontFromAsset(this, "DEFAULT", "fonts/Rubik-Regular.ttf");
        FontOverride.overrideFontFromAsset(this, "MONOSPACE", "fonts/Merriweather-Bold.ttf");
        FontOverride.overrideFontFromAsset(this, "SERIF", "fonts/Rubik-Medium.ttf");
        FontOverride.overrideFontFromAsset(this, "SANS_SERIF", "fonts/Merriweather-Regular.ttf");
        permitAllStrictMode();
        JodaTimeAndroid.init(this);
        Mellevo.init(this, "21");
        Mellevo.getInstance().loadServerUrls("Mellevo");
        // Crash screen setup: silent in the background, no error details, a restart button that
        // opens NewSplashScreen, CustomErrorActivity as the error screen and a minimum of 2000 ms
        // between crashes.
        CaocConfig.Builder.create().backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT).showErrorDetails(false).showRestartButton(true).logErrorOnRestart(true).trackActivities(true).minTimeBetweenCrashesMs(2000).restartActivity(NewSplashScreen.class).errorActivity(CustomErrorActivity.class).apply();
        // Replaces any default handler set before this line, so uncaught exceptions on threads
        // without their own handler go to handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handleUncaughtException(thread, e));
        UserTracker.init(this, "YOUR_APP_TOKEN");
    }
}
