/*
 * Defines a three-step loader over a typed result object and builds the occupancy grid its
 * subclasses share. load runs onPrepare, onLoad and onBind in that fixed order, so a subclass can
 * gather state in onPrepare, use it in onLoad and release it in onBind. createLayout gives each
 * loader a grid sized from the current launcher config with desktop items already marked.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;

import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.result.ResultBase;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.list.FolderInfoListener;
import com.lorritec.launcher.mode.list.ItemModel;
import com.lorritec.launcher.provider.LauncherIdManager;

public abstract class BaseLoader<Params extends ResultBase> {

    protected static final String TAG = BaseLoader.class.getSimpleName();

    protected final Context context;

    public BaseLoader(Context context) {
        this.context = context;
    }

    /**
     * Subclasses rely on this order: onLoad reads what onPrepare stored, and onBind clears it.
     */
    public void load(Params params) {
        onPrepare(params);
        onLoad(params);
        onBind(params);
    }

    protected abstract void onPrepare(Params params);

    protected abstract void onLoad(Params params);

    protected abstract void onBind(Params params);

    // Marks the cells of all desktop items as occupied
    private static final <T extends ItemInfo, L extends FolderInfoListener<T>> void placeItems(
            CellGrid cellGrid,
            ItemModel<T, L> DO
    ) {
        // Only items whose container is -100 are marked. The screen id on each item is turned into
        // a page index first, so items held in folders leave their cells free.
        for (int index = DO.size() - 1; index >= 0; index--) {
            final T info = DO.getItem(index);
            if (-100L == info.container) {
                cellGrid.markOccupied(
                        LauncherIdManager.getScreenIndex(info.screen),
                        info.cellX, info.spanX,
                        info.cellY, info.spanY
                );
            }
        }
    }

    /**
     * Columns and rows are cast to int from the config. All four pools are marked, so every
     * desktop item occupies its cells whatever its type.
     */
    public static CellGrid createLayout(InfoCaches model) {
        final int pages = LauncherIdManager.getScreenCount();
        final LauncherConfig config = ModeManager.getInstance().getState().getConfig();
        final int cols = (int) config.getCols();
        final int rows = (int) config.getRows();
        final CellGrid cellGrid = new CellGrid(cols, rows, pages);
        placeItems(cellGrid, model.widgetPool);
        placeItems(cellGrid, model.iconCache);
        placeItems(cellGrid, model.layoutPool);
        placeItems(cellGrid, model.bitmapPool);
        return cellGrid;
    }


}
