/*
 * Static helpers over a separate preferences file named wallpaper_pref, opened in multi-process
 * mode, so its keys never clash with those in DefaultPrefs. Getters return the given default for
 * absent keys. Each write, remove and increment commits before returning.
 */
package com.lorritec.launcher.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class WallpaperPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("wallpaper_pref", Context.MODE_MULTI_PROCESS);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        // commit blocks until the write finishes, and its boolean result is dropped.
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

    /**
     * Removing a key that is not present still commits an edit.
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * An absent key counts as 0, so the first call stores 1. The value is read and then written in
     * two separate steps, and only the write commits.
     */
    public static void increment(Context context, String key) {
        int value = getInt(context, key, 0);
        putInt(context, key, value + 1);
    }
}
