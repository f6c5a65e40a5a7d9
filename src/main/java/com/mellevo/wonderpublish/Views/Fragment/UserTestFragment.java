package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.Views.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's test series: the test series books in the user's library, shown by a child
 * UserTestSeriesFragment. Once the child reports that it is added, the library list is read and
 * its "testseries" books are handed to the child.
 */
public class UserTestFragment extends Fragment implements UserTestSeriesFragment.OnFragmentAddedCallBack {
    private static final String TAG = "UserTestFragment";

    private OnFragmentInteractionListener mListener;
    private UserTestSeriesFragment userTestSeriesFragment;

    public UserTestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_test, container, false);
        userTestSeriesFragment = UserTestSeriesFragment.newInstance("", "");
        getChildFragmentManager().beginTransaction()
                .replace(R.id.userTestContainer, userTestSeriesFragment)
                .commit();
        return view;
    }

    @Override
    public void onFragmentAdded(String tabName) {
        // Signed out (access token "nil") there is no library to ask for.
        if (WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            return;
        }
        new BooksManager().getLibraryBooks(false, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                onRequestResponse(books);
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                Log.e(TAG, "Library books not loaded: " + statusCode);
                if (isAdded() && getActivity() != null) {
                    Utils.showErrorToast(getActivity(), statusCode);
                }
            }
        });
    }

    /**
     * Shows the "testseries" books of a library list; LibraryFragment hands on each new list.
     */
    public void onRequestResponse(List<WonderBook> books) {
        List<WonderBook> testSeries = new ArrayList<>();
        for (WonderBook book : books) {
            if ("testseries".equalsIgnoreCase(book.getBookType())) {
                testSeries.add(book);
            }
        }
        if (userTestSeriesFragment != null) {
            userTestSeriesFragment.setupTestSeries(testSeries);
        }
        if (getView() != null && !testSeries.isEmpty()) {
            getView().setVisibility(View.VISIBLE);
        }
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

    /**
     * The host of this fragment also hosts its child, so it implements the child's listener
     * (onFragmentInteraction) through this one.
     */
    public interface OnFragmentInteractionListener extends UserTestSeriesFragment.OnFragmentInteractionListener {
    }
}
