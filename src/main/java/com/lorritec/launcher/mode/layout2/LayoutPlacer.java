/*
 * Sorts apps into folders or onto the first screen, then lays folders and apps onto a CellGrid in
 * usage order. Callers set the package order and pinned apps, then call initRanker to build the
 * AppIdCache that every sort and folder lookup uses. After that come placeAllApps, then
 * arrangeAll, and finally clearState to reset the shared lists for reuse. placeAllApps fills
 * folders and looseApps. arrangeAll sorts them, puts rejected and pinned apps ahead of the loose
 * ones, and hands everything to placeItem, folders first.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.Context;
import android.util.SparseArray;

import com.lorritec.launcher.mode.layout3.AppIdCache;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayoutPlacer extends AbstractPlacer
{
    /**
     * Folders to lay out: those from the ItemLayout plus newly built ones, minus those that fail
     * isRootWithItems.
     */
    final List<FolderInfo> folders = new ArrayList<FolderInfo>(16);
    final List<AppInfo> looseApps = new ArrayList<AppInfo>(50);
    /**
     * Folders built by folderFor, keyed by provider id, so every app with the same id joins one
     * folder.
     */
    private final SparseArray<FolderInfo> folderById;
    private final ItemLayout itemLayout;
    private List<AppInfo> pinnedApps;
    private String[] packageOrder;
    private AppIdCache ranker;

    public LayoutPlacer(Context aContext, ItemLayout aItemLayout)
    {
        super(aContext);
        itemLayout = aItemLayout;
        folderById = new SparseArray<FolderInfo>(16);
    }

    void setPackageOrder(String[] packageOrder)
    {
        this.packageOrder = packageOrder;
    }

    void setPinnedApps(List<AppInfo> pinnedApps)
    {
        this.pinnedApps = pinnedApps;
    }

    /**
     * Sorts by descending package id, since compare returns -1 when b's id is smaller: ids a=5 and
     * b=2 put a first. ranker must already be built.
     */
    private void sortByUsage(List<AppInfo> apps)
    {
        Collections.sort(apps, new Comparator<AppInfo>()
        {
            @Override
            public int compare(AppInfo a, AppInfo b)
            {
                int first = ranker.getPackageId(b.packageName);
                int second = ranker.getPackageId(a.packageName);
                if (first < second)
                {
                    return -1;
                }
                else if (first == second)
                {
                    return 0;
                }
                return 1;
            }
        });
    }

    private boolean placeInFolder(AppInfo info, AppIdCache aRanker, List<FolderInfo> folderList)
    {
        FolderInfo existing = null;
        int folderId = aRanker.getProviderId(info.packageName);
        // With a negative provider id neither lookup yields a folder, and the app is placed loose.
        if (folderId >= 0)
        {
            existing = itemLayout.getFolder(folderId);
        }
        // An existing layout folder is reset to cell 0,0, so the -1 check below never adds it
        // again; it reaches folders through placeAllApps instead.
        if (existing != null)
        {
            existing.cellX = 0;
            existing.cellY = 0;
        }
        boolean result = false;
        FolderInfo folder = existing != null ? existing : folderFor(aRanker, info.packageName);
        if (folder != null)
        {
            folder.addWithoutNotify(info);
            // folder without a cell yet: put it on the first screen
            if (folder.cellX == -1
                    || folder.cellY == -1)
            {
                folder.container = -100L;
                folder.screen = LauncherIdManager.getScreenId(0);
                folder.cellX = 0;
                folder.cellY = 0;
                // Once the cell is set to 0,0, only the first app of a new folder adds that folder
                // to the list.
                folderList.add(folder);
            }
            result = true;
        }
        return result;
    }

    /**
     * 放置应用
     */
    private void placeApp(AppInfo info)
    {
        // Apps that fit no folder go to the first screen, under the same container value that new
        // folders get, and wait in looseApps.
        if (!placeInFolder(info, ranker, folders))
        {
            info.screen = LauncherIdManager.getScreenId(0);
            info.container = -100L;
            looseApps.add(info);
        }
    }

    private void placeAll(CellGrid grid, List<? extends ItemInfo> infos)
    {
        for (int i = 0, len = infos.size(); i < len; i++)
        {
            placeItem(grid, infos.get(i));
        }
    }

    private FolderInfo folderFor(AppIdCache aRanker, String packageName)
    {
        FolderInfo folder = null;
        int id = aRanker.getProviderId(packageName);
        if (id >= 0)
        {
            folder = folderById.get(id);
            if (folder == null)
            {
                folder = aRanker.buildItem(packageName);
                folderById.put(id, folder);
            }
        }
        return folder;
    }


    /**
     * Must run after setPackageOrder and before any sort or placement, since those read ranker.
     */
    protected void initRanker()
    {
        ranker = new AppIdCache(context);
        ranker.loadForPackages(context, packageOrder);
    }

    protected void placeAllApps(List<AppInfo> apps, CellGrid grid)
    {
        // Both lists are sorted by descending package id and then walked from the end, so apps are
        // handled in ascending id order. The pinned loop removes each app as it goes, leaving
        // pinnedApps empty.
        sortByUsage(pinnedApps);
        sortByUsage(apps);
        folders.addAll(itemLayout.folderList);
        for (int i = pinnedApps.size() - 1; i >= 0; i--)
        {
            AppInfo info = pinnedApps.remove(i);
            placeApp(info);
        }

        // 放置普通应用
        for (int i = apps.size() - 1; i >= 0; i--)
        {
            AppInfo info = apps.get(i);
            placeApp(info);
        }

        // Folders that fail isRootWithItems are dropped. Only one holding exactly one app returns
        // that app to looseApps on the first screen.
        for (int i = folders.size() - 1; i >= 0; i--)
        {
            FolderInfo folder = folders.get(i);
            if (!folder.isRootWithItems())
            {
                folders.remove(i);
                if (folder.size() == 1)
                {
                    AppInfo info = folder.get(0);
                    info.container = -100L;
                    info.screen = LauncherIdManager.getScreenId(0);
                    looseApps.add(info);
                }
            }
        }
    }

    /**
     * 放置所有item
     */
    protected void arrangeAll(CellGrid grid)
    {
        // Folders end in ascending getIdForItem order, loose apps in descending package id, and
        // rejected apps in ascending package id. For example, folder ids 3 and 7 keep 3 first.
        if (folders.size() > 0)
        {
            Collections.sort(folders, new Comparator<FolderInfo>()
            {
                @Override
                public int compare(FolderInfo a, FolderInfo b)
                {
                    int first = ranker.getIdForItem(b);
                    int second = ranker.getIdForItem(a);
                    if (second < first)
                    {
                        return -1;
                    }
                    else if (second == first)
                    {
                        return 0;
                    }
                    return 1;
                }
            });
        }
        if (looseApps.size() > 0)
        {
            Collections.sort(looseApps, new Comparator<AppInfo>()
            {
                @Override
                public int compare(AppInfo a, AppInfo b)
                {
                    int first = ranker.getPackageId(b.packageName);
                    int second = ranker.getPackageId(a.packageName);

                    if (first < second)
                    {
                        return -1;
                    }
                    else if (first == second)
                    {
                        return 0;
                    }
                    return 1;
                }
            });
        }
        if (itemLayout.rejectedApps.size() > 0)
        {
            Collections.sort(itemLayout.rejectedApps, new Comparator<AppInfo>()
            {
                @Override
                public int compare(AppInfo a, AppInfo b)
                {
                    int first = ranker.getPackageId(b.packageName);
                    int second = ranker.getPackageId(a.packageName);

                    if (second < first)
                    {
                        return -1;
                    }
                    else if (second == first)
                    {
                        return 0;
                    }
                    return 1;
                }
            });
        }
        // Prepending pinned apps and then rejected apps makes the final order rejected, pinned,
        // loose. Folders are placed before all of them, so they take the earliest free cells.
        looseApps.addAll(0, pinnedApps);
        looseApps.addAll(0, itemLayout.rejectedApps);

        placeAll(grid, folders);
        placeAll(grid, looseApps);
    }

    /**
     * Requires initRanker to have run, since ranker is dereferenced. It clears every list and
     * cache so the placer can run again.
     */
    protected void clearState()
    {
        folderById.clear();
        ranker.clearIds();
        ranker = null;
        if (pinnedApps != null)
        {
            pinnedApps.clear();
            pinnedApps = null;
        }
        folders.clear();
        looseApps.clear();
        packageOrder = null;
    }
}
