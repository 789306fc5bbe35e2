package com.lorritec.launcher.mode.cache;

import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.HashMap;
import java.util.List;

/**
 * Puts apps back where the usage history last saw them: hotseat, first screen, another screen or
 * a folder of the same category. Placed apps are taken out of the list given.
 */
public class WorkspacePlacer {

    public interface Callback {
        /** into the hotseat */
        boolean commitRecord(AppInfo info, ItemInfo newPlace);

        /** onto the first screen */
        boolean moveRecord(AppInfo info, ItemInfo newPlace);

        /** onto another screen; addScreen when no screen had room */
        boolean commitRecordInSlot(AppInfo info, ItemInfo newPlace, CellGrid grid, boolean addScreen);

        /** into a folder; a new pinned folder with needPage still needs a cell on a new screen */
        boolean placeWidget(AppInfo info, FolderInfo folder, boolean pinned, boolean isNew, CellGrid grid, boolean needPage);
    }

    private final HashMap<String, ItemRecord> records = new HashMap<>();
    private final SparseArray<FolderInfo> newFolders = new SparseArray<>();

    private static String keyOf(AppInfo info) {
        return (info.intent == null) ? info.packageName : info.intent.toUri(0);
    }

    /** Reads the newest history row of each of these apps. */
    public <T extends ItemInfo> void save(List<T> apps) {
        UsageRecorder.getInstance().getDao().query(apps, new RecordFilter() {
            @Override
            public boolean accept(ItemRecord record) {
                String key = (record.intentUri == null) ? record.packageName : record.intentUri;
                if (!records.containsKey(key)) {
                    records.put(key, record);
                }
                return true;
            }
        });
    }

    public boolean isPlaced(AppInfo info) {
        return records.containsKey(keyOf(info));
    }

    /** The folder made here for a category, or null. */
    public FolderInfo getWidget(int category) {
        return newFolders.get(category);
    }

    public void clear() {
        records.clear();
        newFolders.clear();
    }

    /** First layout: new folders get their cells later from the layout. */
    public void placeItems(List<AppInfo> apps, int hotseatCount, CellGrid grid, Callback callback) {
        save(apps);
        place(apps, null, hotseatCount, true, false, grid, callback);
    }

    /** Apps added later: new folders are pinned as asked and get a free cell here. */
    public void placeItemsWithWidgets(List<ItemInfo> apps, List<FolderInfo> folders, List<ItemInfo> hotseat,
            boolean pinNewFolders, CellGrid grid, Callback callback) {
        save(apps);
        place(apps, folders, (hotseat == null) ? 0 : hotseat.size(), pinNewFolders, true, grid, callback);
    }

    private void place(List<? extends ItemInfo> apps, List<FolderInfo> folders, int hotseatCount,
            boolean pinNewFolders, boolean giveFolderCells, CellGrid grid, Callback callback) {
        int hotseatFree = grid.getCols() - hotseatCount;
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (!(apps.get(i) instanceof AppInfo)) {
                continue;
            }
            AppInfo info = (AppInfo) apps.get(i);
            ItemRecord record = records.get(keyOf(info));
            if (record == null) {
                continue;
            }
            ItemInfo place = new ItemInfo(info);
            place.container = record.container;
            place.cellX = record.cellX;
            place.cellY = record.cellY;
            place.spanX = 1;
            place.spanY = 1;
            boolean placed = false;
            if (record.container == -101L) {
                if (hotseatFree > 0) {
                    place.screen = LauncherIdManager.getScreenId(0);
                    placed = callback.commitRecord(info, place);
                    if (placed) {
                        hotseatFree--;
                    }
                }
            } else if (record.container >= 0L) {
                placed = placeInFolder(info, record.widgetId, folders, pinNewFolders, giveFolderCells, grid, callback);
            } else {
                place.container = -100L;
                int[] xy = new int[2];
                if (record.screen == 0 && grid.tryPlaceOnPage(place, 0, xy)) {
                    setCell(place, 0, xy, grid);
                    placed = callback.moveRecord(info, place);
                } else {
                    Pair<Long, int[]> slot = grid.findSlotOtherPage(place, Math.max(record.screen, 1));
                    if (slot != null) {
                        setCell(place, LauncherIdManager.getScreenIndex(slot.first), slot.second, grid);
                    }
                    placed = callback.commitRecordInSlot(info, place, grid, slot == null);
                }
            }
            if (placed) {
                apps.remove(i);
            }
        }
    }

    private static void setCell(ItemInfo place, int page, int[] xy, CellGrid grid) {
        place.screen = LauncherIdManager.getScreenId(page);
        place.cellX = xy[0];
        place.cellY = xy[1];
        grid.markOccupied(page, xy[0], place.spanX, xy[1], place.spanY);
    }

    private boolean placeInFolder(AppInfo info, int category, List<FolderInfo> folders, boolean pinNewFolders,
            boolean giveFolderCells, CellGrid grid, Callback callback) {
        if (category < 1) {
            return false;
        }
        if (folders != null) {
            for (FolderInfo folder : folders) {
                if (folder.category == category) {
                    return callback.placeWidget(info, folder, false, false, grid, false);
                }
            }
        }
        FolderInfo folder = newFolders.get(category);
        if (folder != null) {
            return callback.placeWidget(info, folder, pinNewFolders, false, grid, false);
        }
        folder = new FolderInfo();
        folder.container = -100L;
        folder.category = category;
        folder.setTitleWithoutNotify("com.lorritec.launcher:provider/" + category);
        boolean needPage = false;
        if (giveFolderCells && pinNewFolders) {
            folder.cellX = 0;
            folder.cellY = 0;
            Pair<Long, int[]> slot = grid.findSlotOtherPage(folder, 1);
            if (slot != null) {
                setCell(folder, LauncherIdManager.getScreenIndex(slot.first), slot.second, grid);
            }
            needPage = (slot == null);
        }
        newFolders.put(category, folder);
        return callback.placeWidget(info, folder, pinNewFolders, true, grid, needPage);
    }
}
