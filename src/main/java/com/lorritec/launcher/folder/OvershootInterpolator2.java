/*
 * Overshoot easing: with s = t - 1 it returns s²((tension + 1)s + tension) + 1, mapping 0 to 0 and
 * 1 to 1 and rising past 1 in between.
 */
package com.lorritec.launcher.folder;

import android.view.animation.Interpolator;

public class OvershootInterpolator2 implements Interpolator {
    private float tension = 1.3f;

    public void setTensionFactor(int dy) {
        tension = dy > 0 ? tension / dy : 1.3f;
    }

    public void resetTension() {
        tension = 1.3f;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * ((tension + 1) * t + tension) + 1.0f;
    }
}
