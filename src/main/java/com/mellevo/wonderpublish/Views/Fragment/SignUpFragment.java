/*
 * Collects a name, mobile, email and password for a new account whose username is the identifier
 * passed to newInstance, checks them field by field, and posts them through UserService.register.
 * The identifier arrives in the fragment arguments, is read in onCreate and locks the matching
 * input in onCreateView. A tap on the button runs validateAndRegister, which calls register only
 * once every check passes. register disables the button while the request runs and, on success,
 * passes the identifier and password to the host activity, which is held from onAttach to
 * onDetach.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up step of the login screen, shown after a new user's mobile number or email was confirmed
 * with an OTP. It creates the account with the name, mobile, email and password typed here and
 * hands the new credentials back to the host, which logs in with them.
 */
public class SignUpFragment extends Fragment {
    /**
     * Bundle key for the identifier; newInstance writes it and onCreate reads it back, so the
     * value comes back with the arguments when the fragment is re-created.
     */
    private static final String ARG_USER_ID = "userId";
    private String userId;
    private OnFragmentInteractionListener mListener;
    private TextInputEditText nameEditText, mobileEditText, emailEditText, passEditText;
    private TextInputLayout nameLayout, mobileLayout, emailLayout, passLayout;
    private Button signUpBtn;
    private AVLoadingIndicatorView signUpLoader;

    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * userId is the confirmed mobile number or email; it becomes the account's username.
     */
    public static SignUpFragment newInstance(String userId) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // userId stays null when no arguments were set; then neither input is filled or
            // locked.
            userId = getArguments().getString(ARG_USER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        nameEditText = view.findViewById(R.id.signUpNameEditText);
        mobileEditText = view.findViewById(R.id.signUpMobileEditText);
        emailEditText = view.findViewById(R.id.signUpEmailEditText);
        passEditText = view.findViewById(R.id.signUpPassEditText);
        nameLayout = view.findViewById(R.id.signUpNameLayout);
        mobileLayout = view.findViewById(R.id.signUpMobileLayout);
        emailLayout = view.findViewById(R.id.signUpEmailLayout);
        passLayout = view.findViewById(R.id.signUpPassLayout);
        signUpBtn = view.findViewById(R.id.signUpBtn);
        signUpLoader = view.findViewById(R.id.signUpLoader);

        // The confirmed identifier is filled in and kept as it is.
        if (userId != null && StringUtils.isNumeric(userId)) {
            mobileEditText.setText(userId);
            mobileEditText.setEnabled(false);
        } else if (userId != null) {
            emailEditText.setText(userId);
            emailEditText.setEnabled(false);
        }
        signUpBtn.setOnClickListener(v -> validateAndRegister());
        // mListener is already set here because onAttach runs before onCreateView.
        mListener.setCurrentScreen(NewLoginActivity.SCREEN_SIGN_UP);
        return view;
    }

    /**
     * Errors are cleared first so a field fixed since the last tap loses its old message. The
     * checks then run in field order and stop at the first failure, so at most one error shows at
     * a time. Email may be left empty, but mobile must always pass isValidMobile. The password is
     * not trimmed, so a space typed at either end still reaches containsSpace.
     */
    private void validateAndRegister() {
        nameLayout.setError("");
        mobileLayout.setError("");
        emailLayout.setError("");
        passLayout.setError("");
        String name = nameEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        String password = passEditText.getText().toString();

        if (name.isEmpty()) {
            nameLayout.setError("This field cannot be empty.");
        } else if (!PasswordValidator.isValidMobile(mobile)) {
            mobileLayout.setError("Please Enter valid mobile number");
        } else if (!email.isEmpty() && !PasswordValidator.isValidEmail(email)) {
            emailLayout.setError("Please Enter valid email id");
        } else if (!PasswordValidator.isValidLength(password)) {
            passLayout.setError("Password should be minimum 6 to max 20 characters");
        } else if (PasswordValidator.containsSpace(password)) {
            passLayout.setError("Password should not contain space");
        } else {
            register(name, mobile, email, password);
        }
    }

    /**
     * The username is userId, not the typed mobile or email, so the account is named after the
     * identifier confirmed earlier.
     */
    private void register(String name, String mobile, String email, String password) {
        JSONObject user = new JSONObject();
        try {
            user.put("name", name);
            user.put("username", userId);
            user.put("password", password);
            user.put("mobile", mobile);
            user.put("email", email);
        } catch (JSONException e) {
            // A JSON failure returns before the button is disabled, so the form stays usable and
            // no request is sent.
            mListener.displayTopSnackBar("Something went wrong. Please try again !!!");
            return;
        }
        // Disabling the button while the request runs keeps a second tap from sending a second
        // registration; both callbacks enable it again.
        signUpBtn.setEnabled(false);
        signUpLoader.smoothToShow();
        new UserService().register(user, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                signUpLoader.smoothToHide();
                signUpBtn.setEnabled(true);
                if (mListener != null) {
                    // The first argument is userId even though the parameter is named mobile, so
                    // it may be an email; the host gets the typed password to log in with.
                    mListener.signUpCompleted(userId, password);
                }
            }

            @Override
            public void onWSResultFailed(String error, int statusCode) {
                signUpLoader.smoothToHide();
                signUpBtn.setEnabled(true);
                // No activity means the fragment was detached before the answer came, so there is
                // nowhere to show the toast.
                if (getActivity() != null) {
                    Utils.showErrorToast(getActivity(), statusCode);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at once rather than at the first
        // callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late success callback, which checks for null, does not reach a detached
        // host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void setCurrentScreen(int screen);

        void displayTopSnackBar(String message);

        void signUpCompleted(String mobile, String pass);
    }
}
