/*
 * Scans running app processes on a background executor, collecting the package names it may kill
 * and totalling their memory and background-level count. The totals reach the main thread through
 * CleanHandler and then ScanCallback. pendingKillList is shared between workers and changed only
 * under lock, while cleanDone is set on the main thread and read by the kill task.
 * killPendingProcesses acts only after a scan has been reported, so it must follow onScanResult;
 * with a null callback cleanDone never becomes true and nothing is killed.
 */
package com.lorritec.launcher.processclear;

import base.common.android.util.PackageHelper;
import common.util.system.service.SystemServiceLocator;
import com.lorritec.launcher.executor.BackgroundExecutor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ProcessCleaner {

    /**
     * Refreshed on each scan; when the setting is unset it becomes empty, and no non-empty process
     * name then matches it.
     */
    private String defaultInputMethod = "";
    private ArrayList<String> skippedPackages = new ArrayList<String>(3);

    private Context context;
    private PackageManager packageManager;

    private ActivityManager activityManager;

    private ScanCallback callback;

    private List<String> pendingKillList;

    /**
     * Sum of useMemory, in kilobytes of PSS, over collected packages; written on the worker and
     * read on the main thread once the message arrives.
     */
    private long totalMemory = 0;

    /**
     * Counts collected packages whose importance is 400 or more.
     */
    private int heavyProcessCount = 0;
    /**
     * Volatile because it is written on the main thread and read on an executor thread.
     */
    private volatile boolean cleanDone = false;

    private CleanHandler handler;

    public ProcessCleaner(Context context, ScanCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;

        pendingKillList = new ArrayList<String>(100);

        activityManager = (ActivityManager) SystemServiceLocator.getSystemService(context, Context.ACTIVITY_SERVICE);
        packageManager = this.context.getPackageManager();
        handler = new CleanHandler(Looper.getMainLooper());
    }

    public void scanProcesses(final boolean _include_process_memory) {
        // Resetting before queuing makes any kill requested while this scan runs do nothing.
        cleanDone = false;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                scanRunningProcesses(_include_process_memory);
                if (handler != null) {
                    // Posting to the main-looper handler delivers the totals on the main thread
                    // only after the scan has finished.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    public void killPendingProcesses() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only kill what the last finished scan collected
                if (pendingKillList != null && cleanDone && !pendingKillList.isEmpty()) {
                    List<String> _kill_list;
                    // The copy is taken and the list cleared under the lock, so the kills run
                    // outside it and cannot race a new scan's writes.
                    synchronized (lock) {
                        _kill_list = new ArrayList<String>(pendingKillList);
                        pendingKillList.clear();
                    }
                    int _size = _kill_list.size();
                    for (int i = 0; i < _size; i++) {
                        activityManager.killBackgroundProcesses(_kill_list.get(i));
                    }
                    _kill_list.clear();
                }
            }
        });
    }

    /**
     * Rebuilds pendingKillList and the totals; when the system returns a null list, the list is
     * left empty and the totals keep their previous values.
     */
    private void scanRunningProcesses(boolean _include_process_memory) {
        List<RunningAppProcessInfo> allProcesses = activityManager.getRunningAppProcesses();
        synchronized (lock) {
            pendingKillList.clear();
        }

        if (allProcesses != null) {
            totalMemory = 0;
            heavyProcessCount = 0;
            defaultInputMethod = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if (defaultInputMethod == null) {
                defaultInputMethod = "";
            }
            skippedPackages.clear();

            List<String> wallpapers = getWallpaperPackages(packageManager);
            int _size = allProcesses.size();
            if (_size > 0) {
                String homePackageName = PackageHelper.getHomePackageName(context);

                for (int i = 0; i < _size; i++) {
                    RunningAppProcessInfo proc = allProcesses.get(i);
                    String[] packages = null;
                    if (proc != null) {
                        String processName = proc.processName;
                        // Keep the input method, visible live wallpapers, this launcher and the system process
                        if (TextUtils.isEmpty(processName)
                                || (defaultInputMethod.startsWith(processName))
                                || (proc.importance < 300 && wallpapers
                                        .contains(processName)) || processName.startsWith("com.lorritec.launcher")
                                || processName.equals("android")) {
                            continue;
                        } else if (proc.pkgList == null) {
                            // Without a package list, the process name itself is treated as the
                            // package.
                            packages = new String[] { processName };
                        } else {
                            packages = proc.pkgList;
                        }
                        int _length = packages.length;
                        if (_length > 0) {
                            for (int j = 0; j < _length; j++) {
                                String pkg = packages[j];
                                // The current home app is never collected.
                                if (homePackageName != null && pkg.equals(homePackageName)) {
                                    continue;
                                } else {
                                    ProcessRunningInfo newProc = new ProcessRunningInfo();
                                    newProc.packageName = pkg;
                                    newProc.importance = proc.importance;
                                    int[] _pids = new int[1];
                                    _pids[0] = proc.pid;
                                    newProc.pids = _pids;
                                    // Memory is only measured when requested and for importance
                                    // 400 or more; otherwise useMemory stays 0.
                                    if (_include_process_memory && newProc.importance >= 400) {
                                        newProc.useMemory = getProcessMemory(proc.pid, pkg);
                                    }

                                    if (classifyPackage(newProc.packageName, packageManager) == 6) {
                                        newProc.isSystem = true;
                                    } else {
                                        newProc.isSystem = false;
                                    }

                                    // Memory is added once per package, so a process with two
                                    // packages and 5000 KB PSS adds 10000 KB and raises
                                    // heavyProcessCount by 2.
                                    totalMemory += newProc.useMemory;
                                    if (newProc.importance >= 400) {
                                        heavyProcessCount++;
                                    }

                                    synchronized (lock) {
                                        // A package that runs in several processes is added once
                                        // per process.
                                        pendingKillList.add(pkg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the distinct packages that declare a wallpaper service.
     */
    private List<String> getWallpaperPackages(PackageManager pm) {
        List<ResolveInfo> ris = null;
        try {
            ris = pm.queryIntentServices(new Intent("android.service.wallpaper.WallpaperService"), 128);
        } catch (Exception exception) {
            // A failed query yields an empty list, so no process is spared as a wallpaper.
            ris = new ArrayList<ResolveInfo>(1);
        }

        List<String> pkgs = new ArrayList<String>();
        if (ris != null) {
            int _size = ris.size();
            if (_size > 0) {
                for (int i = 0; i < _size; i++) {
                    ResolveInfo ri = ris.get(i);
                    try {
                        String packageName = ri.serviceInfo.packageName;
                        if (!pkgs.contains(packageName)) {
                            pkgs.add(packageName);
                        }
                    } catch (Exception e) {
                        // An entry whose service info cannot be read is skipped.
                        continue;
                    }
                }
            }
        }
        return pkgs;
    }

    /**
     * Returns the process's total PSS in kilobytes, or 0 when the lookup fails.
     */
    private final int getProcessMemory(int pid, String packageName) {
        int memory = 0;
        try {
            memory = activityManager.getProcessMemoryInfo(new int[] { pid })[0].getTotalPss();
        } catch (Exception exception) {
        }

        return memory;
    }

    /**
     * Returns 6 for a system or updated system app, 1 for any other installed package, and 0 when
     * the package lookup throws.
     */
    private int classifyPackage(String packageName, PackageManager pMgr) {
        int type = 0;
        try {
            PackageInfo info = pMgr.getPackageInfo(packageName, 0);
            if (isSystemApp(info) || isUpdatedSystemApp(info)) {
                type = 6;
            } else {
                type = 1;
            }
        } catch (Exception e) {
        }
        return type;
    }

    private boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private boolean isUpdatedSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    /**
     * Called on the main thread with the total memory in kilobytes and the count of collected
     * packages at importance 400 or more.
     */
    public interface ScanCallback {
        void onScanResult(long memory, int heavyCount);
    }

    /**
     * Field initializers run in declaration order before the constructor body, so this lock exists
     * before any method can use it.
     */
    private byte[] lock = new byte[0];

    private class CleanHandler extends Handler {

        public CleanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 0:
                if (callback != null) {
                    // Set only when a callback exists, because this flag is what lets
                    // killPendingProcesses act.
                    cleanDone = true;
                    callback.onScanResult(totalMemory, heavyProcessCount);
                }
                break;
            }
        }
    }

}
