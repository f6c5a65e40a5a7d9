/*
 * Shows an app-update prompt built from a JSON object stored in PublishSharedPrefs under the app
 * version key: its details HTML is rendered and a button opens the store listing. When forceUpdate
 * holds a value the Not now button is hidden, and because back presses are ignored the prompt
 * stays open until the app is updated. Otherwise the stored object is cleared at once and Not now
 * records the offered version and clears the deep link before leaving. onRestart compares the
 * installed package file's modification time with the time this screen was created, and leaves the
 * prompt once a newer install is detected.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;

import java.io.File;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private TextView emojiTxt, htmlTxt;
    private FrameLayout updateNowBtnFrameLayout, notNowBtnFrameLayout;
    private PublishSharedPrefs sharedPrefs;
    private JSONObject updateObject;
    /**
     * Captured at the end of onCreate; onRestart uses it as the cut-off for deciding that a newer
     * install has happened.
     */
    private DateTime currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        emojiTxt = (TextView) findViewById(R.id.emojiTxt);
        htmlTxt = (TextView) findViewById(R.id.htmlTxt);
        updateNowBtnFrameLayout = (FrameLayout) findViewById(R.id.updateNowBtnFrameLayout);
        notNowBtnFrameLayout = (FrameLayout) findViewById(R.id.notNowBtnFrameLayout);
        if (Build.VERSION.SDK_INT <=22) {
            emojiTxt.setVisibility(View.GONE);
        } else {
            emojiTxt.setText(getResources().getString(R.string.updateAppEmoticon));
        }
        // Starts empty so that a parse failure below still leaves an object whose optString
        // lookups return "".
        updateObject = new JSONObject();
        sharedPrefs = PublishSharedPrefs.getInstance(this);
        try {
            updateObject = new JSONObject(sharedPrefs.getAppVersion());
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());
        }
        // When the stored appVersion equals this literal, the stored object is cleared and the
        // screen closes; the rest of onCreate still runs.
        if ("1.5.3".equalsIgnoreCase(updateObject.optString("appVersion"))) {
            sharedPrefs.setAppVersion("");
            super.onBackPressed();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlTxt.setText(Html.fromHtml(updateObject.optString("details"),Html.FROM_HTML_MODE_COMPACT));
        } else {
            htmlTxt.setText(Html.fromHtml(updateObject.optString("details")));
        }
        updateNowBtnFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                try {
                    // Tries the market: scheme first and falls back to the web listing when no
                    // activity can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        // A JSON null reads back through optString as the text "null", so that text counts as
        // unset just like an empty value.
        if (updateObject.optString("forceUpdate") != null && !updateObject.optString("forceUpdate").equalsIgnoreCase("null") && !updateObject.optString("forceUpdate").isEmpty()) {
            notNowBtnFrameLayout.setVisibility(View.GONE);
        } else {
            sharedPrefs.setAppVersion("");
        }
        notNowBtnFrameLayout.setOnClickListener(view -> {
            // Saves the offered version as the Play Store version before leaving, so the declined
            // version is recorded.
            sharedPrefs.setPlayStoreVersion(updateObject.optString("appVersion"));
            PublishSharedPrefs.getInstance(ForceUpdateActivity.this).setDeepLink(null);
            super.onBackPressed();
        });
        currentDate = DateTime.now();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored; every exit path here calls super.onBackPressed directly
        // instead.
        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if ("1.5.3".equalsIgnoreCase(updateObject.optString("appVersion"))) {
                sharedPrefs.setAppVersion("");
                super.onBackPressed();
            } else {
                PackageManager packageManager = getPackageManager();
                // The package file's last-modified time stands in for the install time, so a file
                // written after currentDate counts as an update installed while this screen was in
                // the background.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.mellevo.winners", 0);
                String apkPath = applicationInfo.sourceDir;
                File file = new File(apkPath);
                long longTime = file.lastModified();
                DateTime installTime = new DateTime(longTime);
                if (installTime.isAfter(currentDate)) {
                    sharedPrefs.setAppVersion("");
                    super.onBackPressed();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,e.getMessage());
        }

    }
}
