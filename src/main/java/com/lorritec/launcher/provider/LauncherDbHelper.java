/*
 * Creates and upgrades the launcher's SQLite database with three tables (favorites, screens,
 * stat). It also wraps query, insert, update and delete around one writable handle that is opened
 * lazily and then cached. onUpgrade takes version 1 through migrateShortcutTitles and version 2
 * through migrateSpecialItems, and drops and recreates all tables for any other older version.
 * Each wrapper first calls ensureDatabaseOpen and returns null or 0 instead of throwing when no
 * open database is available.
 */
package com.lorritec.launcher.provider;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lorritec.launcher.activity.BrowserActivity;
import com.lorritec.launcher.menu.FeedbackActivity;
import com.lorritec.launcher.menu.ShareStoryActivity;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.layout3.TrinketLookup;
import com.lorritec.launcher.tools.AppManagerActivity;
import com.lorritec.launcher.tools.FlowActivity;
import com.lorritec.launcher.tools.switcher.SwitcherActivity;
import com.lorritec.launcher.update.UpdateCheckActivity;
import com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

public class LauncherDbHelper extends SQLiteOpenHelper {
	private static final String TAG = LauncherDbHelper.class.getSimpleName(); 

	/**
	 * Shared by every wrapper. It is set on the first successful open and reset to null only when
	 * opening throws.
	 */
	private SQLiteDatabase writableDb;
	private final Context context;

	public LauncherDbHelper(Context context) {
		super(context, "launcher.db", null, 3);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createFavoritesTable(db);
		createScreensTable(db);
		createStatTable(db);
	}

	/**
	 * For each favorites row of itemType 1, parses the text after the last '/' in title as an
	 * integer and stores it in cri1. For example, "folder/42" gives 42, while "shortcut", a null
	 * title or any unparsable tail leaves the default -8. All updates share one transaction, so an
	 * SQLException on any row rolls back every row.
	 */
	private void migrateShortcutTitles(SQLiteDatabase db) {
		db.beginTransaction();
		Cursor cur = null;
		try {
			cur = db.query("favorites", new String[] { "_id", "title" },
					"itemType=?", new String[] { "1" }, null, null, null);
			if (cur != null) {
				cur.getCount();
				while (cur.moveToNext()) {
					long id = cur.getLong(0);
					String title = cur.getString(1);
					int appId = -8;
					try {
						String[] ts = title.split("/");
						if (ts != null && ts.length > 0) {
							appId = Integer.valueOf(ts[ts.length - 1]);
						}
					} catch (Exception e) {
					}
					ContentValues values = new ContentValues();
					values.put("cri1", appId);

					String WHERE = "_id=" + id;
					db.update("favorites", values, WHERE, null);
				}
				// Reached only after the whole loop; without it, endTransaction discards every
				// update made above.
				db.setTransactionSuccessful();
			}
		} catch (SQLException ex) {
		} finally {
			db.endTransaction();
			CropUtils.closeQuietly(cur);
		}
	}

