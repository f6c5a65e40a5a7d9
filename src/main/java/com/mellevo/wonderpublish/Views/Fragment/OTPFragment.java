/*
 * Runs the one-time-code step of a login or sign-up flow and an optional new-password step, both
 * inside one inflated layout. The user id from the arguments decides whether the code goes to a
 * mobile number (all digits) or to an email, and a flag marks the flow as sign-up. For login, the
 * fragment requests a code from the server, starts an SMS retriever whose receiver can fill in and
 * submit the code by itself, and runs a 60-second countdown before it offers resend. A verified
 * code either goes to the host's sign-up through the listener or stores the returned token and
 * swaps the code views for the password form, whose checked value is sent as a password update.
 * The receiver-registered flag and the timer are shared by sendOtp, the receiver and onDetach, and
 * the host activity must implement the listener interface.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.OTPEditText;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class OTPFragment extends Fragment {
    /**
     * Bundle keys: ARG_PARAM1 holds the user id (mobile or email) and ARG_PARAM2 the sign-up flag.
     * newInstance writes both and onCreate reads them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "OTPFragment";
    private String userId;
    /**
     * Boxed and set only in onCreate from the arguments, so the fragment must be built through
     * newInstance before initOtpFields and authenticateOtp unbox it.
     */
    private Boolean isForSignUp;
    private Button continueBtn, saveBtn;
    private TextView mobileTxt, resendMsgTxt, resendTxt;
    private AVLoadingIndicatorView loginLoader;
    private OTPEditText otpEditText;
    private TextInputEditText passText, confirmPassText;
    private String newPass, confirmPass;
    private TextInputLayout passTextLayout, confirmPassTextLayout;
    private LinearLayout otpFieldholder;
    private RelativeLayout newPassHolder;
    /**
     * Set by showForcePasswordChange and read once in init. It must be set before onCreateView to
     * open straight on the password form.
     */
    private boolean forcePasswordScreen = false;
    private OnFragmentInteractionListener mListener;
    private Activity activity;
    private View view;
    private InputMethodManager imm;
    /**
     * Started by startOTPTimer and cancelled when the password form appears and on detach, so its
     * tick callbacks stop touching the resend views.
     */
    private CountDownTimer otpTimer;
    /**
     * Chosen in onCreate by whether the user id is numeric, and shown as a toast each time a code
     * is sent.
     */
    private String finalOtpMessage = "";
    /**
     * Guards every unregister call, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isRegisteredReceiver;

    /**
     * Handles the SMS Retriever broadcast. requestReadSms registers it only after the retriever
     * starts, and it unregisters itself after one broadcast because each retriever start delivers
     * a single result.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                        // Takes the text between "Use " and " as" as the code; for example, "Use
                        // 123456 as your code" yields "123456". If either marker is missing,
                        // substringBetween returns null.
                        String extractedOtp = StringUtils.substringBetween(message, "Use ", " as");
                        otpEditText.setText(extractedOtp);
                        // Submits straight away, without the six-digit length check that the
                        // continue button applies.
                        authenticateOtp(extractedOtp);
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        // Waiting for SMS timed out
                        Log.e(TAG, "Timeout");
                        break;
                }
                // Runs for both SUCCESS and TIMEOUT. Waiting for another code needs a new
                // retriever start, which sendOtp makes on resend.
                activity.unregisterReceiver(smsReceiver);
                isRegisteredReceiver = false;

            }

        }
    };

    public OTPFragment() {
        // Required empty public constructor
    }

    /**
     * Verifies the code for userId. When the status is not a failure, sign-up flows go to the
     * listener's startSignUpProcess. Login flows need userExists, allowLogin and a non-empty token
     * other than the text "null" before they store the token and show the password form. If
     * allowLogin is false, the limit dialog and a snackbar appear instead. If userExists is false
     * while allowLogin is true, nothing further happens.
     */
    private void authenticateOtp(String otp) {
        loginLoader.show();
        UserService authApi = new UserService();
        authApi.verifyOtp("", userId, otp, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                loginLoader.smoothToHide();
                enableDisableFields(true);
                // A status that contains "Fail" means the server rejected the code, so the error
                // goes on the code field and the fields stay enabled for another try.
                if (!response.optString("status").contains("Fail") && !response.optString("status").equalsIgnoreCase("MFailE")) {
                    if (!isForSignUp) {
                        if (response.optBoolean("userExists") && response.optString("token") != null
                                && !response.optString("token").equalsIgnoreCase("null")
                                && !response.optString("token").isEmpty() && response.optBoolean("allowLogin")) {
                            // Stores the token and marks the migration as pending with no password
                            // set yet. changePassword later records the password as set.
                            PublishSharedPrefs.getInstance(activity).setAccessToken(response.optString("token"));
                            PublishSharedPrefs.getInstance(activity).setUserMigration(true);
                            PublishSharedPrefs.getInstance(activity).setMigrationPasswordSet(false);
                            initPasswordFields();
                        } else if (!response.optBoolean("allowLogin")) {
                            // Passes "1", which makes showSessionExceedDialog pick the
                            // login_limit_desc message.
                            showSessionExceedDialog("1");
                            mListener.displayTopSnackBar("Session exceed");
                        }
                    } else {
                        mListener.startSignUpProcess(userId);
                    }
                } else {
                    mListener.displayTopSnackBar(getString(R.string.otp_error_msg));
                    otpEditText.setError(getString(R.string.otp_error_msg));
                }
            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {
                enableDisableFields(true);
                Utils.showErrorToast(activity, statusCode);
                loginLoader.smoothToHide();
            }
        });
    }

    /**
     * Sends confirmPass, which equals newPass once validateInputFields has passed. On success it
     * records the migration password as set in the library database and notifies the host. The
     * loader is hidden only on failure.
     */
    private void changePassword() {
        UserService authApi = new UserService();
        loginLoader.smoothToShow();
        authApi.updatePassword(confirmPass, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                Toast.makeText(activity, "Password changed successfully", Toast.LENGTH_SHORT).show();
                Mellevo.getInstance().getLibraryDb().setMigrationPasswordSet(true);
                mListener.passwordChangeSuccess();
            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {
                Utils.showErrorToast(activity, statusCode);
                loginLoader.hide();
            }
        });
    }

    /**
     * Toggles the resend link, the continue button and the code field together. It hides the
     * loader in both directions, so any loader shown before a disable call disappears.
     */
    private void enableDisableFields(boolean bool) {
        resendTxt.setEnabled(bool);
        continueBtn.setEnabled(bool);
        otpEditText.setEnabled(bool);
        loginLoader.hide();
    }

    /**
     * Binds the shared views and click handlers, then shows either the password form or the code
     * form. continueBtn is assigned after the resend listener is attached, but that listener only
     * reads it on a click.
     */
    private void init() {
        otpFieldholder = view.findViewById(R.id.otpFieldHolder);
        newPassHolder = view.findViewById(R.id.newPassHolder);
        resendMsgTxt = view.findViewById(R.id.resendMsgTxt);
        resendTxt = view.findViewById(R.id.resendTxt);
        loginLoader = view.findViewById(R.id.loginLoader);
        // Keeps both controls disabled until sendOtp's callback re-enables them through
        // enableDisableFields.
        resendTxt.setOnClickListener(v -> {
            resendTxt.setEnabled(false);
            continueBtn.setEnabled(false);
            sendOtp();
        });
        continueBtn = view.findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(v -> {
            enableDisableFields(false);
            // Requires exactly six characters. For example, "12345" re-enables the fields and
            // shows empty_otp_msg on the field.
            if (!otpEditText.getText().toString().isEmpty() && otpEditText.getText().length() == 6) {
                authenticateOtp(otpEditText.getText().toString());
            } else {
                enableDisableFields(true);
                otpEditText.requestFocus();
                otpEditText.setError(getString(R.string.empty_otp_msg));
            }
        });

        // imm stays null without an activity, which is why the focus listener checks it before
        // showing the keyboard.
        if (activity != null)
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (forcePasswordScreen) {
            initPasswordFields();
        } else {
            initOtpFields();
        }
    }

    /**
     * Starts SMS retrieval, reports screen 2 to the host and appends the user id to the prompt
     * text. For sign-up the code counts as already sent, so only the toast and timer run. For
     * login, sendOtp requests the code and also restarts the retriever.
     */
    private void initOtpFields() {
        requestReadSms();
        otpEditText = view.findViewById(R.id.otpEditText);
        mobileTxt = view.findViewById(R.id.mobileTxt);
        mListener.setCurrentScreen(2);
        mobileTxt.append(" " + userId + ".");
        // Gaining focus clears any earlier error so a stale message does not stay while the user
        // retypes.
        otpEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                otpEditText.setError(null);
                if (imm != null)
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        // Enter or D-pad center on the code field runs the same checks as tapping continue.
        otpEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                continueBtn.performClick();

                return true;
            }
            return false;
        });

        if (isForSignUp) {
            Toast.makeText(activity, finalOtpMessage, Toast.LENGTH_SHORT).show();
            startOTPTimer();
        } else {
            sendOtp();
        }

    }

    /**
     * Reports screen 3, binds the password views, cancels the resend countdown and hides every
     * code control in favour of newPassHolder. It is reached from init when forced, or after a
     * login code is verified.
     */
    private void initPasswordFields() {
        mListener.setCurrentScreen(3);
        passText = view.findViewById(R.id.newpassedittext);
        confirmPassText = view.findViewById(R.id.confirmpassedittext);
        passTextLayout = view.findViewById(R.id.newpasslayout);
        confirmPassTextLayout = view.findViewById(R.id.confirmpasslayout);
        saveBtn = view.findViewById(R.id.saveNewPassBtn);
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        saveBtn.setOnClickListener(v -> validateInputFields());
        confirmPassText.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                saveBtn.performClick();

                return true;
            }
            return false;
        });
        resendMsgTxt.setVisibility(View.GONE);
        resendTxt.setVisibility(View.GONE);
        otpFieldholder.setVisibility(View.GONE);
        continueBtn.setVisibility(View.GONE);
        newPassHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Packs the user id and sign-up flag into the arguments, so onCreate can restore them when the
     * system recreates the fragment.
     */
    public static OTPFragment newInstance(String userIdParam, Boolean isForSignUpParam) {
        OTPFragment fragment = new OTPFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userIdParam);
        args.putBoolean(ARG_PARAM2, isForSignUpParam);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The receiver is registered only in the success callback, so isRegisteredReceiver turns true
     * only when a later unregister is valid. The SEND permission limits the broadcast to senders
     * holding that permission.
     */
    private void requestReadSms() {
        // Starts the SMS retriever, which waits for one matching SMS message until timeout.
        // The matching SMS message is delivered via a broadcast intent.
        Task<Void> task = SmsRetriever.getClient(activity).startSmsRetriever();

        task.addOnSuccessListener((OnSuccessListener<Void>) aVoid -> {
            // Successfully started retriever, expect broadcast intent
            activity.registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"),
                    "com.google.android.gms.auth.api.phone.permission.SEND", null);
            isRegisteredReceiver = true;
        });

        task.addOnFailureListener(e -> {
            // Failed to start retriever
            Log.e(TAG, e.getMessage());
        });
    }

    private void sendOtp() {
        // Logs the user id and a non-fatal event to Crashlytics before each request, and the
        // callbacks log the outcome.
        FirebaseCrashlytics.getInstance().setUserId(userId);
        FirebaseCrashlytics.getInstance().log("OTP Fragment Send OTP");
        FirebaseCrashlytics.getInstance().recordException(new Exception());
        loginLoader.smoothToShow();
        UserService authApi = new UserService();
        resendMsgTxt.setVisibility(View.GONE);
        resendTxt.setVisibility(View.GONE);
        String mobile = "";
        String email = "";
        if (StringUtils.isNumeric(userId)) {
            mobile = userId;
        } else {
            email = userId;
        }
        // Drops any receiver left from an earlier send before the retriever starts again; the new
        // receiver is registered once that start succeeds.
        if (isRegisteredReceiver) {
            activity.unregisterReceiver(smsReceiver);
        }
        isRegisteredReceiver = false;
        String hashCode = "GVxHolP/AFd";
        requestReadSms();
        authApi.requestOtp(mobile, email, "", hashCode, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {

                FirebaseCrashlytics.getInstance().setUserId(userId);
                FirebaseCrashlytics.getInstance().setCustomKey("OTP API Success", "true");
                FirebaseCrashlytics.getInstance().setCustomKey("OTP API Response", response.toString());
                FirebaseCrashlytics.getInstance().log("OTP Fragment");
                FirebaseCrashlytics.getInstance().recordException(new Exception());

                // On success the countdown hides the resend link for 60 seconds, and the toast
                // tells the user where the code went.
                loginLoader.hide();
                enableDisableFields(true);
                startOTPTimer();
                Toast.makeText(activity, finalOtpMessage, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {

                FirebaseCrashlytics.getInstance().setUserId(userId);
                FirebaseCrashlytics.getInstance().setCustomKey("OTP API Success", "false");
                FirebaseCrashlytics.getInstance().setCustomKey("OTP API Response", String.valueOf(statusCode));
                FirebaseCrashlytics.getInstance().log("OTP Fragment");
                FirebaseCrashlytics.getInstance().recordException(new Exception());

                // On failure resend shows at once instead of after a countdown, and the receiver
                // is dropped because no code message is expected.
                loginLoader.hide();
                otpEditText.setEnabled(true);
                resendMsgTxt.setVisibility(View.VISIBLE);
                resendTxt.setVisibility(View.VISIBLE);
                enableDisableFields(true);
                Utils.showErrorToast(activity, statusCode);
                if (isRegisteredReceiver) {
                    activity.unregisterReceiver(smsReceiver);
                }
                isRegisteredReceiver = false;
            }
        });
    }

    /**
     * An empty limit, "null" or "0" selects the web message, and any other value, such as "1",
     * selects login_limit_desc. The button listeners are set after show() because getButton
     * returns the buttons only once the dialog is shown.
     */
    private void showSessionExceedDialog(String limit) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.login_limit_title);
        if (!limit.isEmpty() && !limit.equalsIgnoreCase("null") && !limit.equalsIgnoreCase("0")) {
            alertDialog.setMessage(R.string.login_limit_desc);
        } else {
            alertDialog.setMessage(R.string.login_limit_web_desc);
        }
        alertDialog.setPositiveButton("CONTACT US", null);
        alertDialog.setNegativeButton("CANCEL", null);
        AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.show();
        Button b1 = alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE);
        b1.setOnClickListener(view1 -> {
            openContact();
            alertDialog1.dismiss();
        });
        Button b2 = alertDialog1.getButton(DialogInterface.BUTTON_NEGATIVE);
        b2.setOnClickListener(view12 -> {
            alertDialog1.dismiss();
        });
    }

    /**
     * Counts down 60000 ms in 1000 ms ticks and keeps the resend link hidden until onFinish.
     */
    private void startOTPTimer() {
        resendMsgTxt.setVisibility(View.VISIBLE);
        otpEditText.requestFocus();
        resendTxt.setVisibility(View.GONE);
        otpTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;
                //Convert milliseconds into minutes and seconds
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                resendMsgTxt.setText("Resend code in " + hms);
            }

            // Shows and enables the resend link, which stays hidden from startOTPTimer or sendOtp
            // until this point.
            public void onFinish() {
                resendMsgTxt.setText(getString(R.string.resend_otp_msg));
                resendTxt.setVisibility(View.VISIBLE);
                resendTxt.setEnabled(true);
            }
        }.start();
    }

    /**
     * Clears both errors first so old messages go away, then checks length and spaces for each
     * field in order, showing only the first failing rule. The match check runs only after both
     * fields pass, and only a full pass calls changePassword.
     */
    private void validateInputFields() {
        passTextLayout.setError("");
        confirmPassTextLayout.setError("");
        newPass = passText.getText().toString();
        confirmPass = confirmPassText.getText().toString();

        if (!PasswordValidator.isValidLength(newPass)) {
            passTextLayout.setError("Password should be minimum 6 to max 20 characters");
        } else if (PasswordValidator.containsSpace(newPass)) {
            passTextLayout.setError("Password should not contain space");
        } else if (!PasswordValidator.isValidLength(confirmPass)) {
            confirmPassTextLayout.setError("Password should be minimum 6 to max 20 characters");
        } else if (PasswordValidator.containsSpace(confirmPass)) {
            confirmPassTextLayout.setError("Password should not contain space");
        } else if (!newPass.equals(confirmPass))
            confirmPassTextLayout.setError(getResources().getString(R.string.change_pass_no_match));
        else {
            changePassword();
        }
    }

    /**
     * The host must implement the listener, or a RuntimeException is thrown. The context is also
     * cast to NewLoginActivity, so any other host fails that cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        activity = (NewLoginActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, userId, isForSignUp and the toast message keep their defaults.
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_PARAM1);
            finalOtpMessage = StringUtils.isNumeric(userId) ? "The OTP has been sent to given mobile number." : "The OTP has been sent to given email.";
            isForSignUp = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    /**
     * init runs on each view creation and needs mListener and the arguments, which onAttach and
     * onCreate have already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_otp, container, false);
        init();
        return view;
    }

    /**
     * Cancels the countdown and unregisters the receiver if it is still registered, so neither
     * calls back into a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        if (isRegisteredReceiver) {
            activity.unregisterReceiver(smsReceiver);
        }
    }

    /**
     * The send_mail_intent flag picks an email chooser; otherwise a dialer opens, with "tel:"
     * added when the contact string lacks it, so "12345" becomes "tel:12345".
     */
    protected void openContact() {
        if (getResources().getBoolean(R.bool.send_mail_intent)) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.contact), null));
            startActivity(Intent.createChooser(mailIntent, "Send email..."));
        } else {
            Intent callIntent;
            if (getResources().getString(R.string.contact).contains("tel:"))
                callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getResources().getString(R.string.contact)));
            else
                callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.contact)));

            startActivity(callIntent);
        }
    }

    /**
     * Takes effect only if called before the view is created, since init reads the flag once.
     */
    public void showForcePasswordChange(boolean show) {
        forcePasswordScreen = show;
    }

    /**
     * Callbacks the host must provide; setCurrentScreen gets 2 for the code form and 3 for the
     * password form.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void setCurrentScreen(int screenPosition);

        void displayTopSnackBar(String message);

        void passwordChangeSuccess();

        void startSignUpProcess(String userId);

    }
}
