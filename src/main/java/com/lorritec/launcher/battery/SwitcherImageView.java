/*
 * Rolls one image to another with two stacked ImageViews: child 0 shows the current resource and
 * child 1, hidden while idle, carries the incoming one. One ValueAnimator runs from 0 to -1 or 1
 * over 600 ms, and each frame slides both images by that fraction of their height. The start and
 * end callbacks swap the resource in and reset the offsets.
 */
package com.lorritec.launcher.battery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SwitcherImageView extends FrameLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    private ImageView backImage, frontImage;
    private ValueAnimator animator;
    private int currentRes;

    public SwitcherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.backImage = null;
        this.animator = null;
        this.currentRes = 0;
        this.animator = new ValueAnimator();
        this.animator.setFloatValues(new float[]{1.0f});
        this.animator.setDuration(600);
        this.animator.addUpdateListener(this);
        this.animator.addListener(this);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.backImage = (ImageView) getChildAt(0);
        this.frontImage = (ImageView) getChildAt(1);
        // Needs at least two ImageView children in this order; the front stays hidden until an
        // animation starts.
        this.frontImage.setVisibility(INVISIBLE);
    }

    public boolean animateToRes(int res, boolean isUpward, long delay) {
        boolean set = false;
        // An equal resource does nothing and returns false; currentRes starts at 0, so the first
        // call with any nonzero resource animates.
        if (res != this.currentRes) {
            this.currentRes = res;
            this.animator.setStartDelay(delay);
            this.animator.setFloatValues(new float[]{0.0f, isUpward ? -1.0f : 1.0f});
            this.animator.start();
            set = true;
        }
        return set;
    }

    public void setImageRes(int res) {
        this.currentRes = res;
        this.frontImage.setImageResource(res);
        this.backImage.setImageResource(res);
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        float ratio = ((Float) animation.getAnimatedValue()).floatValue();
        this.backImage.setTranslationY(((float) this.backImage.getHeight()) * ratio);
        // The front trails one height behind: going up at ratio -0.25, the back is at -0.25h and
        // the front at 0.75h; at -1 the back has left and the front sits at 0.
        this.frontImage.setTranslationY(((float) this.frontImage.getHeight()) * (ratio > 0.0f ? ratio - 1.0f : 1.0f + ratio));
    }

    public void onAnimationStart(Animator animation) {
        this.frontImage.setVisibility(VISIBLE);
        this.frontImage.setImageResource(this.currentRes);
        this.backImage.setTranslationY(0.0f);
        this.frontImage.setTranslationY(0.0f);
    }

    public void onAnimationEnd(Animator animation) {
        this.backImage.setImageResource(this.currentRes);
        this.frontImage.setVisibility(INVISIBLE);
        this.backImage.setTranslationY(0.0f);
        this.frontImage.setTranslationY(0.0f);
    }

    public void onAnimationCancel(Animator animation) {

    }

    public void onAnimationRepeat(Animator animation) {

    }
}
