/*
 * Tracks which cells of a multi-page grid are taken and searches that record for room to place
 * items that span several cells. All pages share one flat boolean array, where page p, row r and
 * column c sit at p*rows*cols + r*cols + c. Callers mark cells with markOccupied and markFree and
 * grow the grid with addPage. They then ask tryPlace, tryPlaceOnPage, tryPlaceOnHomePage or the
 * findSlot methods for a top-left cell. Screen ids on items are turned into page indices and back
 * through LauncherIdManager.
 */
package com.lorritec.launcher.mode.layout3;

import android.util.Pair;

import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.provider.LauncherIdManager;

/**
 * 格子占用位图
 */
public class CellGrid {

    private static final String TAG = CellGrid.class.getSimpleName();

    /**
     * Fallback sizes, used when both the argument and the launcher config give zero or less.
     */
    private int cols = 4;
    private int rows = 4;
    /**
     * Zero gives an empty array, and then every mark and search returns without effect until
     * addPage runs.
     */
    private int pages = 0;
    private boolean[] occupied = null;

    public CellGrid(int cols, int rows, int pages) {
        // The config is read even when both sizes are given; a count of zero or less falls back to
        // it, then to 4, so cols -1 with a config column count of 0 ends at 4.
        final LauncherConfig config = ModeManager.getInstance().getLauncherMode().getConfig();
        if (cols > 0) {
            this.cols = cols;
        } else {
            this.cols = (int) config.getColumnCount();
        }
        if (rows > 0) {
            this.rows = rows;
        } else {
            this.rows = (int) config.getRowCount();
        }
        if (this.cols <= 0) this.cols = 4;
        if (this.rows <= 0) this.rows = 4;
        if (pages > 0) this.pages = pages;

        int size = this.cols * this.rows * this.pages;
        this.occupied = new boolean[size];
    }

