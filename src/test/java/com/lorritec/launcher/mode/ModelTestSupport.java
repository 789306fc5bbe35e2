package com.lorritec.launcher.mode;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.mode.cache.UsageRecorder;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.UpdateInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.LauncherIdManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the model as the program does: apps installed on the device, package broadcasts, and a
 * listener that records what the operator binds.
 */
class ModelTestSupport {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void install(String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.name = cn.getClassName();
        activity.packageName = pkg;
        activity.nonLocalizedLabel = pkg;
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    static void broadcast(String action, String pkg, boolean replacing) {
        context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void localBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for what the operator has queued on its work thread, then runs the main thread. */
    static LauncherOperator await() throws Exception {
        LauncherOperator operator = ModeManager.getInstance().getLauncherOperator();
        CountDownLatch latch = new CountDownLatch(1);
        operator.postAfterLoad(latch::countDown);
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("model still busy");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return operator;
    }

    /**
     * Waits until no model of this or an earlier test is still loading: the loads share
     * singletons, as one process never runs two.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= "work".equals(t.getName()) && t.getState() != Thread.State.WAITING;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** The model the application started, loaded; started again if a concurrent load broke it. */
    static LauncherOperator ready() throws Exception {
        settle();
        Field handler = LauncherOperator.class.getDeclaredField("workHandler");
        handler.setAccessible(true);
        LauncherOperator operator = ModeManager.getInstance().getLauncherOperator();
        return ((android.os.Handler) handler.get(operator)).getLooper().getThread().isAlive() ? await() : restart(false);
    }

    /** Starts the model again as a new launcher process would, on the saved workspace or afresh. */
    static LauncherOperator restart(boolean firstStart) throws Exception {
        settle();
        LauncherOperator old = ModeManager.getInstance().getLauncherOperator();
        context().unregisterReceiver(old);
        LocalBroadcastManager.getInstance(context()).unregisterReceiver(old);
        Field instance = ModeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field queue = FolderSortQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        Field history = UsageRecorder.class.getDeclaredField("instance");
        history.setAccessible(true);
        history.set(null, null);
        Method reset = LauncherIdManager.class.getDeclaredMethod("reset", Context.class);
        reset.setAccessible(true);
        reset.invoke(null, context());
        DefaultPrefs.putBoolean(context(), "launcher.first.load", firstStart);
        ModeManager.init(context());
        ModeManager.initDefaults();
        return await();
    }

    /** Intents of the saved apps. */
    static List<String> savedIntents() {
        List<String> intents = new ArrayList<String>();
        Cursor c = context().getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                new String[] {"intent"}, "itemType=0", null, null);
        while (c.moveToNext()) {
            intents.add(String.valueOf(c.getString(0)));
        }
        c.close();
        return intents;
    }

    static boolean saved(List<String> intents, String pkg) {
        for (String intent : intents) {
            if (intent.contains("component=" + pkg + "/")) {
                return true;
            }
        }
        return false;
    }

    static AppInfo find(List<? extends ItemInfo> items, String pkg) {
        for (ItemInfo item : items) {
            if (item instanceof AppInfo && pkg.equals(((AppInfo) item).packageName)) {
                return (AppInfo) item;
            }
            if (item instanceof FolderInfo) {
                AppInfo app = find(((FolderInfo) item).getAppInfos(), pkg);
                if (app != null) {
                    return app;
                }
            }
        }
        return null;
    }

    /** Records what the operator hands to the launcher. */
    static class Recorder implements LauncherOperator.LauncherListener {
        final List<Long> screens = new ArrayList<Long>();
        final List<ItemInfo> items = new ArrayList<ItemInfo>();
        final List<DigitalClockInfo> gadgets = new ArrayList<DigitalClockInfo>();
        final List<ItemInfo> added = new ArrayList<ItemInfo>();
        final List<ItemInfo> removed = new ArrayList<ItemInfo>();
        final List<ItemInfo> updated = new ArrayList<ItemInfo>();
        final List<ItemInfo> moved = new ArrayList<ItemInfo>();
        boolean finished;
        Boolean updateReady;
        int reloads;

        @Override
        public boolean isLoading() {
            screens.clear();
            items.clear();
            gadgets.clear();
            return true;
        }

        @Override
        public void onScreensLoaded(List<Long> ids) {
            screens.addAll(ids);
        }

        @Override
        public void onAppsLoaded(List<? extends ItemInfo> apps) {
            items.addAll(apps);
        }

        @Override
        public void onFoldersLoaded(List<FolderInfo> folders) {
            items.addAll(folders);
        }

        @Override
        public void onWidgetsLoaded(List<WidgetInfo> widgets) {
            items.addAll(widgets);
        }

        @Override
        public void onGadgetsLoaded(List<DigitalClockInfo> list) {
            gadgets.addAll(list);
        }

        @Override
        public void onLoadFinished(boolean bound) {
            finished = bound;
        }

        @Override
        public void onReloadRequested(int loadId) {
            reloads++;
        }

        @Override
        public void onPageItemsAdded(int loadId, List<ItemInfo> list, long screenId) {
            moved.addAll(list);
        }

        @Override
        public void onCleanSuggested(long total) {
        }

        @Override
        public void onUpdateAvailable(UpdateInfo updateInfo, boolean manual) {
        }

        @Override
        public void onItemsAdded(List<Long> folders, List<? extends ItemInfo> list) {
            added.addAll(list);
        }

        @Override
        public void onInstallStateChanged(boolean ready) {
            updateReady = ready;
        }

        @Override
        public void onItemsRemoved(List<? extends ItemInfo> list) {
            removed.addAll(list);
        }

        @Override
        public void onItemsUpdated(List<? extends ItemInfo> list) {
            updated.addAll(list);
        }
    }

    /** Adds a recorder to the operator and lets it bind the loaded workspace. */
    static Recorder bind(LauncherOperator operator) throws Exception {
        Recorder recorder = new Recorder();
        operator.addListener(recorder);
        operator.startLoading();
        await();
        return recorder;
    }
}
