package com.pridevan.plus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.ResourceIds;

import java.util.Locale;

/**
 * One tab per pager page, titled from the adapter, with an indicator that follows the pager's
 * scroll. Colours, heights and padding come from the PagerSlidingTabStrip attributes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition;
    private float currentPositionOffset;

    private final int indicatorColor, underlineColor, dividerColor;
    private final int indicatorHeight, underlineHeight, dividerPadding, tabPadding;
    private final boolean shouldExpand, textAllCaps;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PagerSlidingTabStrip);
        indicatorColor = a.getColor(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsIndicatorColor, Color.WHITE);
        underlineColor = a.getColor(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsUnderlineColor, Color.TRANSPARENT);
        dividerColor = a.getColor(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsDividerColor, Color.TRANSPARENT);
        indicatorHeight = a.getDimensionPixelSize(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsIndicatorHeight, dp(3));
        underlineHeight = a.getDimensionPixelSize(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsUnderlineHeight, 0);
        dividerPadding = a.getDimensionPixelSize(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsDividerPadding, dp(12));
        tabPadding = a.getDimensionPixelSize(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsTabPaddingLeftRight, dp(24));
        shouldExpand = a.getBoolean(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsShouldExpand, true);
        textAllCaps = a.getBoolean(ResourceIds.Styleable.PagerSlidingTabStrip_app_plus__pstsTextAllCaps, true);
        a.recycle();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            tab.setText(textAllCaps ? title.toString().toUpperCase(Locale.getDefault()) : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        setSelectedTab(pager.getCurrentItem());
    }

    public void setSelectedTab(int position) {
        currentPosition = position;
        currentPositionOffset = 0;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        // The indicator slides from the current tab towards the next as the pager scrolls.
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        if (currentPositionOffset > 0 && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        for (int i = 0; i < count - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, paint);
        }
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            setSelectedTab(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };
}
