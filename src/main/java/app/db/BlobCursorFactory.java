package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * Binds a blob to the query's first "?" (selection arguments can only be strings).
 */
public class BlobCursorFactory implements SQLiteDatabase.CursorFactory {
    private final byte[] blob;

    public BlobCursorFactory(byte[] blob) {
        this.blob = blob;
    }

    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        query.bindBlob(1, blob);
        return new SQLiteCursor(masterQuery, editTable, query);
    }
}
