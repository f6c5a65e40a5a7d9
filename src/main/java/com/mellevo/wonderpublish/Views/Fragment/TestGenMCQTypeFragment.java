package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.TestGenSection;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.TestGenMCQTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * Shows the question types for the chapters already chosen, then appends the difficulty levels for
 * a picked type to the same list. Most of its state is static so the adapter can call getMCQLevel.
 * That means only one instance can work at a time, and the static fields keep references to the
 * views until onDestroyView.
 */
public class TestGenMCQTypeFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "TestGenMCQTypeFragment";
    TestGenMCQTypeAdapter chapterAdapter;
    public static String selectedType;
    public static List selectedChaps;
    public static String numQuesTest;
    private String mParam1;
    private String mParam2;
    private Context mContext;
    private ImageView testgenMCQback;
    public static TextView testgenMCQnext;
    private static AVLoadingIndicatorView testGenTypeLoader;
    private WAHomeScreenActivity mainActivityListener;
    private static OnFragmentInteractionListener mListener;
    private StickyHeaderLayoutManager mLayoutManager;
    private RecyclerView mcqRecyclerView;
    private static List<TestGenSection> mcqTypeList;
    private static int mcqTypeCount;

    public TestGenMCQTypeFragment() {
    }

    public static TestGenMCQTypeFragment newInstance(String param1, String param2) {
        TestGenMCQTypeFragment fragment = new TestGenMCQTypeFragment();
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

    private void init(View view) {
        mcqRecyclerView = view.findViewById(R.id.testgenMCQlist);

        testgenMCQback = view.findViewById(R.id.testgenMCQback);
        testgenMCQnext = view.findViewById(R.id.testgenMCQnext);
        testGenTypeLoader = view.findViewById(R.id.testgenMCQloader);
        mLayoutManager = new StickyHeaderLayoutManager();
        mcqRecyclerView.setLayoutManager(mLayoutManager);

        testGenTypeLoader.show();

        chapterAdapter = new TestGenMCQTypeAdapter(getContext());


        testgenMCQback.setOnClickListener(this);
        testgenMCQnext.setOnClickListener(this);
    }

    private void loadMCQType(List<TestGenSection> mcqType) {

        mcqTypeList = new ArrayList<>();
        // The new ArrayList is thrown away at once. mcqTypeList now is the caller's list, so
        // loadMCQLevel changes that list too.
        mcqTypeList = mcqType;
        mcqTypeCount = mcqTypeList.size();
        chapterAdapter.setData(mcqTypeList, "type");
        mcqRecyclerView.setAdapter(chapterAdapter);
        testGenTypeLoader.smoothToHide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.test_gen_mcq_type_fragment, container, false);
        mContext = getContext();
        init(view);
        try {
            TabLayout navig = view.findViewById(R.id.bottom_navigation_tabLayout);
            BottomNavigation bottomNavigation = new BottomNavigation(mContext, getActivity(), navig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        testgenMCQnext = null;
        testGenTypeLoader = null;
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
        mainActivityListener = (WAHomeScreenActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.testgenMCQback:
                mainActivityListener.onBottomSheetBack();
                break;

            case R.id.testgenMCQnext:
                // Passes null because the selection lives in the static fields selectedType and
                // selectedChaps, not in the argument.
                mainActivityListener.onBottomSheetNext(null,"testgentypes");
                break;
        }
    }

    /**
     * Called from outside with no instance. It needs an attached host (mListener), or it throws
     * NullPointerException; the loader is shown only while the view exists. selectedChaps must
     * already be set by onTestGenertorResponse.
     */
    public static void getMCQLevel(String type) {
        if (testGenTypeLoader != null) testGenTypeLoader.smoothToShow();
        selectedType = type;
        mListener.onTestGenQuesLevelRequest(selectedChaps, selectedType);
    }

    public static void hideMCQLevel() {

    }

    public void onTestGenertorResponse(List chapList) {
        // The loader is shown until a type response arrives and loadMCQType hides it.
        testGenTypeLoader.show();
        selectedChaps = chapList;
    }

    public void onTestGenQuizTypeResponse(List<TestGenSection> response, String type) {
        // Any type other than "type" is treated as a level response.
        if (type.equalsIgnoreCase("type")) {
            loadMCQType(response);
        } else loadMCQLevel(response);

    }

    /**
     * Appends the levels under the types already shown and does not replace them. It needs
     * loadMCQType to have run first, or mcqTypeList is null. Levels from an earlier level request
     * are removed first.
     */
    public void loadMCQLevel(List<TestGenSection> response) {
        mcqTypeList.subList(mcqTypeCount, mcqTypeList.size()).clear();
        for (TestGenSection mcq : response
        ) {
            mcqTypeList.add(mcq);
        }
        chapterAdapter.setData(mcqTypeList, "level");
        chapterAdapter.notifyDataSetChanged();
        testGenTypeLoader.smoothToHide();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onTestGenQuesTypeRequest(List chapterId);

        void onTestGenQuesLevelRequest(List chapterId, String type);

        void onTestGenFragmentInteraction(Uri uri);
    }

}
