/*
 * Keeps the launcher's in-memory workspace model (InfoCaches plus the AppDataSet app list) in step
 * with the database and the installed packages, and reports changes to registered
 * LauncherListeners. Loading and most model edits run on a private "work" HandlerThread through
 * WorkHandler. Results are handed to MainHandler on the main looper, where listeners are called.
 * As a BroadcastReceiver it turns screen, package, locale, storage, download and update-check
 * broadcasts into work-thread messages. The flags loaded and resumed decide whether a change leads
 * to a full rebind (MSG_INFO_REPLACE) or to incremental add, remove and update callbacks. Update
 * checks flow from MSG_UPDATE_CHECKED to MSG_UPDATE_PROMPT.
 */
package com.lorritec.launcher.mode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.FileDownloader;
import com.lorritec.launcher.cloud.transfer.CloudScheduler;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.cache.UsageRecorder;
import com.lorritec.launcher.mode.list.AppDataSet;
import com.lorritec.launcher.mode.list.CachePool;
import com.lorritec.launcher.mode.list.GadgetList;
import com.lorritec.launcher.mode.list.ItemList;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.BitmapItemInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.UpdateInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.mode.layout.DefaultItemLoader;
import com.lorritec.launcher.mode.layout.WorkspaceOps;
import com.lorritec.launcher.mode.layout2.LayoutBuilder;
import com.lorritec.launcher.mode.layout3.GadgetLookup;
import com.lorritec.launcher.mode.layout3.IntentResolver;
import com.lorritec.launcher.notification.BatteryCleanNotifier;
import com.lorritec.launcher.notification.NotificationHelper;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;
import com.lorritec.launcher.service.LauncherService;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.update.UpdateApkDownloadManager;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.util.ExternalLinkOpener;
import com.pridevan.power.usage.ProcessMonitor;
import com.pridevan.power.usage.ResultListener;
import base.common.android.util.PackageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 主逻辑管理
 *
 */
public class LauncherOperator extends BroadcastReceiver {
    public static final String TAG = LauncherOperator.class.getSimpleName();
    /**
     * Serial queue on the "work" thread; posting model edits here keeps them ordered with loadTask
     * and the package messages, so no two of them interleave.
     */
    private final WorkHandler workHandler;
    /**
     * Bound to the main looper; every LauncherListener callback except those made directly by
     * addClockGadget and onMemoryCleaned goes through here.
     */
    private final MainHandler mainHandler;
    private Context context;
    private ModeManager host;
    /**
     * Decorator shared with the host; decorate() fills an AppInfo from a ResolveInfo, and
     * remove(intent) drops a cached entry so the next decorate rebuilds it.
     */
    private AppInfoDecorator iconCache;
    /**
     * Holds allApps plus three staging lists (visibleApps, removedApps, updatedApps) that
     * addAppsForPackage and similar calls fill and that the package handling drains and clears
     * after each message.
     */
    private final AppDataSet appDataSet;
    /**
     * Time the check-default service was last started from the screen-on path, used for a one-hour
     * throttle (3600000 ms).
     */
    private long lastNotifyTime = 0;
    /**
     * Static, so the five-minute cloud-check throttle (300000 ms) is shared by every instance in
     * the process.
     */
    private static long lastCloudCheckTime = 0;
    /**
     * Loaded from and saved to preferences so the 24-hour gap (86400000 ms) between "not default
     * launcher" prompts survives restarts.
     */
    private long lastDefaultLaunchTime = 0;
    /**
     * Set when screen-off starts the tools service with auto-clean on; the next screen-on shows
     * BatteryCleanNotifier once and clears it.
     */
    private boolean pendingAutoClean = false;

    private Future<Integer> cloudCheckFuture;
    AppLoadTask categoryManager;
    private ScatterCloudPusher promotionManager;
    private UpdateApkDownloadManager apkDownloadManager;
    /**
     * True until finishLoad has built the first layout; it is persisted as false under
     * "launcher.first.load" right after that build.
     */
    private boolean firstLoad;

    /**
     * Plain ArrayList iterated on the main looper by MainHandler and the posted runnables;
     * addListener and removeListener change it from the caller's thread.
     */
    private List<LauncherListener> listeners;
    /**
     * Set when an update dialog was due while no listener was registered; addListener replays it
     * and then clears it.
     */
    private boolean pendingDialog = false;
    /**
     * Like pendingDialog, but for the clean suggestion held in progress.
     */
    private boolean pendingProgress = false;
    private long progress = 0;
    private final InfoCaches model;
    private final GlobalConfig appConfig;
    /**
     * Filled by parseIntent from update-check broadcasts; it also stores the downloaded prompt
     * image path and is saved to preferences.
     */
    private UpdateInfo updateInfo = new UpdateInfo();
    /**
     * Stops and drops the finished download manager so downloadUpdate, which only starts a
     * download while apkDownloadManager is null, can start a new one later.
     */
    private UpdateApkDownloadManager.DownloadListener downloadListener = new UpdateApkDownloadManager.DownloadListener() {
        @Override
        public void onComplete() {
            if (apkDownloadManager != null) {
                apkDownloadManager.stop();
                apkDownloadManager = null;
            }
        }
    };
    /**
     * True means the next model change should be shown by a full rebind; MainHandler clears it
     * after each MSG_INFO_REPLACE bind. It starts true because the first bind is still to come.
     */
    private boolean loaded = true;
    /**
     * Only onResume assigns it, setting it to true; until then, package changes force loaded back
     * to true so they are bound in full.
     */
    private boolean resumed = false;
    private ProcessMonitor screenMonitor = null;
    /**
     * Throttles the screen-off tools-service start to once every five minutes (300000 ms).
     */
    private long lastToolsNotifyTime = 0;

    /**
     * The handlers must exist before AppLoadTask and ScatterCloudPusher, which receive them.
     * LauncherIdManager is initialised before loadTask is posted because the load persists the
     * screen order through it. loadTask runs on the work thread, so the constructor returns before
     * any loading happens. The process monitor runs on ModeManager's worker looper, not on this
     * class's work thread.
     */
    LauncherOperator(ModeManager host) {
        HandlerThread workerThread = new HandlerThread("work");
        workerThread.start();
        workHandler = new WorkHandler(workerThread.getLooper());
        mainHandler = new MainHandler(Looper.getMainLooper());

        this.host = host;
        this.context = this.host.getContext();
        this.iconCache = this.host.getIconCache();
        this.appDataSet = new AppDataSet(iconCache, null);
        this.firstLoad = DefaultPrefs.getBoolean(context, "launcher.first.load", true);
        this.listeners = new ArrayList<LauncherListener>(2);
        this.appConfig = GlobalConfig.getInstance(this.context);

        LauncherIdManager.initialize(context);
        this.model = new InfoCaches();
        this.categoryManager = new AppLoadTask(context, this, workHandler, mainHandler, listeners, firstLoad);
        this.promotionManager = new ScatterCloudPusher(context, this, appConfig, workHandler, mainHandler, listeners);

        FolderSortQueue.init(workHandler, mainHandler);
        lastDefaultLaunchTime = DefaultPrefs.getLong(context, "sp_key_clean_notification_last_time_launch_self", 0L);

        workHandler.post(loadTask);
        screenMonitor = new ProcessMonitor();
        screenMonitor.start(context, ModeManager.getWorkerThread().getLooper());
    }

    /**
     * Returns a fresh ACTION_MAIN / CATEGORY_LAUNCHER intent on each call, so callers such as the
     * per-package fallback can change it with setPackage without affecting anyone else.
     */
    public static Intent createLauncherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /**
     * Asks PackageManager for every activity that matches the launcher intent. If that bulk query
     * throws, it queries each installed application on its own by narrowing the same intent with
     * setPackage and merges the results. With no matches the result is an empty list.
     */
    private List<ResolveInfo> queryLaunchableActivities() {
        Intent launcherIntent = createLauncherIntent();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = null;
        try {
            activities = pm.queryIntentActivities(launcherIntent, 0);
        } catch (Exception e) {
            // Fall back to querying each installed package separately
            PackageManager manager = context.getPackageManager();
            List<ApplicationInfo> apps = manager.getInstalledApplications(0);
            activities = new ArrayList<ResolveInfo>(0);
            for (int i = 0, count = apps.size(); i < count; i++) {
                launcherIntent.setPackage(apps.get(i).packageName);
                List<ResolveInfo> infoe = manager.queryIntentActivities(launcherIntent, 0);
                activities.addAll(infoe);
            }
        }
        return activities;
    }

