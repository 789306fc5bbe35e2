/*
 * Exposes the launcher's favorites, screens and stat SQLite tables through a content provider,
 * where a UriMatcher maps each path to a code that picks the table; favorites and screens paths
 * may also carry a numeric row id. Every insert and update stamps a modified time into the
 * supplied values and then delegates to LauncherDbHelper, which onCreate must have built first.
 * Writes that change rows notify observers unless the URI carries a notify value other than true,
 * and query cursors register for those notifications on their own URI. Queries filter columns
 * through per-table projection maps and read an optional limit parameter, and applyBatch runs a
 * whole batch inside one transaction.
 */
package com.lorritec.launcher.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LauncherProvider extends ContentProvider {

	private static final String TAG = LauncherProvider.class.getSimpleName();

	/**
	 * Created in onCreate and used by every data method; if the constructor throws, onCreate
	 * reports false and this stays null.
	 */
	private LauncherDbHelper dbHelper;
	private static final UriMatcher uriMatcher;
	/**
	 * Match codes returned by uriMatcher; each _EX code addresses the same table with a trailing
	 * numeric row id, e.g. favorites/12.
	 */
	private static final int FAVORITES = 1;
	private static final int FAVORITES_EX = 2;
	private static final int SCREENS = 256;
	private static final int SCREENS_EX = 257;
	private static final int STAT = 32;

	/**
	 * Identity maps of the columns query accepts for each table; a requested column missing from
	 * the map makes SQLiteQueryBuilder throw IllegalArgumentException, and query then retries
	 * without a map.
	 */
	private static final HashMap<String, String> statProjectionMap;
	static {
		statProjectionMap = new HashMap<String, String>();
		statProjectionMap.put("_id", "_id");
		statProjectionMap.put("fid", "fid");
		statProjectionMap.put("sun", "sun");
		statProjectionMap.put("mon", "mon");
		statProjectionMap.put("tues", "tues");
		statProjectionMap.put("wed", "wed");
		statProjectionMap.put("thur", "thur");
		statProjectionMap.put("fri", "fri");
		statProjectionMap.put("sat", "sat");
		statProjectionMap.put("lastTime", "lastTime");
		statProjectionMap.put("launchDuration", "launchDuration");
		statProjectionMap.put("disdac", "disdac");
		statProjectionMap.put("modified", "modified");
	}

	private static final HashMap<String, String> screensProjectionMap;
	static {
		screensProjectionMap = new HashMap<String, String>();
		screensProjectionMap.put("_id", "_id");
		screensProjectionMap.put("title", "title");
		screensProjectionMap.put("screenRank", "screenRank");
		screensProjectionMap.put("modified", "modified");
	}

	private static final HashMap<String, String> favoritesProjectionMap;
	static {
		favoritesProjectionMap = new HashMap<String, String>();
		favoritesProjectionMap.put("_id", "_id");
		favoritesProjectionMap.put("title", "title");
		favoritesProjectionMap.put("intent", "intent");
		favoritesProjectionMap.put("container", "container");
		favoritesProjectionMap.put("screen", "screen");
		favoritesProjectionMap.put("cellX", "cellX");
		favoritesProjectionMap.put("cellY", "cellY");
		favoritesProjectionMap.put("spanX", "spanX");
		favoritesProjectionMap.put("spanY", "spanY");
		favoritesProjectionMap.put("itemType", "itemType");
		favoritesProjectionMap.put("appWidgetId", "appWidgetId");
		favoritesProjectionMap.put("isShortcut", "isShortcut");
		favoritesProjectionMap.put("iconType", "iconType");
		favoritesProjectionMap.put("iconPackage", "iconPackage");
		favoritesProjectionMap.put("iconResource", "iconResource");
		favoritesProjectionMap.put("icon", "icon");
		favoritesProjectionMap.put("displayMode", "displayMode");
		favoritesProjectionMap.put("uri", "uri");
		favoritesProjectionMap.put("appWidgetProvider", "appWidgetProvider");
		favoritesProjectionMap.put("modified", "modified");
		favoritesProjectionMap.put("ItemFlags", "ItemFlags");
		favoritesProjectionMap.put("sortMode", "sortMode");
		favoritesProjectionMap.put("crt0", "crt0");
		favoritesProjectionMap.put("cri1", "cri1");
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		try {
			dbHelper = new LauncherDbHelper(getContext());
		} catch (RuntimeException e) {
			// A constructor failure is reported as a failed start instead of propagating out of
			// onCreate.
			return false;
		}
		return dbHelper != null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		// Collection paths get a dir MIME type and id paths get an item type, e.g. favorites/7
		// yields vnd.android.cursor.item/favorites; unmatched URIs return null.
		switch (uriMatcher.match(uri)) {
			case FAVORITES:
			case STAT:
			case SCREENS:
				type = "vnd.android.cursor.dir/" + uri.getPathSegments().get(0);
				break;
			case FAVORITES_EX:
			case SCREENS_EX:
				type = "vnd.android.cursor.item/" + uri.getPathSegments().get(0);
				break;
		}
		return type;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues initialValues) {
		// values is the caller's own object, so the modified stamp added next is also visible to
		// the caller.
		final ContentValues values = initialValues;
		this.stampModified(values);
		long rowId = -1;
		int match = uriMatcher.match(uri);
		// Only collection URIs insert; id URIs and unknown paths leave rowId at -1, so the method
		// returns null and sends no notification.
		switch (match) {
			case FAVORITES:
				rowId = dbHelper.insertRow("favorites", values);
				break;
			case STAT:
				rowId = dbHelper.insertRow("stat", values);
				break;
			case SCREENS:
				rowId = dbHelper.insertRow("screens", values);
				break;
		}
		Uri insertUri = null;
		// The result is the request URI plus the new id, e.g. .../favorites with row 42 becomes
		// .../favorites/42, and that item URI is the one notified.
		if (rowId > 0) {
			insertUri = ContentUris.withAppendedId(uri, rowId);
			this.notifyUriChanged(insertUri);
		}
		return insertUri;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#bulkInsert(android.net.Uri,
	 * android.content.ContentValues[])
	 */
	@Override
	public int bulkInsert(final Uri uri, final ContentValues values[]) {
		String tableName = null;
		int match = uriMatcher.match(uri);
		// Id URIs are not accepted here; tableName stays null and the method returns 0.
		switch (match) {
			case FAVORITES:
				tableName = "favorites";
				break;
			case STAT:
				tableName = "stat";
				break;
			case SCREENS:
				tableName = "screens";
				break;
		}
		if (tableName != null) {
			SQLiteDatabase db = dbHelper.getDatabase();
			// All rows go into one transaction: a failed insert or an exception returns 0 before
			// setTransactionSuccessful, so endTransaction in finally rolls back every row already
			// inserted.
			db.beginTransaction();
			try {
				int valuesLength = values.length;
				for (int i = 0; i < valuesLength; i++) {
					this.stampModified(values[i]);
					if (db.insert(tableName, null, values[i]) < 0) {
						return 0;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				return 0;
			} finally {
				db.endTransaction();
			}
			// Reached only when every row was inserted, so the reported count is the full array
			// length.
			notifyUriChanged(uri);
			return values.length;
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
			case FAVORITES:
				count = dbHelper.deleteRows("favorites", where, whereArgs);
				break;
			// The path id is put in front of any caller selection, e.g. favorites/5 with where
			// title='a' becomes _id=5  AND (title='a'); an empty where leaves _id=5 followed by a
			// space.
			case FAVORITES_EX:
				where = (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
				where = "_id" + "=" + uri.getPathSegments().get(1) + " " + where;
				count = dbHelper.deleteRows("favorites", where, whereArgs);
				break;
			case STAT:
				count = dbHelper.deleteRows("stat", where, whereArgs);
				break;
			case SCREENS:
				count = dbHelper.deleteRows("screens", where, whereArgs);
				break;
			// Same id-plus-selection rewrite as the favorites id case, applied to the screens
			// table.
			case SCREENS_EX:
				where = (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
				where = "_id" + "=" + uri.getPathSegments().get(1) + " " + where;
				count = dbHelper.deleteRows("screens", where, whereArgs);
				break;
		}
		// Observers are told only when at least one row was removed.
		if (count > 0) {
			notifyUriChanged(uri);
		}
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, final ContentValues values, String where, String[] whereArgs) {
		// When values is null nothing is stamped, which is the case the stat branch below relies
		// on.
		this.stampModified(values);
		int count = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
			case FAVORITES:
				count = dbHelper.updateRows("favorites", values, where, whereArgs);
				break;
			// Id URIs narrow the update with the same _id rewrite that delete uses.
			case FAVORITES_EX:
				where = (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
				where = "_id" + "=" + uri.getPathSegments().get(1) + " " + where;
				count = dbHelper.updateRows("favorites", values, where, whereArgs);
				break;
			case STAT:
				// with no values, the selection is executed as a raw SQL statement
				if (values == null && where != null) {
					// This path leaves count at 0, so the method returns 0 and sends no change
					// notification.
					dbHelper.getDatabase().execSQL(where);
				} else {
					count = dbHelper.updateRows("stat", values, where, whereArgs);
				}
				break;
			case SCREENS:
				count = dbHelper.updateRows("screens", values, where, whereArgs);
				break;
			case SCREENS_EX:
				where = (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
				where = "_id" + "=" + uri.getPathSegments().get(1) + " " + where;
				count = dbHelper.updateRows("screens", values, where, whereArgs);
				break;
		}
		if (count > 0) {
			notifyUriChanged(uri);
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// A parameter such as ?limit=20 is passed on to the helper; an absent or invalid value
		// gives null.
		String limit = parseLimit(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case FAVORITES:
				qb.setTables("favorites");
				qb.setProjectionMap(favoritesProjectionMap);
				break;
			case FAVORITES_EX:
				qb.setTables("favorites");
				qb.setProjectionMap(favoritesProjectionMap);
				// The path id is appended to the builder's WHERE, so the caller's selection can
				// only narrow that single row further.
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
			case STAT:
				qb.setTables("stat");
				qb.setProjectionMap(statProjectionMap);
				break;
			case SCREENS:
				qb.setTables("screens");
				qb.setProjectionMap(screensProjectionMap);
				break;
			case SCREENS_EX:
				qb.setTables("screens");
				qb.setProjectionMap(screensProjectionMap);
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
		}
		// The first attempt enforces the projection map; if the map rejects a column, it is
		// cleared and the same query runs again with the columns passed through as given.
		try {
			cursor = dbHelper.queryWithBuilder(qb, projection, selection, selectionArgs, sortOrder, null, limit);
		} catch (IllegalArgumentException e) {
			qb.setProjectionMap(null);
			cursor = dbHelper.queryWithBuilder(qb, projection, selection, selectionArgs, sortOrder, null, limit);
		}
		if (cursor != null) {
			// Because the resolver also delivers notifications to observers of ancestor URIs, a
			// change to .../favorites/42 reaches a cursor opened on .../favorites.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	/**
	 * Overwrites any caller-supplied modified value with the current time in milliseconds; null
	 * values are left untouched.
	 */
	private void stampModified(ContentValues values) {
		if (values != null) {
			values.put("modified", System.currentTimeMillis());
		}
	}

	/**
	 * Notification is on by default; only a notify parameter with some other value, e.g.
	 * ?notify=false, suppresses it.
	 */
	private void notifyUriChanged(Uri uri) {
		String notify = uri.getQueryParameter("notify");
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Returns the limit as a normalized decimal string, e.g. limit=007 gives 7; negative or
	 * non-numeric values give null.
	 */
	private String parseLimit(Uri uri) {
		String limit = null;
		String limitParam = uri.getQueryParameter("limit");
		if (limitParam != null) {
			try {
				int value = Integer.parseInt(limitParam);
				if (value >= 0)
					limit = String.valueOf(value);
			} catch (NumberFormatException e) {
			}
		}
		return limit;
	}

	@Override
	public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// The whole batch that super.applyBatch dispatches runs between beginTransaction and
		// endTransaction on the helper's database; an exception from any operation skips
		// setTransactionSuccessful, so the transaction ends without being marked successful.
		final SQLiteDatabase db = dbHelper.getDatabase();

		db.beginTransaction();
		try {
			final ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();

			return result;
		} finally {
			db.endTransaction();
		}
	}
	
	static {
		// # matches one numeric path segment, which the _EX branches read back with
		// getPathSegments().get(1).
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.lorritec.launcher.provider.settings", "favorites", FAVORITES);
		uriMatcher.addURI("com.lorritec.launcher.provider.settings", "favorites" + "/#", FAVORITES_EX);
		uriMatcher.addURI("com.lorritec.launcher.provider.settings", "stat", STAT);
		uriMatcher.addURI("com.lorritec.launcher.provider.settings", "screens", SCREENS);
		uriMatcher.addURI("com.lorritec.launcher.provider.settings", "screens" + "/#", SCREENS_EX);
	}
}
