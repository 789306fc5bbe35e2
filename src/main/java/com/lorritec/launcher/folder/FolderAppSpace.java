/*
 * Shows a folder's apps as a grid (a FolderCellLayout) with an optional promotion section stacked
 * below it, inside a vertically scrolling frame, and lets the user reorder apps by dragging them.
 * setApps and updateApps copy the list into the shared apps field, rebuild the cell layout, create
 * one SlideScroller per app and schedule promotion loading through the handler. During a drag,
 * onDragOver records the cell under the finger. A delayed handler message then slides neighbouring
 * cells and scrolls at the edges. onDrop puts the dragged view back into the grid, and
 * onDropCompleted either restores the app or removes it from the folder. Touch and scrolling go
 * through FolderScrollHelper, and most paths dereference folderLayout, which release clears.
 */
package com.lorritec.launcher.folder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.AbsTitleChessView;
import com.lorritec.launcher.launcher.BadgeTarget;
import com.lorritec.launcher.launcher.ChessView;
import com.lorritec.launcher.launcher.DragController;
import com.lorritec.launcher.launcher.DragSource;
import com.lorritec.launcher.launcher.DragView;
import com.lorritec.launcher.launcher.DropTarget;
import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.launcher.FolderIcon;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.launcher.LauncherItem;
import com.lorritec.launcher.launcher.LauncherScrollable;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.launcher.Workspace;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.BitmapItemInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.pridevan.base.util.AppUtils;
import com.pridevan.fw.view.DebouncedClickListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class FolderAppSpace extends FrameLayout implements FolderHost, DragController.DragListener, DropTarget, FolderCallbackBase {
    //===============================================================================
    // Constants.
    //===============================================================================
    private static final Comparator<ItemInfo> positionComparator = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo left, ItemInfo right) {
            return comparePosition(left, right);
        }

        public int comparePosition(ItemInfo first, ItemInfo second) {
            // A null item always sorts before any non-null item.
            if (first == null || second == null) {
                return first == second ? 0 : (first == null ? -1 : 1);
            } else if (first.cellX >= 0 && first.cellY >= 0 && second.cellX >= 0 && second.cellY >= 0) {
                // Difference of linear indexes cellX + cellY * columnCount. With 4 columns, (1,2)
                // gives 9 and (3,1) gives 7, so the result is 2 and the first item sorts after the
                // second.
                return first.cellX + first.cellY * FolderCellLayout.columnCount - (second.cellX + second.cellY * FolderCellLayout.columnCount);
            } else {
                // An item with a negative cell sorts after a placed item, and two unplaced items
                // are equal. As a result, unplaced items end up at the tail.
                boolean firstPlaced = first.cellX >= 0 && first.cellY >= 0;
                boolean secondPlaced = second.cellX >= 0 && second.cellY >= 0;
                return firstPlaced == secondPlaced ? 0 : (firstPlaced ? -1 : 1);
            }
        }
    };

    /**
     * Parent folder view that supplies folderInfo, launcher, operator and state flags; set from
     * outside and nulled by release.
     */
    FolderLayout folderLayout;
    /**
     * Grid of app views; rebuildCellLayout inflates a new one each time, so references to an older
     * instance go stale.
     */
    FolderCellLayout cellLayout;

    FolderScrollHelper scrollHelper;
    /**
     * Created lazily by ensurePromotionLayout and added after the cell layout, so it is laid out
     * below the grid.
     */
    PromotionLayout promotionLayout;

    /**
     * One slider per app index, sized by createCellAnimators; updateCellPositions indexes it by
     * child index.
     */
    private SlideScroller[] cellAnimators;
    /**
     * Height of this frame, recorded in onLayout together with the three heights below and used to
     * derive scrollRange.
     */
    int folderHeight;
    int contentHeight;
    int recommendZoneHeight;
    int promoTitleHeight;
    //===============================================================================
    // Members.
    //===============================================================================
    private View draggedView;
    private ChessView plusView;
    private Context context = null;
    /**
     * Current folder items; replacement and view creation synchronize on this list.
     */
    private List<ItemInfo> apps = new ArrayList<ItemInfo>();
    private FolderController folderController;
    /**
     * Cleared on show and on every drag callback, set on hide. When set, message 16 rolls the drag
     * back to startPos and onDropCompleted treats a successful drop as removal from the folder.
     */
    private boolean dropEnabled = false;
    /**
     * Each position is {cellX, cellY}, with {-1,-1} meaning unset. lastPos is the cell the dragged
     * slot currently occupies after the last reorder.
     */
    private int[] lastPos = {-1, -1};
    /**
     * Cell under the finger, waiting for the 300 ms message 16 to commit it into lastPos.
     */
    private int[] targetPos = {-1, -1};
    /**
     * Cell the dragged view came from, used to put it back when the drop is rejected.
     */
    private int[] startPos = {-1, -1};
    /**
     * Cell the neighbours were last slid for; {-1,-1} makes updateCellPositions start from
     * startPos.
     */
    private int[] currentPos = {-1, -1};
    private int itemCount;
    private DragObject dragObject = null;
    private FileDownloadReceiver iconDownloadReceiver;
    private boolean visible;
    private boolean promoClicked = false;
    /**
     * Shared fade-in animation used for single views and for a view put back after a drag.
     */
    private Animation iconInAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.folder_app_icon_in);
    /**
     * Promotion count captured by addPromotionLayout; -1 once the promotion layout is removed.
     */
    int promoIndex = -1;

    /**
     * Starts an in-folder drag: records the start cell, opens the delete bar, hands the view to
     * the workspace drag and takes it out of the grid.
     */
    private View.OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long presses outside touch mode, or while the launcher is locked for loading, do not
            // start a drag.
            if (!v.isInTouchMode()) {
                return false;
            }
            if (folderLayout.launcher.isLoadingLocked()) {
                return false;
            }
            // Clears any leftover drag, then maps the view's on-screen location to a cell. lastPos
            // mirrors startPos, so dropping without moving is recognised in dropDraggedItem.
            resetDragState();
            int[] vLoc = FolderScrollHelper.getViewLocation(v);
            startPos = cellLayout.pointToCell(vLoc[0], vLoc[1], null);
            copyPosition(startPos, lastPos);
            draggedView = v;
            // Open the delete bar
            ((JwanLauncherActivity) getContext()).getDeleteDropBar().setMode(2);
            cellLayout.invalidateChild(v);
            // Start to drag
            folderLayout.launcher.getWorkspace().startDrag(v, FolderAppSpace.this);
            removeCellView(draggedView);
            invalidate();
            return true;
        }
    };
    /**
     * Runs the delayed steps: 16 commits a reorder and edge-scrolls, 17 repeats the drag-over
     * check after a scroll, 18 fades in new views, 19 loads promotions and 20 shows the promotion
     * guide.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handle drag item
            if (msg.what == 16) {
                // A drag that is flagged for removal, or that has no target cell, returns the
                // neighbours to where they were when the drag started.
                if (dropEnabled || targetPos[0] == -1 || targetPos[1] == -1) {
                    // Rollback drag pos;
                    copyPosition(startPos, lastPos);
                    updateCellPositions();
                } else if (lastPos[0] != targetPos[0] || lastPos[1] != targetPos[1]) {
                    copyPosition(targetPos, lastPos);
                    updateCellPositions();
                }
                // Handle scroll with dragging
                if (draggedView != null && dragObject != null) {
                    // Edge detection uses the top of the dragged view rather than the finger, by
                    // subtracting the grab offset.
                    int y = dragObject.y - dragObject.yOffset;
                    int orientation = scrollHelper.getEdgeState(y);
                    int scrollDistance = 0;
                    int[] pos = lastPos;
                    int bottom = cellLayout.measuredChildHeight + cellLayout.verticalGap;
                    if (orientation < 0) {
                        // An upward scroll goes no higher than the top of the row above lastPos.
                        // With pos[1] 3, row pitch 100, paddingTop 10 and scrollY 400, max is 400
                        // - 210 = 190, so the view scrolls to 210.
                        int max = pos[1] >= 1 ? (getScrollY() - ((pos[1] - 1) * bottom + cellLayout.paddingTop)) : getScrollY();
                        // Make sure that we don't scroll more than
                        // there is to scroll
                        scrollDistance = -Math.min(max, getScrollY());
                    } else if (orientation > 0) {
                        // A downward scroll moves at most one child height and never past
                        // scrollRange.
                        scrollDistance = Math.min(cellLayout.measuredChildHeight, scrollRange - getScrollY());
                    }
                    if (orientation != 0) {
                        scrollHelper.animateScrollBy(scrollDistance);
                        // After each edge scroll, message 17 re-runs the drag-over check 600 ms
                        // later, so holding at the edge keeps scrolling.
                        Message newmsg = obtainMessage(17);
                        newmsg.arg1 = y;
                        sendMessageDelayed(newmsg, 600L);
                    }
                }
            }
            // Handle scroll delay with dragging
            else if (msg.what == 17) {
                // isCellLayoutFull reports the cell layout's dragging flag, so this only re-checks
                // while a drag is running.
                if (isCellLayoutFull() && dragObject != null) {
                    onDragOver(dragObject);
                }
            }
            // Fade in app items/promotion items on new apps loaded.
            else if (msg.what == 18) {
                // The list of newly added views built by updateApps; their alpha was set to 0
                // there.
                ArrayList<View> appItems = (ArrayList<View>) msg.obj;
                if (appItems != null) {
                    int N = appItems.size();
                    for (int i = 0; i < N; ++i) {
                        View view = appItems.get(i);
                        if (view != null) {
                            view.setAlpha(1.f);
                            // Several views each get their own loaded animation; a single view
                            // uses the shared iconInAnim.
                            view.startAnimation(N > 1 ? AnimationUtils.loadAnimation(FolderAppSpace.this.getContext().getApplicationContext(), R.anim.folder_app_icon_in) : iconInAnim);
                        }
                    }
                }
            }
            // Handle delay refresh promotion
            else if (msg.what == 19) {
                // Drops duplicate refresh requests so only this run goes ahead.
                removeMessages(19);
                boolean promotionEnable = AnimationConfig.isPromoEnabled(getContext());
                // Nothing is loaded when promotions are turned off, the folder already carries a
                // promotion, or no controller is set.
                if (!promotionEnable || folderLayout.hasPromotion || folderController == null) {
                    return;
                }
                if (folderController == null || !folderController.isAnimatingState()) {
                    ensurePromotionLayout();
                    if (promotionLayout != null && promotionLayout.gridView != null) {
                        promotionLayout.gridView.loadPromotions();
                    }
                } else {
                    // While the controller is animating, the load is retried every 60 ms until the
                    // animation ends.
                    sendEmptyMessageDelayed(19, 60L);
                }
            }
            // Handle promotion refreshed
            else if (msg.what == 20) {
                if (folderLayout != null) {
                    folderLayout.showPromoGuide();
                }
            }
        }
    };
    /**
     * Largest allowed scrollY, computed in onLayout and clamped to at least 0.
     */
    int scrollRange = 0;

    /**
     * Vertical black-to-transparent gradient paint built by initShadowPaint.
     */
    private Paint shadowPaint;
    private int gradientHeight = 300;
    /**
     * Scratch rectangle reused by dispatchDraw on every frame.
     */
    private Rect tempRect = new Rect();
    /**
     * Height cut from the drawn area in dispatchDraw; when above 0, the folder shows its fake
     * promotion title.
     */
    private int clipRectTop = 0;
    /**
     * LauncherItem children currently in the grid, tracked so their icon animations can be started
     * and stopped together.
     */
    private ArrayList<LauncherItem> attachedViews = new ArrayList<LauncherItem>();
    /**
     * Whether grid icons should animate; takes effect only while the folder is visible.
     */
    private boolean animateIcons = false;

    public FolderAppSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The controller is also passed to the scroll helper, when one exists, so both act on the same
     * folder.
     */
    public void setFolderController(FolderController folderController) {
        this.folderController = folderController;
        if (scrollHelper != null) {
            scrollHelper.setFolderController(folderController);
        }
    }

    public FolderAppSpace(Context context) {
        this(context, null);
    }

    public FolderAppSpace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The scroll helper is created here, before any touch or scrollTo call can reach the methods
     * that use it.
     */
    private void init() {
        setSoundEffectsEnabled(false);
        setHapticFeedbackEnabled(false);
        context = getContext();
        scrollHelper = new FolderScrollHelper(context);
        scrollHelper.setAppSpace(this);
        initShadowPaint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Clears references and all pending handler messages. After this, touch, scroll and layout
     * paths that dereference scrollHelper or folderLayout must not run.
     */
    public void release() {
        folderLayout = null;
        resetDragState();
        if (scrollHelper != null) {
            scrollHelper.reset();
            scrollHelper = null;
        }
        cellAnimators = null;
        dragObject = null;
        if (plusView != null) {
            plusView.setOnClickListener(null);
            plusView.setOnLongClickListener(null);
        }
        handler.removeCallbacksAndMessages(null);
        folderController = null;
    }

    /**
     * Returns the cell layout's dragging flag, or false before the first cell layout exists.
     */
    public boolean isCellLayoutFull() {
        return cellLayout == null ? false : cellLayout.isDragging();
    }

    public void setDragging(boolean dragging) {
        cellLayout.setDragging(dragging);
    }

    /**
     * 设置应用列表
     *
     * @param apps 应用列表
     */
    public void setApps(List<ItemInfo> apps) {
        this.removeAllViews();
        // Assigned container to the app.
        assignFolderId(apps);
        synchronized (this.apps) {
            this.apps.clear();
            this.apps.addAll(apps);
        }
        rebuildCellLayout();
        createCellAnimators();
        // Reset scroll helper
        scrollHelper.reset();
        scrollHelper.setAppSpace(this);
        scrollTo(0, 0);
        // refresh promotion
        handler.sendEmptyMessageDelayed(19, 300L);
    }

    /**
     * Creates the promotion layout once and connects it to the scroll helper, with its grid
     * pointing back here and its footer registered for scrolling.
     */
    private void ensurePromotionLayout() {
        if (promotionLayout == null) {
            promotionLayout = new PromotionLayout(getContext());
            promotionLayout.setScrollHelper(scrollHelper);
            promotionLayout.gridView.setAppSpace(this);
            scrollHelper.setFooter(promotionLayout.footer);
        }
    }

    /**
     * 为应用绑定所属的文件夹
     */
    public void assignFolderId(List<ItemInfo> apps) {
        if (apps != null && apps.size() > 0) {
            long containerId = folderLayout.folderInfo.itemId;
            AppInfo info = null;
            for (int i = apps.size() - 1; i >= 0; --i) {
                info = (AppInfo) apps.get(i);
                if (info != null && info.container != containerId) {
                    info.container = containerId;
                }
            }
        }
    }

    /**
     * Replaces the list like setApps, but also fades in the apps that were not in the previous
     * list and keeps the current scroll by returning to the nearest edge.
     */
    void updateApps(List<ItemInfo> apps) {
        assignFolderId(apps);
        // Collect indexes of newly added apps.
        ArrayList<Integer> indexes = new ArrayList<Integer>(apps.size());
        ItemInfo app = null;
        int N = apps.size();
        synchronized (this.apps) {
            for (int i = 0; i < N; ++i) {
                app = apps.get(i);
                // contains relies on ItemInfo equality. Index i in the new list becomes the child
                // index, because addAppViews adds views in list order.
                if (!this.apps.contains(app)) {
                    indexes.add(i);
                }
            }
            this.removeAllViews();
            this.apps.clear();
            this.apps.addAll(apps);
        }
        // An emptied folder stops here, after all views and items are cleared and before any grid
        // is rebuilt.
        if (folderLayout.folderInfo.size() == 0) {
            return;
        }
        rebuildCellLayout();
        createCellAnimators();
        scrollHelper.reset();
        scrollHelper.setAppSpace(this);
        // The delay returned for scrolling back to the edge postpones the fade-in until after that
        // scroll.
        int bootDelay = scrollHelper.scrollBackToEdge();
        // Collect new added views
        N = indexes.size();
        ArrayList<View> appViews = new ArrayList<View>(N);
        View target = null;
        for (int i = 0; i < N; ++i) {
            target = cellLayout.getChildAt(indexes.get(i));
            if (target != null) {
                // New views are hidden only while the folder is visible; message 18 restores their
                // alpha when it animates them.
                if (visible) {
                    target.setAlpha(0.f);
                }
                appViews.add(target);
            }
        }
        indexes.clear();
        // Fade-in animation
        if (visible) {
            Message msg = handler.obtainMessage(18);
            // Any earlier fade-in batch still pending is dropped, and only this batch runs.
            handler.removeMessages(18);
            msg.obj = appViews;
            handler.sendMessageDelayed(msg, bootDelay);
        }
        // Promotion layout
        addPromotionLayout(false);
    }

    /**
     * Row count is the ceiling of size / columns; with 9 apps and 4 columns that is 3 rows. The
     * old cell layout's children are detached first so their icon animations stop.
     */
    private void rebuildCellLayout() {
        int size = apps.size();
        int columns = FolderCellLayout.columnCount;
        if (cellLayout != null) {
            removeAllCellViews();
        }
        cellLayout = (FolderCellLayout) inflate(getContext(), R.layout.folder_installed_app_celllayout, null);
        cellLayout.setRows(size % columns == 0 ? (size / columns) : (size / columns + 1));
        this.addView(cellLayout);
        addAppViews();
    }

    /**
     * Full height below the grid that onLayout adds to the scroll range: promotion top margin plus
     * grid container height plus title height, or 0 with no promotion.
     */
    int getRecommendZoneHeight() {
        int height = 0;
        if (promotionLayout != null) {
            MarginLayoutParams mlp = (MarginLayoutParams) promotionLayout.getLayoutParams();
            height = mlp == null ? 0 : mlp.topMargin;
            height += (promotionLayout.gridView.getContainerHeight() + promotionLayout.titleView.getMeasuredHeight());
        }
        return height;
    }

    /**
     * Height of one promotion row plus the title, without margin; onMeasure uses it to push the
     * promotion toward the bottom of the viewport.
     */
    int getRecommendZoneHeightWithNoMargin() {
        return promotionLayout == null ? 0 : (promotionLayout.gridView.getEachLineItemHeight() + promotionLayout.titleView.getMeasuredHeight());
    }

    /**
     * Cancels the pending guide, resets the footer, detaches the layout and clears its images and
     * data. An exception here stops the cleanup, but promoIndex is still reset.
     */
    void removePromotionLayout() {
        if (promotionLayout != null) {
            try {
                cancelPendingRefresh();
                if (promotionLayout.footer != null) {
                    promotionLayout.footer.reset();
                }
                if (indexOfChild(promotionLayout) >= 0) {
                    removeView(promotionLayout);
                }
                promotionLayout.gridView.cancelImageLoads();
                promotionLayout.gridView.clearPromotions();
                promotionLayout = null;
            } catch (Exception e) {
            }
        }
        promoIndex = -1;
    }

    void cancelPendingRefresh() {
        if (handler != null) {
            handler.removeMessages(20);
        }
    }

    /**
     * Passing false refreshes promoIndex from the grid before the layout is added. The layout is
     * added only when it has promotions, and an exception from addView, for example when the
     * layout already has a parent, is swallowed.
     */
    void addPromotionLayout(boolean useExistingIndex) {
        if (!useExistingIndex && promotionLayout != null && promotionLayout.gridView != null) {
            promoIndex = promotionLayout.gridView.getPromotionCount();
        }
        if (this.hasPromotion()) {
            try {
                promotionLayout.setSlideTitle(getContext().getString(R.string.promo_title));
                addView(promotionLayout);
            } catch (Exception e) {
            }
        }
    }

    public boolean hasPromotion() {
        return promotionLayout != null && promotionLayout.getPromoCount() > 0;
    }

    //===============================================================================
    // Methods
    //===============================================================================
    PromotionLayout getPromotionLayout() {
        return promotionLayout;
    }

    /**
     * Creates a view per app and places item i at cell (i % columns, i / columns); with 4 columns,
     * i 6 lands at (2,1). A failing item is skipped and later items keep their index-based cells.
     * The bonus view is then appended after the apps.
     */
    private void addAppViews() {
        synchronized (apps) {
            int columns = FolderCellLayout.columnCount;
            ItemInfo appInfo = null;
            AbsTitleChessView appView = null;
            ViewGroup.LayoutParams baseLayoutParams = null;
            FolderCellLayout.LayoutParams lp = null;
            int size = apps.size();
            for (int i = 0; i < size; ++i) {
                try {
                    // Get info & create view.
                    appInfo = apps.get(i);
                    appView = createItemView((AppInfo) appInfo, null, null);
                    // Add child content & params
                    if (appView != null) {
                        // Assign coordinate
                        ((AppInfo) appInfo).cellX = i % columns;
                        ((AppInfo) appInfo).cellY = i / columns;
                        // Make layout
                        baseLayoutParams = appView.getLayoutParams();
                        // Inflated views may have no params, so new ones are built from the item's
                        // cell and span; otherwise the existing params are updated in place.
                        if (baseLayoutParams == null) {
                            lp = new FolderCellLayout.LayoutParams(((AppInfo) appInfo).cellX, ((AppInfo) appInfo).cellY, ((AppInfo) appInfo).spanX, ((AppInfo) appInfo).spanY);
                        } else {
                            lp = (FolderCellLayout.LayoutParams) baseLayoutParams;
                            lp.cellX = ((AppInfo) appInfo).cellX;
                            lp.cellY = ((AppInfo) appInfo).cellY;
                            lp.cellHSpan = ((AppInfo) appInfo).spanX;
                            lp.cellVSpan = ((AppInfo) appInfo).spanY;
                        }
                        // Add child view
                        addCellView(appView, -1, lp);
                    }
                } catch (Exception e) {
                }
            }
            updateBonusView();
            if (plusView != null) {
                plusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds a view to the grid and, the first time for each LauncherItem, records it and brings its
     * icon animation in line with animateIcons and visibility.
     */
    private void addCellView(View view, int index, ViewGroup.LayoutParams lp) {
        cellLayout.addView(view, index, lp);
        if (view instanceof LauncherItem && !attachedViews.contains(view)) {
            LauncherItem li = (LauncherItem) view;
            attachedViews.add(li);
            if (animateIcons && visible) {
                if (!li.isIconAnimating()) {
                    li.prepareIconAnimation();
                    li.startIconAnimation();
                }
            } else {
                if (li.isIconAnimating()) {
                    li.stopIconAnimation();
                }
            }
        }
    }

    /**
     * Same tracking as addCellView, but inserts at a child index with default params; used to put
     * the dragged view back.
     */
    private void addCellViewAt(View view, int pos) {
        cellLayout.addView(view, pos);
        if (view instanceof LauncherItem && !attachedViews.contains(view)) {
            LauncherItem li = (LauncherItem) view;
            attachedViews.add(li);
            if (animateIcons && visible) {
                if (!li.isIconAnimating()) {
                    li.prepareIconAnimation();
                    li.startIconAnimation();
                }
            } else {
                if (li.isIconAnimating()) {
                    li.stopIconAnimation();
                }
            }
        }
    }

    /**
     * Stops icon animations of all tracked items before forgetting them, so removed views are not
     * left animating.
     */
    private void removeAllCellViews() {
        cellLayout.removeAllViews();
        for (int i = 0, N = attachedViews.size(); i < N; ++i) {
            LauncherItem li = attachedViews.get(i);
            if (li.isIconAnimating()) {
                li.stopIconAnimation();
            }
        }
        attachedViews.clear();
    }

    /**
     * The cast is reached only for views in attachedViews, which holds LauncherItem instances
     * only.
     */
    private void removeCellView(View view) {
        cellLayout.removeView(view);
        if (attachedViews.contains(view)) {
            LauncherItem li = (LauncherItem) view;
            if (li.isIconAnimating()) {
                li.stopIconAnimation();
            }
            attachedViews.remove(li);
        }
    }

    /**
     * Adds the bonus tile only for a category folder without a folder promotion and while the
     * bonus is enabled. The tile is created once and afterwards just moved. It always goes after
     * the last child; with 7 children and 4 columns it lands at (3,1).
     */
    private void updateBonusView() {
        boolean bonusEnable = AnimationConfig.isPlusEnabled(getContext());
        if (bonusEnable && folderLayout != null && folderLayout.folderInfo != null && cellLayout != null && !folderLayout.hasPromotion && folderLayout.folderInfo.isCategoryFolder()) {
            Drawable imageDrawable = null;
            AppInfo info = null;
            if (plusView == null) {
                info = new AppInfo();
                info.spanX = 1;
                info.spanY = 1;
                // Text
                String label = folderLayout.folderInfo.isDefaultCategory() ? getResources().getString(R.string.plus_view_text_game) : getResources().getString(R.string.plus_view_text);
                info.setTitle(label);
                int bonusClickedTimes = AnimationConfig.getPlusVClickedTimes(getContext());
                // The first icon is used until the bonus has been clicked 3 times; after that, the
                // alternate icon is used.
                if (bonusClickedTimes < 3) {
                    imageDrawable = getResources().getDrawable(R.drawable.plus_buddle_view);
                } else {
                    imageDrawable = getResources().getDrawable(R.drawable.plus_buddle_view_2);
                }
                ((BitmapItemInfo) info).setIcon(ToastUtils.createIconBitmap(imageDrawable, getContext()));
                plusView = (ChessView) inflate(getContext(), R.layout.application, null);
                plusView.setItemInfo(info);
                plusView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onBonusClicked();
                    }
                });
            } else {
                // An existing tile is detached from wherever it is, so it can be appended again at
                // the new end.
                removeBonusFromParent();
            }
            FolderCellLayout.LayoutParams lp = (FolderCellLayout.LayoutParams) plusView.getLayoutParams();
            info = (AppInfo) plusView.getTag();
            int index = cellLayout.getChildCount();
            info.cellX = index % FolderCellLayout.columnCount;
            info.cellY = index / FolderCellLayout.columnCount;
            if (lp == null) {
                lp = new FolderCellLayout.LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY);
            } else {
                lp.cellX = info.cellX;
                lp.cellY = info.cellY;
                lp.cellHSpan = info.spanX;
                lp.cellVSpan = info.spanY;
            }
            addCellView(plusView, -1, lp);
        }
    }

    /**
     * Recycles the current bitmap before replacing it with the alternate icon, then rebinds the
     * tile.
     */
    public void refreshBonusIcon() {
        if (plusView != null) {
            AppInfo info = (AppInfo) plusView.getTag();
            if (info != null) {
                AppUtils.recycleBitmap(info.getIcon());
                ((BitmapItemInfo) info).setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.plus_buddle_view_2));
                plusView.setItemInfo(info);
            }
        }
    }

    /**
     * While the stored count is below 3, the click increments it. Reaching 3 asks the controller
     * to refresh layouts; for example, a stored 2 becomes 3 and triggers the refresh. Every click
     * then hands the folder's category and itemId, as strings, to the controller.
     */
    private void onBonusClicked() {
        int times = AnimationConfig.getPlusVClickedTimes(getContext());
        if (times < 3) {
            promoClicked = false;
            AnimationConfig.setPlusVClickedTimes(getContext(), (times + 1));
            if (!promoClicked && ++times >= 3 && folderController != null) {
                folderController.refreshLayouts();
            }
        } else {
            promoClicked = true;
        }
        String categoryName = "" + folderLayout.folderInfo.category;
        String name = "" + folderLayout.folderInfo.itemId;
        if (folderController != null) {
            folderController.handleDrop(getContext(), categoryName, "", name);
        }
    }

    private void removeBonusFromParent() {
        if (plusView != null) {
            ViewGroup parent = (ViewGroup) plusView.getParent();
            if (parent != null) {
                parent.removeView(plusView);
            }
        }
    }

    //===============================================================================
    // Bind views to apps.
    //===============================================================================
    public void reloadApps() {
        // Reload folder items
        reloadFolderItems();
        List<AppInfo> apps = folderLayout.folderInfo.getAppInfos();
        int currentSize = apps.size();
        if (currentSize < 1) {
            removeAllCellViews();
        } else {
            // Collect original views.
            int cellCount = cellLayout.getChildCount();
            List<View> originalViews = new ArrayList<View>(cellCount);
            for (int i = 0; i < cellCount; ++i) {
                originalViews.add(cellLayout.getChildAt(i));
            }
            removeAllCellViews();
            int N = apps.size();
            AppInfo appInfo = null;
            for (int i = 0; i < N; ++i) {
                // Create view
                appInfo = apps.get(i);
                // originalViews is a snapshot taken before clearing, so reused views are looked up
                // by their old index.
                View originalView = i < cellCount ? originalViews.get(i) : null;
                // Only ChessView instances other than the bonus view are offered for reuse.
                AbsTitleChessView appView = createItemView(appInfo, i < cellCount && originalView instanceof ChessView && originalView != plusView ? (AbsTitleChessView) originalView : null, null);
                // Make correct child layout params.
                FolderCellLayout.LayoutParams lp = null;
                ViewGroup.LayoutParams baseLayoutParams = appView.getLayoutParams();
                if (baseLayoutParams == null) {
                    lp = new FolderCellLayout.LayoutParams(appInfo.cellX, appInfo.cellY, appInfo.spanX, appInfo.spanY);
                } else {
                    lp = (FolderCellLayout.LayoutParams) baseLayoutParams;
                    lp.cellX = appInfo.cellX;
                    lp.cellY = appInfo.cellY;
                    lp.cellHSpan = appInfo.spanX;
                    lp.cellVSpan = appInfo.spanY;
                }
                // Add child view with correct params.
                addCellView(appView, -1, lp);
            }
            // Requeset layout
            cellLayout.invalidate();
            cellLayout.requestLayout();
            // The bonus tile was removed with the other views, so it is added back when the folder
            // is visible and the tile is detached.
            if (visible && (plusView == null || plusView.getParent() == null) && folderLayout != null && folderLayout.folderInfo != null && folderLayout.folderInfo.isCategoryFolder()) {
                updateBonusView();
            }
        }
    }

    /**
     * The launcher may return originalView or a new view. Clicks go to the launcher and long
     * presses start a drag here. An action shortcut view is also registered as the folder helper's
     * badge target.
     */
    private AbsTitleChessView createItemView(AppInfo info, AbsTitleChessView originalView, ViewGroup root) {
        AbsTitleChessView itemView = (AbsTitleChessView) folderLayout.launcher.createAppViewReusing(root, info, originalView);
        itemView.setItemInfo(info);
        if (itemView instanceof ChessView) {
            ((ChessView) itemView).setEllipsize(TextUtils.TruncateAt.END);
        }
        // The update item shows the update badge.
        if (info.isActionShortcut() && itemView instanceof BadgeTarget) {
            BadgeTarget badgeView = (BadgeTarget) itemView;
            folderLayout.launcher.getFolderHelper().setMainTarget(badgeView);
        }
        itemView.setOnClickListener(folderLayout.launcher);
        itemView.setOnLongClickListener(longClickListener);
        return itemView;
    }

    /**
     * Copies element by element; null arrays or arrays of different length leave dst unchanged.
     */
    private void copyPosition(int[] src, int[] dst) {
        if (src == null || dst == null || src.length != dst.length) {
            return;
        }
        for (int i = 0; i < src.length; ++i) {
            dst[i] = src[i];
        }
    }

    /**
     * Requires exact sizes in both directions and measures every child with the full specs. When
     * not dragging, it then gives the promotion a top margin, so that its first row and title sit
     * at the bottom of the viewport when the grid is short enough.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Make sure we're not running in another mode such as
        // AT_MOST
        // in which case the width & height would change, affecting layout
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        }
        // Layout children
        final int pageCount = getChildCount();
        int promoIndex = -1;
        MarginLayoutParams mlp = null;
        int vheight = 0;
        int titleAddedHeight = 0;
        for (int i = 0; i < pageCount; i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            // 计算当前的高度
            if (child instanceof FolderCellLayout) {
                vheight = child.getMeasuredHeight();
            } else if (child instanceof PromotionLayout) {
                promoIndex = i;
                titleAddedHeight = getRecommendZoneHeightWithNoMargin();
            }
        }
        if (cellLayout == null || (cellLayout != null && !cellLayout.isDragging())) {
            if (promoIndex >= 0) {
                View promoChild = getChildAt(promoIndex);
                mlp = (MarginLayoutParams) promoChild.getLayoutParams();
                // Make the top margin for promotion layout;
                int bottomMargin = (int) getResources().getDimension(R.dimen.promotion_container_margin_bottom);
                // With heightSize 1000, grid 600 and title zone 150, the top margin becomes 250.
                // If grid plus zone reach the height, the current margin is kept.
                int newTopMargin = heightSize > titleAddedHeight + vheight ? Math.max(heightSize - titleAddedHeight - vheight, 0) : mlp.topMargin;
                mlp.setMargins(mlp.leftMargin, newTopMargin, mlp.rightMargin, bottomMargin);
                promoChild.setLayoutParams(mlp);
                promoChild.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Stacks the visible children vertically, adding both margins above each child. It then
     * records the heights that set the scroll range and the top clip.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childTop = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
                // Both margins are applied above the child.
                childTop += mlp.topMargin + mlp.bottomMargin;
                child.layout(0, childTop, width, childTop + height);
                childTop += height;
            }
        }
        folderHeight = getMeasuredHeight();
        contentHeight = cellLayout == null ? 0 : cellLayout.getMeasuredHeight();
        promoTitleHeight = promotionLayout == null ? 0 : promotionLayout.titleView.getMeasuredHeight();
        recommendZoneHeight = getRecommendZoneHeight();
        // For example, content 1200, frame 1000 and promotion zone 300 give a range of 500; a
        // short folder clamps to 0.
        scrollRange = contentHeight - folderHeight + recommendZoneHeight;
        scrollRange = Math.max(0, scrollRange);
        // When the grid plus the promotion title do not fit, the drawn area is cut by the fake
        // title height and that title is shown; otherwise no clip is applied.
        if (promoTitleHeight > 0 && folderHeight < contentHeight + promoTitleHeight) {
            setClipRect(promotionLayout == null ? 0 : promotionLayout.getFakeTitleHeight());
        } else {
            setClipRect(0);
        }
        // Update the halo on promotion layout
        if (scrollHelper != null) {
            scrollHelper.updateHaloHeight();
        }
    }

    void onOpenStart() {
    }

    void onCloseEnd() {
    }

    /**
     * Reassigns children in [start, end) to their index-based cells; despite the name, nothing is
     * removed.
     */
    private void removeCellViewRange(int start, int end) {
        for (int i = start; i < end; ++i) {
            relayoutCell(cellLayout, i);
        }
    }

    /**
     * After a reorder, every child takes the cell matching its index. The data is then sorted by
     * those cells and bound again.
     */
    private void rebindCells() {
        int count = cellLayout.getChildCount();
        removeCellViewRange(0, count);
        reloadFolderItems();
    }

    /**
     * Sorting with positionComparator puts folder data in the grid's row-major order, with
     * unplaced items last, before the operator binds it. The data source is off while this runs.
     */
    private void reloadFolderItems() {
        folderLayout.setDataSourceEnabled(false);
        folderLayout.folderInfo.sort(positionComparator);
        List<AppInfo> apps = folderLayout.folderInfo.getAppInfos();
        folderLayout.operator.bindApps(apps);
        folderLayout.setDataSourceEnabled(true);
    }

    /**
     * With 4 columns, index 5 maps to (1,1). The child's tag must be an AppInfo, whose coordinates
     * are updated to match.
     */
    private void relayoutCell(FolderCellLayout layout, int index) {
        final View v = layout.getChildAt(index);
        int cellX = index % FolderCellLayout.columnCount;
        int cellY = index / FolderCellLayout.columnCount;
        int[] position = new int[]{cellX, cellY};
        layout.assignCell(v, position);
        AppInfo info = (AppInfo) v.getTag();
        info.cellX = cellX;
        info.cellY = cellY;
    }

    /**
     * Fresh arrays replace the old ones, so arrays captured elsewhere keep their old values.
     */
    private void resetDragState() {
        draggedView = null;
        startPos = new int[]{-1, -1};
        lastPos = new int[]{-1, -1};
        targetPos = new int[]{-1, -1};
        currentPos = new int[]{-1, -1};
    }

    //===============================================================================
    // Drag handling.
    //===============================================================================
    public boolean dropDraggedItem(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Make sure the drag was started by a long press
        if ((startPos[0] != -1 || startPos[1] != -1) && (lastPos[0] != -1 || lastPos[1] != -1)) {
            if (startPos[0] == lastPos[0] && startPos[1] == lastPos[1]) {
                int index = FolderCellLayout.cellToIndex(lastPos);
                index = Math.min(index, cellLayout.getChildCount());
                // Skips the insert when the child already at that index is the drag view itself.
                View atPos = cellLayout.getChildAt(index);
                if (atPos != dragView) {
                    try {
                        addCellViewAt(draggedView, index);
                    } catch (Exception e) {
                    }
                }
            } else {
                int index = FolderCellLayout.cellToIndex(lastPos);
                index = Math.min(index, cellLayout.getChildCount());
                try {
                    addCellViewAt(draggedView, index);
                } catch (Exception e) {
                }
                rebindCells();
            }
        }
        return true;
    }

    /**
     * Maps the dragged view's top-left to a cell. Each change of cell restarts the 300 ms message
     * 16, so a reorder happens only after the finger rests on one cell.
     */
    private void dragOverAt(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        int[] pos = cellLayout.pointToCell(x - xOffset, y - yOffset, null);
        if (pos == null) {
            return;
        }
        if (targetPos[0] != pos[0] || targetPos[1] != pos[1]) {
            copyPosition(pos, targetPos);
            handler.removeMessages(16);
            Message msg = handler.obtainMessage(16);
            handler.sendMessageDelayed(msg, 300L);
        }
    }

    /**
     * Slides only the cells between the old and new slot of the dragged item. Moving forward,
     * children in [from, to) slide back one cell into their own index; from 2 to 5, children 2, 3
     * and 4 slide to cells 2 to 4. Moving back, children in [to, from) slide to i + 1, opening a
     * gap at to. Any exception ends the update without recording currentPos.
     */
    public void updateCellPositions() {
        try {
            int fromIndex;
            if (currentPos[0] == -1 && currentPos[1] == -1) {
                fromIndex = FolderCellLayout.cellToIndex(startPos);
            } else {
                fromIndex = FolderCellLayout.cellToIndex(currentPos);
            }
            int toIndex = FolderCellLayout.cellToIndex(lastPos);
            // A target past the end is clamped to the first free slot; with 6 children and 4
            // columns, lastPos becomes (2,1) and index 6.
            if (toIndex > cellLayout.getChildCount()) {
                lastPos = new int[]{cellLayout.getChildCount() % FolderCellLayout.columnCount, cellLayout.getChildCount() / FolderCellLayout.columnCount};
                toIndex = cellLayout.getChildCount();
            }
            if (fromIndex < toIndex) {
                for (int i = fromIndex; i < toIndex; i++) {
                    View v = cellLayout.getChildAt(i);
                    int r = i / FolderCellLayout.columnCount;
                    int c = i % FolderCellLayout.columnCount;
                    Rect targetRect = new Rect();
                    cellLayout.cellToRect(c, r, 1, 1, targetRect);
                    cellAnimators[i].startSlide(v, targetRect);
                }
            } else {
                for (int i = fromIndex - 1; i >= toIndex; i--) {
                    View v = cellLayout.getChildAt(i);
                    int r = (i + 1) / FolderCellLayout.columnCount;
                    int c = (i + 1) % FolderCellLayout.columnCount;
                    Rect targetRect = new Rect();
                    cellLayout.cellToRect(c, r, 1, 1, targetRect);
                    cellAnimators[i].startSlide(v, targetRect);
                }
            }
            // Records the slot just reached, so the next move starts from here.
            copyPosition(lastPos, currentPos);
        } catch (Exception e) {
        }
    }

    /**
     * One slider per app; the count follows apps at the time of the call, not the grid's child
     * count.
     */
    public void createCellAnimators() {
        itemCount = apps.size();
        cellAnimators = new SlideScroller[itemCount];
        for (int i = 0; i < itemCount; i++) {
            SlideScroller anim = new SlideScroller(this);
            cellAnimators[i] = anim;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception and handling of touches are both left to the scroll helper.
        return scrollHelper.interceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollHelper.handleTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Keeps the helper's offset in step with the view's own scroll position.
        scrollHelper.setScrollOffset(x, y);
    }

    @Override
    public void computeScroll() {
        // The helper advances any running scroll animation on each frame.
        scrollHelper.updateScroll();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    //===============================================================================
    // DropTarget
    //===============================================================================
    public LauncherScrollable getDragScroller() {
        return scrollHelper;
    }

    /**
     * Marks the grid as dragging, hides the title only for drags started here, and dims the
     * promotion to 20% alpha.
     */
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        cellLayout.setDragging(true);
        dropEnabled = false;
        if (draggedView != null && folderController != null) {
            folderController.showTitle(false);
        }
        if (promotionLayout != null) {
            promotionLayout.setAlpha(0.20f);
        }
        // The bonus view is taken out so it cannot be a drop slot. onDragEnd puts it back at the
        // end.
        removeBonusFromParent();
    }

    /**
     * Restores promotion alpha and re-appends the bonus tile, which stays invisible while the
     * controller is in its expanded state.
     */
    @Override
    public void onDragEnd() {
        if (promotionLayout != null) {
            promotionLayout.setAlpha(1.0f);
        }
        updateBonusView();
        if (plusView != null && folderController != null && folderController.hasExpandedState()) {
            plusView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isDropEnabled() {
        // Follows whether the folder layout is attached; the dropEnabled field does not affect
        // this.
        return folderLayout.attached;
    }

    @Override
    public void onDrop(DragObject d) {
        // The drop is marked incomplete before the dragged view is put back in the grid.
        d.dragComplete = false;
        dropDraggedItem(d.dragSource, d.x, d.y, d.xOffset, d.yOffset, d.dragView, d.dragInfo);
    }

    @Override
    public void onDragEnter(DragObject d) {
        dropEnabled = false;
    }

    @Override
    public void onDragOver(DragObject d) {
        dropEnabled = false;
        // Stored so messages 16 and 17 can read the latest drag coordinates for edge scrolling.
        this.dragObject = d;
        dragOverAt(d.dragSource, d.x, d.y, d.xOffset, d.yOffset, d.dragView, d.dragInfo);
    }

    @Override
    public void onDragExit(DragObject d) {
        // Leaving this target cancels any pending reorder and repeated edge scroll.
        handler.removeMessages(16);
        handler.removeMessages(17);
    }

    @Override
    public void onFlingToDelete(DragObject dragObject, int touchX, int touchY, PointF touchOffset) {
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return true;
    }

    @Override
    public void getDropHitRect(Rect recycle) {
        // A deletable app dragged from here uses this view's bounds; anything else uses the folder
        // layout's bounds. Both are extended 1000 px downward.
        if (draggedView != null) {
            AppInfo info = (AppInfo) draggedView.getTag();
            if (info.canDelete()) {
                getHitRect(recycle);
                recycle.bottom += 1000;
                return;
            }
        }
        folderLayout.getHitRect(recycle);
        recycle.bottom += 1000;
    }

    public boolean supportsDrop() {
        return true;
    }

    public void onDropHook() {
    }

    /**
     * Restores the title and promotion alpha. A failed drop, or a drop on the cancel target while
     * flagged for removal, puts the app back. A successful drop flagged for removal takes the app
     * out of the folder.
     */
    @Override
    public void onDropCompleted(View target, DragObject d, boolean isFling, boolean success) {
        cellLayout.setDragging(false);
        if (folderController != null) {
            folderController.showTitle(true);
        }
        if (promotionLayout != null) {
            promotionLayout.setAlpha(1.0f);
        }
        boolean accepted = true;
        if (!success || (dropEnabled && target != null && target.getId() == R.id.cancel_target)) {
            accepted = false;
        }

        if (!accepted) {
            // For a drop that was not cancelled, the folder icon holding the app (or else this
            // folder's icon) takes the app back. If no icon is found, the drag controller cancels
            // the drag.
            if (!d.cancelled) {
                Workspace w = ((JwanLauncherActivity) getContext()).getWorkspace();
                FolderIcon folder = w == null ? null : w.getFolderIconForApp((AppInfo) d.dragInfo);
                if (folder == null && folderLayout != null && folderLayout.folderInfo != null) {
                    folder = w == null ? null : w.getFolderIcon(folderLayout.folderInfo);
                }
                if (folder != null) {
                    folderLayout.folderInfo.restoreApp((AppInfo) d.dragInfo);
                    folder.onDragDrop(d);
                    if (folderController != null && folderController.isOpenState()) {
                        // Add the view back to originPos
                        int originIndex = startPos[0] + startPos[1] * FolderCellLayout.columnCount;
                        copyPosition(startPos, lastPos);
                        updateCellPositions();
                        try {
                            addCellViewAt(draggedView, originIndex);
                        } catch (Exception e) {
                        }
                        draggedView.startAnimation(iconInAnim);
                    }
                } else {
                    try {
                        DragController controller = ((JwanLauncherActivity) getContext()).getDragController();
                        if (controller != null) {
                            controller.cancelDrag();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (d != null && d.dragSource instanceof FolderAppSpace) {
                // Add the view back to originPos
                int originIndex = startPos[0] + startPos[1] * FolderCellLayout.columnCount;
                copyPosition(startPos, lastPos);
                updateCellPositions();
                try {
                    addCellViewAt(draggedView, originIndex);
                } catch (Exception e) {
                }
            }
            resetDragState();
        } else {
            // Cancel and delete targets are skipped here. For other targets the app is removed
            // from folderInfo; a folder that still has items is reloaded, otherwise the controller
            // removes the folder.
            if (dropEnabled) {
                // Remove the app from the folder.
                int id = target.getId();
                if (id != R.id.cancel_target && id != R.id.delete_target) {
                    draggedView = null;
                    FolderInfo removedInfo = folderLayout.folderInfo;
                    folderLayout.folderInfo.remove((AppInfo) d.dragInfo, 0);
                    if (folderLayout != null && folderLayout.folderInfo != null && folderLayout.folderInfo.isRootWithItems()) {
                        FolderDataManager.getInstance().scheduleLoad(folderLayout.folderInfo, true, false);
                        resetDragState();
                    } else {
                        if (folderController != null) {
                            folderController.removeFolder(removedInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the dragged view back only when folderInfo holds more items than the grid shows, not
     * counting the bonus tile. For example, 5 children including the tile give 4 real views, so a
     * folder of size 5 restores one.
     */
    public void restoreDraggedView(ItemInfo itemInfo) {
        if (plusView != null) {
            plusView.setVisibility(View.VISIBLE);
        }
        if (itemInfo != null) {
            int preCount = cellLayout.getChildCount();
            int realCount = preCount > 0 && plusView != null && plusView.getParent() == cellLayout ? preCount - 1 : preCount;
            if (folderLayout.folderInfo.size() > realCount) {
                int originIndex = startPos[0] + startPos[1] * FolderCellLayout.columnCount;
                copyPosition(startPos, lastPos);
                updateCellPositions();
                if (draggedView != null) {
                    try {
                        addCellViewAt(draggedView, originIndex);
                    } catch (Exception e) {
                    }
                }
                rebindCells();
                if (draggedView != null) {
                    draggedView.startAnimation(iconInAnim);
                }
            }
        }
    }

    /**
     * Opaque black at the top fading to transparent at gradientHeight (300 px), clamped beyond.
     */
    private void initShadowPaint() {
        shadowPaint = new Paint();
        // Gradient mode.
        Shader shader = new LinearGradient(0, 0, 0, gradientHeight, 0xff000000, 0x00000000, Shader.TileMode.CLAMP);
        shadowPaint.setShader(shader);
        shadowPaint.setXfermode(null);
    }

    /**
     * Any positive top also makes the folder show its fake promotion title.
     */
    void setClipRect(int top) {
        clipRectTop = top;
        folderLayout.setFakePromoTitleVisibleState(clipRectTop > 0);
    }

    /**
     * Clips drawing to the hit rectangle shifted by scrollY and shortened by clipRectTop. For
     * example, height 1000, top 0, clip 80 and scrollY 300 give a clip from 300 to 1220. The top
     * divider line shows whenever the content is scrolled.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        getHitRect(tempRect);
        int top = clipRectTop;
        int height = tempRect.height() - top;
        tempRect.top = getScrollY() + tempRect.top;
        tempRect.bottom = height + tempRect.top;
        canvas.clipRect(tempRect);
        folderLayout.setTopDivLineVisibleState(getScrollY() > 0);
        super.dispatchDraw(canvas);
    }

    /**
     * Created on first request and kept for later calls; it is not registered here.
     */
    public FileDownloadReceiver getIconDownloadReceiver() {
        if (iconDownloadReceiver == null) {
            iconDownloadReceiver = new FileDownloadReceiver();
        }
        return iconDownloadReceiver;
    }

    public void scrollToTop() {
        scrollTo(0, 0);
    }

    @Override
    public FolderInfo getFolderInfo() {
        return folderLayout.getFolderInfo();
    }

    /**
     * Runs at most once per show, because promoPending is set in onFolderShow and cleared here.
     */
    public void refreshPromotion() {
        if (promoPending && promotionLayout != null && promotionLayout.gridView != null) {
            promotionLayout.gridView.refreshPromotions();
        }
        promoPending = false;
    }

    private boolean promoPending;

    /**
     * Marks the folder visible, adds or removes the bonus tile to match its setting, and refreshes
     * promotions. Icon animations restart when enabled.
     */
    @Override
    public void onFolderShow() {
        visible = true;
        dropEnabled = false;
        promoPending = true;
        // Refresh bonus
        boolean bonusEnable = AnimationConfig.isPlusEnabled(getContext());
        if (bonusEnable) {
            if ((plusView == null || plusView.getParent() == null) && folderLayout != null && folderLayout.folderInfo != null && folderLayout.folderInfo.isCategoryFolder()) {
                updateBonusView();
            }
        } else {
            removeBonusFromParent();
        }
        // Refresh promotion.
        if (promotionLayout != null && promotionLayout.getPromoCount() > 0) {
            handler.sendEmptyMessageDelayed(20, 600L);
            // Check layout state.
            if (folderLayout.paused) {
                FolderDataManager.getInstance().scheduleLoad(getFolderInfo(), false, false); // Start download
                promotionLayout.gridView.savePromotionPaths(); // Refresh state if paused.
            }
        } else {
            // Promotion state changed.
            if (promotionLayout != null) {
                if (promotionLayout.getParent() == this) {
                    removePromotionLayout();
                }
            }
            handler.sendEmptyMessageDelayed(19, 250L);
        }
        if (animateIcons) {
            attachIconAnimations();
        }
    }

    @Override
    public void onFolderHide() {
        visible = false;
        // Hiding sets dropEnabled, so a later drop result counts as a drag out of the folder.
        dropEnabled = true;
        detachIconAnimations();
    }

    /**
     * Starts every tracked icon animation that is not already running.
     */
    public void attachIconAnimations() {
        int N = attachedViews.size();
        for (int i = 0; i < N; ++i) {
            LauncherItem li = attachedViews.get(i);
            if (!li.isIconAnimating()) {
                li.prepareIconAnimation();
                li.startIconAnimation();
            }
        }
    }

    /**
     * Stops every tracked icon animation that is running; the views stay tracked.
     */
    public void detachIconAnimations() {
        int N = attachedViews.size();
        for (int i = 0; i < N; ++i) {
            LauncherItem li = attachedViews.get(i);
            if (li.isIconAnimating()) {
                li.stopIconAnimation();
            }
        }
    }

    /**
     * Turning animation on has an effect only while visible; otherwise running animations are
     * stopped.
     */
    public void setAnimateIcons(boolean animateIcons) {
        this.animateIcons = animateIcons;
        if (animateIcons && visible) {
            attachIconAnimations();
        } else {
            detachIconAnimations();
        }
    }

    @Override
    public boolean isFolderShowing() {
        return visible;
    }

    /**
     * For the download-task action with a positive size, passes the reported url and file path to
     * the promotion grid so it can update the matching icon. Broadcasts of any other kind, and
     * exceptions, are ignored.
     */
    class FileDownloadReceiver extends BroadcastReceiver {
        private FileDownloadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("org.interlaken.action.FILE_DOWNLOAD_TASK".equals(intent.getAction())) {
                    int total = intent.getIntExtra("size", 0);
                    if (total > 0) {
                        String url = intent.getStringExtra("url");
                        String path = intent.getStringExtra("file");
                        if (promotionLayout != null && promotionLayout.gridView != null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
                            promotionLayout.gridView.updatePromotionIcon(url, path);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getPriority() {
        return 3;
    }

    /**
     * The halo is offered only while this space has promotions and a folder layout.
     */
    public View getHaloView() {
        return folderLayout == null ? null : (this.hasPromotion() ? folderLayout.getHaloView() : null);
    }
}
