/*
 * Static helpers over the shared preferences file named default, opened in multi-process mode.
 * Each getter returns the given default when the key is absent. Each setter writes one value and
 * commits it before returning.
 */
package com.lorritec.launcher.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultPrefs {
    /**
     * The preferences object is looked up again on every call, not kept in a field, so any Context
     * can be passed.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and the boolean it returns is ignored
        // here.
        editor.commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // A key that was stored with another type makes SharedPreferences throw ClassCastException
        // instead of returning the default.
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
