/*
 * Places newly added apps onto the launcher workspace, either into folders or onto a cell grid,
 * and fills the lists carried by a ScanRequest. onPrepare captures the icon cache's folder list,
 * builds the grid and makes sure at least one page exists. onLoad reads those fields, so it
 * depends on onPrepare having run for the same request. onLoad first hands the items to a
 * WorkspacePlacer whose callbacks write positions back, then places whatever is still in the
 * request's item list one at a time, using provider ids from an AppIdCache and AppRecommender
 * membership. onBind clears the shared folder list and folder cache.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.cloud.CloudQuery;
import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.mode.cache.WorkspacePlacer;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.result.ScanRequest;
import com.lorritec.launcher.mode.layout3.AppIdCache;
import com.lorritec.launcher.mode.layout3.AppRecommender;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.layout3.ProviderItemResolver;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.List;

public class AddAppsTask extends BaseLoader<ScanRequest> {
    /**
     * Holds the list returned by the icon cache's getItems in onPrepare; it serves as the
     * candidate folders when an app's folder is resolved, and onBind clears it.
     */
    private List<FolderInfo> folderItems;
    /**
     * Grid of occupied cells built from the request's caches; each placement marks its cells here
     * so later items in the same run do not land on them.
     */
    private CellGrid cellStore;
    /**
     * Copied from the request's includeHidden flag; it picks the state passed to folder.add (2 or
     * 0) and to iconCache.addItemAt (1 or 0).
     */
    private boolean folderMode;
    /**
     * Folder lookup handed to ProviderItemResolver for every item in one run, so repeated
     * resolutions can share entries; onBind clears it.
     */
    private final SparseArray<FolderInfo> folderCache;

    public AddAppsTask(Context context) {
        super(context);
        folderMode = false;
        folderCache = new SparseArray<FolderInfo>(16);
    }

    @Override
    protected void onPrepare(ScanRequest request) {
        folderItems = request.info.iconCache.getItems();
        cellStore = createLayout(request.info);
        folderMode = request.includeHidden;
        // A grid with no pages gets one page and a matching screen at index 0, and the new
        // screen's id goes into the timestamps list so the caller learns of it.
        if (cellStore.getPages() <= 0) {
            cellStore.addPage();
            LauncherIdManager.insertScreen(context, 0, true);
            request.timestamps.add(LauncherIdManager.getScreenId(0));
        }
    }

    @Override
    protected void onLoad(ScanRequest request) {
        InfoCaches items = request.info;
        String[] newApps = request.keywords;
        List<ItemInfo> unadded = request.items;
        List<ItemInfo> folders = request.addedItems;
        List<ItemInfo> added = request.removedItems;
        List<Long> newScreens = request.timestamps;

        placeNewApps(items, unadded, cellStore, folders, added, newScreens);

        // The placer pass can leave items in unadded; only those go through the cache lookup and
        // the single-item placement below.
        if (unadded.size() > 0) {
            AppIdCache cache = new AppIdCache(context);
            cache.loadForPackages(context, newApps);
            // The cache should hold one entry per requested package. A shortfall triggers one
            // cloud query and a single reload after a fixed three-second wait, and whatever has
            // loaded by then is used as is.
            if (cache.getEntryCount() != newApps.length) {
                // Ask the cloud for the missing entries, then load once more
                CloudQuery.submitQuery(context, newApps, request.appSettings, 2);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // keep the interrupt status for the caller
                    Thread.currentThread().interrupt();
                }
                cache.loadForPackages(context, newApps);
            }
            AppRecommender finder = AppRecommender.getInstance(context);
            // Walks backwards over unadded and casts each entry to AppInfo, so any other ItemInfo
            // subtype here would fail the cast.
            for (int i = unadded.size() - 1; i >= 0; i--) {
                AppInfo item = (AppInfo) unadded.get(i);
                item.container = -100L;
                if (finder.contains(item.packageName)) {
                    int[] p = {-1, -1};
                    // A recommended app starts from screen 0 at cell (0, 1) as the hint for
                    // tryPlaceOnHomePage, and p receives the slot that was actually found.
                    item.screen = LauncherIdManager.getScreenId(0);
                    item.container = -100L;
                    item.cellX = 0;
                    item.cellY = 1;
                    // On success the found cells are marked and the item goes straight to
                    // widgetPool without folder resolution; on failure it falls through to
                    // placeSingleApp like any other app.
                    if (cellStore.tryPlaceOnHomePage(item, p)) {
                        cellStore.markOccupied(LauncherIdManager.getScreenIndex(item.screen),
                                p[0], item.spanX, p[1], item.spanY);
                        item.cellX = p[0];
                        item.cellY = p[1];
                        items.widgetPool.addItem(item);
                        continue;
                    }
                }
                placeSingleApp(items, cache, cellStore, item, folders, added, newScreens);
            }
            // The loaded ids are only needed for this run.
            cache.clearIds();
        }
    }

    @Override
    protected void onBind(ScanRequest request) {
        // Drops the per-run state so the task keeps no folder references after binding.
        folderItems.clear();
        folderCache.clear();
    }

    private void placeNewApps(final InfoCaches items, List<ItemInfo> unadded,
            CellGrid board, final List<ItemInfo> folders,
            List<ItemInfo> added, final List<Long> newScreens) {
        WorkspacePlacer placer = new WorkspacePlacer();
        // Passes the grid, the icon-cache folders and the text-cache items to the placer; the
        // callbacks below commit each of its decisions and return whether the item was placed.
        placer.placeItemsWithWidgets(unadded, folderItems, items.textCache.getItems(), false,
                board, new WorkspacePlacer.Callback() {

                    @Override
                    public boolean commitRecord(AppInfo record, ItemInfo position) {
                        // If the text cache has no free slot, false is returned and position,
                        // record and the text cache all stay unchanged.
                        int[] p = {-1, -1};
                        // Both coordinates come from the found slot.
                        boolean result = items.textCache.findEmptySlot(position, p);
                        if (result) {
                            position.cellX = p[0];
                            position.cellY = p[1];
                            record.copyPositionFrom(position);
                            items.textCache.addItem(record);
                        }
                        return result;
                    }

                    @Override
                    public boolean moveRecord(AppInfo record, ItemInfo position) {
                        // Takes the position as given, with no slot check, and files the record in
                        // widgetPool.
                        record.copyPositionFrom(position);
                        items.widgetPool.addItem(record);
                        return true;
                    }

                    @Override
                    public boolean commitRecordInSlot(AppInfo record, ItemInfo position,
                                                      CellGrid board, boolean doAddScreen) {
                        // When the placer needs a fresh page, allocateCell moves position to cell
                        // (0, 0) of a newly inserted screen before the record copies it, and the
                        // new screen ids go into newScreens.
                        if (doAddScreen) {
                            newScreens.addAll(allocateCell(board, position));
                        }
                        record.copyPositionFrom(position);
                        items.widgetPool.addItem(record);
                        return true;
                    }

                    @Override
                    public boolean placeWidget(AppInfo record, FolderInfo folder,
                                               boolean pinned, boolean isNew, CellGrid board,
                                               boolean needPage) {
                        // Proceeds unless the item is pinned and there is no folders list to hold
                        // a pinned folder; in that one case nothing changes and false is returned.
                        if (!pinned || !(null == folders)) {
                            int state = folderMode ? 2 : 0;
                            record.container = folder.itemId;
                            folder.add(record, state);
                            // A new unpinned folder is reported in added. A new pinned folder may
                            // get a new page, then joins folders and the icon cache. An existing
                            // folder only gains the record.
                            if (isNew) {
                                if (!pinned) {
                                    added.add(folder);
                                } else {
                                    if (needPage) {
                                        newScreens.addAll(
                                                allocateCell(board, folder));
                                    }
                                    folders.add(folder);
                                    int state1 = folderMode ? 1 : 0;
                                    items.iconCache.addItemAt(folder, state1);
                                }
                            }
                            // Every folder that took a record is queued for loading.
                            FolderDataManager.getInstance()
                                    .scheduleLoad(folder, true, false);
                            return true;
                        }
                        return false;
                    }

                });
        placer.clear();
    }

    private void placeSingleApp(InfoCaches items, AppIdCache cache,
                                CellGrid board, AppInfo item,
                                List<ItemInfo> folders, List<ItemInfo> added,
                                List<Long> newScreens) {
        List<Long> timestamps = null;
        // Resolve the folder with the cached category, then restore the item's own
        int temp = item.category;
        item.category = cache.getProviderId(item.packageName);
        Pair<Boolean, FolderInfo> params = ProviderItemResolver.resolveAppItem(context, item,
                folderItems, folderCache);
        item.category = temp;
        boolean isnew = false;
        FolderInfo folder = null;
        // A null pair and a null folder both lead to the last branch, where the item is placed on
        // the grid by itself.
        if (null != params) {
            folder = params.second;
            isnew = params.first;
        }
        if (null != folder) {
            item.container = folder.itemId;
            folder.add(item, folderMode ? 2 : 0);
            FolderDataManager.getInstance().scheduleLoad(folder, true, false);

            if (isnew) {
                // A new folder whose id is -1 gets its own grid cell when a folders list was
                // given; with no list the item itself is placed instead. A new folder with any
                // other id is only reported in added.
                if (-1L == folder.itemId) {
                    if (null != folders) {
                        timestamps = placeItem(board, folder);
                        int state = folderMode ? 1 : 0;
                        items.iconCache.addItemAt(folder, state);
                        folders.add(folder);
                    } else {
                        timestamps = placeItem(board, item);
                        items.widgetPool.addItem(item);
                    }
                } else {
                    added.add(folder);
                }
            }
        } else {
            timestamps = placeItem(board, item);
            items.widgetPool.addItem(item);
        }
        // timestamps stays null unless a placement had to allocate a new screen.
        if (null != timestamps && timestamps.size() > 0) {
            newScreens.addAll(timestamps);
        }
    }

    /**
     * Places an item anywhere on the grid and returns the ids of any screens created for it, or
     * null when an existing slot was used.
     */
    private List<Long> placeItem(CellGrid board, ItemInfo item) {
        List<Long> timestamps = null;
        // These defaults hold only until findSlotAnyPage or allocateCell overwrites the screen and
        // cells.
        item.screen = LauncherIdManager.getScreenId(1);
        item.container = -100L;
        Pair<Long, int[]> params = board.findSlotAnyPage(item);
        if (null == params) {
            timestamps = allocateCell(board, item);
        } else {
            item.screen = params.first;
            item.cellX = params.second[0];
            item.cellY = params.second[1];
        }
        // Marking runs in both branches, so a freshly allocated screen also has the item's span at
        // (0, 0) recorded.
        board.markOccupied(LauncherIdManager.getScreenIndex(item.screen),
                item.cellX, item.spanX, item.cellY, item.spanY);
        return timestamps;
    }

    private List<Long> allocateCell(CellGrid board, ItemInfo desc) {
        // Appends screens after the current ones. For example, with 3 screens the insertion is at
        // index 3 and the item lands on getScreenId(3) at (0, 0); with 0 screens the index is
        // raised to 1, so index 0 is never used here.
        int index = LauncherIdManager.getScreenCount();
        if (index <= 0) {
            index = 1;
        }
        List<Long> store = LauncherIdManager.insertScreen(context, index, true);
        // Adds one grid page per screen id returned, which keeps the grid's page count in step
        // with the inserted screens.
        for (int i = store.size() - 1; i >= 0; i--) {
            board.addPage();
        }
        desc.screen = LauncherIdManager.getScreenId(index);
        desc.cellX = 0;
        desc.cellY = 0;
        return store;
    }

}
