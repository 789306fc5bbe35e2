package com.lorritec.launcher.startup;

import android.content.Context;

import com.lorritec.launcher.mainthread.MainThreadPoster;
import com.lorritec.launcher.mode.cache.UsageRecorder;

/**
 * Main-process work done once at application start.
 */
public class StartupTasks {
    public static void run(Context context) {
        MainThreadPoster.init(context);
        UsageRecorder.getInstance();
    }
}
