/*
 * Keeps process-wide counters for new favorite and screen ids, plus the ordered list of screen ids
 * and a reverse map from id to position. initialize seeds each null counter from its table's
 * MAX(_id) through the content resolver, and loads the screen list by screenRank whenever it seeds
 * the screen counter. insertScreen, saveScreenOrder and clearScreens change the list while locking
 * it and keep the map in step. Writing to the table deletes every screens row, then bulk-inserts
 * one row per id ranked by position.
 */
package com.lorritec.launcher.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lorritec.launcher.app.SettingsContract.FavoritesContract;
import com.lorritec.launcher.app.SettingsContract.ScreensContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

public class LauncherIdManager {
	private static final String TAG = LauncherIdManager.class.getSimpleName();

	/**
	 * Each counter holds the last id given out, so a seed of 7 makes the next allocation 8. Both
	 * stay null until initialize runs, and allocating before then throws.
	 */
	private static AtomicLong nextItemId = null;
	private static AtomicLong nextScreenId = null;

	private static ArrayList<Long> screenIds = new ArrayList<Long>();
	/**
	 * Mirrors screenIds and must be rebuilt after every change to the list, or getScreenIndex
	 * returns stale positions.
	 */
	private static HashMap<Long, Integer> screenIndexMap = new HashMap<Long, Integer>(4);

	static long allocateItemId() {
		return nextItemId.incrementAndGet();
	}

	public static long allocateScreenId() {
		return nextScreenId.incrementAndGet();
	}

	static void reset(Context context) {
		nextItemId = null;
		nextScreenId = null;

		initialize(context);
	}

	public static void initialize(Context context) {
		if (nextItemId == null) {
			Cursor results = null;
			try {
				// the projection holds the whole select; the trailing "--" comments out the rest of the generated query
				results = context.getContentResolver().query(FavoritesContract.CONTENT_URI, new String[] { "MAX(_id) from favorites -- " },
						null, null, null);
				if (results != null) {
					results.moveToNext();
					int max = results.getInt(0);
					// A negative maximum is raised to 1. A null cursor or any exception also seeds
					// 1, so the first allocated id is then 2.
					if (max < 0) {
						max = 1;
					}
					nextItemId = new AtomicLong(max);
				} else {
					nextItemId = new AtomicLong(1);
				}
			} catch (Exception e) {
				nextItemId = new AtomicLong(1);
			} finally {
				CropUtils.closeQuietly(results);
			}
		}
		if (nextScreenId == null) {
			Cursor results = null;
			try {
				results = context.getContentResolver().query(ScreensContract.CONTENT_URI, new String[] { "MAX(_id) from screens -- " }, null,
						null, null);
				if (results != null) {
					results.moveToNext();
					int max = results.getInt(0);
					if (max < 0) {
						max = 1;
					}
					nextScreenId = new AtomicLong(max);
				} else {
					nextScreenId = new AtomicLong(1);
				}
			} catch (Exception e) {
				nextScreenId = new AtomicLong(1);
			} finally {
				CropUtils.closeQuietly(results);
			}

			// The list is reloaded only together with the screen counter, so after reset both are
			// refreshed.
			screenIds = loadScreenIds(context);
			rebuildScreenIndex();

		}
	}

	/**
	 * Example: list [5, 9, 2] maps 5→0, 9→1 and 2→2. If an id appears twice, its later position
	 * wins.
	 */
	private static void rebuildScreenIndex() {
		screenIndexMap.clear();

		int index = 0;
		for (Long id : screenIds) {
			screenIndexMap.put(id, index);
			index++;
		}
	}

