/*
 * Builds the launcher workspace in one synchronous pass from the saved layout config and the
 * resolved activities. execute runs prepare, builds the grid, lays out a copy of the app list,
 * places the fixed items and writes every result into InfoCaches, then releases. The sub-placers
 * run in a fixed order: SpecialLayout takes saved items, ItemLayout and DockLayout take hotseat
 * and dock apps, and LayoutPlacer ranks and places what is left. A category broadcast sets
 * finished, and layout waits a bounded time for it before ranking.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.CloudQuery;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.ScreenOrderComparator;
import com.lorritec.launcher.mode.category.CategoryDatabase;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 根据已保存的布局信息和已安装的应用生成桌面布局
 */
public class LayoutBuilder extends AbstractPlacer {
    /**
     * 等待分类结果的时间上限（MS）
     */
    private final long timeoutMillis = 6000L;

    /**
     * Builder 本次开始执行的时间戳（MS）
     */
    private long elapsedMillis = 0L;

    /**
     * 加载应用所需信息
     */
    final GlobalConfig launcherContext;
    /**
     * Target caches that placeFixedItems fills.
     */
    private final InfoCaches host;
    /**
     * The caller's list; release clears it.
     */
    private final List<ResolveInfo> resolveInfos;
    /**
     * Shared with SpecialLayout as its allApps, so both addAppInfos and SpecialLayout append to
     * it.
     */
    private final List<AppInfo> appInfos;

    /**
     * Set in registerCategoryReceiver and reused as the ranking order in layout; empty when no
     * activities resolved.
     */
    private String[] packageNames;

    private SpecialLayout appLayout;
    private ItemLayout itemLayout;
    private DockLayout dockLayout;
    private LayoutPlacer wallpaperLayout;
    private CategoryReceiver receiver;

    /**
     * Written by CategoryReceiver and read by waitForMinimumDelay on the building thread, so it is
     * volatile.
     */
    private volatile boolean finished = false;
    /**
     * Snapshot of finished taken just before ranking; isUpdated returns it.
     */
    private boolean updated = false;

    public LayoutBuilder(Context context, InfoCaches host, List<ResolveInfo> resolveInfos,
                         List<AppInfo> appInfos, GlobalConfig launcherContext) {
        super(context);
        this.resolveInfos = resolveInfos;
        this.host = host;
        this.appInfos = appInfos;

        appLayout = new SpecialLayout(context, appInfos);
        itemLayout = new ItemLayout(context);
        dockLayout = new DockLayout(context);
        wallpaperLayout = new LayoutPlacer(context, itemLayout);

        receiver = new CategoryReceiver(this);

        this.launcherContext = launcherContext;
    }

    /**
     * Returns the distinct package names of resolved activities, leaving out this launcher's own
     * package; empty when the list is null or empty.
     */
    private String[] collectPackageNames(List<ResolveInfo> resolveInfos) {
        int N;
        // The third clause only assigns N; it cannot be true once the isEmpty check has passed.
        if (resolveInfos == null || resolveInfos.isEmpty()
                || (N = resolveInfos.size()) <= 0) {
            return new String[0];
        }
        // The HashSet drops duplicates, so the array order follows set iteration rather than the
        // resolve list.
        Set<String> dups = new HashSet<String>();
        String launcherName = context.getPackageName();
        for (int i = 0; i < N; i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            if (!launcherName
                    .equals(resolveInfo.activityInfo.packageName)) {
                dups.add(resolveInfo.activityInfo.packageName);
            }
        }
        String[] packageNames = new String[dups.size()];
        dups.toArray(packageNames);
        return packageNames;
    }

    private void addAppInfos(List<ResolveInfo> resolveInfos) {
        int N;
        if (resolveInfos == null || resolveInfos.isEmpty()
                || (N = resolveInfos.size()) <= 0) {
            return;
        }

        String launcherName = context.getPackageName();
        for (int i = 0; i < N; i++) {
            ResolveInfo info = resolveInfos.get(i);
            if (!launcherName
                    .equals(info.activityInfo.packageName)) {
                AppInfo tmpInfo = new AppInfo(info, ModeManager.getInstance().getIconCache());

                // An entry is kept if it has a title or an icon; one with neither is dropped.
                if (!TextUtils.isEmpty(tmpInfo.getTitle())
                        || tmpInfo.getIcon() != null) {
                    appInfos.add(tmpInfo);
                }
            }
        }
    }

    private CellGrid buildGridInfo() {
        int screen = LauncherIdManager.getScreenCount();
        // Ensures at least two screens by inserting screen index 1 before the grid is sized from
        // the screen count.
        if (screen < 2) {
            LauncherIdManager.insertScreen(context, 1, false);
        }
        LauncherConfig layoutConfig = ModeManager.getInstance().getAppState().getLauncherConfig();
        int col = (int) layoutConfig.getColumnCount();

        int row = (int) layoutConfig.getRowCount();
        return new CellGrid(col, row,
                LauncherIdManager.getScreenCount());
    }

    private static class CategoryReceiver extends BroadcastReceiver {
        private final LayoutBuilder builder;

        private CategoryReceiver(LayoutBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int taskCode = intent.getIntExtra("tag", -1);
            // Matches the task code 1 that registerCategoryReceiver passes to
            // CloudQuery.submitQuery; other codes and actions are ignored.
            if ("org.interlaken.action.CATEGORY_UPDATED".equals(action)
                    && 1 == taskCode) {
                builder.finished = true;
            }
        }
    }

