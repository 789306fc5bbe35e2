/*
 * Persists per-list update times in SharedPrefs under keys built from the list type, category and
 * package name. Freshness is judged against a type-dependent window: 3 days for type 1 and 1 day
 * for every other type.
 */
package com.pridevan.plus.net;

import android.content.Context;

import com.pridevan.plus.prefs.SharedPrefs;

/**
 * Stores and retrieves update time information from the local persistence.
 */
public class UpdateTimeStore {

    private final Context context;

    public UpdateTimeStore(Context context) {
        this.context = context;
    }

    /**
     * Saves update time
     */
    public void saveUpdateTime(int type, String category, String pkgName, long value) {
        String key = buildKey(type, category, pkgName);
        SharedPrefs.putLong(context, key, value);
    }

    /**
     * Returns the update time
     */
    public long getUpdateTime(int type, String category, String pkgName) {
        String key = buildKey(type, category, pkgName);
        // Returns -1 when nothing was saved; passing that to isFresh gives a difference of now +
        // 1, so it is never fresh.
        return SharedPrefs.getLong(context, key, -1);
    }

    public boolean isFresh(int type, String category, String pkgName, long updateTime) {
        long validityDiff = getValidityMillis(type, category, pkgName);
        long now = System.currentTimeMillis();
        // The absolute difference also counts a time up to one window ahead of now as fresh, e.g.
        // a type 0 time 10 hours in the future still passes the 86,400,000 ms test.
        return Math.abs(now - updateTime) <= validityDiff;
    }

    private String buildKey(int type, String category, String pkgName) {
        String key;
        switch (type) {
            case 1:
                key = "last_update_time_top_" + category + "_" + pkgName;
                break;
            default:
                key = "last_upadte_time_recommend_" + category + "_" + pkgName;
                break;
        }
        return key;
    }

    private final static long getValidityMillis(int type, String category, String pkgName) {
        long millis;
        switch (type) {
            case 1:
                millis = 72 * 60 * 60 * 1000; // 3 days
                break;
            default:
                millis = 24 * 60 * 60 * 1000; // 1 day
                break;
        }
        return millis;
    }
}
