/*
 * Data-access layer for usage records over the reference-counted Database wrapper. Most operations
 * open the database, do their work and close it, and nested opens share one connection. Saving
 * runs in one transaction and writes each record as an update-then-insert keyed by ikey and pkg.
 * Querying selects the newest rows, optionally limited to given package names, and passes each row
 * as an ItemRecord to a RecordFilter until the filter returns false. trimOldest bounds the table
 * by deleting rows older than the 500th newest once more than 600 exist. Database errors are
 * caught and swallowed throughout.
 */
package com.lorritec.launcher.mode.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.HashSet;
import java.util.List;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

/**
 * 统计功能的数据存取层
 */
class RecordDao {

    private static final String TAG = RecordDao.class.getSimpleName();

    /**
     * Cap on the rows a query returns and on the rows trimOldest keeps.
     */
    private final int maxRecords = 500;
    /**
     * Trimming starts only above 600 rows, so the table grows by up to 100 rows between trims
     * instead of being trimmed on every save.
     */
    private final int trimThreshold = maxRecords + 100;
    private Database db;

    RecordDao(Context context) {
        db = new Database(context);
    }

    private void saveRecord(ItemRecord record) {
        ContentValues cv = record.toContentValues();
        // 先更新，更新不成功再插入
        long result = 0;
        try {
            result = db.update("uhdata", cv, "ikey=? and pkg=?", new String[]{
                    cv.getAsString("ikey"), cv.getAsString("pkg")});
        } catch (Exception e) {
        }

        if (0 == result) {
            try {
                db.insert("uhdata", cv);
            } catch (Exception e) {
            }
        }
    }