    private void registerCategoryReceiver() {
        packageNames = collectPackageNames(resolveInfos);

        IntentFilter filter = new IntentFilter("org.interlaken.action.CATEGORY_UPDATED");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(context);
        // The receiver is registered before the query is submitted so that an early reply is not
        // missed, and the start time is taken just before submitting.
        localBroadcastManager.registerReceiver(receiver, filter);

        elapsedMillis = SystemClock.uptimeMillis();
        CloudQuery.submitQuery(context, packageNames,
                launcherContext, 1);
    }

    private void waitForMinimumDelay() {
        long elapsed = elapsedMillis;
        if (!finished) {
            elapsed = SystemClock.uptimeMillis() - elapsed;
            if (elapsed < timeoutMillis) {
                // Sleeps for whatever is left of timeoutMillis, clamped to 1000..6000 ms: after
                // 2500 ms it sleeps 3500, after 5500 ms the 500 left becomes 1000, and at 6000 ms
                // or more it does not sleep. Afterwards elapsedMillis holds the sleep length, 0,
                // or, when finished was already set, the unchanged start time.
                elapsed = Math.abs(elapsed - timeoutMillis);

                if (elapsed < 1000L) {
                    elapsed = 1000L;
                } else if (elapsed > timeoutMillis) {
                    elapsed = timeoutMillis;
                }

                try {
                    Thread.sleep(elapsed);
                } catch (InterruptedException e) { // NO ACTION
                }
            } else {
                elapsed = 0L;
            }
        }
        elapsedMillis = elapsed;
    }

    protected void prepare() {
        // Opens and closes both databases on the background executor; execute does not wait for
        // this task.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CloudCacheDb cacheDb = CloudCacheDb.getInstance(context);
                if (cacheDb.open()) {
                    cacheDb.close();
                }
                CategoryDatabase db = CategoryDatabase.getInstance(context);
                if (db.open()) {
                    db.close();
                }
            }
        });

        registerCategoryReceiver();

        appLayout.loadConfig();
        // Fills the shared appInfos list that SpecialLayout also holds as allApps.
        addAppInfos(resolveInfos);
        itemLayout.init();
        dockLayout.open();
    }

    protected void layout(List<AppInfo> appInfos, CellGrid grid) {
        // appInfos is the copy made by execute; each placer removes the apps it takes, so later
        // placers only see what is left.
        appLayout.layout(appInfos, grid);

        itemLayout.setPositions(appLayout.layoutConfig.hotseatItems);
        itemLayout.layoutItems(appInfos, grid);
        dockLayout.placeApps(appInfos, grid);
        wallpaperLayout.setPackageOrder(packageNames);
        wallpaperLayout.setPinnedApps(dockLayout.getLeftoverApps());
        // The category wait comes after the dock and item placers and before initRanker, and
        // updated records whether the broadcast had arrived by then.
        waitForMinimumDelay();
        updated = finished;
        wallpaperLayout.initRanker();
        wallpaperLayout.placeAllApps(appInfos, grid);
    }

    protected void placeFixedItems(CellGrid grid) {
        /**
         * 此处设置 dock 栏占位
         */
        grid.markOccupied(0, 0, grid.getCols(),
                0, grid.getRows() - 2);
        // The call above reserves every column of rows 0 to rows-3 on page 0 and leaves only the
        // last two rows free: with 5 rows, rows 0..2 are taken and the dock and item placers below
        // work in rows 3 and 4.
        dockLayout.placeGridItems(grid);
        itemLayout.placeItems(grid);
        wallpaperLayout.arrangeAll(grid);
        appLayout.placeFixed(grid);

        // 回填，保存数据到 InfoCaches
        host.textCache.addAll(appLayout.layoutConfig.hotseatItems);
        host.textCache.addAll(itemLayout.pendingItems);

        host.bitmapPool.addAll(appLayout.layoutConfig.customItems);
        host.layoutPool.addAll(appLayout.layoutConfig.widgetItems);

        host.iconCache.addAll(appLayout.layoutConfig.folders);
        host.iconCache.addAll(wallpaperLayout.folders);

        host.widgetPool.addAll(appLayout.appItems);
        host.widgetPool.addAll(itemLayout.appItems);
        host.widgetPool.addAll(appLayout.layoutConfig.desktopItems);
        host.widgetPool.addAll(dockLayout.pendingApps);
        host.widgetPool.addAll(wallpaperLayout.looseApps);

        if (appLayout.firstApp != null) {
            host.widgetPool.addItem(appLayout.firstApp);
        }
        if (appLayout.lastApp != null) {
            host.widgetPool.addItem(appLayout.lastApp);
        }
        host.iconCache.sortItems(new ScreenOrderComparator());
    }

    protected void release() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(context);
        localBroadcastManager.unregisterReceiver(receiver);

        receiver = null;

        wallpaperLayout.clearState();

        dockLayout.close();
        itemLayout.release();
        appLayout.release();

        // help GC
        packageNames = null;
        // Clears the caller's resolveInfos list.
        resolveInfos.clear();
        System.gc();
    }

    public LayoutBuilder execute() {
        prepare();
        CellGrid grid = buildGridInfo();
        // A copy is laid out so the placers' removals do not touch this.appInfos, which
        // SpecialLayout appends to as allApps.
        layout(new ArrayList<AppInfo>(appInfos), grid);
        placeFixedItems(grid);
        release();
        return this;
    }

    /**
     * True only when the category broadcast arrived before ranking started.
     */
    public boolean isUpdated() {
        return updated;
    }
}
