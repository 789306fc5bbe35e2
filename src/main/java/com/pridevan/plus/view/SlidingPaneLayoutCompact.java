package com.pridevan.plus.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The support library's SlidingPaneLayout, with the pane opening from the left.
 */
public class SlidingPaneLayoutCompact extends SlidingPaneLayout {

    public SlidingPaneLayoutCompact(Context context) {
        super(context);
    }

    public SlidingPaneLayoutCompact(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPaneLayoutCompact(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isPaneOpen() {
        return isOpen();
    }

    public void setShadowResourceLeft(int resId) {
        setShadowResource(resId);
    }
}
