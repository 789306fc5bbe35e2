package com.lorritec.launcher.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A row of full-size pages scrolled sideways by swipes and snapped to whole pages.
 */
public abstract class PagedView extends ViewGroup {

    public interface PageSwitchListener {
        void onPageSwitched(View page, int whichPage);

        void onPageScrollStarted();

        void onPageScrollEnded();
    }

    protected static final int INVALID_PAGE = -1;
    protected static final int PAGE_SNAP_DURATION = 550;
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    protected int currentPage;
    protected int nextPage = INVALID_PAGE;
    protected int touchSlop;
    protected int touchState = TOUCH_STATE_REST;
    protected boolean allowOverScroll = true;
    protected Scroller scroller;
    private VelocityTracker velocityTracker;
    private float downMotionX;
    private float lastMotionX;
    private int flingVelocity;
    private boolean pageMoving;
    private PageSwitchListener pageSwitchListener;

    public PagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPagedView();
    }

    protected void initPagedView() {
        scroller = new Scroller(getContext(), getScrollInterpolator());
        touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        flingVelocity = (int) (MIN_FLING_VELOCITY_DP * getResources().getDisplayMetrics().density);
    }

    /** The interpolator of page snaps; null for the scroller's own. */
    protected Interpolator getScrollInterpolator() {
        return null;
    }

    public void setPageSwitchListener(PageSwitchListener listener) {
        pageSwitchListener = listener;
        if (listener != null && getPageCount() > 0) {
            listener.onPageSwitched(getPageAt(currentPage), currentPage);
        }
    }

    public int getPageCount() {
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** The page a running snap ends on, else the current one. */
    public int getNextPage() {
        return nextPage != INVALID_PAGE ? nextPage : currentPage;
    }

    public boolean isPageMoving() {
        return pageMoving;
    }

    /** Marks the page under the given x pressed or not; pagers without pressable pages ignore it. */
    public void setItemPressed(int x, boolean isPressed) {
        View page = getPageAt(currentPage);
        if (page != null) {
            page.setPressed(isPressed);
        }
    }

    public void setCurrentPage(int page) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (getPageCount() == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        nextPage = INVALID_PAGE;
        scrollTo(currentPage * getPageWidth(), 0);
        notifyPageSwitched();
        invalidate();
    }

    public void snapToPage(int page) {
        snapToPage(page, PAGE_SNAP_DURATION);
    }

    public void snapToPage(int page, int duration) {
        page = Math.max(0, Math.min(page, getPageCount() - 1));
        if (getPageWidth() == 0) {
            setCurrentPage(page);
            return;
        }
        nextPage = page;
        pageBeginMoving();
        int delta = page * getPageWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        invalidate();
    }

    private int getPageWidth() {
        return getWidth();
    }

    /** Called when a page became the current one. */
    protected void onPageChanged(int page) {
    }

    private void notifyPageSwitched() {
        onPageChanged(currentPage);
        if (pageSwitchListener != null) {
            pageSwitchListener.onPageSwitched(getPageAt(currentPage), currentPage);
        }
    }

    protected void pageBeginMoving() {
        if (!pageMoving) {
            pageMoving = true;
            if (pageSwitchListener != null) {
                pageSwitchListener.onPageScrollStarted();
            }
        }
    }

    protected void pageEndMoving() {
        if (pageMoving) {
            pageMoving = false;
            if (pageSwitchListener != null) {
                pageSwitchListener.onPageScrollEnded();
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else if (nextPage != INVALID_PAGE) {
            currentPage = Math.max(0, Math.min(nextPage, getPageCount() - 1));
            nextPage = INVALID_PAGE;
            notifyPageSwitched();
            if (touchState == TOUCH_STATE_REST) {
                pageEndMoving();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = i * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (changed && scroller.isFinished() && getPageCount() > 0) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downMotionX = lastMotionX = ev.getX();
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                break;
            default:
                break;
        }
        return touchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downMotionX = lastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float moved = ev.getX() - downMotionX;
                    int page = currentPage;
                    if (velocity > flingVelocity || moved > getPageWidth() / 2) {
                        page--;
                    } else if (velocity < -flingVelocity || moved < -getPageWidth() / 2) {
                        page++;
                    }
                    touchState = TOUCH_STATE_REST;
                    snapToPage(page);
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    touchState = TOUCH_STATE_REST;
                    snapToPage(currentPage);
                }
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    protected void handleTouchMove(MotionEvent ev) {
        handleTouchMoveWithSlopScale(ev, 1f);
    }

    /** Starts scrolling once the finger moved sideways past the slop times the scale. */
    protected void handleTouchMoveWithSlopScale(MotionEvent ev, float slopScale) {
        float x = ev.getX();
        if (touchState == TOUCH_STATE_SCROLLING) {
            int target = getScrollX() + (int) (lastMotionX - x);
            lastMotionX = x;
            if (!allowOverScroll) {
                target = Math.max(0, Math.min(target, (getPageCount() - 1) * getPageWidth()));
            }
            scrollTo(target, 0);
        } else if (Math.abs(x - downMotionX) > touchSlop * slopScale) {
            touchState = TOUCH_STATE_SCROLLING;
            lastMotionX = x;
            cancelPendingLongPress();
            pageBeginMoving();
        }
    }

    /** Stops the long press the finger started on the current page. */
    protected void cancelPendingLongPress() {
        View page = getPageAt(currentPage);
        if (page != null) {
            page.cancelLongPress();
        }
    }
}
