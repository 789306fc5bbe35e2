package com.lorritec.launcher.executor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's one pool for background work; idle threads end after a minute.
 */
public class BackgroundExecutor extends ThreadPoolExecutor {
    private static BackgroundExecutor instance;

    private BackgroundExecutor() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static synchronized BackgroundExecutor getInstance() {
        // A pool shut down by LauncherApplication.onTerminate is replaced on the next use.
        if (instance == null || instance.isShutdown()) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }
}
