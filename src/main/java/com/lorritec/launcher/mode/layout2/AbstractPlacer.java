/*
 * Base for placers that lay launcher items onto a CellGrid. placeItem puts an item in the first
 * free slot on any page, or opens a new page when none fits, and then marks the cells the item
 * spans as occupied.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.Context;
import android.util.Pair;

import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.provider.LauncherIdManager;

public abstract class AbstractPlacer
{
    protected final Context context;
    protected final boolean enabled = false;
    protected final String TAG = AbstractPlacer.class.getSimpleName();

    public AbstractPlacer(Context aContext)
    {
        context = aContext;
    }

    protected void placeItem(CellGrid grid, ItemInfo info)
    {
        if (info != null)
        {
            Pair<Long, int[]> pos = grid.findSlotAnyPage(info);
            if (pos != null)
            {
                info.screen = pos.first;
                info.cellX = pos.second[0];
                info.cellY = pos.second[1];
            }
            else
            {
                // With no room anywhere, a grid page and a launcher screen are appended together.
                // The item then lands at cell 0,0 of that new screen.
                grid.addPage();
                int index = LauncherIdManager.getScreenCount();
                LauncherIdManager.insertScreen(context, index, false);
                info.screen = LauncherIdManager.getScreenId(index);
                info.cellX = 0;
                info.cellY = 0;
            }
            grid.markOccupied(LauncherIdManager.getScreenIndex(info.screen),
                    info.cellX, info.spanX, info.cellY, info.spanY);
        }
    }
}
