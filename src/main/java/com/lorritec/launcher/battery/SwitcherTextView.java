/*
 * Does the same rolling switch as SwitcherImageView, but for text. Child 0 holds the current text,
 * and child 1 brings in the new text during a 600 ms slide up or down. The callbacks copy
 * currentText into the front at start and into the back at end, and clearAnimation also cancels a
 * running roll.
 */
package com.lorritec.launcher.battery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwitcherTextView extends FrameLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private TextView backText, frontText;
    private CharSequence currentText;
    private ValueAnimator animator;


    public SwitcherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.backText = null;
        this.currentText = null;
        this.animator = null;
        this.animator = new ValueAnimator();
        this.animator.setFloatValues(new float[]{1.0f});
        this.animator.setDuration(600);
        this.animator.addUpdateListener(this);
        this.animator.addListener(this);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.backText = (TextView) getChildAt(0);
        this.frontText = (TextView) getChildAt(1);
        this.frontText.setVisibility(INVISIBLE);
    }

    public boolean setTextAnimated(CharSequence text, boolean isUpward, int delay) {
        boolean set = false;
        // text must not be null, since equals is called on it; equal text returns false without
        // animating, and the null initial value means the first call always animates.
        if (!text.equals(this.currentText)) {
            this.currentText = text;
            this.animator.setStartDelay((long) delay);
            this.animator.setFloatValues(new float[]{0.0f, isUpward ? -1.0f : 1.0f});
            this.animator.start();
            set = true;
        }
        return set;
    }

    /**
     * Sets both children without animating; a roll already running still copies currentText, now
     * this text, into the back when it ends.
     */
    public void setText(CharSequence text) {
        this.currentText = text;
        this.backText.setText(this.currentText);
        this.frontText.setText(this.currentText);
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        float ratio = ((Float) animation.getAnimatedValue()).floatValue();
        this.backText.setTranslationY(((float) this.backText.getHeight()) * ratio);
        // Going down at ratio 0.4 puts the back at 0.4h and the front at -0.6h, so the new text
        // enters from above.
        this.frontText.setTranslationY(((float) this.frontText.getHeight()) * (ratio > 0.0f ? ratio - 1.0f : 1.0f + ratio));
    }

    public void onAnimationStart(Animator animation) {
        this.frontText.setText(this.currentText);
        this.frontText.setVisibility(VISIBLE);
        this.backText.setTranslationY(0.0f);
        this.frontText.setTranslationY(0.0f);
    }

    public void onAnimationEnd(Animator animation) {
        this.backText.setText(this.currentText);
        this.frontText.setVisibility(INVISIBLE);
        this.backText.setTranslationY(0.0f);
        this.frontText.setTranslationY(0.0f);
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void clearAnimation() {
        super.clearAnimation();
        // ValueAnimator.cancel also runs onAnimationEnd, so the back still takes currentText and
        // both offsets return to 0.
        if (this.animator.isStarted()) {
            this.animator.cancel();
        }
    }
}
