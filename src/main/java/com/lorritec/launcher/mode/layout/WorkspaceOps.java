/*
 * Static entry points that pack the caller's lists into one loader's request object and run it
 * with load, plus two helpers: one builds a folder name and category from two packages, the other
 * finds a workspace slot for an item. AddAppsTask and FolderMergeTask write their results into the
 * lists passed in, so callers read their own lists afterwards.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;
import android.util.Pair;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.result.AppListResult;
import com.lorritec.launcher.mode.result.CategoryResult;
import com.lorritec.launcher.mode.result.ScanRequest;
import com.lorritec.launcher.mode.result.SearchResult;
import com.lorritec.launcher.mode.layout3.AppIdCache;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceOps {

    public static void runAddApps(Context context, List<AppInfo> infos, InfoCaches caches) {
        DefaultItemLoader addapps = new DefaultItemLoader(context);
        AppListResult result = new AppListResult();
        result.apps = infos;
        result.info = caches;
        addapps.load(result);
    }

    public static void startAddToFolder(Context context, InfoCaches caches, GlobalConfig settings,
                                        String[] priority, List<ItemInfo> source,
                                        List<ItemInfo> folders, List<ItemInfo> added,
                                        List<Long> hues, boolean enableFolder) {
        // A null or empty source returns before any task is created, so the other lists stay
        // unchanged.
        if (null == source || source.size() <= 0) {
            return;
        }
        ScanRequest request = new ScanRequest();
        request.info = caches;
        request.appSettings = settings;
        // The parameter names differ from the request fields: folders becomes addedItems, added
        // becomes removedItems, hues becomes timestamps, and enableFolder becomes includeHidden,
        // which AddAppsTask reads as its folder mode.
        request.keywords = priority;
        request.items = source;
        request.addedItems = folders;
        request.removedItems = added;
        request.timestamps = hues;
        request.includeHidden = enableFolder;
        AddAppsTask task = new AddAppsTask(context);
        task.load(request);
    }

    public static void startMoveItems(Context context, InfoCaches caches,
                                      List<AppInfo> installApps, List<ItemInfo> unadded,
                                      List<FolderInfo> folders, List<AppInfo> added,
                                      List<FolderInfo> newAdded) {
        SearchResult result = new SearchResult();
        result.info = caches;
        result.installedApps = installApps;
        result.itemList = unadded;
        result.folders = folders;
        result.recentApps = added;
        result.pendingFolders = newAdded;
        WorkspaceLoader task = new WorkspaceLoader(context);
        task.load(result);
    }

    public static void startRemoveApps(Context context, InfoCaches caches, List<AppInfo> added,
                                       List<ItemInfo> unadded, List<FolderInfo> folders,
                                       List<AppInfo> moved, List<AppInfo> removed) {
        // There is nothing to merge when added is null or empty.
        if (null == added || added.size() <= 0) {
            return;
        }
        CategoryResult result = new CategoryResult();
        result.info = caches;
        result.appList = added;
        result.itemList = unadded;
        result.folders = folders;
        result.recentApps = moved;
        result.hiddenApps = removed;
        FolderMergeTask task = new FolderMergeTask(context);
        task.load(result);
    }

    public static void removeEmptyFolders(Context context, InfoCaches caches, GlobalConfig settings,
            String[] priority, List<ItemInfo> source, List<ItemInfo> folders) {
        // Scratch lists receive the folders and screen ids that AddAppsTask reports; their
        // contents are discarded at the end.
        List<ItemInfo> added = new ArrayList<>(2);
        List<Long> hues = new ArrayList<>(1);
        // enableFolder is false, so AddAppsTask adds apps with state 0. The sweep below still runs
        // when source was empty and the add step returned early.
        startAddToFolder(context, caches, settings, priority, source, folders, added, hues, false);

        for (int i = folders.size() - 1; i >= 0; i--) {
            // Each entry in folders must be a FolderInfo or the cast fails; the backward walk
            // keeps remove(i) from skipping entries.
            FolderInfo folder = (FolderInfo) folders.get(i);
            if (!folder.isRootWithItems()) {
                // A folder that fails the check also leaves the icon cache here, whereas
                // FolderMergeTask only drops it from its list.
                caches.iconCache.detachItem(folder);
                folders.remove(i);
                // A single remaining app takes the folder's place
                if (folder.size() == 1) {
                    AppInfo item = folder.get(0);
                    item.container = -100L;
                    item.screen = folder.screen;
                    item.cellX = folder.cellX;
                    item.cellY = folder.cellY;
                    caches.widgetPool.addItem(item);
                }
            }
        }
        added.clear();
        hues.clear();
    }

    public static Pair<Integer, String> createFolderName(Context context, String target, String other) {
        AppIdCache index = new AppIdCache(context);
        // Provider entries for both packages are loaded in one call; the target's entry is
        // preferred and the other one is the fallback.
        index.loadForPackages(context, new String[] {target, other});
        FolderInfo info = index.buildItem(target);
        if (null == info) {
            info = index.buildItem(other);
        }
        int category = -8;
        String title;
        // With neither entry, the category stays -8 and the title is whatever getResourceName
        // returns for the default folder name string.
        if (null == info) {
            title = context.getResources().getResourceName(R.string.default_folder_name);
        } else {
            title = info.getTitle().toString();
            category = info.category;
        }
        index.clearIds();
        return new Pair<>(category, title);
    }

    public static void placeOrAllocate(Context context, InfoCaches caches, ItemInfo target,
                                       List<Long> timestamps) {
        // The grid is built fresh from the caches and then discarded, so nothing is marked
        // occupied for the target.
        CellGrid store = BaseLoader.createLayout(caches);
        Pair<Long, int[]> params = store.findSlotAnyPage(target);
        if (null == params) {
            // With no free slot anywhere, a screen is inserted at the current count (that is,
            // appended) and the target goes to its (0, 0). Only that screen's id is added to
            // timestamps, and unlike allocateCell there is no clamp to index 1.
            int index = LauncherIdManager.getScreenCount();
            LauncherIdManager.insertScreen(context, index, true);
            target.screen = LauncherIdManager.getScreenId(index);
            target.cellX = 0;
            target.cellY = 0;
            timestamps.add(target.screen);
        } else {
            target.screen = params.first;
            target.cellX = params.second[0];
            target.cellY = params.second[1];
        }
    }

}
