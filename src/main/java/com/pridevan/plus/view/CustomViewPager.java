/*
 * Thin subclass of PlusViewPagerCompact that adds no behavior; both constructors only pass their
 * arguments to the superclass.
 */
package com.pridevan.plus.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * <p>CustomViewPager class.</p>
 *
 */
public class CustomViewPager extends PlusViewPagerCompact {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CustomViewPager(Context context) {
		super(context);
	}

	
}
