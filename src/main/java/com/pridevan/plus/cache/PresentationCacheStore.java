/*
 * Specializes ShownAppsCache under the name "sto" for the presentation cache. The count it
 * receives is sent to StatsReporter under id 1143. Its last-update time is stored in and read from
 * shared preferences, and reads as 0 when none has been saved.
 */
package com.pridevan.plus.cache;

import android.content.Context;

import com.pridevan.plus.prefs.SharedPrefs;
import com.pridevan.plus.stats.ShownAppsCache;
import com.pridevan.plus.stats.StatsReporter;

public class PresentationCacheStore extends ShownAppsCache {

	public PresentationCacheStore(Context context) {
		super(context, "sto");
	}

	@Override
	protected void setCount(Context context, int count) {
		StatsReporter.reportCommonFunc(context, 1143, count);
	}

	@Override
	protected void setLastTime(Context context, long time) {
		SharedPrefs.putLong(context, "last_update_time_presentation_cache", time);
	}

	@Override
	protected long getLastTime(Context context) {
		return SharedPrefs.getLong(context,
				"last_update_time_presentation_cache", 0);
	}

}
