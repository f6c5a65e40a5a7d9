/*
 * Shows shop books in a grid, three columns when the isTablet resource is true and two otherwise,
 * and opens ShopBookDetailsActivity with the tapped book's id. The host may call
 * displayShopBookList or noInternetScreen before the views exist. Those calls are then remembered
 * in pendingBooks or pendingNoInternet and replayed at the end of onCreateView. The adapter reads
 * the books list directly, so that list is refilled in place and the adapter notified, never
 * replaced.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop page of one kind of book (e-books, or live classes and online courses): the host hands it
 * the books with displayShopBookList, or tells it with noInternetScreen that there is no
 * connection. A book opens its details. The page asks the host for the latest server time when it
 * is shown, since class timings are compared with it.
 */
public class EBookFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * The adapter is built on this very list instance, so it must be cleared and refilled, never
     * reassigned, or the grid would stop tracking it.
     */
    private final List<WonderBook> books = new ArrayList<>();
    private RecyclerView booksRecyclerView;
    private LinearLayout emptyResultLayout;
    private TextView errorMsgTxt;
    private ImageView emptyImgView;
    /**
     * A list handed over before the views existed; null once it has been shown.
     */
    private List<WonderBook> pendingBooks;
    /**
     * Set when noInternetScreen came before the views existed.
     */
    private boolean pendingNoInternet;

    public EBookFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ebook, container, false);
        booksRecyclerView = view.findViewById(R.id.ebookRecyclerView);
        emptyResultLayout = view.findViewById(R.id.emptyResultLayout);
        errorMsgTxt = view.findViewById(R.id.errorMsgTxt);
        emptyImgView = view.findViewById(R.id.emptyImgView);
        Context context = inflater.getContext();
        booksRecyclerView.setLayoutManager(new GridLayoutManager(context, getResources().getBoolean(R.bool.isTablet) ? 3 : 2));
        booksRecyclerView.setAdapter(new WAShopRecyclerAdapter(context, books));
        booksRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (itemView, position) -> {
            // Guards taps that map to no current book, such as position -1 or a position past the
            // end after the list was refilled shorter.
            if (position >= 0 && position < books.size()) {
                Intent intent = new Intent(context, ShopBookDetailsActivity.class);
                intent.putExtra("bookId", books.get(position).getID());
                startActivity(intent);
            }
        }));
        // When both were set before the views existed, the no-connection state is replayed instead
        // of the kept list.
        if (pendingNoInternet) {
            noInternetScreen();
        } else if (pendingBooks != null) {
            displayShopBookList(pendingBooks);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.getLatestTime();
        }
    }

    /**
     * Before the page has its views the list is kept and shown when they are made.
     */
    public void displayShopBookList(List<WonderBook> bookList) {
        // A new list cancels any no-connection state still waiting to be shown.
        pendingNoInternet = false;
        if (booksRecyclerView == null) {
            pendingBooks = bookList;
            return;
        }
        pendingBooks = null;
        books.clear();
        // A null list is treated as empty, so the page shows the no-result message rather than
        // failing.
        if (bookList != null) {
            books.addAll(bookList);
        }
        booksRecyclerView.getAdapter().notifyDataSetChanged();
        // For example an empty server result: books stays empty, the grid is blank and the
        // no-result image and text are shown over it.
        if (books.isEmpty()) {
            errorMsgTxt.setText(R.string.no_result_found);
            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
            emptyResultLayout.setVisibility(View.VISIBLE);
        } else {
            emptyResultLayout.setVisibility(View.GONE);
        }
    }

    public void noInternetScreen() {
        if (booksRecyclerView == null) {
            pendingNoInternet = true;
            return;
        }
        pendingNoInternet = false;
        // The no-connection message only replaces an empty page; books already shown stay and no
        // message appears.
        if (books.isEmpty()) {
            errorMsgTxt.setText(R.string.no_connection_msg);
            emptyImgView.setImageResource(R.drawable.no_internet_img);
            emptyResultLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener; any other host fails at once when
        // attached.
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
        void getLatestTime();
    }
}
