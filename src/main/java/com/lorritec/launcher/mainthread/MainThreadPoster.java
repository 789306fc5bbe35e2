/*
 * Hands Runnables to the main thread's message queue through a shared instance that exists from
 * class load and can be swapped by init.
 */
package com.lorritec.launcher.mainthread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static MainThreadPoster instance = new MainThreadPoster(null);
    /**
     * Bound to the main Looper at construction, so post runs work on the main thread whatever
     * thread calls it; the constructor keeps nothing from its Context.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadPoster(Context context) {}

    /**
     * Each call to init replaces the previous instance.
     */
    public static void init(Context context) {
        instance = new MainThreadPoster(context);
    }

    public static MainThreadPoster getInstance() {
        return instance;
    }

    public void post(Runnable r) {
        handler.post(r);
    }
}
