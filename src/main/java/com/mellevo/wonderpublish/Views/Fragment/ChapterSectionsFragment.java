/*
 * Shows one chapter's section names in a list and hands a tapped row's position to the host
 * activity. The host sends sections through onSectionRequest, which saves them in static fields so
 * that a call made before the view exists is drawn later from onViewCreated, which then asks the
 * host for content with getContentList. The view references are static too, so all instances share
 * them: the latest onCreateView wins, and onDestroyView clears them only while they still point
 * into the view being destroyed. Taps are caught by SectionRecyclerItemClickListener and forwarded
 * as startContentReader(position, "nonshareable").
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ItemDividerDecoration;
import com.mellevo.wonderpublish.Views.Adapters.ChapterSectionsAdapter;

public class ChapterSectionsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "ReadChapterFrag";
    /**
     * Application context set in init and used for the layout manager and the adapter; it is
     * shared by every instance.
     */
    private static Context mContext;
    /**
     * These view fields are static, so they hold the views of whichever instance last ran init;
     * onSectionRequest treats a null list as meaning there is no view to draw into.
     */
    private static TextView mSelectedChapterName;
    private static RecyclerView mSectionRecyclerView;
    private static RecyclerView.LayoutManager mLayoutManager;
    /**
     * The last sections sent, kept for a view made later: the host may send them before the pager
     * has built this tab.
     */
    private static String[] sentSectionNames, sentSectionIds;
    private static String sentChapterName;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public ChapterSectionsFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onCreateView for each new layout and overwrites the shared static views with this
     * instance's views; the layout manager is attached later, in onSectionRequest.
     */
    private void init(View v) {
        mContext = getActivity().getApplicationContext();
        mSelectedChapterName = v.findViewById(R.id.booksectionschaptername);
        mSelectedChapterName.setVisibility(View.GONE);

        mSectionRecyclerView = v.findViewById(R.id.chaptersectionslist);
        mLayoutManager = new LinearLayoutManager(mContext);
        mSectionRecyclerView.setHasFixedSize(true);
        // A single tap on a row calls the host's startContentReader with the row's adapter
        // position; the lambda reads mListener at tap time, so it uses whatever onAttach last set.
        mSectionRecyclerView.addOnItemTouchListener(new SectionRecyclerItemClickListener(getContext(), (view, position) -> mListener.startContentReader(position, "nonshareable")));
        mSectionRecyclerView.addItemDecoration(new ItemDividerDecoration(getActivity().getApplicationContext()));
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChapterSectionsFragment.
     */
    public static ChapterSectionsFragment newInstance(String param1, String param2) {
        ChapterSectionsFragment fragment = new ChapterSectionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails with a RuntimeException
        // before any view is made.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_read_chapter, container, false);
        init(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Compares the list in this fragment's own view with the shared static one. If fragment A
        // and then fragment B built views, the statics hold B's views, so destroying A leaves them
        // alone and only destroying B nulls them.
        if (getView() != null && getView().findViewById(R.id.chaptersectionslist) == mSectionRecyclerView) {
            mSelectedChapterName = null;
            mSectionRecyclerView = null;
            mLayoutManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Draws sections sent before the view existed, then asks the host for content, which is
     * expected to come back through onSectionRequest.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null saved array means sections arrived earlier, possibly while no view existed;
        // drawing them here fills the new list before the host is asked again.
        if (sentSectionNames != null) {
            onSectionRequest(sentSectionNames, sentSectionIds, sentChapterName);
        }
        mListener.getContentList();
    }

    public void onSectionRequest(String[] sectionNames, String[] sectionIds, String selectedChapterName) {
        // Saved before the view check so that a call made with no view is still drawn by the next
        // onViewCreated, and the last sections carry over to a rebuilt view.
        sentSectionNames = sectionNames;
        sentSectionIds = sectionIds;
        sentChapterName = selectedChapterName;
        // There is no view yet or it has been destroyed, so nothing is drawn now.
        if (mSectionRecyclerView == null) {
            return;
        }
        mSelectedChapterName.setText(selectedChapterName);

        mSectionRecyclerView.setLayoutManager(mLayoutManager);
        // A new adapter is built on every request, so the list shows only the latest arrays.
        ChapterSectionsAdapter mAdapter = new ChapterSectionsAdapter(mContext, sectionNames, sectionIds);
        mSectionRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public static class SectionRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        GestureDetector mGestureDetector;

        SectionRecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // Only a completed single tap makes the detector's onTouchEvent return true, so
            // scrolls and presses without a tap-up are not treated as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Every intercepted event goes to the detector; when it reports a tap over a child
            // row, that row and its adapter position go to the click listener.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Returning false never claims the event, so scrolling and the rows' own touch
            // handling carry on as normal.
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void getContentList();
        void startContentReader(int position, String prevactivity);
    }
}