	/**
	 * Rewrites rows that have itemType 4 or iconPackage com.lorritec.launcher. For itemType 4, an
	 * old appWidgetId of 1 becomes 12289, and 2 or 3 hand the row to handleTrinket with a trinket
	 * action. For itemType 0, the intent's component class is matched against eight built-in
	 * activities, each mapped to a fixed appWidgetId. Any exception, including a malformed URI
	 * from Intent.parseUri, rolls back the whole migration.
	 */
	private void migrateSpecialItems(SQLiteDatabase db) {
		Cursor cur = null;
		db.beginTransaction();
		String[] projection = { "_id", "itemType", "title", "appWidgetId", "intent" };
		int itemTypeIndex = 1;
		int appWidgetIdIndex = 3;
		try {
			String where = "itemType=?" + " or " + "iconPackage=?";
			String[] whereArgs = new String[] { "4", "com.lorritec.launcher" };
			cur = db.query("favorites", projection, where, whereArgs, null, null, null);
			if (cur != null) {
				cur.getCount();
				while (cur.moveToNext()) {
					long id = cur.getLong(0);
					int itemType = cur.getInt(itemTypeIndex);
					if (itemType == 4) {
						int widgetId = cur.getInt(appWidgetIdIndex);
						if (1 == widgetId) {
							ContentValues values = new ContentValues();
							values.put("appWidgetId", 12289);
							String WHERE = "_id=" + id;
							db.update("favorites", values, WHERE, null);
						} else if (2 == widgetId) {
							String trinketAction = "clear_task_trinket";
							handleTrinket(db, trinketAction, id);
						} else if (3 == widgetId) {
							String trinketAction = "jwan_battery_trinket";
							handleTrinket(db, trinketAction, id);
						}
					} else if (itemType == 0) {
						cur.getString(2);
						String intentUri = cur.getString(4);
						if (TextUtils.isEmpty(intentUri)) {
							continue;
						}
						Intent intent = Intent.parseUri(intentUri, 0);
						ComponentName cn = (intent != null) ? intent.getComponent() : null;
						if (cn == null) {
							continue;
						}
						String className = cn.getClassName();
						if (null == className) {
							continue;
						}
						// built-in activities are stored with their own fixed appWidgetId
						int widgetId = -1;
						if (SwitcherActivity.class.getName().equals(className)) {
							widgetId = 4097;
						} else if (BrowserActivity.class.getName().equals(className)) {
							widgetId = 4098;
						} else if (FeedbackActivity.class.getName().equals(className)) {
							widgetId = 4099;
						} else if (ShareStoryActivity.class.getName().equals(className)) {
							widgetId = 4100;
						} else if (UpdateCheckActivity.class.getName().equals(className)) {
							widgetId = 4101;
						} else if (WallpaperPickerActivity.class.getName().equals(className)) {
							widgetId = 4102;
						} else if (FlowActivity.class.getName().equals(className)) {
							widgetId = 4103;
						} else if (AppManagerActivity.class.getName().equals(className)) {
							widgetId = 4104;
						}
						// -1 means no built-in class matched, so the row keeps its appWidgetId.
						if (widgetId != -1) {
							ContentValues values = new ContentValues();
							values.put("appWidgetId", widgetId);
							String WHERE = "_id=" + id;
							db.update("favorites", values, WHERE, null);
						}
					}
				}
				db.setTransactionSuccessful();
			}
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			CropUtils.closeQuietly(cur);
		}
	}

	/**
	 * Overwrites the row's title (emptied), type, flags, widget id, icon fields and intent URI
	 * with those of the app found for trinketAction. When no app is found, the row is left
	 * unchanged. The update runs inside the caller's transaction.
	 */
	private void handleTrinket(SQLiteDatabase db, String trinketAction, long id) {
		AppInfo shortcutInfo = TrinketLookup.findTrinketApp(context, trinketAction);
		if (null == shortcutInfo) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("title", "");
		values.put("itemType", shortcutInfo.itemType);
		values.put("ItemFlags", shortcutInfo.flags);
		values.put("appWidgetId", shortcutInfo.getAppWidgetId());
		values.put("iconPackage", shortcutInfo.packageName);
		values.put("iconType", shortcutInfo.iconType);
		values.put("intent", shortcutInfo.intent.toUri(0));

		String WHERE = "_id=" + id;
		db.update("favorites", values, WHERE, null);
	}

	/**
	 * Each step bumps oldVersion so the next check also runs: version 1 gets both migrations in
	 * order, version 2 only the second. Any other starting version falls through to dropping and
	 * rebuilding the tables empty. Failures inside a migration are swallowed, so the upgrade
	 * completes with that step rolled back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			migrateShortcutTitles(db);
			oldVersion = 2;
		}
		if (oldVersion == 2) {
			migrateSpecialItems(db);
			oldVersion = 3;
		}
		if (oldVersion != 3) {
			db.execSQL("DROP TABLE IF EXISTS " + "favorites");
			db.execSQL("DROP TABLE IF EXISTS " + "stat");
			db.execSQL("DROP TABLE IF EXISTS " + "screens");

			onCreate(db);
		}
	}

	/**
	 * An empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so the
	 * existing data is kept.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * cri1 receives the number parsed by migrateShortcutTitles. appWidgetId defaults to -1, the
	 * value migrateSpecialItems treats as unset.
	 */
	private void createFavoritesTable(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder(512);
		create.append("CREATE TABLE IF NOT EXISTS ").append("favorites").append(" (").append("_id")
				.append(" INTEGER PRIMARY KEY,").append("title").append(" TEXT,").append("itemType")
				.append(" INTEGER,").append("container").append(" INTEGER,").append("screen")
				.append(" INTEGER,").append("cellX").append(" INTEGER ").append(" NOT NULL DEFAULT ").append(0).append(",")
				.append("cellY").append(" INTEGER ").append(" NOT NULL DEFAULT ").append(0).append(",")
				.append("spanX").append(" INTEGER NOT NULL DEFAULT ").append(1).append(",").append("spanY")
				.append(" INTEGER NOT NULL DEFAULT ").append(1).append(",").append("intent").append(" TEXT,")
				.append("appWidgetId").append(" INTEGER NOT NULL DEFAULT -1,").append("isShortcut")
				.append(" INTEGER,").append("iconType").append(" INTEGER,").append("iconPackage")
				.append(" TEXT,").append("iconResource").append(" TEXT,").append("icon").append(" BLOB,")
				.append("displayMode").append(" INTEGER,").append("uri").append(" TEXT,")
				.append("appWidgetProvider").append(" TEXT,").append("modified").append(" INTEGER")
				.append(" NOT NULL DEFAULT 0,").append("ItemFlags").append(" INTEGER ").append(" NOT NULL DEFAULT ").append(0)
				.append(",").append("sortMode").append(" INTEGER,").append("crt0").append(" TEXT,")
				.append("cri1").append(" INTEGER);");

		db.execSQL(create.toString());
	}

