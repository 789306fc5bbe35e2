/*
 * Shows a guide with an arrow bobbing up and down that invites the user to load more. show()
 * slides the guide in, counts how often it has been shown while FolderController.sEnabled is
 * false, starts the arrow and schedules an automatic hide after 5 seconds; hide() cuts everything
 * off at once. When the arrow animator ends or is cancelled, the guide is set GONE, and once the
 * stored count reaches 6, sEnabled is switched on.
 */
package com.lorritec.launcher.folder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.graphics.HardwareLayer;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.util.DensityUtils;

public class PromotionLoadMoreGuide extends LinearLayout {
	private AnimationSet hideAnimation;
	private AnimationSet showAnimation;

	private Handler handler = new Handler();
	/**
	 * Plays the slide-out animation and cancels the arrow, which fires the arrow's end listener
	 * and sets this view GONE.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (arrowAnimator != null) {
				hideGuide();
				arrowAnimator.cancel();
			}
		}
	};
	private ValueAnimator arrowAnimator;
	private ImageView arrowView;

	public PromotionLoadMoreGuide(Context context) {
		this(context, null);
	}

	public PromotionLoadMoreGuide(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PromotionLoadMoreGuide(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.promotion_guide, this);
		arrowView = (ImageView) findViewById(R.id.arrow_up);
		int height = DensityUtils.dpToPx(getContext(), 20);
		// The arrow moves between 0 and 20 dp in 600 ms, reversing each time; 15 repeats make 16
		// passes, about 9.6 s, so the 5 second hide normally cancels it first.
		arrowAnimator = AnimatorHelper.ofFloat(arrowView, new float[] { 0, height });
		arrowAnimator.setDuration(600);
		arrowAnimator.setRepeatCount(15);
		arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
		arrowAnimator.setStartDelay(50);

		AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				int shownTimes = AnimationConfig.getGuideShownTimes(getContext());
				// With the count at 6 or more the switch is turned on, after which show() stops
				// counting; the sixth show stores 6, so its end enables it.
				if (shownTimes >= 6) {
					FolderController.sEnabled = true;
				}
				setVisibility(GONE);
				HardwareLayer.setHardwareLayer(arrowView, false);

			}

			@Override
			public void onAnimationStart(Animator animation) {
				setVisibility(VISIBLE);

			}
		};
		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float current = (Float) animation.getAnimatedValue();
				// Negative translation moves the arrow up from its rest position.
				arrowView.setTranslationY(-current);

			}
		};
		arrowAnimator.addListener(animatorListenerAdapter);
		arrowAnimator.addUpdateListener(updateListener);

	}

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}
	};

	private void showGuide() {
		if (showAnimation == null) {
			showAnimation = new AnimationSet(true);
			showAnimation.setDuration(300);
			// Starts one own-height below and slides to rest while fading in over 300 ms; the set
			// is built once and reused.
			TranslateAnimation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
			showAnimation.addAnimation(alphaAnim);
			showAnimation.addAnimation(tranAnim);
			showAnimation.setAnimationListener(animationListener);
		}
		this.startAnimation(showAnimation);
	}

	private void hideGuide() {
		if (hideAnimation == null) {
			hideAnimation = new AnimationSet(true);
			hideAnimation.setDuration(200);
			// Mirror of the show animation over 200 ms: slides down by its own height while fading
			// out.
			TranslateAnimation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			hideAnimation.addAnimation(alphaAnim);
			hideAnimation.addAnimation(tranAnim);
			hideAnimation.setAnimationListener(animationListener);
		}
		this.startAnimation(hideAnimation);

	}

	public void show() {
		if (arrowAnimator != null && arrowView != null) {
			showGuide();
			if (!FolderController.sEnabled) {
				int count = AnimationConfig.getGuideShownTimes(getContext());
				AnimationConfig.setGuideShownTimes(getContext(), ++count);
			}
			// The arrow runs on a hardware layer while it moves; the end listener turns the layer
			// off.
			HardwareLayer.setHardwareLayer(arrowView, true);
			arrowAnimator.start();
			// Any earlier pending hide is removed first, so only one hide stays queued even if
			// show() is called again within 5 seconds.
			handler.removeCallbacks(hideRunnable);
			handler.postDelayed(hideRunnable, 5000L);
		}
	}

	public void hide() {
		// Unlike the timed hide, this skips the slide-out and sets the view GONE right away.
		if (hideRunnable != null) {
			handler.removeCallbacks(hideRunnable);
			if (arrowAnimator != null) {
				arrowAnimator.cancel();
			}
			clearAnimation();
		}
		setVisibility(GONE);
	}

}
