/*
 * Checks, on each scroll, how close the last visible row is to the end. Near the end it bumps the
 * page, sets isShowingProgressBar and calls the subclass's onLoadMore. Another load waits until
 * the caller clears that flag and the list has grown past the count recorded at the last load.
 */
package org.cyvelix.adventistgiving.customclasses;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. Pages start at 1, which the
 * caller loads itself; isShowingProgressBar is true while a page is being loaded and the caller
 * clears it when the page arrives.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 3;
    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    public boolean isShowingProgressBar = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // An empty list returns here (0 <= 0), so it never asks for more.
        if (isShowingProgressBar || totalItemCount <= previousTotalItemCount) return;
        // Counting from page 1, the first load asks for page 2; with 20 items it fires once
        // position 17 is visible, since 17 + 3 >= 20.
        if (lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            previousTotalItemCount = totalItemCount;
            currentPage++;
            isShowingProgressBar = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }
}
