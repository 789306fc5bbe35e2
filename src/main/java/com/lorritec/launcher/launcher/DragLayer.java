package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * The layer over the desktop that holds the drag view: it passes touches to the drag controller
 * while a drag runs and flies dropped pictures to where they land.
 */
public class DragLayer extends FrameLayout {
    /** End styles of an animation: the view goes away, or stays where it landed. */
    public static final int ANIMATION_END_DISAPPEAR = 0;
    public static final int ANIMATION_END_REMAIN_VISIBLE = 1;

    private DragController dragController;
    private DragView animatedView;
    private ValueAnimator dropAnimator;
    private final int[] tempLoc = new int[2];
    private final int[] selfLoc = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMotionEventSplittingEnabled(false);
    }

    public void setup(JwanLauncherActivity launcher, DragController controller) {
        dragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragController != null && dragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragController != null && dragController.onTouchEvent(ev);
    }

    /** Ends the touch in progress, as when the screen goes off. */
    public void cancelTouch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /** The descendant's scaled bounds in this layer; returns the scale it is drawn at. */
    public float getDescendantRect(View descendant, Rect r) {
        float scale = 1f;
        for (View v = descendant; v != null && v != this; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            scale *= v.getScaleX();
        }
        descendant.getLocationOnScreen(tempLoc);
        getLocationOnScreen(selfLoc);
        int left = tempLoc[0] - selfLoc[0];
        int top = tempLoc[1] - selfLoc[1];
        r.set(left, top, left + (int) (descendant.getWidth() * scale), top + (int) (descendant.getHeight() * scale));
        return scale;
    }

    public float getViewScale(View descendant, Rect r) {
        return getDescendantRect(descendant, r);
    }

    public void getViewRectRelativeToSelf(View v, Rect r) {
        getDescendantRect(v, r);
    }

    public View getAnimatedView() {
        return animatedView;
    }

    public void animateViewTo(DragView view, Rect from, Rect to, float finalAlpha, float initScaleX,
            float initScaleY, float finalScaleX, float finalScaleY, int duration, Interpolator motionInterpolator,
            Interpolator alphaInterpolator, Runnable onComplete, int animationEndStyle, View anchorView) {
        animateView(view, from, to, finalAlpha, initScaleX, initScaleY, finalScaleX, finalScaleY, duration,
                motionInterpolator, alphaInterpolator, onComplete, animationEndStyle, anchorView);
    }

    /** Flies the view from one rect to another while it scales and fades. */
    public void animateView(final DragView view, final Rect from, final Rect to, final float finalAlpha,
            final float initScaleX, final float initScaleY, final float finalScaleX, final float finalScaleY,
            int duration, final Interpolator motionInterpolator, final Interpolator alphaInterpolator,
            Runnable onComplete, int animationEndStyle, View anchorView) {
        final float initAlpha = view.getAlpha();
        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float m = motionInterpolator == null ? t : motionInterpolator.getInterpolation(t);
                float a = alphaInterpolator == null ? t : alphaInterpolator.getInterpolation(t);
                view.setTranslationX(from.left + (to.left - from.left) * m);
                view.setTranslationY(from.top + (to.top - from.top) * m);
                view.setScaleX(initScaleX + (finalScaleX - initScaleX) * t);
                view.setScaleY(initScaleY + (finalScaleY - initScaleY) * t);
                view.setAlpha(initAlpha + (finalAlpha - initAlpha) * a);
            }
        };
        animateViewWithListener(view, listener, duration, null, onComplete, animationEndStyle, anchorView);
    }

    public void animateViewWithListener(final DragView view, ValueAnimator.AnimatorUpdateListener listener,
            int duration, TimeInterpolator interpolator, final Runnable onComplete, final int animationEndStyle,
            View anchorView) {
        if (dropAnimator != null) {
            dropAnimator.cancel();
        }
        animatedView = view;
        view.setPivotX(0f);
        view.setPivotY(0f);
        dropAnimator = ValueAnimator.ofFloat(0f, 1f);
        dropAnimator.setDuration(duration);
        if (interpolator != null) {
            dropAnimator.setInterpolator(interpolator);
        }
        dropAnimator.addUpdateListener(listener);
        dropAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationEndStyle == ANIMATION_END_DISAPPEAR) {
                    view.remove();
                }
                if (animatedView == view) {
                    animatedView = null;
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        dropAnimator.start();
    }
}
