/*
 * Lets a user request a password reset by email. The reset button runs resetPassword, which trims
 * and checks the address, then calls UserService.resetPassword. The reply's status value selects
 * which one of three messages is shown: sent, google, or error. init must run first, because
 * resetPassword relies on the views it looks up.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.textfield.TextInputEditText;
import com.mellevo.winners.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ForgotPasswordActivity";
    private Toolbar mForgotPassToolbar;
    /**
     * Static, so the last submitted address is shared by every instance of this screen.
     */
    private static String mForgotPassEmailText;
    private TextInputEditText mForgotPassEmailEditText;
    private TextView mForgotPassLoginText, mForgotPassLoginErrorText, mForgotPassLoginTextGoogle;
    private Button mPassResetBtn;

    private void init() {
        mForgotPassToolbar = findViewById(R.id.forgotpassactionbar);
        mForgotPassEmailEditText = findViewById(R.id.forgotpassemailedittext);
        mForgotPassLoginText = findViewById(R.id.forgotpasslogintext);
        mForgotPassLoginTextGoogle = findViewById(R.id.forgotpasslogintextgoogle);
        mForgotPassLoginErrorText = findViewById(R.id.forgotpassloginerrortext);
        mPassResetBtn = findViewById(R.id.passresetbtn);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mForgotPassToolbar);
            // Returning here also skips wiring the reset button, so taps on it do nothing.
            if (getSupportActionBar() == null) {
                return;
            }
            getSupportActionBar().setTitle("Password Reset");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
        }

        mPassResetBtn.setOnClickListener(this);
    }

    private void resetPassword() {
        if (mForgotPassEmailEditText != null) {
            if (mForgotPassEmailEditText.getText().toString().trim().equalsIgnoreCase("")) {
                mForgotPassEmailEditText.setError("Please enter valid email");
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(mForgotPassEmailEditText.getText().toString().trim()).matches()) {
                mForgotPassEmailEditText.setError("Please enter valid email");
                return;
            }
            mForgotPassEmailText = mForgotPassEmailEditText.getText().toString().trim();
            if (mForgotPassEmailText != null && !mForgotPassEmailText.isEmpty()) {
                UserService assignmentFetcher = new UserService();
                assignmentFetcher.resetPassword(mForgotPassEmailText, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject result, int type) {
                        // A null result shows no message at all.
                        if (result != null) {
                            try {
                                // Exactly one of the three messages is made visible and the other
                                // two are hidden; a status other than OK or google, compared
                                // case-insensitively, shows the error text, and a missing status
                                // key is only logged.
                                if (result.getString("status").equalsIgnoreCase("OK")) {
                                    mForgotPassLoginText.setVisibility(View.VISIBLE);
                                    mForgotPassLoginTextGoogle.setVisibility(View.GONE);
                                    mForgotPassLoginErrorText.setVisibility(View.GONE);
                                } else if (result.getString("status").equalsIgnoreCase("google")) {
                                    mForgotPassLoginText.setVisibility(View.GONE);
                                    mForgotPassLoginTextGoogle.setVisibility(View.VISIBLE);
                                    mForgotPassLoginErrorText.setVisibility(View.GONE);
                                } else {
                                    mForgotPassLoginText.setVisibility(View.GONE);
                                    mForgotPassLoginTextGoogle.setVisibility(View.GONE);
                                    mForgotPassLoginErrorText.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }
                    }

                    // On failure the user is asked to try again.
                    @Override
                    public void onWSResultFailed(String message, int error) {
                        Toast.makeText(ForgotPasswordActivity.this, "There Was Some Error\nPlease Try Again", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(this, "There Was Some Error\nPlease Try Again", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached only when the field view was not found; init looks the views up again, and
            // the user has to tap again to retry.
            init();
            Toast.makeText(this, "There Was Some Error\nPlease Try Again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish follows super.onBackPressed, so the screen closes even when the default back
        // handling does not close it.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.passresetbtn) {
            resetPassword();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.forgotpass_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen directly; returning false leaves nothing for the default up handling
        // to do.
        finish();
        return false;
    }
}
