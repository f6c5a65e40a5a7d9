/*
 * Stand-in for the sticky-headers library (org.zakariya.stickyheaders), which no registry serves
 * here. A RecyclerView adapter over sections: each section with a header gets a ghost row (a
 * placeholder as tall as the header, which StickyHeaderLayoutManager lays out in the flow) and its
 * header row (which the layout manager places over the ghost or pins at the top), then one row per
 * item. Subclasses describe the sections and create and bind the holders. Only the members the
 * app calls or overrides are written; footers are not drawn (the app has none).
 */
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SectioningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_GHOST_HEADER = 1;
    static final int TYPE_ITEM = 2;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends RecyclerView.ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    // one entry per adapter position, rebuilt from the section counts by getItemCount()
    private int[] rowTypes = new int[0];
    private int[] rowSections = new int[0];
    private int[] rowItemIndices = new int[0];
    private int[] headerPositions = new int[0];

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        throw new UnsupportedOperationException("onCreateItemViewHolder is not implemented");
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        throw new UnsupportedOperationException("onCreateHeaderViewHolder is not implemented");
    }

    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View ghost = new View(parent.getContext());
        ghost.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(ghost);
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
    }

    /** The sections or their items changed: rebuilds every row. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    private void buildRows() {
        int sections = getNumberOfSections();
        int total = 0;
        for (int s = 0; s < sections; s++) {
            total += (doesSectionHaveHeader(s) ? 2 : 0) + getNumberOfItemsInSection(s);
        }
        int[] types = new int[total];
        int[] rowSection = new int[total];
        int[] itemIndices = new int[total];
        int[] headers = new int[sections];
        int p = 0;
        for (int s = 0; s < sections; s++) {
            headers[s] = -1;
            if (doesSectionHaveHeader(s)) {
                types[p] = TYPE_GHOST_HEADER;
                rowSection[p++] = s;
                headers[s] = p;
                types[p] = TYPE_HEADER;
                rowSection[p++] = s;
            }
            int items = getNumberOfItemsInSection(s);
            for (int i = 0; i < items && p < total; i++) {
                types[p] = TYPE_ITEM;
                rowSection[p] = s;
                itemIndices[p++] = i;
            }
        }
        rowTypes = types;
        rowSections = rowSection;
        rowItemIndices = itemIndices;
        headerPositions = headers;
    }

    private void ensureRows(int position) {
        if (position >= rowTypes.length) {
            buildRows();
        }
    }

    /** The section the row at this adapter position belongs to. */
    int getSectionForAdapterPosition(int position) {
        ensureRows(position);
        return rowSections[position];
    }

    /** The adapter position of the section's header row, or -1 when it has none. */
    int getHeaderAdapterPosition(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < headerPositions.length ? headerPositions[sectionIndex] : -1;
    }

    @Override
    public int getItemCount() {
        buildRows();
        return rowTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        ensureRows(position);
        return rowTypes[position];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, 0);
            case TYPE_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            default:
                return onCreateItemViewHolder(parent, 0);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ensureRows(position);
        switch (rowTypes[position]) {
            case TYPE_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, rowSections[position], 0);
                break;
            case TYPE_ITEM:
                onBindItemViewHolder((ItemViewHolder) holder, rowSections[position], rowItemIndices[position], 0);
                break;
            default:
                break;
        }
    }
}
