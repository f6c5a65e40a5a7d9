/*
 * Binds each IndependentResModel to an independent_res_list_item row and picks its label by
 * looking up the resource id in two marker strings that the adapter holds. The strings are set at
 * construction and replaced through refresh, which rebinds every row so the labels follow the
 * latest markers. The inner ViewHolder reads both strings directly each time it binds a row.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.constants.ResourceKeys;
import com.android.wslibrary.models.IndependentResModel;
import com.android.wslibrary.parsing.WsUtils;
import com.mellevo.winners.R;

import java.util.List;

/**
 * List adapter for resources outside the books (current affairs, notes, quizzes). Each row shows
 * the resource's name, its date and an "updated" or "new" label taken from the two marker strings
 * of IndependentResHelper. The screens handle taps on the rows themselves.
 */
public class IndependentResAdapter extends RecyclerView.Adapter<IndependentResAdapter.ViewHolder> {
    private List<IndependentResModel> resourcesList;
    /**
     * Checked with a substring test: a resource counts as opened when this text contains its id
     * formatted with ResourceKeys.USED_RES_FORMAT.
     */
    private String usedResStr = "";
    /**
     * Holds ids formatted with ResourceKeys.UPDATED_OR_NEW_RES_FORMAT; a resource found here gets
     * a label, and usedResStr decides which of the two it gets.
     */
    private String updatedOrNewResStr = "";
    private ColorStateList updatedBgColor;
    private ColorStateList newBgColor;

    public IndependentResAdapter(Context context, List<IndependentResModel> resourcesList, String usedResStr, String updatedOrNewResStr) {
        this.resourcesList = resourcesList;
        this.usedResStr = usedResStr;
        this.updatedOrNewResStr = updatedOrNewResStr;
        // Both tints are resolved once here and shared by every row, so bind does not look them up
        // again.
        updatedBgColor = ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccentOld));
        newBgColor = ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent));
    }

    @Override
    public int getItemCount() {
        return resourcesList.size();
    }

    /**
     * Takes the helper's current marker strings and redraws the list.
     */
    public void refresh(String usedResStr, String updatedOrNewResStr) {
        this.usedResStr = usedResStr;
        this.updatedOrNewResStr = updatedOrNewResStr;
        // The labels depend on the marker strings, not on the list, so every bound row has to be
        // redrawn rather than a single item.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.independent_res_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(resourcesList.get(position));
    }

    /**
     * Not static, so bind can read the adapter's current marker strings.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView resNameTxt;
        private TextView resDateTxt;
        private TextView label;

        public ViewHolder(View view) {
            super(view);
            resNameTxt = view.findViewById(R.id.resNameTxt);
            resDateTxt = view.findViewById(R.id.resDateTxt);
            label = view.findViewById(R.id.resLabelTxt);
        }

        void bind(IndependentResModel resource) {
            resNameTxt.setText(resource.getResName());
            String createdDate = resource.getCreatedDate();
            // The literal text "null" also counts as no date; the date view is then removed from
            // the layout instead of showing an empty line.
            if (createdDate != null && !createdDate.isEmpty() && !createdDate.equalsIgnoreCase("null")) {
                resDateTxt.setText(WsUtils.formatDate(createdDate, "dd MMM yyyy"));
                resDateTxt.setVisibility(View.VISIBLE);
            } else {
                resDateTxt.setVisibility(View.GONE);
            }
            // "Updated": opened before and marked again since; "new": marked and never opened.
            if (isUpdatedRes(resource.getResId())) {
                label.setText(R.string.updated);
                label.setBackgroundTintList(updatedBgColor);
                label.setVisibility(View.VISIBLE);
            } else if (isNewRes(resource.getResId())) {
                label.setText(R.string.new_);
                label.setBackgroundTintList(newBgColor);
                label.setVisibility(View.VISIBLE);
            } else {
                // Hiding is needed as well as showing, because a recycled holder may still carry
                // the label of the resource it showed before.
                label.setVisibility(View.GONE);
            }
        }

        private boolean isUnusedRes(String resId) {
            return !usedResStr.contains(String.format(ResourceKeys.USED_RES_FORMAT, resId));
        }

        private boolean isNewRes(String resId) {
            return isUnusedRes(resId) && updatedOrNewResStr.contains(String.format(ResourceKeys.UPDATED_OR_NEW_RES_FORMAT, resId));
        }

        /**
         * This and isNewRes split on isUnusedRes, so at most one is true for an id and the order
         * of the checks in bind does not change the result; an id found only in usedResStr, or in
         * neither string, gets no label.
         */
        private boolean isUpdatedRes(String resId) {
            return !isUnusedRes(resId) && updatedOrNewResStr.contains(String.format(ResourceKeys.UPDATED_OR_NEW_RES_FORMAT, resId));
        }
    }
}
