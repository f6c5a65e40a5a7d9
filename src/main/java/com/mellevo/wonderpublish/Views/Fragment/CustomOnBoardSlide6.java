/*
 * An onboarding slide with one button that asks for storage read and write permissions at runtime.
 * The button is hidden if read access is already granted when the view is made, or once the
 * request's result comes back granted. Moving on is never blocked.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import agency.tango.materialintroscreen.SlideFragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mellevo.winners.R;

/**
 * Last onboarding slide, added on Android 6.0 and above where storage access is a runtime
 * permission: it asks for it. The user can move on either way; the welcome screen asks again when
 * it is needed.
 */
public class CustomOnBoardSlide6 extends SlideFragment {
    /**
     * Marks this slide's own permission request, so its result can be told apart; results with
     * other codes go to the superclass.
     */
    private static final int STORAGE_REQUEST_CODE = 6;
    private TextView grantPermBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_onboard_slide6, container, false);
        grantPermBtn = view.findViewById(R.id.grantPermBtn);
        grantPermBtn.setOnClickListener(v -> requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE));
        // Checked only when the view is made, and only for read access; afterwards only a granted
        // result of this slide's request hides the button.
        grantPermBtn.setVisibility(isStorageGranted() ? View.GONE : View.VISIBLE);
        return view;
    }

    private boolean isStorageGranted() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_REQUEST_CODE) {
            // Only the first result decides, which is READ_EXTERNAL_STORAGE by the order of the
            // request; an empty array, as after a cancelled request, leaves the button shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantPermBtn.setVisibility(View.GONE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean canMoveFurther() {
        // Always true, so the user can leave the slide whether or not permission was given.
        return true;
    }

    @Override
    public int backgroundColor() {
        return R.color.onboard_page6_2_back;
    }

    @Override
    public int buttonsColor() {
        return R.color.onboard_page_indicator;
    }
}
