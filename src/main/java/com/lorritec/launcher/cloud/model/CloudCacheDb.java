package com.lorritec.launcher.cloud.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorritec.launcher.R;
import com.lorritec.launcher.cloud.CacheEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * What the cloud answered, kept across runs: app categories per locale, folder promotions and
 * downloaded files. Reference counted like CategoryDatabase: each successful open() needs one
 * close().
 */
public class CloudCacheDb extends SQLiteOpenHelper {
    private static CloudCacheDb instance;
    private final Context context;
    private SQLiteDatabase db;
    private int refCount;

    private CloudCacheDb(Context context) {
        super(context, "cloud_cache.db", null, 1);
        this.context = context;
    }

    public static synchronized CloudCacheDb getInstance(Context context) {
        if (instance == null) {
            instance = new CloudCacheDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category (pkg TEXT, locale TEXT, category INTEGER, rank INTEGER, PRIMARY KEY (pkg, locale))");
        db.execSQL("CREATE TABLE promotion (folder INTEGER, pkg TEXT, title TEXT, icon TEXT, info TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE file (url TEXT PRIMARY KEY, path TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized boolean open() {
        if (refCount == 0) {
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                return false;
            }
        }
        refCount++;
        return true;
    }

    public synchronized void close() {
        if (refCount > 0 && --refCount == 0) {
            super.close();
            db = null;
        }
    }

    /** Fills score, priority and label of the app whose locale RankedApp keeps as packageName. */
    public boolean loadEntry(RankedApp app) {
        Cursor c = db.query("category", new String[] {"category", "rank"}, "pkg=? AND locale=?",
                new String[] {app.id, app.packageName}, null, null, null);
        try {
            if (c.moveToFirst()) {
                fill(app, c.getInt(0), c.getInt(1));
                return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** Adds the categorised apps of the current locale. */
    public boolean loadPending(ArrayList<RankedApp> apps) {
        String locale = Locale.getDefault().toString();
        Cursor c = db.query("category", new String[] {"pkg", "category", "rank"}, "locale=?",
                new String[] {locale}, null, null, null);
        try {
            while (c.moveToNext()) {
                RankedApp app = new RankedApp(c.getString(0), locale);
                fill(app, c.getInt(1), c.getInt(2));
                apps.add(app);
            }
            return true;
        } finally {
            c.close();
        }
    }

    private void fill(RankedApp app, int category, int rank) {
        app.score = category;
        app.priority = rank;
        TypedArray labels = context.getResources().obtainTypedArray(R.array.category_label);
        app.label = labels.getString(category);
        labels.recycle();
    }

    public void saveCategories(ArrayList<RankedApp> apps) {
        for (RankedApp app : apps) {
            ContentValues v = new ContentValues();
            v.put("pkg", app.id);
            v.put("locale", app.packageName);
            v.put("category", app.score);
            v.put("rank", app.priority);
            db.replace("category", null, v);
        }
    }

    public ArrayList<CacheEntry> loadItems(long folderId) {
        ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
        Cursor c = db.query("promotion", new String[] {"pkg", "title", "icon", "info", "time"}, "folder=?",
                new String[] {String.valueOf(folderId)}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                CacheEntry entry = new CacheEntry(c.getString(0));
                entry.packageName = entry.key;
                entry.title = c.getString(1);
                entry.iconUrl = entry.name = c.getString(2);
                entry.hash = c.getString(3);
                entry.length = c.getLong(4);
                entries.add(entry);
            }
        } finally {
            c.close();
        }
        return entries;
    }

    public void savePromotions(long folderId, ArrayList<CacheEntry> entries) {
        db.delete("promotion", "folder=?", new String[] {String.valueOf(folderId)});
        for (CacheEntry entry : entries) {
            ContentValues v = new ContentValues();
            v.put("folder", folderId);
            v.put("pkg", entry.key);
            v.put("title", entry.title);
            v.put("icon", entry.name);
            v.put("info", entry.hash);
            v.put("time", entry.length);
            db.insert("promotion", null, v);
        }
    }

    public void saveFileRecord(String url, String path) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("path", path);
        v.put("time", System.currentTimeMillis() / 1000L);
        db.replace("file", null, v);
    }

    public String lookupPath(String url) {
        Cursor c = db.query("file", new String[] {"path"}, "url=?", new String[] {url}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Drops the downloaded files older than the given number of seconds. */
    public void deleteExpired(long seconds) {
        String[] before = {String.valueOf(System.currentTimeMillis() / 1000L - seconds)};
        Cursor c = db.query("file", new String[] {"path"}, "time<?", before, null, null, null);
        try {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        db.delete("file", "time<?", before);
    }
}
