/*
 * Moves apps into folders chosen by ProviderItemResolver, then sweeps the folders list carried by
 * a CategoryResult. onPrepare keeps the icon cache's folder list in a field, and placeApp resolves
 * against that list, while new folders are added to the request's own folders list, which onLoad
 * sweeps afterwards. Results leave through the request's lists: unadded receives apps and folders
 * whose id is not -1, moved receives apps whose folder id is not -1, and removed receives apps
 * left without a folder or promoted out of one.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.result.CategoryResult;
import com.lorritec.launcher.mode.layout3.ProviderItemResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderMergeTask extends BaseLoader<CategoryResult> {
    private final SparseArray<FolderInfo> folderMap;
    private List<FolderInfo> folders;

    public FolderMergeTask(Context context) {
        super(context);
        folderMap = new SparseArray<FolderInfo>(16);
    }

    @Override
    protected void onPrepare(CategoryResult request) {
        folders = request.info.iconCache.getItems();
    }

    @Override
    protected void onLoad(CategoryResult request) {
        InfoCaches items = request.info;
        List<AppInfo> added = request.appList;
        List<ItemInfo> unadded = request.itemList;
        List<FolderInfo> folders = request.folders;
        List<AppInfo> moved = request.recentApps;
        List<AppInfo> removed = request.hiddenApps;
        int count = added.size();

        Map<Long, ItemInfo> prototype = new HashMap<>(count);
        for (int i = count - 1; i >= 0; i--) {
            AppInfo item = added.get(i);
            prototype.put(item.itemId, new ItemInfo(item));
            placeApp(items, item, unadded, folderMap, folders, moved, removed);
        }
        // Walks backwards so that remove(i) does not shift entries not yet visited; folders that
        // pass the check are added to the icon cache with state 0.
        for (int i = folders.size() - 1; i >= 0; i--) {
            FolderInfo folder = folders.get(i);
            if (folder.isRootWithItems()) {
                items.iconCache.addItemAt(folder, 0);
            } else {
                folders.remove(i);
                // A single remaining app takes the folder's place
                if (folder.size() == 1) {
                    AppInfo item = folder.get(0);
                    item.container = -100L;
                    item.screen = folder.screen;
                    item.cellX = folder.cellX;
                    item.cellY = folder.cellY;
                    items.widgetPool.addItem(item);
                    // Undoes the unadded entry that placeApp made for this app, so the app is
                    // reported only in removed.
                    unadded.remove(item);
                    removed.add(item);
                }
            }
        }
    }

    @Override
    protected void onBind(CategoryResult request) {
        // Clears the folder cache and the icon-cache folder list captured in onPrepare.
        folderMap.clear();
        folders.clear();
    }

    private void placeApp(InfoCaches items, AppInfo item,
            List<ItemInfo> unadded, SparseArray<FolderInfo> folderMap,
            List<FolderInfo> folders, List<AppInfo> moved, List<AppInfo> removed) {
        // Resolution uses the icon-cache folders from onPrepare (this.folders), not the folders
        // parameter; a null result leaves the app untouched.
        Pair<Boolean, FolderInfo> params = ProviderItemResolver.resolveAppItem(context, item,
                this.folders, folderMap);
        if (null != params) {
            boolean isnew = params.first;
            FolderInfo folder = params.second;
            if (null != folder) {
                if (isnew) {
                    // A new folder whose id is -1 takes over the app's screen and cell and joins
                    // the request's folders, which onLoad checks later; a new folder with any
                    // other id goes into unadded.
                    if (-1L == folder.itemId) {
                        folder.screen = item.screen;
                        folder.cellX = item.cellX;
                        folder.cellY = item.cellY;
                        folders.add(folder);
                    } else {
                        unadded.add(folder);
                    }
                    FolderDataManager.getInstance().scheduleLoad(folder, true, false);
                }

                if (-1L != folder.itemId) {
                    moved.add(item);
                }

                // Every resolved app ends up inside its folder, listed in unadded and detached
                // from widgetPool.
                item.container = folder.itemId;
                unadded.add(item);
                folder.add(item, 0);
                items.widgetPool.detachItem(item);
            } else {
                removed.add(item);
            }
        }
    }

}
