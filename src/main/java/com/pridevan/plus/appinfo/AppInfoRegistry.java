/*
 * Keeps one shared AppInfo2 per package name in a process-wide concurrent map. obtain creates and
 * caches an entry on first use and maps a null or empty name to the empty-string key. find only
 * looks up, returning null when nothing is cached.
 */
package com.pridevan.plus.appinfo;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class AppInfoRegistry {
	private static final ConcurrentHashMap<String, AppInfo2> cache = new ConcurrentHashMap<String, AppInfo2>();

	public static final AppInfo2 obtain(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			packageName = "";
		}
		final String actualPkg = normalizeKey(packageName);
		AppInfo2 appInfo = cache.get(actualPkg);
		if (appInfo == null) {
			appInfo = new AppInfo2(packageName);
			cache.put(actualPkg, appInfo);
		}
		return appInfo;
	}

	/**
	 * Unlike obtain, find does not map null to the empty string, and ConcurrentHashMap rejects
	 * null keys, so callers must pass a non-null name.
	 */
	public static final AppInfo2 find(String packageName) {
		final String actualPkg = normalizeKey(packageName);
		return cache.get(actualPkg);
	}

	private static final String normalizeKey(String packageName) {
		return packageName;
	}
}
