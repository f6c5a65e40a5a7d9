/*
 * Stand-in for the sticky-headers library (org.zakariya.stickyheaders), which no registry serves
 * here. A vertical RecyclerView layout manager for a SectioningAdapter: ghost and item rows are
 * laid out one under the other; each section's header is drawn over its ghost row, and the header
 * of the section at the top stays pinned at the top until the next section's header pushes it up.
 * A header view carries the tag R.id.sticky_header_view_field (StickyHeadersResourceIds): TRUE
 * while it is pinned, FALSE otherwise. Only the members the app calls are written.
 */
package org.zakariya.stickyheaders;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class StickyHeaderLayoutManager extends RecyclerView.LayoutManager {

    private SectioningAdapter adapter;
    // the first row in the flow (never a header row) and its top, relative to the top padding
    private int anchorPosition;
    private int anchorOffset;
    // heights of the flow rows laid out last, by adapter position, and of headers, by section
    private final SparseIntArray rowHeights = new SparseIntArray();
    private final SparseIntArray headerHeights = new SparseIntArray();
    private boolean reachedEnd;
    private int contentBottom;

    public StickyHeaderLayoutManager() {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        setAdapter(newAdapter);
        anchorPosition = 0;
        anchorOffset = 0;
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        forgetHeights();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetHeights();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetHeights();
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetHeights();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        forgetHeights();
    }

    private void forgetHeights() {
        headerHeights.clear();
        rowHeights.clear();
    }

    private void setAdapter(RecyclerView.Adapter<?> newAdapter) {
        adapter = newAdapter instanceof SectioningAdapter ? (SectioningAdapter) newAdapter : null;
        forgetHeights();
    }

    @Override
    public void scrollToPosition(int position) {
        anchorPosition = position;
        anchorOffset = 0;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        if (adapter == null) {
            // laid out before the layout manager saw its RecyclerView attached: find the adapter
            // through the parent of a child
            View child = recycler.getViewForPosition(0);
            addView(child);
            if (child.getParent() instanceof RecyclerView) {
                setAdapter(((RecyclerView) child.getParent()).getAdapter());
            }
            removeAndRecycleView(child, recycler);
            if (adapter == null) {
                throw new IllegalStateException("StickyHeaderLayoutManager needs a SectioningAdapter");
            }
        }
        fill(recycler, state, true);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0 || adapter == null) {
            return 0;
        }
        int moved = shiftAnchor(-dy, recycler, state);
        int pushedBack = fill(recycler, state, true);
        return -(moved + pushedBack);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(getHeight(), state.getItemCount() * averageRowHeight());
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int range = computeVerticalScrollRange(state);
        if (reachedEnd && contentBottom <= getHeight() - getPaddingBottom()) {
            return Math.max(0, range - getHeight());
        }
        return Math.max(0, Math.min(range - getHeight(), anchorPosition * averageRowHeight() - anchorOffset));
    }

    private int averageRowHeight() {
        int n = rowHeights.size();
        if (n == 0) {
            return Math.max(1, getHeight());
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += rowHeights.valueAt(i);
        }
        return (int) Math.max(1, sum / n);
    }

    private boolean isHeader(int position) {
        return adapter.getItemViewType(position) == SectioningAdapter.TYPE_HEADER;
    }

    /**
     * Moves the content down by delta pixels (up when negative), stopping at the top of the
     * first row, and moves the anchor to the row now at the top. Returns the distance moved.
     */
    private int shiftAnchor(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (anchorPosition >= count) {
            anchorPosition = count - 1;
            anchorOffset = 0;
        }
        if (anchorPosition > 0 && isHeader(anchorPosition)) {
            anchorPosition--;
        }
        anchorOffset += delta;
        while (anchorOffset > 0) {
            int previous = anchorPosition - 1;
            while (previous >= 0 && isHeader(previous)) {
                previous--;
            }
            if (previous < 0) {
                break;
            }
            anchorPosition = previous;
            anchorOffset -= rowHeight(previous, recycler);
        }
        int moved = delta;
        if (anchorOffset > 0) {
            moved -= anchorOffset;
            anchorOffset = 0;
        }
        while (anchorOffset < 0) {
            int height = rowHeight(anchorPosition, recycler);
            if (anchorOffset + height > 0) {
                break;
            }
            int next = anchorPosition + 1;
            while (next < count && isHeader(next)) {
                next++;
            }
            if (next >= count) {
                break;
            }
            anchorOffset += height;
            anchorPosition = next;
        }
        return moved;
    }

    /** Height of a flow row that may not be laid out: a ghost row is as tall as its header. */
    private int rowHeight(int position, RecyclerView.Recycler recycler) {
        int known = rowHeights.get(position, -1);
        if (known >= 0) {
            return known;
        }
        if (adapter.getItemViewType(position) == SectioningAdapter.TYPE_GHOST_HEADER) {
            return headerHeight(adapter.getSectionForAdapterPosition(position), recycler, null);
        }
        View view = recycler.getViewForPosition(position);
        int height = measureRow(view);
        recycler.recycleView(view);
        return height;
    }

    private int headerHeight(int section, RecyclerView.Recycler recycler, SparseArray<View> fetched) {
        int known = headerHeights.get(section, -1);
        if (known >= 0 && fetched == null) {
            return known;
        }
        View header = recycler.getViewForPosition(adapter.getHeaderAdapterPosition(section));
        int height = measureRow(header);
        headerHeights.put(section, height);
        if (fetched != null) {
            fetched.put(section, header);
        } else {
            recycler.recycleView(header);
        }
        return height;
    }

    private int measureRow(View view) {
        measureChildWithMargins(view, 0, 0);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    /**
     * Lays out the rows from the anchor down to the bottom edge, then the headers. When the last
     * row ends above the bottom edge, the content is moved down (as far as the top allows) and
     * laid out again; returns that distance.
     */
    private int fill(RecyclerView.Recycler recycler, RecyclerView.State state, boolean allowPushBack) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            recycleScrap(recycler);
            return 0;
        }
        shiftAnchor(0, recycler, state);
        rowHeights.clear();

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        boolean unbounded = getHeightMode() == View.MeasureSpec.UNSPECIFIED;
        int bottom = unbounded ? Integer.MAX_VALUE : getHeight() - getPaddingBottom();

        SparseArray<View> headers = new SparseArray<>();
        SparseIntArray ghostTops = new SparseIntArray();
        int topSection = -1;
        int y = top + anchorOffset;
        int position = anchorPosition;
        while (position < count && y < bottom) {
            int type = adapter.getItemViewType(position);
            if (type == SectioningAdapter.TYPE_HEADER) {
                position++;
                continue;
            }
            int section = adapter.getSectionForAdapterPosition(position);
            if (topSection < 0) {
                topSection = section;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            int height;
            if (type == SectioningAdapter.TYPE_GHOST_HEADER) {
                height = headerHeight(section, recycler, headers);
                view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                layoutDecorated(view, left, y, right, y + height);
                ghostTops.put(section, y);
            } else {
                height = measureRow(view);
                layoutDecoratedWithMargins(view, left, y, left + getDecoratedMeasuredWidth(view)
                        + ((RecyclerView.LayoutParams) view.getLayoutParams()).leftMargin
                        + ((RecyclerView.LayoutParams) view.getLayoutParams()).rightMargin, y + height);
            }
            rowHeights.put(position, height);
            y += height;
            position++;
        }
        reachedEnd = position >= count;
        contentBottom = y;

        if (allowPushBack && !unbounded && reachedEnd && y < bottom && (anchorPosition > 0 || anchorOffset < 0)) {
            for (int i = 0; i < headers.size(); i++) {
                recycler.recycleView(headers.valueAt(i));
            }
            int moved = shiftAnchor(bottom - y, recycler, state);
            fill(recycler, state, false);
            return moved;
        }

        // headers last, so that they are drawn over the rows
        if (topSection >= 0 && adapter.getHeaderAdapterPosition(topSection) >= 0 && headers.get(topSection) == null) {
            headerHeight(topSection, recycler, headers);
        }
        for (int i = 0; i < headers.size(); i++) {
            int section = headers.keyAt(i);
            View header = headers.valueAt(i);
            addView(header);
            int height = getDecoratedMeasuredHeight(header);
            int headerTop = ghostTops.get(section, Integer.MIN_VALUE);
            boolean pinned = false;
            if (section == topSection && !unbounded) {
                int pinnedTop = Math.max(headerTop, top);
                // the next section's header pushes this one up
                for (int j = 0; j < ghostTops.size(); j++) {
                    if (ghostTops.keyAt(j) > section) {
                        pinnedTop = Math.min(pinnedTop, ghostTops.valueAt(j) - height);
                        break;
                    }
                }
                pinned = pinnedTop != headerTop;
                headerTop = pinnedTop;
            }
            layoutDecoratedWithMargins(header, left, headerTop, right, headerTop + height);
            header.setTag(StickyHeadersResourceIds.sticky_header_view_field, pinned);
        }
        recycleScrap(recycler);
        return 0;
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }
}
