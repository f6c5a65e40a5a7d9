/*
 * Collects the old password and a new password typed twice, checks them locally, and sends the
 * change through UserService only when every check passes. The submit button set up in init calls
 * validateInputFields, which copies the three fields into the String fields before calling
 * updatePassword, so the asynchronous callback uses the same values that were validated. On a
 * success status the new password is saved in preferences with a salt string resource and the
 * screen closes. A failed status keeps the screen open with the loader hidden. A local broadcast
 * receiver for the action serviceChangePassword is active only between onResume and onPause.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    private static final String TAG = "ChangePasswordActivity";

    private TextInputEditText oldPasswordInputTxt, newPasswordInputTxt, repeatPasswordInputTxt;
    private TextInputLayout newPasswordLayout, repeatPasswordLayout, oldPasswordLayout;
    private AVLoadingIndicatorView mainLoader;
    private Context mContext;
    private Toolbar toolbar;
    private Button submitBtn;
    private BroadcastReceiver mReceiver;

    /**
     * Snapshot of the inputs taken by validateInputFields. updatePassword and its callback read
     * these fields rather than the views, so edits made while the request is in flight do not
     * change what is sent or saved.
     */
    private String oldPasswordStr, newPasswordStr, repeatPasswordStr;

    /**
     * Binds the views. When no action bar exists yet, it installs the toolbar before configuring
     * it. If the action bar is still null after that, the method returns early, which also skips
     * attaching the submit click listener.
     */
    private void init() {
        mContext = this;

        toolbar = findViewById(R.id.passwordToolBar);
        oldPasswordInputTxt = findViewById(R.id.oldPasswordInputTxt);
        newPasswordInputTxt = findViewById(R.id.newPasswordInputTxt);
        repeatPasswordInputTxt = findViewById(R.id.repeatPasswordInputTxt);
        newPasswordLayout = findViewById(R.id.newPasswordLayout);
        repeatPasswordLayout = findViewById(R.id.repeatPasswordLayout);
        oldPasswordLayout = findViewById(R.id.oldPasswordLayout);
        mainLoader = findViewById(R.id.mainLoader);
        submitBtn = findViewById(R.id.submitBtn);

        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() == null) {
                return;
            }

            getSupportActionBar().setTitle(R.string.change_password_activity);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
        }

        submitBtn.setOnClickListener(v -> validateInputFields());
    }

    /**
     * Paired with unRegisterBroadcastReceiver through onResume and onPause, so the receiver is
     * registered only while the activity is in the foreground.
     */
    private void registerBroadcastReceiver() {
        if (mReceiver == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter("serviceChangePassword");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Shows the loader and sends the request. The loader is hidden only on the failure paths,
     * because on success the activity finishes.
     */
    private void updatePassword() {
        mainLoader.show();
        UserService userService = new UserService();
        userService.changePassword(oldPasswordStr, newPasswordStr, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jobj, int taskId) {
                try {
                    // A response counts as success when status is present, not null, and any value
                    // other than "failed" (case-insensitive). A missing or null status takes the
                    // else branch and is reported as an incorrect old password.
                    if (!jobj.isNull("status") && !jobj.getString("status").equalsIgnoreCase("failed")) {
                        // The new password is stored before finish() so it is saved even though
                        // the activity closes right after.
                        WonderPublishApplication.getInstance().getPreferences().setSecureValue(newPasswordStr, getString(R.string.salt));

                        Toast.makeText(ChangePasswordActivity.this, "Password updated successfully", Toast.LENGTH_SHORT).show();

                        finish();
                    } else {
                        mainLoader.hide();
                        showTopSnackBar("Old Password Incorrect.\nPlease enter correct old password");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onWSResultFailed(String message, int taskId) {
                Utils.showErrorToast(ChangePasswordActivity.this, taskId);
                mainLoader.hide();
                onBackPressed();
            }
        });
    }

    /**
     * All three errors are cleared first so only the current problem is flagged. The rules run in
     * a fixed order and stop at the first failure. For example, if new and repeat both pass
     * PasswordValidator but differ, only the repeat field shows the no-match message.
     */
    private void validateInputFields() {

        oldPasswordLayout.setError("");
        newPasswordLayout.setError("");
        repeatPasswordLayout.setError("");

        oldPasswordStr = oldPasswordInputTxt.getText().toString();
        newPasswordStr = newPasswordInputTxt.getText().toString();
        repeatPasswordStr = repeatPasswordInputTxt.getText().toString();

        // The old password only has to be non-empty here. Whether it is correct is decided by the
        // server response in updatePassword.
        if (TextUtils.isEmpty(oldPasswordStr)) {
            oldPasswordLayout.setError("cannot be empty");
        } else if (!PasswordValidator.isValidLength(newPasswordStr)) {
            newPasswordLayout.setError("Password should be minimum 6 to max 20 characters");
        } else if (!PasswordValidator.isValidLength(repeatPasswordStr)) {
            repeatPasswordLayout.setError("Password should be minimum 6 to max 20 characters");
        } else if (newPasswordStr.contains(" ")) {
            newPasswordLayout.setError("password should not contain space");
        } else if (repeatPasswordStr.contains(" ")) {
            repeatPasswordLayout.setError("password should not contain space");
        } else if (!newPasswordStr.equals(repeatPasswordStr)) {
            repeatPasswordLayout.setError(getString(R.string.change_pass_no_match));
        } else if (oldPasswordStr.equals(newPasswordStr)) {
            oldPasswordLayout.setError("Same password for Old and New");
            newPasswordLayout.setError("Same password for Old and New");
        } else {
            updatePassword();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Uses the mContext assigned at the start of init, so init must run first.
        new BottomNavigation(mContext, this, findViewById(R.id.bottom_navigation_tabLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves exactly like the system back button.
            case android.R.id.home:
                onBackPressed();
                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring the registration in onResume.
        unRegisterBroadcastReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerBroadcastReceiver();
        super.onResume();
    }
}
