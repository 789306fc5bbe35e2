/*
 * Reads and writes long values in one named SharedPreferences file opened in multi-process mode,
 * fetching the preferences again through the given Context on every call.
 */
package com.pridevan.plus.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static SharedPreferences getPrefs(Context mContext) {
        String name = "app_plus__default";
        return mContext.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public static long getLong(Context context, String key, long defVal) {
        return getPrefs(context).getLong(key, defVal);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        // commit() writes synchronously on the calling thread, so the value is stored before
        // putLong returns.
        editor.commit();
    }
}
