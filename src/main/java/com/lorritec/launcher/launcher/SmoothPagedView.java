package com.lorritec.launcher.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * A pager whose snaps ease out smoothly.
 */
public abstract class SmoothPagedView extends PagedView {

    /** Fast start, long gentle stop: 1 - (1 - t)^5. */
    public static class ScrollInterpolator implements Interpolator {
        public ScrollInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            t -= 1f;
            return t * t * t * t * t + 1f;
        }
    }

    public SmoothPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Interpolator getScrollInterpolator() {
        return new ScrollInterpolator();
    }
}
