/*
 * Takes categorised, unplaced apps off their places in stages tracked by PushState. schedulePush
 * leads, 10 seconds later, to ScanRunnable matching the stored category list against the widget
 * pool into pendingApps; onPushRequest then starts PushFilterRunnable, which pins eligible apps
 * into waitingApps and dispatches a notification. onWaitDone runs the removal on the push handler,
 * tells listeners and saves; resetIdle instead unpins the waiting apps and records their usage. A
 * ReentrantLock guards both app collections across threads, and a stored preference value decides
 * when package names go to CloudQuery.
 */
package com.lorritec.launcher.mode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.CloudQuery;
import com.lorritec.launcher.cloud.model.RankedApp;
import com.lorritec.launcher.notification.NotificationHelper;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.mode.category.CategoryManager;
import com.lorritec.launcher.mode.cache.UsageRecorder;
import com.lorritec.launcher.mode.cache.WorkspacePlacer;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout.WorkspaceOps;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import com.lorritec.launcher.util.DeviceUtils;

public class ScatterCloudPusher {
    private static final String TAG = ScatterCloudPusher.class.getSimpleName();

    private Context context = null;
    private PushHandler pushHandler = null;
    private final ScanRunnable scanTask;
    private final PushFilterRunnable checkTask;
    private Handler mainHandler = null;
    /**
     * Apps matched by the scan; PushFilterRunnable drains it under the lock.
     */
    private final HashSet<AppInfo> pendingApps;
    /**
     * Apps pinned for the coming removal; filled by PushFilterRunnable and drained by message 3 or
     * resetIdle, each time under the lock.
     */
    private final ArrayList<AppInfo> waitingApps;
    private final Lock lock = new ReentrantLock();
    private final LauncherOperator operator;
    private final GlobalConfig appContext;
    private final List<LauncherOperator.LauncherListener> listeners;
    /**
     * Allows one cloud query per retry step: shouldPush sets it when the stored value is 1 to 5,
     * and a type 3 result clears it.
     */
    private boolean checked = false;
    /**
     * Volatile because the push handler, background threads and callers of the public methods all
     * read and write it.
     */
    private volatile PushState state = PushState.IDLE;

    public ScatterCloudPusher(Context context, LauncherOperator operator, GlobalConfig appContext,
                              Handler workHandler, Handler mainHandler, List<LauncherOperator.LauncherListener> listeners) {
        this.context = context.getApplicationContext();
        this.pendingApps = new HashSet(4);
        this.waitingApps = new ArrayList(4);
        this.pushHandler = new PushHandler(workHandler.getLooper());
        this.mainHandler = mainHandler;
        this.operator = operator;
        this.appContext = appContext;
        this.listeners = listeners;
        this.scanTask = new ScanRunnable();
        this.checkTask = new PushFilterRunnable();
    }

    public void schedulePush() {
        // Removing a pending message 1 first makes repeated calls restart the 10 second wait
        // instead of scanning several times.
        this.pushHandler.removeMessages(1);// 延时10s执行push－１
        this.pushHandler.sendEmptyMessageDelayed(1, 10000L);
    }

