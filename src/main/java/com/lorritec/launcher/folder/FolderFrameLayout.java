/*
 * FrameLayout that reports its window's visibility changes to an optional listener and can be
 * switched to swallow all touch input.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FolderFrameLayout extends FrameLayout {


	private WindowVisibilityListener listener;
	private boolean touchEnabled = true;

	public FolderFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FolderFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FolderFrameLayout(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	public WindowVisibilityListener getOnWindowVisibilityChangedListener() {
		return listener;
	}
	public void setOnWindowVisibilityChangedListener(
			WindowVisibilityListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The listener is called before the superclass handles the change; with none set, only the
	 * superclass runs.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (listener != null) {
			listener.onVisibilityChanged(visibility);
		}
		super.onWindowVisibilityChanged(visibility);
	}
	
	/**
	 * When disabled, returning true marks every event as handled without passing it to children,
	 * so nothing inside reacts to touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void setDispatchTouchEventEnabled(boolean enabled) {
		touchEnabled = enabled;
	}
	
	public interface WindowVisibilityListener {
		/**
		 * Called with the new visibility of the window this view is attached to.
		 */
		void onVisibilityChanged(int visibility);
	}
}
