package com.lorritec.launcher.mode.layout3;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹解析器。
 *
 * <p>根据应用的分类序号查找或创建对应的桌面文件夹。</p>
 */
public class ProviderItemResolver {

    /**
     * 按文件夹 ID 查找文件夹
     *
     * @param dbItems 文件夹列表
     * @param itemId  文件夹 ID，负数表示不查找
     * @return 找到的文件夹，未找到返回 null
     */
    public static FolderInfo findById(List<? extends ItemInfo> dbItems, long itemId) {
        // Every element is cast to FolderInfo, so the list must hold only folders, or a
        // ClassCastException follows.
        if (itemId >= 0) {
            FolderInfo item;
            final int size = dbItems.size() - 1;
            // Scans from the end, so when two items share an ID the last one wins.
            for (int idx = size; idx >= 0; --idx) {
                item = (FolderInfo) dbItems.get(idx);
                if (itemId == item.itemId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 筛选指定分类序号的所有文件夹
     *
     * @param screen  分类序号
     * @param dbItems 文件夹列表
     * @return 该分类的文件夹列表
     */
    public static List<FolderInfo> filterByScreen(int screen, List<FolderInfo> dbItems) {
        // The result is in reverse list order because of the backward scan.
        final List<FolderInfo> items = new ArrayList<FolderInfo>(2);
        final int size = dbItems.size() - 1;
        for (int idx = size; idx >= 0; --idx) {
            FolderInfo item = dbItems.get(idx);
            if (screen == item.category) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns true together with a new, unsaved folder only when no candidate exists. Otherwise it
     * returns an existing folder, preferring one whose resolved title matches the provider name,
     * and falls back to the first candidate.
     */
    private static Pair<Boolean, FolderInfo> pickItemForProvider(
            Context context, int id, List<FolderInfo> candidates) {
        boolean isNew = false;
        FolderInfo folder = null;
        final String authority = context.getPackageName() + ":provider/" + id;
        final int size = candidates.size();
        if (1 == size) {
            folder = candidates.get(0);
        } else if (size > 1) {
            // 优先选取标题与 provider 名称一致的文件夹
            for (int idx = 0; idx < size; ++idx) {
                folder = candidates.get(idx);
                if (DeviceUtils.resolveText(context, (CharSequence) (context.getPackageName() + ":provider/" + id))
                        .equals(folder.resolveTitle(context))) {
                    break;
                }
                folder = null;
            }
            if (null == folder) {
                folder = candidates.get(0);
            }
        } else {
            // The new folder uses container -100 and the same title format as
            // AppIdCache.buildItem.
            folder = new FolderInfo();
            folder.container = -100L;
            folder.setTitle(authority);
            folder.category = id;
            isNew = true;
        }
        return new Pair<Boolean, FolderInfo>(isNew, folder);
    }

    public static Pair<Boolean, FolderInfo> resolveProvider(
            Context context, int id, List<FolderInfo> dbItems) {
        final List<FolderInfo> candidates = filterByScreen(id, dbItems);
        return pickItemForProvider(context, id, candidates);
    }

    /**
     * Looks up the folder of the given category in the cache; if it is not cached yet,
     * finds it in the list or creates it and puts it into the cache.
     *
     * @param context Context
     * @param id      The requested category index
     * @param dbItems The folder list to search in
     * @param itemSet The folders already cached, keyed by category index
     * @return true with the folder when it was not cached before
     */
    public static Pair<Boolean, FolderInfo> resolveProviderCached(
            Context context, int id, List<FolderInfo> dbItems,
            SparseArray<FolderInfo> itemSet) {
        FolderInfo folder = itemSet.get(id);
        boolean isNew = (null == folder);
        if (isNew) {
            Pair<Boolean, FolderInfo> result = resolveProvider(context, id, dbItems);
            folder = result.second;
        }
        if (isNew) {
            // The folder is stored under its own category, which equals id because candidates are
            // filtered by that category or the new folder is created with it.
            itemSet.put(folder.category, folder);
        }
        return new Pair<Boolean, FolderInfo>(isNew, folder);
    }

    /**
     * 解析单个应用的文件夹归属
     *
     * @param context      Context
     * @param app          应用信息
     * @param dbItems      文件夹列表
     * @param screensCache 文件夹缓存
     * @return 应用归属的文件夹(可能是新建的)，无法确定时返回 null
     */
    public static Pair<Boolean, FolderInfo> resolveAppItem(
            Context context, AppInfo app, List<FolderInfo> dbItems,
            SparseArray<FolderInfo> screensCache) {
        Pair<Boolean, FolderInfo> result = null;
        // The value returned by getEntryTime is used as a folder item ID, and a negative value
        // skips the lookup.
        final FolderInfo folder = ProviderItemResolver.findById(dbItems, FolderDataManager.getInstance().getEntryTime(app.packageName));
        if (null != folder) {
            // Here isNew means the folder was not yet cached, not that it was newly created.
            boolean isNew = (null == screensCache.get(folder.category));
            if (isNew) {
                screensCache.put(folder.category, folder);
            }
            result = new Pair<Boolean, FolderInfo>(isNew, folder);
        } else {
            // A negative category means the folder cannot be found, and the result is null.
            if (app.category >= 0) {
                result = resolveProviderCached(context, app.category, dbItems, screensCache);
            }
        }
        return result;
    }

}
