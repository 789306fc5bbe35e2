/*
 * Stores mixed items for a small model, keeping the base notifications but changing how removal
 * marks items. Each of the four removal overrides sets isSaved only on items of type 0, leaving
 * other types' flag as it was. removeItem and moveItem still notify listeners, while detachItem
 * and removeAt do not. It can also list its app entries and look for a free cell for a new item.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout3.CellGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * 小部件/app信息的数据储存
 */
public class ItemList extends ItemModel<ItemInfo, FolderInfoListener<ItemInfo>> {

    public ItemList() {
        super(4);
    }

    @Override
    public void removeItem(ItemInfo item, int index) {
        items.remove(item);
        if (item.itemType == 0) {
            item.isSaved = true;
        }
        notifyItemRemoved(item, index);
        notifyItemsChanged(index);
    }

    @Override
    public ItemInfo moveItem(int index, int startId) {
        ItemInfo item = items.remove(index);
        if (item.itemType == 0) {
            item.isSaved = true;
        }
        notifyItemRemoved(item, startId);
        notifyItemsChanged(startId);
        return item;

    }

    @Override
    public void detachItem(ItemInfo item) {
        items.remove(item);
        if (item.itemType == 0) {
            item.isSaved = true;
        }
    }

    @Override
    public ItemInfo removeAt(int index) {
        ItemInfo item = items.remove(index);
        if (item.itemType == 0) {
            item.isSaved = true;
        }
        return item;
    }

    // items of type 0 are app entries
    public List<AppInfo> getAppItems() {
        // Scans from the end, so apps come back in reverse storage order; the cast relies on every
        // type 0 item being an AppInfo.
        ArrayList<AppInfo> ret = new ArrayList<AppInfo>(4);
        ItemInfo tmp;
        for (int i = items.size() - 1; i >= 0; i--) {
            tmp = items.get(i);
            if (tmp.itemType == 0) {
                ret.add((AppInfo) tmp);
            }
        }
        return ret;
    }

    /**
     * Marks each stored item's cellX, spanX, cellY and spanY on page 0 of a fresh grid, then
     * returns whatever tryPlaceOnPage reports for the new item, with xy handed to it.
     */
    public boolean findEmptySlot(ItemInfo item, int[] xy) {
        CellGrid grid = new CellGrid(4, 1, 1);
        ItemInfo info;
        for (int i = items.size() - 1; i >= 0; i--) {
            info = items.get(i);
            grid.markOccupied(0, info.cellX, info.spanX, info.cellY, info.spanY);
        }
        return grid.tryPlaceOnPage(item, 0, xy);
    }
}
