/*
 * Shared base for the app's screens: it prepares the window, locale, layout and a network status
 * banner, and offers helpers to subclasses. onCreate marks the window secure, reads the API
 * timeout, inflates the subclass layout and stores a random key the first time none exists. A
 * connectivity receiver, registered in onResume and removed in onPause, updates the banner and
 * calls the networkStatusChecker hook. A Handler-based timer is started before a server call and
 * stopped in its callbacks. While it runs, it checks network speed once per timeout period and
 * shows a top snackbar. Other helpers show a session-expiry dialog, top snackbars and a contact
 * action.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.NetworkSpeedChecker;
import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.LocaleUtils;
import com.mellevo.wonderpublish.Utils.SignOutHelper;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getLayoutResource and may override networkStatusChecker. Their views exist
 * only after super.onCreate returns, since the layout is set there.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Static, so every screen shares it. onCreate reloads it from resources, and the OK on the
     * slow-connection snackbar sets it to 15000 ms until the next onCreate.
     */
    private static int API_TIME_DURATION;
    public CustomSnackBar customSnackBar;
    private PublishSharedPrefs prefs;
    private InternetConnectionChecker broadcastReceiver;
    private RelativeLayout noConnectionLayout;
    private IntentFilter intentFilter;
    private String date;
    private Handler apiTimeHandler;
    /**
     * Stops timeout snackbars from stacking; only their OK action clears it.
     */
    private boolean isShowingSnackBar;
    private int timerSeconds = 0;
    /**
     * Shared by both startApiTimer overloads. Each queued callback reads it when it fires, not
     * when it is posted.
     */
    private boolean isAPiTimerRunning;
    private Dialog dialog;
    protected FlavorSettings flavorSettings;
    private UserLogHelper userLogUpdate;

    private String audioRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return "no permission";
        }
        MediaRecorder mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile("/dev/null");
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        try {
            mRecorder.start();
            Log.e("MediaRecorder", "start() successful: MIC is free");
            mRecorder.stop();
            mRecorder.release();
            return "not recording";
        } catch (IllegalStateException exception) {
            Log.e("MediaRecorder", "start() failed: MIC is busy");
            return "recording";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        customSnackBar = new CustomSnackBar(this, findViewById(android.R.id.content));
        flavorSettings = new FlavorSettings(BaseActivity.this);
        // Read on every onCreate, before the layout is set, so any earlier 15000 ms override is
        // replaced.
        API_TIME_DURATION = getResources().getInteger(R.integer.api_time_out_duration);
        // The layout comes from the subclass; every findViewById below depends on it.
        setContentView(getLayoutResource());

        prefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        Log.d("BaseActivity: ", prefs.getTokenStoredDate());
        date = prefs.getTokenStoredDate();
        apiTimeHandler = new Handler();
        dialog = new Dialog(this);
        userLogUpdate = new UserLogHelper();

        // A random UUID is stored only while no key exists, so it persists across launches; the
        // first-run flag is cleared in the same step.
        if (prefs.getKeys().isEmpty()) {
            String key = UUID.randomUUID().toString();
            prefs.setKeys(key);
            prefs.setFirstRun(false);
        }

        // Null when the subclass layout has no such view; netViewController then does nothing.
        noConnectionLayout = findViewById(R.id.noConnectionLayout);
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // On each connectivity broadcast, the receiver checks the connection again itself and
        // ignores the intent's contents.
        broadcastReceiver = new InternetConnectionChecker() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                netViewController(isNetworkAvailable());
                networkStatusChecker(isNetworkAvailable());
            }
        };

        // Sets the banner to match the state at creation, before any broadcast arrives.
        if (isNetworkAvailable()) {
            netViewController(true);
        } else {
            netViewController(false);
        }
    }

    private boolean isTokenExpired(String authExpiryDate) {
        DateTimeFormatter formatter =
                DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
        LocalDateTime mPresentDate = formatter.parseLocalDateTime(LocalDateTime.now().toString(formatter));
        LocalDateTime mPreviousDate = LocalDateTime.parse(authExpiryDate, formatter).plusDays(2);
        return mPresentDate.isAfter(mPreviousDate);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        PublishSharedPrefs mPublishSharedPrefs = PublishSharedPrefs.getInstance(newBase);
        // The context is wrapped with the user's saved language before super, so resources load in
        // that locale.
        super.attachBaseContext(LocaleUtils.applyLocale(newBase, new Locale(mPublishSharedPrefs.getUserLangPref())));
    }

    protected boolean isAPiTimerRunning() {
        return isAPiTimerRunning;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as offline, the same as a network that is present but not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void netViewController(boolean isInternetAvailable) {
        if (noConnectionLayout == null)
            return;
        TextView txtError = noConnectionLayout.findViewById(R.id.errorTxt);

        if (isInternetAvailable) {
            txtError.setBackgroundColor(getResources().getColor(R.color.grant_permission_background));
            txtError.setText(R.string.internet_connection_online_text);
            txtError.setTextColor(getResources().getColor(R.color.white));
            // After 1.5 s, and only if still online, the banner fades over 1 s and is then set to
            // GONE. If the connection drops again within that delay, the banner stays.
            noConnectionLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNetworkAvailable())
                        return;
                    noConnectionLayout.animate().setDuration(1000).alpha(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    noConnectionLayout.setVisibility(View.GONE);
                                }
                            });
                }

            }, 1500);
            // Pending logs are synced on every online report, including the first one from
            // onCreate.
            userLogUpdate.syncPending();
        } else {
            txtError.setBackgroundColor(getResources().getColor(R.color.quiz_wrong_selection));
            txtError.setTextColor(getResources().getColor(R.color.white));
            txtError.setText(R.string.internet_connection_offline_text);
            noConnectionLayout.setVisibility(View.VISIBLE);
            // A zero-length animation to full alpha with the listener cleared, so a fade started
            // by an earlier online event cannot set the banner to GONE when it ends.
            noConnectionLayout.animate().setDuration(0).alpha(1.0f)
                    .setListener(null);
        }
    }

    protected abstract int getLayoutResource();

    @Override
    protected void onResume() {
        // Paired with the unregister in onPause, so the receiver is live only while the screen is
        // in the foreground.
        registerReceiver(broadcastReceiver, intentFilter);
        super.onResume();

    }

    @Override
    protected void onPause() {
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    protected void logActions(HashMap<String, String> data) {
        // A new helper is created for each call.
        new UserLogHelper().logActions(data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void internalLogin(String userName, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", userName);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        new UserService().login(jsonObject, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject result, int requestCode) {
                if (result.length() > 0) {
                    WonderPublishApplication.getInstance().getPreferences()
                            .setAccessToken(result.optString("access_token"));
                }
                Log.d(TAG, "internalLogin response received");
            }

            @Override
            public void onWSResultFailed(String result, int requestCode) {
            }
        });
    }

    protected void openContact() {
        // A resource flag chooses between an email chooser and the dialer, using the same contact
        // string for both.
        if (getResources().getBoolean(R.bool.send_mail_intent)) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getResources().getString(R.string.contact), null)),
                    "Send email..."));
        } else {
            // The "tel:" prefix is added only when the string lacks it anywhere. For example,
            // "12345" becomes "tel:12345".
            if (getResources().getString(R.string.contact).contains("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(getResources().getString(R.string.contact))));
            } else {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.contact))));
            }
        }
    }

    private void showApiCallTimeOutMsg() {
        // The speed check picks the message: failure reports a slow connection, success asks the
        // user to be patient.
        new NetworkSpeedChecker().check(new ResultListener() {
            @Override
            public void onWSResultFailed(String result, int requestCode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Returns while a timeout snackbar is already up, so repeated timer ticks add
                    // nothing new.
                    if (isShowingSnackBar)
                        return;
                    Snackbar snackbarError = Snackbar.make(findViewById(android.R.id.content),
                            R.string.slow_internet_connection, Snackbar.LENGTH_INDEFINITE);
                    View snackView = snackbarError.getView();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
                    // The snackbar is moved to the top of the content frame; it stays until OK is
                    // pressed.
                    params.gravity = Gravity.TOP;
                    snackView.setLayoutParams(params);

                    snackbarError.setAction("OK", view -> {
                        snackbarError.dismiss();
                        // Widens the interval for later timer ticks, since the repeating timer
                        // reads the static value each time it reschedules.
                        API_TIME_DURATION = 15000;
                        isShowingSnackBar = false;
                    }).show();
                    isShowingSnackBar = true;
                } else {
                    Toast.makeText(BaseActivity.this, R.string.slow_internet_connection, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int requestCode) {
                // Success means the network answered the check, yet the call is still pending, so
                // only a patience message shows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isShowingSnackBar)
                        return;
                    Snackbar snackbarError = Snackbar.make(findViewById(android.R.id.content),
                            R.string.taking_more_time_than_expected_please_be_patient, Snackbar.LENGTH_INDEFINITE);
                    View snackView = snackbarError.getView();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    snackView.setLayoutParams(params);

                    snackbarError.setAction("OK", view -> {
                        snackbarError.dismiss();
                        isShowingSnackBar = false;
                    }).show();
                    isShowingSnackBar = true;
                } else {
                    Toast.makeText(BaseActivity.this, R.string.taking_more_time_than_expected_please_be_patient, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * One-shot: the runnable runs once after the delay, and only if no stopApiTimer happened in
     * between.
     */
    protected void startApiTimer(Runnable runnable, int delay) {
        isAPiTimerRunning = true;
        apiTimeHandler.postDelayed(() -> {
            if (isAPiTimerRunning)
                runnable.run();
        }, delay);
    }

    /**
     * Stopping clears the flag and removes callbacks already queued, so none of them run.
     */
    protected void stopApiTimer() {
        isAPiTimerRunning = false;
        if (apiTimeHandler != null) {
            // Both overloads post to this one handler, so this clears one-shot and repeating
            // callbacks alike.
            apiTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * While the flag stays set, the monitor runs every API_TIME_DURATION ms and reschedules
     * itself. It ends when stopApiTimer is called.
     */
    protected void startApiTimer() {
        isAPiTimerRunning = true;
        // For example, with a 10000 ms duration the check runs at 10 s, 20 s, and so on until
        // stopped.
        apiTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAPiTimerRunning) {
                    showApiCallTimeOutMsg();
                    // Reschedules with the current static value, so a change made after an OK
                    // takes effect from the next interval.
                    apiTimeHandler.postDelayed(this, API_TIME_DURATION);
                }
            }
        }, API_TIME_DURATION);
    }

    private void showAudioRecordingAlert() {
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Audio Recording")
                .setCancelable(false)
                .setMessage("Audio Recording Is Not Allowed!")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    protected void networkStatusChecker(boolean connected) {
        // This will used in case some activities need to perform some action on network status change.
    }

    protected void showSessionTimeOutDialog(LoginSessionDialogInterface loginSessionDialogInterface) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Session Expired!");
        builder.setMessage("Your Login Session has been expired. Please Login again");
        builder.setPositiveButton("OK", null);

        final AlertDialog alertDialog = builder.create();
        // Not cancelable, so the user must press OK.
        alertDialog.setCancelable(false);

        // A dialog cannot be shown on a finishing or destroyed activity, so a toast carries the
        // message instead.
        if (BaseActivity.this.isDestroyed() || BaseActivity.this.isFinishing()) {
            Toast.makeText(getApplicationContext(), "Your Login Session has been expired. Please Login again", Toast.LENGTH_SHORT).show();
        } else {
            alertDialog.show();
            // The listener is attached after show(), since the button exists only then. The helper
            // runs before dismiss, and the optional callback runs last.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                new SignOutHelper(BaseActivity.this, null, null, "");
                alertDialog.dismiss();
                if (loginSessionDialogInterface != null)
                    loginSessionDialogInterface.onOKClicked();
            });
        }
    }

    /**
     * Callback run after the session dialog's OK, once sign-out has been started and the dialog
     * dismissed.
     */
    interface LoginSessionDialogInterface {
        void onOKClicked();
    }

    protected void showTopSnackBar(String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Snackbar snackbarError = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
            View snackView = snackbarError.getView();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            snackView.setLayoutParams(params);
            // "Please Wait..." in any letter case gets no OK action, so it can only time out.
            if (!msg.equalsIgnoreCase("Please Wait..."))
                snackbarError.setAction("OK", view -> snackbarError.dismiss());
            snackbarError.show();
        } else {
            Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
