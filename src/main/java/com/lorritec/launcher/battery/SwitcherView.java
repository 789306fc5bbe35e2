/*
 * Holds two stacked TextViews with a 300 ms ValueAnimator. setText writes both children at once,
 * and the update and end callbacks slide them by a fraction of their height and copy currentText
 * into the back. Unlike SwitcherTextView, the front child is not hidden after inflation and the
 * start callback does nothing.
 */
package com.lorritec.launcher.battery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwitcherView extends FrameLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private TextView backText, frontText;
    private CharSequence currentText;
    private ValueAnimator animator;


    public SwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.backText = null;
        this.currentText = null;
        this.animator = null;
        this.animator = new ValueAnimator();
        this.animator.setFloatValues(new float[]{1.0f});
        this.animator.setDuration(300);
        this.animator.addUpdateListener(this);
        this.animator.addListener(this);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.backText = (TextView) getChildAt(0);
        // Needs at least two TextView children; both stay visible and show the same text after
        // setText.
        this.frontText = (TextView) getChildAt(1);
    }


    public void setText(CharSequence text) {
        this.currentText = text;
        this.backText.setText(this.currentText);
        this.frontText.setText(this.currentText);
    }

    public void onAnimationUpdate(ValueAnimator animation) {
        float ratio = ((Float) animation.getAnimatedValue()).floatValue();
        this.backText.setTranslationY(((float) this.backText.getHeight()) * ratio);
        // Uses the same mapping as the other switchers: at ratio 0.5 the back sits at 0.5h and the
        // front at -0.5h.
        this.frontText.setTranslationY(((float) this.frontText.getHeight()) * (ratio > 0.0f ? ratio - 1.0f : 1.0f + ratio));
    }

    public void onAnimationStart(Animator animation) {

    }

    public void onAnimationEnd(Animator animation) {
        this.backText.setText(this.currentText);
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }

}
