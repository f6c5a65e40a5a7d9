/*
 * Shows a list of tags as "#"-prefixed chips and lets the user select one at a time. The selection
 * is tracked through the holder last clicked plus the position stored in it, and binding
 * highlights only the row whose position matches. A click restyles the chips at once and logs an
 * analytics event. After a 100 ms delay it records the position, tells the fragment which tag was
 * picked and rebinds every row.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.LevelFragment;

import java.util.List;

public class LevelTagsAdapter extends RecyclerView.Adapter<LevelTagsAdapter.ViewHolder> {
    private List<String> tagsList;
    private Context context;
    private LevelFragment fragment;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holder of the selected chip; it is null until the first click, so no chip starts
     * highlighted.
     */
    private ViewHolder selectedViewHolder;

    public LevelTagsAdapter(Context context, List<String> tagsList, LevelFragment fragment) {
        this.context = context;
        this.tagsList = tagsList;
        this.fragment = fragment;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return tagsList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.tagTitle.setText("#" + tagsList.get(position));

        // The check compares positions because the stored holder may by now be bound to a
        // different row.
        if(selectedViewHolder != null && selectedViewHolder.holderPosition == position) {
            holder.tagTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.tags_selected_boundary));
            holder.tagTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.tagTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.tags_boundary));
            holder.tagTitle.setTextColor(Color.parseColor("#8a444444"));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicking the chip that is already selected is ignored, so no repeat event or
                // callback fires.
                if(selectedViewHolder != null && selectedViewHolder.holderPosition == position) {
                    return;
                }
                holder.tagTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.tags_selected_boundary));
                holder.tagTitle.setTextColor(ContextCompat.getColor(context, R.color.white));

                if (selectedViewHolder == null) {
                    selectedViewHolder = holder;
                } else {
                    // Restyles the previously selected chip as unselected before the clicked
                    // holder takes its place.
                    selectedViewHolder.tagTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.tags_boundary));
                    selectedViewHolder.tagTitle.setTextColor(Color.parseColor("#8a444444"));
                    selectedViewHolder = holder;
                }
                //Tag Click
                Bundle bundle = new Bundle();
                // The logged name includes the leading "#" added when binding.
                bundle.putString("item_name", holder.tagTitle.getText().toString());
                bundle.putString("content_type", "item_tag");
                mFirebaseAnalytics.logEvent("Tag_Click", bundle);

                // Until this runs, the selected holder's holderPosition still holds its earlier
                // value; afterwards the full rebind makes every style match it. Example: when
                // moving from tag 0 to tag 2, after 100 ms holderPosition becomes 2, the fragment
                // gets tagClicked(2), and rebinding highlights only row 2.
                selectedViewHolder.tagTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedViewHolder.holderPosition = position;
                        fragment.tagClicked(position);
                        notifyDataSetChanged();
                    }
                },100);

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.tags_view_item, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Position this holder had when it was last selected; it is read only through
         * selectedViewHolder.
         */
        int holderPosition;
        TextView tagTitle;

        public ViewHolder(View itemView) {
            super(itemView);

            tagTitle = itemView.findViewById(R.id.tagTitle);

        }
    }
}
