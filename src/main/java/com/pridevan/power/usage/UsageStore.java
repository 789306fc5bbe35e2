/*
 * Stores per-package CPU snapshots in table b_r through a DatabaseManager and answers queries
 * about them. Each operation opens the manager, does its work and closes it again. Nested helpers
 * such as countEntries inside isConsistent therefore take their own reference. refresh decides
 * whether a new snapshot is written, the log methods delete rows by time or by package, and
 * readEntries streams rows newest first to an EntryFilter. Database errors are swallowed and
 * become 0 counts, skipped writes or an early end of iteration.
 */
package com.pridevan.power.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pridevan.power.DbUtils;

import java.util.List;

class UsageStore {

    private static final String TAG = UsageStore.class.getSimpleName();

    private DatabaseManager db = null;

    UsageStore(Context context) {
        this.db = new DatabaseManager(context);
    }

    /**
     * Deletes rows whose syst is below the timestamp when before is true, and above it otherwise.
     * The timestamp is concatenated into the SQL text rather than bound as an argument.
     */
    private void writeSystemLog(long timestamp, boolean before) {
        StringBuilder weSyst;
        weSyst = new StringBuilder("syst");
        if (before) {
            weSyst.append(" < " + timestamp);
        }
        else {
            weSyst.append(" > " + timestamp);
        }
        try {
            this.db.delete("b_r", weSyst.toString(), null);
        }
        catch (Exception dbErr) {
        }
    }

    /**
     * Deletes every row stamped before time. ProcessMonitor passes now minus one day, keeping a
     * 24-hour window.
     */
    void logSystemBefore(long time) {
        if (this.db.open()) {
            writeSystemLog(time, true);
        }
        this.db.close();
    }

    /**
     * Deletes rows stamped later than time, such as rows carrying timestamps ahead of the current
     * clock.
     */
    void logSystemAfter(long time) {
        if (this.db.open()) {
            writeSystemLog(time, false);
        }
        this.db.close();
    }

    /**
     * Removes every row for one package. The name is bound as an argument.
     */
    void logPackage(String pkg) {
        if (this.db.open()) {
            StringBuilder wherePkg;
            wherePkg = new StringBuilder("pkg");
            wherePkg.append(" = ?");
            try {
                this.db.delete("b_r", wherePkg.toString(), new String[]{pkg});
            }
            catch (Exception dbErr) {
            }
        }
        this.db.close();
    }

    /**
     * Returns 0 when the table was empty and the list was written, 2 when nothing was written, and
     * 1 when the list was written to a non-empty table.
     */
    public int refresh(List<UsageEntry> list) {
        int ret;
        if (isEmpty()) {
            this.writeEntries(list);
            ret = 0;
        }
        else {
            long cput = getLastCput();
            // An empty snapshot has nothing to write. 1800000 ms is 30 minutes.
            if (list.isEmpty() || cput != 0 && (Math.abs(cput - list.get(0).systemTime) <= 1800000)) {
                ret = 0x2;
            }
            else {
                ret = 1;
                this.writeEntries(list);
            }
        }
        return ret;
    }

    /**
     * All rows go in one transaction. It is marked successful even when individual inserts fail,
     * because insertEntry swallows their errors.
     */
    public void writeEntries(List<UsageEntry> list) {
        if (this.db.open()) {
            this.db.beginTransaction();
            for (UsageEntry entry : list) {
                this.insertEntry(entry);
            }
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }
        this.db.close();
    }

    private void insertEntry(UsageEntry entry) {
        ContentValues cv = entry.toContentValues();
        try {
            db.insert("b_r", cv);
        }
        catch (Exception dbErr) {
        }
    }

    boolean isEmpty() {
        return countEntries()<= 0;
    }

    /**
     * Index 2 of select * is syst, by the table's column order. With no order by, the last row is
     * in SQLite's own order. An empty table or any error returns 0.
     */
    private long getLastCput() {
        Cursor cursor = null;
        long cput = 0;
        if (this.db.open()) {
            try {
                cursor = db.getDatabase().rawQuery("select * from b_r", null);
                if (cursor != null) {
                    cursor.moveToLast();
                    cput = cursor.getLong(0x2);
                }
            }
            catch (Exception dbErr) {
            }
            finally {
                DbUtils.closeCursor(cursor);
            }
        }
        this.db.close();
        return cput;
    }

    /**
     * Index 2 of select * is syst, by the table's column order. Like getLastCput, this reads the
     * syst of the row the cursor returns first, or 0 on an empty table or error.
     */
    private long getFirstCput() {
        Cursor cursor = null;
        long cput = 0;
        if (this.db.open()) {
            try {
                cursor = db.getDatabase().rawQuery("select * from b_r", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    cput = cursor.getLong(0x2);
                }
            }
            catch (Exception dbErr) {
            }
            finally {
                DbUtils.closeCursor(cursor);
            }
        }

        this.db.close();
        return cput;
    }

    /**
     * Checks if all rows in the Database refer to the same system timestamp.
     */
    public boolean isConsistent() {
        Cursor cursor = null;
        long cput = this.getFirstCput();
        int count = 0;
        if (this.db.open()) {
            try {
                // Counts the rows stamped with the first row's timestamp.
                cursor = db.getDatabase().rawQuery("select count(*) from b_r where syst = " + cput, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            }
            catch (Exception dbErr) {
            }
            finally {
                DbUtils.closeCursor(cursor);
            }
        }
        this.db.close();
        // Compares against a fresh count taken with its own open and close.
        return (count == this.countEntries());
    }

    private int countEntries() {
        Cursor cursor = null;
        int count = 0;
        if (this.db.open()) {
            try {
                cursor = db.getDatabase().rawQuery("select count(*) from b_r", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            }
            catch (Exception dbErr) {
            }
            finally {
                DbUtils.closeCursor(cursor);
            }
        }
        this.db.close();
        return count;
    }

    /**
     * Column indexes in the result are 0 _id, 1 pkg, 2 cput and 3 syst. At most 24,000 rows are
     * returned, newest snapshot first.
     */
    private final String buildQuery() {
        StringBuilder builder = new StringBuilder(100);
        builder.append("select _id")
                .append(",pkg")
                .append(",cput")
                .append(",syst")
                .append(" from b_r")
                .append(" order by ").append("syst desc ")
                .append(" limit 24000")
                .append(" -- ");
        return builder.toString();
    }

    /**
     * Only pkg and cpuTime are filled in, so systemTime and accumulated stay 0. Iteration stops
     * when the filter returns false. With a null filter, rows are read but not passed on.
     */
    public final void readEntries(EntryFilter filter) {
        Cursor cursor = null;
        String queryText = buildQuery();
        if (queryText != null) {
            if (this.db.open()) {
                try {
                    cursor = db.getDatabase().rawQuery(queryText.toString(), null);
                    if (cursor != null) {
                        cursor.getCount();
                        while (cursor.moveToNext()) {
                            UsageEntry current = new UsageEntry();
                            current.pkg = cursor.getString(0x1);
                            current.cpuTime = cursor.getLong(0x2);
                            if (filter != null) {
                                // If no filter provided, retrieve entire set.
                                if (!filter.accept(current)) {
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception dbErr) {
                }
                finally {
                    DbUtils.closeCursor(cursor);
                }
            }
            this.db.close();
        }

    }

}
