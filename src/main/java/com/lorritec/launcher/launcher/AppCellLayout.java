package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page of the desktop (or the hotseat row): a grid of cells holding icons, folders, widgets
 * and gadgets. Its tag is the CellInfo of the cell last touched.
 */
public class AppCellLayout extends ViewGroup {

    /** What a long press found: the view in the touched cell (null for an empty cell). */
    public static final class CellInfo {
        public View cell;
        public int cellX = -1;
        public int cellY = -1;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }

    /** Cell size and grid of the desktop pages, for sizing widgets before they are placed. */
    private static int pageCellWidth;
    private static int pageCellHeight;
    private static int pageCountX = 4;
    private static int pageCountY = 4;

    private final int countX;
    private final int countY;
    private int cellWidth;
    private int cellHeight;
    private final CellContainer container;
    private final CellInfo cellInfo = new CellInfo();
    private AbsTitleChessView pressedIcon;
    private final ArrayList<FolderIcon.FolderRingAnimator> folderAnimators = new ArrayList<FolderIcon.FolderRingAnimator>();

    public AppCellLayout(Context context, int countX, int countY) {
        super(context);
        this.countX = countX;
        this.countY = countY;
        container = new CellContainer(context);
        addView(container);
        setTag(cellInfo);
        setWillNotDraw(false);
    }

    public int getCountX() {
        return countX;
    }

    public int getCountY() {
        return countY;
    }

    public CellContainer getShortcutsAndWidgets() {
        return container;
    }

    public void addViewToCellLayout(View child, int cellX, int cellY, int spanX, int spanY) {
        child.setLayoutParams(new LayoutParams(cellX, cellY, spanX, spanY));
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.addView(child);
    }

    public View getChildAtCell(int x, int y) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /** Whether the span at (x, y) is on the grid and empty but for the ignored view. */
    public boolean isVacant(int x, int y, int spanX, int spanY, View ignore) {
        if (x < 0 || y < 0 || x + spanX > countX || y + spanY > countY) {
            return false;
        }
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                View v = getChildAtCell(i, j);
                if (v != null && v != ignore) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The first empty span, row by row; false when the page is full. */
    public boolean findVacantCell(int[] out, int spanX, int spanY) {
        for (int y = 0; y < countY; y++) {
            for (int x = 0; x < countX; x++) {
                if (isVacant(x, y, spanX, spanY, null)) {
                    out[0] = x;
                    out[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /** The cell under a point given in this view's coordinates, clamped to the grid. */
    public void pointToCell(int x, int y, int[] out) {
        out[0] = Math.max(0, Math.min(countX - 1, (x - getPaddingLeft()) / Math.max(1, cellWidth)));
        out[1] = Math.max(0, Math.min(countY - 1, (y - getPaddingTop()) / Math.max(1, cellHeight)));
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** The pixel size of a desktop page's cell (0 before the first layout). */
    static int[] getPageCellSize() {
        return new int[] {pageCellWidth, pageCellHeight};
    }

    /** The cells a widget of w by h pixels takes on a desktop page. */
    public static int[] rectToCell(int w, int h, int[] out) {
        if (out == null) {
            out = new int[2];
        }
        out[0] = pageCellWidth > 0 ? Math.min(pageCountX, Math.max(1, (w + pageCellWidth - 1) / pageCellWidth)) : 1;
        out[1] = pageCellHeight > 0 ? Math.min(pageCountY, Math.max(1, (h + pageCellHeight - 1) / pageCellHeight)) : 1;
        return out;
    }

    /** Gadgets and live widgets run only while the launcher is started. */
    public void setActive(boolean active) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof LiveWidget) {
                if (active) {
                    ((LiveWidget) child).onResume();
                } else {
                    ((LiveWidget) child).onPause();
                }
            } else if (child instanceof LauncherItem) {
                if (active) {
                    ((LauncherItem) child).onResume();
                } else {
                    ((LauncherItem) child).onPause();
                }
            }
        }
    }

    public void setPressedOrFocusedIcon(AbsTitleChessView icon) {
        pressedIcon = icon;
        invalidate();
    }

    public void setFolderAnimator(FolderIcon.FolderRingAnimator animator) {
        animator.setLayout(this);
        folderAnimators.add(animator);
        invalidate();
    }

    public void removeFolderAnimator(FolderIcon.FolderRingAnimator animator) {
        folderAnimators.remove(animator);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] cell = new int[2];
            pointToCell((int) ev.getX(), (int) ev.getY(), cell);
            cellInfo.cellX = cell[0];
            cellInfo.cellY = cell[1];
            cellInfo.cell = getChildAtCell(cell[0], cell[1]);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        cellWidth = innerWidth / countX;
        cellHeight = innerHeight / countY;
        if (countY > 1 && cellWidth > 0) {
            pageCellWidth = cellWidth;
            pageCellHeight = cellHeight;
            pageCountX = countX;
            pageCountY = countY;
        }
        container.setCellDimensions(cellWidth, cellHeight);
        container.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        container.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressedIcon != null) {
            Bitmap b = pressedIcon.getPressedOrFocusedBackground();
            if (b != null && !b.isRecycled()) {
                int padding = pressedIcon.getPressedOrFocusedBackgroundPadding();
                canvas.drawBitmap(b, getPaddingLeft() + pressedIcon.getLeft() - padding,
                        getPaddingTop() + pressedIcon.getTop() - padding, null);
            }
        }
        for (FolderIcon.FolderRingAnimator ring : folderAnimators) {
            int cx = getPaddingLeft() + ring.cellX * cellWidth + cellWidth / 2;
            int cy = getPaddingTop() + ring.cellY * cellHeight + cellHeight / 2;
            drawRing(canvas, FolderIcon.FolderRingAnimator.outerRing, cx, cy, ring.getOuterScale());
            drawRing(canvas, FolderIcon.FolderRingAnimator.innerRing, cx, cy, ring.getInnerScale());
        }
    }

    private static void drawRing(Canvas canvas, Drawable d, int cx, int cy, float size) {
        if (d != null && size > 0) {
            int half = (int) (size / 2);
            d.setBounds(cx - half, cy - half, cx + half, cy + half);
            d.draw(canvas);
        }
    }
}
