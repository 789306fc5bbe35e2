package com.lorritec.launcher.anim;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose methods do nothing; callers override the ones they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
