/*
 * Start page of the test generator: two tappable layouts, each of which forwards one call to the
 * host activity. The host must implement OnFragmentInteractionListener or onAttach throws. The
 * host reference lives only between onAttach and onDetach, so onClick drops taps outside that
 * span.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mellevo.winners.R;

/**
 * The test generator's start page: a test from one chapter or from several chapters. Each choice
 * asks the host to open the generator in that mode; the host checks sign-in and network first.
 */
public class TestGeneratorFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; only onClick reads it.
     */
    private OnFragmentInteractionListener mListener;

    public TestGeneratorFragment() {
        // Required empty public constructor
    }

    public static TestGeneratorFragment newInstance(String param1, String param2) {
        TestGeneratorFragment fragment = new TestGeneratorFragment();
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
        View view = inflater.inflate(R.layout.test_generator_fragment, container, false);
        // Both layouts send their clicks to this fragment's onClick, which tells them apart by
        // view id.
        view.findViewById(R.id.singleChapterTestLayout).setOnClickListener(this);
        view.findViewById(R.id.multipleChaptersTestLayout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onClick(View view) {
        // A click arriving after onDetach has no host to tell, so it is dropped.
        if (mListener == null) {
            return;
        }
        // Clicks from any other view match no case and do nothing.
        switch (view.getId()) {
            case R.id.singleChapterTestLayout:
                mListener.onStartSingleChapterTestGen();
                break;

            case R.id.multipleChaptersTestLayout:
                mListener.onStartMultipleChaptersTestGen();
                break;
        }
    }

    /**
     * Implemented by the activity that hosts the generator.
     */
    public interface OnFragmentInteractionListener {
        void onStartSingleChapterTestGen();

        void onStartMultipleChaptersTestGen();
    }
}
