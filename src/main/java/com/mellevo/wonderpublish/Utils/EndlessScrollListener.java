package com.mellevo.wonderpublish.Utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages a list while it is scrolled. Scrolling down to within visibleThreshold rows of the end asks
 * onLoadMore for the next page; a list that keeps the numbers of the items it holds (setCurrMin,
 * setCurrMax, as the chat does) is also asked for older items through onLoadPreviousMessages when
 * scrolled up to within visibleThreshold rows of the top. A request is asked for once and not again
 * until the list grows, or until lastRequestFailed says it failed.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private boolean loadingPrevious = false;
    private boolean lastItemVisible = true;
    private int currMin = 0;
    private int currMax = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Asks for the next page: page counts from 1, totalItemsCount is the number of rows held.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    /**
     * Asks for the items before the first one held; page is the lowest item number held
     * (getCurrMin).
     */
    public void onLoadPreviousMessages(int page, int totalItemsCount, RecyclerView view) {
    }

    /**
     * Told whenever the last row comes into view or leaves it.
     */
    public void onLastItemVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        boolean lastVisible = totalItemCount == 0 || lastVisibleItem >= totalItemCount - 1;
        if (lastVisible != lastItemVisible) {
            lastItemVisible = lastVisible;
            onLastItemVisibilityChanged(lastVisible);
        }

        // A shorter list was reset (e.g. refreshed from its first page): paging starts again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The list grew: the request asked for last has been answered.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (loading) {
            return;
        }
        if (dy > 0 && lastVisibleItem + visibleThreshold >= totalItemCount) {
            currentPage++;
            loading = true;
            loadingPrevious = false;
            onLoadMore(currentPage, totalItemCount, view);
        } else if (dy < 0 && currMin > 0 && firstVisibleItem >= 0 && firstVisibleItem <= visibleThreshold) {
            loading = true;
            loadingPrevious = true;
            onLoadPreviousMessages(currMin, totalItemCount, view);
        }
    }

    /**
     * The request asked for last failed: the same page is asked for again on the next scroll.
     */
    public void lastRequestFailed() {
        if (loading && !loadingPrevious && currentPage > 0) {
            currentPage--;
        }
        loading = false;
    }

    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public boolean isLastItemVisible() {
        return lastItemVisible;
    }

    public int getCurrMin() {
        return currMin;
    }

    public void setCurrMin(int currMin) {
        this.currMin = currMin;
    }

    public int getCurrMax() {
        return currMax;
    }

    public void setCurrMax(int currMax) {
        this.currMax = currMax;
    }
}
