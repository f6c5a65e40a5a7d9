/*
 * Supplies the fifth onboarding page to the material intro screen library as one fixed layout plus
 * a background color and an indicator color.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;

public class CustomOnBoardSlide5 extends SlideFragment {
    private PublishSharedPrefs sharedPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPrefs = PublishSharedPrefs.getInstance(getActivity());
        // All branches inflate the same layout whatever the language preference is; the preference
        // must not be null, because equalsIgnoreCase is called on it.
        if (sharedPrefs.getUserLangPref().equalsIgnoreCase("en")){
            final View view = inflater.inflate(R.layout.fragment_onboard_slide5, container, false);
            return view;
        }else if (sharedPrefs.getUserLangPref().equalsIgnoreCase("hi")){
            final View view = inflater.inflate(R.layout.fragment_onboard_slide5, container, false);
            return view;
        } else {
            final View view = inflater.inflate(R.layout.fragment_onboard_slide5, container, false);
            return view;
        }
    }

    @Override
    public boolean canMoveFurther() {
        // Always true, so leaving this page is never blocked.
        return true;
    }

    @Override
    public int backgroundColor() {
        // Resource id of this page's background; buttonsColor returns the same indicator color
        // resource as the other slides.
        return R.color.onboard_page5_2_back;
    }

    @Override
    public int buttonsColor() {
        return R.color.onboard_page_indicator;
    }

}
