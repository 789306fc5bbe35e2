package com.lorritec.launcher.folder;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages fade linearly toward 0.3 alpha as they move off centre and are fully transparent beyond
 * one page away.
 */
public class AlphaPageTransformer implements ViewPager.PageTransformer {

	private static float minAlpha = 0.3f;
	private static float alphaRange = 1f - minAlpha;

	@SuppressLint("NewApi")
	@Override
	public void transformPage(View view, float position) {
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0);
		} else if (position <= 0) { // [-1,0]
			// For example, position -0.5 gives 0.3 + 0.5 × 0.7 = 0.65.
			view.setAlpha(minAlpha + (1 + position) * alphaRange);
		} else if (position <= 1) { // (0,1]
			// Fade the page out.
			view.setAlpha(minAlpha + (1 - position) * alphaRange);
		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0);
		}

	}

}
