package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Makes the launcher's animators and keeps weak references to them, so that {@link #clear()}
 * cancels the ones still running when the launcher activity is destroyed.
 */
public class AnimatorHelper {
    public static final Interpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    public static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    public static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    public static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    public static final Interpolator SCALE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private static final WeakHashMap<Animator, Object> animators = new WeakHashMap<Animator, Object>();

    private static <T extends Animator> T keep(T animator) {
        animators.put(animator, null);
        return animator;
    }

    public static ValueAnimator ofFloat(View target, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setTarget(target);
        return keep(animator);
    }

    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        return keep(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    public static ValueAnimator ofPropertyValuesHolder(Object target, PropertyValuesHolder... values) {
        return keep(ObjectAnimator.ofPropertyValuesHolder(target, values));
    }

    public static AnimatorSet createAnimatorSet() {
        return keep(new AnimatorSet());
    }

    public static void clear() {
        for (Animator animator : new ArrayList<Animator>(animators.keySet())) {
            if (animator.isStarted()) {
                animator.cancel();
            }
        }
        animators.clear();
    }
}
