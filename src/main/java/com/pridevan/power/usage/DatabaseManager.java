/*
 * Wraps the database file b_r.db with a reference count. The first open() opens the writable
 * handle, each later open() only increments the count, and close() releases one reference,
 * shutting the handle when the count reaches zero. Every open() must therefore be paired with one
 * close(). Insert, delete, transaction and getDatabase calls act only while the handle is open and
 * otherwise return 0 or null. The nested helper creates table b_r on first use and drops it on
 * upgrade.
 */
package com.pridevan.power.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseManager {

    private SQLiteDatabase database;

    /**
     * This counts open() calls not yet matched by close(). The handle field is non-null only while
     * this count is above zero.
     */
    private int openCount = 0;

    private final Context context;

    DatabaseManager(Context context) {
        this.context = context;
    }

    private final void incrementRefs() {
        this.openCount++;
    }

    private final int decrementRefs() {
        return --this.openCount;
    }

    /**
     * Only open and close are synchronized, so the count and handle stay consistent across threads
     * for these two calls.
     */
    synchronized boolean open() {
        boolean result;
        if (this.openCount == 0) {
            try {
                database = new DbHelper(this.context).getWritableDatabase();
                incrementRefs();
                result = true;
            }
            catch (Exception exception) {
                database = null;
                result = false;
            }
            catch (Error error) {
                database = null;
                result = false;
            }
            // End try
        }
        else {
            incrementRefs();
            result = true;
        }
        // End if
        return result;
    }

    /**
     * This does nothing when no handle exists, so a close() that follows a failed open() keeps the
     * count balanced. Errors from closing are ignored, and the field is cleared so the next open()
     * reopens the file.
     */
    synchronized void close() {
        if (database != null) {
            if ((decrementRefs() == 0)) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                }
                this.database = null;
            }
            // End inner if
        }
        // End outer if
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 on failure. It returns 0 when the
     * values are null or the database is not open.
     */
    long insert(String table, ContentValues heapValues) {
        long result;
        if ((heapValues != null) && isOpen()) {
            result = database.insert(table, null, heapValues);
        }
        else {
            result = 0;
        }
        // End if
        return result;
    }

    /**
     * Returns the number of deleted rows, or 0 when the database is closed. A null whereClause
     * deletes every row.
     */
    int delete(String table, String whereClause, String[] whereArgs) {
        int result;
        if (!isOpen()) {
            result = 0;
        }
        else {
            result = database.delete(table, whereClause, whereArgs);
        }
        return result;
    }

    /**
     * Must be followed by setTransactionSuccessful and endTransaction on the same open handle.
     * Failures are swallowed, so callers get no signal that a transaction did not start.
     */
    void beginTransaction() {
        if (isOpen()) {
            try {
                this.database.beginTransaction();
            }

            catch (Exception dbErr) {
            }
        }
    }

    void setTransactionSuccessful() {
        if (isOpen()) {
            try {
                this.database.setTransactionSuccessful();
            }
            catch (Exception dbErr) {
            }
        }
    }

    void endTransaction() {
        if (isOpen()) {
            try {
                this.database.endTransaction();
            }
            catch (Exception dbErr) {
            }
        }
    }

    /**
     * Callers must check for null, because a closed or never-opened manager returns null here.
     */
    SQLiteDatabase getDatabase() {
        return isOpen() ? database : null;
    }

    private boolean isOpen() {
        return database != null && database.isOpen();
    }

    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Schema version 1 of file b_r.db. Raising this number runs onUpgrade, which discards
            // all stored rows.
            super(context, "b_r.db", null, 1);
        }

        /**
         * Column order is _id, pkg, syst, cput. Queries that use select * depend on this order,
         * with syst at index 2.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder(100);
            builder.append("CREATE TABLE IF NOT EXISTS ").append("b_r").append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY,")
                    .append("pkg").append(" TEXT,")
                    .append("syst").append(" INTEGER  NOT NULL DEFAULT 0,")
                    .append("cput").append(" INTEGER  NOT NULL DEFAULT 0);");
            db.execSQL(builder.toString());
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS b_r");
            // recreate
            onCreate(db);
        }

        /**
         * Overriding this with an empty body stops SQLiteOpenHelper's default exception on
         * downgrade, so the existing table is kept.
         */
        @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing
        }
    }

}
