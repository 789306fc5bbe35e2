package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Tencent XG's push SDK: there is no push server here, so registering only logs.
 */
public class XGPushManager {

    public static void registerPush(Context context) {
        Log.d("XGPushManager", "registerPush " + context.getPackageName());
    }
}
