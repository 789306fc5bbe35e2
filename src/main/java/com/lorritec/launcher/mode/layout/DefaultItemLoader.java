/*
 * Adds a fixed set of default items to the launcher once each, guarded by boolean prefs that read
 * true until cleared. These items are a clock gadget, tool apps, shortcuts and a tool folder.
 * onPrepare looks up each enabled item and queues it as a PendingItem. onLoad walks the queue in
 * order against a fresh occupancy grid, and each item is handled in one of three ways: the clock
 * takes a fixed spot, the tool folder is placed and bound, and any other item either goes into a
 * resolved folder or is placed on the desktop. Each item's pref is then set false, and everything
 * placed is passed to FavoritesDbHelper in one call. onBind clears the per-run state so the
 * instance can load again.
 */
package com.lorritec.launcher.mode.layout;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.lorritec.launcher.R;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.mode.result.AppListResult;
import com.lorritec.launcher.mode.layout2.FolderLayout;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.layout3.GadgetLookup;
import com.lorritec.launcher.mode.layout3.ProviderItemResolver;
import com.lorritec.launcher.mode.layout3.QuickSwitchLookup;
import com.lorritec.launcher.mode.layout3.TrinketLookup;
import com.lorritec.launcher.mode.list.FolderInfoListener;
import com.lorritec.launcher.mode.list.ItemModel;
import com.lorritec.launcher.mode.ScreenOrderComparator;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultItemLoader extends BaseLoader<AppListResult> {

    /**
     * Items queued by onPrepare, in the order they were found. onLoad depends on this order,
     * because the tool folder must be handled before the flow and app-manager items that target
     * it.
     */
    private final List<PendingItem> pendingItems = new ArrayList<>(10);
    /**
     * Folder lookups reused by ProviderItemResolver within one run; cleared in onBind.
     */
    private final SparseArray<FolderInfo> folderCache = new SparseArray<>(2);

    /**
     * Folder list from the model's icon cache, refreshed before each non-folder item is resolved.
     */
    private List<FolderInfo> folders;

    /**
     * Sets all eight flags false. Every flag that onPrepare reads is among them, so the next
     * onPrepare queues none of the default items.
     */
    public static void resetDefaultFlags(Context context) {
        DefaultPrefs.putBoolean(context, "sp_key_add_gadget", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_feedback", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_share_story", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_tool_folder", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_battery", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_tool_flow", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_tool_appmanager", false);
        DefaultPrefs.putBoolean(context, "sp_shortcut_refeedback", false);
    }

    /**
     * One queued default item. key is the pref flag it clears, and onLoad compares it with the
     * clock and tool-folder keys to pick a branch. With itemType 1 the item first tries the home
     * page; with 2 it goes after the last item on the last screen; with 0 or less it is never put
     * on the desktop.
     */
    private static class PendingItem {

        private final String key;
        private final int itemType;
        private final ItemInfo info;

        /**
         * -8 means no target folder. Any other value is passed to ProviderItemResolver as the
         * provider to look up.
         */
        private int container = -8;

        private PendingItem(String key, int itemType, ItemInfo info) {
            this.itemType = itemType;
            this.key = key;
            this.info = info;
        }

    }

    public DefaultItemLoader(Context context) {
        super(context);
    }

    @Override
    protected void onPrepare(AppListResult params) {
        // Captured so the onBind call to folders.clear() has a list even when onLoad returns
        // early.
        folders = params.info.iconCache.getItems();

        // clock and clear
        if (DefaultPrefs.getBoolean(context, "sp_key_add_gadget", true)) {

            final DigitalClockInfo clockInfo = GadgetLookup.findGadgetByName(context, "clock_gadget");
            if (null != clockInfo) {
                pendingItems.add(new PendingItem("clock_gadget",
                        2,
                        clockInfo
                ));
            }
            final AppInfo toolInfo = TrinketLookup.findTrinketApp(context, "clear_task_trinket");
            if (null != toolInfo) {
                // This item uses the pref key rather than "clock_gadget", so onLoad handles it in
                // the general branch, which also sets sp_key_add_gadget false.
                pendingItems.add(new PendingItem("sp_key_add_gadget",
                        1,
                        toolInfo
                ));
            }
        }

        // Any matching app turns the feedback shortcut off
        boolean foundInItemList = false;
        for (int index = params.apps.size() - 1; index >= 0; index--) {
            AppInfo appInfo = params.apps.get(index);
            if (appInfo.isApplication()) {
                DefaultPrefs.putBoolean(context, "sp_shortcut_refeedback", false);
                foundInItemList = true;
            }
        }
        // The shortcut is looked up only when no listed app matched and the refeedback flag is
        // still true.
        boolean checking = !foundInItemList;
        if (checking) {
            checking = DefaultPrefs.getBoolean(context, "sp_shortcut_refeedback", true);
        }
        if (checking) {
            final AppInfo shortcutInfo = QuickSwitchLookup.findQuickSwitchApp(context, "feedback");
            if (null != shortcutInfo) {
                pendingItems.add(new PendingItem("sp_shortcut_refeedback",
                        2,
                        shortcutInfo
                ));
            }
        }

        // share story
        if (DefaultPrefs.getBoolean(context, "sp_shortcut_share_story", true)) {
            final AppInfo shortcutInfo = QuickSwitchLookup.findQuickSwitchApp(context, "sharestory");
            if (null != shortcutInfo) {
                pendingItems.add(new PendingItem("sp_shortcut_share_story",
                        2,
                        shortcutInfo
                ));
            }
        }

        // tool
        if (DefaultPrefs.getBoolean(context, "sp_shortcut_tool_folder", true)) {
            // A new folder with category -9, the same value later set as the container of the flow
            // and app-manager items.
            FolderInfo folderInfo = new FolderInfo();
            folderInfo.category = -9;
            folderInfo.setTitle(context.getResources().getResourceName(R.string.jwan_tools));

            pendingItems.add(new PendingItem("sp_shortcut_tool_folder",
                    1,
                    folderInfo
            ));
        }

        // battery
        if (DefaultPrefs.getBoolean(context, "sp_shortcut_battery", true)) {
            final AppInfo appInfo = TrinketLookup.findTrinketApp(context, "jwan_battery_trinket");
            if (null != appInfo) {
                pendingItems.add(new PendingItem("sp_shortcut_battery",
                        1,
                        appInfo
                ));
            }
        }

        // flow tool
        if (DefaultPrefs.getBoolean(context, "sp_shortcut_tool_flow", true)) {
            final AppInfo shortcutInfo = QuickSwitchLookup.findQuickSwitchApp(context, "jwan_tools_flow");
            if (null != shortcutInfo) {
                final PendingItem item = new PendingItem("sp_shortcut_tool_flow",
                        1,
                        shortcutInfo
                );
                // -9 makes onLoad try to resolve a folder for this item before it falls back to a
                // desktop cell.
                item.container = -9;
                pendingItems.add(item);
            }
        }

        // app manage
        if (DefaultPrefs.getBoolean(context, "sp_shortcut_tool_appmanager", true)) {
            final AppInfo shortcutInfo = QuickSwitchLookup.findQuickSwitchApp(context, "jwan_tools_appmanager");
            if (null != shortcutInfo) {
                final PendingItem item = new PendingItem("sp_shortcut_tool_appmanager",
                        1,
                        shortcutInfo
                );
                item.container = -9;
                pendingItems.add(item);
            }
        }


    }

    @Override
    protected void onLoad(AppListResult params) {
        // Nothing queued means nothing to place or save, so the grid is not built.
        final int size = pendingItems.size();
        if (size < 1) {
            return;
        }
        final List<AppInfo> items = params.apps;
        final InfoCaches model = params.info;
        final List<ItemInfo> addedList = new ArrayList<>(size);
        // Built from the current model, so existing desktop items block their cells before any
        // default item is placed.
        final CellGrid cellGrid = createLayout(model);
        boolean containsTool = false;
        for (int index = 0; index < size; index++) {
            final PendingItem pendingItem = pendingItems.get(index);
            ItemInfo info = pendingItem.info;
            // Each item starts as a desktop item. Only a folder match in the general branch
            // changes this to the folder's id.
            info.container = -100L;
            // clock gadget task
            if (pendingItem.key.equals("clock_gadget")) {
                // The clock takes the top row of page 0 at a span of 4 by 1. These cells are not
                // checked for existing items before they are marked.
                info.cellX = 0;
                info.cellY = 0;
                info.spanX = 4;
                info.spanY = 1;
                info.screen = LauncherIdManager.getScreenId(0);
                cellGrid.markOccupied(0, info.cellX, info.spanX, info.cellY, info.spanY);
                model.bitmapPool.addItem((DigitalClockInfo) info);
                addedList.add(info);
                DefaultPrefs.putBoolean(context, "sp_key_add_gadget", false);
                // folder task
            } else if (pendingItem.key.equals("sp_shortcut_tool_folder")) {
                FolderInfo folderInfo = (FolderInfo) info;
                // true makes placeOnGrid try the home page first.
                boolean isAdd = placeOnGrid(model, folderInfo, cellGrid, true);
                if (isAdd) {
                    FolderLayout folderLayout = new FolderLayout(context, folderInfo);
                    // The folder is recorded, and containsTool set, only when bindFolders reports
                    // success; later items use containsTool to accept a placeholder folder.
                    if (folderLayout.bindFolders(items, model, cellGrid)) {
                        containsTool = true;
                        addedList.add(folderInfo);
                    }
                }
                // Cleared even when placement or binding failed, so the folder is attempted only
                // once.
                DefaultPrefs.putBoolean(context, pendingItem.key, false);
                // other task
            } else {
                // Reload the folder list
                folders.clear();
                // Re-read each time, since earlier iterations may have added folders to the icon
                // cache.
                folders = model.iconCache.getItems();
                // Check whether there are installed folders
                boolean cannotFound = true;
                if (pendingItem.container != -8) {
                    final Pair<Boolean, FolderInfo> pair = ProviderItemResolver.resolveProviderCached(context, pendingItem.container, folders, folderCache);
                    if (null != pair) {
                        final FolderInfo folder = pair.second;
                        // A folder with a saved id is always accepted. One with itemId -1 is
                        // accepted only if it is a placeholder and the tool folder was bound
                        // earlier in this run. The app then joins the folder without a
                        // notification and is added to both the saved list and the app list.
                        if (folder.itemId != -1L || (containsTool && folder.isPlaceholder())) {
                            info.container = folder.itemId;
                            folder.addWithoutNotify((AppInfo) info);
                            addedList.add((AppInfo) info);
                            items.add((AppInfo) info);
                            cannotFound = false;
                        }
                    }
                }
                // If not found, place it on the desktop
                if (cannotFound && pendingItem.itemType > 0) {
                    boolean isAdd = placeOnGrid(model, info, cellGrid, 1 == pendingItem.itemType);
                    if (isAdd) {
                        // The pool is chosen by the info's own itemType, not the pending one: 0 to
                        // widgetPool as an app, 1 to iconCache, 3 to layoutPool, 4 to bitmapPool.
                        // Other values are still saved, but they join no pool.
                        switch (info.itemType) {
                            case 0:
                                model.widgetPool.addItem((AppInfo) info);
                                items.add((AppInfo) info);
                                break;
                            case 1:
                                model.iconCache.addItem((FolderInfo) info);
                                break;
                            case 3:
                                model.layoutPool.addItem((WidgetInfo) info);
                                break;
                            case 4:
                                model.bitmapPool.addItem((DigitalClockInfo) info);
                                break;
                            default:
                                break;
                        }
                        addedList.add(info);
                    }
                }
                // Cleared whether or not the item was placed, so each default is attempted once.
                DefaultPrefs.putBoolean(context, pendingItem.key, false);
            }
        }
        if (addedList.size() > 0) {
            // Only items that actually got a position or a folder are saved.
            FavoritesDbHelper.updateItems(context, addedList);
        }
        addedList.clear();
    }

    @Override
    protected void onBind(AppListResult params) {
        // Releases per-run state. folders was set in onPrepare, so it is non-null here even when
        // onLoad returned early.
        pendingItems.clear();
        folders.clear();
        folderCache.clear();
    }

    /**
     * Appends every item in the pool whose screen id matches the given page index, whatever its
     * container. A null or empty pool, or a null list, adds nothing.
     */
    private <T extends ItemInfo, L extends FolderInfoListener<T>> void collectItemsOnScreen(
            ItemModel<T, L> DO,
            List<ItemInfo> list, int screenIndex
    ) {
        if (null != DO && DO.size() > 0 && null != list) {
            final long screenId = LauncherIdManager.getScreenId(screenIndex);
            T info;
            for (int index = DO.size() - 1; index >= 0; index--) {
                info = DO.getItem(index);
                if (screenId == info.screen) {
                    list.add(info);
                }
            }
        }
    }

    /**
     * Picks a cell for info and marks it in the grid. It returns true only if the final position
     * lies on a valid screen, has non-negative cells and passes the grid bounds check. A null info
     * returns false.
     */
    private boolean placeOnGrid(InfoCaches model, ItemInfo info, CellGrid grid, boolean prior) {
        boolean placed;
        if (null == info) {
            placed = false;
        } else {
            int[] xyArray = new int[]{-1, -1};
            // The home page is tried only when prior is true; xyArray receives the cell found.
            placed = prior && grid.tryPlaceOnHomePage(info, xyArray);
            if (placed) {
                info.screen = LauncherIdManager.getScreenId(0);
                info.cellX = xyArray[0];
                info.cellY = xyArray[1];
            } else {
                int page = grid.getPages() - 1;
                // With prior set and only one page, a new screen is inserted at index 1 and the
                // item starts at its origin.
                if (prior && page < 1) {
                    LauncherIdManager.insertScreen(context, 1, true);
                    grid.addPage();
                    info.screen = LauncherIdManager.getScreenId(1);
                    info.cellX = 0;
                    info.cellY = 0;
                } else {
                    List<ItemInfo> list = new ArrayList<>();
                    // Get all items on the last screen, and analyze them
                    page = grid.getPages();
                    collectItemsOnScreen(model.widgetPool, list, page - 1);
                    collectItemsOnScreen(model.iconCache, list, page - 1);
                    collectItemsOnScreen(model.layoutPool, list, page - 1);
                    collectItemsOnScreen(model.bitmapPool, list, page - 1);
                    Collections.sort(list, new ScreenOrderComparator());
                    int count = list.size();
                    if (count > 0) {
                        // Place after the last item of the last screen
                        ItemInfo lastItem = list.get(count - 1);
                        int left = lastItem.cellX + lastItem.spanX;
                        int top = lastItem.cellY + lastItem.spanY;
                        if (left < grid.getCols()) {
                            page = page - 1;
                            info.screen = LauncherIdManager.getScreenId(page);
                            info.cellX = left;
                            info.cellY = lastItem.cellY;
                        } else {
                            info.cellX = 0;
                            if (top < grid.getRows()) {
                                page = page - 1;
                                info.screen = LauncherIdManager.getScreenId(page);
                                info.cellY = top;
                            } else {
                                // The last screen is full to its bottom row, so a new screen is
                                // inserted at index page (the current count) and the item starts
                                // at its origin.
                                LauncherIdManager.insertScreen(context, page, true);
                                grid.addPage();
                                info.screen = LauncherIdManager.getScreenId(page);
                                info.cellX = 0;
                                info.cellY = 0;
                            }
                        }
                    } else {
                        // An empty last screen takes the item at its origin.
                        page = page - 1;
                        info.screen = LauncherIdManager.getScreenId(page);
                        info.cellX = 0;
                        info.cellY = 0;
                    }
                }
            }
            // The rightward and next-row positions are not checked against other occupied cells
            // here. The check covers only ids, signs and grid bounds.
            placed = info.screen >= 0
                    && info.cellX >= 0 && info.cellY >= 0
                    && !grid.exceedsBounds(info);
            if (placed) {
                grid.markOccupied(LauncherIdManager.getScreenIndex(info.screen),
                        info.cellX, info.spanX,
                        info.cellY, info.spanY
                );
            }
        }
        return placed;
    }

}