    private void saveAll(List<ItemRecord> records) {

        // All records are written in one transaction. saveRecord swallows its own exceptions, so
        // setTransactionSuccessful is reached and the batch commits even when single records fail.
        db.beginTransaction();
        for (int i = 0, size = records.size(); i < size; ++i) {
            saveRecord(records.get(i));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 按修改时间删除记录
     * @param time 时间（毫秒）
     * @param logicSymbol 比较方式：0 =，1 >，2 >=，3 <，4 <=，5 !=
     */
    private void deleteWhereModified(long time, int logicSymbol) {
        // logicSymbol picks the operator; e.g. time 1000 with symbol 3 gives the clause modified <
        // 1000. Values outside 0..5 throw before any SQL is built.
        if (logicSymbol < 0 || logicSymbol > 5) {
            throw new IllegalArgumentException("logicSymbol must be >=0 and <=5");
        }
        final StringBuilder where = new StringBuilder("modified");

        switch (logicSymbol) {
            case 0:
                where.append(" = " + time);
                break;
            case 1:
                where.append(" > " + time);
                break;
            case 2:
                where.append(" >= " + time);
                break;
            case 3:
                where.append(" < " + time);
                break;
            case 4:
                where.append(" <= " + time);
                break;
            case 5:
                where.append(" != " + time);
                break;
        }
        try {
            // time is a long written straight into the clause, so no bind arguments are passed.
            db.delete("uhdata", where.toString(), null);
        } catch (Exception e) {
        }
    }

    void save(List<ItemRecord> records) {
        // Callers need not open first; this open nests with any reference already held, and
        // close() runs even when the open failed.
        if (db.open()) {
            saveAll(records);
        }
        db.close();
    }

    boolean isOpen() {
        // This opens the database, or adds a reference to it, without closing; the caller must
        // balance it with close().
        return db.open();
    }

    void close() {
        db.close();
    }

    /**
     * 返回数据的条目
     * @return 返回条目
     */
    int count2() {
        int count = 0;

        // Returns 0 both when the database cannot be opened and when the count query throws, so 0
        // does not separate an empty table from an error.
        if (!db.open()) {
            return count;
        }

        Cursor cursor = null;

        try {
            // getDatabase() is non-null here because open() just succeeded.
            cursor = db.getDatabase().rawQuery("select count(*) from uhdata", null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            CropUtils.closeQuietly(cursor);
        }
        db.close();
        return count;
    }

    /**
     * 构建访问应用统计数据的sql
     * @param infos 筛选指定的包名列表，没有提供那么筛选全部
     * @return sql字符串
     */
    private <T extends ItemInfo> String buildQuery(List<T> infos) {
        // Stays null when a non-empty list holds no AppInfo with a non-empty package name; query()
        // then returns without touching the database.
        String query = null;

        if (infos != null && infos.size() > 0) {
            // The set drops duplicate package names, so each appears once in the IN list.
            HashSet<String> packageNameSet = new HashSet<>(infos.size());
            StringBuilder where = new StringBuilder(512);
            where.append(" in (");
            // The length just after " in (" tells later whether any name was appended.
            int mysize = where.length();
            for (int i = 0, len = infos.size(); i < len; i++) {
                final ItemInfo itemInfo = infos.get(i);
                if (!(itemInfo instanceof AppInfo)) {
                    continue;
                }

                final String pkn = ((AppInfo) itemInfo).packageName;
                if (!TextUtils.isEmpty(pkn) && !packageNameSet.contains(pkn)) {
                    packageNameSet.add(pkn);
                    where.append("\"" + pkn + "\",");
                }
            }
            packageNameSet.clear();
            // Drops the trailing comma and closes the list; e.g. packages a and b give pkg in
            // ("a","b").
            if (where.length() != mysize) {
                where.deleteCharAt(where.length() - 1);
                where.append(')');

                StringBuilder sql = new StringBuilder(100);
                // The column order here must match the cursor indexes that query() reads.
                sql.append("select ").append("_id").append(",").append("ikey")
                        .append(",").append("pkg").append(",").append("cntr")
                        .append(",").append("cid").append(",").append("so")
                        .append(",").append("cx").append(",").append("cy")
                        .append(",").append("ifg").append(",").append("modified")
                        .append(" from ").append("uhdata").append(" where ").append("pkg")
                        .append(where.toString())
                        .append(" order by ").append("modified").append(" desc ").append(" limit ").append(maxRecords);
                query = sql.toString();
            }
        } else {
            // A null or empty list selects the newest 500 rows across all packages.
            StringBuilder sql = new StringBuilder(100);
            sql.append("select ").append("_id").append(",").append("ikey").append(",")
                    .append("pkg").append(",").append("cntr").append(",")
                    .append("cid").append(",").append("so").append(",")
                    .append("cx").append(",").append("cy").append(",")
                    .append("ifg").append(",").append("modified").append(" from ")
                    .append("uhdata").append(" order by ").append("modified")
                    .append(" desc ").append(" limit ").append(maxRecords).append(" -- ");
            query = sql.toString();
        }
        return query;
    }

    /**
     * 查询应用启动数据（建议配合筛选器一起使用）
     * @param infoList 筛选的应用列表
     * @param filter 筛选器
     */
    <T extends ItemInfo> void query(List<T> infoList, RecordFilter filter) {
        String query = buildQuery(infoList);
        if (query == null) return;
        boolean good = false;
        Cursor cursor = null;
        if (db.open()) {
            try {
                cursor = db.getDatabase().rawQuery(query.toString(), null);
                if (cursor != null) {
                    cursor.getCount();
                    ItemRecord record;
                    while (cursor.moveToNext()) {
                        record = new ItemRecord();
                        // Indexes 0 to 9 follow the select list from buildQuery; scid is not
                        // selected and stays unset on the record.
                        record.rowId = cursor.getLong(0);
                        record.intentUri = cursor.getString(1);
                        record.packageName = cursor.getString(2);
                        record.container = cursor.getLong(3);
                        record.widgetId = cursor.getInt(4);
                        record.screen = cursor.getInt(5);
                        record.cellX = cursor.getInt(6);
                        record.cellY = cursor.getInt(7);
                        record.flags = cursor.getInt(8);
                        record.modified = cursor.getLong(9);
                        // A null filter accepts every row. Rows arrive newest first, and the first
                        // false ends the scan early.
                        good = filter == null || filter.accept(record);
                        if (!good) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                CropUtils.closeQuietly(cursor);
            }
        }
        db.close();
    }

    void trimOldest() {
        // 超过600条时只保留最新的500条，其余丢弃
        if (db.open()) {
            Cursor cursor = null;
            try {
                int count = 0;
                String sql = "select count(*) from uhdata";
                cursor = db.getDatabase().rawQuery(sql, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }

                if (count > trimThreshold) {
                    StringBuilder sqn = new StringBuilder(60);
                    // Selects the modified times of the 500 newest rows; the last of them becomes
                    // the cutoff.
                    sqn.append("select ").append("modified").append(" from ")
                            .append("uhdata").append(" order by ").append("modified")
                            .append(" desc ").append(" limit ").append(maxRecords);
                    // The count cursor is closed before the variable is reused for the second
                    // query.
                    CropUtils.closeQuietly(cursor);
                    cursor = db.getDatabase().rawQuery(sqn.toString(), null);
                    if (cursor != null) {
                        count = cursor.getCount();
                        if (cursor.moveToLast()) {
                            // Deletes only rows strictly older than the cutoff; e.g. with 650 rows
                            // whose 500th newest time is T, every row with modified < T goes. Rows
                            // tied at T survive, so a little over 500 can remain.
                            deleteWhereModified(cursor.getLong(0), 3);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                CropUtils.closeQuietly(cursor);
            }
        }
        db.close();
    }
}
