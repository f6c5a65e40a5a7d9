/*
 * Shows the signed-in user's picture, name, e-mail and mobile from the app's shared preferences.
 * When the stored access token is "nil", it shows a guest view with a login button instead.
 * setupProfileFields redraws everything from preferences; it runs when the view is made, on every
 * resume, and after a RESULT_OK activity result. The host may also call it at any time, and it
 * does nothing while no view exists. The edit screen is started from the activity with request
 * code 22, so the activity receives that result first and has to pass it here.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.Glide;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.EditUserProfileActivity;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.WonderPublishApplication;

/**
 * The home screen's profile page: the signed-in user's picture, name, e-mail and mobile, with a
 * button to edit them; a signed-out user gets a login button instead. The host calls
 * setupProfileFields when the login state may have changed, and passes on the result of the edit
 * screen (request 22), after which the fields are shown again.
 */
public class ProfileFragment extends Fragment {

    /**
     * Package-private so the host can match the result it forwards.
     */
    static final int EDIT_PROFILE_REQUEST = 22;

    private ImageView profileImg;
    private TextView nameTxt, emailTxt, mobileTxt;
    private Button editProfileBtn, loginBtn;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        profileImg = view.findViewById(R.id.profileImg);
        nameTxt = view.findViewById(R.id.profileNameTxt);
        emailTxt = view.findViewById(R.id.profileEmailTxt);
        mobileTxt = view.findViewById(R.id.profileMobileTxt);
        editProfileBtn = view.findViewById(R.id.profileEditBtn);
        loginBtn = view.findViewById(R.id.profileLoginBtn);
        // Started on the activity rather than the fragment, so the result lands in the activity's
        // onActivityResult.
        editProfileBtn.setOnClickListener(v -> requireActivity().startActivityForResult(
                new Intent(getActivity(), EditUserProfileActivity.class), EDIT_PROFILE_REQUEST));
        // Started without a result; onResume redraws the fields once the login screen closes.
        loginBtn.setOnClickListener(v -> startActivity(new Intent(getActivity(), NewLoginActivity.class)));
        setupProfileFields();
        return view;
    }

    public void setupProfileFields() {
        // nameTxt is null before onCreateView and getContext is null once detached; either way the
        // call returns without touching views.
        if (nameTxt == null || getContext() == null) {
            return;
        }
        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        // The literal "nil", compared ignoring case, marks a signed-out user; any other token
        // counts as signed in.
        boolean loggedIn = !prefs.getAccessToken().equalsIgnoreCase("nil");
        if (loggedIn) {
            nameTxt.setText(prefs.getUserName());
            emailTxt.setText(prefs.getUserEmail());
            mobileTxt.setText(prefs.getUserMobile());
            emailTxt.setVisibility(View.VISIBLE);
            mobileTxt.setVisibility(View.VISIBLE);
            editProfileBtn.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.GONE);
            // Glide is tied to this fragment's lifecycle; the disabled-account icon shows while
            // loading and when the load fails.
            Glide.with(this).load(prefs.getUserImage()).placeholder(R.drawable.ic_user_account_disabled)
                    .error(R.drawable.ic_user_account_disabled).into(profileImg);
        } else {
            // The e-mail and mobile texts keep their old values but are hidden, and the picture is
            // reset to the default icon.
            nameTxt.setText("Guest");
            emailTxt.setVisibility(View.GONE);
            mobileTxt.setVisibility(View.GONE);
            editProfileBtn.setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            profileImg.setImageResource(R.drawable.ic_user_account_disabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on resume picks up a login or a profile edit finished in another screen.
        setupProfileFields();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK forwarded here redraws; a cancelled
        // edit leaves the fields as they were.
        if (resultCode == Activity.RESULT_OK) {
            setupProfileFields();
        }
    }
}
