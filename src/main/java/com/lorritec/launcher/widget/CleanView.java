/*
 * Plays two animation flows for the clean button and reports them through CleanCallback.
 * startAnimation runs expandAnimator, which shrinks the progress ring and then grows the windmill;
 * when it ends it starts spinAnimator and fadeAnimator together, and the spin's end is reported
 * through onCancelled. startShrink runs a chain: shrinkAnimator, starGrowAnimator (which also
 * starts starSpinAnimator), starShrinkAnimator, then finishAnimator. Each step starts the next
 * from its end listener, or calls onFinished if it was cancelled. Most update listeners cancel
 * their animator once the view has no parent, which stops the chain early.
 */
package com.lorritec.launcher.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.folder.OvershootInterpolator2;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.mode.ModeManager;

public class CleanView extends FrameLayout {
    private CleanProgressView progressView = null;
    private View pointView;
    private View backgroundView; // 背景
    private View starView = null; // 星星
    private View windmill;
    private View windmillParent;
    private ValueAnimator spinAnimator, fadeAnimator, expandAnimator, shrinkAnimator;
    private ValueAnimator finishAnimator = null, starSpinAnimator, starGrowAnimator, starShrinkAnimator;
    private CleanCallback callback = null;

    public CleanView(Context context) {
        super(context);
        initViews();
    }

