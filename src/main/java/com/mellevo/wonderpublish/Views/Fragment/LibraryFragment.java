/*
 * Hosts two child fragments and routes book lists to them: the books list sits in libraryContainer
 * and the test-series list in libraryPages. The books child reports through onFragmentAdded once
 * its views exist. Until then, any list passed to onRequestResponse waits in pendingBooks; if no
 * list is waiting, the stored books are read through BooksManager. Each onRequestResponse
 * increases booksVersion, so a stored read that finishes after a newer list arrived is dropped.
 * Searches and activity results go on to the books child, and controlLibraryAVLoader drives the
 * loader view.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's library page: it holds UserBooksFragment, which lists the books, UserTestFragment,
 * which lists the user's test series, and the page's loader. When the list view is ready it shows
 * the books the user database holds; the host then hands newer lists with onRequestResponse.
 * Searching (filterBooks) and activity results go on to the list.
 */
public class LibraryFragment extends Fragment implements UserBooksFragment.OnFragmentAddedCallBack {

    private OnFragmentInteractionListener mListener;
    private UserBooksFragment userBooksFragment;
    private UserTestFragment userTestFragment;
    private AVLoadingIndicatorView libraryLoader;
    /**
     * True from onFragmentAdded until onDestroyView; while false, books are held back rather than
     * given to the child.
     */
    private boolean isListReady;
    /**
     * Only the newest list that arrives before the child is ready is kept; an earlier one is
     * overwritten.
     */
    private List<WonderBook> pendingBooks;
    /**
     * Increased by every onRequestResponse. Only equality is tested, so wrapping past
     * Integer.MAX_VALUE would not matter.
     */
    private int booksVersion;

    public LibraryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        libraryLoader = view.findViewById(R.id.libraryLoader);
        // After a configuration change the child manager restores the children, so existing ones
        // are looked up before any new ones are made.
        userBooksFragment = (UserBooksFragment) getChildFragmentManager().findFragmentById(R.id.libraryContainer);
        userTestFragment = (UserTestFragment) getChildFragmentManager().findFragmentById(R.id.libraryPages);
        // Both children are created and committed together only when no books child exists. commit
        // runs later on the main thread, so the new books child reports readiness afterwards
        // through onFragmentAdded.
        if (userBooksFragment == null) {
            userBooksFragment = new UserBooksFragment();
            userTestFragment = new UserTestFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.libraryContainer, userBooksFragment)
                    .add(R.id.libraryPages, userTestFragment).commit();
        }
        return view;
    }

    /**
     * UserBooksFragment reports here once its views are made.
     */
    @Override
    public void onFragmentAdded(String tag) {
        isListReady = true;
        // A list that arrived first wins over the stored copy, which is read only when nothing is
        // waiting.
        if (pendingBooks != null) {
            List<WonderBook> books = pendingBooks;
            // Cleared before use, so a later onFragmentAdded (for example after the view is
            // rebuilt) reads the stored books instead of replaying an old list.
            pendingBooks = null;
            userBooksFragment.onRequestResponse(books);
        } else {
            loadStoredBooks();
        }
    }

    /**
     * The books of the user database (the copy the last library request left).
     */
    private void loadStoredBooks() {
        // Captures the version when the read starts. Example: the read starts at 3, the host's
        // list arrives and booksVersion becomes 4, so this result is then dropped.
        final int version = booksVersion;
        new BooksManager().getLibraryBooks(false, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                if (version == booksVersion) {
                    // A null result becomes an empty list; a non-null one is copied into a new
                    // ArrayList before it is handed on.
                    onRequestResponse(books == null ? new ArrayList<>() : new ArrayList<>(books));
                }
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                if (version == booksVersion) {
                    // On failure an empty library is shown, so the page does not keep waiting.
                    onRequestResponse(new ArrayList<>());
                }
            }
        });
    }

    /**
     * Shows the user's books and test series; before the list is ready the books are kept and
     * shown then.
     */
    public void onRequestResponse(List<WonderBook> bookList) {
        // Bumped first, so any stored read still running is discarded when it finishes.
        booksVersion++;
        // Test series are updated straight away; only the books child waits for readiness.
        if (userTestFragment != null) {
            userTestFragment.onRequestResponse(bookList);
        }
        if (!isListReady || userBooksFragment == null) {
            pendingBooks = bookList;
            return;
        }
        userBooksFragment.onRequestResponse(bookList);
    }

    public void filterBooks(String query) {
        if (userBooksFragment != null) {
            userBooksFragment.filterBooks(query);
        }
    }

    public void controlLibraryAVLoader(boolean showLoader) {
        // Calls made before onCreateView find no loader and are ignored.
        if (libraryLoader == null) {
            return;
        }
        if (showLoader) {
            libraryLoader.smoothToShow();
        } else {
            libraryLoader.smoothToHide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (userBooksFragment != null) {
            userBooksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so that lists arriving while the view is gone wait in pendingBooks until the
        // rebuilt child reports again.
        isListReady = false;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
