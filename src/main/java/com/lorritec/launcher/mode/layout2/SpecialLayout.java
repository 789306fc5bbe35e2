package com.lorritec.launcher.mode.layout2;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.BitmapItemInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.LayoutConfig;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.layout3.WorkspaceLoader;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SpecialLayout extends AbstractPlacer {

    private FolderLayout folderLayout = null;

    private HashMap<ComponentName, AppInfo> componentApps;

    LayoutConfig layoutConfig;

    List<AppInfo> appItems;

    private final List<AppInfo> allApps;

    AppInfo firstApp;
    AppInfo lastApp;

    public SpecialLayout(Context context, List<AppInfo> appInfos) {
        super(context);
        this.allApps = appInfos;
    }

    /**
     * Returns true when the grid accepts the item, but marks cells only when it fits at the exact
     * saved cell; an item that would be moved elsewhere is reported as placed without taking
     * cells.
     */
    private boolean placeItem2(CellGrid grid, ItemInfo info) {
        boolean result = false;

        if (!grid.exceedsBounds(info)) {
            int[] cellXY = {-1, -1};
            result = grid.tryPlace(info, cellXY);
            if (result && (info.cellX == cellXY[0])
                    && (info.cellY == cellXY[1])) {
                grid.markOccupied(
                        LauncherIdManager.getScreenIndex(info.screen),
                        info.cellX, info.spanX, info.cellY, info.spanY
                );
            }
        }
        return result;
    }

    private <T extends ItemInfo> void removeUnplaced(CellGrid grid, List<T> list) {
        if (null != list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                T t = list.get(i);
                if (!placeItem2(grid, t)) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Folders that do not fit are dropped along with their apps' saved entries, so those apps are
     * laid out like new. Only the first placeholder folder gets a FolderLayout.
     */
    private void placeFolders(List<AppInfo> appInfos, CellGrid grid) {
        if (null != layoutConfig.folders) {
            for (int i = layoutConfig.folders.size() - 1; i >= 0; i--) {
                FolderInfo info = layoutConfig.folders.get(i);
                if (!placeItem2(grid, info)) {
                    for (int j = info.size() - 1; j >= 0; j--) {
                        AppInfo tmpInfo = info.get(j);
                        componentApps.remove(tmpInfo.componentName);
                    }
                    layoutConfig.folders.remove(i);
                } else if (info.isPlaceholder()) {
                    if (null == folderLayout) {
                        folderLayout = new FolderLayout(context,
                                layoutConfig.folders, info);
                        folderLayout.prepareFolders();
                        folderLayout.attachApps(appInfos, grid);
                    }
                }
            }
        }
    }

    /**
     * First pass: hidden and tool entries leave the map. Only desktop entries that fit go into
     * appItems; the application and live-folder entries are kept for placeFixed. Second pass:
     * installed apps with a saved entry take its position, icon, title, intent and flags, and are
     * removed from appInfos.
     */
    private void collectApps(List<AppInfo> appInfos, CellGrid grid) {
        for (Iterator<Map.Entry<ComponentName, AppInfo>> iterator =
             componentApps.entrySet().iterator(); iterator.hasNext(); ) {
            AppInfo info = iterator.next().getValue();
            if (info.isHidden() || info.isToolItem()) {
                iterator.remove();
                if (info.isApplication()) {
                    firstApp = info;
                    allApps.add(info);
                } else if (info.isLiveFolder()) {
                    lastApp = info;
                    allApps.add(info);
                } else if (-100L == info.container) {
                    if (placeItem2(grid, info)) {
                        appItems.add(info);
                        allApps.add(info);
                    }
                } else if (info.container == -101L) {
                    allApps.add(info);
                } else {
                    allApps.add(info);
                }
            }
        }

        // Stops early once every saved entry is matched.
        for (int i = appInfos.size() - 1; i >= 0 && componentApps.size() > 0; i--) {
            AppInfo tmpInfo = appInfos.get(i);
            if (componentApps.containsKey(tmpInfo.componentName)) {
                AppInfo info = componentApps.get(tmpInfo.componentName);
                final boolean storeLoc, result;
                storeLoc = info.container == -100L;
                if (storeLoc) {
                    result = placeItem2(grid, info);
                    if (result) {
                        appItems.add(tmpInfo);
                    }
                } else {
                    result = true;
                }
                if (result) {
                    tmpInfo.copyFrom(info);
                    if (null != info.getIcon()) {
                        ((BitmapItemInfo) tmpInfo).setIcon(info.getIcon());
                    }
                    if (!TextUtils.isEmpty(info.getTitle())) {
                        tmpInfo.setTitle(info.getTitle());
                    }
                    if (info.intent != null) {
                        tmpInfo.intent = info.intent;
                    }
                    tmpInfo.flags |= info.flags;
                    tmpInfo.setupIntent(info.componentName);
                    appInfos.remove(i);
                    componentApps.remove(tmpInfo.componentName);
                }
            }
        }
    }

    /**
     * 加载布局配置文件宫格配置信息
     */
    protected void loadConfig() {
        layoutConfig = new WorkspaceLoader(context).load();
        appItems = new ArrayList<AppInfo>(layoutConfig.allItems.size());
        componentApps = layoutConfig.componentMap;
    }


    /**
     * Fixed item lists go first so their cells are taken before folders and apps are placed.
     */
    protected void layout(List<AppInfo> appInfos, final CellGrid grid) {
        removeUnplaced(grid, layoutConfig.customItems);
        removeUnplaced(grid, layoutConfig.widgetItems);
        removeUnplaced(grid, layoutConfig.desktopItems);
        placeFolders(appInfos, grid);
        collectApps(appInfos, grid);
    }

    protected void placeFixed(final CellGrid grid) {
        if (null != folderLayout) {
            folderLayout.placeFixed(grid);
        }
        if (null != firstApp) {
            placeItem2(grid, firstApp);
        }
        if (null != lastApp) {
            placeItem2(grid, lastApp);
        }
    }

    protected void release() {
        if (null != folderLayout) {
            folderLayout.reset();
            folderLayout = null;
        }

        layoutConfig.clear();
        appItems.clear();
        firstApp = null;
        lastApp = null;
        componentApps = null;
    }
}
