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

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.ChapterQAAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Q&A tab of a chapter: one row per question set, whose practice button opens it in
 * PracticeActivity (ChapterQAAdapter). The sets come through onQARequest and are kept statically,
 * so the instance on screen draws them whichever instance received them.
 */
public class QAFragment extends Fragment {

    private static List<String> qaTitles = new ArrayList<>();
    private static List<String> qaTopics = new ArrayList<>();
    private static List<String> qaLinks = new ArrayList<>();
    private static String qaBookId;
    private static int qaChapterIndex;
    private static String qaChapterTitle;
    /** The instance whose view is on screen, or null. */
    private static QAFragment shownFragment;

    private OnFragmentInteractionListener mListener;
    private TextView mChapterTitle, mEmptyText;
    private RecyclerView mQARecyclerView;

    public QAFragment() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chapter_resources, container, false);
        mChapterTitle = v.findViewById(R.id.chapterResourceTitle);
        mEmptyText = v.findViewById(R.id.chapterResourceEmpty);
        mEmptyText.setText(R.string.no_qa);
        v.findViewById(R.id.chapterResourceRefresh).setEnabled(false);
        mQARecyclerView = v.findViewById(R.id.chapterResourceList);
        mQARecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shownFragment = this;
        showQuestions();
        mListener.getContentList();
    }

    @Override
    public void onDestroyView() {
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
     * The chapter's Q&A sets: titles, topics and links (the quiz id each set opens) line up by
     * index.
     */
    public void onQARequest(List<String> titles, List<String> topics, List<String> links, String bookId,
                            int chapterIndex, String chapterTitle) {
        qaTitles = titles;
        qaTopics = topics;
        qaLinks = links;
        qaBookId = bookId;
        qaChapterIndex = chapterIndex;
        qaChapterTitle = chapterTitle;
        if (shownFragment != null) {
            shownFragment.showQuestions();
        }
    }

    private void showQuestions() {
        if (mQARecyclerView == null || getActivity() == null) {
            return;
        }
        if (qaChapterTitle != null) {
            mChapterTitle.setText(qaChapterTitle);
            mChapterTitle.setVisibility(View.VISIBLE);
        }
        mEmptyText.setVisibility(qaTitles.isEmpty() ? View.VISIBLE : View.GONE);
        // The book content screen tells shop view apart by its "shop view" extra.
        boolean shopView = getActivity().getIntent().getBooleanExtra("shop view", false);
        mQARecyclerView.setAdapter(new ChapterQAAdapter(getActivity(), qaTitles, qaTopics, qaLinks, qaBookId,
                qaChapterIndex, shopView));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void getContentList();
    }
}
