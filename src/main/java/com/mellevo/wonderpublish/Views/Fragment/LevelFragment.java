/*
 * Shows the level names from R.array.level_tabs_order as a horizontal row of tags.
 * LevelTagsAdapter reports a tap through tagClicked with the tag's position. tagClicked saves the
 * matching name in the library database as the user's level, then passes the position to the host
 * activity. The host must implement OnFragmentInteractionListener, which onAttach checks. The
 * names are loaded only when the view is made, so a tap reported before that is ignored.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.LevelTagsAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * A row of level tags (R.array.level_tabs_order). Tapping a tag keeps it as the user's level and
 * tells the host its position.
 */
public class LevelFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Filled in onCreateView and read by position in tagClicked; it stays null until the view
     * exists.
     */
    private List<String> levels;

    public LevelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_level_tags, container, false);
        RecyclerView tagsRecyclerView = view.findViewById(R.id.levelTagsRecyclerView);
        // The list follows the resource's order, so a position from the adapter maps straight to
        // the same name here.
        levels = Arrays.asList(getResources().getStringArray(R.array.level_tabs_order));
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        tagsRecyclerView.setAdapter(new LevelTagsAdapter(inflater.getContext(), levels, this));
        return view;
    }

    /**
     * Called by LevelTagsAdapter with the tapped tag's position.
     */
    public void tagClicked(int position) {
        // A position outside the list is ignored rather than throwing, for example 4 with four
        // levels (valid 0..3), as is any call made before onCreateView.
        if (levels == null || position < 0 || position >= levels.size()) {
            return;
        }
        // The name is stored before the host is told, so the host can read the new level from the
        // database inside onLevelSelected.
        Mellevo.getInstance().getLibraryDb().setUserSelectedLevel(levels.get(position));
        if (mListener != null) {
            mListener.onLevelSelected(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to an activity that lacks the callback fails at once instead of losing
            // taps later.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, a tap still saves the level but reaches no host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Receives the tag's position in the list, not the level's name.
         */
        void onLevelSelected(int level);
    }
}
