/*
 * A FrameLayout used as a root container. It times touch dispatch and dispatchDraw with
 * System.nanoTime and keeps a label built from its tag, but none of these values is stored.
 * Layout, requestLayout, detach and finalize all call straight through to the superclass, so it
 * behaves like a plain FrameLayout.
 */
package com.lorritec.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RootFrameLayout extends FrameLayout {
    private String tagLabel;
    private static int count = 0;
    private static long lastDispatchTime = 0;

    public RootFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateTagLabel();
    }

    public RootFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateTagLabel();
    }

    /**
     * With no AttributeSet no tag can come from XML, so this constructor always leaves tagLabel as
     * "".
     */
    public RootFrameLayout(Context context) {
        super(context);
        updateTagLabel();
    }

    /**
     * A String tag such as "root" becomes ".root"; any other tag, or none, gives "".
     */
    private void updateTagLabel() {
        Object tag = getTag();
        if (tag instanceof String) {
            tagLabel = "." + (String) tag;
        } else {
            tagLabel = "";
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        long start = System.nanoTime();
        boolean result = super.dispatchTouchEvent(event);
        long duration = (System.nanoTime() - start);
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long start = System.nanoTime();
        super.dispatchDraw(canvas);
        long duration = (System.nanoTime() - start);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
