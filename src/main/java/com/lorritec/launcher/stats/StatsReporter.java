package com.lorritec.launcher.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the launcher's statistics in the "stat_pref" preferences: the count of each event under
 * its id, and labelled events under their name.
 */
public class StatsReporter {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("stat_pref", Context.MODE_MULTI_PROCESS);
    }

    private static synchronized void add(Context context, String key, int times) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + times).apply();
    }

    public static void reportEvent(Context context, int event) {
        add(context, String.valueOf(event), 1);
    }

    public static void recordEventTimes(Context context, int event, int times) {
        add(context, String.valueOf(event), times);
    }

    /**
     * Sets the event's count to count.
     */
    public static void onEventCount(Context context, int event, int count) {
        prefs(context).edit().putInt(String.valueOf(event), count).apply();
    }

    public static void reportEvent(Context context, String event, String label) {
        prefs(context).edit().putString(event, label).apply();
    }

    public static void onHotseatClick(Context context, int position) {
        add(context, "hotseat_" + position, 1);
    }

    public static void onPageShown(Context context, int page) {
        add(context, "page_" + page, 1);
    }
}