	/**
	 * Memory is updated first; errors from the delete or bulk insert are only logged, and the new
	 * in-memory order is kept.
	 */
	public static void saveScreenOrder(Context context, ArrayList<Long> ids) {
		if (ids == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		Uri uri = ScreensContract.CONTENT_URI;
		synchronized (screenIds) {
			screenIds.clear();
			screenIds.addAll(ids);

			rebuildScreenIndex();
		}

		try {
			cr.delete(uri, null, null);
			int len= ids.size();
			ContentValues[] data = new ContentValues[len];
			for (int i = 0; i < len; i++) {
				ContentValues cv = new ContentValues();
				cv.put("_id", ids.get(i));
				cv.put("screenRank", i);
				data[i] = cv;
			}
			cr.bulkInsert(uri, data);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to save screen order", ex);
		}
	}

	/** persist current screen's order to db */
	public static void persistScreenOrder(Context context) {
		if (screenIds == null) {
			return;
		}
		try {
			// Copies the list so the rows written reflect one order: ids [5, 9] become (5, rank 0)
			// and (9, rank 1).
			ArrayList<Long> ids = new ArrayList<Long>(screenIds);
			ContentResolver cr = context.getContentResolver();
			Uri uri = ScreensContract.CONTENT_URI;

			cr.delete(uri, null, null);

			int len = ids.size();
			ContentValues[] data = new ContentValues[len];
			for (int i = 0; i < len; i++) {
				ContentValues cv = new ContentValues();
				cv.put("_id", ids.get(i));
				cv.put("screenRank", i);
				data[i] = cv;
			}
			cr.bulkInsert(uri, data);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to persist screen order", ex);
		}
	}

	public static synchronized ArrayList<Long> getScreenIds() {
		synchronized (screenIds) {
			return new ArrayList<Long>(screenIds);
		}
	}

	/**
	 * On any error it returns an empty list rather than a partial one.
	 */
	private static ArrayList<Long> loadScreenIds(Context context) {
		ArrayList<Long> screenIds = new ArrayList<Long>(2);
		Cursor cur = null;
		try {
			ContentResolver cr = context.getContentResolver();
			Uri uri = ScreensContract.CONTENT_URI;
			String[] projection = { "_id" };
			String sortOrder = "screenRank asc";
			cur = cr.query(uri, projection, null, null, sortOrder);
			if (cur != null) {
				while (cur.moveToNext()) {
					screenIds.add(cur.getLong(0));
				}
			}
		} catch (Exception ex) {
			screenIds.clear();
		} finally {
			CropUtils.closeQuietly(cur);
		}
		return screenIds;
	}

	public static synchronized int getScreenCount() {
		int size = screenIds.size();
		return size;
	}

	/**
	 * At or past the end, appends enough new ids to make destIndex valid: with 3 screens and
	 * destIndex 5, it adds ids at 3, 4 and 5. Otherwise it inserts one id at destIndex and shifts
	 * the later screens right.
	 */
	public static List<Long> insertScreen(Context context, int destIndex, boolean persist) {
		List<Long> newScreens = new ArrayList<Long>();
		synchronized (screenIds) {
			int size = screenIds.size();
			if (destIndex >= size) {
				int count = destIndex - size + 1;
				for (int i = 0; i < count; i++) {
					long screenId = allocateScreenId();
					screenIds.add(screenId);
					newScreens.add(screenId);
				}
			} else {
				long screenId = allocateScreenId();
				screenIds.add(destIndex, screenId);
				newScreens.add(screenId);
			}
			rebuildScreenIndex();
		}
		if (persist) {
			persistScreenOrder(context);
		}
		return newScreens;
	}
	
	/**
	 * Memory is cleared even if the table delete fails. The id counter is not reset, so later
	 * screens get fresh ids.
	 */
	public static void clearScreens(Context context) {
		try {
			context.getContentResolver().delete(ScreensContract.CONTENT_URI, null, null);
		} catch (Exception ex) {
		}

		synchronized (screenIds) {
			screenIds.clear();
			screenIndexMap.clear();
		}
	}

	/**
	 * An out-of-range index returns -1.
	 */
	public static synchronized Long getScreenId(int screenIndex) {
		if (screenIndex >= 0 && screenIndex < screenIds.size()) {
			return screenIds.get(screenIndex);
		} else {
			return -1L;
		}
	}

	public static int getScreenIndex(long screenId) {
		synchronized (screenIds) {
			if (screenIndexMap.containsKey(screenId)) {
				return screenIndexMap.get(screenId);
			}
		}

		return -1;
	}

}
