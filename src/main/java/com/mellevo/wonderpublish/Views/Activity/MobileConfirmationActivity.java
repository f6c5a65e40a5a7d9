/*
 * Confirms a mobile number in two steps that share the mobile field. onCreate parses the passed
 * user details, fills in the stored mobile, hides the code entry area and sets a cancelled result
 * by default. sendOtp validates the number and requests a code, and the code area appears only
 * after that request succeeds. The verify button checks the code's length and calls verifyOtp,
 * which on acceptance saves the mobile and optional migration flag to preferences, writes the
 * mobile into the user details and returns them with RESULT_OK.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.OTPEditText;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the user's mobile number with a one-time code. The home screen starts it for a result
 * with "jsonData" (the user's mobile, email and, for a login, the login details), an optional
 * "title" and "migrationFlow". RESULT_OK comes back, with the confirmed mobile in jsonData, once
 * the code is accepted.
 */
public class MobileConfirmationActivity extends BaseActivity {

    private static final String TAG = "MobileConfirmation";
    /**
     * Passed unchanged as the app argument of every code request.
     */
    private static final String APP_CODE = "GVxHolP/AFd";
    private TextInputEditText confirmMobileEditText;
    private TextInputLayout confirmMobileLayout;
    private OTPEditText confirmOtpEditText;
    private View confirmOtpHolder;
    private AVLoadingIndicatorView confirmLoader;
    private JSONObject userData;
    /**
     * Holds the number read by the most recent sendOtp; verifyOtp sends this value, not the
     * field's current text.
     */
    private String mobile;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mobile_confirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleTxt = findViewById(R.id.confirmTitleTxt);
        confirmMobileEditText = findViewById(R.id.confirmMobileEditText);
        confirmMobileLayout = findViewById(R.id.confirmMobileLayout);
        confirmOtpEditText = findViewById(R.id.confirmOtpEditText);
        confirmOtpHolder = findViewById(R.id.confirmOtpHolder);
        confirmLoader = findViewById(R.id.confirmLoader);
        Button sendOtpBtn = findViewById(R.id.confirmSendOtpBtn);
        Button verifyBtn = findViewById(R.id.confirmVerifyBtn);

        if (getIntent().getStringExtra("title") != null) {
            titleTxt.setText(getIntent().getStringExtra("title"));
        }
        try {
            // A missing extra parses as "{}" and malformed JSON is replaced with an empty object,
            // so every optString read below yields "".
            userData = new JSONObject(getIntent().getStringExtra("jsonData") != null ? getIntent().getStringExtra("jsonData") : "{}");
        } catch (JSONException e) {
            Log.e(TAG, "jsonData", e);
            userData = new JSONObject();
        }
        confirmMobileEditText.setText(userData.optString("mobile"));
        confirmOtpHolder.setVisibility(View.GONE);
        // Set up front so that leaving by Back, or any exit before a code is accepted, reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        sendOtpBtn.setOnClickListener(v -> sendOtp());
        verifyBtn.setOnClickListener(v -> {
            // The code must be exactly six characters: "12345" shows the error and sends no
            // request.
            if (confirmOtpEditText.getText() == null || confirmOtpEditText.getText().length() != 6) {
                confirmOtpEditText.setError(getString(R.string.empty_otp_msg));
            } else {
                verifyOtp(confirmOtpEditText.getText().toString());
            }
        });
    }

    private void sendOtp() {
        // Clears any earlier error before the number is checked again.
        confirmMobileLayout.setError("");
        mobile = confirmMobileEditText.getText().toString().trim();
        if (!PasswordValidator.isValidMobile(mobile)) {
            confirmMobileLayout.setError("Please enter valid mobile number");
            return;
        }
        confirmLoader.smoothToShow();
        // The second argument is sent empty, and the name comes from the passed user details,
        // which is "" when absent.
        new UserService().requestOtp(mobile, "", userData.optString("name"), APP_CODE, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                confirmLoader.smoothToHide();
                confirmOtpHolder.setVisibility(View.VISIBLE);
                confirmOtpEditText.requestFocus();
            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {
                confirmLoader.smoothToHide();
                Utils.showErrorToast(MobileConfirmationActivity.this, statusCode);
            }
        });
    }

    private void verifyOtp(String otp) {
        confirmLoader.smoothToShow();
        new UserService().verifyOtp("", mobile, otp, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                confirmLoader.smoothToHide();
                // A request that succeeds can still reject the code: any status containing "Fail"
                // shows the code error and keeps the screen open.
                if (response.optString("status").contains("Fail")) {
                    confirmOtpEditText.setError(getString(R.string.otp_error_msg));
                    return;
                }
                PublishSharedPrefs sharedPrefs = PublishSharedPrefs.getInstance(MobileConfirmationActivity.this);
                sharedPrefs.setUserMobile(mobile);
                // The migration flag is only ever set here, never cleared.
                if (getIntent().getBooleanExtra("migrationFlow", false)) {
                    sharedPrefs.setUserMigration(true);
                }
                try {
                    // Replaces the incoming mobile with the confirmed one, so the caller receives
                    // the number that was actually verified.
                    userData.put("mobile", mobile);
                } catch (JSONException e) {
                    Log.e(TAG, "jsonData", e);
                }
                Intent result = new Intent();
                result.putExtra("jsonData", userData.toString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {
                confirmLoader.smoothToHide();
                Utils.showErrorToast(MobileConfirmationActivity.this, statusCode);
            }
        });
    }
}
