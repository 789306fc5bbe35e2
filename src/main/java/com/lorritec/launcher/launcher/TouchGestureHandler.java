package com.lorritec.launcher.launcher;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on a gadget for a sideways swipe, which belongs to the pages, not to the
 * gadget. Values 6 and 8 are the gadget's left and right edges on screen.
 */
public class TouchGestureHandler {
    public static final int KEY_LEFT = 6;
    public static final int KEY_RIGHT = 8;

    private final int[] values = new int[10];
    private float downX;
    private boolean swiping;

    public void setValue(int key, int value) {
        values[key] = value;
    }

    /** True once the touch has become a swipe or left the gadget's edges. */
    public boolean handleTouch(View view, MotionEvent event) {
        float rawX = event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = rawX;
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (Math.abs(rawX - downX) > slop || rawX < values[KEY_LEFT] || rawX > values[KEY_RIGHT]) {
                    swiping = true;
                }
                break;
            default:
                break;
        }
        return swiping;
    }
}
