package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.widget.CleanIcon;
import com.lorritec.launcher.widget.CleanView;

import java.util.ArrayList;
import java.util.List;

/**
 * The paged desktop: one AppCellLayout per screen id. It binds the items of the model, moves them
 * by drag and drop (also into the hotseat, onto folders, or onto another app to make a folder),
 * scrolls the wallpaper with the pages, and has an overview mode that shows the pages shrunk.
 */
public class Workspace extends SmoothPagedView implements DragController.DragListener, DropTarget, DragSource,
        LauncherScrollable {
    private static final long CONTAINER_DESKTOP = -100L;
    private static final long CONTAINER_HOTSEAT = -101L;
    private static final float OVERVIEW_SCALE = 0.7f;

    private final JwanLauncherActivity launcher;
    private final ArrayList<Long> screens = new ArrayList<Long>();
    private final GestureDetector gestureDetector;
    private DragController dragController;
    private boolean overviewMode;
    private boolean disableTouch;
    private boolean paused = true;
    private boolean dragging;
    private boolean uninstalling;
    /** The cell being dragged from this workspace, and the view that took the drop's hover ring. */
    private View dragCell;
    private View hoverCell;
    /** The dragged icon of an app whose uninstall runs; it goes or shows again when that ends. */
    private View pendingUninstallCell;
    private FolderIcon.FolderRingAnimator hoverRing;
    private float savedScale = 1f;
    private final Rect tempRect = new Rect();
    private final int[] tempCell = new int[2];

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        launcher = (JwanLauncherActivity) context;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                launcher.onWorkspaceGesture(e);
                return true;
            }
        });
    }

    public void setup(DragController dragController) {
        this.dragController = dragController;
        setOnClickListener(launcher);
    }

    private LauncherConfig getConfig() {
        return ModeManager.getInstance().getCurrentMode().getConfig();
    }

    // ---------------------------------------------------------------- screens

    public ArrayList<Long> getScreens() {
        return screens;
    }

    public int getScreenCount() {
        return screens.size();
    }

    public void insertScreen(long screenId) {
        if (screens.contains(screenId)) {
            return;
        }
        LauncherConfig config = getConfig();
        AppCellLayout page = new AppCellLayout(getContext(), (int) config.getColumnCount(), (int) config.getRowCount());
        page.setOnLongClickListener(launcher);
        screens.add(screenId);
        addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshPageIndicator();
    }

    /** With no screen saved, the desktop gets one empty page. */
    public void addDefaultScreen() {
        insertScreen(0L);
    }

    public int getPageIndexForScreenId(long screenId) {
        return screens.indexOf(screenId);
    }

    public long getScreenIdForPage(int page) {
        return page >= 0 && page < screens.size() ? screens.get(page) : -1L;
    }

    public AppCellLayout getScreenWithId(long screenId) {
        int index = screens.indexOf(screenId);
        return index < 0 ? null : (AppCellLayout) getPageAt(index);
    }

    public void scrollToPage(int page) {
        snapToPage(page);
    }

    public int getDefaultPage() {
        return 0;
    }

    public void moveToDefaultScreen(boolean animate) {
        if (animate) {
            snapToPage(getDefaultPage());
        } else {
            setCurrentPage(getDefaultPage());
        }
    }

    public void refreshPages() {
        refreshPageIndicator();
        requestLayout();
    }

    public void refreshScreens() {
        refreshPages();
    }

    /** Gadgets on the page shown update what they show. */
    public void refreshVisiblePages() {
        AppCellLayout page = (AppCellLayout) getPageAt(currentPage);
        if (page != null) {
            CellContainer cells = page.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i) instanceof LauncherItem) {
                    ((LauncherItem) cells.getChildAt(i)).refresh();
                }
            }
        }
    }

    /** One dot per page in the page indicator, the current one opaque. */
    private void refreshPageIndicator() {
        View parent = (View) getParent();
        LinearLayout indicator = parent == null ? null : (LinearLayout) parent.findViewById(R.id.page_indicator_layout);
        if (indicator == null) {
            return;
        }
        while (indicator.getChildCount() > getPageCount()) {
            indicator.removeViewAt(indicator.getChildCount() - 1);
        }
        while (indicator.getChildCount() < getPageCount()) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.page_indicator_dot);
            int pad = (int) (3 * getResources().getDisplayMetrics().density);
            dot.setPadding(pad, 0, pad, 0);
            indicator.addView(dot);
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setAlpha(i == currentPage ? 1f : 0.4f);
        }
    }

    @Override
    protected void onPageChanged(int page) {
        launcher.setHomePageIndex(page);
        refreshPageIndicator();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = (getPageCount() - 1) * getWidth();
        if (launcher.getWallpaperController() != null && range > 0) {
            launcher.getWallpaperController().onScrolled(Math.max(0f, Math.min(1f, (float) l / range)), 0f);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        launcher.setWindowVisibility(visibility);
    }

    // ---------------------------------------------------------------- items

    public void addInScreenFromBind(View child, long container, long screenId, int x, int y, int spanX, int spanY) {
        addInScreen(child, container, screenId, x, y, spanX, spanY, false);
    }

    /** Puts the view on its cells of the hotseat or of the screen, which is made when missing. */
    public void addInScreen(View child, long container, long screenId, int x, int y, int spanX, int spanY,
            boolean insert) {
        AppCellLayout layout;
        if (container == CONTAINER_HOTSEAT) {
            layout = launcher.getHotseat().getLayout();
        } else {
            insertScreen(screenId);
            layout = getScreenWithId(screenId);
        }
        layout.addViewToCellLayout(child, x, y, spanX, spanY);
        child.setOnLongClickListener(launcher);
        child.setHapticFeedbackEnabled(false);
    }

    public AppCellLayout getParentCellLayout(View v) {
        return (AppCellLayout) v.getParent().getParent();
    }

    private ArrayList<AppCellLayout> getAllLayouts() {
        ArrayList<AppCellLayout> layouts = new ArrayList<AppCellLayout>();
        for (int i = 0; i < getPageCount(); i++) {
            layouts.add((AppCellLayout) getPageAt(i));
        }
        if (launcher.getHotseat() != null) {
            layouts.add(launcher.getHotseat().getLayout());
        }
        return layouts;
    }

    private static boolean sameItem(Object tag, ItemInfo item) {
        return tag == item || (tag instanceof ItemInfo && item.itemId >= 0 && ((ItemInfo) tag).itemId == item.itemId
                && ((ItemInfo) tag).itemType == item.itemType);
    }

    public void removeItems(ArrayList<ItemInfo> items) {
        for (AppCellLayout layout : getAllLayouts()) {
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = cells.getChildCount() - 1; i >= 0; i--) {
                View child = cells.getChildAt(i);
                for (ItemInfo item : items) {
                    if (sameItem(child.getTag(), item)) {
                        if (child.getTag() instanceof WidgetInfo) {
                            launcher.removeWidgetView((WidgetInfo) child.getTag());
                        }
                        cells.removeView(child);
                        break;
                    }
                }
            }
        }
    }

    public void updateItems(ArrayList<ItemInfo> items) {
        for (AppCellLayout layout : getAllLayouts()) {
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                View child = cells.getChildAt(i);
                for (ItemInfo item : items) {
                    if (child instanceof TextVisibility && sameItem(child.getTag(), item)) {
                        ((TextVisibility) child).setItemInfo(item);
                    }
                }
            }
        }
    }

    /** Items the model added to a page; the load ends when they are shown. */
    public void bindPageItems(List<ItemInfo> items, boolean animate) {
        for (ItemInfo item : items) {
            if (item.container == CONTAINER_DESKTOP) {
                insertScreen(item.screen);
            }
        }
        if (animate) {
            launcher.addItemsAnimated(new ArrayList<ItemInfo>(items));
        } else {
            launcher.addItemsRange(items, 0, items.size(), false);
            launcher.onLoadFinished();
        }
    }

    public FolderIcon getFolderIcon(FolderInfo info) {
        for (AppCellLayout layout : getAllLayouts()) {
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i) instanceof FolderIcon && cells.getChildAt(i).getTag() == info) {
                    return (FolderIcon) cells.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The folder icon of the folder holding the app. */
    public FolderIcon findFolderIconFor(AppInfo app) {
        for (AppCellLayout layout : getAllLayouts()) {
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                View child = cells.getChildAt(i);
                if (child instanceof FolderIcon) {
                    FolderInfo folder = ((FolderIcon) child).getFolderInfo();
                    if (folder.itemId == app.container || folder.contains(app)) {
                        return (FolderIcon) child;
                    }
                }
            }
        }
        return null;
    }

    public FolderIcon getFolderIconForApp(AppInfo app) {
        return findFolderIconFor(app);
    }

    public Rect getRectInDragLayer(View v) {
        Rect r = new Rect();
        launcher.getDragLayer().getDescendantRect(v, r);
        return r;
    }

    /** A clean animation view lying over the icon's own, in the launcher's root layout. */
    public CleanView createCleanView(CleanIcon icon) {
        Rect r = getRectInDragLayer(icon.getCleanView());
        CleanView view = new CleanView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.width(), r.height());
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        launcher.getRootLayout().addView(view, lp);
        return view;
    }

    // ---------------------------------------------------------------- state

    public boolean isBusy() {
        return dragging || uninstalling || isPageMoving();
    }

    public void setDisableTouch(boolean disable) {
        disableTouch = disable;
    }

    public boolean acceptsClicks() {
        return !disableTouch;
    }

    public boolean allowLongPress() {
        return !overviewMode && touchState == TOUCH_STATE_REST && !isPageMoving();
    }

    public boolean isMenuSuppressed() {
        return overviewMode || dragging;
    }

    public void cancelPendingActions() {
        cancelPendingLongPress();
    }

    public void onBackPressed() {
        if (getNextPage() != getDefaultPage()) {
            moveToDefaultScreen(true);
        }
    }

    public void onResume() {
        for (AppCellLayout layout : getAllLayouts()) {
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i) instanceof LauncherItem) {
                    ((LauncherItem) cells.getChildAt(i)).refresh();
                }
            }
        }
    }

    /** A paused workspace ends a running page snap at once. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused && isPageMoving()) {
            setCurrentPage(getNextPage());
            pageEndMoving();
        }
    }

    public void onDestroy() {
        for (int i = 0; i < getPageCount(); i++) {
            ((AppCellLayout) getPageAt(i)).getShortcutsAndWidgets().removeAllViews();
        }
        screens.clear();
    }

    public boolean isInOverviewMode() {
        return overviewMode;
    }

    public boolean tryEnterOverviewMode() {
        if (overviewMode || dragging || getPageCount() == 0) {
            return false;
        }
        overviewMode = true;
        setScaleX(OVERVIEW_SCALE);
        setScaleY(OVERVIEW_SCALE);
        for (int i = 0; i < getPageCount(); i++) {
            getPageAt(i).setOnClickListener(launcher);
        }
        return true;
    }

    public void exitOverviewMode(boolean animate) {
        exitOverviewModeToPage(getNextPage(), animate);
    }

    public void exitOverviewModeToPage(int page, boolean animate) {
        if (!overviewMode) {
            return;
        }
        overviewMode = false;
        for (int i = 0; i < getPageCount(); i++) {
            getPageAt(i).setOnClickListener(null);
            getPageAt(i).setClickable(false);
        }
        if (animate) {
            animate().scaleX(1f).scaleY(1f).setDuration(250).start();
            snapToPage(page);
        } else {
            setScaleX(1f);
            setScaleY(1f);
            setCurrentPage(page);
        }
    }

    public void setFinalTransitionTransform(AppCellLayout layout) {
        savedScale = getScaleX();
        setScaleX(1f);
        setScaleY(1f);
    }

    public void clearFinalTransitionTransform(AppCellLayout layout) {
        setScaleX(savedScale);
        setScaleY(savedScale);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!overviewMode && !dragging) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return disableTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return disableTouch || super.onTouchEvent(ev);
    }

    // ---------------------------------------------------------------- drag source

    public void startDrag(AppCellLayout.CellInfo cellInfo) {
        View child = cellInfo.cell;
        Object tag = child.getTag();
        if (!(tag instanceof ItemInfo) || !((ItemInfo) tag).isDraggable()) {
            return;
        }
        dragCell = child;
        child.setVisibility(INVISIBLE);
        dragController.startDrag(child, this, tag, DragController.DRAG_ACTION_MOVE);
    }

    public void startDrag(View child, DragSource source) {
        dragController.startDrag(child, source, child.getTag(), DragController.DRAG_ACTION_MOVE);
    }

    @Override
    public void onDropCompleted(View target, DragObject d, boolean isFling, boolean success) {
        View cell = dragCell;
        dragCell = null;
        if (cell == null) {
            return;
        }
        if (success && target != this) {
            if (!uninstalling && cell.getParent() instanceof ViewGroup) {
                ((ViewGroup) cell.getParent()).removeView(cell);
            } else {
                pendingUninstallCell = cell;
            }
        } else {
            cell.setVisibility(VISIBLE);
        }
    }

    public void beginUninstall() {
        uninstalling = true;
    }

    /** The app's icon goes when the app went, and shows again when it stayed. */
    public void onUninstallFinished(boolean removed) {
        uninstalling = false;
        View cell = pendingUninstallCell;
        pendingUninstallCell = null;
        if (cell != null) {
            if (removed && cell.getParent() instanceof ViewGroup) {
                ((ViewGroup) cell.getParent()).removeView(cell);
            } else {
                cell.setVisibility(VISIBLE);
            }
        }
    }

    // ---------------------------------------------------------------- drag listener and scroller

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        dragging = true;
    }

    @Override
    public void onDragEnd() {
        dragging = false;
        clearHover();
    }

    @Override
    public boolean isScrolling() {
        return isPageMoving();
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public boolean canDrag(int relX, int relY, int px) {
        if (relX < px && currentPage > 0) {
            snapToPage(currentPage - 1);
            return false;
        }
        if (relX > getWidth() - px && relY < getHeight() && currentPage < getPageCount() - 1) {
            snapToPage(currentPage + 1);
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- drop target

    /** The layout under the drag point (the hotseat or the current page); fills the cell. */
    private AppCellLayout findDropLayout(DragObject d, int[] cell) {
        DragLayer dragLayer = launcher.getDragLayer();
        AppCellLayout layout = launcher.getHotseat() == null ? null : launcher.getHotseat().getLayout();
        if (layout != null) {
            dragLayer.getDescendantRect(layout, tempRect);
        }
        if (layout == null || !tempRect.contains(d.x, d.y)) {
            layout = (AppCellLayout) getPageAt(getNextPage());
            if (layout == null) {
                return null;
            }
            float scale = dragLayer.getDescendantRect(layout, tempRect);
            layout.pointToCell((int) ((d.x - tempRect.left) / scale), (int) ((d.y - tempRect.top) / scale), cell);
        } else {
            layout.pointToCell(d.x - tempRect.left, d.y - tempRect.top, cell);
        }
        return layout;
    }

    @Override
    public boolean isDropEnabled() {
        return !overviewMode && isShown();
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        AppCellLayout layout = findDropLayout(d, tempCell);
        if (layout == null || !(d.dragInfo instanceof ItemInfo)) {
            return false;
        }
        ItemInfo item = (ItemInfo) d.dragInfo;
        View over = layout.getChildAtCell(tempCell[0], tempCell[1]);
        if (over == null || over == dragCell || isMergeTarget(over, item)) {
            return true;
        }
        if (layout.findVacantCell(tempCell, item.spanX, item.spanY)) {
            return true;
        }
        launcher.showOutOfSpaceToast(launcher.isHotseatLayout(layout));
        return false;
    }

    private boolean isMergeTarget(View over, ItemInfo item) {
        if (over == dragCell || !(item instanceof AppInfo) || item.itemType != 0) {
            return false;
        }
        if (over instanceof FolderIcon) {
            return ((FolderIcon) over).acceptDrop(item);
        }
        return over instanceof ChessView && over.getTag() instanceof AppInfo;
    }

    @Override
    public void onDrop(DragObject d) {
        int[] cell = new int[2];
        AppCellLayout layout = findDropLayout(d, cell);
        ItemInfo item = (ItemInfo) d.dragInfo;
        View over = layout.getChildAtCell(cell[0], cell[1]);
        clearHover();
        boolean hotseat = launcher.isHotseatLayout(layout);
        long container = hotseat ? CONTAINER_HOTSEAT : CONTAINER_DESKTOP;
        long screenId = hotseat ? -1L : getScreenIdForPage(indexOfChild(layout));
        if (over != null && isMergeTarget(over, item)) {
            removeDraggedCell();
            if (over instanceof FolderIcon) {
                ((FolderIcon) over).onDragDrop(d);
            } else {
                ((ViewGroup) over.getParent()).removeView(over);
                launcher.createMergedFolder(layout, (AppInfo) over.getTag(), (AppInfo) item, container, screenId,
                        cell[0], cell[1]);
            }
            return;
        }
        if (over != null && over != dragCell && !layout.isVacant(cell[0], cell[1], item.spanX, item.spanY, dragCell)) {
            layout.findVacantCell(cell, item.spanX, item.spanY);
        }
        launcher.getLauncherOperator().moveItemAndSave(item, container, screenId, cell[0], cell[1]);
        if (dragCell != null) {
            layout.addViewToCellLayout(dragCell, cell[0], cell[1], item.spanX, item.spanY);
            dragCell.setVisibility(VISIBLE);
        } else if (item instanceof AppInfo || item instanceof FolderInfo) {
            launcher.addItemView(item, container, screenId, cell[0], cell[1], false);
        }
    }

    private void removeDraggedCell() {
        if (dragCell != null && dragCell.getParent() instanceof ViewGroup) {
            ((ViewGroup) dragCell.getParent()).removeView(dragCell);
        }
        dragCell = null;
    }

    @Override
    public void onDragEnter(DragObject d) {
    }

    /** Over an app or folder the dragged app can join, a ring shows on that cell. */
    @Override
    public void onDragOver(DragObject d) {
        AppCellLayout layout = findDropLayout(d, tempCell);
        View over = layout == null ? null : layout.getChildAtCell(tempCell[0], tempCell[1]);
        if (over == hoverCell) {
            return;
        }
        clearHover();
        if (over != null && d.dragInfo instanceof ItemInfo && isMergeTarget(over, (ItemInfo) d.dragInfo)) {
            hoverCell = over;
            if (over instanceof FolderIcon) {
                ((FolderIcon) over).onDrop(d.dragInfo);
            } else {
                hoverRing = new FolderIcon.FolderRingAnimator(launcher, null);
                hoverRing.setCell(tempCell[0], tempCell[1]);
                hoverRing.setLayout(layout);
                layout.setFolderAnimator(hoverRing);
                hoverRing.animateIn();
            }
        }
    }

    @Override
    public void onDragExit(DragObject d) {
        clearHover();
    }

    private void clearHover() {
        if (hoverCell instanceof FolderIcon) {
            ((FolderIcon) hoverCell).onDragExited(null);
        } else if (hoverRing != null) {
            hoverRing.animateOut();
        }
        hoverCell = null;
        hoverRing = null;
    }

    @Override
    public void onFlingToDelete(DragObject d, int x, int y, PointF vel) {
    }

    /** The whole drag layer, hotseat included. */
    @Override
    public void getDropHitRect(Rect outRect) {
        View parent = (View) getParent();
        outRect.set(0, 0, parent.getWidth(), parent.getHeight());
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
