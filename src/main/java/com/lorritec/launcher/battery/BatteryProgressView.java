/*
 * Shows a busy indicator: a ring image spins endlessly beneath a fixed icon stacked over it in a
 * frame layout. One animator turns the ring once every 600 ms at constant speed. startRotation and
 * stopRotation guard that animator so it runs only while this view is visible and attached to a
 * window. Each visibility, attach or detach change calls one of them.
 */
package com.lorritec.launcher.battery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorritec.launcher.R;

public class BatteryProgressView extends FrameLayout {
    private ImageView circleImage = null;
    /**
     * Built once in the constructor and reused; start and cancel toggle it instead of creating a
     * new one each time.
     */
    private ObjectAnimator rotateAnimator = null;

    public BatteryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        circleImage = new ImageView(getContext());
        ImageView progressImage = new ImageView(getContext());

        circleImage.setImageResource(R.drawable.battery_progress_circle);
        progressImage.setImageResource(R.drawable.battery_progress_icon);

        rotateAnimator = ObjectAnimator.ofFloat(circleImage, "rotation", 0f, 360f);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(600);

        addView(circleImage);
        addView(progressImage);
    }

    private void startRotation() {
        // Both checks are needed: onVisibilityChanged can report a visible ancestor while this
        // view itself is hidden, and before attach there is no window to draw into.
        if (getVisibility() == VISIBLE && getWindowToken() != null) {
            if (!rotateAnimator.isStarted()) {
                rotateAnimator.start();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change acts, so setting the same visibility again neither restarts nor
        // cancels the spin.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == GONE || visibility == INVISIBLE) {
                stopRotation();
            } else {
                startRotation();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This also fires when an ancestor's visibility changes, with changedView set to that
        // ancestor, so the spin follows the visibility of the whole hierarchy.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopRotation();
        } else {
            startRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotation();
    }

    private void stopRotation() {
        if (rotateAnimator.isStarted()) {
            rotateAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRotation();
    }
}
