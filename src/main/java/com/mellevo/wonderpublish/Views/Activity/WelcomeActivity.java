/*
 * Runs the onboarding tutorial and then sends the user on to a login or landing screen. onCreate
 * uses the intent's "nexttime" extra, the first-launch flag in PrefManager and callSiteMst to
 * choose one of three paths: show the slides, go straight to launchHomeScreen, or start a
 * site-data request through getSiteMstJson. It then adds slides picked by keywords in a title
 * resource and by API level. callSiteMst is shared state: onCreate sets it, the fetch callback
 * rewrites it, and onFinish reads it to either launch the home screen or retry the fetch.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import com.android.wslibrary.assignments.AppConfigService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide2;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide3;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide4;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide5;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide6;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;

public class WelcomeActivity extends MaterialIntroActivity {

    private static final String TAG = "WelcomeActivity";
    private PrefManager prefManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FlavorSettings flavorsSettingHelper;
    /**
     * True while site data still has to be fetched; onFinish leaves for the home screen only when
     * this is false.
     */
    private boolean callSiteMst;

    /**
     * Public entry that passes a key event to onKeyDown, which here only defers to the intro
     * library.
     */
    public void keyDown(int keyCode, KeyEvent event) {
        onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        flavorsSettingHelper = new FlavorSettings();
        super.onCreate(savedInstanceState);
        // Set before the branch below: site data is needed when nothing is stored and the build
        // flag says it is required, so both this branch and onFinish can reach getSiteMstJson.
        callSiteMst = PublishSharedPrefs.getInstance(this).getSiteMst().isEmpty() && getResources().getBoolean(R.bool.site_mst_required);
        // Initialize Firebase Analytics singleton instance and get FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        prefManager = new PrefManager(this);

        // A returning user who reopened the tutorial through the "nexttime" extra only has the
        // start logged and sees the slides. A returning user who needs no site data goes straight
        // on, and this activity finishes. Otherwise the fetch starts when site data is needed. A
        // first launch that needs no site data matches none of the branches and just shows the
        // slides.
        if (getIntent().getBooleanExtra("nexttime", false) && !prefManager.isFirstTimeLaunch()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tutorial_Begin");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
        } else if (!prefManager.isFirstTimeLaunch() && !callSiteMst) {
            launchHomeScreen();
            finish();
        } else if (callSiteMst) {
            getSiteMstJson();
        }

        enableLastSlideAlphaExitTransition(false);
        setSkipButtonVisible();

        // Slides are chosen by case-sensitive substring tests on one string resource, so a title
        // containing both "notes" and "test" gets slides 4 and 5.
        String welcomeScreenTitle = getResources().getString(R.string.on_boarding_screen_titles);
        if (welcomeScreenTitle.contains("store")) {
            CustomOnBoardSlide2 customOnBoardSlide2 = new CustomOnBoardSlide2();
            addSlide(customOnBoardSlide2);
        }

        if (welcomeScreenTitle.contains("activities")) {
            CustomOnBoardSlide3 customOnBoardSlide3 = new CustomOnBoardSlide3();
            addSlide(customOnBoardSlide3);
        }

        if (welcomeScreenTitle.contains("notes")) {
            CustomOnBoardSlide4 customOnBoardSlide4 = new CustomOnBoardSlide4();
            addSlide(customOnBoardSlide4);
        }

        if (welcomeScreenTitle.contains("test") || welcomeScreenTitle.contains("assignment")) {
            CustomOnBoardSlide5 customOnBoardSlide5 = new CustomOnBoardSlide5();
            addSlide(customOnBoardSlide5);
        }

        // The last slide is added only on Android 6.0 (API 23) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CustomOnBoardSlide6 customOnBoardSlide6 =  new CustomOnBoardSlide6();
            addSlide(customOnBoardSlide6);
        }

    }

    private void getSiteMstJson() {
        // Without a network no request is sent; the toast asks the user to press Done again, which
        // re-enters this method through onFinish because callSiteMst is still true.
        if (isNetworkAvailable()) {
            new AppConfigService().fetchSiteMst(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject response, int flag) {
                    // The callback re-checks the stored preference instead of reading the
                    // response, so callSiteMst clears only once site data is present in
                    // preferences or the build flag is off.
                    if(PublishSharedPrefs.getInstance(WelcomeActivity.this).getSiteMst().isEmpty() && WelcomeActivity.this.getResources().getBoolean(R.bool.site_mst_required)) {
                        callSiteMst = true;
                    } else {
                        callSiteMst = false;
                    }
                }

                @Override
                public void onWSResultFailed(String response, int flag) {

                }
            });
        } else {
            Toast.makeText(this, "Please turn on your Internet connection and click Done", Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onFinish() {
        // The completion event is logged on every call, so each Done press that retries the fetch
        // logs it again.
        super.onFinish();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tutorial_End");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        if(!callSiteMst) {
            launchHomeScreen();
        } else {
            getSiteMstJson();
        }
    }

    private void launchHomeScreen() {
        // Cleared first so a later launch of this activity can skip straight past the slides when
        // no site data is needed.
        prefManager.setFirstTimeLaunch(false);

        // Both login flags lead to the same login screen; the configured landing screen is used
        // only when neither flag is set.
        if(getResources().getBoolean(R.bool.force_login)) {
            startActivity(new Intent(this, NewLoginActivity.class));
        } else if(getResources().getBoolean(R.bool.force_mobile_login)){
            startActivity(new Intent(this, NewLoginActivity.class));
        } else {
            Class<?> mainActivityClass;
            try {
                // The landing screen is named by a fully qualified class name in resources; a name
                // that does not resolve falls back to WAHomeScreenActivity.
                mainActivityClass = Class.forName(getResources().getString(R.string.landing_screen_name));
            } catch (ClassNotFoundException e) {
                mainActivityClass = WAHomeScreenActivity.class;
                Log.e(TAG, "startMainActivity: ",e );
            }
            startActivity(new Intent(this, mainActivityClass));
        }

        // This activity is finished on every path, so pressing back on the next screen does not
        // return to the tutorial.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
