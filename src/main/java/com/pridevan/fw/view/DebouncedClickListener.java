/*
 * Forwards a click to onDebouncedClick only when the view's activity is alive and at least the
 * interval has passed since the last forwarded click.
 */
package com.pridevan.fw.view;

import android.view.View;

import com.pridevan.fw.util.UiUtils;

/**
 * Handles clicks, ignoring repeated clicks within 500 ms.
 *
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

	private long lastClickTime = 0L;
	private final long minIntervalMillis;
	
	public DebouncedClickListener() {
		this.minIntervalMillis = 500L;
	}
	
	@Override
	public void onClick(View v) {
		if (UiUtils.isViewAlive(v)) {
			final long now = System.currentTimeMillis();
			if (Math.abs(now - lastClickTime) >= minIntervalMillis) {
				// Only forwarded clicks update the time, so dropped clicks do not extend the wait.
				lastClickTime = now;
				onDebouncedClick(v);
			}
		}
	}
	
	public abstract void onDebouncedClick(View v);
}
