package com.lorritec.launcher.mode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Owns the launcher model: the icon cache, the grid settings, the worker thread and the
 * LauncherOperator, which it registers for the broadcasts it handles.
 */
public class ModeManager implements Application.ActivityLifecycleCallbacks {
    private static ModeManager instance;
    private static HandlerThread workerThread;
    private final Context context;
    private final AppInfoDecorator iconCache;
    private final LauncherMode mode;
    private LauncherOperator operator;
    private Activity launcher;

    private ModeManager(Context context) {
        this.context = context;
        this.iconCache = new AppInfoDecorator(context);
        this.mode = new LauncherMode(context);
    }

    /**
     * Runs in every process, so it only sets up what is cheap. The model belongs to one
     * application object.
     */
    public static void init(Context context) {
        synchronized (ModeManager.class) {
            if (instance == null || instance.context != context) {
                if (instance != null && instance.operator != null) {
                    LocalBroadcastManager.getInstance(instance.context).unregisterReceiver(instance.operator);
                }
                workerThread = new HandlerThread("model");
                workerThread.start();
                instance = new ModeManager(context);
            }
        }
    }

    /**
     * Main process only: builds the operator, which starts loading the workspace.
     */
    public static void initDefaults() {
        instance.createOperator();
    }

    public static ModeManager getInstance() {
        return instance;
    }

    public static HandlerThread getWorkerThread() {
        return workerThread;
    }

    private synchronized void createOperator() {
        if (operator != null) {
            return;
        }
        operator = new LauncherOperator(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        context.registerReceiver(operator, filter);
        filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(operator, filter);
        filter = new IntentFilter("org.interlaken.action.CATEGORY_UPDATED");
        filter.addAction("com.jwan.launcher.action.SVRF");
        filter.addAction("com.jwan.launcher.action.CKUGR");
        filter.addAction("org.interlaken.action.FILE_DOWNLOAD_TASK");
        filter.addAction("org.interlaken.action.CATEGORY_PROMOTION_UPDATED");
        LocalBroadcastManager.getInstance(context).registerReceiver(operator, filter);
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    public Context getContext() {
        return context;
    }

    public AppInfoDecorator getIconCache() {
        return iconCache;
    }

    public AppInfoDecorator getAppInfoDecorator() {
        return iconCache;
    }

    public LauncherOperator getLauncherOperator() {
        return operator;
    }

    public LauncherOperator getOperator() {
        return operator;
    }

    public LauncherOperator getAppModel() {
        return operator;
    }

    public LauncherOperator getCleanController() {
        return operator;
    }

    public LauncherOperator getUpdateHelper() {
        return operator;
    }

    public LauncherOperator getItemUpdater() {
        return operator;
    }

    public void setLauncher(Activity launcher) {
        this.launcher = launcher;
    }

    public LauncherMode getCurrentMode() {
        return mode;
    }

    public LauncherMode getAppState() {
        return mode;
    }

    public LauncherMode getState() {
        return mode;
    }

    public LauncherMode getLauncherMode() {
        return mode;
    }

    public LauncherMode getModeConfig() {
        return mode;
    }

    public LauncherMode getConfigManager() {
        return mode;
    }

    public LauncherMode getLauncherState() {
        return mode;
    }

    public LauncherMode getProfile() {
        return mode;
    }

    public LauncherMode getSettings() {
        return mode;
    }

    public LauncherMode getGrid() {
        return mode;
    }

    public LauncherMode getMode() {
        return mode;
    }

    public LauncherMode getProvider() {
        return mode;
    }

    /**
     * The switcher opened from the tools notification runs over other apps; nothing in the model
     * depends on it being open.
     */
    public void onOpenSwitcher() {
    }

    public void onSwitcherFinished() {
    }

    // The launcher activity's lifecycle drives the operator.
    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == launcher) {
            operator.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == launcher) {
            operator.onResume();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == launcher) {
            operator.onStop();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
