package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's update SDK: there is no update server here, so a check finds no update.
 */
public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.d("UmengUpdateAgent", "no update server for " + context.getPackageName());
    }
}
