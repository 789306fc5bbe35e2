/*
 * Tracks the live activities of this process and kills the process when none are left after ten
 * seconds, but only in the wallpaper, sto and redi processes named after the package.
 * ProcessBaseActivity calls register and unregister, and unregister stores the package name and
 * starts a new check thread once the list is empty. Register, unregister and the delayed check all
 * lock the ProcessMonitor class, so list changes and the final test cannot interleave.
 */
package com.pridevan.plus.process;

import android.content.Intent;
import android.os.Process;

import com.lorritec.launcher.app.LauncherApplication;
import com.pridevan.base.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ProcessMonitor {
    private static final String tag = ProcessMonitor.class.getSimpleName();
    private static ProcessMonitor instance;
    private static String processName;

    private static final synchronized ProcessMonitor getInstance() {
        if (instance == null) {
            instance = new ProcessMonitor();
        }
        return instance;
    }

    /**
     * Holds one Integer per registered activity; duplicates are kept, and each unregister removes
     * one occurrence.
     */
    private List<Integer> runningIds = new ArrayList<Integer>();
    private Thread checkThread;
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Waits ten seconds; an interrupt from a newer check throws InterruptedException,
                // which the catch below swallows, so the older check ends without acting.
                Thread.sleep(10000);
                synchronized (ProcessMonitor.class) {
                // The list is tested again after the wait, so an activity registered during the
                // delay prevents the kill.
                if (runningIds.size() == 0) {
                    String currentProcess = AppUtils.getProcessName();
                    // processName is the package name stored by the last unregister; the wallpaper
                    // process sends its broadcast before killing itself so the broadcast still
                    // goes out.
                    if (currentProcess.equals(processName + ":wallpaper")) {
                        LauncherApplication.appContext.sendBroadcast(new Intent(
                                "com.lorritec.launcher.action.SYNC_WALLPAPER_SHARE"));
                        Process.killProcess(Process.myPid());
                    } else if (currentProcess.equals(processName + ":sto")
                            || currentProcess.equals(processName + ":redi")) {
                        Process.killProcess(Process.myPid());
                    }
                }
                }
            } catch (Exception e) {
            }
        }
    };

    private ProcessMonitor() {
        super();
    }

    public static synchronized void register(String name, Integer hashCode) {
        ProcessMonitor monitor = ProcessMonitor.getInstance();
        monitor.runningIds.add(hashCode);
    }

    public static synchronized void unregister(String name, Integer hashCode, String process) {
        ProcessMonitor monitor = ProcessMonitor.getInstance();
        // Passing an Integer selects List.remove(Object), so the value is removed rather than an
        // index.
        monitor.runningIds.remove(hashCode);
        ProcessMonitor.processName = process;
        monitor.scheduleKillIfIdle();
    }

    private void scheduleKillIfIdle() {
        if (runningIds.size() == 0) {
            // Interrupting the previous thread restarts the ten-second window from this
            // unregister.
            if (checkThread != null) {
                checkThread.interrupt();
            }
            checkThread = new Thread(checkTask);
            checkThread.start();
        }
    }
}
