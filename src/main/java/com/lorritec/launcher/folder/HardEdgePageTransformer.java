package com.lorritec.launcher.folder;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages within one page of centre are fully opaque; all others are hidden, with no fade.
 */
public class HardEdgePageTransformer implements ViewPager.PageTransformer {

	@SuppressLint("NewApi")
	@Override
	public void transformPage(View view, float position) {
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0);
		} else if (position <= 0) { // [-1,0]
			// Use the default slide transition when moving to the left page
			view.setAlpha(1);
		} else if (position <= 1) { // (0,1]
			view.setAlpha(1);
		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0);
		}

	}

}
