/*
 * Lists a chapter's flash card sets and, on a tap, loads that set through ChapterFetcher and
 * starts FlashCardActivity with the response JSON as text. The sets and chapter title live in
 * static fields shared by all instances. shownFragment points at the instance whose view exists;
 * it is set in onViewCreated and cleared in onDestroyView. onViewCreated draws whatever is stored,
 * then asks the host for content, and the answer arrives through onFlashCardRequest, which redraws
 * the shown instance.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.FlashCardActivity;
import com.mellevo.wonderpublish.Views.Adapters.ChapterResourceAdapter;
import com.mellevo.wonderpublish.Views.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The flash cards tab of a chapter: lists the chapter's flash card sets; tapping one loads its
 * terms and definitions and shows them in FlashCardActivity. The host hands the sets over through
 * onFlashCardRequest, possibly on another instance than the one in the pager, so the sets are kept
 * statically and drawn by whichever instance is on screen.
 */
public class FlashCardFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Read in onCreate; decides whether openFlashCards loads terms through the shop view path of
     * ChapterFetcher.
     */
    private static final String ARG_SHOP_VIEW = "shopView";

    /**
     * Start empty so a view made before any data arrives shows the empty text instead of failing.
     */
    private static List<String> cardTitles = new ArrayList<>();
    private static List<String> cardTopics = new ArrayList<>();
    private static List<String> cardIds = new ArrayList<>();
    private static String cardsChapterTitle;
    /** The instance whose view is on screen, or null. */
    private static FlashCardFragment shownFragment;

    private OnFragmentInteractionListener mListener;
    private boolean mShopView;
    private TextView mChapterTitle, mEmptyText;
    private RecyclerView mCardsRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    public FlashCardFragment() {
        // Required empty public constructor
    }

    public static FlashCardFragment newInstance(String param1, boolean shopView) {
        FlashCardFragment fragment = new FlashCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_SHOP_VIEW, shopView);
        fragment.setArguments(args);
        return fragment;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShopView = getArguments().getBoolean(ARG_SHOP_VIEW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chapter_resources, container, false);
        mChapterTitle = v.findViewById(R.id.chapterResourceTitle);
        mEmptyText = v.findViewById(R.id.chapterResourceEmpty);
        mEmptyText.setText(R.string.no_flash_cards);
        mRefreshLayout = v.findViewById(R.id.chapterResourceRefresh);
        // Pull to refresh is off; the refresh spinner is only used as a loading sign while a set
        // is fetched.
        mRefreshLayout.setEnabled(false);
        mCardsRecyclerView = v.findViewById(R.id.chapterResourceList);
        mCardsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before asking for content, so an answer that arrives during getContentList is
        // drawn on this instance.
        shownFragment = this;
        showCards();
        // onAttach has already set mListener, or attaching would have thrown.
        mListener.getContentList();
    }

    @Override
    public void onDestroyView() {
        // Cleared only when this is still the registered instance, since a newer instance may have
        // registered its own view in the meantime.
        if (shownFragment == this) {
            shownFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The chapter's flash card sets: titles, topics and resource ids line up by index. The terms of
     * a set are loaded when it is opened, so the chapter's results array is not needed here.
     */
    public void onFlashCardRequest(List<String> titles, List<String> topics, List<String> resIds, String bookId,
                                   int chapterIndex, String chapterTitle, JSONArray resources) {
        // The lists are stored as given, not copied, and must not be null, since showCards and
        // openFlashCards call isEmpty and size on them.
        cardTitles = titles;
        cardTopics = topics;
        cardIds = resIds;
        cardsChapterTitle = chapterTitle;
        // May be called on any instance; drawing goes to whichever one has a view, and with none
        // the data waits for the next onViewCreated.
        if (shownFragment != null) {
            shownFragment.showCards();
        }
    }

    private void showCards() {
        // Nothing to draw without a view or an activity; the static data stays for a later call.
        if (mCardsRecyclerView == null || getActivity() == null) {
            return;
        }
        // The title stays hidden until one is known; a later null title leaves the last one shown.
        if (cardsChapterTitle != null) {
            mChapterTitle.setText(cardsChapterTitle);
            mChapterTitle.setVisibility(View.VISIBLE);
        }
        mEmptyText.setVisibility(cardTitles.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter on each call shows the current static lists; share and delete do nothing
        // on this tab.
        mCardsRecyclerView.setAdapter(new ChapterResourceAdapter(getActivity(), cardTitles, cardTopics, cardIds,
                null, "", R.drawable.ic_revision, false, new ChapterResourceAdapter.ResourceActionListener() {
            @Override
            public void onResourceOpened(int position) {
                openFlashCards(position);
            }

            @Override
            public void onResourceShared(int position) {
            }

            @Override
            public void onResourceDeleted(int position) {
            }
        }));
    }

    /**
     * Loads the terms and definitions of the set and opens them as cards. Shop views read them from
     * the public endpoint.
     */
    private void openFlashCards(int position) {
        // Ignores positions with no matching resource id, for instance after the lists were
        // replaced with shorter ones.
        if (position < 0 || position >= cardIds.size()) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        new ChapterFetcher().getKeyValues(cardIds.get(position), mShopView, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // The answer may come after the fragment was removed; then the views and activity
                // are not touched.
                if (!isAdded()) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                Intent flashCardIntent = new Intent(getActivity(), FlashCardActivity.class);
                flashCardIntent.putExtra("flashcardobject", response.toString());
                startActivity(flashCardIntent);
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                if (!isAdded()) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                // The toast is chosen by responseCode; the message text is not shown.
                Utils.showErrorToast(getActivity(), responseCode);
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void getContentList();
    }
}
