package com.lorritec.launcher.cloud.transfer;

import com.lorritec.launcher.prefs.DefaultPrefs;

import android.content.Context;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.CloudUploadTask;

import java.util.concurrent.Future;

public class CloudScheduler {

    public static boolean isUpdateDue(Context ctx) {
        long lastSync = DefaultPrefs.getLong(ctx, "l_c_up_t", 0L);
        long now = System.currentTimeMillis();
        return lastSync > now || now - lastSync > 3600000L;
    }

    public static Future<Integer> start(Context ctx, boolean force, int foreground) {
        Future<Integer> future;
        future = new CloudUploadTask(ctx, GlobalConfig.getInstance(ctx).getCloudUrl(), false, force,foreground).submit();
        return future;
    }

}
