/*
 * Runs the loading footer under the promotion grid. onScrollChanged sorts how far the view is
 * pulled past a placeholder into a PullState and switches between the intro text and the
 * animation. startLoading plays a scanning animation while the layout's refresh icon spins, and
 * the handler reloads the grid on the animation's first repeat, or stops loading when no reload is
 * possible. The flags loading, locked and bgLoading decide whether scroll updates touch the views,
 * and reset returns every flag to its default.
 */
package com.lorritec.launcher.folder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.AnimatorHelper;

public class PromotionLoadingFooter extends FrameLayout {

	private FolderScrollHelper scrollHelper;
	private PullState positionStat;

	private ValueAnimator _A;
	private TextView introView;
	private int repeatCount = 0;
	boolean loading = false;
	boolean pending = false;
	private View animContainer = null;
	private ImageView scanIndicator = null;
	private ImageView starIndicator = null;
	private ImageView rippleIndicator = null;
	private PromotionLayout promotionLayout;
	boolean loadMoreEnabled = true;
	boolean locked = false;
	private boolean bgLoading = false;

	public enum PullState {
		NONE, SOME, ALL, OBSERVE
	}

	public PromotionLoadingFooter(Context context) {
		this(context, null);
	}

	public PromotionLoadingFooter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PromotionLoadingFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.folder_promotion_loading_footer, this);
		animContainer = findViewById(R.id.anim_view);
		scanIndicator = (ImageView) findViewById(R.id.scan_indicator);
		starIndicator = (ImageView) findViewById(R.id.star);
		rippleIndicator = (ImageView) findViewById(R.id.ripple);
		introView = (TextView) findViewById(R.id.intro);
		// The view has no parent yet while it is constructed, so this is normally null;
		// setPromotionLayout or setScrollHelper fills it in later.
		promotionLayout = (PromotionLayout) getParent();
		_A = AnimatorHelper.ofFloat(scanIndicator, new float[] { 0, 1 });
		_A.setDuration(1200);
		_A.setInterpolator(new LinearInterpolator());
		// Each cycle runs 0 to 1 in 1200 ms; 6 repeats give 7 cycles, about 8.4 s, unless MSG_STOP
		// cancels it.
		_A.setRepeatCount(6);
		_A.setRepeatMode(ValueAnimator.RESTART);

		AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				repeatCount = 0;
				promotionLayout.stopRefreshAnimation();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				repeatCount = 0;
				// Messages from an earlier run are dropped so they cannot act on this one.
				handler.removeMessages(MSG_UPDATE_GRID_ITEMS);
				handler.removeMessages(MSG_STOP);
				promotionLayout.startRefreshAnimation();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				repeatCount++;
				// Only the first repeat, about 1.2 s in, asks for the grid reload.
				if (repeatCount == 1) {
					handler.removeMessages(MSG_UPDATE_GRID_ITEMS);
					handler.removeMessages(MSG_STOP);
					handler.sendEmptyMessage(MSG_UPDATE_GRID_ITEMS);
				}
			}
		};
		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float current = (Float) animation.getAnimatedValue();
				scanIndicator.setPivotX(scanIndicator.getWidth() / 2);
				scanIndicator.setPivotY(scanIndicator.getHeight());
				scanIndicator.setRotation(current * 360);
				// The star fades in and out once per cycle: 0.25 gives 0.5, 0.5 gives 1, 0.75
				// gives 0.5.
				float starAlpha = (current <= 0.5) ? (current * 2) : (1 - (current - 0.5f) * 2);
				starIndicator.setAlpha(starAlpha);
				rippleIndicator.setAlpha(1 - current);
				rippleIndicator.setPivotX(rippleIndicator.getWidth() / 2);
				rippleIndicator.setPivotY(rippleIndicator.getHeight());
				rippleIndicator.setScaleX(1.4f * current);
				rippleIndicator.setScaleY(1.4f * current);

				// Once the footer is detached the animation cancels itself.
				if(getParent() == null){
					animation.cancel();
				}
			}
		};
		_A.addListener(animatorListenerAdapter);
		_A.addUpdateListener(updateListener);

	}

	boolean isBgLoading() {
		return bgLoading;
	}

	void setBgLoading(boolean stat) {
		bgLoading = stat;
	}

	PullState getPositionStat() {
		return positionStat;
	}

	protected void updateVisibility() {
		// Exactly one of the intro text and the animation is visible, chosen by the loading flag.
		introView.setVisibility(loading ? INVISIBLE : VISIBLE);
		animContainer.setVisibility(loading ? VISIBLE : INVISIBLE);

	}

	void setPositionStat(PullState positionStat) {
		this.positionStat = positionStat;
	}

	void setScrollHelper(FolderScrollHelper helper) {
		loading = false;
		scrollHelper = helper;
		// Only filled in from the helper when no layout is held yet.
		if(promotionLayout == null&& helper != null&& helper.appSpace != null&& helper.appSpace.promotionLayout != null){
			promotionLayout = helper.appSpace.promotionLayout;
		}
	}
	void setPromotionLayout(PromotionLayout pLayout) {
		if(promotionLayout == null&& pLayout != null){
			promotionLayout = pLayout;
		}
	}

	void onScrollChanged(int placeHolderHeight, int scrollHelperScrollvalue) {
		if (locked) {
			return;
		}
		if (bgLoading) {
			introView.setVisibility(VISIBLE);
			animContainer.setVisibility(GONE);
			return;
		}
		int footerHeight = this.getMeasuredHeight();
		if (scrollHelperScrollvalue <= 0) {
			positionStat = PullState.NONE;
		} else if (scrollHelperScrollvalue < placeHolderHeight) {
			positionStat = PullState.NONE;
		} else if (scrollHelperScrollvalue >= placeHolderHeight && scrollHelperScrollvalue - placeHolderHeight < footerHeight * 2 / 5) {
			positionStat = PullState.SOME;
		} else if (scrollHelperScrollvalue - placeHolderHeight >= footerHeight * 2 / 5) {
			positionStat = PullState.ALL;
		} else {
			positionStat = PullState.OBSERVE;
		}

		// While loading, the state is still tracked but the views are left as they are.
		if (loading) {
			return;
		}
		updateVisibility();
		if (positionStat == PullState.SOME) {
			if (!loadMoreEnabled) {
				loadMoreEnabled = true;
			}
			// The footer reached through the scroll helper's promotion layout is refreshed as
			// well, only while FolderController.sEnabled is false.
			if (scrollHelper != null && scrollHelper.appSpace != null && scrollHelper.appSpace.promotionLayout != null && scrollHelper.appSpace.promotionLayout.footer != null && !FolderController.sEnabled) {
				scrollHelper.appSpace.promotionLayout.footer.updateVisibility();
			}
		}else if(positionStat == PullState.ALL){
			if (loadMoreEnabled) {
				loadMoreEnabled = false;
			}
		}
	}

	private static final int MSG_UPDATE_GRID_ITEMS = 1;
	private static final int MSG_STOP = 2;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean handleComplete = false;
			switch (msg.what) {
			case MSG_UPDATE_GRID_ITEMS:
				// The reload only runs while still loading and a grid exists; otherwise loading is
				// ended with MSG_STOP.
				if(promotionLayout != null && loading){
					PromotionGridView gridView = promotionLayout.gridView;
					if(gridView != null){
						gridView.onPromotionsLoaded(gridView.getLastPromotionPackageName());
						handleComplete = true;
					}
				}
				if (!handleComplete) {
					sendEmptyMessage(MSG_STOP);
				}
				break;
			case MSG_STOP:
				loading = false;
				updateVisibility();
				scanIndicator.clearAnimation();
				starIndicator.clearAnimation();
				rippleIndicator.clearAnimation();
				// Cancelling the animator runs its end listener, which resets the repeat count and
				// stops the refresh spin.
				_A.cancel();
				break;
			default:
				break;
			}
		}
	};

	public void reset() {
		if (handler != null) {
			handler.removeMessages(MSG_UPDATE_GRID_ITEMS);
			handler.removeMessages(MSG_STOP);

		}
		loading = false;
		setBgLoading(false);
		pending = false;
		locked = false;
		loadMoreEnabled=true;
		this.positionStat = PullState.NONE;
		this.updateVisibility();
		scanIndicator.clearAnimation();
		starIndicator.clearAnimation();
		rippleIndicator.clearAnimation();
		_A.cancel();

	}

	public void startLoading() {
		// A second call while loading does nothing, so the animation is never restarted mid-run.
		if (!loading && _A != null) {
			loading = true;
			loadMoreEnabled = true;
			updateVisibility();
			_A.start();
			promotionLayout.setSlideTitle(getContext().getString(R.string.load_more_title));
		}
	}

	public void stopLoading() {
		// Any queued stop is dropped first, so repeated calls leave only one MSG_STOP pending.
		handler.removeMessages(MSG_STOP);
		handler.sendEmptyMessage(MSG_STOP);
	}
}
