package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push SDK: there is no push server here; it keeps whether it was started
 * and logs the calls when in debug mode.
 */
public class JPushInterface {
    private static boolean debug;
    private static boolean started;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        started = true;
        log("init", context);
    }

    public static void onResume(Context context) {
        log("onResume", context);
    }

    public static void onPause(Context context) {
        log("onPause", context);
    }

    private static void log(String call, Context context) {
        if (debug) {
            Log.d("JPushInterface", call + " " + context.getClass().getSimpleName() + " started=" + started);
        }
    }
}