    public CleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setCallBack(CleanCallback callBack){
        callback = callBack;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.clean_view, this);
        windmill = findViewById(R.id.clean_view_windmill);
        windmill.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        windmillParent = findViewById(R.id.clean_view_windmill_pare);
        starView = findViewById(R.id.clean_view_point_view_star);
        backgroundView = findViewById(R.id.clean_view_bg_view);
        pointView = findViewById(R.id.clean_view_point_view);
        // The windmill starts hidden; expandAnimator reveals it past value 1.
        windmillParent.setScaleX(0);
        windmillParent.setScaleY(0);
        progressView = (CleanProgressView) findViewById(R.id.clean_view_progress);
        ModeManager.getInstance().getProvider().init();
        // startAnimation and startSpin replace this range and duration before the spin runs.
        spinAnimator = AnimatorHelper.ofFloat(this, new float[]{0, 360 * 5 * 4});
        spinAnimator.setInterpolator(new LinearInterpolator());
        fadeAnimator = AnimatorHelper.ofFloat(this, new float[]{1f, 0f});
        // Shrinks the background from full size to nothing; its delay and duration come from
        // startAnimation.
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                backgroundView.setScaleX(scale);
                backgroundView.setScaleY(scale);
            }
        });
        // One value from 0 to 2 drives two phases: below 1 the ring scales to 1-value, above 1 the
        // windmill scales to value-1; 0.3 gives ring 0.7, and 1.4 gives windmill 0.4.
        expandAnimator = AnimatorHelper.ofFloat(this, new float[]{0, 2f});
        expandAnimator.setDuration(800);
        expandAnimator.setInterpolator(new OvershootInterpolator2());
        spinAnimator.addListener(new AnimatorListenerAdapter() {
            // This flag is reset after each end is reported, so a cancel only affects that run.
            boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    // Reports true when the spin reached its end, including an early end() from
                    // startSpin, and false after a cancel.
                    callback.onCancelled(!cancelled);
                }
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float degrees = (float) animation.getAnimatedValue();

                windmill.setRotation(degrees);
            }
        });
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A detached view does not start the spin or the fade.
                if (getParent() == null) {
                    return;
                }
                spinAnimator.start();
                fadeAnimator.start();
            }
        });
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getParent() == null) {
                    animation.cancel();
                    return;
                }

                float scale = (float) animation.getAnimatedValue();
                if (scale < 1f) {
                    windmillParent.setScaleX(0);
                    windmillParent.setScaleY(0);
                    progressView.setScaleX(1 - scale);
                    progressView.setScaleY(1 - scale);
                } else {
                    // Pins the windmill at scale 1 once its scaled width would exceed this view; a
                    // 100-wide windmill in a 120-wide view at value 2.3 gives 130, so scale 1 is
                    // used.
                    if (windmillParent.getWidth() * (scale - 1) > getWidth()) {
                        windmillParent.setScaleX(1);
                        windmillParent.setScaleY(1);
                    } else {
                        windmillParent.setScaleX(scale - 1);
                        windmillParent.setScaleY(scale - 1);
                    }
                    progressView.setScaleX(0);
                    progressView.setScaleY(0);
                }
            }
        });

        // Turns the star one full turn every 800 ms.
        starSpinAnimator = AnimatorHelper.ofFloat(starView, new float[]{0, 360});
        starSpinAnimator.setInterpolator(new LinearInterpolator());
        starSpinAnimator.setDuration(800);
        starSpinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getParent() == null){
                    animation.cancel();
                    return;
                }
                float rotation = (float)animation.getAnimatedValue();
                starView.setRotation(rotation);
            }
        });

        //2. 球缩小
        shrinkAnimator = AnimatorHelper.ofFloat(this, new float[]{1, 0f});
        // The shrink runs from 1 to 0 over 250 ms and scales the windmill, background and point
        // together.
        shrinkAnimator.setDuration(250);
        shrinkAnimator.setInterpolator(new DecelerateInterpolator());
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getParent() == null) {
                    animation.cancel();
                    return;
                }
                float scale = (float)animation.getAnimatedValue();
                // Reports the shrinking scale; finishAnimator later reports the regrowth from 0.
                if (callback != null){
                    callback.onProgress(scale);
                }

                windmillParent.setScaleX(scale);
                windmillParent.setScaleY(scale);
                backgroundView.setScaleX(scale);
                backgroundView.setScaleY(scale);
                pointView.setScaleX(scale);
                pointView.setScaleY(scale);
            }
        });
        shrinkAnimator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled shrink skips the star steps and finishes at once; a normal end
                // continues with the star growth.
                if (cancelled){
                    cancelled = false;
                    callback.onFinished();
                } else {
                    starGrowAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });

        //3. 星星放大、旋转
        starGrowAnimator = AnimatorHelper.ofFloat(this, new float[]{0f, 1.5f});
        starGrowAnimator.setDuration(300);
        starGrowAnimator.setInterpolator(new AccelerateInterpolator());
        starGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs from 0 to 1.5, so the star overshoots full size before starShrinkAnimator
                // brings it down.
                float scale = (float)animation.getAnimatedValue();
                if (getParent() == null){
                    animation.cancel();
                    return;
                }
                starView.setScaleX(scale);
                starView.setScaleY(scale);
                // The star spin starts once per run, when growth passes scale 1. starGrown is reset
                // when growth starts.
                if (scale > 1f && !starGrown) {
                    starGrown = true;
                    starSpinAnimator.start();
                }
            }
        });
        starGrowAnimator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;
            @Override
            public void onAnimationStart(Animator animator) {
                starGrown = false;
                starView.setScaleX(0f);
                starView.setScaleY(0f);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The star is set to 1 at the end whether or not the run completed.
                starView.setScaleX(1);
                starView.setScaleY(1);
                if (cancelled){
                    callback.onFinished();
                } else {
                    starShrinkAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });

        //3.2 星星缩小
        starShrinkAnimator = AnimatorHelper.ofFloat(this, new float[]{1.5f, 0f});
        starShrinkAnimator.setDuration(800);
        starShrinkAnimator.setInterpolator(new DecelerateInterpolator());
        starShrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float)animation.getAnimatedValue();
                if (getParent() == null){
                    animation.cancel();
                    return;
                }
                starView.setScaleX(scale);
                starView.setScaleY(scale);
                // Stops the star's rotation once it has shrunk below 0.4.
                if (scale < 0.4f && !starHidden){
                    starHidden = true;
                    starSpinAnimator.cancel();
                }
            }
        });
        starShrinkAnimator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
                starView.setScaleX(1f);
                starView.setScaleY(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The star is hidden at the end before the ball regrows.
                starView.setScaleX(0f);
                starView.setScaleY(0f);
                if (cancelled){
                    callback.onFinished();
                } else {
                    finishAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        //4. 球变大
        finishAnimator = AnimatorHelper.ofFloat(this, new float[]{0f, 1f});
        // Regrows the ball from 0 to 1 over 500 ms; the overshoot interpolator can carry the value
        // past 1.
        finishAnimator.setDuration(500);
        finishAnimator.setInterpolator(new OvershootInterpolator2());
        finishAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getParent() == null) {
                    animation.cancel();
                    return;
                }
                float scale = (float) animation.getAnimatedValue();
                if (callback != null){
                    callback.onProgress(scale);
                }
                // The callback gets the unclamped value, but the views are capped at full size.
                if (scale > 1f){
                    scale = 1f;
                }

                progressView.setScaleX(scale);
                progressView.setScaleY(scale);
                backgroundView.setScaleX(scale);
                backgroundView.setScaleY(scale);
                pointView.setScaleX(scale);
                pointView.setScaleY(scale);
            }
        });
        finishAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The last step of the completion chain.
                callback.onFinished();
            }
        });
    }
    /**
     * Package-private flags used by the star listeners to act only once per run.
     */
    boolean starGrown = false;
    boolean starHidden = false;

    /**
     * A running spin is ended early so its end listener fires; otherwise this only sets 1620
     * degrees (4.5 turns) over 1500 ms and does not start the spin.
     */
    public void startSpin(){
        if (spinAnimator.isRunning()){
            spinAnimator.end(); // ends the spin early so the callback fires
        } else {
            spinAnimator.setFloatValues(0, 1620);
            spinAnimator.setDuration(1500);
        }
    }

    public void startAnimation(int duration) {
        // Integer arithmetic: a duration of 2000 gives 2000*360/1000*3 = 2160 degrees (6 turns),
        // and the fade starts 1700 ms into the spin.
        spinAnimator.setFloatValues(0, duration * 360 / 1000 * 3);
        spinAnimator.setDuration(duration);
        fadeAnimator.setStartDelay(duration - 300);
        fadeAnimator.setDuration(600);
        // Only the expansion is started here; its end listener starts the spin and the fade.
        expandAnimator.start();
    }

    /**
     * Starts the completion chain that ends in onFinished.
     */
    public void startShrink(){
        shrinkAnimator.start();
    }

    public void setProgress(float progress){
        progressView.setProgress(progress);
    }

    /**
     * onProgress receives ball scales, and onCancelled receives true when the spin ended without a
     * cancel.
     */
    public interface CleanCallback{
        void onFinished();
        void onProgress(float progress);
        void onCancelled(boolean completed);
    }
}
