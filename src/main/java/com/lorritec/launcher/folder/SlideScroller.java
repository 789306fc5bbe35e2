/*
 * Moves one child view from its current hit rectangle to a target position by calling layout()
 * each frame. startSlide stops any slide in progress, starts a 300 ms decelerating Scroller
 * between the two top-left corners and posts itself to the parent. run lays the view out at the
 * current position, keeping its size, then invalidates the parent and reposts until the scroller
 * finishes.
 */
package com.lorritec.launcher.folder;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * 移动过程中滑动实现
 */
public class SlideScroller implements Runnable {
    private Scroller scroller;
    private View parentView = null;
    private View slideView;
    private Rect hitRect;

    public SlideScroller(View parentView) {
        this.parentView = parentView;
        hitRect = new Rect();
        DecelerateInterpolator di = new DecelerateInterpolator();
        this.scroller = new Scroller(parentView.getContext(), di);
    }

    @Override
    public void run() {
        int startX = -1;
        int startY = -1;

        // computeScrollOffset returns false once finished, but the current position is still
        // applied, so the view lands exactly on its target.
        boolean done = !scroller.computeScrollOffset();

        startX = scroller.getCurrX();
        startY = scroller.getCurrY();

        View v = slideView;
        v.layout(startX, startY, startX + v.getWidth(), startY + v.getHeight());
        parentView.postInvalidate();

        if (!done) {
            parentView.post(this);
        }
    }

    /**
     * 开启滑动
     *
     * @param slideView 移动的View
     * @param desrect   目标位置
     */
    public void startSlide(final View slideView, Rect desrect) {
        if (slideView != null) {
            stopSlide();
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }

            Rect startRect = hitRect;

            this.slideView = slideView;

            slideView.getHitRect(startRect);
            // Only the target's left and top are used, and the view keeps its size; an identical
            // rectangle starts nothing.
            if (!startRect.equals(desrect)) {

                int sx = startRect.left;
                int sy = startRect.top;
                int dx = desrect.left - sx;
                int dy = desrect.top - sy;

                scroller.startScroll(sx, sy, dx, dy, 300);
                parentView.post(this);
            }
        }
    }

    /**
     * 结束滑动
     */
    public void stopSlide() {
        // After an abort the scroller sits at its final position, which is applied right away
        // before any pending callback is removed.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            run();
        }

        parentView.removeCallbacks(this);
    }
}
