/*
 * Asks for read and write external storage on an onboarding slide and reports the outcome to the
 * host. The request starts on the first onResume, from init when forceAskPermission(true) was
 * called before the view was built, and from the retry button. onRequestPermissionsResult sorts
 * the answer into granted, cancelled, denied but askable again, and denied for good. It stores a
 * flag in PublishSharedPrefs for the granted and denied-for-good cases and toggles the host's
 * loader.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;

public class NewOnBoardSlide2 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    /**
     * Matches the request to its result; results with any other code go to the superclass.
     */
    private static int STORAGE_REQUEST_CODE = 2;
    private boolean forceRequestPermission = false;
    private TextView askPermAgainBtn, permissionDescTxt;
    /**
     * Instance field, so the automatic request runs once per fragment object, and the onResume
     * that follows the system permission dialog does not ask again.
     */
    private boolean isFirstTime = true;

    public NewOnBoardSlide2() {
        // Required empty public constructor
    }

    public static NewOnBoardSlide2 newInstance(String param1, String param2) {
        NewOnBoardSlide2 fragment = new NewOnBoardSlide2();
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
        View view = inflater.inflate(R.layout.fragment_new_on_board_slide2, container, false);
        init(view);
        return view;
    }

    private void init(View view){
        askPermAgainBtn = view.findViewById(R.id.ask_again_perm_btn);
        permissionDescTxt = view.findViewById(R.id.perm_desc_txt);

        askPermAgainBtn.setOnClickListener(v -> {
            askPermAgainBtn.setVisibility(View.GONE);
            // The loader is shown before each request and hidden in every non-granted outcome of
            // onRequestPermissionsResult.
            mListener.toggleLoader(true);
            requestPermission();
        });

        // The retry button starts hidden and appears only after a cancelled or denied request.
        askPermAgainBtn.setVisibility(View.GONE);
        // forceRequestPermission is read only here, so forceAskPermission has an effect only if it
        // is called before onCreateView.
        if (forceRequestPermission)
            requestPermission();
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
    public void onResume() {
        super.onResume();

        if (isFirstTime){
            // mListener is set in onAttach, which precedes onResume, so it is non-null here.
            mListener.toggleLoader(true);
            requestPermission();
            isFirstTime = false;
        }

    }

    public void forceAskPermission(boolean isForceAsk) {
        forceRequestPermission = isForceAsk;
    }

    private void requestPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // READ is requested first and WRITE second, which is why the result handler reads
            // grantResults[0] as READ.
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permission, STORAGE_REQUEST_CODE);
        } else {
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permission, STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == STORAGE_REQUEST_CODE) {
            PublishSharedPrefs publishSharedPrefs = PublishSharedPrefs.getInstance(getContext());
            // Only the first result, READ, is checked. An empty array means the request was
            // cancelled, and only the retry button is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // false marks the permission as not permanently denied, the opposite of the flag
                // stored in the last branch.
                publishSharedPrefs.setUserPermStatus(false);
                mListener.permissionGranted();
            } else if (grantResults.length == 0) {
                askPermAgainBtn.setVisibility(View.VISIBLE);
                mListener.toggleLoader(false);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                askPermAgainBtn.setVisibility(View.VISIBLE);
                permissionDescTxt.setText(getString(R.string.grantpermdesconboardtext));
                permissionDescTxt.setTextColor(Color.RED);
                mListener.toggleLoader(false);
            }else{
                publishSharedPrefs.setUserPermStatus(true);
                mListener.permissionPermDenied();
                mListener.toggleLoader(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void toggleLoader(boolean isOn);

        void permissionGranted();

        void permissionPermDenied();
    }
}
