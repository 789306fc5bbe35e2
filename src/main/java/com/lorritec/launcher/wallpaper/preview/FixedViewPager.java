/*
 * A ViewPager whose touch handling swallows any IllegalArgumentException thrown by the base class
 * instead of letting it propagate.
 */
package com.lorritec.launcher.wallpaper.preview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {
    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false when the base call throws, so that event counts as neither consumed nor
        // intercepted.
        boolean ret = false;
        try {
            ret = super.onTouchEvent(ev);
        } catch(IllegalArgumentException exp){
            // ignore touch errors thrown by ViewPager
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exp){
            // ignore touch errors thrown by ViewPager
        }

        return ret;
    }
}