    /**
     * 判定push状态, 并submitQuery
     */
    public void onPushRequest() {// 立即执行

        // A finished scan moves the flow to the filter stage; in any other state the request may
        // still query the cloud for unplaced apps on the background executor.
        if (this.state == PushState.PUSHED) {
            this.state = PushState.CHECK;
            this.pushHandler.sendEmptyMessage(2);
        } else {
            // 每3天监测一次
            if (this.shouldPush()) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    public void run() {
                        ScatterCloudPusher.this.pushWaiting(LauncherIdManager.getScreenId(0));
                    }
                });
            }
        }
    }

    /**
     * 发送push－３
     */
    public void onWaitDone() {
        // Only acts in WAITING; a queued message 3 is replaced so the removal is queued once.
        if (this.state == PushState.WAITING) {
            this.pushHandler.removeMessages(3);
            this.pushHandler.sendEmptyMessage(3);
        }
    }

    public void resetIdle() {
        this.lock.lock();
        // Waiting apps are unpinned and handed to pushApps as a copy, because the list is cleared
        // right after; whatever the state was, it ends as IDLE.
        if (this.state == PushState.WAITING) {
            for (int i = this.waitingApps.size() - 1; i >= 0; --i) {
                this.waitingApps.get(i).pinned = false;
            }
            this.pushApps(new ArrayList(this.waitingApps));
            this.waitingApps.clear();
        }

        this.state = PushState.IDLE;
        this.lock.unlock();
    }

    /**
     * submitQuery 结果处理
     */
    public void onCloudResult(int type, int resultCode) {
        // For a type 1 query, success only reports an event, while failure stores 1 so the stored
        // value enters the retry range 1 to 5 used by shouldPush.
        if (type == 1) {
            if (1 == resultCode) {
                StatsReporter.reportEvent(this.context, 1080);
            } else {
                DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", 1L);
            }
        } else if (type == 3) {
            // Type 3 retry accounting: failure steps 1 to 4 up by one, failure at 5 stores the
            // current time and so ends the retries, and success within 1 to 5 also stores the
            // time. Example: 1 fails to 2, 3, 4 and 5, then the next failure writes the current
            // time; a stored timestamp is left as it is.
            long update = DefaultPrefs.getLong(this.context, "sp_scatter_cloud_update_time", 0L);
            this.checked = false;
            if (resultCode == 1) {
                if (update > 0L && update <= 5L) {
                    DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", System.currentTimeMillis());
                    StatsReporter.reportEvent(this.context, 1081);
                }
            } else if (update > 0L && update < 5L) {
                DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", update + 1L);
            } else if (update == 5L) {
                DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", System.currentTimeMillis());
            }
        }

    }

    private void pushApps(final List<AppInfo> apps) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            public void run() {
                long screenId = LauncherIdManager.getScreenId(0);

                // Each app not blocked for recording gets its usage record updated, and the list
                // passed in is emptied afterwards.
                for (int i = apps.size() - 1; i >= 0; --i) {
                    AppInfo appInfo = apps.get(i);
                    if (!ScatterCloudPusher.this.isRecordBlocked(appInfo, screenId)) {
                        UsageRecorder.getInstance().updateRecord(appInfo);
                    }
                }
                apps.clear();
            }
        });
    }

    private boolean isPushBlocked(AppInfo info, long screen) {
        // Like isRecordBlocked, but apps already pinned are blocked as well.
        return info.screen == screen || info.isInContainer() || info.isSaved || info.isSpecialItem() || info.pinned;
    }

    private boolean isRecordBlocked(AppInfo info, long screen) {
        return info.screen == screen || info.isInContainer() || info.isSaved || info.isSpecialItem();
    }

    /**
     * Needs a network connection. The stored value is 0 when unset, 1 to 5 during a retry run,
     * otherwise the time of the last query: 0 stores the current time and returns false, 1 to 5
     * returns true once until a type 3 result clears checked, and a timestamp returns true only
     * when 259200000 ms (three days) have passed, e.g. stored Monday noon, first true Thursday
     * noon.
     */
    private boolean shouldPush() {
        boolean should = false;
        if (DeviceUtils.isNetworkConnected(this.context)) {
            long updateTime = DefaultPrefs.getLong(this.context, "sp_scatter_cloud_update_time", 0L);
            if (0L == updateTime) {
                DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", System.currentTimeMillis());
            } else {
                if (1L <= updateTime && updateTime <= 5L) {
                    if (!this.checked) {
                        this.checked = true;
                        should = true;
                    }
                } else if (Math.abs(System.currentTimeMillis() - updateTime) >= 259200000L) {
                    DefaultPrefs.putLong(this.context, "sp_scatter_cloud_update_time", System.currentTimeMillis());
                    should = true;
                }
            }
        }
        return should;
    }

    /**
     * Collects the package names of unplaced, unblocked pool apps; duplicates collapse in the set,
     * and nothing is sent when none remain.
     */
    private void pushWaiting(long screenId) {
        List<AppInfo> apps = this.operator.getModel().widgetPool.getItems();
        HashSet apkPkgs = new HashSet(10);
        WorkspacePlacer warrantor = new WorkspacePlacer();
        warrantor.save(apps);

        for (int i = apps.size() - 1; i >= 0; --i) {
            AppInfo appInfo = apps.get(i);
            if (!warrantor.isPlaced(appInfo)) {
                if (!this.isPushBlocked(appInfo, screenId)) {
                    apkPkgs.add(appInfo.packageName);
                }
            }
        }

        warrantor.clear();
        String[] st = new String[apkPkgs.size()];
        if (st.length > 0) {
            apkPkgs.toArray(st);
            CloudQuery.submitQuery(this.context, st, this.appContext, 3);
        }

        apkPkgs.clear();
    }

    private class PushHandler extends Handler {
        /**
         * Counts 10 second redeliveries of message 1 while a scan is still running.
         */
        private int retryCount = 0;

        private PushHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 判定push状态
                    // Only IDLE moves to PUSHING; any other state is kept.
                    if (ScatterCloudPusher.this.state == PushState.IDLE) {
                        ScatterCloudPusher.this.state = PushState.PUSHING;// 正在判定
                    }

                    // If the scan is busy, the first delivery and the redeliveries 10 and 20
                    // seconds later each reschedule; a delivery 30 seconds after the first that
                    // still finds it busy gives up and resets the counter.
                    if (!ScatterCloudPusher.this.scanTask.running) {
                        ScatterCloudPusher.this.scanTask.running = true;
                        this.retryCount = 0;// 只执行一次 scanTask
                        BackgroundExecutor.getInstance().execute(ScatterCloudPusher.this.scanTask);
                    } else if (this.retryCount < 3) {
                        ++this.retryCount;
                        ScatterCloudPusher.this.pushHandler.sendEmptyMessageDelayed(1, 10000L);
                    } else {
                        this.retryCount = 0;
                    }
                    break;
                case 2:// 启动线程判定push
                    // The filter runs on its own thread, not on this handler's looper.
                    ScatterCloudPusher.this.state = PushState.WAITING;
                    (new Thread(ScatterCloudPusher.this.checkTask, "ScatterCheck")).start();
                    break;
                case 3:// 判定push
                    // The lock is held while waitingApps is filtered and handed to
                    // startRemoveApps, so PushFilterRunnable and resetIdle cannot change it
                    // meanwhile.
                    ScatterCloudPusher.this.lock.lock();
                    ScatterCloudPusher.this.state = PushState.RUNNING;
                    long screenId = LauncherIdManager.getScreenId(0);
                    WorkspacePlacer warrantor = new WorkspacePlacer();
                    warrantor.save(ScatterCloudPusher.this.waitingApps);

                    // Drops apps that are now placed or blocked for recording; walking from the
                    // end keeps remove(i) from shifting entries not yet visited.
                    for (int i = ScatterCloudPusher.this.waitingApps.size() - 1; i >= 0; --i) {
                        AppInfo info = ScatterCloudPusher.this.waitingApps.get(i);
                        if (warrantor.isPlaced(info)) {
                            ScatterCloudPusher.this.waitingApps.remove(i);
                        } else {
                            if (ScatterCloudPusher.this.isRecordBlocked(info, screenId)) {
                                ScatterCloudPusher.this.waitingApps.remove(i);
                            }
                        }
                    }

                    warrantor.clear();
                    int count = ScatterCloudPusher.this.waitingApps.size();
                    InfoCaches model = ScatterCloudPusher.this.operator.getModel();
                    final List removeApps = new ArrayList(4);
                    final ArrayList<FolderInfo> removeFolders = new ArrayList(4);
                    ArrayList<AppInfo> dbSave = new ArrayList(4);
                    List<AppInfo> pinnedApps = new ArrayList(4);
                    // The result lists start empty and startRemoveApps fills them; count is then
                    // reduced by the size of pinnedApps, so 5 remaining apps with 2 in pinnedApps
                    // give 3.
                    WorkspaceOps.startRemoveApps(ScatterCloudPusher.this.context, model, ScatterCloudPusher.this.waitingApps, (List) removeApps, removeFolders, dbSave, pinnedApps);
                    count = count - pinnedApps.size();
                    ScatterCloudPusher.this.waitingApps.clear();
                    ScatterCloudPusher.this.lock.unlock();
                    // Removed folders join the removed apps so both are counted per screen.
                    removeApps.addAll(removeFolders);
                    HashMap where = new HashMap();

                    // Builds a count of removed items for each screen id.
                    for (int entry = removeApps.size() - 1; entry >= 0; --entry) {
                        long item = ((ItemInfo) removeApps.get(entry)).screen;
                        if (where.containsKey(item)) {
                            where.put(item, ((Integer) where.get(item)).intValue() + 1);
                        } else {
                            where.put(item, 1);
                        }
                    }

                    // where1 ends as the screen with the most removed items, or -1 when there are
                    // none; the loop update keeps integer at the running maximum, and ties keep
                    // the first screen met, e.g. counts A:2, B:5, C:3 pick B.
                    long where1 = -1L;
                    int integer = 0;

                    Map.Entry entry1;
                    for (Iterator it = where.entrySet().iterator(); it.hasNext(); integer = ((Integer) entry1.getValue()).intValue() > integer ? ((Integer) entry1.getValue()).intValue() : integer) {
                        entry1 = (Map.Entry) it.next();
                        if (((Integer) entry1.getValue()).intValue() > integer) {
                            where1 = ((Long) entry1.getKey()).longValue();
                        }
                    }

                    final long old = where1;
                    // Listeners hear of the change only when count is positive, with type 2, the
                    // combined list and that screen.
                    if (count > 0) {
                        ScatterCloudPusher.this.mainHandler.post(new Runnable() {
                            public void run() {
                                for (int i = listeners.size() - 1; i >= 0; --i) {
                                    try {
                                        listeners.get(i).onPageItemsAdded(2, removeApps, old);// 清除
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }

                    // Apps in pinnedApps are unpinned before saving, since a pinned app is blocked
                    // from the next push.
                    for (int i = pinnedApps.size() - 1; i >= 0; --i) {
                        pinnedApps.get(i).pinned = false;
                    }

                    // Database writes happen after the lock is released, and the state returns to
                    // IDLE last.
                    FavoritesDbHelper.updateItems(ScatterCloudPusher.this.context, dbSave);
                    FavoritesDbHelper.updateItems(ScatterCloudPusher.this.context, (List) removeFolders);
                    ScatterCloudPusher.this.state = PushState.IDLE;
            }
        }
    }

    private class PushFilterRunnable implements Runnable {
        private PushFilterRunnable() {
        }

        public void run() {
            ScatterCloudPusher.this.lock.lock();
            // Starts from an empty waitingApps and drains pendingApps completely, pinning each app
            // that is not blocked.
            ScatterCloudPusher.this.waitingApps.clear();

            Iterator iterator = ScatterCloudPusher.this.pendingApps.iterator();

            long screenId = LauncherIdManager.getScreenId(0);

            while (iterator.hasNext()) {
                AppInfo info = (AppInfo) iterator.next();
                iterator.remove();
                if (!ScatterCloudPusher.this.isPushBlocked(info, screenId)) {
                    info.pinned = true;
                    ScatterCloudPusher.this.waitingApps.add(info);
                }
            }

            // With apps waiting, the state stays WAITING as set by message 2 and the notification
            // goes out on the main handler; with none, the flow returns to IDLE.
            if (ScatterCloudPusher.this.waitingApps.size() > 0) {
                ScatterCloudPusher.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.dispatch(121, null);
                    }
                });
            } else {
                ScatterCloudPusher.this.state = PushState.IDLE;
            }

            ScatterCloudPusher.this.lock.unlock();

            // The cloud check runs after the lock is released.
            if (ScatterCloudPusher.this.shouldPush()) {
                ScatterCloudPusher.this.pushWaiting(screenId);
            }
        }
    }

    private class ScanRunnable implements Runnable {
        private volatile boolean running = false;

        private ScanRunnable() {
        }

        @Override
        public void run() {
            // Checked by PushHandler for message 1; it is a volatile field set on another thread.
            this.running = true;
            ScatterCloudPusher.this.lock.lock();
            // 读取分类结果
            ArrayList<RankedApp> cateList = (new CategoryManager(ScatterCloudPusher.this.context)).loadCategories();
            List<AppInfo> apps = ScatterCloudPusher.this.operator.getModel().widgetPool.getItems();
            WorkspacePlacer warrantor = new WorkspacePlacer();
            warrantor.save(apps);

            // A null category list skips matching; for each entry, apps of this package and placed
            // apps are removed from apps, and the app whose package matches the entry's id is
            // removed too, taking the entry's score as category and joining pendingApps unless
            // saved.
            for (int i = (cateList == null ? 0 : cateList.size()) - 1; i >= 0; --i) {
                RankedApp ca = cateList.get(i);
                String pkg = ca.id;

                for (int j = apps.size() - 1; j >= 0; --j) {
                    AppInfo info = apps.get(j);
                    if (info.packageName.equals(ScatterCloudPusher.this.context.getPackageName())) {
                        apps.remove(j);
                    } else if (warrantor.isPlaced(info)) {
                        apps.remove(j);
                    } else {
                        if (pkg.equals(info.packageName)) {
                            apps.remove(j);
                            if (!info.isSaved) {
                                info.category = ca.score;
                                ScatterCloudPusher.this.pendingApps.add(info);
                            }
                        }
                    }
                }
            }

            warrantor.clear();
            // Only a scan that finds PUSHING marks PUSHED; if the state has moved on meanwhile, it
            // is kept.
            if (ScatterCloudPusher.this.state == PushState.PUSHING) {
                ScatterCloudPusher.this.state = PushState.PUSHED;
            }

            ScatterCloudPusher.this.lock.unlock();
            this.running = false;
        }
    }

    private static enum PushState {// 状态
        IDLE,// 空闲
        PUSHING,// 正在判定
        PUSHED,// 已判定
        CHECK,// 已请求检查
        WAITING,// 检查线程已启动
        RUNNING;// push－３被执行时候-->RUNNING

        private PushState() {
        }
    }
}
