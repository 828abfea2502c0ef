/*
 * Endless-scroll listener for list views. onScroll calls the subclass's loadMore once the last
 * visible row is within threshold rows of the end, then blocks further calls until the item count
 * grows past the count it last saw.
 */
package com.raltalix.digivents.ui.listeners;

import android.widget.AbsListView;

public abstract class LazyLoader implements AbsListView.OnScrollListener {
    private static final int DEFAULT_THRESHOLD = 10;

    // aspettiamo che la lista si muova per iniziare a considerare le pagine
    private boolean loading = true;
    private int threshold;
    private int previousTotal = 0;

    /**
     * @param threshold The offset from the end of the list
     */
    public LazyLoader( int threshold ) {
        this.threshold = threshold;
    }

    public LazyLoader() {
        this.threshold = DEFAULT_THRESHOLD;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loading clears only when totalItemCount exceeds previousTotal, so a load that adds no
        // items stops any later loadMore call.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With threshold 10 and 50 items, rows 30 to 39 visible give 30 + 10 >= 40, so loadMore
        // fires once and the listener waits for more than 50 items.
        if (!loading && firstVisibleItem + visibleItemCount >= (totalItemCount - threshold)) {
            loading = true;
            loadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public abstract void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