	private void createScreensTable(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder(100);
		create.append("CREATE TABLE IF NOT EXISTS ").append("screens").append(" (").append("_id")
				.append(" INTEGER PRIMARY KEY,").append("title").append(" TEXT,").append("screenRank")
				.append(" INTEGER,").append("modified").append(" BIGINT NOT NULL DEFAULT 0").append(");");

		db.execSQL(create.toString());
	}

	private void createStatTable(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder(100);
		create.append("CREATE TABLE IF NOT EXISTS ").append("stat").append(" (").append("_id")
				.append(" INTEGER PRIMARY KEY,").append("fid").append(" INTEGER NOT NULL DEFAULT -1,").append("sun")
				.append(" INTEGER NOT NULL DEFAULT 0,").append("mon").append(" INTEGER NOT NULL DEFAULT 0,")
				.append("tues").append(" INTEGER NOT NULL DEFAULT 0,").append("wed")
				.append(" INTEGER NOT NULL DEFAULT 0,").append("thur").append(" INTEGER NOT NULL DEFAULT 0,")
				.append("fri").append(" INTEGER NOT NULL DEFAULT 0,").append("sat")
				.append(" INTEGER NOT NULL DEFAULT 0,").append("launchDuration").append(" INTEGER NOT NULL DEFAULT 0,")
				.append("lastTime").append(" INTEGER NOT NULL DEFAULT 0,").append("disdac")
				.append(" INTEGER NOT NULL DEFAULT 0,").append("modified").append(" INTEGER NOT NULL DEFAULT 0").append(");");

		db.execSQL(create.toString());
	}

	/**
	 * The first call opens via getWritableDatabase, which may run onCreate or onUpgrade; a failure
	 * leaves writableDb null so the next call retries. A cached handle that has since closed is
	 * not reopened, so every later call returns false.
	 */
	private boolean ensureDatabaseOpen() {
		if (writableDb != null) {
			if (!writableDb.isOpen()) {
				return false;
			}
		} else {
			try {
				writableDb = getWritableDatabase();
			} catch (Exception e) {
				writableDb = null;
				return false;
			}
		}
		return true;
	}

	SQLiteDatabase getDatabase() {
		if (ensureDatabaseOpen()) {
			return writableDb;
		}
		return null;
	}

	/**
	 * groupBy and limit come last here, unlike the builder's own order, and having is always null.
	 */
	Cursor queryWithBuilder(SQLiteQueryBuilder sqb, String[] projection, String selection, String[] selectionArgs, String sortOrder,
			String groupBy, String limit) {
		if (!ensureDatabaseOpen()) {
			return null;
		}
		return sqb.query(writableDb, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
	}

	/**
	 * Returns 0 when values is null or the database can't be opened. Otherwise it returns the new
	 * row id, or -1 from SQLiteDatabase.insert on failure.
	 */
	long insertRow(String table, ContentValues values) {
		if (values == null || !ensureDatabaseOpen()) {
			return 0;
		}
		return writableDb.insert(table, null, values);
	}

	int updateRows(String table, ContentValues values, String selection, String[] selectionArgs) {
		if (!ensureDatabaseOpen()) {
			return 0;
		}
		return writableDb.update(table, values, selection, selectionArgs);
	}

	int deleteRows(String table, String selection, String[] selectionArgs) {
		if (!ensureDatabaseOpen()) {
			return 0;
		}
		return writableDb.delete(table, selection, selectionArgs);
	}
}
