/*
 * Shows a list of resource-type keys as rows, each a TextView with a display title and a left
 * icon. onCreateViewHolder inflates the cell, and onBindViewHolder maps the key at a position
 * through getTitle and getIcon. The adapter keeps the caller's list reference, and refreshItems
 * rewrites that list in place, so the list is shared and must be mutable. Any key that neither
 * switch knows throws IllegalArgumentException at bind time.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

public class AvailableItemsAdapter extends RecyclerView.Adapter<AvailableItemsAdapter.ViewHolder> {

    private List<String> availableItems;
    private Context mContext;

    public AvailableItemsAdapter(Context context, List<String> availableItems) {
        this.mContext = context;
        this.availableItems = availableItems;
    }

    @Override
    public AvailableItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.available_item_cell, parent, false);
        return new AvailableItemsAdapter.ViewHolder(view);
    }

    /**
     * Several keys share a label, so "QA" and "Practice" both show "Quiz". An unknown key throws
     * instead of showing a blank row.
     */
    private String getTitle(String name) {
        switch (name) {
            case "Notes":
            case "ShareNotes":      return "Read";
            case "QA":
            case "Practice":        return "Quiz";
            case "FlashCards":      return "Flashcards";
            case "Revision":        return "Revision";
            case "WebLink":         return "Solution";
            case "VideoLink":       return "Video";
            case "allowToAddResources":  return "Add";
            default:                throw new IllegalArgumentException("Name is not defined for " + name);
        }
    }

    /**
     * The keys here match getTitle's keys. When a key is added, both switches need it, or binding
     * that key throws.
     */
    private Drawable getIcon(String name) {
        switch (name) {
            case "Notes":
            case "ShareNotes":      return getDrawable(R.drawable.ic_book);
            case "QA":
            case "Practice":
            case "FlashCards":      return getDrawable(R.drawable.ic_quiz_icon);
            case "Revision":        return getDrawable(R.drawable.ic_quiz_icon);
            case "WebLink":         return getDrawable(R.drawable.ic_book);
            case "VideoLink":       return getDrawable(R.drawable.ic_video_icon);
            case "allowToAddResources":  return getDrawable(R.drawable.ic_add_icon);
            default:                throw new IllegalArgumentException("Icon is not defined for " + name);
        }
    }

    private Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(mContext, id);
    }

    @Override
    public void onBindViewHolder(AvailableItemsAdapter.ViewHolder holder, int position) {

        String item = availableItems.get(position);

        holder.txtItemName.setText(getTitle(item));
        // The icon goes in the left slot at its intrinsic size, and the top, right and bottom
        // slots are cleared.
        holder.txtItemName.setCompoundDrawablesWithIntrinsicBounds(getIcon(item),
                null, null, null);
    }

    @Override
    public int getItemCount() {
        return availableItems.size();
    }

    public void refreshItems(List<String> newItemList) {
        // The list is cleared first, so passing the adapter's own list as newItemList leaves it
        // empty.
        availableItems.clear();
        availableItems.addAll(newItemList);
        // No per-item changes are computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtItemName;

        public ViewHolder(View itemView) {
            super(itemView);
            // The TextView is found once per holder, so binding does not search the view tree
            // again.
            txtItemName = (TextView) itemView.findViewById(R.id.txt_available_item);
        }
    }
}
