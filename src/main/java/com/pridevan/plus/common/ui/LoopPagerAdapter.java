/*
 * Pager adapter over a caller-supplied list of views, optionally looping. In infinite mode each
 * large position maps back to a list item by modulo. So one view instance serves many positions
 * and is moved between parents rather than duplicated.
 */
package com.pridevan.plus.common.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * In infinite mode the count is Integer.MAX_VALUE and positions wrap modulo the item count. An
 * empty list reports a count of zero.
 */
public class LoopPagerAdapter extends PagerAdapter {
	private boolean infinite;

	public LoopPagerAdapter(boolean infinite) {
		super();
		this.infinite = infinite;
	}

	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}

	/**
	 * Holds the caller's list by reference, so later changes to that list show up here.
	 */
	private ArrayList<View> items;

	public void setItems(ArrayList<View> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null || items.isEmpty() ? 0 : infinite ? Integer.MAX_VALUE : items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// For example, with 3 items, position 7 maps to item 1. A non-empty list must have been
		// set first; getCount reports 0 otherwise, so the pager asks for no items.
		position = position % items.size();
		View view = items.get(position);
		// A view can already be attached because the same view returns at several positions. It is
		// removed first so addView receives it without a parent.
		if (view.getParent() != null) {
			container.removeView(view);
		}
		container.addView(view);
		return items.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}
}