    /**
     * Run for ACTION_LOCALE_CHANGED. It only acts while loaded is false, and it sets loaded to
     * true before posting, so a second locale broadcast before the rebind adds no second pass. On
     * the work thread each app still resolvable has its cached entry removed and is decorated
     * again, which rebuilds labels for the new locale. Apps that no longer resolve keep their old
     * data. MSG_INFO_REPLACE then rebinds everything.
     */
    private void refreshAppInfos() {
        if (!loaded) {
            loaded = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    PackageManager pm = context.getPackageManager();
                    for (int i = appDataSet.allApps.size() - 1; i >= 0; i--) {
                        AppInfo info = appDataSet.allApps.get(i);
                        ResolveInfo resolveInfo = pm.resolveActivity(info.intent, 0);
                        if (resolveInfo != null) {
                            iconCache.remove(info.intent);
                            iconCache.decorate(info, resolveInfo);
                        }
                    }
                    mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
                }
            };
            workHandler.post(r);
        }
    }

    /**
     * First folder found to contain an action shortcut; once set, findMatchingItem leaves it
     * unchanged, and nothing in this class sets it back to null.
     */
    private FolderInfo matchedItem = null;

    /**
     * Walks the apps in order and, for the first action shortcut, looks up the folder whose itemId
     * equals the app's container. Example: if a shortcut has container 12 and the folder at index
     * 3 has itemId 12, that folder is stored and later apps are skipped. A shortcut whose
     * container matches no folder leaves matchedItem null, and the search goes on.
     */
    private void findMatchingItem(List<AppInfo> apps, CachePool appCache) {
        for (AppInfo info : apps) {
            if (matchedItem != null) {
                break;
            }

            if (info.isActionShortcut()) {
                for (int i = 0; i < appCache.size(); i++) {
                    if (appCache.getItem(i).itemId == info.container) {
                        matchedItem = appCache.getItem(i);
                        break;
                    }
                }
            }
        }
    }

    public FolderInfo getAggregateFolder() {
        return matchedItem;
    }

    /**
     * Gives an icon to each app that has an intent but no icon yet, walking backwards. Resolvable
     * apps are decorated. Apps installed on external storage that are not isSupported() also get
     * flag 0x100 and are collected so that FavoritesDbHelper saves them in one batch. Apps whose
     * intent no longer resolves get the decorator's default icon. Empty or null lists do nothing.
     */
    private void loadAppIcons(List<AppInfo> apps) {
        if (apps != null && apps.size() > 0) {
            PackageManager pm = context.getPackageManager();
            List<AppInfo> externalApps = new ArrayList<AppInfo>(2);
            for (int i = apps.size() - 1; i >= 0; i--) {
                AppInfo info = apps.get(i);
                if (info.intent != null && info.getIcon() == null) {
                    ResolveInfo resolveInfo = pm.resolveActivity(info.intent, 0);
                    if (resolveInfo != null) {
                        if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            if (!info.isSupported()) {
                                info.flags |= 0x100;
                                externalApps.add(info);
                            }
                        }
                        iconCache.decorate(info, resolveInfo);
                    } else if (info.isSupported()) {
                        ((BitmapItemInfo) info).setIcon(iconCache.getDefaultIcon());
                    } else {
                        ((BitmapItemInfo) info).setIcon(iconCache.getDefaultIcon());
                    }
                }
            }
            if (externalApps.size() > 0) {
                FavoritesDbHelper.updateItems(context, externalApps);
            }
        }
    }

    /**
     * For itemType 0 entries of the given list (loadTask passes model.textCache), missing icons
     * are resolved through IntentResolver rather than PackageManager. Unresolved entries are left
     * without an icon here.
     */
    private void dispatchEvent(ItemList items) {
        if (items != null && items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ItemInfo item = items.getItem(i);
                if (item.itemType == 0) {
                    AppInfo info = (AppInfo) item;
                    if (info.intent != null && info.getIcon() == null) {
                        ResolveInfo resolve = IntentResolver.resolveIntent(context, info.intent);
                        if (resolve != null) {
                            iconCache.decorate(info, resolve);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted once by the constructor. firstLoad picks a full build; otherwise it tries an
     * incremental load from the database and falls back to a full build on any exception.
     */
    private Runnable loadTask = new Runnable() {
        // Full rebuild: wipes the stored favourites, lays out all launchable activities with
        // LayoutBuilder, writes the whole model back, persists screen order, and records in
        // preferences that the first load is done. When the builder made no update and the
        // category task is forced, that task is marked busy.
        private void finishLoad() {
            FavoritesDbHelper.clearAll(context);

            List<ResolveInfo> apps = queryLaunchableActivities();
            LayoutBuilder builder = new LayoutBuilder(context, model, apps, appDataSet.allApps, appConfig);
            builder.execute();
            firstLoad = false;

            FavoritesDbHelper.updateAll(context, model);
            LauncherIdManager.persistScreenOrder(context);
            DefaultPrefs.putBoolean(context, "launcher.first.load", firstLoad);
            FolderDataManager.getInstance().queueLoad(model.iconCache.getItems());
            DefaultItemLoader.resetDefaultFlags(context);
            if (!builder.isUpdated()) {
                if (categoryManager.isForced()) {
                    categoryManager.markBusy();
                }
            }
        }

        // Clears both in-memory sets before the rebuild so LayoutBuilder starts from nothing and
        // does not add to stale items.
        private void resetAndLoad() {
            appDataSet.clearAll();
            model.clearAll();
            finishLoad();
        }

        // Loads the stored layout against the set of installed launchable packages. An empty model
        // after loading means nothing usable was stored, so it falls back to a full rebuild.
        // Otherwise stale row ids are deleted, and each package still in the set is offered to
        // addAppsForPackage. The newly visible apps are then placed by WorkspaceOps and saved.
        // Icons, folder data and screen ordering are refreshed last.
        private void incrementalLoad() {
            HashSet<String> apps = getInstalledPackageNames();
            List<Long> delete = FavoritesDbHelper.loadItems(context, model, apps, appDataSet.allApps);
            if (model.isEmpty()) {
                resetAndLoad();
            } else {
                FavoritesDbHelper.deleteItemsByIds(context, delete);
                delete.clear();
                int size = apps.size();
                if (size > 0) {
                    int i = 0;
                    final String[] pkgs = new String[size];
                    for (String pck : apps) {
                        pkgs[i] = pck;
                        appDataSet.addAppsForPackage(context, pck);
                        ++i;
                    }

                    // visibleApps is copied and then cleared so these apps are not handled again
                    // by the next package message, which drains the same staging list.
                    List addList = new ArrayList(appDataSet.visibleApps);
                    List<ItemInfo> removedList = new ArrayList<ItemInfo>(12);
                    appDataSet.visibleApps.clear();
                    WorkspaceOps.removeEmptyFolders(context, model, appConfig, pkgs, addList, removedList);
                    FavoritesDbHelper.updateItems(context, addList);
                    FavoritesDbHelper.updateItems(context, removedList);
                    removedList.clear();
                    apps.clear();

                    addList.clear();
                }
                WorkspaceOps.runAddApps(context, appDataSet.allApps, model);
                dispatchEvent(model.textCache);
                loadAppIcons(appDataSet.allApps);
                FolderDataManager.getInstance().queueLoad(model.iconCache.getItems());
                model.iconCache.sortItems(new ScreenOrderComparator());
                UsageRecorder.getInstance().scheduleTrim();
            }
        }

        // After either load path, the action-shortcut folder is searched, a full bind is
        // requested, and the first-install info is recorded once.
        @Override
        public void run() {
            if (firstLoad) {
                finishLoad();
            } else {
                try {
                    incrementalLoad();
                } catch (Exception e) {
                    StatsReporter.reportEvent(context, 1055);
                    resetAndLoad();
                }
            }
            findMatchingItem(appDataSet.allApps, model.iconCache);
            mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
            saveFirstInstallInfo();
        }
    };

    /**
     * Title changes are announced on the main looper because createFolder sets the title on the
     * work thread without notifying.
     */
    private void refreshItem(final FolderInfo item) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                item.notifyTitleChanged();
            }
        });
    }

    /**
     * Posted to the main looper. For each listener, the first list is passed only alongside a
     * non-empty second list to onItemsAdded, the third list goes to onItemsRemoved, and the fourth
     * to onItemsUpdated; empty lists give no call.
     */
    private void notifyChanges(final List<Long> add, final List<? extends ItemInfo> add2,
            final List<? extends ItemInfo> remove, final List<? extends ItemInfo> remove2) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LauncherListener l : listeners) {
                    if (add2.size() > 0) {
                        l.onItemsAdded(add, add2);
                    }
                    if (remove.size() > 0) {
                        l.onItemsRemoved(remove);
                    }
                    if (remove2.size() > 0) {
                        l.onItemsUpdated(remove2);
                    }
                }
            }
        });
    }

    /**
     * Clears the decorator on the work thread, so it is ordered after any load or package work
     * already queued.
     */
    public void clearIconCache() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                iconCache.clear();
            }
        });
    }

    /**
     * Returns the live folder list of model.iconCache, not a copy.
     */
    public List<FolderInfo> getItems() {
        return model.iconCache.getItems();
    }

    public CachePool getScreens() {
        return model.iconCache;
    }

    InfoCaches getModel() {
        return model;
    }

    boolean isResumed() {
        return resumed;
    }

    void setLoaded(boolean bool) {
        loaded = bool;
    }

    /**
     * Runs a database query on the caller's thread.
     */
    public FolderInfo findFolderOf(AppInfo info) {
        return FavoritesDbHelper.queryFolderOf(context, info);
    }

    /**
     * Without a process monitor the listener is answered at once with null results and false.
     */
    public void addListener(ResultListener resultListener) {
        if (screenMonitor != null) {
            screenMonitor.requestResults(resultListener);
        } else {
            resultListener.onResults(null, false);
        }
    }

    /**
     * Runs on the thread that delivers broadcasts; every branch either hands work to a handler or
     * forwards to a helper, so none of it edits the model directly. Screen-on work is delayed 2000
     * ms and screen-off work 500 ms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (screenMonitor != null) {
                    screenMonitor.setEnabled(true);
                }
                workHandler.sendEmptyMessageDelayed(MSG_SCREEN_ON, 2000L);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (screenMonitor != null) {
                    screenMonitor.setEnabled(false);
                }
                workHandler.sendEmptyMessageDelayed(MSG_SCREEN_OFF, 500L);
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handlePackageChange(intent, action);
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                // The package array may be null; the MSG_EXTERNAL_AVAILABLE handler checks for
                // null and empty arrays.
                String[] pkgs = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                workHandler.sendMessage(workHandler.obtainMessage(MSG_EXTERNAL_AVAILABLE, pkgs));
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                String[] pkgs = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                workHandler.sendMessage(workHandler.obtainMessage(MSG_EXTERNAL_UNAVAILABLE, pkgs));
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                refreshAppInfos();
            } else if ("org.interlaken.action.CATEGORY_UPDATED".equals(action)) {
                // Tag 1 reloads categories only after the first load and while the category task
                // is running; tag 1 in any other state is ignored. Every other tag, including the
                // missing-extra default of -1, schedules a promotion push.
                int tag = intent.getIntExtra("tag", -1);
                if (!firstLoad && categoryManager.isRunning() && tag == 1) {
                    categoryManager.reloadAsync();
                } else if (tag != 1) {
                    promotionManager.schedulePush();
                }
            } else if ("com.jwan.launcher.action.SVRF".equals(action)) {
                int tag = intent.getIntExtra("tag", -1);
                int errorCode = intent.getIntExtra("err_code", -99);
                // Only tags 1 and 3 are passed to the promotion manager; a missing error code
                // arrives as -99.
                if (tag == 1 || tag == 3) {
                    promotionManager.onCloudResult(tag, errorCode);
                }
            } else if ("com.jwan.launcher.action.CKUGR".equals(action)) {
                // Pending prompt and check messages are dropped first, so only the newest check
                // result is processed and no prompt based on older data fires in between.
                workHandler.removeMessages(MSG_UPDATE_PROMPT);
                workHandler.removeMessages(MSG_UPDATE_CHECKED);
                Message msg = workHandler.obtainMessage(MSG_UPDATE_CHECKED);
                msg.obj = intent;
                workHandler.sendMessage(msg);
            } else if ("org.interlaken.action.FILE_DOWNLOAD_TASK".equals(action)) {
                // A download with size 0 or no size extra is ignored entirely.
                if (intent.getIntExtra("size", 0) > 0) {
                    String url = intent.getStringExtra("url");
                    String file = intent.getStringExtra("file");
                    int size = intent.getIntExtra("size", -99);
                    if (updateInfo != null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(file)) {
                        if (size > 0) {
                            FolderDataManager.getInstance().onFileDownloaded(url, file);
                        }
                        // When the finished file is the update prompt image, its local path is
                        // stored in updateInfo and a fresh prompt is queued. This is how a prompt
                        // held back in MSG_UPDATE_CHECKED for a missing image gets shown.
                        if (url.equals(updateInfo.dialogImage) || url.equals(updateInfo.notificationImage)) {
                            if (size > 0) {
                                updateInfo.imageUrl = file;
                                updateInfo.saveToPreferences();
                            }
                            workHandler.removeMessages(MSG_UPDATE_PROMPT);
                            workHandler.sendEmptyMessage(MSG_UPDATE_PROMPT);
                        }
                    }
                }
            } else if ("org.interlaken.action.CATEGORY_PROMOTION_UPDATED".equals(action)) {
                long tag = intent.getLongExtra("tag", -1L);
                // Negative tags, including the missing-extra default of -1, are ignored.
                if (tag >= 0L) {
                    FolderDataManager.getInstance().onPromotionUpdated(tag);
                }
            }
        }
    }

    /**
     * Binds the loaded workspace to the listeners once the load running on the work thread is done.
     */
    public void startLoading() {
        // The work queue is served in order, so this runnable runs only after loadTask and any
        // earlier posted work; it then asks the main handler for a full bind.
        postAfterLoad(new Runnable() {
            @Override
            public void run() {
                mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
            }
        });
    }

    /**
     * Relies on the work thread's queue order: the runnable runs after everything posted before
     * it, including the initial load.
     */
    void postAfterLoad(Runnable r) {
        workHandler.post(r);
    }

    public void reload(boolean force) {
        categoryManager.reloadIfNeeded(force);
    }

    public void onScatterNotifyClick() {
        promotionManager.onWaitDone();
    }

    public void onScatterNotifyDelete() {
        promotionManager.resetIdle();
    }

    /**
     * Resets promotion idling, cancels notification id 121 and collapses the status bar.
     */
    public void onStart() {
        promotionManager.resetIdle();
        NotificationHelper.cancel(121);
        DeviceUtils.collapseStatusBar(LauncherApplication.appContext);
    }

    public void onStop() {
        promotionManager.onPushRequest();
    }

    /**
     * Requests a full bind at once when loaded is false.
     */
    public void onResume() {
        resumed = true;
        if (!loaded) {
            mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
        }
    }

    /**
     * The replay is posted to the main looper and loops over every registered listener, so
     * listeners added earlier also receive onInstallStateChanged again. The pending dialog and
     * progress flags are cleared after the loop, so each pending item is replayed one time.
     */
    public void addListener(LauncherListener listener) {
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LauncherListener l : listeners) {
                    if (pendingDialog || updateInfo.isForceUpdatePending()) {
                        l.onUpdateAvailable(updateInfo, false);
                    }
                    if (pendingProgress) {
                        l.onCleanSuggested(progress);
                    }
                    if (updateInfo != null) {
                        l.onInstallStateChanged(updateInfo.isLatestInstalled());
                    }
                }
                pendingDialog = false;
                pendingProgress = false;
            }
        });
    }

    public void removeListener(LauncherListener listener) {
        listeners.remove(listener);
    }

    /**
     * Collects the distinct packages that have a launcher activity, leaving out this app's own
     * package. Example: two launcher activities in one package add a single entry; entries with a
     * null activityInfo or package name are skipped.
     */
    private HashSet<String> getInstalledPackageNames() {
        HashSet<String> packages = new HashSet<String>(200);
        Intent mainIntent = createLauncherIntent();
        List<ResolveInfo> applications = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        int N = applications.size();
        String packageName = context.getPackageName();
        for (int i = 0; i < N; i++) {
            ResolveInfo info = applications.get(i);
            if (info != null && info.activityInfo != null && info.activityInfo.packageName != null) {
                if (!packageName.equals(info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        }
        return packages;
    }

    /**
     * Reports an install event only for packages known to FolderDataManager. The label has the
     * form "vc=<versionCode>&vn=<versionName>,<name>,<label>,<path>,<progress>". Any failure, such
     * as the package no longer existing, skips the report.
     */
    private void reportAppVersion(String packageName) {
        FolderDataManager.FolderCacheEntry entry = FolderDataManager.getInstance().findEntry(packageName);
        if (entry != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
                String event = "i_" + packageName;
                StringBuffer label = new StringBuffer();
                label.append("vc=").append(packageInfo.versionCode);
                label.append("&vn=").append(packageInfo.versionName);
                label.append(",").append(entry.name);
                label.append(",").append(entry.label);
                label.append(",").append(entry.path);
                label.append(",").append(entry.progress);
                StatsReporter.reportEvent(context, event, label.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The package name comes from the scheme-specific part of the data URI. A removal that is part
     * of a replace is ignored, because the following ACTION_PACKAGE_ADDED with EXTRA_REPLACING is
     * handled as a change. Events for this app's own package are ignored too. Each queued message
     * carries a one-element package array.
     */
    private void handlePackageChange(Intent intent, String action) {
        Uri data = intent.getData();
        if (data != null) {
            String ssp;
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            ssp = data.getEncodedSchemeSpecificPart();

            if ((!Intent.ACTION_PACKAGE_REMOVED.equals(action) || !replacing)
                    && !context.getPackageName().equals(ssp)) {
                intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                if (!TextUtils.isEmpty(ssp)) {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        if (replacing) {
                            workHandler.sendMessage(workHandler.obtainMessage(MSG_INFO_CHANGE, new String[] { ssp }));
                        } else {
                            workHandler.sendMessage(workHandler.obtainMessage(MSG_INFO_INSTALL, new String[] { ssp }));
                        }
                    } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                        workHandler.sendMessage(workHandler.obtainMessage(MSG_INFO_CHANGE, new String[] { ssp }));
                    } else {
                        if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                            if (screenMonitor != null) {
                                // The removed package is recorded in the process monitor before
                                // the uninstall is queued.
                                screenMonitor.recordPackage(ssp);
                            }
                            workHandler.sendMessage(workHandler.obtainMessage(MSG_INFO_UNINSTALL, new String[] { ssp }));
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches the item from the in-memory pools by itemType and container, without touching the
     * database. Type 0 maps to AppInfo, 1 to FolderInfo, 3 to WidgetInfo and 4 to
     * DigitalClockInfo. Items in container -101 are also held in textCache, and apps in -100 in
     * widgetPool. An app inside a folder is removed from the first folder whose itemId matches its
     * container. Other types or containers do nothing.
     */
    private void removeItem(final ItemInfo item) {
        if (item.itemType == 0) {
            if (item.container == -101L) {
                model.textCache.detachItem(item);
            } else if (item.container == -100L) {
                model.widgetPool.detachItem((AppInfo) item);
            } else if (item.isInContainer()) {
                for (int i = model.iconCache.size() - 1; i >= 0; i--) {
                    FolderInfo folder = model.iconCache.getItem(i);
                    if (item.container == folder.itemId) {
                        folder.remove((AppInfo) item, 0);
                        break;
                    }
                }
            }
        } else if (item.itemType == 1) {
            if (item.container == -101L) {
                model.textCache.detachItem(item);
                model.iconCache.removeItem((FolderInfo) item, 0);
                FolderDataManager.getInstance().removeFolder((FolderInfo) item);
            } else if (item.container == -100L) {
                model.iconCache.removeItem((FolderInfo) item, 0);
                FolderDataManager.getInstance().removeFolder((FolderInfo) item);
            }
        } else if (item.itemType == 3) {
            if (item.container == -101L) {
                model.textCache.detachItem(item);
                model.layoutPool.detachItem((WidgetInfo) item);
            } else if (item.container == -100L) {
                model.layoutPool.detachItem((WidgetInfo) item);
            }
        } else if (item.itemType == 4) {
            if (item.container == -101L) {
                model.textCache.detachItem(item);
                model.bitmapPool.detachItem((DigitalClockInfo) item);
            } else if (item.container == -100L) {
                model.bitmapPool.detachItem((DigitalClockInfo) item);
            }
        }
    }

    /**
     * Adds a not-yet-stored item (itemId -1) to the matching pools, using the same itemType and
     * container rules as removeItem. Any app reaching this point is also appended to allApps
     * whatever its container, and a folder receiving an app has its data reloaded. Items that
     * already have an id are ignored.
     */
    private void addItem(ItemInfo item) {
        // Only items that have not been stored yet
        if (item.itemId == -1L) {
            if (item.itemType == 0) {
                AppInfo info = (AppInfo) item;
                if (item.container == -101L) {
                    model.textCache.addItem(info);
                } else if (item.container == -100L) {
                    model.widgetPool.addItem(info);
                } else if (item.isInContainer()) {
                    for (int i = model.iconCache.size() - 1; i >= 0; i--) {
                        FolderInfo folder = model.iconCache.getItem(i);
                        if (item.container == folder.itemId) {
                            folder.add((AppInfo) item, 0);
                            FolderDataManager.getInstance().scheduleLoad(folder, true, false);
                            break;
                        }
                    }
                }
                appDataSet.allApps.add((AppInfo) item);
            } else if (item.itemType == 1) {
                if (item.container == -101L) {
                    model.textCache.addItem(item);
                }
                model.iconCache.addItem((FolderInfo) item);
                FolderDataManager.getInstance().scheduleLoad((FolderInfo) item, true, false);
            } else if (item.itemType == 3) {
                if (item.container == -101L) {
                    model.textCache.addItem(item);
                }
                model.layoutPool.addItem((WidgetInfo) item);
            } else if (item.itemType == 4) {
                if (item.container == -101L) {
                    model.textCache.addItem(item);
                }
                model.bitmapPool.addItem((DigitalClockInfo) item);
            }
        }
    }

    /**
     * Moves an already stored item. Position fields are overwritten, and pool membership changes
     * according to the container before the move (taken from the source snapshot) and after it.
     * Example: an app moving from -101 into folder 7 is detached from textCache and joins no pool
     * here. Moving from folder 7 to -100 adds it to widgetPool. For types 1, 3 and 4 only the
     * textCache membership changes between -101 and -100.
     */
    private void updateItemProperties(ItemInfo item, ItemInfo source, long container, long screen, int cellX, int cellY) {
        long sourceContainer;
        switch (item.itemType) {
            case 0:
                AppInfo info = (AppInfo) item;
                sourceContainer = source.container;
                info.container = container;
                info.screen = screen;
                info.cellX = cellX;
                info.cellY = cellY;
                if (sourceContainer == -101L) {
                    if (container == -100L) {
                        model.textCache.detachItem(info);
                        model.widgetPool.addItem(info);
                    } else if (container >= 0L) {
                        model.textCache.detachItem(info);
                    }
                } else if (sourceContainer == -100L) {
                    if (container == -101L) {
                        model.widgetPool.detachItem(info);
                        model.textCache.addItem(info);
                    } else if (container >= 0L) {
                        model.widgetPool.detachItem(info);
                    }
                } else if (sourceContainer >= 0L) {
                    if (container == -101L) {
                        model.textCache.addItem(info);
                    } else if (container == -100L) {
                        model.widgetPool.addItem(info);
                    }
                }
                break;
            case 1:
            case 3:
            case 4:
                sourceContainer = source.container;
                item.container = container;
                item.screen = screen;
                item.cellX = cellX;
                item.cellY = cellY;
                if (sourceContainer == -101L) {
                    if (container == -100L) {
                        model.textCache.detachItem(item);
                    }
                } else if (sourceContainer == -100L) {
                    if (container == -101L) {
                        model.textCache.addItem(item);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Items without an id get their position set and go through addItem; stored items are moved
     * through updateItemProperties.
     */
    private void moveItem(ItemInfo item, ItemInfo source, long container, long screen, int cellX, int cellY) {
        if (item.itemId == -1L) {
            item.container = container;
            item.screen = screen;
            item.cellX = cellX;
            item.cellY = cellY;
            addItem(item);
        } else {
            updateItemProperties(item, source, container, screen, cellX, cellY);
        }
    }

    /**
     * The snapshot is taken on the caller's thread before posting, so it holds the position before
     * the move even though the item itself changes later on the work thread. The mark is set only
     * on items that already have a database id. Folders are saved through the FolderInfo overload.
     */
    public void updateMoveItem(final ItemInfo item, final long container, final long screen, final int cellX, final int cellY, final boolean marked) {
        final ItemInfo source = new ItemInfo(item);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                moveItem(item, source, container, screen, cellX, cellY);
                if (marked) {
                    if (item.itemId != -1L) {
                        item.setMarked(true);
                    }
                }
                if (1 == item.itemType) {
                    FavoritesDbHelper.updateItem(context, (FolderInfo) item);
                } else {
                    FavoritesDbHelper.updateItem(context, item);
                    if (item.itemType == 4 && ((DigitalClockInfo) item).isDigitalClock()) {
                        StatsReporter.reportEvent(context, 1063);
                    }
                }
            }
        });
    }

    /**
     * The move type is worked out before moveItem changes the item, so it compares the old
     * position with the new one. Only apps whose move type is not UDG_NONE update their usage
     * record.
     */
    public void moveItemAndSave(final ItemInfo item, final long container, final long screen, final int cellX, final int cellY) {
        final ItemInfo source = new ItemInfo(item);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final UsageRecorder recorder = UsageRecorder.getInstance();
                final UsageRecorder.MoveType type = UsageRecorder.getInstance().resolveMoveType(item, source, container, screen, cellX, cellY);
                moveItem(item, source, container, screen, cellX, cellY);

                if (item.itemId != -1L) {
                    item.setMarked(true);
                }
                if (1 == item.itemType) {
                    FavoritesDbHelper.updateItem(context, (FolderInfo) item);
                } else {
                    FavoritesDbHelper.updateItem(context, item);
                    if (item.itemType == 4 && ((DigitalClockInfo) item).isDigitalClock()) {
                        StatsReporter.reportEvent(context, 1063);
                    }
                }
                if (type != UsageRecorder.MoveType.UDG_NONE) {
                    if (item.itemType == 0) {
                        AppInfo app = (AppInfo) item;
                        recorder.updateRecord(app);
                    }
                }
            }
        });
    }

    public void bindApps(List<AppInfo> apps) {
        updateItems(apps);
    }

    /**
     * Only the list reference is captured; the database write happens later on the work thread, so
     * callers should not change the list before it runs.
     */
    public void updateItems(final List<? extends ItemInfo> items) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                FavoritesDbHelper.updateItems(context, items);
            }
        });
    }

    /**
     * Removes the item from the in-memory pools and then deletes its row by itemId, both on the
     * work thread.
     */
    public void deleteItem(final ItemInfo item) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                removeItem(item);
                FavoritesDbHelper.deleteItem(context, item.itemId);
                if (item != null) {
                    if (item.itemType == 4) {
                        if (((DigitalClockInfo) item).isDigitalClock()) {
                            StatsReporter.reportEvent(context, 1062);
                        }
                    } else if (item.itemType == 0 && ((AppInfo) item).isRecommended()) {
                        StatsReporter.reportEvent(context, 1115);
                    }
                }
            }
        });
    }

    /**
     * Written only while the preference is empty. The value is "<versionCode>;<time>", where time
     * is the earlier of firstInstallTime and now. Example: version 42 installed at 1000 ms gives
     * "42;1000". A lookup failure leaves the preference empty, so the next load tries again.
     */
    private void saveFirstInstallInfo() {
        String value = DefaultPrefs.getString(context, "sp_key_first_i_info", null);
        if (TextUtils.isEmpty(value)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long now = System.currentTimeMillis();
                if (info.firstInstallTime < now) {
                    now = info.firstInstallTime;
                }
                value = info.versionCode + ";" + now;
                DefaultPrefs.putString(context, "sp_key_first_i_info", value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the folder and edits the pools on the caller's thread. The folder is inserted at
     * index 0 of iconCache with an empty title and is returned at once. Both apps are first
     * detached from widgetPool or textCache, depending on their containers. The name and category
     * are worked out later on the work thread from both package names, applied without notifying,
     * then announced on the main looper and saved.
     */
    public FolderInfo createFolder(final AppInfo first, final AppInfo second, int cellX, int cellY, long screen, long container) {
        final FolderInfo f = new FolderInfo();
        f.cellX = cellX;
        f.cellY = cellY;
        f.spanX = 1;
        f.spanY = 1;
        f.screen = screen;
        f.container = container;
        f.setTitle("");
        f.flags |= 0x80;
        if (second.container == -100L) {
            model.widgetPool.detachItem(second);
        } else if (second.container == -101L) {
            model.textCache.detachItem(second);
        }
        if (first.container == -100L) {
            model.widgetPool.detachItem(first);
        } else if (first.container == -101L) {
            model.textCache.detachItem(first);
        }
        f.add(second, 0);
        f.add(first, 0);
        model.iconCache.addItemAt(f, 0);
        FolderDataManager.getInstance().scheduleLoad(f, true, false);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                Pair pair = WorkspaceOps.createFolderName(context, first.packageName, second.packageName);
                f.category = (Integer) pair.first;
                f.setTitleWithoutNotify((CharSequence) pair.second);
                refreshItem(f);
                FavoritesDbHelper.updateItem(context, f);
                UsageRecorder.getInstance().updateRecord(first);

            }
        });

        return f;
    }

    /**
     * Stops any running APK download; calling it with none running does nothing.
     */
    public void cancelUpdate() {
        if (apkDownloadManager != null) {
            apkDownloadManager.stop();
            apkDownloadManager = null;
        }
    }

    public int getScreenCount() {
        return LauncherIdManager.getScreenCount();
    }

    public long getNewItemId() {
        return LauncherIdManager.allocateScreenId();
    }

    public int getScreenIndex(long screenId) {
        return LauncherIdManager.getScreenIndex(screenId);
    }

    /**
     * Saves the given list as the new screen order, using the context passed in rather than the
     * field.
     */
    public void removeScreens(Context context, ArrayList<Long> screenList) {
        LauncherIdManager.saveScreenOrder(context, screenList);
    }

    public void setCloudEnabled(boolean enabled) {
        categoryManager.setEnabled(enabled);
    }

    /**
     * Runs on the caller's thread: the item is put on container -100, positioned by
     * WorkspaceOps.placeOrAllocate, added to layoutPool and saved at once.
     */
    public void addItemToWorkspace(final WidgetInfo item, List<Long> folderList) {
        item.container = -100L;
        WorkspaceOps.placeOrAllocate(context, model, item, folderList);
        model.layoutPool.addItem(item);
        FavoritesDbHelper.updateItem(context, item);
    }

    public void onMemoryFreed(long progress) {
        onMemoryCleaned(progress);
    }

    /**
     * Calls listeners directly on the caller's thread. With no listener the value is kept and
     * flagged for addListener to replay.
     */
    public void onMemoryCleaned(long progress) {
        this.progress = progress;
        if (listeners.size() > 0) {
            pendingProgress = false;
            for (LauncherListener l : listeners) {
                l.onCleanSuggested(progress);
            }
        } else {
            pendingProgress = true;
        }
    }

    public void refreshCloud() {
        promotionManager.schedulePush();
    }

    /**
     * Allows one digital clock at most: returns false when one already exists in bitmapPool or no
     * "clock_gadget" can be found. A new clock is placed on the first screen at cell 0,0 with a
     * 4x1 span, adjusted by placeOrAllocate, saved, and announced to listeners directly on the
     * caller's thread, with the folder id list that placeOrAllocate received.
     */
    public boolean addClockGadget() {
        GadgetList gadgets = model.bitmapPool;
        boolean consume;
        for (int i = 0, size = gadgets.size(); i < size; i++) {
            if (gadgets.getItem(i).isDigitalClock()) {
                consume = false;
                return consume;
            }
        }
        DigitalClockInfo gadget = GadgetLookup.findGadgetByName(context, "clock_gadget");
        if (gadget != null) {
            gadget.container = -100L;
            gadget.cellX = 0;
            gadget.cellY = 0;
            gadget.spanX = 4;
            gadget.spanY = 1;
            gadget.screen = LauncherIdManager.getScreenId(0);
            ArrayList<Long> folderList = new ArrayList<Long>();
            WorkspaceOps.placeOrAllocate(context, model, gadget, folderList);
            model.bitmapPool.addItem(gadget);
            FavoritesDbHelper.updateItem(context, gadget);
            List<ItemInfo> items = new ArrayList<ItemInfo>(1);
            items.add(gadget);
            for (LauncherListener l : listeners) {
                l.onItemsAdded(folderList, items);
            }
            consume = true;
        } else {
            consume = false;
        }
        return consume;
    }

    public boolean getMenuState() {
        return updateInfo != null && updateInfo.isLatestInstalled();
    }

    public void refreshDownloadProgress() {
        downloadUpdate();
    }

    /**
     * Cancels notification id 120 and collapses the status bar first. Because of short-circuiting,
     * an update with fromGooglePlay false downloads the APK without trying the market, while one
     * with fromGooglePlay true first tries the market and downloads only if that call returns
     * false. In every case a download starts only when updateInfo is non-null and no download
     * manager exists. With a null updateInfo the market is still tried, but nothing is downloaded.
     */
    public void downloadUpdate() {
        NotificationHelper.cancel(120);
        DeviceUtils.collapseStatusBar(LauncherApplication.appContext);

        if ((updateInfo != null && !updateInfo.fromGooglePlay
                || !ExternalLinkOpener.openMarket(context, "com.lorritec.launcher", true))
                && apkDownloadManager == null && updateInfo != null) {
            apkDownloadManager = new UpdateApkDownloadManager(updateInfo, downloadListener);
            apkDownloadManager.deleteOldApk();
            apkDownloadManager.start();
            ToastUtils.showToast(context, context.getString(R.string.update_start_download_apk));
        }
    }

    /**
     * Keeps performCheck to a single cloud check at a time; it is cleared in the finally block of
     * the background task.
     */
    private boolean updating = false;
    /**
     * Low 16 bits of the clock, so 0 to 65535; a check result whose tag equals it came from this
     * process's own manual check. Example: a clock ending in 0x6789 gives 26505.
     */
    private int requestId = (int) (System.currentTimeMillis() & 0xFFFF);

    /**
     * With the latest version already installed it goes straight to downloadUpdate. Otherwise it
     * starts a cloud check in the background with a new requestId and waits up to five minutes for
     * the result. A negative result, a timeout or any exception shows the network error toast on
     * the main looper. The actual answer arrives later as a check broadcast, handled in
     * MSG_UPDATE_CHECKED.
     */
    public void performCheck() {
        if (updateInfo != null) {
            StatsReporter.reportEvent(context, 1112);
            if (updateInfo.isLatestInstalled()) {
                downloadUpdate();
            } else {
                ToastUtils.showToast(context, context.getString(R.string.update_start));
                if (!updating) {
                    updating = true;
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            requestId = (int) (System.currentTimeMillis() & 0xFFFF);
                            cloudCheckFuture = CloudScheduler.start(context, true, requestId);
                            int result = -1;
                            try {
                                result = cloudCheckFuture.get(5, TimeUnit.MINUTES);
                            } catch (Exception e) {
                                result = -1;
                            } finally {
                                updating = false;
                                if (result < 0) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(context, context.getString(R.string.update_network_err));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * What-codes must stay distinct within each handler because removeMessages matches on them.
     * The work handler uses 2 to 10; the main handler uses 16 (1<<4), 32 (1<<5) and 48.
     */
    private static final int MSG_INFO_INSTALL = 1 << 1;
    private static final int MSG_INFO_CHANGE = 3;
    private static final int MSG_INFO_UNINSTALL = 1 << 2;
    private static final int MSG_EXTERNAL_UNAVAILABLE = 5;
    private static final int MSG_EXTERNAL_AVAILABLE = 6;
    private static final int MSG_UPDATE_PROMPT = 7;
    private static final int MSG_UPDATE_CHECKED = 8;
    private static final int MSG_SCREEN_ON = 9;
    private static final int MSG_SCREEN_OFF = 10;
    private static final int MSG_INFO_REPLACE = 1 << 4;
    private static final int MSG_DOWNLOAD_STATUS = 1 << 5;
    private static final int MSG_START_SERVICE = 48;

    class WorkHandler extends Handler {
        private WorkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Takes items that left the model and drops them from their folder or pool. An app removed
         * from a folder reloads that folder's data. When loaded is true and a folder becomes
         * invalid, an empty folder is removed, and a folder left with one app is replaced by that
         * app, which takes the folder's position and container and joins widgetPool. subRemove is
         * moved into removeList and cleared. Then all removed items and folders are deleted from
         * the database and the promoted apps are saved.
         */
        private void processChanges(List<ItemInfo> removeList, List<ItemInfo> subRemove) {
            if (removeList != null && removeList.size() != 0) {
                final List<FolderInfo> removeFolders = new ArrayList<FolderInfo>(4);
                final List<AppInfo> addApps = new ArrayList<AppInfo>(4);
                FolderInfo folder;
                int size = removeList.size();
                for (int i = size - 1; i >= 0; i--) {
                    ItemInfo item = removeList.get(i);
                    if (item.isInContainer()) {
                        for (int j = model.iconCache.size() - 1; j >= 0; j--) {
                            folder = model.iconCache.getItem(j);
                            if (item.container == folder.itemId) {
                                if (folder.size() > 0) {
                                    folder.remove((AppInfo) item, 0);
                                    FolderDataManager.getInstance().scheduleLoad(folder, true, false);
                                }
                                if (loaded) {
                                    if (!folder.isValid()) {
                                        if (folder.size() == 0) {
                                            model.iconCache.moveItem(j, 0);
                                            FolderDataManager.getInstance().removeFolder(folder);
                                            removeFolders.add(folder);
                                            break;
                                        } else if (folder.size() == 1) {
                                            // A folder with a single app is replaced by the app itself
                                            AppInfo info = folder.removeAt(0, 0);
                                            info.screen = folder.screen;
                                            info.container = folder.container;
                                            info.cellX = folder.cellX;
                                            info.cellY = folder.cellY;
                                            model.iconCache.moveItem(j, 0);
                                            FolderDataManager.getInstance().removeFolder(folder);
                                            removeFolders.add(folder);
                                            addApps.add(info);
                                            model.widgetPool.addItem(info);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } else if (item.container == -100L) {
                        model.widgetPool.detachItem((AppInfo) item);
                    } else if (item.container == -101L) {
                        model.textCache.detachItem(item);
                    }
                }
                if (subRemove.size() > 0) {
                    removeList.addAll(subRemove);
                    subRemove.clear();
                }
                FavoritesDbHelper.deleteItems(context, removeList);
                if (removeFolders.size() > 0) {
                    FavoritesDbHelper.deleteItems(context, removeFolders);
                    removeFolders.clear();
                }
                if (addApps.size() > 0) {
                    FavoritesDbHelper.updateItems(context, addApps);
                    addApps.clear();
                }
            }
        }

        /**
         * Appends to the list the folder holding each in-folder item, one time per folder id. The
         * loop starts from the original last index and counts down, so appended folders are never
         * visited. Example: two apps in folder 7 add folder 7 once. Null or empty lists are left
         * as they are.
         */
        private void fillLinkedItems(List<ItemInfo> changeList) {
            if (changeList == null || changeList.size() == 0) {
                return;
            }
            HashSet<Long> checked = new HashSet<Long>(2);
            ItemInfo item;
            for (int i = changeList.size() - 1; i >= 0; i--) {
                item = changeList.get(i);
                if (item.isInContainer() && !checked.contains(item.container)) {
                    for (int j = model.iconCache.size() - 1; j >= 0; j--) {
                        FolderInfo folder = model.iconCache.getItem(j);
                        if (item.container == folder.itemId) {
                            changeList.add(folder);
                            checked.add(folder.itemId);
                            break;
                        }
                    }
                }
            }
            checked.clear();
        }

        /**
         * subRemove gathers widgets of uninstalled packages for database deletion; now is read
         * once so every throttle in one message compares with the same time.
         */
        @Override
        public void handleMessage(Message msg) {
            String[] pkgs;
            final List<ItemInfo> subRemove = new ArrayList<ItemInfo>(4);
            long now = System.currentTimeMillis();
            switch (msg.what) {
                case MSG_INFO_INSTALL:
                case MSG_INFO_CHANGE:
                case MSG_INFO_UNINSTALL:
                    pkgs = (String[]) msg.obj;
                    switch (msg.what) {
                        case MSG_INFO_INSTALL:
                            for (String pck : pkgs) {
                                appDataSet.addAppsForPackage(context, pck);
                                reportAppVersion(pck);
                            }
                            StatsReporter.reportEvent(context, 1052);
                            break;
                        case MSG_INFO_CHANGE:
                            for (String pck : pkgs) {
                                appDataSet.updateAppsForPackage(context, pck);
                            }
                            StatsReporter.reportEvent(context, 1053);
                            break;
                        case MSG_INFO_UNINSTALL:
                            for (String pck : pkgs) {
                                appDataSet.removeAppsOfPackage(pck);
                                // Widgets whose provider belongs to the removed package are taken
                                // out of layoutPool at once; their rows are deleted only when
                                // processChanges runs with subRemove, which happens only when
                                // changeList is non-empty.
                                for (int i = model.layoutPool.size() - 1; i >= 0; i--) {
                                    WidgetInfo info = model.layoutPool.getItem(i);
                                    ComponentName cn = info.provider;
                                    if (cn != null && cn.getPackageName().equals(pck)) {
                                        model.layoutPool.removeAt(i);
                                        subRemove.add(info);
                                    }
                                }
                            }
                            StatsReporter.reportEvent(context, 1054);
                            break;
                        default:
                            break;
                    }

                    // The staging lists are copied and cleared so the next message starts empty.
                    // visibleApps becomes addList, removedApps becomes changeList (passed to
                    // processChanges and reported as removed), and updatedApps becomes removeList
                    // (saved and reported as updated).
                    List<ItemInfo> addList = new ArrayList<ItemInfo>(appDataSet.visibleApps);
                    List<ItemInfo> changeList = new ArrayList<ItemInfo>(appDataSet.removedApps);
                    List<ItemInfo> removeList = new ArrayList<ItemInfo>(appDataSet.updatedApps);
                    appDataSet.visibleApps.clear();
                    appDataSet.removedApps.clear();
                    appDataSet.updatedApps.clear();

                    // Before the first resume, changes are not sent incrementally; a full rebind
                    // is requested instead.
                    if (!resumed) {
                        loaded = true;
                    }
                    ArrayList<Long> folderList = new ArrayList<Long>(1);
                    List<ItemInfo> removedItems = new ArrayList<ItemInfo>(1);

                    if (addList.size() > 0) {
                        List<ItemInfo> changedList = new ArrayList<ItemInfo>(2);
                        ArrayList infos = new ArrayList(addList);
                        // New apps are put into folders or onto the workspace. changedList returns
                        // the folders that were touched. An invalid folder among them is dropped,
                        // and when it holds exactly one app, that app moves to the folder's place
                        // in container -100. The remaining folders are saved together with the new
                        // apps.
                        WorkspaceOps.startAddToFolder(context, model, appConfig, pkgs, infos, changedList, removedItems, folderList, true);
                        for (int i = changedList.size() - 1; i >= 0; i--) {
                            FolderInfo folder = (FolderInfo) changedList.get(i);
                            if (!folder.isValid()) {
                                model.iconCache.removeItem(folder, 1);
                                FolderDataManager.getInstance().removeFolder(folder);
                                changedList.remove(i);
                                if (folder.size() == 1) {
                                    AppInfo info = folder.get(0);
                                    info.container = -100L;
                                    info.screen = folder.screen;
                                    info.cellX = folder.cellX;
                                    info.cellY = folder.cellY;
                                    model.widgetPool.addItem(info);
                                }
                            }
                        }
                        addList.addAll(changedList);
                        FavoritesDbHelper.updateItems(context, addList);
                    }
                    if (changeList.size() > 0) {
                        processChanges(changeList, subRemove);
                    }
                    if (removeList.size() > 0) {
                        fillLinkedItems(removeList);
                        FavoritesDbHelper.updateItems(context, removeList);
                    }
                    // A pending full bind takes the place of incremental callbacks. Otherwise
                    // items displaced during placement are reported together with removeList to
                    // onItemsUpdated, and changeList goes to onItemsRemoved.
                    if (loaded) {
                        mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
                    } else {
                        if (removedItems.size() > 0) {
                            removeList.addAll(removedItems);
                            removedItems.clear();
                        }
                        notifyChanges(folderList, addList, changeList, removeList);
                    }
                    break;
                // Each package in the message is checked against allApps. The first app seen from
                // a package moves it from needCheck to checked, so every app of that package gets
                // resolved again. Apps that still resolve are decorated again and reported as
                // updated with their folders; the others are removed. Apps of other packages are
                // resolved again only when isSupported. Example: for packages A and B with only A
                // in allApps, A's apps are refreshed and B is sent on as a new install.
                case MSG_EXTERNAL_AVAILABLE:
                    pkgs = (String[]) msg.obj;
                    if (pkgs != null && pkgs.length != 0) {
                        if (!resumed) {
                            loaded = true;
                        }
                        final List<ItemInfo> changedList = new ArrayList<ItemInfo>(2);
                        final List<ItemInfo> addApps = new ArrayList<ItemInfo>(pkgs.length);
                        final ArrayList<Long> add = new ArrayList<Long>(1);
                        final ArrayList<ItemInfo> addItems = new ArrayList<ItemInfo>(1);
                        HashSet<String> needCheck = new HashSet<String>();
                        HashSet<String> checked = new HashSet<String>(pkgs.length);
                        for (String pck : pkgs) {
                            needCheck.add(pck);
                        }
                        PackageManager pm = context.getPackageManager();
                        ResolveInfo resolveInfo;
                        boolean check;
                        for (int i = appDataSet.allApps.size() - 1; i >= 0; i--) {
                            AppInfo info = appDataSet.allApps.get(i);
                            check = false;
                            if (needCheck.contains(info.packageName)) {
                                needCheck.remove(info.packageName);
                                checked.add(info.packageName);
                                check = true;
                            }
                            if (!check && checked.contains(info.packageName)) {
                                check = true;
                            }
                            if (check) {
                                resolveInfo = pm.resolveActivity(info.intent, 0);
                                if (resolveInfo == null) {
                                    appDataSet.allApps.remove(i);
                                    changedList.add(info);
                                } else {
                                    iconCache.remove(info.intent);
                                    iconCache.decorate(info, resolveInfo);
                                    addApps.add(info);
                                }
                            } else if (info.isSupported()) {
                                resolveInfo = pm.resolveActivity(info.intent, 0);
                                if (resolveInfo == null) {
                                    appDataSet.allApps.remove(i);
                                    changedList.add(info);
                                }
                            }
                        }
                        // Parent folders of the refreshed apps are added so they are reported as
                        // updated together with the apps.
                        fillLinkedItems(addApps);
                        processChanges(changedList, subRemove);
                        if (loaded) {
                            mainHandler.sendEmptyMessage(MSG_INFO_REPLACE);
                        } else {
                            // add and addItems are never filled in this branch, so the
                            // onItemsAdded call inside notifyChanges is skipped and only removals
                            // and updates are reported.
                            notifyChanges(add, addItems, changedList, addApps);
                        }
                        // Packages not known yet are handled as new installs
                        if (needCheck.size() > 0) {
                            pkgs = new String[needCheck.size()];
                            needCheck.toArray(pkgs);
                            sendMessage(obtainMessage(MSG_INFO_INSTALL, pkgs));
                        }
                        needCheck.clear();
                        checked.clear();
                    }
                    break;
                // A dialog prompt goes to the current listeners, or is flagged pending when there
                // are none. The manual flag is true only when the update info's tag matches
                // requestId.
                case MSG_UPDATE_PROMPT:
                    if (updateInfo.promptType != UpdateInfo.PromptType.NONE) {
                        if (updateInfo.promptType == UpdateInfo.PromptType.DIALOG) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listeners.size() > 0) {
                                        pendingDialog = false;
                                        for (LauncherListener l : listeners) {
                                            l.onUpdateAvailable(updateInfo, requestId == updateInfo.tag);
                                        }
                                    } else {
                                        pendingDialog = true;
                                    }
                                }
                            });
                        }
                        // The notification is sent for the notification type, and also for any
                        // other prompt type while isHomeLauncherCurrent() is true.
                        if (updateInfo.promptType == UpdateInfo.PromptType.NOTIFICATION || UpdateInfo.isHomeLauncherCurrent()) {
                            NotificationHelper.dispatch(120, updateInfo);
                        }
                    }
                    break;
                // Results whose intent fails to parse are ignored, and any exception drops the
                // message. "No update" shows a toast only for this process's own request, clears
                // the stored local version, cancels notification 120 and tells listeners the
                // update is not ready. An available update is acted on only for our own request or
                // when not checked recently.
                case MSG_UPDATE_CHECKED:
                    try {
                        if (msg.obj != null && msg.obj instanceof Intent) {
                            Intent intent = (Intent) msg.obj;
                            if (updateInfo.parseIntent(intent)) {
                                if (!updateInfo.needUpdate) {
                                    if (requestId == updateInfo.tag) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showToast(context, context.getString(R.string.update_check_no_update));
                                            }
                                        });
                                    }
                                    updateInfo.clearLocalVersion();
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotificationHelper.cancel(120);
                                            for (LauncherListener l : listeners) {
                                                l.onInstallStateChanged(false);
                                            }
                                        }
                                    });
                                } else if (requestId == updateInfo.tag || !updateInfo.isRecentlyChecked()) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (LauncherListener l : listeners) {
                                                l.onInstallStateChanged(updateInfo.needUpdate);
                                            }
                                        }
                                    });
                                    // The prompt waits for its image: it is queued now only if a
                                    // cached local path is found within the cache expiry.
                                    // Otherwise the FILE_DOWNLOAD_TASK broadcast queues it once
                                    // the image download finishes. Without prompt content it is
                                    // queued at once.
                                    if (updateInfo.hasPromptContent()) {
                                        ArrayList<String> urls = new ArrayList<String>(1);
                                        if (updateInfo.promptType == UpdateInfo.PromptType.DIALOG) {
                                            urls.add(updateInfo.dialogImage);
                                        } else if (updateInfo.promptType == UpdateInfo.PromptType.NOTIFICATION) {
                                            urls.add(updateInfo.notificationImage);
                                        }
                                        List<String> resolvedPaths = FileDownloader.resolveLocalPaths(context, urls, appConfig.getCacheExpireSeconds());
                                        if (resolvedPaths != null && resolvedPaths.size() > 0 && !TextUtils.isEmpty(resolvedPaths.get(0))) {
                                            updateInfo.imageUrl = resolvedPaths.get(0);
                                            workHandler.removeMessages(MSG_UPDATE_PROMPT);
                                            workHandler.sendEmptyMessage(MSG_UPDATE_PROMPT);
                                        }
                                    } else {
                                        workHandler.removeMessages(MSG_UPDATE_PROMPT);
                                        workHandler.sendEmptyMessage(MSG_UPDATE_PROMPT);
                                    }
                                    updateInfo.saveToPreferences();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // The cloud check runs at most once every five minutes, and a clock that went
                // backwards (now before the last check) also allows it. With auto-clean on, a
                // clean notice left by screen-off is shown once. Otherwise, at most hourly and
                // only when the tools-notification preference is off, the check-default service is
                // started.
                case MSG_SCREEN_ON:
                    StatsReporter.reportEvent(context, 1051);
                    if (now < lastCloudCheckTime || now - lastCloudCheckTime > 300000L) {
                        lastCloudCheckTime = now;
                        if (CloudScheduler.isUpdateDue(context)) {
                            CloudScheduler.start(context, false, 0);
                        }
                    }
                    if (DefaultPrefs.getBoolean(context, "sp_key_batt_sav_autoclean_enabled", false)) {
                        if (pendingAutoClean) {
                            new BatteryCleanNotifier(context).show();
                            pendingAutoClean = false;
                        }
                    } else {
                        if ((now < lastNotifyTime || now - lastNotifyTime > 3600000L)
                                && !DefaultPrefs.getBoolean(context, "sp_key_tools_notification_enabled", true)) {
                            String top = DeviceUtils.getForegroundPackageName(context);
                            Intent i = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT").setPackage("com.lorritec.launcher").putExtra("extra_fordefault_action", 0);
                            // When this app is not the default launcher, another app is in front
                            // and at least 24 hours have passed since the last attempt, the
                            // service starts only if the foreground package has a HOME activity,
                            // with extra_clean_direct false. In every other case it starts at once
                            // with extra_clean_direct true.
                            if (!PackageHelper.isDefaultLauncher(context) && !"com.lorritec.launcher".equals(top)
                                    && now - lastDefaultLaunchTime >= 86400000L) {
                                if (!TextUtils.isEmpty(top)) {
                                    PackageManager pm = context.getPackageManager();
                                    Intent home = new Intent(Intent.ACTION_MAIN);
                                    home.addCategory(Intent.CATEGORY_HOME);
                                    home.setPackage(top);
                                    ResolveInfo info = pm.resolveActivity(home, 0);
                                    if (info != null) {
                                        lastDefaultLaunchTime = now;
                                        DefaultPrefs.putLong(context, "sp_key_clean_notification_last_time_launch_self", lastDefaultLaunchTime);
                                        i.putExtra("extra_clean_direct", false);
                                        lastNotifyTime = now;
                                        context.startService(i);
                                    }
                                }
                            } else {
                                i.putExtra("extra_clean_direct", true);
                                lastNotifyTime = now;
                                context.startService(i);
                            }
                        }
                    }
                    break;
                // With auto-clean enabled, and at most once every five minutes, asks the tools
                // service for operation 11 and arms pendingAutoClean for the next screen-on.
                case MSG_SCREEN_OFF:
                    if (DefaultPrefs.getBoolean(context, "sp_key_batt_sav_autoclean_enabled", false)) {
                        if (now < lastToolsNotifyTime || now - lastToolsNotifyTime > 300000L) {
                            context.startService(new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").setPackage("com.lorritec.launcher").putExtra("extra_tools_notify_operation", 11));
                            lastToolsNotifyTime = now;
                            pendingAutoClean = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs listener callbacks on the main looper.
     */
    class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean finished = false;
            switch (msg.what) {
                // Only listeners that report isLoading() get the full set of screens, apps,
                // folders, widgets and gadgets. onLoadFinished is called for each listener even if
                // binding throws. finished carries the isLoading result, so a listener that threw
                // partway still sees true. Afterwards loaded is cleared, and the launcher service
                // is started 3000 ms later.
                case MSG_INFO_REPLACE:
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        LauncherListener listener = listeners.get(i);
                        try {
                            finished = false;
                            if (finished = listener.isLoading()) {
                                listener.onScreensLoaded(LauncherIdManager.getScreenIds());
                                listener.onAppsLoaded(model.widgetPool.getItems());
                                listener.onAppsLoaded(model.textCache.getItems());
                                listener.onFoldersLoaded(model.iconCache.getItems());
                                listener.onWidgetsLoaded(model.layoutPool.getItems());
                                listener.onGadgetsLoaded(model.bitmapPool.getItems());
                            }
                        } catch (Exception e) {
                        } finally {
                            listener.onLoadFinished(finished);
                        }
                    }
                    loaded = false;
                    sendEmptyMessageDelayed(MSG_START_SERVICE, 3000);
                    break;
                case MSG_DOWNLOAD_STATUS:
                    // Forwards arg1 to each listener's onReloadRequested, walking the list
                    // backwards; an exception from one listener does not stop the others.
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        try {
                            listeners.get(i).onReloadRequested(msg.arg1);
                        } catch (Exception e) {

                        }
                    }
                    break;
                case MSG_START_SERVICE:
                    context.startService(new Intent(context, LauncherService.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks are called on the main looper, except the direct calls from addClockGadget and
     * onMemoryCleaned, which use the caller's thread.
     */
    public interface LauncherListener extends ModelCallbacks, BindCallbacks {
        public void onCleanSuggested(long total);

        public void onUpdateAvailable(UpdateInfo updateInfo, boolean manual);

        public void onItemsAdded(List<Long> folders, List<? extends ItemInfo> items);

        public void onInstallStateChanged(boolean ready);

        public void onItemsRemoved(List<? extends ItemInfo> items);

        public void onItemsUpdated(List<? extends ItemInfo> items);
    }
}
