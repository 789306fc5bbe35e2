package com.pridevan.plus.common.ui;

/**
 * Delivers onUserVisibilityChanged only while resumed. A hint that arrives before resume is held
 * and replayed in onResume if it was visible.
 */
public class ChildPageFragment extends BaseFragment {

	private boolean resumed;
	private boolean pendingVisible;

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		if (pendingVisible) {
			pendingVisible = false;
			onUserVisibilityChanged(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (resumed) {
			onUserVisibilityChanged(isVisibleToUser);
		} else {
			// Hints that arrive before resume are held, and a later false overwrites an
			// earlier true.
			pendingVisible = isVisibleToUser;
		}
	}

	protected void onUserVisibilityChanged(boolean visibility) {
	}
}
