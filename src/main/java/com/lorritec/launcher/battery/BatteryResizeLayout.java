/*
 * Places two text children at the middle of the space between a fixed top offset and a bottom
 * strip, and shrinks both by the same factor when the taller one does not fit there.
 * onFinishInflate finds the children by id, so onLayout needs both ids among the inflated
 * children. The measurement override lets each child choose its own height.
 */
package com.lorritec.launcher.battery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DensityUtils;

public class BatteryResizeLayout extends FrameLayout {

    private BatteryTextLayout batteryTextView = null;
    private View batteryTextLayout = null;
    private int bottomLayoutHeight = 0;
    /**
     * 56dp in pixels. It is subtracted from the usable span and added back to every child position
     * in onLayout.
     */
    private int layoutOffset = DensityUtils.dpToPx(getContext(), 56.0f);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        batteryTextView = (BatteryTextLayout) findViewById(R.id.battery_text_view);
        batteryTextLayout = findViewById(R.id.battery_text_layout);
    }
    public BatteryResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bottomLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.battery_bottom_layout_height);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: measured height 1200, bottom strip 200 and offset 168 give a span of 832 and a
        // gapMargin of 416. Both children are then centred on 416 + 168 = 584.
        int bottomY = getMeasuredHeight() - bottomLayoutHeight - layoutOffset;
        int gapMargin = bottomY / 2;
        int width = getMeasuredWidth();
        int height = Math.max(batteryTextLayout.getMeasuredHeight(), batteryTextView.getMeasuredHeight());

        batteryTextLayout.layout(0, gapMargin -
                        (batteryTextLayout.getMeasuredHeight() / 2) + layoutOffset,
                width,
                gapMargin +
                        (batteryTextLayout.getMeasuredHeight() / 2) + layoutOffset);
        batteryTextView.layout(0, gapMargin -
                        (batteryTextView.getMeasuredHeight() / 2) + layoutOffset,
                width,
                gapMargin +
                        (batteryTextView.getMeasuredHeight() / 2) + layoutOffset);
        // Scaling applies only when the taller child overflows the span. A 540px child in 432px
        // gets 0.8. Both children get the same factor so they stay aligned. Scale is reset to 1
        // when the children fit again.
        float scale = (height != 0 && height > bottomY) ? Math.max(0f, bottomY / (float) height) : 1f;
        // If the bottom strip and offset exceed the height, the span is negative and Math.max
        // turns the scale into 0 for any nonzero child height. Scaling uses the default centre
        // pivot, so the children stay centred on the same line.
        batteryTextLayout.setScaleX(scale);
        batteryTextLayout.setScaleY(scale);
        batteryTextView.setScaleX(scale);
        batteryTextView.setScaleY(scale);
    }

    protected void measureChildWithMargins(View child, int layoutWidth, int layoutHeight, int heightUsed, int heightSize) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // The width spec removes padding, horizontal margins and the passed-in used amount from
        // the parent's width spec.
        int childWidthMeasureSpec = getChildMeasureSpec(layoutWidth,
                getPaddingLeft()
                        + getPaddingRight()
                        + layoutParams.leftMargin
                        + layoutParams.rightMargin
                        + layoutHeight,
                layoutParams.width);
        // Mode 0 is MeasureSpec.UNSPECIFIED, so the child is measured at whatever height it asks
        // for.
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(layoutParams.topMargin
                + layoutParams.bottomMargin, 0);
        child.measure(childWidthMeasureSpec, heightMeasureSpec);
    }
}
