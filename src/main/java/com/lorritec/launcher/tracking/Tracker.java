package com.lorritec.launcher.tracking;

import android.app.Activity;
import android.content.Context;

import com.tencent.stat.StatService;

/**
 * Hands activity starts and named events to the analytics SDK.
 */
public class Tracker {

    public static void onActivityStart(Activity activity) {
        StatService.trackCustomEvent(activity, "onStart", activity.getClass().getSimpleName());
    }

    public static void logEvent(Context context, String event) {
        StatService.trackCustomEvent(context, event);
    }
}
