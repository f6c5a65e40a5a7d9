package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.BookSection;
import com.android.wslibrary.models.TestGenSelection;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.TestGeneratorChapterAdapter;

import java.util.ArrayList;
import java.util.List;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * The chapter step of the test generator, between the book step and the test type step. The
 * chapters of the chosen books come in through onTestGenertorResponse, one section per book.
 * mParam1 is the selection mode, as in the book step: "single chapter" shows radio buttons, any
 * other mode check boxes. The picked chapter ids are kept in the static selectedItems, which the
 * adapter fills; Next stores them in TestGenSelection and hands them to the host.
 */
public class TestGenChapterFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Chapter ids picked so far, in picking order; static so the adapter's rows can add and remove
     * them.
     */
    public static List<String> selectedItems = new ArrayList<>();
    /**
     * Next is greyed while nothing is picked; the adapter recolours it as rows are picked.
     */
    public static TextView testGenNext;
    private String mParam1;
    private String mParam2;
    private ImageView testGenBack;
    private AVLoadingIndicatorView testGenChaptersLoader;
    private RecyclerView testChaptersRecyclerView;
    private TestGeneratorChapterAdapter chapterAdapter;
    private OnFragmentInteractionListener mListener;
    private WAHomeScreenActivity mainActivityListener;
    private Context mContext;

    public TestGenChapterFragment() {
    }

    public static TestGenChapterFragment newInstance(String param1, String param2) {
        TestGenChapterFragment fragment = new TestGenChapterFragment();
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
        testChaptersRecyclerView = view.findViewById(R.id.testgenchapterlist);
        testChaptersRecyclerView.setLayoutManager(new StickyHeaderLayoutManager());
        testGenBack = view.findViewById(R.id.testgenchaptersback);
        testGenNext = view.findViewById(R.id.testgenchaptersnext);
        testGenChaptersLoader = view.findViewById(R.id.testgenchaptersloader);
        selectedItems = new ArrayList<>();
        chapterAdapter = new TestGeneratorChapterAdapter(mContext, mParam1 != null ? mParam1 : "");
        testGenBack.setOnClickListener(this);
        testGenNext.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test_gen_chapter_fragment, container, false);
        mContext = getContext();
        init(view);
        try {
            TabLayout navig = view.findViewById(R.id.bottom_navigation_tabLayout);
            new BottomNavigation(mContext, getActivity(), navig);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        mainActivityListener = (WAHomeScreenActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the chapters of the chosen books, one section per book. A new list drops the chapters
     * picked from the previous one. A response after onDetach, or before the view exists, is
     * ignored.
     */
    public void onTestGenertorResponse(List<BookSection> bookList) {
        if (bookList != null && mListener != null && chapterAdapter != null) {
            selectedItems.clear();
            chapterAdapter.setBooks(bookList);
            testChaptersRecyclerView.setAdapter(chapterAdapter);
            testGenNext.setTextColor(getResources().getColor(R.color.text));
            testGenChaptersLoader.smoothToHide();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.testgenchaptersback:
                mainActivityListener.onBottomSheetBack();
                break;

            case R.id.testgenchaptersnext:
                // A copy is handed on, so later picks on this page do not change the chapters the
                // following steps ask for until Next is tapped again.
                List<String> chapterIds = new ArrayList<>(selectedItems);
                TestGenSelection.setChapterIds(chapterIds);
                mainActivityListener.onBottomSheetNext(chapterIds, "testgenchapters");
                break;
        }
    }

    /**
     * Implemented by the activity that hosts the generator's bottom sheet; it loads the chapters of
     * the chosen books when the book step's Next is tapped and hands them to onTestGenertorResponse.
     */
    public interface OnFragmentInteractionListener {
        void onChapterListRequest();
    }
}
