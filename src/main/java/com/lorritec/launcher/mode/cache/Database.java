/*
 * Wraps one SQLite database holding the uhdata table behind a reference count, so several callers
 * share a single writable connection. The first open() builds the connection through the nested
 * SQLiteOpenHelper subclass and later opens only raise the count. Each close() lowers the count
 * and closes the connection only when it reaches zero, so opens and closes must be paired. The
 * write and transaction methods do nothing when the connection is absent or closed; the write
 * methods then return 0. insert and update stamp a modified time before writing.
 */
package com.lorritec.launcher.mode.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库的支持封装
 */
class Database {

    private static final String TAG = Database.class.getSimpleName();

    private final Context context;
    /**
     * The shared connection; null until the first successful open(), and null again after the last
     * close() or a failed open.
     */
    private SQLiteDatabase database;
    /**
     * Number of outstanding open() calls; only a successful first open takes it from 0 to 1, and
     * close() shuts the connection when it returns to 0.
     */
    private int openCount = 0;

    Database(Context context) {
        this.context = context;
    }

    /**
     * 打开数据库
     * @return 是否成功打开
     */
    synchronized boolean open() {
        boolean result = true;
        // Only the first opener builds the connection. Both Exception and Error are caught, so a
        // failed open returns false and leaves the count at 0 rather than propagating.
        if (openCount == 0) {
            try {
                // 还没有打开
                database = new DatabaseHelper(context).getWritableDatabase();
                incrementRef();
            } catch (Exception e) {
                database = null;
                result = false;
            } catch (Error e) {
                database = null;
                result = false;
            }
        } else {
            // 已经打开了,则仅仅只是累加计数
            incrementRef();
        }
        return result;
    }

    synchronized void close() {
        // The count drops only while a connection exists; e.g. two open() calls and one close()
        // leave the count at 1 and the connection open.
        if (database != null && decrementRef() == 0) {
            // 如果是最后一个引用才真的执行关闭
            try {
                database.close();
            } catch (Exception e) {
            }
            database = null;
        }
    }

    long insert(String tableName, ContentValues values) {
        long result = 0;
        // Returns 0 when values is null or the database is not open; otherwise it returns the row
        // id from SQLiteDatabase.insert, which is -1 when the insert fails.
        if (values != null && isDatabaseOpen()) {
            stampModified(values);
            result = database.insert(tableName, null, values);
        }
        return result;
    }

    int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int result = 0;
        if (!isDatabaseOpen()) {
            return 0;
        }

        // stampModified writes the current time only when the caller has not set modified, so an
        // explicit value is kept.
        stampModified(values);
        result = database.update(table, values, whereClause, whereArgs);

        return result;
    }

    int delete(String tableName, String whereClause, String[] whereArgs) {
        if (!isDatabaseOpen()) {
            return 0;
        }
        return database.delete(tableName, whereClause, whereArgs);
    }

    void beginTransaction() {
        // The transaction calls are skipped when the database is closed and swallow exceptions, so
        // callers cannot tell whether a transaction started. Begin, setTransactionSuccessful and
        // end must still be issued in that order on one thread.
        if (isDatabaseOpen()) {
            try {
                database.beginTransaction();
            } catch (Exception e) {
            }
        }
    }

    void setTransactionSuccessful() {
        if (isDatabaseOpen()) {
            try {
                database.setTransactionSuccessful();
            } catch (Exception e) {
            }
        }
    }

    void endTransaction() {
        if (isDatabaseOpen()) {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
        }
    }

    SQLiteDatabase getDatabase() {
        // Returns null instead of a closed connection, so callers may dereference it only right
        // after a successful open().
        return isDatabaseOpen() ? database : null;
    }

    /**
     * 引用计数自增
     */
    private final void incrementRef() {
        openCount++;
    }

    /**
     * 应用引用计数减少
     * @return 返回减少后的引用计数
     */
    private final int decrementRef() {
        return --openCount;
    }

    private boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    /**
     * 自动更新各项数据的修改时间
     * @param values
     */
    private void stampModified(ContentValues values) {
        if (values == null) return;
        if (!values.containsKey("modified")) {
            values.put("modified", System.currentTimeMillis());
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Raising the version number triggers onUpgrade, which discards every stored row.
            super(context, "auhd.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            StringBuilder sql = new StringBuilder(100);
            // Every column except _id, ikey and pkg is NOT NULL with a default, so inserts that
            // supply only some columns still satisfy the schema.
            sql.append("CREATE TABLE IF NOT EXISTS ").append("uhdata").append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY,").append("ikey").append(" TEXT,")
                    .append("pkg").append(" TEXT,").append("cntr")
                    .append(" INTEGER  NOT NULL DEFAULT ").append(-100).append(",")
                    .append("cid").append(" INTEGER  NOT NULL DEFAULT ").append(-8)
                    .append(",").append("scid").append(" INTEGER  NOT NULL DEFAULT ").append(-8).append(",")
                    .append("so").append(" INTEGER  NOT NULL DEFAULT 0,").append("cx")
                    .append(" INTEGER  NOT NULL DEFAULT 0,").append("cy").append(" INTEGER  NOT NULL DEFAULT 0,")
                    .append("ifg").append(" INTEGER  NOT NULL DEFAULT 0,").append("modified")
                    .append(" BIGINT NOT NULL DEFAULT 0").append(");");
            database.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // An upgrade drops and recreates the table, so all records are lost when the version
            // changes.
            database.execSQL("DROP TABLE IF EXISTS uhdata");
            onCreate(database);
        }

        /**
         * An empty override accepts downgrades and leaves the schema as it is, instead of the base
         * class's default of throwing.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
