/*
 * Holds labels, chosen values and enabled flags in lists the adapter reads directly.
 * setFilterValues refills them in place and notifies the adapter. Values set before the view
 * exists are simply read when the adapter is made in onCreateView. Row taps and the apply, clear
 * and close buttons are only forwarded to the listener; this page changes no filter state itself.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.FilterOptionViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter's first page: one row per field (level, syllabus …) with its chosen value, and the
 * apply, clear and close buttons. It reports to its parent fragment when that handles the filter
 * (FilterDialogFragment), otherwise to the activity.
 */
public class FilterMainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * The adapter is built on these three list instances, so they are refilled, never reassigned;
     * index i in each describes the same row.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> selectedValues = new ArrayList<>();
    private final List<Boolean> enabledFields = new ArrayList<>();
    private FilterOptionViewAdapter adapter;

    public FilterMainFragment() {
    }

    /**
     * The fields, their chosen values ("" for none) and whether each can be chosen yet.
     */
    public void setFilterValues(List<String> labels, List<String> selectedValues, List<Boolean> enabledFields) {
        // The three lists are expected to have the same length, since the adapter pairs them by
        // position.
        this.labels.clear();
        this.labels.addAll(labels);
        this.selectedValues.clear();
        this.selectedValues.addAll(selectedValues);
        this.enabledFields.clear();
        this.enabledFields.addAll(enabledFields);
        // Before onCreateView there is no adapter yet; the new values wait in the lists until it
        // is made.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_main, container, false);
        RecyclerView fieldsRecyclerView = view.findViewById(R.id.filterFieldsRecyclerView);
        fieldsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new FilterOptionViewAdapter(inflater.getContext(), labels, selectedValues, position -> {
            if (mListener != null) {
                // The label is passed on as the option page's title; position is the row index,
                // which FilterDialogFragment uses as the field index.
                mListener.onFilterOptionClick(position, labels.get(position));
            }
        }, enabledFields);
        fieldsRecyclerView.setAdapter(adapter);
        Button applyBtn = view.findViewById(R.id.filterApplyBtn);
        Button clearBtn = view.findViewById(R.id.filterClearBtn);
        Button closeBtn = view.findViewById(R.id.filterCloseBtn);
        applyBtn.setOnClickListener(v -> {
            if (mListener != null) mListener.onClickApply();
        });
        clearBtn.setOnClickListener(v -> {
            if (mListener != null) mListener.onClickClear();
        });
        closeBtn.setOnClickListener(v -> {
            if (mListener != null) mListener.onClickClose();
        });
        return view;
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
        // Cleared so no button press reaches a host the page is no longer attached to; the null
        // checks above rely on this.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFilterOptionClick(int position, String title);

        void onClickApply();

        void onClickClear();

        void onClickClose();
    }
}
