/*
 * Lets the user pick a light or dark theme on an onboarding slide. The dark button slides a
 * cut-out view in over the sun view, runs both views' TransitionDrawable backgrounds forward,
 * turns the container black and highlights itself. The light button slides the cut-out back out,
 * reverses the transitions only if dark was chosen, turns the container white and highlights
 * itself. darkSelected carries that choice between the two handlers, and the arrow button only
 * tells the host through themeSelected.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellevo.winners.R;

public class NewOnBoardSlide1 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private static int STORAGE_REQUEST_CODE = 2;
    private boolean forceRequestPermission = false;
    private RelativeLayout allLayoutContainer;
    private View cutOutView, sunView;
    private TextView lightBtn, darkBtn, askPermAgainBtn, permissionDescTxt;
    private ImageView nextBtn;
    /**
     * True after a dark click and false after a light click; it guards reverseTransition so the
     * backgrounds are reversed only after they were run forward.
     */
    private boolean darkSelected = false;


    public NewOnBoardSlide1() {
        // Required empty public constructor
    }

    public static NewOnBoardSlide1 newInstance(String param1, String param2) {
        NewOnBoardSlide1 fragment = new NewOnBoardSlide1();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_on_board_slide1, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        lightBtn = view.findViewById(R.id.light_mode_btn);
        darkBtn = view.findViewById(R.id.dark_mode_btn);
        allLayoutContainer = view.findViewById(R.id.all_layout_container);
        sunView = view.findViewById(R.id.sun_view);
        cutOutView = view.findViewById(R.id.cut_out_view);
        nextBtn = view.findViewById(R.id.next_btn);

        // Reports only that a choice was made; the chosen theme itself is not passed to the host.
        nextBtn.setOnClickListener(v -> mListener.themeSelected());

        darkBtn.setOnClickListener(v -> {
            cutOutView.setVisibility(View.VISIBLE);
            // Moves from 200 px right and 200 px up back to the view's own place, so the cut-out
            // enters from the upper right; fillAfter keeps it at the end position.
            Animation translateAnimation = new TranslateAnimation(200, 0, -200, 0);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            cutOutView.startAnimation(translateAnimation);
            ((TransitionDrawable) sunView.getBackground()).startTransition(300);
            ((TransitionDrawable) cutOutView.getBackground()).startTransition(300);
            darkSelected = true;
            allLayoutContainer.setBackgroundColor(getResources().getColor(R.color.black));
            lightBtn.setBackground(null);
            darkBtn.setBackground(getResources().getDrawable(R.drawable.button_background_accent_rounded));
        });

        lightBtn.setOnClickListener(v -> {
            // Mirrors the dark animation, from the resting place out to 200 px right and up, held
            // there by fillAfter, which moves the cut-out away without changing its visibility.
            Animation translateAnimation = new TranslateAnimation(0, 200, 0, -200);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            cutOutView.startAnimation(translateAnimation);
            if (darkSelected) {
                ((TransitionDrawable) sunView.getBackground()).reverseTransition(300);
                ((TransitionDrawable) cutOutView.getBackground()).reverseTransition(300);
            }
            darkSelected = false;
            allLayoutContainer.setBackgroundColor(getResources().getColor(R.color.white));
            darkBtn.setBackground(null);
            lightBtn.setBackground(getResources().getDrawable(R.drawable.button_background_accent_rounded));
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that shows this slide must implement the listener, or attaching throws.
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
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void forceAskPermission(boolean isForceAsk) {
        forceRequestPermission = isForceAsk;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void toggleLoader(boolean isOn);

        void themeSelected();
    }
}
