/*
 * Drives a two-step sign-in screen inside NewLoginActivity. The first step checks the typed mobile
 * number or email and asks UserService whether that account exists. A known account hides the id
 * field and shows the password field with a forgot-password link; an unknown one is passed to the
 * host to start the OTP flow. The second step hands the stored id and the typed password to the
 * host's startLoginProcess. The two static visibility flags record which step is showing and steer
 * onClick, and each navigation or message goes through the host listener set in onAttach.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enter or D-pad center on either field is routed to the Next button through onKey, so the
 * keyboard and the button follow the same path.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LoginFragment";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    private LinearLayout mNextBtnHolder;
    private Button mNextButton;
    private TextView mOtpHelpText;
    private TextView mForgotPassBtn;

    private TextInputEditText mLoginUserIdEditText;
    private TextInputEditText mLoginPasswordEditText;
    private LinearLayout mLoginPhoneLayout;
    private LinearLayout mLoginPasswordLayout;
    private InputMethodManager imm;

    /**
     * Static, so shared by every instance of this fragment; onCreate resets them to the first step
     * (id shown, password hidden), and the toggle methods keep them in step with the layouts.
     */
    private static boolean isPhoneFieldVisible = false;
    private static boolean isPasswordFieldVisible = false;

    /**
     * Set only after the id passes validation in onClick, then reused by isNewUser,
     * startLoginProcess and the forgot-password path.
     */
    private String userId;
    private String userPass;

    private AlphaAnimation alphaAnimationIn;

    /**
     * Same object as mListener, cast to NewLoginActivity in onAttach so the fragment can reach its
     * window, system services and loginLoader.
     */
    private NewLoginActivity activity;

    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Runs on each creation, so a recreated fragment starts again at the id step whatever an
        // earlier instance left in the static flags.
        isPhoneFieldVisible = true;
        isPasswordFieldVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // activity is assigned in onAttach, which runs before this method, so the check only
        // matters if attachment did not happen.
        if (activity != null) {
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the fields and the Next
            // button stay above it.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        mNextBtnHolder = view.findViewById(R.id.nextBtnHolder);
        mNextButton = view.findViewById(R.id.nextBtn);
        mOtpHelpText = view.findViewById(R.id.otpHelpText);
        mForgotPassBtn = view.findViewById(R.id.forgotPassBtn);

        mLoginUserIdEditText = view.findViewById(R.id.loginPhoneEditText);
        mLoginPasswordEditText = view.findViewById(R.id.loginPassEditText);
        mLoginPhoneLayout = view.findViewById(R.id.loginPhoneLayout);
        mLoginPasswordLayout = view.findViewById(R.id.loginPassLayout);

        // One animation object fades views from 20% to full opacity over 300 ms and is shared by
        // the Next holder, the id layout and the password layout.
        alphaAnimationIn = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimationIn.setDuration(300);

        // When this resource flag is set, the label and keyboard switch to phone entry;
        // getErrorMessage still accepts either a number or an email.
        if (getResources().getBoolean(R.bool.force_mobile_login)) {
            TextView credentialLabel = view.findViewById(R.id.credentialLabelTxt);
            credentialLabel.setText(getResources().getString(R.string.enter_mobile_number));
            mLoginUserIdEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (activity != null) {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // Gaining focus (b true) opens the soft keyboard, and losing focus does nothing; imm stays
        // null if activity was null during init.
        mLoginUserIdEditText.setOnFocusChangeListener((view1, b) -> {
            if (imm != null && b)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });

        mLoginPasswordEditText.setOnFocusChangeListener((view1, b) -> {
            if (imm != null && b)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });

        // Start state: password hidden and cleared, Next visible, focus in the id field, and the
        // host told that screen 0 is showing. mListener must already be set by onAttach at this
        // point.
        togglePasswordField(false);
        toggleNextBtnholder(true);
        mLoginUserIdEditText.requestFocus();
        mListener.setCurrentScreen(0);

        mLoginUserIdEditText.setOnKeyListener(this);
        mLoginPasswordEditText.setOnKeyListener(this);

        mNextButton.setOnClickListener(this);
        mForgotPassBtn.setOnClickListener(this);
    }

    /**
     * Returns "" when the input passes, or a message to show on the field. The text is checked as
     * a mobile number when StringUtils.isNumeric accepts it, and as an email otherwise.
     */
    private String getErrorMessage(String username) {
        String errorMessage = "";
        if (username == null || username.isEmpty()) {
            errorMessage = "This field cannot be empty.";
        } else if (StringUtils.isNumeric(username)) {
            if (!PasswordValidator.isValidMobile(username)) {
                errorMessage = "Please Enter valid mobile number";
            }
        } else {
            if (!PasswordValidator.isValidEmail(username)) {
                errorMessage = "Please Enter valid email id";
            }
        }
        return errorMessage;
    }

    private void startLoginProcess() {
        // The emptiness test trims, so a password made only of spaces is rejected with the
        // snackbar and never sent.
        if (mLoginPasswordEditText.getText().toString().trim().isEmpty()) {
            mListener.displayTopSnackBar("Please enter your password.");
        } else {
            InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker();
            if (internetConnectionChecker.isNetworkConnected(activity)) {
                mListener.displayTopSnackBar("Please Wait...");
                // userId comes from the first step; the password sent is trimmed, so leading or
                // trailing spaces are dropped.
                userPass = mLoginPasswordEditText.getText().toString().trim();
                mListener.startLoginProcess(userId, userPass);
            } else {
                mListener.displayTopSnackBar("Please Connect To Internet");
            }
        }
    }

    private void toggleNextBtnholder(Boolean isVisible) {
        if (isVisible) {
            mNextBtnHolder.setVisibility(View.VISIBLE);
            mNextBtnHolder.startAnimation(alphaAnimationIn);
        } else {
            mNextBtnHolder.setVisibility(View.GONE);
        }
    }

    public void togglePhoneField(Boolean isVisible) {
        if (isVisible) {
            mLoginPhoneLayout.setVisibility(View.VISIBLE);
            mLoginPhoneLayout.startAnimation(alphaAnimationIn);
            isPhoneFieldVisible = true;
        } else {
            mLoginPhoneLayout.setVisibility(View.GONE);
            isPhoneFieldVisible = false;
        }
    }

    /**
     * Showing the field also moves focus to it; hiding it clears the typed password so it does not
     * survive a return to the id step.
     */
    public void togglePasswordField(Boolean isVisible) {
        if (isVisible) {
            mLoginPasswordLayout.setVisibility(View.VISIBLE);
            mLoginPasswordEditText.requestFocus();
            mLoginPasswordLayout.startAnimation(alphaAnimationIn);
            isPasswordFieldVisible = true;
        } else {
            mLoginPasswordEditText.setText("");
            mLoginPasswordLayout.setVisibility(View.GONE);
            isPasswordFieldVisible = false;
        }
    }

    /**
     * The OTP help text and the forgot-password link are shown one at a time: true shows the link,
     * false shows the help text.
     */
    public void toggleForgotPassBtn(Boolean isVisible) {
        if (isVisible) {
            mOtpHelpText.setVisibility(View.GONE);
            mForgotPassBtn.setVisibility(View.VISIBLE);
        } else {
            mOtpHelpText.setVisibility(View.VISIBLE);
            mForgotPassBtn.setVisibility(View.GONE);
        }
    }

    public void isNewUser() {
        activity.loginLoader.smoothToShow();
        // The id field stays disabled while the request runs so userId cannot change under it; the
        // success, failure and no-network paths below each hide the loader and re-enable it.
        mLoginUserIdEditText.setEnabled(false);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", userId);
            jsonObject.put("appCode", "GVxHolP/AFd");
            jsonObject.put("siteId", "21");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
            FirebaseCrashlytics.getInstance().setCustomKey("Login", "Check Login Issue");
            FirebaseCrashlytics.getInstance().log("Login Fragment");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker();
        // requireNonNull throws if the fragment is no longer attached to an activity.
        if (internetConnectionChecker.isNetworkConnected(Objects.requireNonNull(getActivity()))) {
            new UserService().checkUserExists(jsonObject, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int responseCode) {
                    FirebaseCrashlytics.getInstance().setUserId(userId);
                    FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists", "In Progress");
                    FirebaseCrashlytics.getInstance().log("Login Fragment");
                    FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists API Response", result.toString());
                    FirebaseCrashlytics.getInstance().recordException(new Exception());

                    activity.loginLoader.smoothToHide();
                    mLoginUserIdEditText.setEnabled(true);
                    String status = result.optString("status");
                    // Any status other than "userExists", including a missing one that optString
                    // returns as "", is treated as a new user and sent to the OTP flow with
                    // isInitialNumberRequired true.
                    if (status.equalsIgnoreCase("userExists")) {
                        // Switches to the password step: id hidden, password shown and focused,
                        // forgot-password link shown, then the host is told that screen 1 is
                        // current.
                        togglePhoneField(false);
                        togglePasswordField(true);
                        toggleForgotPassBtn(true);
                        if (!isRemoving() || !isDetached()) {
                            if (mListener != null) {
                                mListener.setCurrentScreen(1);
                            }
                        }
                        FirebaseCrashlytics.getInstance().setUserId(userId);
                        FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists Success", "True");
                        FirebaseCrashlytics.getInstance().log("Login Fragment");
                        FirebaseCrashlytics.getInstance().recordException(new Exception());
                    } else {
                        FirebaseCrashlytics.getInstance().setUserId(userId);
                        FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists Success", "False");
                        FirebaseCrashlytics.getInstance().log("Login Fragment");
                        FirebaseCrashlytics.getInstance().recordException(new Exception());
                        if (!isRemoving() || !isDetached()) {
                            if (mListener != null) {
                                mListener.startOtpFragment(userId, true);
                            }
                        }
                    }
                }

                @Override
                public void onWSResultFailed(String errorMessage, int responseCode) {
                    activity.loginLoader.smoothToHide();
                    if (!isRemoving() || !isDetached()) {
                        if (mListener != null) {
                            mListener.displayTopSnackBar("Something went wrong. Please try again !!!");
                        }
                    }
                    mLoginUserIdEditText.setEnabled(true);

                    FirebaseCrashlytics.getInstance().setUserId(userId);
                    FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists Failed", "True");
                    FirebaseCrashlytics.getInstance().setCustomKey("Check User Exists Response", String.valueOf(responseCode));
                    FirebaseCrashlytics.getInstance().log("Login Fragment");
                    FirebaseCrashlytics.getInstance().recordException(new Exception());
                }
            });
        } else {
            activity.loginLoader.smoothToHide();
            mLoginUserIdEditText.setEnabled(true);
            Toast.makeText(getActivity(), "Please Connect To Internet", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            // The host must be a NewLoginActivity as well as the listener, otherwise this cast
            // throws ClassCastException.
            this.activity = (NewLoginActivity) context;
        } else {
            // Fails at attach time, so the mListener calls in init never meet a host without these
            // callbacks.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late UserService callbacks, which check mListener for null, do not call
        // a detached host.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextBtn:
                // The static flags pick the branch: at the id step Next validates and checks the
                // account, at the password step it logs in, and with both hidden it does nothing.
                if (isPhoneFieldVisible) {
                    // The message is computed twice from the same trimmed text; an empty result
                    // means the id is valid.
                    if (!(getErrorMessage(mLoginUserIdEditText.getText().toString().trim()).isEmpty())) {
                        mLoginUserIdEditText.setError(getErrorMessage(mLoginUserIdEditText.getText().toString().trim()));
                    } else {
                        userId = mLoginUserIdEditText.getText().toString().trim();
                        isNewUser();
                    }
                } else {
                    if (isPasswordFieldVisible) {
                        startLoginProcess();
                    }
                }
                break;
            case R.id.forgotPassBtn:
                mLoginPasswordEditText.setEnabled(false);
                mLoginPasswordEditText.setEnabled(true);
                // Sends the validated id to the OTP flow with isInitialNumberRequired false,
                // unlike the new-user path, which passes true.
                mListener.startOtpFragment(userId, false);
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only ACTION_DOWN triggers, so one key press (down then up) clicks once.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    mNextButton.performClick();
                    // Returning true consumes Enter so the field does not also handle it; other
                    // keys return false and reach the field normally.
                    return true;
            }
        }
        return false;
    }

    /**
     * Implemented by the host activity; startOtpFragment's flag is true for an unknown account and
     * false for forgot-password.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void startOtpFragment(String userMobile, boolean isInitialNumberRequired);

        void displayTopSnackBar(String message);

        void startLoginProcess(String mobile, String password);

        void setCurrentScreen(int screen);
    }
}
