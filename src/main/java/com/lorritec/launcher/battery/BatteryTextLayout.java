/*
 * Shows a progress fraction as a BatteryCircleView arc plus a percent label that moves around the
 * circle. One shared ValueAnimator drives it, and every value passes through applyProgress.
 * onMeasure sizes the circle from the width, and onLayout pins the left and right labels at the
 * arc's 0 and 1 points once sizes are known. Each animation frame then updates the circle, the
 * label text and the label position.
 */
package com.lorritec.launcher.battery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;

import java.util.Locale;

public class BatteryTextLayout extends FrameLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Circle diameter as a fraction of this view's measured width; a 400 px wide view gets a 280
     * px circle.
     */
    private static float circleScale = 0.7f;
    private TextView percentText;
    private BatteryCircleView circleView;
    private ValueAnimator animator;
    private TextView leftText, rightText;

    public BatteryTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.leftText = null;
        this.rightText = null;
        this.circleView = null;
        this.animator = null;
        LayoutInflater.from(getContext()).inflate(R.layout.battery_text_layout, this);
        this.circleView = (BatteryCircleView) findViewById(R.id.battery_circle_view);
        this.percentText = (TextView) findViewById(R.id.battery_layout_text_view);
        this.leftText = (TextView) findViewById(R.id.battery_layout_text_view_left);
        this.rightText = (TextView) findViewById(R.id.battery_layout_text_view_right);
        this.animator = new ValueAnimator();
        this.animator.addUpdateListener(this);
        this.animator.addListener(this);
        this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = (int) (((float) getMeasuredWidth()) * circleScale);
        // Height is the circle plus two percent-label heights, leaving room for the label above
        // and below; a 280 px circle and a 40 px label give 360 px.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.percentText.getMeasuredHeight() * 2 + size, MeasureSpec.EXACTLY));
        this.circleView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The left label sits at the circle's progress-0 point and the right label at progress 1,
        // with the horizontal offset reduced by each label's width; this needs measured sizes, so
        // it runs in onLayout.
        this.leftText.setTranslationX(((float) (this.circleView.getMeasuredWidth() / 2 - this.leftText.getMeasuredWidth())) * this.circleView.cosOfProgress(0.0f));
        this.leftText.setTranslationY(((float) (this.circleView.getMeasuredHeight() / 2)) * this.circleView.sinOfProgress(0.0f));
        this.rightText.setTranslationX(((float) (this.circleView.getMeasuredWidth() / 2 - this.rightText.getMeasuredWidth())) * this.circleView.cosOfProgress(1.0f));
        this.rightText.setTranslationY(((float) (this.circleView.getMeasuredHeight() / 2)) * this.circleView.sinOfProgress(1.0f));
        // Reapplies the current progress so the percent label is placed with the final measured
        // sizes.
        applyProgress(this.circleView.getProgress());
    }

    public void animateBetween(float start, float end, long duration) {
        // Jumps to start at once so the old progress is not shown during the 200 ms start delay;
        // that delay stays on the shared animator, so later animateTo calls wait it too.
        applyProgress(start);
        this.animator.setStartDelay(200);
        this.animator.setFloatValues(new float[]{start, end});
        this.animator.setDuration(duration);
        this.animator.start();
    }

    public void animateTo(float progress, long duration) {
        // The animator starts from the circle's current progress, so this
        // continues from wherever the last animation stopped.
        this.animator.setFloatValues(new float[]{this.circleView.getProgress(), progress});
        this.animator.setDuration(duration);
        this.animator.start();
    }

    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        applyProgress(((Float) valueAnimator.getAnimatedValue()).floatValue());
    }

    /**
     * Start and end reapply the animator's own value so the exact first and last values are drawn,
     * not only those seen in update frames.
     */
    public void onAnimationStart(Animator animator) {
        if (animator instanceof ValueAnimator) {
            applyProgress(((Float) ((ValueAnimator) animator).getAnimatedValue()).floatValue());
        }
    }

    public void onAnimationEnd(Animator animator) {
        if (animator instanceof ValueAnimator) {
            applyProgress(((Float) ((ValueAnimator) animator).getAnimatedValue()).floatValue());
        }
    }

    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationRepeat(Animator animator) {
    }

    private void applyProgress(float progress) {
        // Locale.US keeps the digits ASCII; %.0f rounds, so progress 0.456 gives "46 %", with a
        // space before the sign.
        String text = String.format(Locale.US, "%.0f ", new Object[]{Float.valueOf(100.0f * progress)}) + "%";
        this.circleView.setProgress(progress);
        this.percentText.setText(text);
        // The offset is half the circle plus half the label, scaled by cosOfProgress and
        // sinOfProgress, so the label stays outside the circle; before the first measure both
        // sizes are 0 and the label stays at the origin.
        this.percentText.setTranslationX(((float) ((this.circleView.getMeasuredWidth() / 2) + (this.percentText.getMeasuredWidth() / 2))) * this.circleView.cosOfProgress(progress));
        this.percentText.setTranslationY(((float) ((this.circleView.getMeasuredHeight() / 2) + (this.percentText.getMeasuredHeight() / 2))) * this.circleView.sinOfProgress(progress));
    }
}
