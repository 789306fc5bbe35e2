package com.pridevan.plus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The support library's ViewPager.
 */
public class PlusViewPagerCompact extends ViewPager {

    public PlusViewPagerCompact(Context context) {
        super(context);
    }

    public PlusViewPagerCompact(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
