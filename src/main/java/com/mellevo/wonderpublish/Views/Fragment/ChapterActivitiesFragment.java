package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.models.ChapterElementsModel;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Adapters.BookChapterTestAdapter;

import java.util.List;

/**
 * Lists one chapter's activity items. The view fields belong to each instance, so init() sets
 * them for that instance only.
 */
public class ChapterActivitiesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String usedResStr;
    private RecyclerView mActivityRecyclerView;
    private TextView mSelectedChapterName;
    private RecyclerView.LayoutManager mLayoutManager;
    private static Boolean mContextValue;
    private Context mContext;
    private static final String TAG = "ActivityFrag";

    private OnFragmentInteractionListener mListener;
    private BookChapterTestAdapter mAdapter;
    private CustomSnackBar customSnackBar;
    private List<String> mActivityResIds;
    private List<ChapterElementsModel> chapterElementsModelList;
    private boolean isTest;
    private List<String> quizIds;
    /** The chapter name of the last request, kept for a view made after it. */
    private String requestedName;

    public ChapterActivitiesFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onCreateView, so the views and layout manager belong to this instance's
     * inflated layout. The layout manager is attached only in onActivityRequest.
     */
    private void init(View v) {
        mContext = getActivity();
        mSelectedChapterName = v.findViewById(R.id.bookchaptername);
        mSelectedChapterName.setVisibility(View.GONE);

        mActivityRecyclerView = v.findViewById(R.id.chapteractivitylist);
        mLayoutManager = new LinearLayoutManager(mContext);
        mActivityRecyclerView.setHasFixedSize(true);
    }

//  @param param1 used resources string

    public static ChapterActivitiesFragment newInstance(String param1, Boolean param2) {
        ChapterActivitiesFragment fragment = new ChapterActivitiesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    /**
     * The quiz ids and the name are stored before the attach check; a request that comes before the
     * view exists is drawn from onViewCreated. Only name and the list from setupResIds reach the adapter;
     * crnNo, sectionIds, chapId and bookType are not used.
     */
    public void onActivityRequest(List<String> crnNo, List<String> sectionIds, List<String> quizId, String chapId,
                                  int bookType, String name) {
        quizIds = quizId;
        requestedName = name;
        if (getActivity() == null || !isAdded() || mActivityRecyclerView == null) {
            return;
        }
        // With the show_only_all_tab flag set, this list is never filled.
        if (getResources().getBoolean(R.bool.show_only_all_tab)){
            return;
        }
        mSelectedChapterName.setText(name);
        mActivityRecyclerView.setLayoutManager(mLayoutManager);
        // chapterElementsModelList must already be set by setupResIds, or the adapter gets null.
        mAdapter = new BookChapterTestAdapter(mContext, chapterElementsModelList, mContextValue, usedResStr, this);
        mActivityRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        startTestSeriesCheck();

    }

    // Currently does nothing.
    private void startTestSeriesCheck() {
    }

    /**
     * position indexes chapterElementsModelList. Both branches make the same call, so the test
     * start date does not change what is shared.
     */
    public void onShareItemClicked(int position){
        if (mListener != null){
            if (chapterElementsModelList.get(position).getTestStartDate() == null || chapterElementsModelList.get(position).getTestStartDate().isEmpty() || chapterElementsModelList.get(position).getTestStartDate().equals("null")){
                mListener.shareResource(chapterElementsModelList.get(position).getBookId(), chapterElementsModelList.get(position).getTopicId(), "", chapterElementsModelList.get(position).getId(), "", "Multiple Choice Questions", "");
            } else{
                mListener.shareResource(chapterElementsModelList.get(position).getBookId(), chapterElementsModelList.get(position).getTopicId(), "", chapterElementsModelList.get(position).getId(), "", "Multiple Choice Questions", "");
            }
        }
    }

    /**
     * The host activity must implement the listener. Any other host fails at attach time.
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
    }

    /**
     * Without arguments, usedResStr keeps the value another instance left in the static field, and
     * may stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            usedResStr = getArguments().getString(ARG_PARAM1);
            mContextValue = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_chapter_activities, container, false);
        init(v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Redraws on return so items seen elsewhere show their current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a request that came before the view, then asks the host for content. The host is
     * expected to call back into onActivityRequest and setupResIds.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A request that came before the view existed is drawn now.
        if (chapterElementsModelList != null) {
            onActivityRequest(null, null, quizIds, null, 0, requestedName);
        }
        mListener.getContentList();
    }

    /**
     * Adopts the seen-resources value from shared prefs only when it differs, ignoring case.
     * usedResStr must not be null here, or this throws.
     */
    public void refreshList() {
        PublishSharedPrefs sharedPrefs = Mellevo.getInstance().getLibraryDb();
        if( !usedResStr.equalsIgnoreCase(sharedPrefs.getSeenResources() ) ){
            usedResStr = sharedPrefs.getSeenResources();
            if (mAdapter != null) {
                mAdapter.updateUsedResStr(usedResStr);
            }
        }
    }

    public void setCustomSnackBar(CustomSnackBar customSnackBar) {
        this.customSnackBar = customSnackBar;
    }

    /**
     * Only stores the lists and does not redraw. onActivityRequest has to run afterwards for the
     * list to show.
     */
    public void setupResIds(List<String> mResourceIds, boolean isTest, List<ChapterElementsModel> chapterElementsModelList) {
        this.isTest = isTest;
        mActivityResIds = mResourceIds;
        this.chapterElementsModelList = chapterElementsModelList;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void getContentList();
        void shareResource(String bookId, String topicId, String sectionId, String crnNo, String docId, String category, String subCategory);
    }
}
