/*
 * Shows test-series books in a two-column grid. When a book's test button is pressed, it either
 * opens the rank screen or runs a chain of requests that ends at the test instructions screen.
 * Books arrive through setupTestSeries, which copies them into mShopBookList and installs an
 * adapter that calls back into this fragment. A test press goes to getChaptersList, which fetches
 * the book's chapters and then the first chapter's details, and stores the book model in the
 * application's primary slot. getQuiz then reads that slot back and fetches the quiz. The parent
 * fragment must implement OnFragmentAddedCallBack and is notified once the view is set up.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.BookListResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Adapters.LevelTagsAdapter;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.callbacks.TestButtonListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserTestSeriesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserTestSeriesFragment extends Fragment implements TestButtonListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentAddedCallBack fragmentAddedCallBack;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the books passed to setupTestSeries; the index passed to onTestBtnPressed is a
     * position in this list. It is created in init, so it is null until onViewCreated has run.
     */
    private List<WonderBook> mShopBookList;

    private OnFragmentInteractionListener mListener;

    private RecyclerView levelTagRecyclerView, booksRecyclerView;
    /**
     * The host activity, taken in onCreateView. It serves as the context and starts the next
     * screens, so activity results return to the activity.
     */
    private Activity mContext;
    private LinearLayout emptyResultLayout;
    private TextView noConnectionTxt;
    private AVLoadingIndicatorView levelLoader;
    private View fragmentView;
    private WAShopRecyclerAdapter shopRecyclerViewAdapter;
    private HashMap<String,List<WonderBook>> tagHashMap;
    private int position ;

    private LevelTagsAdapter levelAdapter;
    private ShimmerFrameLayout shimmerView;
    private FirebaseAnalytics mFirebaseAnalytics;

    public interface OnFragmentAddedCallBack{
        void onFragmentAdded(String tabName);
    }

    public UserTestSeriesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment UserTestSeriesFragment.
     */
    public static UserTestSeriesFragment newInstance(String param1, String param2) {
        UserTestSeriesFragment fragment = new UserTestSeriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the views and sets a fixed starting state. Swipe-to-refresh is disabled and the
     * shimmer placeholder and loader start hidden. Level tags scroll horizontally and books sit in
     * a two-column grid.
     */
    private void init(View view){
        emptyResultLayout = (LinearLayout) view.findViewById(R.id.emptyResultLayout);
        noConnectionTxt = (TextView) view.findViewById(R.id.noConnectionTxt);
        levelLoader = (AVLoadingIndicatorView) view.findViewById(R.id.levelLoader);
        ShimmerFrameLayout shimmerLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeToRefreshLayout);
        swipeLayout.setEnabled(false);
        shimmerLayout.setVisibility(View.GONE);
        levelLoader.setVisibility(View.GONE);
        LinearLayoutManager levelLinearLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false);
        levelTagRecyclerView = (RecyclerView) view.findViewById(R.id.levelTagRecyclerView);
        levelTagRecyclerView.setLayoutManager(levelLinearLayoutManager);
        booksRecyclerView = (RecyclerView) view.findViewById(R.id.booksRecyclerView);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,2);
        booksRecyclerView.setLayoutManager(gridLayoutManager);
        booksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Created here rather than at its declaration. setupTestSeries checks booksRecyclerView,
        // which is set in this same call, before it touches the list.
        mShopBookList =new ArrayList<>();
    }


    /**
     * Any button name containing "Rank", such as "View Rank", opens RankActivity with the book's
     * ID. Every other name, such as "Test", starts the chapter and quiz requests for the book at
     * index.
     */
    public void onTestBtnPressed(String btnName , int index) {
        if(btnName.contains("Rank")){
            Intent intent = new Intent(mContext, RankActivity.class);
            intent.putExtra("bookId", mShopBookList.get(index).getID());
            mContext.startActivity(intent);
        }else {
            getChaptersList(index);
        }

    }

    /**
     * Maps the book back to its list position with indexOf, which compares with equals, and
     * handles the press as a test press.
     */
    @Override
    public void onTestBtnPressed(WonderBook book) {
        onTestBtnPressed("Test", mShopBookList.indexOf(book));
    }

    /**
     * Maps the book to its list position with indexOf and keeps the button name, so "Rank" presses
     * still reach RankActivity.
     */
    @Override
    public void onTestBtnPressed(String btnName, WonderBook book) {
        onTestBtnPressed(btnName, mShopBookList.indexOf(book));
    }

    /**
     * The loader stays visible until a failure path or the final quiz response hides it. Only the
     * book's first chapter is used: the name and chapterId of the first element of "chapters" feed
     * the details request.
     */
    private void getChaptersList(int pos){
        levelLoader.smoothToShow();
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        String bookId = mShopBookList.get(pos).getID();
        chapterFetcher.fetchChapters(bookId, false, true, new ResultListener(){
            @Override
            public void onWSResultFailed(String errMsg, int responseCode) {
                Utils.showErrorToast(mContext,  responseCode);
                levelLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject resultJSON, int responseCode) {
                JSONArray leveObjArr = new JSONArray();
                JSONObject chapterObject = new JSONObject();
                try {
                    // If the response has no "chapters" array, or the array is empty, a
                    // JSONException is thrown and handled below.
                    leveObjArr = resultJSON.getJSONArray("chapters");
                    chapterObject = leveObjArr.getJSONObject(0);


                }catch (JSONException e){
                    Log.e(TAG, e.getMessage());
                    levelLoader.hide();
                    return;
                }
                // After a JSONException the callback has already returned, so chapterObject here
                // is the first chapter.
                final String name = chapterObject.optString("name");
                // optString returns an empty string when a key is missing, so a chapter without
                // chapterId still reaches getChapterDetails with an empty ID.
                final String chapterId = chapterObject.optString("chapterId");

                chapterFetcher.getChapterDetails(bookId, 0, chapterId, false, false, new ChapterFetcher.ChapterListener() {

                    @Override
                    public void onWSChapterCallBack(JSONObject queryResult, BookListResult bookListResult, int newStatus) {
                        try{

                            // The book model is stored in the primary slot before getQuiz runs,
                            // because getQuiz reads it back from that slot for the quiz request.
                            WonderPublishApplication.getInstance().setModelForSlot(bookListResult, WonderPublishApplication.primarySlot);
                            // optJSONArray and optJSONObject return null when "results" is missing
                            // or empty. The next call then throws NullPointerException, which is
                            // caught so that the loader is hidden.
                            JSONArray chapterResultsArr = queryResult.optJSONArray("results");
                            JSONObject chapterResultObj = chapterResultsArr.optJSONObject(0);
                            getQuiz(chapterResultObj.optString("resLink"), chapterId, name, chapterResultObj.optString("id"), pos);

                        }catch(NullPointerException nullPointerException){
                            Log.e(TAG, "onWSChapterCallBack", nullPointerException);
                            levelLoader.hide();
                        }
                    }

                    @Override
                    public void onWSChapterFailedCallBack(String message, int responseCode) {
                        Utils.showErrorToast(mContext,  responseCode);
                        levelLoader.hide();
                    }
                });

            }
        });

    }

    /**
     * Fetches the quiz identified by quizId using the model that getChaptersList stored. position
     * indexes mShopBookList for the book ID that is passed on to TestInstructionActivity.
     */
    private void getQuiz(String examLink, final String chapterId, final String chapterName, final String quizId, final int position){
        ChapterFetcher noteFetcher = new ChapterFetcher();
        noteFetcher.fetchQuiz(WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot), quizId, true, false, new ResultListener(){
            @Override
            public void onWSResultFailed(String errMsg, int responseCode) {
                Utils.showErrorToast(mContext,  responseCode);
                levelLoader.hide();
            }

            @Override
            public void onWSResultSuccess(JSONObject queryResult, int newStatus) {
                // Only when "examMst" is present does this open the instructions. The loader is
                // hidden either way.
                if(queryResult.has("examMst") && queryResult.optString("examMst") != null){
                    // Passes the whole quiz response to TestInstructionActivity as a JSON string,
                    // together with the book, chapter and quiz IDs and the chapter name.
                    Intent intent = new Intent(mContext, TestInstructionActivity.class);
                    intent.putExtra("jsonData", queryResult.toString());
                    intent.putExtra("bookId", mShopBookList.get(position).getID());
                    intent.putExtra("chapterId", chapterId);
                    intent.putExtra("chapterName", chapterName);
                    intent.putExtra("quizId", quizId);
                    // Started from the activity, so the result with request code 321 goes to the
                    // activity's onActivityResult, not to this fragment's.
                    mContext.startActivityForResult(intent, 321);
                    levelLoader.hide();
                } else {
                    levelLoader.hide();
                }

            }
        });
    }

    /**
     * Ignores the call unless the fragment is attached, its views exist and testSeries holds at
     * least one book. A null or empty list therefore leaves the previous content on screen.
     */
    public void setupTestSeries(List<WonderBook> testSeries){
        if(mContext != null && isAdded() && testSeries != null && !testSeries.isEmpty() && booksRecyclerView != null) {
            // Replaces the contents rather than the list object. Each new adapter is built over
            // this same list, with this fragment as its test-button callback.
            mShopBookList.clear();
            mShopBookList.addAll(testSeries);

            shopRecyclerViewAdapter = new WAShopRecyclerAdapter(mContext, mShopBookList);
            tagHashMap = new HashMap<String, List<WonderBook>>();

            setupTags(testSeries);
            shopRecyclerViewAdapter.setTestBtnCallBack(this);
            shopRecyclerViewAdapter.setLibraryView(true);
            booksRecyclerView.setAdapter(shopRecyclerViewAdapter);
            levelTagRecyclerView.setVisibility(View.VISIBLE);

            // A non-empty result hides both the empty-result layout and the no-connection text.
            emptyResultLayout.setVisibility(View.GONE);
            noConnectionTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Parses text of the form yyyy-MM-dd HH:mm:ss into a Joda-Time local date-time. Text in any
     * other form makes parse throw IllegalArgumentException.
     */
    private LocalDateTime stringToDate(String dateStr) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
        return LocalDateTime.parse(dateStr, formatter);
    }

    private void setupTags(List<WonderBook> deadlineBooks){
    }

    /**
     * Forwards to the host only while attached, because onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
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
        // Inflate the layout for this fragment
        mContext = getActivity();
        fragmentView =  inflater.inflate(R.layout.fragment_level, container, false);
        // The parent fragment is cast without a check, so it must implement
        // OnFragmentAddedCallBack. The call in onViewCreated also needs it to be non-null.
        fragmentAddedCallBack = (OnFragmentAddedCallBack)getParentFragment();

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init runs first, so the views and the book list exist before the parent is notified with
        // the tab name "UserTest".
        init(view);
        fragmentAddedCallBack.onFragmentAdded("UserTest");
    }

    /**
     * Turns single taps on RecyclerView rows into onItemClick calls carrying the row's adapter
     * position, while the RecyclerView keeps handling the touches itself.
     */
    public static class TestSeriesItemClickListener implements RecyclerView.OnItemTouchListener{

        private OnItemClickListener mListener;

        public interface OnItemClickListener{
            public void onItemClick(View view, int position);
        }
        GestureDetector mGestureDetector;

        TestSeriesItemClickListener(Context context,OnItemClickListener listener){
            mListener = listener;
            mGestureDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
                // Returning true makes the detector's onTouchEvent report a tap-up as handled,
                // which is what triggers the click below.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return true;
                }
            });

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Finds the row under the touch point. A touch that lands on no child never reports a
            // click.
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if(childView != null && mListener != null && mGestureDetector.onTouchEvent(e)){
                mListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }
            // Returns false, so the RecyclerView keeps receiving the gesture and still scrolls.
            // This listener only observes the events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
