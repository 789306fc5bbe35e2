/*
 * Rearranges apps and folders outside the first screen, using a grid built from the current model.
 * onPrepare builds the grid, loads the id cache, snapshots the widget pool into a WorkspacePlacer
 * and gets the AppRecommender. onLoad takes each unmarked app off the first screen and does one of
 * four things with it: it frees the app for repositioning, moves a recommended app onto the home
 * page, puts the app into a folder resolved by ProviderItemResolver, or queues it. It then drops
 * folders that are not root folders with items. syncWorkspace places new folders, permutes folder
 * positions to follow the id cache's order and repositions queued apps. Each moved item is added
 * to the result lists, and onBind clears the caches.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.mode.ScreenOrderComparator;
import com.lorritec.launcher.mode.cache.WorkspacePlacer;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.result.SearchResult;
import com.lorritec.launcher.mode.layout3.AppIdCache;
import com.lorritec.launcher.mode.layout3.AppRecommender;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.layout3.ProviderItemResolver;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WorkspaceLoader extends BaseLoader<SearchResult> {

    /**
     * Folder lookups reused by ProviderItemResolver during one run.
     */
    private final SparseArray<FolderInfo> folderCache = new SparseArray<>(16);
    /**
     * Original position of each processed app, keyed by the app. Later steps use it to restore an
     * app or to check whether a new slot equals its old one.
     */
    private final HashMap<AppInfo, ItemInfo> itemInfoMap = new HashMap<>(16);

    private List<FolderInfo> folders;

    /**
     * Shared grid. Every step marks or frees cells in it, so later placements see earlier ones.
     */
    private CellGrid layout;
    private AppIdCache allocator;
    private WorkspacePlacer hiddenFilter;
    private AppRecommender dbHelper;

    public WorkspaceLoader(Context context) {
        super(context);
    }

    @Override
    protected void onPrepare(SearchResult params) {
        final InfoCaches model = params.info;
        folders = model.iconCache.getItems();
        layout = createLayout(model);
        allocator = new AppIdCache(context);
        // The id cache is filled here; tryPlaceItem and the folder sort read from it.
        allocator.loadAll(context);
        hiddenFilter = new WorkspacePlacer();
        // Takes a snapshot of the widget pool before onLoad changes it; onLoad then asks isPlaced
        // about each app.
        hiddenFilter.save(model.widgetPool.getItems());
        dbHelper = AppRecommender.getInstance(context);
    }

    @Override
    protected void onLoad(SearchResult params) {
        final InfoCaches model = params.info;
        final List<AppInfo> appList = params.installedApps;
        final List<ItemInfo> itemList = params.itemList;
        final List<FolderInfo> folderList = params.folders;
        final List<AppInfo> recentList = params.recentApps;

        //1-package
        for (int index = model.widgetPool.size() - 1; index >= 0; index--) {
            AppInfo appInfo = model.widgetPool.getItem(index);
            // A copy is used to try home-page placement, so the original app's fields stay
            // untouched until a slot is found.
            final AppInfo info = new AppInfo(appInfo);

            // Only unmarked apps that are not on the first screen
            if (LauncherIdManager.getScreenIndex(info.screen) != 0 && !info.isMarked()) {
                ItemInfo cloneItemInfo = new ItemInfo(appInfo);
                // Recorded before any change, so the second loop and syncWorkspace can read the
                // app's original position.
                itemInfoMap.put(appInfo, cloneItemInfo);
                boolean binding = false;

                // The app's cells are freed and it is queued in appList, where syncWorkspace finds
                // it a new slot.
                if (hiddenFilter.isPlaced(appInfo)) {
                    layout.markFree(LauncherIdManager.getScreenIndex(appInfo.screen),
                            appInfo.cellX, appInfo.spanX,
                            appInfo.cellY, appInfo.spanY);
                    appList.add(appInfo);
                } else {
                    if (dbHelper.contains(info.packageName)) {
                        // Try the first screen, starting below the top row
                        int[] xy = new int[]{-1, -1};
                        info.screen = LauncherIdManager.getScreenId(0);
                        info.container = -100L;
                        info.cellX = 0;
                        info.cellY = 1;
                        // The copy starts at row 1 of page 0. Only on success are the new cells
                        // marked and the old ones freed, and the original app is moved. The app
                        // stays in the widget pool.
                        boolean packItem = layout.tryPlaceOnHomePage(info, xy);
                        if (packItem) {
                            layout.markOccupied(LauncherIdManager.getScreenIndex(info.screen),
                                    xy[0], info.spanX,
                                    xy[1], info.spanY);
                            layout.markFree(LauncherIdManager.getScreenIndex(appInfo.screen),
                                    appInfo.cellX, appInfo.spanX,
                                    appInfo.cellY, appInfo.spanY);
                            appInfo.screen = info.screen;
                            appInfo.cellX = xy[0];
                            appInfo.cellY = xy[1];
                            itemList.add(appInfo);
                            recentList.add(appInfo);
                            // A moved app skips folder resolution entirely.
                            continue;
                        }

                        // The home page was full. binding makes tryPlaceItem put the app at the
                        // front of any folder it joins, and the copy's position is restored from
                        // the snapshot.
                        binding = true;
                        info.screen = cloneItemInfo.screen;
                        info.container = cloneItemInfo.container;
                        info.cellX = cloneItemInfo.cellX;
                        info.cellY = cloneItemInfo.cellY;
                    }

                    binding = tryPlaceItem(allocator, layout, appInfo, binding,
                            itemList, folderList, appList, recentList);
                    // An app that went into a folder leaves the widget pool. Iterating backwards
                    // keeps removeAt from shifting unvisited entries.
                    if (binding) {
                        model.widgetPool.removeAt(index);
                    }
                }
            }
        }

        //2-folder
        for (int index = folderList.size() - 1; index >= 0; index--) {
            FolderInfo folder = folderList.get(index);
            // Folders failing the check are dropped from folderList and so never get placed by
            // syncWorkspace.
            if (!folder.isRootWithItems()) {
                folderList.remove(index);
                // A folder with a single app gives the app back to the desktop
                if (folder.size() == 1) {
                    final AppInfo appInfo = folder.get(0);
                    // Uses the position snapshot from the first loop to send the folder's only app
                    // back to its old spot.
                    ItemInfo cloneItemInfo = itemInfoMap.get(appInfo);
                    appInfo.screen = cloneItemInfo.screen;
                    appInfo.container = cloneItemInfo.container;
                    appInfo.cellX = cloneItemInfo.cellX;
                    appInfo.cellY = cloneItemInfo.cellY;
                    model.widgetPool.addItem(appInfo);
                    appList.add(appInfo);
                }
            } else {
                // A folder that passes is put first in the icon cache, so the repositioning in
                // syncWorkspace covers it.
                model.iconCache.addItemAt(folder, 0);
            }
        }

        syncWorkspace(params);
    }

    @Override
    protected void onBind(SearchResult params) {
        allocator.clearIds();
        hiddenFilter.clear();
        folderCache.clear();
        itemInfoMap.clear();
    }

    protected void syncWorkspace(SearchResult params) {
        final InfoCaches model = params.info;
        final List<AppInfo> appList = params.installedApps;
        final List<ItemInfo> itemList = params.itemList;
        final List<FolderInfo> folderList = params.folders;
        final List<AppInfo> recentList = params.recentApps;
        final List<FolderInfo> pendingFolders = params.pendingFolders;

        {
            // Place the new folders in free cells
            for (int index = 0, size = folderList.size(); index < size; index++) {
                ItemInfo info = folderList.get(index);
                // itemId -1 marks these folders as new. The folder repositioning below leaves -1
                // folders out of itemList and pendingFolders.
                info.itemId = -1;

                Pair<Long, int[]> xyPair = layout.findSlotOtherPage(info, 1);
                if (null != xyPair) {
                    info.screen = xyPair.first;
                    info.cellX = xyPair.second[0];
                    info.cellY = xyPair.second[1];
                }
                // Cells are marked even when no slot is returned, using whatever position the
                // folder already holds.
                layout.markOccupied(LauncherIdManager.getScreenIndex(info.screen),
                        info.cellX, info.spanX,
                        info.cellY, info.spanY);
            }
        }


        //Repositioning
        {
            // The position snapshots let every folder read another folder's original spot after
            // some positions have been overwritten.
            HashMap<FolderInfo, ItemInfo> folderMapInfo = new HashMap<>(12);
            List<FolderInfo> defaultFolderList = new ArrayList<>(12);
            for (int index = model.iconCache.size() - 1; index >= 0; index--) {
                FolderInfo folder = model.iconCache.getItem(index);
                // Skip marked folders, placeholders and folders in container -101
                if (!folder.isMarked() && !folder.isPlaceholder() && -101L != folder.container) {
                    defaultFolderList.add(folder);
                    folderMapInfo.put(folder, new ItemInfo(folder));
                }
            }
            if (defaultFolderList.size() > 0) {
                // Sort ascending by the allocator's ids
                Collections.sort(defaultFolderList, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareFolders((FolderInfo) lhs, (FolderInfo) rhs);
                    }

                    public int compareFolders(FolderInfo lhs, FolderInfo rhs) {
                        // The ids are read crosswise and the result compared in reverse, which
                        // nets out to ascending order of the lhs and rhs ids.
                        int lhsId = allocator.getIdForItem(rhs);
                        int rhsId = allocator.getIdForItem(lhs);
                        return (rhsId < lhsId) ? -1 : (rhsId == lhsId) ? 0 : 1;
                    }
                });
            }
            List<FolderInfo> folderInfoList1 = new ArrayList<>(defaultFolderList);
            Collections.sort(folderInfoList1, new ScreenOrderComparator());
            // Each folder takes the position of the folder at the same index in screen order
            for (int index = defaultFolderList.size() - 1; index >= 0; index--) {
                FolderInfo info = defaultFolderList.get(index);
                FolderInfo tempInfo = folderInfoList1.get(index);
                if (info != tempInfo) {
                    ItemInfo groundInfo = folderMapInfo.get(tempInfo);
                    info.screen = groundInfo.screen;
                    info.cellX = groundInfo.cellX;
                    info.cellY = groundInfo.cellY;
                    // Only folders with a saved id are reported, and itemList gets each folder
                    // once.
                    if (-1L != info.itemId) {
                        if (!itemList.contains(info)) {
                            itemList.add(info);
                        }
                        pendingFolders.add(info);
                    }
                }
            }
            folderInfoList1.clear();
            defaultFolderList.clear();
            folderMapInfo.clear();
        }

        //Repositioning
        {
            int size = appList.size();
            // Backwards iteration keeps remove(index) from shifting entries not yet visited.
            for (int index = size - 1; index >= 0; index--) {
                AppInfo info = appList.get(index);
                info.cellX = 0;
                info.cellY = 0;

                final ItemInfo groundInfo = itemInfoMap.get(info);

                //Find the free position cell
                Pair<Long, int[]> xyPair = layout.findSlotOtherPage(info, 1);
                if (null != xyPair) {
                    // If the slot found is the app's original spot, the app keeps its place and
                    // leaves appList without being recorded as moved. Otherwise it moves and is
                    // recorded. When no slot is found, the app keeps cell 0,0 and no cells are
                    // marked.
                    if (groundInfo.screen == xyPair.first
                            && groundInfo.cellX == xyPair.second[0]
                            && groundInfo.cellY == xyPair.second[1]) {
                        info.screen = groundInfo.screen;
                        info.cellX = groundInfo.cellX;
                        info.cellY = groundInfo.cellY;
                        appList.remove(index);
                    } else {
                        info.screen = xyPair.first;
                        info.cellX = xyPair.second[0];
                        info.cellY = xyPair.second[1];
                        itemList.add(info);
                        recentList.add(info);
                    }
                    layout.markOccupied(LauncherIdManager.getScreenIndex(info.screen),
                            info.cellX, info.spanX,
                            info.cellY, info.spanY);
                }

            }

        }

    }

    /**
     * Tries to put the app into a folder resolved for it. It returns true when a folder was found,
     * after the app is added to that folder. Otherwise it frees the app's cells, queues the app in
     * appList for syncWorkspace and returns false. In both cases the app's current cells are
     * released.
     */
    private boolean tryPlaceItem(
            AppIdCache allocator,
            CellGrid cellGrid,
            AppInfo info, boolean binding,
            List<ItemInfo> itemList,
            List<FolderInfo> folderList,
            List<AppInfo> appList,
            List<AppInfo> recentList
    ) {

        // During the lookup, category holds the id cache's provider id for the package, and the
        // original value is restored right after.
        final int temp = info.category;
        info.category = allocator.getProviderId(info.packageName);
        final Pair<Boolean, FolderInfo> result = ProviderItemResolver.resolveAppItem(context, info, folders, folderCache);

        info.category = temp;
        boolean flag = null != result;
        if (flag) {
            final boolean addFolder = result.first;
            final FolderInfo folder = result.second;
            flag = null != folder;
            if (flag) {
                cellGrid.markFree(
                        LauncherIdManager.getScreenIndex(info.screen),
                        info.cellX, info.spanX,
                        info.cellY, info.spanY
                );
                // binding puts the app first in the folder; otherwise it is simply added.
                if (binding) {
                    folder.addAt(0, info, 0);
                } else {
                    folder.add(info, 0);
                }
                info.container = folder.itemId;
                itemList.add(info);
                // A folder with itemId -1 has not been saved yet, so its apps are not added to
                // recentList.
                if (-1L != folder.itemId) {
                    recentList.add(info);
                }
                if (addFolder) {
                    // A new folder goes to folderList at cell 0,0 of the desktop, and
                    // syncWorkspace later gives it a real slot. An existing folder is recorded in
                    // itemList instead.
                    if (-1L == folder.itemId) {
                        folder.container = -100L;
                        folder.cellX = 0;
                        folder.cellY = 0;
                        folderList.add(folder);
                    } else {
                        itemList.add(folder);
                    }
                }
            }
        }
        // Covers both a null result and a result with no folder.
        if (!flag) {
            cellGrid.markFree(
                    LauncherIdManager.getScreenIndex(info.screen),
                    info.cellX, info.spanX,
                    info.cellY, info.spanY
            );
            appList.add(info);
        }
        return flag;
    }

}
