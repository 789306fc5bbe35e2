/*
 * Supplies the two comparators used to order AppInfo lists, one by launch count and one by
 * locale-aware title, each reachable through getComparator.
 */
package com.lorritec.launcher.folder;

import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.mode.info.AppInfo;

import java.text.Collator;
import java.util.Comparator;

public enum AppSortOrder {
	/**
	 * Higher launch count (iconFlags, loaded with the app) sorts first; equal counts compare as 0.
	 */
	ORDER_BY_FREQUENCY(0, new Comparator<AppInfo>() {
		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			return compareByUsage(lhs, rhs);
		}

		public int compareByUsage(AppInfo x, AppInfo y) {
			// Descending order: x with iconFlags 5 against y with 3 gives -1, so x sorts before y.
			if (y.iconFlags < x.iconFlags) {
				return -1;
			}
			return y.iconFlags == x.iconFlags ? 0 : 1;
		}
	}), ORDER_BY_APHA_BETA(1, new Comparator<AppInfo>() {
		private Collator collator;

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			return compareByTitle(lhs, rhs);
		}

		public int compareByTitle(AppInfo x, AppInfo y) {
			// The collator is created on first use for the default locale and kept for the
			// comparator's life; titles are resolved through the application context on every
			// compare.
			if (null == collator) {
				collator = Collator.getInstance();
			}
			return collator.compare(x.resolveTitle(LauncherApplication.appContext), y.resolveTitle(LauncherApplication.appContext));

		}
	});

	private final int sortId;
	private final Comparator<AppInfo> comparator;

	private AppSortOrder(int id, Comparator<AppInfo> comparator) {
		sortId = id;
		this.comparator = comparator;
	}

	public Comparator<AppInfo> getComparator() {
		return comparator;
	}
}
