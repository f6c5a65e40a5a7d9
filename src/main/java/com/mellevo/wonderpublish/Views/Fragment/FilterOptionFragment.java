/*
 * Shows one field's values as a single-choice list under a title, with the chosen one checked.
 * setOptions may come before the view exists; the values are then kept and drawn by showOptions in
 * onCreateView, and after that they are redrawn at once. A tap reports its position with val
 * always true, and back reports onFilterBackPressed.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter's second page: the values one field can take, the chosen one checked. Choosing a
 * value reports its position (and that it is chosen); back returns to the fields. It reports to its
 * parent fragment when that handles the filter (FilterDialogFragment), otherwise to the activity.
 */
public class FilterOptionFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private String title = "";
    private final List<String> options = new ArrayList<>();
    /**
     * Position of the value to check, -1 for none; positions outside the options are ignored when
     * drawing.
     */
    private int checkedPosition = -1;
    private TextView titleTxt;
    private ListView optionsListView;

    public FilterOptionFragment() {
    }

    /**
     * The field's name, its values and the position of the chosen one (-1 for none).
     */
    public void setOptions(String title, List<String> options, int checkedPosition) {
        this.title = title;
        this.options.clear();
        // The values are copied into this page's own list, yet reported positions still refer to
        // the caller's order, so the caller must keep its list unchanged while the page is open.
        this.options.addAll(options);
        this.checkedPosition = checkedPosition;
        if (optionsListView != null) {
            showOptions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_option, container, false);
        titleTxt = view.findViewById(R.id.filterOptionTitleTxt);
        optionsListView = view.findViewById(R.id.filterOptionListView);
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionsListView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mListener != null) {
                // val is always true here, so this page can only choose a value, never clear one.
                mListener.onOptionSelected(position, true);
            }
        });
        view.findViewById(R.id.filterOptionBackTxt).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onFilterBackPressed();
            }
        });
        showOptions();
        return view;
    }

    private void showOptions() {
        titleTxt.setText(title);
        // A new adapter on each call resets any checked item, so the chosen position is checked
        // again below.
        optionsListView.setAdapter(new ArrayAdapter<>(optionsListView.getContext(), android.R.layout.simple_list_item_single_choice, options));
        if (checkedPosition >= 0 && checkedPosition < options.size()) {
            optionsListView.setItemChecked(checkedPosition, true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so inside the filter dialog the dialog gets the
        // events even if the activity also implements the interface; otherwise it fails at once.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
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
        void onOptionSelected(int opt, boolean val);

        void onFilterBackPressed();
    }
}
