/*
 * Page indicator for the banner carousel that shows the current page as a progress strip (type 0),
 * a row of dots (1) or a "current/total" label (2). Callers must call setIndicatorType first, then
 * setNumPages, which builds the children for that type, and then setCurrentPager, which updates
 * only what changed. The strip is drawn by the inner PageStripView; the dots are ImageViews whose
 * TransitionDrawable highlights the current one.
 */
package com.pridevan.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.xgdemo.R;

/**
 * 轮播图切换指示器，目前有三种指示方式:
 * <ul>
 *     <li>进度条</li>
 *     <li>点状显示</li>
 *     <li>文字显示</li>
 * </ul>
 * @see com.pridevan.plus.view.PagerIndicatorView.PageStripView
 *
 */
public class PagerIndicatorView extends LinearLayout {

    private int currentPage;
    // use this as padding
    private static int indicatorSize = 3;
    private int dotDrawable;
    // 0: 进度条, 1: 点状, 2: 文字
    private int indicatorType = 0;
    private int numPages;
    private PageStripView stripView;

    /**
     * Set by setIndicatorType; setNumPages throws until it is true.
     */
    private boolean initialized = false;
    /**
     * <p>Constructor for PagerIndicatorView.</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public PagerIndicatorView(Context context) {
        super(context);
    }

    /**
     * <p>Constructor for PagerIndicatorView.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // indicatorSize is static, so each view built from XML overwrites the value that every
        // instance uses for strip height and dot and text margins. Views built in code keep
        // whatever was set last, 3 by default.
        indicatorSize = context.getResources().getDimensionPixelSize(
                R.dimen.abc_config_prefDialogWidth);
    }

    /**
     * Sets the indicator type and prepares it.
     *
     * @param indicatorType 0 for strip, 1 for dots, 2 for text
     */
    public void setIndicatorType(int indicatorType) {
        this.indicatorType = indicatorType;
        // Marked initialized for every type, including 2 and unknown values, which need no setup
        // here.
        initialized = true;
        switch (indicatorType) {
            case 0:
                initStripIndicator();
                break;

            case 1:
                initDotIndicator();
                break;

            default:
                break;

        }
    }

    private void initDotIndicator() {
        setFocusable(false);
        setWillNotDraw(false);
        dotDrawable = R.drawable.abc_ic_clear_normal;
    }

    private void initStripIndicator() {
        stripView = new PageStripView(getContext());
        // -1 is MATCH_PARENT, so the strip fills the width and is indicatorSize pixels tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, indicatorSize);
        stripView.setLayoutParams(lp);
        addView(stripView);
    }

    /**
     * <p>Setter for the field <code>numPages</code>.</p>
     *
     * @param numPages a int.
     */
    public void setNumPages(int numPages) {
        if (!initialized) {
            throw new IllegalArgumentException("Init");
        }
        
        // Zero or negative counts are ignored, keeping the previous count and children.
        if (numPages > 0) {
            this.numPages = numPages;
            switch (indicatorType) {
                case 0:
                    stripView.setPageCount(numPages);
                    break;
                    
                case 1:
                    rebuildDots();
                    break;
                    
                case 2:
                    rebuildTextIndicator();
                    break;
                
                default:
                    break;
            
            }
            
        }
    }

    /**
     * <p>Getter for the field <code>numPages</code>.</p>
     *
     * @return a int.
     */
    public int getNumPages() {
        return numPages;
    }

     /**
     * <p>Getter for the field <code>currentPage</code>.</p>
     *
     * @return a int.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * <p>Getter for the field <code>indicatorType</code>.</p>
     *
     * @return a int.
     */
    public int getIndicatorType() {
        return indicatorType;
    }

    protected void setCurrentPager(int curPager) {
        // Setting the same page does nothing. For type 0, an index outside 0..numPages-1 makes
        // setCurrentIndex throw.
        if (curPager != this.currentPage) {
            this.currentPage = curPager;
            switch (indicatorType) {
                case 0:
                    stripView.setCurrentIndex(curPager);
                    break;
                    
                case 1:
                    updateDotTransitions();
                    break;
                    
                case 2:
                    updateTextIndicator();
                    break;

                default:
                    break;
            }
        }
    }

