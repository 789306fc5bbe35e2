/*
 * Shows one shared, non-touchable overlay window that slides a panel in from the right to the
 * screen centre, holds it, then slides it off to the left while its text fades in and out. show()
 * adds the view to the WindowManager and builds a fresh chain of animators. Slide-in ends into a
 * 1.5 s hold, whose end starts slide-out plus fade-out, whose end calls hide(). A cancel in
 * slide-in or the hold calls hide() directly, and the shown flag makes hide() remove the window
 * only once.
 */
package com.lorritec.launcher.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.mode.ModeManager;
import common.util.system.service.SystemServiceLocator;

public class ClearToast extends FrameLayout {
  private static ClearToast sInstance;
  private final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
  private View mAnimatorLayout;
  private ValueAnimator mFadeInAnimator;
  private ValueAnimator mFadeOutAnimator;
  private View mSecondaryWindow;
  private ValueAnimator mSlideInAnimator;
  private ValueAnimator mSlideOutAnimator;
  private TextView mSummaryView;
  private TextView mTitleView;
  private ValueAnimator mVisibleAnimator;
  private WindowManager mWindowManager;
  /**
   * Set when show adds the window and cleared by hide; isShown() returns this instead of the
   * view's visibility.
   */
  private boolean shown;
  private LauncherConfig config;

  private ClearToast(Context context) {
    super(context);
    mWindowManager = (WindowManager) SystemServiceLocator.getSystemService(context, "window");
    LayoutInflater.from(context).inflate(R.layout.clear_toast_layout, this);

    config = ModeManager.getInstance().getProfile().getConfig();
    mLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
    mLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
    mLayoutParams.format = PixelFormat.TRANSPARENT;
    // Places the toast a third of the way down, e.g. 640 px on a 1920 px tall screen.
    mLayoutParams.y = config.screenHeight/3;
    mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
    mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    // The window takes neither touches nor focus, so input reaches whatever lies beneath it.
    mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    mAnimatorLayout = findViewById(R.id.animator_layout);
    mSecondaryWindow = findViewById(R.id.clear_toast_text);
    mSummaryView = (TextView) findViewById(R.id.clear_toast_summary);
    mTitleView = (TextView) findViewById(R.id.clear_toast_title);
  }

  public static ClearToast getInstance(Context paramContext) {
    if (sInstance == null) {
      // Keeps the application context so the singleton does not hold the caller's Activity.
      sInstance = new ClearToast(paramContext.getApplicationContext());
    }
    return sInstance;
  }


