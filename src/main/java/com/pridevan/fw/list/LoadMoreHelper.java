/*
 * Drives paged loading for a scrolling list by counting pages requested and pages finished in two
 * atomic counters, where any gap between them means a page is loading. The scroll listener set in
 * the constructor asks the callback whether more pages exist, then either loads the next page or
 * reports a page request. The callback must call onLoadFinished when its page is done, or no
 * further page will load.
 */
package com.pridevan.fw.list;

import android.widget.AbsListView;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadMoreHelper {

	private final AtomicInteger loadedCount = new AtomicInteger();
	private final AtomicInteger requestedCount = new AtomicInteger();
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires once the last item is visible and no page is pending, e.g. first 10 plus 5
			// visible reaches a total of 15.
			if (firstVisibleItem + visibleItemCount >= totalItemCount 
					&& !isLoading()) {
				if (canLoadMore()) {
					loadNextPage();
				}
				else {
					requestPage(1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	};

	private final LoadMoreCallback callback;

	public LoadMoreHelper(final AbsListView view, LoadMoreCallback callback) {
		view.setOnScrollListener(scrollListener);
		this.callback = callback;
	}

	/**
	 * Marks the pending page as loaded.
	 */
	public void onLoadFinished() {
		int requested = requestedCount.intValue();
		// The compare-and-set moves the loaded count up only when exactly one page is pending, so
		// a repeated call changes nothing.
		loadedCount.compareAndSet(requested - 1, requested);
		if (!canLoadMore()) {
			requestPage(1);
		}
	}

	private boolean canLoadMore() {
		return callback != null && callback.shouldLoadMore(this);
	}

	/**
	 * Load the next page unless a page is still loading.
	 */
	public void loadNextPage() {
		if (!isLoading()) {
			requestedCount.incrementAndGet();
			callback.loadMore(this);
		}
	}

	private void requestPage(int pageCount) {
		if (callback != null) {
			callback.onRequestPage(this, pageCount);
		}
	}

	private boolean isLoading() {
		return loadedCount.intValue() != requestedCount.intValue();
	}

	public static interface LoadMoreCallback {
		boolean shouldLoadMore(LoadMoreHelper helper);

		/**
		 * Invoked by the helper to load the next page. 
		 */
		void loadMore(LoadMoreHelper helper);
		
		void onRequestPage(LoadMoreHelper helper, int pageCount);
	}
}
