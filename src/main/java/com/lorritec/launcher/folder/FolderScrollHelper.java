/*
 * Drives vertical scrolling of a folder's app space from touch input: rubber-band over-scroll,
 * flings, settling back to an edge, pull-up-to-load-more through a footer, and a halo that tracks
 * how far the content is pulled past the bottom. interceptTouchEvent decides when a vertical drag
 * has begun, and handleTouchEvent then moves a target offset. updateScroll applies both the drag
 * and scroller positions: it follows the OverScroller while a fling or settle runs, and otherwise
 * eases scrollY toward offset. Starting a scroller only invalidates appSpace, so its position
 * shows up when updateScroll next runs. On release, onTouchRelease picks load-more, settle, fling
 * or reset; scrollState, offset, lastY and startY are shared by all these paths, and setAppSpace
 * must come before touch or scroll calls.
 */
package com.lorritec.launcher.folder;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import com.lorritec.launcher.R;
import com.lorritec.launcher.graphics.HardwareLayer;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.launcher.LauncherScrollable;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.util.DeviceUtils;

public class FolderScrollHelper implements LauncherScrollable {
    /**
     * Negative time constant for updateScroll: exp(dt / DECELERATION_RATE) is exactly 0.75 when dt
     * is 0.016 s, so a 16 ms step moves scrollY three quarters of the way toward offset.
     */
    private static final float DECELERATION_RATE = (float) (0.016d / Math.log(0.75d));
    /**
     * Static, so every instance shares it, and each constructor overwrites it with a third of the
     * screen width, e.g. 360 px on a 1080 px wide screen; it bounds how far a drag may pull the
     * content past an edge.
     */
    private static int flingThreshold = 80;
    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_SCROLLING = 1;
    FolderAppSpace appSpace;
    private FolderCellLayout cellLayout;
    private Context context;
    /**
     * downX and startY hold where the gesture began, lastY the last applied finger y, and offset
     * the target scrollY that drags push and updateScroll eases toward.
     */
    private float downX, startY, lastY, offset;
    private PromotionLoadingFooter footer;
    private FolderController folderController;
    /**
     * Seconds (nanoTime / 1e9) of the last offset change or easing step; updateScroll derives its
     * easing factor from the time since.
     */
    private float lastTime;
    private OverScroller scroller;
    private int screenWidth = 0;
    /**
     * IDLE or SCROLLING, shared by both touch paths; updateScroll only eases toward offset while
     * it is SCROLLING.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    private int touchSlop;
    private int maxFlingVelocity;
    private int activePointerId = INVALID_POINTER;
    private OvershootInterpolator2 interpolator;// 用于处理拉伸的插值器
    private static final int INVALID_POINTER = -1;
    private VelocityTracker velocityTracker;
    /**
     * The halo's running show or fade animation; it is cancelled before a new one starts, and the
     * listener clears it when one ends.
     */
    private Animator animator;