  public void show(CharSequence paramCharSequence) {
    if (getParent() != null || isShown()) {
      mWindowManager.removeView(this);
    }
    // Must run before addView: cancelling an old slide-in or hold fires its listener, which calls
    // hide(), and after addView that would remove the new window.
    cancelAnimations();
    mSummaryView.setText(paramCharSequence);
    mTitleView.setText(R.string.clear_toast_title);
    mWindowManager.addView(this, mLayoutParams);
    shown = true;
    mSlideInAnimator = AnimatorHelper.ofFloat(this, new float[] { 0.0F, 1.0F });
    mFadeInAnimator = AnimatorHelper.ofFloat(this, new float[] { 0.0F, 1.0F });
    mFadeInAnimator.setDuration(200L);
    mFadeInAnimator.setStartDelay(150L);
    // The text starts invisible; the fade-in raises its alpha to 1 over 200 ms after a 150 ms
    // delay.
    mSecondaryWindow.setAlpha(0.0F);

    // Shared by fade-in and fade-out; stops the animator once the window is removed.
    ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener(){
      public void onAnimationUpdate(ValueAnimator animator) {

        float animatedValue = (float)animator.getAnimatedValue();
        if (ClearToast.this.getParent() == null){
          animator.cancel();
        }else{
          ClearToast.this.mSecondaryWindow.setAlpha(animatedValue);
        }
      }
    };


    mFadeInAnimator.addUpdateListener(listener);
    mFadeOutAnimator = AnimatorHelper.ofFloat(this, new float[] { 1.0F, 0.0F });
    mFadeOutAnimator.setDuration(200L);
    mFadeOutAnimator.addUpdateListener(listener);
    mSlideInAnimator.setDuration(330L);
    mSlideInAnimator.setInterpolator(new DecelerateInterpolator());
    mSlideInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
      public void onAnimationUpdate(ValueAnimator animator) {
        float animatedValue = (float)animator.getAnimatedValue();
        if(ClearToast.this.getParent()==null){
          animator.cancel();
        }else{
          int width = ClearToast.this.mAnimatorLayout.getWidth();
          // Moves from screenWidth at 0 to (screenWidth - width)/2 at 1, e.g. screenWidth 1080 and
          // width 600 go from 1080 to 240.
          ClearToast.this.mAnimatorLayout.setTranslationX((int) (config.screenWidth - animatedValue * (width + config.screenWidth) / 2));
        }
      }
    });

    mSlideInAnimator.addListener(new AnimatorListenerAdapter(){
      // cancel() calls onAnimationCancel before onAnimationEnd, so this flag lets the end callback
      // tell a cancel from a normal finish.
      boolean cancelled = false;

      @Override
      public void onAnimationCancel(Animator animator) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        if(!cancelled){
          // mVisibleAnimator is assigned later in show, but before slide-in starts, so it exists
          // here.
          mVisibleAnimator.start();
        }else{
          hide();
        }
      }
    });

    mVisibleAnimator = AnimatorHelper.ofFloat(this, new float[] { 1.0F, 1.0F });
    // The value stays at 1, so this animator only times the 1500 ms hold.
    mVisibleAnimator.setDuration(1500L);
    mVisibleAnimator.addListener(new AnimatorListenerAdapter(){
      boolean cancelled = false;

      @Override
      public void onAnimationCancel(Animator animator) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        if (cancelled) { //animater  取消
          hide();
        }else{
          mSlideOutAnimator.start();
          mFadeOutAnimator.start();

        }
      }
    });
    mSlideOutAnimator = AnimatorHelper.ofFloat(this, new float[] { 0.0F, 1.0F });
    mSlideOutAnimator.setDuration(330L);
    mSlideOutAnimator.setInterpolator(new AccelerateInterpolator());
    mSlideOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
      public void onAnimationUpdate(ValueAnimator animator) {
        float f = ((Float) animator.getAnimatedValue()).floatValue();
        if (ClearToast.this.getParent() == null) {
          animator.cancel();
        } else {
          int width = ClearToast.this.mAnimatorLayout.getWidth();
          View view = ClearToast.this.mAnimatorLayout;
          float startX = config.screenWidth / 2 - width / 2;
          int center = config.screenWidth / 2;
          // Runs from the centred position to startX - (width/2 + center), e.g. 240 - (300 + 540)
          // = -600 for width 600 on a 1080 screen; integer division drops odd halves.
          view.setTranslationX((int) (startX - f * (width / 2 + center)));
        }
      }
    });

    mSlideOutAnimator.addListener(new AnimatorListenerAdapter(){
      @Override
      public void onAnimationEnd(Animator animator) {
         hide();
      }
    });

    // The fade-in's own 150 ms delay lets the panel move before the text appears.
    mFadeInAnimator.start();
    mSlideInAnimator.start();
  }


  public void cancelAnimations() {
    if ((this.mSlideInAnimator != null) && (this.mSlideInAnimator.isRunning())) {
      this.mSlideInAnimator.cancel();
    }
    if ((this.mVisibleAnimator != null) && (this.mVisibleAnimator.isRunning())) {
      this.mVisibleAnimator.cancel();
    }
    if ((this.mSlideOutAnimator != null) && (this.mSlideOutAnimator.isRunning())) {
      this.mSlideOutAnimator.cancel();
    }
  }

  public void hide() {
    if (this.isShown()) {
      // Failures are swallowed, e.g. when show removed the view before cancelAnimations led here;
      // shown is still cleared.
      try {
        this.mWindowManager.removeView(this);
      } catch (Exception ex) {

      }
      this.shown = false;
    }
  }

  @Override
  public boolean isShown() {
    return this.shown;
  }
}
