/*
 * Lists the level names from R.array.level_tabs_order as a single-choice list and checks the level
 * the host reports as current. A tap asks the host to show that level's courses, passing the
 * level's name rather than its position. The host is the attached activity, which must implement
 * OnFragmentInteractionListener; it supplies the current level and receives the chosen one.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mellevo.winners.R;

import java.util.Arrays;
import java.util.List;

/**
 * Course selection's first page: the levels (R.array.level_tabs_order), the current one checked.
 * Choosing a level moves the host on to that level's courses.
 */
public class LevelSelectionFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public LevelSelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_level_selection, container, false);
        ListView levelListView = view.findViewById(R.id.levelListView);
        // A local list; the click listener below captures it, so taps always map to the names
        // drawn in this view.
        List<String> levels = Arrays.asList(getResources().getStringArray(R.array.level_tabs_order));
        // Single-choice mode makes the list move the check mark itself when a row is tapped,
        // without waiting for the host.
        levelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        levelListView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, levels));
        // Nothing is checked unless the host's level matches one of the names exactly; a level not
        // in the array leaves every row unchecked.
        if (mListener != null && levels.contains(mListener.getSelectedLevel())) {
            levelListView.setItemChecked(levels.indexOf(mListener.getSelectedLevel()), true);
        }
        levelListView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mListener != null) {
                // The name at the tapped position is sent, so the host never needs the array's
                // order.
                mListener.showCategoriesMainScreen(levels.get(position));
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to an activity without the callback fails immediately.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Taps after detaching do nothing, because the listener checks for null.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        /**
         * Read each time the view is made; the value must equal one of the array's names for a row
         * to be checked.
         */
        String getSelectedLevel();

        void showCategoriesMainScreen(String level);
    }
}