    public int getPages() {
        return pages;
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    /**
     * 是否超过边界
     */
    public boolean exceedsBounds(ItemInfo info) {
        // Only the far edges are tested; for example, with 4 columns, cellX 3 and spanX 2 give 5 >
        // 4, so the item is out of bounds.
        int cellX = info.cellX;
        int cellY = info.cellY;
        int spanX = info.spanX;
        int spanY = info.spanY;
        return (cellX + spanX > this.cols
                || cellY + spanY > this.rows);
    }

    /**
     * A page's cells start at page*rows*cols, so copying the old array to the front keeps every
     * existing page at the same indices and leaves the new page empty.
     */
    public void addPage() {
        this.pages++;
        boolean[] _old = occupied;
        this.occupied = new boolean[this.cols * this.rows * this.pages];
        System.arraycopy(_old, 0, this.occupied, 0, _old.length);
    }

    public void markOccupied(int page, int cellX, int spanX, int cellY, int spanY) {
        if (page < 0 || page >= pages) {
            return;
        }
        // Cell (i, j) is addressed as basis + i*cols + j. This matches the lookups in findSlot and
        // countFreeInLastRows, so marking and searching must keep the same formula.
        int basis = rows * cols * page;
        if (basis < 0) {
            return;
        }

        int x = cellX;
        int y = cellY;

        // The loops stop at the last row and column, so a span running past the edge marks only
        // the cells inside the grid.
        for (int i = y; i < y + spanY && i < rows; i++) {
            for (int j = x; j < x + spanX && j < cols; j++) {
                occupied[basis + i * cols + j] = true;
            }
        }
    }

    /**
     * Uses the same page check and edge clipping as markOccupied, but clears the cells instead of
     * setting them.
     */
    public void markFree(int page, int cellX, int spanX, int cellY, int spanY) {
        if (page < 0 || page >= pages) {
            return;
        }
        int basis = rows * cols * page;
        int x = cellX;
        int y = cellY;

        for (int i = y; i < y + spanY && i < rows; i++) {
            for (int j = x; j < x + spanX && j < cols; j++) {
                occupied[basis + i * cols + j] = false;
            }
        }
    }

    /**
     * Tries the item's own page at its own cell first through tryPlace, which may rewrite the
     * item's screen, spans and cell. If that fails, it scans pages 1 to pages-1, skipping the
     * item's page and starting each from (0,0); page 0 is not tried in that loop. Returns the
     * screen id and top-left cell, or null when nothing fits.
     */
    public Pair<Long, int[]> findSlotAnyPage(ItemInfo item) {
        int[] occ = new int[2];
        if (!tryPlace(item, occ)) {
            int current = LauncherIdManager.getScreenIndex(item.screen); // tryPlace 已经找过这个页面了，故不再查找
            for (int i = 1; i < pages; i++) {
                if (i != current) {
                    if (findSlot(i, cols, rows, 0, 0, item.spanX, item.spanY, occ)) {
                        return new Pair<Long, int[]>(LauncherIdManager.getScreenId(i), occ);
                    }
                }
            }
        } else {
            return new Pair<Long, int[]>(item.screen, occ);
        }
        return null;
    }

    /**
     * Like findSlotAnyPage, but the first try uses the given page index and leaves the item
     * unchanged; that index also supplies the returned screen id.
     */
    public Pair<Long, int[]> findSlotOtherPage(ItemInfo item, int current) {
        int[] occ = new int[2];
        if (!tryPlaceOnPage(item, current, occ)) {
            for (int i = 1; i < pages; i++) {
                if (i != current) {
                    if (findSlot(i, cols, rows, 0, 0, item.spanX, item.spanY, occ)) {
                        return new Pair<Long, int[]>(LauncherIdManager.getScreenId(i), occ);
                    }
                }
            }
        } else {
            return new Pair<Long, int[]>(LauncherIdManager.getScreenId(current), occ);
        }
        return null;
    }

    /**
     * Spans below 1 become 1 and negative cells become 0 in local copies only, so the item is not
     * modified. Returns false for a null item, an out-of-bounds item or a negative page.
     */
    public boolean tryPlaceOnPage(ItemInfo item, int page, int[] cellXY) {
        boolean result = false;

        if (item != null && !exceedsBounds(item) && page >= 0) {
            int screen = page;
            int spanX = item.spanX;
            int spanY = item.spanY;
            int cellX = item.cellX;
            int cellY = item.cellY;
            if (spanX <= 0) spanX = 1;
            if (spanY <= 0) spanY = 1;
            if (cellX < 0) cellX = 0;
            if (cellY < 0) cellY = 0;
            result = findSlot(screen, this.cols, this.rows,
                    cellX, cellY, spanX, spanY, cellXY);
        }
        return result;
    }

    /**
     * Unlike tryPlaceOnPage, this writes the clamped values back into the item. An item with an
     * unknown screen (index below 0) is moved to page 1 before the search starts from its cell.
     */
    public boolean tryPlace(ItemInfo item, int[] cellXY) {
        boolean result = false;

        if (item != null && !exceedsBounds(item)) {
            int screen = LauncherIdManager.getScreenIndex(item.screen);
            if (screen < 0) {
                item.screen = LauncherIdManager.getScreenId(1);
                screen = 1;
            }
            int spanX = item.spanX;
            int spanY = item.spanY;
            int cellX = item.cellX;
            int cellY = item.cellY;
            if (spanX <= 0) {
                spanX = 1;
                item.spanX = 1;
            }
            if (spanY <= 0) {
                spanY = 1;
                item.spanY = 1;
            }
            if (cellX < 0) {
                cellX = 0;
                item.cellX = 0;
            }
            if (cellY < 0) {
                cellY = 0;
                item.cellY = 0;
            }
            result = findSlot(screen, this.cols, this.rows,
                    cellX, cellY, spanX, spanY, cellXY);
        }

        return result;
    }

    /**
     * Counts free cells in the last two rows of page 0 only, since the index has no page offset;
     * on a 4x4 page with one icon at (3,3), it returns 7.
     */
    public int countFreeInLastRows() {
        int freeCount = 0;
        if (pages > 0) {
            final int col = this.cols - 1;
            final int row = this.rows - 1;

            int index = 0;
            // 只取最后两行查找空余空间
            for (int r = 0; r < 2; r++) {
                index = row - r;
                for (int c = col; c >= 0; c--) {
                    if (!occupied[index * cols + c]) {
                        freeCount++;
                    }
                }
            }
        }
        return freeCount;
    }

    /**
     * Places only items whose page index is 0 or below, moving a negative one to page 0, and
     * ignores the item's own cell. Cells are scanned from bottom-right leftward, then row by row
     * upward, and the first top-left corner where the whole span fits and is free wins. On an
     * empty 4x4 page, a 2x1 item gets (2,3), because (3,3) would overhang the right edge.
     */
    public boolean tryPlaceOnHomePage(ItemInfo item, int[] cellXY) {
        boolean result = false;

        if (item != null && !exceedsBounds(item)) {
            int screen = LauncherIdManager.getScreenIndex(item.screen);
            if (screen <= 0) {
                if (screen < 0) {
                    item.screen = LauncherIdManager.getScreenId(0);
                    screen = 0;
                }
                int spanX = item.spanX;
                int spanY = item.spanY;
                if (spanX <= 0) {
                    spanX = 1;
                    item.spanX = 1;
                }
                if (spanY <= 0) {
                    spanY = 1;
                    item.spanY = 1;
                }
                if (screen < pages) {
                    int offset = screen * this.cols * this.rows;
                    int r = 0;

                    for (r = this.rows - 1; r >= 0; r--) {
                        for (int c = this.cols - 1; c >= 0; c--) {
                            // A span that would pass the edge sets enough to false, so the inner
                            // loops are skipped for that corner.
                            boolean enough = r + spanY <= this.rows && c + spanX <= this.cols;
                            for (int r2 = r; enough && r2 < r + spanY; r2++) {
                                for (int c2 = c; enough && c2 < c + spanX; c2++) {
                                    enough = !occupied[offset + r2 * this.cols + c2];
                                }
                            }
                            // c, r 为检测到的最大空余位置
                            if (enough) {
                                cellXY[0] = c;
                                cellXY[1] = r;
                                result = enough;
                                return result;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Searches the page for a free area of spanX x spanY cells: first in row intersectY
     * (forward, then backward from intersectX), then in the rows above, then in the rows below.
     *
     * @param page       page
     * @param intersectX The column to start from.
     * @param intersectY The row to start from.
     * @param spanX      The horizontal span of the cell we want to find.
     * @param spanY      The vertical span of the cell we want to find.
     * @param cellXY     The array that will contain the position of a vacant cell if such a cell
     *                   can be found.
     * @return True if a vacant cell of the specified dimension was found, false otherwise.
     */
    public boolean findSlot(int page, int gridCols, int gridRows, int intersectX, int intersectY,
                            int spanX, int spanY, int[] cellXY) {
        // Returns false at once for a page beyond the grid, and cellXY is written only on success.
        // Rows above are tried nearest first, then rows below nearest first.
        boolean foundCell = false;

        if (page >= pages) return foundCell;

        // search forward
        foundCell = searchForward(page, gridCols, gridRows, intersectX, intersectY, spanX, spanY, cellXY);
        if (!foundCell) {
            foundCell = searchBackward(page, gridCols, gridRows, intersectX, intersectY, spanX, spanY, cellXY);
        }

        if (!foundCell) {
            foundCell = false;
            for (int y = intersectY - 1; y >= 0; y--) {
                foundCell = searchForward(page, gridCols, gridRows, intersectX, y, spanX, spanY, cellXY);
                if (foundCell) {
                    break;
                }
                foundCell = searchBackward(page, gridCols, gridRows, intersectX, y, spanX, spanY, cellXY);
                if (foundCell) {
                    break;
                }
            }
        }
        if (!foundCell) {
            foundCell = false;
            for (int y = intersectY + 1; y < gridRows; y++) {
                foundCell = searchForward(page, gridCols, gridRows, intersectX, y, spanX, spanY, cellXY);
                if (foundCell) {
                    break;
                }
                foundCell = searchBackward(page, gridCols, gridRows, intersectX, y, spanX, spanY, cellXY);
                if (foundCell) {
                    break;
                }
            }
        }

        return foundCell;
    }

    /**
     * posX is the left edge, moving right from x. Success requires the free-cell count to reach
     * spanX*spanY, and because the loops are clipped at the grid edges, a span overhanging the
     * right or bottom edge never gets there. With 4 columns, spanX 2 at posX 3 checks only one
     * cell per row and fails. The reported row is always y.
     */
    private boolean searchForward(int page, int gridCols, int gridRows,
                                  int x, int y, int spanX, int spanY, int[] cellXY) {
        boolean foundCell = false;
        int destX = x;
        int destY = y;

        if (page < pages) {
            int offset = page * gridCols * gridRows;
            nextX:
            for (int posX = x; posX < gridCols; posX++) {
                int count = 0;
                for (int posY = y; posY < y + spanY && posY < gridRows; posY++) {
                    for (int posX2 = posX; posX2 < posX + spanX && posX2 < gridCols; posX2++) {
                        // Any taken cell abandons this start column at once.
                        boolean connflict = occupied[offset + ((posY * gridCols) + posX2)];
                        if (connflict) {
                            // 有冲突, 从下一列重新开始
                            continue nextX;
                        } else {
                            ++count;
                        }
                        if (count == spanX * spanY) {
                            destX = posX;
                            destY = y;
                            foundCell = true;
                            break;
                        }
                    }
                    if (foundCell) break;
                }
                if (foundCell) break;
            }
        }

        if (foundCell) {
            cellXY[0] = destX;
            cellXY[1] = destY;
        }
        return foundCell;
    }

    /**
     * Clipping at column 0 plays the same role as the right-edge clipping in searchForward; with x
     * 3 and spanX 2, columns 3 and 2 are checked and column 2 is returned.
     */
    private boolean searchBackward(int page, int gridCols, int gridRows,
                                   int x, int y, int spanX, int spanY, int[] cellXY) {
        boolean foundCell = false;
        int destX = -1;
        int destY = -1;

        // Here posX is the right edge of the span, and the columns are checked leftward from it.
        if (x >= gridCols) return false;
        if (page >= pages) return false;

        int offset = page * gridCols * gridRows;
        nextX:
        for (int posX = x; posX >= 0; posX--) {
            int count = 0;
            for (int posY = y; posY < y + spanY && posY < gridRows; posY++) {
                for (int posX2 = posX; posX2 > posX - spanX && posX2 >= 0; posX2--) {
                    boolean connflict = occupied[offset + ((posY * gridCols) + posX2)];
                    if (connflict) {
                        // 有冲突, 从前一列重新开始
                        continue nextX;
                    } else {
                        ++count;
                    }
                    if (count == spanX * spanY) {
                        // Converts the right edge back to the left column, matching the top-left
                        // convention of searchForward.
                        destX = posX - spanX + 1;
                        destY = y;
                        foundCell = true;
                        break;
                    }
                }
                if (foundCell) break;
            }
            if (foundCell) break;
        }

        if (foundCell) {
            cellXY[0] = destX;
            cellXY[1] = destY;
        }
        return foundCell;
    }
}
