/*
 * Lazily created single instance of a ShownAppsCache. Its count is reported to the stats reporter
 * under a fixed event id, and its last-recorded time is stored in default preferences under a
 * fixed key, reading 0 when unset. Only the first call to getInstance builds it, so later Context
 * arguments are not used to create it.
 */
package com.lorritec.launcher.folder;

import android.content.Context;

import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.pridevan.plus.stats.ShownAppsCache;

public class PromoShownRecorder extends ShownAppsCache {
    private static PromoShownRecorder instance;

    private PromoShownRecorder(Context context) {
        super(context, null);
    }

    public static PromoShownRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new PromoShownRecorder(context);
        }
        return instance;
    }

    @Override
    protected void setCount(Context context, int value) {
        StatsReporter.onEventCount(context, 1144, value);
    }

    @Override
    protected void setLastTime(Context context, long value) {
        DefaultPrefs.putLong(context, "sp_key_la_prom_shn_rec_tm", value);
    }

    @Override
    protected long getLastTime(Context context) {
        return DefaultPrefs.getLong(context, "sp_key_la_prom_shn_rec_tm",
                0L);
    }
}
