/*
 * Collects a mobile number and an email, prefilled from PublishSharedPrefs, checks them with
 * PasswordValidator and sends them with UserService.updateProfile. The result starts as
 * RESULT_CANCELED in onCreate and turns to RESULT_OK only in the success callback, which also
 * writes the values back to the prefs before finishing. A failed call leaves the screen open for
 * another try.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONObject;

/**
 * Asks a signed-in user whose profile lacks the email or the mobile number to complete it. The
 * home screen starts it for a result: RESULT_OK once the profile is saved; leaving without saving
 * closes the home screen as well.
 */
public class UserInfoActivity extends BaseActivity {

    private TextInputEditText userInfoMobileEditText, userInfoEmailEditText;
    private TextInputLayout userInfoMobileLayout, userInfoEmailLayout;
    private AVLoadingIndicatorView userInfoLoader;
    private PublishSharedPrefs sharedPrefs;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = PublishSharedPrefs.getInstance(this);
        userInfoMobileEditText = findViewById(R.id.userInfoMobileEditText);
        userInfoEmailEditText = findViewById(R.id.userInfoEmailEditText);
        userInfoMobileLayout = findViewById(R.id.userInfoMobileLayout);
        userInfoEmailLayout = findViewById(R.id.userInfoEmailLayout);
        userInfoLoader = findViewById(R.id.userInfoLoader);
        Button saveBtn = findViewById(R.id.userInfoSaveBtn);

        userInfoMobileEditText.setText(sharedPrefs.getUserMobile());
        userInfoEmailEditText.setText(sharedPrefs.getUserEmail());
        // Set before any input so that back, or any exit other than a successful save, reports a
        // cancel to the caller.
        setResult(Activity.RESULT_CANCELED);
        saveBtn.setOnClickListener(v -> saveUserInfo());
    }

    private void saveUserInfo() {
        // Both errors are cleared first because each tap sets at most one of them. The mobile
        // check runs first, so an email error can only appear once the mobile passes.
        userInfoMobileLayout.setError("");
        userInfoEmailLayout.setError("");
        String mobile = userInfoMobileEditText.getText().toString().trim();
        String email = userInfoEmailEditText.getText().toString().trim();
        if (!PasswordValidator.isValidMobile(mobile)) {
            userInfoMobileLayout.setError("Please enter valid mobile number");
        } else if (!PasswordValidator.isValidEmail(email)) {
            userInfoEmailLayout.setError("Invalid email");
        } else {
            userInfoLoader.smoothToShow();
            // Only mobile and email are filled in; the other arguments go as empty strings. The
            // loader shown above is hidden again in both callbacks.
            new UserService().updateProfile("", mobile, email, "", "", new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int statusCode) {
                    userInfoLoader.smoothToHide();
                    // The prefs change only after the server accepts, and they take the same
                    // trimmed values that were sent.
                    sharedPrefs.setUserMobile(mobile);
                    sharedPrefs.setUserEmail(email);
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onWSResultFailed(String message, int statusCode) {
                    userInfoLoader.smoothToHide();
                    Utils.showErrorToast(UserInfoActivity.this, statusCode);
                }
            });
        }
    }
}
