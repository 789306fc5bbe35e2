/*
 * Shows a loading screen in which a logo and a light image pulse together. startAnimations stops
 * any earlier run, makes this view visible and builds new infinite animators: the logo scales, and
 * the light both scales and fades. stopAnimations ends each animator, drops the references and
 * hides both images and the whole view. Every animator is rebuilt on each start.
 */
package com.lorritec.launcher.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;

public class LauncherLoadingView extends RelativeLayout  {
    private ImageView logoView, lightView;
    private TextView textView;
    /**
     * Each animator is null while nothing is animating, and is rebuilt by every startAnimations
     * call.
     */
    private ObjectAnimator logoScaleXAnim, logoScaleYAnim,
            lightScaleXAnim, lightScaleYAnim, lightAlphaAnim;
    private AnimatorSet logoSet, lightSet;

    public LauncherLoadingView(Context context) {
        super(context);
        initViews();
    }

    public LauncherLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        inflate(getContext(), R.layout.launcher_loading_view, this);
        logoView = (ImageView)findViewById(R.id.imageView_loading_logo);
        lightView = (ImageView)findViewById(R.id.imageView_loading_light);
        textView = (TextView)findViewById(R.id.textView_loading_text);
    }

    public void setText(String text){
        textView.setText(text);
    }

    public void stopAnimations(){
        // Each keyframe list starts and ends at 1, so ending leaves the images at full scale and
        // opacity.
        if (logoScaleXAnim != null){
            logoScaleXAnim.end();
        }
        logoScaleXAnim = null;

        if (logoScaleYAnim != null){
            logoScaleYAnim.end();
        }
        logoScaleYAnim = null;

        if (lightScaleXAnim != null){
            lightScaleXAnim.end();
        }
        lightScaleXAnim = null;

        if (lightScaleYAnim != null){
            lightScaleYAnim.end();
        }
        lightScaleYAnim = null;

        if (lightAlphaAnim != null){
            lightAlphaAnim.end();
        }
        lightAlphaAnim = null;

        if (lightSet != null){
            lightSet.end();
        }
        lightSet = null;

        if (logoSet != null){
            logoSet.end();
        }
        logoSet = null;

        lightView.setVisibility(GONE);
        logoView.setVisibility(GONE);
        // Hiding this view as well means a stop removes the whole loading screen.
        setVisibility(GONE);
    }

    public void startAnimations(){
        // Stopping first prevents a second call from leaving the earlier infinite animators
        // running.
        stopAnimations();
        setVisibility(VISIBLE);
        // Dips to 0.96 and back over 2000 ms, repeating forever as a slight pulse.
        logoScaleXAnim = ObjectAnimator.ofFloat(logoView, "scaleX", 1f, .96f, 1f);
        logoScaleXAnim.setDuration(2000);
        logoScaleXAnim.setRepeatCount(ValueAnimator.INFINITE);
        logoScaleYAnim = ObjectAnimator.ofFloat(logoView, "scaleY", 1f, .96f, 1f);
        logoScaleYAnim.setDuration(2000);
        logoScaleYAnim.setRepeatCount(ValueAnimator.INFINITE);
        logoSet = new AnimatorSet();
        // The set's duration is applied to every child animation, matching the 2000 ms set on each
        // one.
        logoSet.setDuration(2000);
        logoSet.playTogether(logoScaleXAnim, logoScaleYAnim);
        logoView.setVisibility(VISIBLE);
        logoSet.start();

        lightScaleXAnim = ObjectAnimator.ofFloat(lightView, "scaleX", 1f, .96f, 1f);
        lightScaleXAnim.setDuration(2000);
        lightScaleXAnim.setRepeatCount(ValueAnimator.INFINITE);
        lightScaleYAnim = ObjectAnimator.ofFloat(lightView, "scaleY", 1f, .96f, 1f);
        lightScaleYAnim.setDuration(2000);
        lightScaleYAnim.setRepeatCount(ValueAnimator.INFINITE);
        // The light fades fully out and back in while it pulses.
        lightAlphaAnim = ObjectAnimator.ofFloat(lightView, "alpha", 1f, 0f, 1f);
        lightAlphaAnim.setDuration(2000);
        lightAlphaAnim.setRepeatCount(ValueAnimator.INFINITE);
        lightSet = new AnimatorSet();
        lightSet.setDuration(2000);
        lightSet.playTogether(lightScaleXAnim, lightScaleYAnim, lightAlphaAnim);
        lightView.setVisibility(VISIBLE);
        lightSet.start();
    }
}
