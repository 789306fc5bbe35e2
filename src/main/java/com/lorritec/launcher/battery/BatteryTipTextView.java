/*
 * Temporarily replaces its text with a tip using one AnimatorSet: the view shrinks and fades out
 * over 300 ms, fadeOut's end listener swaps the text, then it grows back in over 300 ms. showTip
 * runs the set with pendingText holding the tip. 4500 ms later the Handler runs it again with
 * pendingText null, which restores currentText and calls onTipHidden. The setText override keeps
 * currentText as the last text that is not the pending tip.
 */
package com.lorritec.launcher.battery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorritec.launcher.launcher.AnimatorHelper;

public class BatteryTipTextView extends TextView {
    private CharSequence currentText;
    private CharSequence pendingText;
    private AnimatorSet animatorSet;
    private Handler handler;
    private TipHiddenListener callback;

    public interface TipHiddenListener {
        void onTipHidden();
    }

    public BatteryTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pendingText = null;
        this.animatorSet = null;
        this.callback = null;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    BatteryTipTextView.this.animatorSet.start();
                }
            }
        };
        ValueAnimator fadeOut = AnimatorHelper.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f}), PropertyValuesHolder.ofFloat("scaleX", new float[]{0.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{0.0f})});
        fadeOut.setDuration(300);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A pending tip is shown and cleared here; with nothing pending this is the hide
                // pass, so the saved text comes back and the listener is told.
                if (BatteryTipTextView.this.pendingText != null) {
                    BatteryTipTextView.this.setText(BatteryTipTextView.this.pendingText);
                    BatteryTipTextView.this.pendingText = null;
                } else {
                    BatteryTipTextView.this.setText(BatteryTipTextView.this.currentText);
                    if (BatteryTipTextView.this.callback != null) {
                        BatteryTipTextView.this.callback.onTipHidden();
                    }
                }
            }
        });
        ValueAnimator fadeIn = AnimatorHelper.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", new float[]{1.0f}), PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0f})});
        fadeIn.setDuration(300);
        this.animatorSet = AnimatorHelper.createAnimatorSet();
        this.animatorSet.play(fadeOut).before(fadeIn);
    }

    public void setCallBack(TipHiddenListener listener) {
        this.callback = listener;
    }

    public void showTip(CharSequence text) {
        this.animatorSet.start();
        // Assigning this after start is still in time, because the end listener that reads it runs
        // only after fadeOut's 300 ms.
        this.pendingText = text;
        this.handler.removeMessages(1);
        // Any earlier scheduled hide is replaced, so each new tip gets the full 4500 ms.
        this.handler.sendEmptyMessageDelayed(1, 4500);
    }

    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // TextView.setText(CharSequence) comes through this overload, so showing the tip text
        // leaves currentText at the normal text.
        if (this.pendingText == null || !this.pendingText.equals(text)) {
            this.currentText = text;
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.handler.removeMessages(1);
    }

    public void clearAnimation() {
        super.clearAnimation();
        if (this.animatorSet.isStarted()) {
            this.animatorSet.cancel();
        }
        this.handler.removeMessages(1);
        // Clearing pendingText means a later hide pass cannot bring the tip back, and setText then
        // restores the saved normal text.
        this.pendingText = null;
        setText(this.currentText);
    }
}