    private void updateDotTransitions() {
        
        // Counts the non-ImageView children so that i maps to the dot ordinal: with children
        // [text, dot, dot], i = 2 gives dot 1.
        int notFetched = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof ImageView) {
                // The cast requires the dot drawable to be a TransitionDrawable. The current dot
                // runs its 50 ms transition and every other dot is reset.
                final TransitionDrawable src = (TransitionDrawable) ((ImageView) child)
                        .getDrawable();
                final int actualIdx = i - notFetched;
                if (actualIdx == currentPage) {
                    src.startTransition(50);
                } else {
                    src.resetTransition();
                }
                
            } else {
                notFetched++;
            }
            
        }

    }

    /**
     * <p>rebuildDots.</p>
     */
    public void rebuildDots() {
        removeAllViews();
        final int paddingSize = indicatorSize;
        // Read after removeAllViews, so baseIdx is 0 and actualIdx equals i.
        int baseIdx = getChildCount();
        for (int i = baseIdx; i < numPages + baseIdx; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageDrawable(getResources().getDrawable(dotDrawable));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Margins go on the top and both sides only, each indicatorSize pixels.
            lp.setMargins(paddingSize, paddingSize, paddingSize, 0);
            dot.setLayoutParams(lp);
            final int actualIdx = i - baseIdx;
            // The current page's dot starts highlighted, so a rebuild keeps the selection without
            // a setCurrentPager call.
            if (actualIdx == currentPage) {
                ((TransitionDrawable) dot.getDrawable()).startTransition(50);
            }
            addView(dot, i);
        }

        postInvalidate();
    }
    
    private void updateTextIndicator() {
        final View firstView = getChildAt(0);
        // The label is 1-based: currentPage 2 of 5 reads "3/5". Nothing is updated unless the
        // first child is the TextView built by rebuildTextIndicator.
        final String desc = (currentPage + 1) + "/" + numPages;
        if (firstView instanceof TextView) {
            ((TextView) firstView).setText(desc);
        }
    }

    /**
     * <p>rebuildTextIndicator.</p>
     */
    public void rebuildTextIndicator() {
        removeAllViews();
        final TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        final int paddingSize = indicatorSize;
        lp.setMargins(paddingSize, paddingSize, paddingSize, paddingSize);
        tv.setLayoutParams(lp);
        final String desc = (currentPage + 1) + "/" + numPages;
        tv.setTextColor(Color.BLACK);
        tv.setText(desc);
        addView(tv);

        postInvalidate();
    }

    /**
     * Draws a full-width track plus a highlight one page-width long, shifted by the current index.
     */
    private class PageStripView extends View {

        /**
         * Left edge of the highlight in pixels, fixed at the time setCurrentIndex runs.
         */
        private int stripOffset;

        private int animationDelay;

        private int animationDuration;

        private Animation fadeAnimation;

        private Paint trackPaint;

        private Paint highlightPaint;

        private float cornerRadius;

        private int pageCount;

        private int currentIndex;

        private RectF rect;

        /**
         * <p>Constructor for PageStripView.</p>
         *
         * @param context a {@link android.content.Context} object.
         */
        public PageStripView(Context context) {
            super(context);
            initDrawing();
        }

        private void initDrawing() {
            animationDelay = 0;
            // A zero duration means startFade never starts the fade; the delay and corner radius
            // also stay 0 unless changed here.
            animationDuration = 0;
            cornerRadius = 0f;
            trackPaint = new Paint();
            // Both ARGB colors are partly transparent: gray for the track and green for the
            // highlight.
            trackPaint.setColor(0xaa777777);
            highlightPaint = new Paint();
            highlightPaint.setColor(0xaa00ff00);

            // Fades alpha from 1 to 0 and, with fill-after, leaves the strip hidden once the fade
            // ends.
            fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setDuration(animationDuration);
            fadeAnimation.setRepeatCount(0);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setFillEnabled(true);
            fadeAnimation.setFillAfter(true);

            rect = new RectF();
        }

         /**
         * <p>setPageCount.</p>
         *
         * @param pageCount a int.
         */
        public void setPageCount(int pageCount) {
            if (pageCount <= 0) {
                throw new IllegalArgumentException(String.valueOf(pageCount));
            }
            this.pageCount = pageCount;
            invalidate();
            startFade();
        }

        private void startFade() {
            if (animationDuration > 0) {
                clearAnimation();
                // The start time is offset by animationDelay, so the fade begins that many ms
                // after the change.
                fadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis()
                        + animationDelay);
                setAnimation(fadeAnimation);
            }
        }

         /**
         * <p>setCurrentIndex.</p>
         *
         * @param index a int.
         */
        public void setCurrentIndex(int index) {
            // The valid range is 0..pageCount-1; before setPageCount, pageCount is 0, so every
            // index throws.
            if (index < 0 || index >= pageCount) {
                throw new IllegalArgumentException(String.valueOf(index));
            }
            if (currentIndex != index) {
                currentIndex = index;
                // Uses the width at call time; before layout getWidth() is 0, so the offset stays
                // 0 until the next index change.
                stripOffset = index * getPageWidth();

                invalidate();
                startFade();
            }
        }

         /**
         * <p>getPageWidth.</p>
         *
         * @return a int.
         */
        public int getPageWidth() {
            // Uses integer division: width 320 with 3 pages gives 106, leaving the last 2 pixels
            // of the track never highlighted.
            return getWidth() / pageCount;
        }

        /** {@inheritDoc} */
        @Override
        protected void onDraw(Canvas c) {
            rect.left = 0;
            rect.top = 0;
            rect.right = getWidth();
            rect.bottom = getHeight();
            c.drawRoundRect(rect, cornerRadius, cornerRadius, trackPaint);
            // Guards the division below while no page count has been set, so only the track is
            // drawn.
            if (pageCount <= 0) {
                return;
            }

            rect.left = stripOffset;
            rect.top = 0;
            // For example, width 320, 3 pages and index 2 give a highlight from 212 to 318.
            rect.right = stripOffset + getWidth() / pageCount;
            rect.bottom = getHeight();
            // 绘制当前页
            c.drawRoundRect(rect, cornerRadius, cornerRadius, highlightPaint);
        }
    }

}
