/*
 * Runs per-process startup. It skips the crash-report process, starts crash collection and sets
 * the shared appContext. It then records the first install time and the screen-size flag. After
 * that it runs the main-process startup tasks or, in the :sto process, creates and initializes a
 * PlusContext helper. The stoProcess flag set in onCreate decides whether later lifecycle
 * callbacks shut down the background executor or forward configuration and memory events to that
 * helper.
 */
package com.lorritec.launcher.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lorritec.launcher.crashcollector.CrashCollector;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.folder.PromoShownRecorder;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.startup.StartupTasks;
import com.pridevan.base.util.AppUtils;
import com.pridevan.plus.PlusContext;

import lib.base.common.util.HashUtils;

public class LauncherApplication extends Application {

    private static PlusContext helper;
    public static Context appContext;
    private static boolean largeScreen = false;
    public static long lastStartTime = 0;
    private boolean stoProcess = false;
    @Override
    public void onCreate() {

        super.onCreate();
        String processName = AppUtils.getProcessName();
        // A null process name or the crash-report process gets none of the setup below.
        if (null == processName || "com.jwan.crashreport".equals(processName)) {
            return;
        }
        CrashCollector.getInstance(this).start();
        String packageName = getPackageName();
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            HashUtils.digest("MD5", signatures[0].toByteArray());
            // appContext is set only when the package lookup succeeds; VirtualEntryActivity treats
            // a null appContext as a broken install.
            appContext = getApplicationContext();
        } catch (PackageManager.NameNotFoundException e) {
        }
        ModeManager.init(appContext);
        Resources resources = appContext.getResources();
        if (resources != null) {
            Configuration cfg = resources.getConfiguration();
            if (cfg != null) {
                // Keeps only the size bits of screenLayout; both large and xlarge count as a large
                // screen.
                int screenSize = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                largeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }
        }
        // 首次安装时间
        long time = DefaultPrefs.getLong(appContext, "key_rate_install_time", 0l);
        // Written only while the stored value is still 0, so the first launch's time is kept on
        // later starts.
        if (time == 0) {
            DefaultPrefs.putLong(appContext, "key_rate_install_time", System.currentTimeMillis());
        }
        // Only the main process, named after the package, runs the launcher startup; process names
        // other than :sto get just the common setup above.
        if (processName.equals(packageName)) {
            ModeManager.initDefaults();
            BackgroundExecutor.getInstance();
            StartupTasks.run(appContext);
            PromoShownRecorder.getInstance(appContext);
        } else if (processName.equals(packageName + ":sto")) {
            stoProcess = true;
            initStoProcess();
        }
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only the main process creates the executor during onCreate, so the :sto process skips
        // shutting it down.
        if (!stoProcess) {
            BackgroundExecutor.getInstance().shutdown();
        }
    }

    private void initStoProcess(){
        // Reuses an existing helper but calls init on every invocation.
        if(stoProcess){
            if(helper == null){
                helper = new PlusContext(this);
            }
            helper.init();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(stoProcess){
            if(helper!=null){
                helper.onConfigurationChanged(newConfig);
            }
        }
    }
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(stoProcess){
            if(helper!=null){
                helper.onTrimMemory(level);
            }
        }
    }

}
