package com.pridevan.plus.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EnhancedSlidingPaneLayout extends SlidingPaneLayoutCompact {

    private boolean slidingEnabled = true;

    public EnhancedSlidingPaneLayout(Context context) {
        super(context);
    }

    /**
     * <p>Constructor for EnhancedSlidingPaneLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public EnhancedSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>Constructor for EnhancedSlidingPaneLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     * @param defStyle a int.
     */
    public EnhancedSlidingPaneLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * <p>setSlidingEnabled.</p>
     *
     * @param enabled a boolean.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With sliding disabled a closed pane leaves every drag to its children.
        if (!slidingEnabled && !isOpen()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canScroll(View v,
            boolean checkV, int dx, int x, int y) {
        // A ViewPager child is judged by its own page bounds, not by the default scroll check, so
        // the pane only slides once the pager cannot move further.
        if (v instanceof ViewPager) {
            // While the pane is open, pagers never claim the drag, so the gesture always goes to
            // the pane.
            if (isOpen()) {
                return false;
            }
            
            // dx is negated because a finger moving right (positive dx) asks the pager for the
            // previous page, a negative direction.
            return checkV && canScrollPager((ViewPager) v, -dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * <p>canScrollPager.</p>
     *
     * @param viewPager a {@link android.support.v4.view.ViewPager} object.
     * @param direction a int.
     * @return a boolean.
     */
    boolean canScrollPager(ViewPager viewPager, int direction) {

        int count = 0;
        final PagerAdapter pagerAdapter = viewPager.getAdapter();
        // With no adapter the count stays 0, so only a backward move from an item above 0 can
        // report true.
        if (pagerAdapter != null) {
            count = pagerAdapter.getCount();
        }

        int currentItem = viewPager.getCurrentItem();
        // The pre-increment and pre-decrement compare the next index against the last index; with
        // 3 pages at item 2, 3 > 2 gives false.
        if (direction == 0 || direction < 0 && currentItem <= 0 || direction > 0 && ++currentItem > --count) {
            return false;
        }
        return true;

    }
}
