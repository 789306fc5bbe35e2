/*
 * Hosts the promotion area, stacked vertically: a title, a compass, a scrollable grid, a loading
 * footer and a refresh control, all inflated from one layout. Taps on the compass, the slide title
 * or the refresh area all start the same fixed activity, and triggerRefresh runs that same path in
 * code. The footer is handed this layout at inflation so it can drive the refresh icon's spin, and
 * getPromoCount reads through to the grid.
 */
package com.lorritec.launcher.folder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.util.DensityUtils;
import com.pridevan.fw.view.DebouncedClickListener;

/**
 * Stacks its children top to bottom at their measured heights; its own height is the sum of the
 * heights of children that are not GONE.
 */
public class PromotionLayout extends ViewGroup {

	public PromotionGridView gridView;
	private FolderScrollHelper scrollHelper;
	public PromotionLoadingFooter footer;
	public View titleView;
	public View compassView;
	public TextView slideTitle;
	public View refreshView;
	public View refreshLayout;

	private Animation refreshAnimation;
	public PromotionLayout(Context context) {
		this(context, null);
	}

	public PromotionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.promotion_container, this);
		titleView = findViewById(R.id.container_title);
		compassView = findViewById(R.id.compass);
		gridView = (PromotionGridView) findViewById(R.id.container);

		slideTitle = (TextView) findViewById(R.id.promotion_slide_title);
		footer = (PromotionLoadingFooter) findViewById(R.id.footer);
		// The footer is built before it is attached to any parent, so its own lookup gives null;
		// the link is set here.
		footer.setPromotionLayout(PromotionLayout.this);

		compassView.setOnClickListener(clickListener);
		slideTitle.setOnClickListener(clickListener);
		refreshView = findViewById(R.id.refresh);
		refreshLayout = findViewById(R.id.refresh_layout);
		refreshLayout.setOnClickListener(clickListener);
	}
	
	public int getFakeTitleHeight(){
		// A fixed 48 dp converted to pixels, whatever the title view actually measures.
		return DensityUtils.dpToPx(this.getContext(), 48);
	}

	private OnClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			Intent intent = new Intent();
			ComponentName componentName = new ComponentName("com.lorritec.launcher", "com.pridevan.plus.AppCollectionsActivity");
			Context context = getContext();
			intent.setComponent(componentName);
			// NEW_TASK with CLEAR_TASK starts the activity in a fresh task, removing any
			// activities already in that task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("param_cid", "1");
			intent.putExtra("param_ser_hot", GlobalConfig.getInstance(context).getStoHost());
			context.startActivity(intent);
		}
	};
	
	public void triggerRefresh(){
		// Goes through the same click listener as a tap on the refresh area, so it starts the same
		// activity.
		clickListener.onClick(refreshLayout);
	}
	public void startRefreshAnimation(){
		if(refreshAnimation == null){
			// Built once and reused: a full turn about the view's centre every 1000 ms, repeated 6
			// more times, so about 7 seconds of linear spinning.
			refreshAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			refreshAnimation.setDuration(1000);
			refreshAnimation.setRepeatCount(6);
			refreshAnimation.setInterpolator(new LinearInterpolator());
			refreshAnimation.setRepeatMode(Animation.RESTART);
		}
		if(refreshView != null){
			refreshView.startAnimation(refreshAnimation);
		}
	}
	
	public void stopRefreshAnimation(){
		if(refreshView != null){
			refreshView.clearAnimation();
		}
	}
	
	public void setScrollHelper(FolderScrollHelper scrollHelper) {
		this.scrollHelper = scrollHelper;
	}
	
	public void setSlideTitle(String title) {
		// Empty or null titles are ignored, keeping the current text.
		if (!TextUtils.isEmpty(title)) {
			slideTitle.setText(title);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		int result = 0;
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// The grid is measured with an UNSPECIFIED height so it can report its full content
			// height; other children are capped AT_MOST the parent's height.
			if (child instanceof PromotionGridView) {
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED));
			} else {
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
			}

			int childHeight = child.getMeasuredHeight();
			result += childHeight;
		}
		// The height is the sum of children that are not GONE, so it can go beyond the height
		// spec; onLayout skips GONE children as well.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), result);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int usedSpace = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int lastX = child.getMeasuredWidth();
				int lastY = child.getMeasuredHeight();
				// Children are placed at the left edge at their measured width, ignoring the given
				// bounds; heights 48, 300 and 60 give tops 0, 48 and 348.
				child.layout(0, usedSpace, lastX, usedSpace + lastY);
				usedSpace += lastY;
			}
		}
	}

	int getPromoCount() {
		// Returns 0 while no grid view was found.
		return gridView != null ? gridView.getPromoCount() : 0;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
