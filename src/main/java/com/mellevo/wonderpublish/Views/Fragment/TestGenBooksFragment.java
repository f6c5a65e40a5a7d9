/*
 * Shows the books available to the test generator and records which ones the user taps. When the
 * view is created it asks the host for the list through onBooksListRequest. The host answers
 * through onTestGenertorResponse, which builds the adapter and hides the loader. Taps reach the
 * rows through a touch listener that detects single taps and toggles the row's radio button or
 * checkbox, keeping selectedBooks in step and, in checkbox mode, the adapter's static
 * selectedItems too. Next copies the chosen IDs into TestGenSelection and passes the books to the
 * host activity, while Back closes the sheet.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.TestGenSelection;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.TestGenBooksAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick books for the test generator. mParam1 is the selection mode: "single chapter"
 * and "multiple chapters" use the row's radio button, and any other value uses the checkbox. The
 * chosen books go back to WAHomeScreenActivity when Next is tapped.
 */
public class TestGenBooksFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    RecyclerView.Adapter mAdapter;
    private ImageView testGenClose;
    private TextView testGenNext;
    private AVLoadingIndicatorView testGenBooksLoader;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private WAHomeScreenActivity mainActivityListener;
    private RecyclerView testBooksRecyclerView;
    /**
     * Books the user has chosen, in tap order; it is created fresh in init, so it starts empty
     * each time the view is built.
     */
    private List<WonderBook> selectedBooks;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context mContext;
    /**
     * Null until loadBookList runs; row positions from the touch listener index into it.
     */
    private List<WonderBook> booksData;
    public TestGenBooksFragment() {
    }

    /**
     * The arguments bundle is kept by the fragment framework across re-creation and read back in
     * onCreate. param1 must not be null, because onItemClick calls equalsIgnoreCase on it.
     */
    public static TestGenBooksFragment newInstance(String param1, String param2) {
        TestGenBooksFragment fragment = new TestGenBooksFragment();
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

    /**
     * Runs from onCreateView, after onAttach has set mListener, so the request at the end can
     * reach the host. The layout manager is made here but attached only in loadBookList, so the
     * list stays empty until the host answers.
     */
    private void init(View view) {
        testBooksRecyclerView = view.findViewById(R.id.testgenbooklist);
        mLayoutManager = new LinearLayoutManager(getActivity());
        testBooksRecyclerView.setHasFixedSize(true);
        testGenClose = view.findViewById(R.id.testgenbooksback);
        testGenNext = view.findViewById(R.id.testgenbooksnext);
        testGenBooksLoader = view.findViewById(R.id.testgenbooksloader);
        testGenBooksLoader.smoothToShow();
        selectedBooks = new ArrayList<WonderBook>();
        // A tap's row view and adapter position arrive here from
        // TestGenBooksRecyclerItemClickListener.
        testBooksRecyclerView.addOnItemTouchListener(new TestGenBooksRecyclerItemClickListener(getActivity(), new TestGenBooksRecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CheckBox checkBox = view.findViewById(R.id.bookselectcheckbox);
                RadioButton radioButton = view.findViewById(R.id.bookselectradiobutton);
                TextView bookName = view.findViewById(R.id.booknametext);
                // Chapter modes toggle the radio button; any other mode toggles the checkbox
                if (mParam1.equalsIgnoreCase("single chapter")) {
                    // State is read from the widget before it is toggled. An unchecked button
                    // means this tap selects the book, so the book is appended and Next turns to
                    // the active color. A checked one means the book is removed, and Next returns
                    // to the plain color only when the list becomes empty. Only the color changes,
                    // since the Next click listener stays set either way.
                    if (!radioButton.isChecked()) {
                        selectedBooks.add(booksData.get(position));
                        testGenNext.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    } else {
                        selectedBooks.remove(booksData.get(position));
                        if (selectedBooks.size() == 0) {
                            testGenNext.setTextColor(getResources().getColor(R.color.text));
                        }
                    }
                    // The toggle must come after the check above, which relies on the state from
                    // before the tap.
                    radioButton.setChecked(!radioButton.isChecked());
                } else if (mParam1.equalsIgnoreCase("multiple chapters")) {
                    if (!radioButton.isChecked()) {
                        selectedBooks.add(booksData.get(position));
                        testGenNext.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    } else {
                        selectedBooks.remove(booksData.get(position));
                        if (selectedBooks.size() == 0) {
                            testGenNext.setTextColor(getResources().getColor(R.color.text));
                        }
                    }
                    radioButton.setChecked(!radioButton.isChecked());
                } else {
                    // Checkbox mode also switches the name font between medium and regular and
                    // mirrors the row position in the adapter's static selectedItems.
                    if (!checkBox.isChecked()) {
                        bookName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rubik-Medium.ttf"));
                        selectedBooks.add(booksData.get(position));
                        TestGenBooksAdapter.selectedItems.add(position);
                        testGenNext.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    } else {
                        bookName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Rubik-Regular.ttf"));
                        selectedBooks.remove(booksData.get(position));
                        // Integer.valueOf makes List.remove(Object) apply instead of remove(int).
                        // For position 3 it removes the value 3 rather than the element at index
                        // 3.
                        TestGenBooksAdapter.selectedItems.remove(Integer.valueOf(position));
                        if (selectedBooks.size() == 0) {
                            testGenNext.setTextColor(getResources().getColor(R.color.text));
                        }
                    }
                    checkBox.setChecked(!checkBox.isChecked());
                }

            }
        }));
        testGenClose.setOnClickListener(this);
        testGenNext.setOnClickListener(this);
        // The host is expected to answer later through onTestGenertorResponse.
        mListener.onBooksListRequest();
    }

    /**
     * Raw List from the host; it is assigned unchecked to booksData and handed to the adapter
     * along with the selection mode.
     */
    private void loadBookList(List bookList) {
        this.booksData = bookList;
        testBooksRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TestGenBooksAdapter(getContext(), bookList,mParam1);
        testBooksRecyclerView.setAdapter(mAdapter);
        // Ends the loading state begun in init.
        testGenBooksLoader.smoothToHide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.test_generator_books, container, false);
        // Kept for BottomNavigation below.
        mContext = getContext();
        init(view);
        // Failures while setting up the bottom tabs are printed and ignored, so the book list
        // still appears.
        try {
            TabLayout navig = view.findViewById(R.id.bottom_navigation_tabLayout);
            BottomNavigation bottomNavigation = new BottomNavigation(mContext, getActivity(), navig);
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
        // Cast without a check. Any host that implements the listener but is not a WAHomeScreenActivity
        // fails here with ClassCastException.
        mainActivityListener = (WAHomeScreenActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Ignores a null list and any answer that arrives after onDetach has cleared mListener.
     */
    public void onTestGenertorResponse(List bookList) {
        if (bookList != null) {
            if (mListener != null) {
                loadBookList(bookList);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.testgenbooksback:
                mainActivityListener.onBottomSheetClose();
                break;

            // Builds the IDs in the order the books were selected. Tapping B then A gives [B's ID,
            // A's ID].
            case R.id.testgenbooksnext:
                testGenBooksLoader.smoothToShow();
                List<String> bookIDs = new ArrayList<>();
                for (int i = 0; i < selectedBooks.size(); i++) {
                    bookIDs.add(selectedBooks.get(i).getID());
                }
                // Stored through a static setter on TestGenSelection, not on this fragment.
                TestGenSelection.setBookIds(bookIDs);
                testGenBooksLoader.smoothToHide();
                // Hands over the selectedBooks list object itself, tagged "testgenbooks" so the
                // host can tell which step finished.
                mainActivityListener.onBottomSheetNext(selectedBooks,"testgenbooks");
                break;
        }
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
        void onBooksListRequest();

        void onChildFragmentInteraction(Uri uri);

    }

    /**
     * Turns raw touch events on the RecyclerView into per-row click callbacks without needing
     * click listeners in the adapter.
     */
    public static class TestGenBooksRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mRecyclerViewListener;
        GestureDetector mGestureDetector;

        TestGenBooksRecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mRecyclerViewListener = listener;
            // Because onSingleTapUp returns true, GestureDetector.onTouchEvent returns true on the
            // up event of a plain tap. Scrolls and other gestures return false, so they do not
            // count as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent singleTapUpCheckEvent) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {

            // Null when the touch lands on empty space. Before the adapter is set there are no
            // rows, so no click can reach booksData.
            View childView = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

            // Each event goes to the detector, and a click is reported only when it signals a
            // completed single tap over a row.
            if (childView != null && mRecyclerViewListener != null && mGestureDetector.onTouchEvent(motionEvent)) {
                mRecyclerViewListener.onItemClick(childView,view.getChildAdapterPosition(childView));
            }

            // Always returns false so the RecyclerView keeps scrolling and handling events, while
            // this listener only observes them.
            return false;
        }


        /**
         * Nothing to do here, because onInterceptTouchEvent never claims the gesture and this
         * method is therefore not called.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }


}