    /**
     * Reads the system touch slop and maximum fling velocity, and resets the shared flingThreshold
     * from the display width.
     */
    public FolderScrollHelper(Context context) {
        this.context = context;
        interpolator = new OvershootInterpolator2();
        scroller = new OverScroller(this.context);
        ViewConfiguration configuration = ViewConfiguration.get(this.context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        flingThreshold = screenWidth / 3;
    }

    public void setFolderController(FolderController controller) {
        folderController = controller;
    }

    /**
     * Caches the app space's cell layout; most other methods dereference appSpace without a null
     * check, so this must be called first.
     */
    public void setAppSpace(FolderAppSpace appSpace) {
        this.appSpace = appSpace;
        cellLayout = appSpace.cellLayout;
    }

    /**
     * Links the footer back to this helper; footer must not be null here.
     */
    public void setFooter(PromotionLoadingFooter footer) {
        this.footer = footer;
        this.footer.setScrollHelper(this);
    }

    /**
     * Stays true until the first vertical move of a gesture cancels the cell layout's long press,
     * so that cancellation happens once per gesture.
     */
    private boolean pendingLongPress = true;

    /**
     * 拦截触摸事件
     */
    public boolean interceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Once a scroll is under way, every further move is claimed without being tracked here.
        if (action == MotionEvent.ACTION_MOVE && scrollState != SCROLL_STATE_IDLE) {
            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                // With the tab strip showing, the down is claimed at once, so handleTouchEvent can
                // refresh the strip instead of starting a scroll.
                if (folderController != null && folderController.isTabStripVisible()) {
                    return true;
                }
                lastY = ev.getY();
                startY = lastY;
                activePointerId = ev.getPointerId(0);
                pendingLongPress = true;

                // The state is read before abortAnimation ends the scroller, so a running fling or
                // settle keeps the gesture.
                scrollState = scroller.isFinished() ? SCROLL_STATE_IDLE : SCROLL_STATE_SCROLLING;
                scroller.abortAnimation();
                if (scrollState != SCROLL_STATE_IDLE) {
                    cancelHaloAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float y = ev.getY(ev.findPointerIndex(activePointerId));
                // The slop is a third of the system touch slop, e.g. 8 px for 24 px. lastY is not
                // updated until it is exceeded, so small moves add up from the down point.
                boolean yMoved = (int) Math.abs(y - lastY) >= touchSlop / 3;
                if (yMoved) {
                    isDragging = true;
                    scrollState = SCROLL_STATE_SCROLLING;
                    cancelHaloAnimation();

                    if (appSpace != null) {
                        // 屏蔽父控件的触摸拦截
                        ViewParent parent = appSpace.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }

                    lastY = y;

                    // Seeding offset with the current scrollY makes the drag continue from where
                    // the content actually is.
                    offset = getScrollY();
                    updateHaloState(y);
                    lastTime = (float) System.nanoTime() / 1E9f;
                    appSpace.onOpenStart();

                    if (pendingLongPress) {
                        pendingLongPress = false;
                        cellLayout.cancelLongPress();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel hides the halo at once and then falls through to the up-path cleanup.
                hideHalo();
            case MotionEvent.ACTION_UP:
                isDragging = false;
                appSpace.setDrawingCacheEnabled(false);
                appSpace.onCloseEnd();

                scrollState = SCROLL_STATE_IDLE;
                activePointerId = INVALID_POINTER;
                pendingLongPress = false;
                // The tracker is recycled here, so the next event that arrives obtains a fresh
                // one.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;
            default:
                break;
        }
        return scrollState != SCROLL_STATE_IDLE;
    }

    private void onPointerUp(MotionEvent ev) {
        // Decodes which pointer went up from the index bits of the action.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastY = ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                // Clearing keeps the jump between the two fingers' positions out of the release
                // velocity.
                velocityTracker.clear();
            }
        }
    }

    private boolean isDragging = false;

    /**
     * DOWN marks a possible tap, DRAG a move after a drag began and COLLAPSE a cancel; -1 is set
     * when the tab strip took the down, so that release is not treated as a tap.
     */
    private int touchState = -1;
    private static final int TOUCH_STATE_DOWN = 0;
    private static final int TOUCH_STATE_DRAG = 2;
    private static final int TOUCH_STATE_COLLAPSE = 3;

    /**
     * 处理触摸事件
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                if (scrollState == SCROLL_STATE_SCROLLING) {
                }
                touchState = TOUCH_STATE_COLLAPSE;
                scrollState = SCROLL_STATE_IDLE;
                activePointerId = INVALID_POINTER;
                hideHalo();
                break;
            case MotionEvent.ACTION_UP:
                // A release that never became a drag can close the folder. The tap must move less
                // than touch slop on both axes and land, in content coordinates (y + scrollY),
                // right of the last child and below its top, or below its bottom. For example,
                // bottom 900, scrollY 100 and y 850 give 950 > 900.
                if (touchState == TOUCH_STATE_DOWN) {
                    int count = appSpace.cellLayout.getChildCount();
                    View layout = appSpace.cellLayout.getChildAt(count - 1);
                    if (layout != null) {
                        float x = ev.getX();
                        float y = ev.getY();
                        int scrollY = getScrollY();
                        if (((x > layout.getRight() && y + scrollY > layout.getTop()) || y + scrollY > layout.getBottom()) && touchSlop > Math.abs(x - downX) && touchSlop > Math.abs(y - startY)) {
                            if (folderController != null) {
                                folderController.animateClose(true);
                            }
                        }
                    }
                }
                onTouchRelease();
                break;
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or settle where it is.
                if (!scroller.isFinished()) {
                    cancelHaloAnimation();
                    scroller.abortAnimation();
                }
                downX = ev.getX();
                lastY = startY = ev.getY();
                activePointerId = ev.getPointerId(0);
                // scrollState may already be SCROLLING because interceptTouchEvent saw this down
                // while a scroller was running.
                if (scrollState == SCROLL_STATE_SCROLLING) {
                    appSpace.onOpenStart();
                }
                if (folderController != null && folderController.isTabStripVisible()) {
                    folderController.refreshTabStrip();
                    touchState = -1;
                } else {
                    touchState = TOUCH_STATE_DOWN;
                }
                // An unlocked footer is shown and given the current scroll, so its pull state is
                // correct from the first event.
                if (footer != null && !footer.locked && appSpace != null) {
                    footer.setVisibility(View.VISIBLE);
                    footer.onScrollChanged(appSpace.scrollRange, getScrollY());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until a drag is detected, moves go through interceptTouchEvent, which applies
                // the slop test and sets isDragging.
                if (!isDragging) {
                    interceptTouchEvent(ev);
                    return true;
                }
                touchState = TOUCH_STATE_DRAG;
                if (scrollState == SCROLL_STATE_SCROLLING) {
                    // Scroll to follow the motion event
                    float y;
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    // If the active pointer is gone, y falls back to lastY, so dy is 0 for this
                    // event.
                    if (pointerIndex != -1) {
                        y = ev.getY(pointerIndex);
                    } else {
                        y = lastY;
                    }
                    // dy is positive when the finger moves up, which scrolls the content forward.
                    float dy = lastY - y;
                    lastY = y;
                    // Pulling down: above 0 the offset follows the finger 1:1, below 0 only a
                    // third of each move counts, and steps stop once offset reaches
                    // -flingThreshold. For example, offset -30 and a 30 px move give -40.
                    if (dy < 0) {

                        if (offset > flingThreshold * -1) {
                            offset += Math.max(flingThreshold * -1, offset > 0 ? dy : dy / 3);
                            lastTime = (float) System.nanoTime() / 1E9f;
                            updateScroll();
                        }
                    } else if (dy > 0) {
                        // With promotions shown, the footer's height replaces flingThreshold as
                        // the limit for over-scroll past the bottom.
                        boolean flag = footer != null && appSpace.promotionLayout != null && appSpace.promotionLayout.getPromoCount() > 0;
                        int threshold = flag ? footer.getMeasuredHeight() : flingThreshold;

                        // Within the range the offset follows 1:1. Past scrollRange each move
                        // counts 0.4, and steps stop at scrollRange + threshold, e.g. at 620 for
                        // range 500 and threshold 120.
                        if (appSpace.scrollRange > 0) {
                            final boolean canOverScroll = getScrollY() < appSpace.scrollRange;
                            if (offset < appSpace.scrollRange + threshold) {
                                offset += Math.min(threshold, canOverScroll ? dy : dy * 0.4f);
                                lastTime = (float) System.nanoTime() / 1E9f;
                                updateScroll();
                            }
                        } else {
                            // Without a range, a negative scrollY tracks 1:1 and from 0 upward
                            // each move counts 0.6.
                            final boolean canOverScroll = getScrollY() < 0;
                            // With no scroll range, the offset is bounded by threshold above 0.
                            if (offset < threshold) {
                                offset += Math.min(threshold, canOverScroll ? dy : dy * 0.6f);
                                lastTime = (float) System.nanoTime() / 1E9f;
                                updateScroll();
                            }
                        }
                    }
                    // Halo progress follows how far the finger has risen above startY.
                    updateHaloState(y);
                }
                if (footer != null && !footer.locked) {
                    footer.setVisibility(View.VISIBLE);
                    footer.onScrollChanged(appSpace.scrollRange, getScrollY());
                }
                break;
            default:
                break;
        }// end switch

        return true;
    }

    /**
     * Sets the drag target to py and restarts the easing clock, so the next updateScroll eases
     * from now.
     */
    public void setScrollOffset(int px, int py) {
        offset = py;
        lastTime = (float) System.nanoTime() / 1E9f;
    }

    /**
     * @return 拖动图标所处的页边距区域(-1上边缘, 1下边缘, 0不在边缘)
     */
    public int getEdgeState(int px) {
        // px is a y position in content space; the helpers subtract scrollY to make it relative to
        // the visible area.
        if (isNearTop(px)) {
            return -1;
        } else if (isNearBottom(px)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 是否靠近文件夹上边缘
     */
    private boolean isNearTop(int px) {
        // Near the top means the content can scroll back and the point is within one cell height
        // of the visible top, e.g. cell 200, scrollY 300, px 450 gives 150 < 200.
        return appSpace.scrollRange > 0 && getScrollY() > 0 && px - getScrollY() < appSpace.cellLayout.measuredChildHeight;
    }

    /**
     * 是否靠近文件夹底边缘
     */
    private boolean isNearBottom(int px) {
        // Near the bottom means there is room to scroll forward and the point is within 1.5 cell
        // heights of the visible bottom, taken as folderHeight.
        return appSpace.scrollRange > 0 // 大于0，拖动才有效
                && getScrollY() < appSpace.scrollRange && appSpace.folderHeight - (px - getScrollY()) < appSpace.cellLayout.measuredChildHeight * 1.5;
    }

    public void animateScrollBy(int dy) {
        // Runs a one-second scroll from the current scrollY; the invalidate leads to updateScroll
        // applying each position.
        scroller.startScroll(0, getScrollY(), 0, dy, 1000);
        appSpace.invalidate();
    }

    @Override
    public boolean isScrolling() {
        return false;
    }

    /**
     * 更新滚动
     */
    public void updateScroll() {
        if (appSpace != null) {
            // A running scroller wins: its position is applied, and offset and lastTime are synced
            // to it so a later drag or easing starts from there.
            if (scroller.computeScrollOffset()) {
                setScrollPosition(scroller.getCurrY());
                offset = scroller.getCurrY();
                lastTime = (float) System.nanoTime() / 1E9f;
                appSpace.invalidate();
            } else if (scrollState != SCROLL_STATE_IDLE) {
                // Otherwise, while scrolling, scrollY eases toward offset. With a 16 ms gap the
                // factor is 0.75, so offset 100 and scrollY 0 give 75; the int cast truncates any
                // fraction.
                float now = (float) System.nanoTime() / 1E9f;
                float dt = now - lastTime;
                float dy = (offset - getScrollY()) * (float) Math.exp(dt / DECELERATION_RATE);
                setScrollPosition((int) (getScrollY() + dy));
                lastTime = now;
            }
            // When promotion content plus its title is taller than the folder, the clip drops to 0
            // once the folder's bottom passes that total, and otherwise uses the fake title
            // height.
            if (appSpace.promotionLayout != null && appSpace.promotionLayout.titleView != null) {
                int loadingHeight = appSpace.promotionLayout.titleView.getMeasuredHeight();
                int folderHeight = appSpace.folderHeight;
                int promoHeight = appSpace.contentHeight;
                if (loadingHeight > 0 && folderHeight < (promoHeight + loadingHeight)) {
                    if (getScrollY() > 0 && (folderHeight + getScrollY() > promoHeight + loadingHeight)) {
                        appSpace.setClipRect(0);
                    } else {
                        appSpace.setClipRect(appSpace.promotionLayout != null ? appSpace.promotionLayout.getFakeTitleHeight() : 0);
                    }
                }
            }
        }

    }

    public void reset() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (appSpace != null) {
            View haloView = appSpace.getHaloView();
            if (haloView != null) {
                setHaloVisibility(haloView, View.INVISIBLE);
            }
            // With these sizes zeroed, scrollRange reads 0 until they are set again, so drags take
            // the no-range branch.
            appSpace.folderHeight = appSpace.contentHeight = appSpace.scrollRange = 0;
            appSpace.recommendZoneHeight = appSpace.promoTitleHeight = 0;
        }
    }

    /**
     * 复位滚动位置
     */
    private void resetScroll() {
        // Settles to scrollY 0 over 300 ms, because no velocity is passed.
        animateToPosition(0, 0, true);
        fadeOutHalo();
    }

    private void onTouchRelease() {
        PromotionGridView promotionListView = null;
        if (appSpace.promotionLayout != null) {
            promotionListView = appSpace.promotionLayout.gridView;
        }
        int vy = 0;
        if (scrollState == SCROLL_STATE_SCROLLING) {
            final VelocityTracker velocityTracker = this.velocityTracker;
            // Pixels per second, capped at the system maximum; an upward finger gives a negative
            // value.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            vy = (int) velocityTracker.getYVelocity(activePointerId);
        }

        // Load-more needs promotions and an unlocked footer, plus either a release at or past the
        // bottom faster than 1400 px/s upward or a footer already in its ALL state; && binds
        // before ||.
        boolean needLoadMore = promotionListView != null && promotionListView.getPromoCount() > 0 && footer != null && !footer.locked && (getScrollY() >= appSpace.scrollRange && vy < -1400 || footer.getPositionStat() == PromotionLoadingFooter.PullState.ALL);
        if (needLoadMore) {
            scrollState = SCROLL_STATE_IDLE;
            loadMore();
        } else if (scrollState == SCROLL_STATE_SCROLLING) {
            scrollState = SCROLL_STATE_IDLE;
            // Reached only when scrollY is 0, or positive with a scroll range; a pull past the
            // top, or any positive scroll without a range, resets to 0 instead.
            if (getScrollY() >= 0 && (getScrollY() <= 0 || appSpace.scrollRange > 0)) {
                // Past the range it settles back to the range end; otherwise it flings with the
                // velocity negated, so an upward finger advances the content.
                if (shouldSettle()) {
                    scrollBackToEdge();
                } else {
                    flingScroll(-vy);
                }
            } else {
                resetScroll();
            }
            if (footer != null && footer.locked) {
                fadeOutHalo();
            }
        }
        // Every release leaves the helper idle with no active pointer, even when no scroll was
        // under way.
        scrollState = SCROLL_STATE_IDLE;
        activePointerId = INVALID_POINTER;
    }

    /**
     * 开启加载更多
     */
    private void loadMore() {
        // If the feature flag is off, this turns it on, stores 10 as the guide-shown count and
        // asks the controller to prepare its layouts.
        int count = 10;
        if (!FolderController.sEnabled) {
            AnimationConfig.setGuideShownTimes(context, count);
            FolderController.sEnabled = true;
            if (folderController != null) {
                folderController.notifyLayoutsPrepare();
            }
        }
        // When connected, the content scrolls until the footer is fully shown and loading starts;
        // when not, a toast is shown and the content settles back to the bottom edge.
        if (DeviceUtils.isNetworkConnected(context)) {
            scrollToEdge(footer.getMeasuredHeight());
            footer.startLoading();
        } else {
            ToastUtils.showToast(context, context.getString(R.string.load_more_bad_network));
            scrollBackToEdge();
        }
    }

    /**
     * 是否需要定位
     */
    private boolean shouldSettle() {
        // With a scroll range only over-scroll past its end settles; with none, only a negative
        // scrollY does.
        if (appSpace.scrollRange > 0) {
            return getScrollY() > appSpace.scrollRange;
        }
        return appSpace.scrollRange == 0 && getScrollY() < 0;
    }

    /**
     * 滚动到底部
     *
     * @return 返回消耗时间(0代表无效)
     */
    public int scrollBackToEdge() {
        // Returns the duration from scrollToEdge: 200 ms when a scroll started, 0 when nothing
        // moved.
        int res = scrollToEdge(0);
        return res;
    }

    public int scrollToEdge(int finalY) {
        // Target scrollY is scrollRange + finalY, e.g. 620 for range 500 and a 120 px footer; dy
        // is measured from the current position.
        final int dy = appSpace.scrollRange + finalY - getScrollY();
        // The 200 ms scroll runs only while the cell layout is not full; otherwise 0 is returned
        // and nothing moves.
        if (appSpace == null || !appSpace.isCellLayoutFull()) {
            scroller.startScroll(0, getScrollY(), 0, dy, 200);
            appSpace.invalidate();
            // Scrolling to reveal the footer also brings the halo in from its current progress.
            if (finalY > 0 && footer != null && !footer.locked) {
                if (appSpace != null && appSpace.getHaloView() != null && appSpace.hasPromotion()) {
                    animateHaloIn(appSpace.getHaloView(), haloProgress);
                }
            } else if (finalY <= 0) {
                if (SCROLL_STATE_SCROLLING == scrollState)
                    startY = lastY;
                else
                    fadeOutHalo();
            }
            return 200;
        }
        return 0;
    }

    /**
     * 惯性滚动
     *
     * @param dy
     */
    private void flingScroll(int dy) {
        if (footer != null && !footer.locked) {
            fadeOutHalo();
        }
        // Without children there is nothing to fling.
        if (appSpace == null || appSpace.getChildCount() <= 0) {
            return;
        }

        // Fling range runs from 0 to content plus recommend zone minus the visible height (never
        // below 0), with over-scroll of 1/20 of that height; e.g. 1500 + 200 - 1000 gives a
        // maximum of 700 and 50 px of over-scroll.
        int edgeY = appSpace.contentHeight + appSpace.recommendZoneHeight;
        final int visibleHeight = appSpace.folderHeight;
        scroller.fling(getScrollX(), getScrollY(), 0, dy, 0, 0, 0, Math.max(0, edgeY - visibleHeight), 0, visibleHeight / 20);
        appSpace.invalidate();
    }

    /**
     * 动画滚动到指定位置
     *
     * @param px
     * @param py
     * @param isDragging
     */
    private void animateToPosition(int px, int py, boolean isDragging) {
        startSettleAnimation(px, py, isDragging, true, false);
    }

    /**
     * 开始动画
     *
     * @param px
     * @param vy
     * @param isDragging
     * @param isBottomEdge
     * @param allowOverScroll
     */
    private void startSettleAnimation(int px, int vy, boolean isDragging, boolean isBottomEdge, boolean allowOverScroll) {
        int edge = 0;
        px = Math.max(edge, Math.min(px, edge));
        appSpace.onOpenStart();
        // Target is scrollRange when over-scroll is allowed, otherwise 0.
        final int dy = allowOverScroll ? appSpace.scrollRange - getScrollY() : edge - getScrollY();
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        interpolator.resetTension();// 复位拉伸插值
        int v = Math.abs(vy);
        int duration = 300;
        // Without velocity the settle lasts 300 ms; otherwise it lasts 200 / (v / 2500) * 10 + 200
        // ms, so 2500 px/s gives 2200 ms and 5000 px/s gives 1200 ms.
        if (v > 0) {
            duration = (int) (200 / (v / 2500.0f) * 10.0f + 200);
        }
        scroller.startScroll(0, getScrollY(), 0, dy, duration);
        appSpace.invalidate();
    }

    /**
     * 获取X滚动位置
     */
    private int getScrollX() {
        return appSpace.getScrollX();
    }

    /**
     * 获取Y滚动位置
     */
    private int getScrollY() {
        return appSpace.getScrollY();
    }

    /**
     * 设置滚动位置
     */
    protected void setScrollPosition(int scrollY) {
        // While the footer is locked, any halo is hidden on every scroll change.
        if (footer != null && footer.locked) {
            hideHalo();
        }
        appSpace.setScrollY(scrollY);
    }

    /**
     * 获取X、Y方向位置
     */
    public static int[] getViewLocation(View v) {
        return new int[]{(int) v.getX(), (int) v.getY()};
    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void onDragEnd() {

    }

    @Override
    public boolean canDrag(int relX, int relY, int px) {
        return true;
    }

    private float haloHeight = 1f;
    private float haloProgress;

    private void setHaloVisibility(View v, int visible) {
        // Acts only on a real change; hiding also cancels the running animation and resets
        // progress, and the hardware layer follows visibility.
        if (v.getVisibility() != visible) {
            if (visible != View.VISIBLE && animator != null) {
                animator.cancel();
                animator = null;

                haloProgress = 0f;
            }
            v.setVisibility(visible);
            HardwareLayer.setHardwareLayer(v, visible == View.VISIBLE);
        }
    }

    private void setHaloProgress(View v, float progress) {
        // At progress 0 the halo sits one haloHeight lower, opaque and unscaled; at 1 it is in
        // place, transparent, 1.5x wide and 0.67x tall. At 0.5 the decelerated value is 0.75,
        // giving a quarter haloHeight of offset and alpha 0.5.
        float interpolation = DECELERATE_INTERPOLATOR.getInterpolation(progress);
        v.setTranslationY((1f - interpolation) * haloHeight);

        v.setAlpha(1f - progress);
        v.setScaleX(1f + 0.5f * progress);
        v.setScaleY(1f - 0.33f * progress);
        haloProgress = progress;
    }

    /**
     * 更新光效高度
     */
    public void updateHaloHeight() {
        if (appSpace != null) {
            haloHeight = appSpace.getMeasuredHeight();
            // Kept at least 1, since updateHaloState divides by it.
            haloHeight = Math.max(1f, haloHeight);
        }
    }

    /**
     * 从当前的光效进度开始显示动画
     */
    private void animateHaloIn(View v, float startProgress) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // Duration scales with the progress still to go, e.g. 600 ms from 0.25; at 1 or beyond it
        // becomes 100 ms.
        long duration = (long) (800 * (1 - haloProgress));
        if (duration <= 0) {
            duration = 100;
        }

        // Runs from the current haloProgress to 1, with each value applied through
        // setHaloProgress.
        ValueAnimator valueAnimator = AnimatorHelper.ofFloat(v, new float[]{haloProgress, 1.0f});
        animator = valueAnimator;
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
        valueAnimator.addListener(new HaloAnimatorListener(v));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                setHaloProgress(v, progress);
            }
        });

