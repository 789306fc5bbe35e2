/*
 * A FrameLayout that times touch dispatch and layout with System.nanoTime and keeps a label built
 * from its tag. Only the layout time is stored, in lastLayoutDuration. Drawing and requestLayout
 * are passed straight to FrameLayout, so on screen it behaves like a plain FrameLayout.
 */
package com.lorritec.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InspectableFrameLayout extends FrameLayout {

    private String tagLabel;
    private long lastLayoutDuration;
    private static int instanceCount = 0;

    public InspectableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateTagLabel();
    }

    public InspectableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateTagLabel();
    }

    /**
     * Called from the constructors after super has applied the XML attributes, so a String tag set
     * in the layout is visible here. A tag of "root" gives ".root"; a missing tag or one that is
     * not a String gives "".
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
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        long start = System.nanoTime();
        // Static, so it counts layout passes over every instance together, not the number of
        // instances.
        instanceCount++;
        super.onLayout(changed, left, top, right, bottom);
        lastLayoutDuration = System.nanoTime() - start;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
