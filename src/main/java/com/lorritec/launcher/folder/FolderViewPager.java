/*
 * Pages through folder layouts held by a FolderPagerAdapter, with a FolderController deciding
 * whether paging is locked and whether the shown page's folder should be open. An internal page
 * listener is installed on the ViewPager itself. It hides the folder on the page being left and
 * shows it on the newly selected one. It reports a stats event after each user drag settles and
 * forwards every callback to the listener given through setOnPageChangeListener. Touch positions
 * recorded in onInterceptTouchEvent feed canScroll while scrolling is locked. Page removal and
 * content refresh detach the adapter, change its layouts, then attach it again.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.stats.StatsReporter;

public class FolderViewPager extends ViewPager
    implements FolderView {
    /**
     * Index of the page whose folder was last shown; onPageSelected keeps it current and
     * pauseCurrentPage and resumeCurrentPage act on it.
     */
    protected int currentPage = 0;
    private FolderPagerAdapter adapter;
    /**
     * True only while onInterceptTouchEvent runs the superclass check, so canScroll can tell it is
     * being asked during interception.
     */
    private boolean intercepting;
    /**
     * Position of the last ACTION_DOWN seen in onInterceptTouchEvent.
     */
    private float downX;
    private float downY;
    /**
     * Position of the latest ACTION_MOVE; canScroll measures the drag from downX/downY to here.
     */
    private float moveX;
    private float moveY;
    private int touchSlop;
    /**
     * External listener; the setOnPageChangeListener override stores it here instead of replacing
     * internalPageListener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Starts at -1 so the first setLayoutType call always installs a transformer.
     */
    private int layoutType = -1;

    private FolderController folderController;
    private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {
        // Set when the user starts a drag and cleared once idle is reached, so only idle states
        // that follow a drag report.
        private boolean dragged = false;

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            if (FolderViewPager.this.pageChangeListener != null) {
                FolderViewPager.this.pageChangeListener.onPageScrolled(arg0, arg1, arg2);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if (dragged) {
                        StatsReporter.reportEvent(FolderViewPager.this.getContext(), 1065);
                    }
                    dragged = false;
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    dragged = true;
                    break;
                default:
                    break;
            }

            if (FolderViewPager.this.pageChangeListener != null) {
                FolderViewPager.this.pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int arg0) {
            // Selecting the page that is already current does nothing, so its folder is not hidden
            // and shown again and the external listener is not told.
            if (FolderViewPager.this.currentPage != arg0) {
                // Must run before currentPage changes, because pauseCurrentPage hides the folder
                // on the page at currentPage.
                FolderViewPager.this.pauseCurrentPage();


                FolderViewPager.this.currentPage = arg0;
                FolderViewPager.this.resumeCurrentPage();
                if (FolderViewPager.this.pageChangeListener != null) {
                    FolderViewPager.this.pageChangeListener.onPageSelected(arg0);
                }
            }
        }
    };

    public FolderViewPager(Context context) {
        super(context);
        init(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void setFolderController(FolderController controller) {
        this.folderController = controller;
    }

    /**
     * Level 10 installs an AlphaPageTransformer and any other level a HardEdgePageTransformer; an
     * unchanged level is skipped, so the transformer is not rebuilt each time the window becomes
     * visible.
     */
    protected void setLayoutType(int animationLevel) {
        if (layoutType != animationLevel) {
            layoutType = animationLevel;
            switch (animationLevel) {
            case 10:
                this.setPageTransformer(false, new AlphaPageTransformer());

                break;
            default:

                this.setPageTransformer(false, new HardEdgePageTransformer());

                break;
            }
        }
    }

    @Override
    public FolderPagerAdapter getAdapter() {
        return (FolderPagerAdapter) super.getAdapter();
    }

    @Override
    public void setLayout(FolderLayout layout) {
        // The page's app space is enabled only while the controller says the launcher is in front;
        // folderController must be set before this call.
        this.adapter.addLayout(layout);
        layout.setAppSpaceEnabled(this.folderController.isLauncherInFront());

    }

    // While scrolling is locked, only a mostly vertical drag beyond the touch slop counts as scrollable.
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean z = true;
        // Returning true reports the child as scrollable, which ViewPager takes as a reason not to
        // start its own drag; with a controller that is not locked the result is always true. For
        // example, with a slop of 16, down (100,100) and move (110,140) give xDiff 10 and yDiff
        // 40, so the result is true.
        if (this.folderController == null || this.folderController.isScrollLocked()) {
            if (this.intercepting) {
                int xDiff = (int) Math.abs(downX - this.moveX);
                int yDiff = (int) Math.abs(downY - this.moveY);

                if (yDiff < touchSlop || yDiff <= xDiff) {
                    z = false;
                }
            } else {
                z = false;
            }
        }

        return z;
    }

    @Override
    public ViewGroup getSelf() {
        return this;
    }

    private void init(Context paramContext) {
        // Density-scaled paging slop; the vertical distance canScroll requires before a drag
        // counts.
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
        setLayoutType(AnimationConfig.getAnimationLevel(getContext()));
        this.adapter = new FolderPagerAdapter();
        this.setAdapter(this.adapter);
        // Keeps up to 999 pages on each side attached, so folder layouts stay alive while paging.
        this.setOffscreenPageLimit(999 );

        // Goes to the superclass directly, since this class's own setOnPageChangeListener only
        // stores the external listener.
        super.setOnPageChangeListener(this.internalPageListener);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // The animation level is read again each time the window becomes visible, so a changed
            // setting takes effect on return.
            setLayoutType(AnimationConfig.getAnimationLevel(getContext()));
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void pauseCurrentPage() {
        if (adapter != null) {
            int pageCount = adapter.getCount();
            // An out-of-range index, such as after pages were removed, does nothing.
            if (currentPage >= 0 && currentPage < pageCount) {
                FolderCallbackBase layout = ((FolderPagerAdapter) adapter).getLayout(currentPage);
                if (layout.isFolderShowing()) {
                    layout.onFolderHide();
                }
            }
        }
    }

    public void resumeCurrentPage() {
        if (adapter != null) {
            int pageCount = adapter.getCount();
            if (currentPage >= 0 && currentPage < pageCount) {
                FolderCallbackBase layout = ((FolderPagerAdapter) adapter).getLayout(currentPage);
                // The folder is shown only while the controller reports the open state, and only
                // if it is not already showing.
                if (folderController != null && folderController.isOpenState()) {
                    if (!layout.isFolderShowing()) {
                        layout.onFolderShow();
                    }
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag and coordinates must be set before the superclass call, because that call
        // invokes canScroll, which reads them; 0 and 2 are ACTION_DOWN and ACTION_MOVE.
        this.intercepting = true;
        if (ev.getActionMasked() == 0) {
            this.downX = ev.getX();
            this.downY = ev.getY();
        } else if (ev.getActionMasked() == 2) {
            this.moveX = ev.getX();
            this.moveY = ev.getY();
        }
        boolean result = super.onInterceptTouchEvent(ev);
        this.intercepting = false;
        return result;
    }

    @Override
    public void removeLayout(FolderLayout layout) {
        int ci = getCurrentItem();
        // The adapter is detached and its children removed before the data changes, so the pager
        // rebuilds its pages from the adapter when it is attached again.
        setAdapter(null);
        removeAllViews();
        // The position is looked up before removeLayout, while the layout is still in the adapter.
        int pos = adapter.getItemPosition(layout);
        // Removing the page being viewed moves to the previous one, or stays at 0 for the first
        // page. For example, current 2 removed → shows 1. Other removals keep the current page,
        // one index lower when the removed page was before it.
        if (pos == ci) {
            if (pos > 0) {
                pos--;
            } else {
                pos = 0;
            }
        } else {
            // For example, current 3 with page 1 removed shows 2; a layout that is not found (-1)
            // keeps page 3.
            pos = (pos >= 0 && pos < ci) ? ci - 1 : ci;
        }
        adapter.removeLayout(layout);
        setAdapter(adapter);
        setCurrentItem(pos);
    }

    @Override
    public void setRowVisible(int row, boolean visible) {
        // The row is used as a page index and the flag as whether to animate; the manual
        // onPageScrolled call passes a zero-offset scroll at that page on to the external
        // listener.
        this.setCurrentItem(row, visible);
        internalPageListener.onPageScrolled(row, 0, 0);
    }

    @Override
    public void setDragEnabled(boolean enable) {
        // Enabling drags shows the current page's folder and disabling hides it.
        if (enable) {
            resumeCurrentPage();
        } else {
            pauseCurrentPage();
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public int getItemPosition(FolderInfo info) {
        FolderPagerAdapter ad = getAdapter();
        if (ad != null) {
            int count = ad.getCount();
            for (int i = 0; i < count; i++) {
                FolderCallbackBase cb = ad.getLayout(i);
                // Matches by reference, not equals; the result is -1 when no page holds info or
                // there is no adapter.
                if (cb.getFolderInfo() == info) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void refreshContent() {
        setAdapter(null);
        // Clearing happens while the adapter is detached; attaching it again leaves the pager with
        // no pages.
        adapter.clearLayouts();
        setAdapter(adapter);
    }

    @Override
    public void setAnimating(boolean animating) {
        FolderPagerAdapter fpa = this.getAdapter();
        int cnt = fpa.getCount();
        if (fpa != null && cnt > 0) {
            // Passes the flag to setAppSpaceEnabled on every page.
            for (int i = 0; i < cnt; i++) {
                fpa.getLayout(i).setAppSpaceEnabled(animating);
            }
        }
    }
}
