package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for Tencent MTA's analytics SDK: there is no analytics server here, so each custom
 * event goes to the log.
 */
public class StatService {

    public static void trackCustomEvent(Context context, String event, String... args) {
        Log.i("StatService", event + " " + Arrays.toString(args));
    }
}