        valueAnimator.start();
    }

    /**
     * Hides the halo at once, with no fade, after cancelling any running animation.
     */
    private void hideHalo() {
        if (appSpace != null) {
            View si = appSpace.getHaloView();
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (si != null && si.getVisibility() == View.VISIBLE) {
                HardwareLayer.setHardwareLayer(si, false);
                si.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void fadeOutHalo() {
        if (appSpace != null) {
            final View v = appSpace.getHaloView();
            if (v != null && v.getVisibility() == View.VISIBLE) {
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                // Fade length is proportional to the current alpha, e.g. 200 ms at 0.5; a result
                // of 0 becomes 100 ms.
                long duration = (long) (400 * v.getAlpha());
                if (duration <= 0) {
                    duration = 100;
                }
                animator = AnimatorHelper.ofFloat(v, "alpha", new float[]{v.getAlpha(), 0f});
                animator.setDuration(duration);
                animator.setInterpolator(DECELERATE_INTERPOLATOR);
                animator.addListener(new HaloAnimatorListener(v));
                animator.start();
            }
        }
    }

    private void cancelHaloAnimation() {
        // The animation is cancelled only while the footer is unlocked and the halo is visible,
        // but progress is reset in every case.
        if (appSpace != null && footer != null && !footer.locked) {
            final View v = appSpace.getHaloView();
            if (v != null && v.getVisibility() == View.VISIBLE) {
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
            }
        }
        haloProgress = 0f;
    }

    private void updateHaloState(float y) {
        if (appSpace != null) {
            if (footer != null && footer.locked) {
                fadeOutHalo();
            } else {
                View v = appSpace.getHaloView();
                if (v != null) {
                    // Progress is 0.01 plus half the finger's rise above startY divided by
                    // haloHeight, e.g. a 200 px rise with haloHeight 1000 gives 0.11. Below
                    // startY, or before the bottom is reached, the halo is hidden.
                    float sy = this.startY;
                    if (SCROLL_STATE_SCROLLING == scrollState) {
                        if (y <= sy && getScrollY() >= appSpace.scrollRange) {
                            setHaloVisibility(v, View.VISIBLE);
                            setHaloProgress(v, 0.01f + (sy - y) / haloHeight * 0.5f);
                        } else {
                            setHaloVisibility(v, View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each animation gets its own listener, so the cancelled flag belongs to one animation. Start
     * shows the view, a normal end hides it, and after a cancel the end leaves visibility to the
     * code that cancelled; every end clears the shared animator field.
     */
    private class HaloAnimatorListener implements Animator.AnimatorListener {
        private final View view;
        private boolean cancelled;

        public HaloAnimatorListener(View v) {
            super();
            view = v;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            setHaloVisibility(view, View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                setHaloVisibility(view, View.INVISIBLE);
            }
            animator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            haloProgress = 0.f;
        }
    }
}
