/*
 * Gives shared, reference-counted access to a bundled SQLite file, ap_ct_id.db in the app's files
 * directory, from which queryCategory fills a RankedApp's category score, rank and label. Callers
 * pair open() with close(). The first open installs the file through FileUtils when it is missing
 * or will not open, and the last close releases the handle. queryCategory works only between those
 * calls.
 */
package com.lorritec.launcher.mode.category;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.BlobCursorFactory;
import lib.base.common.util.HashUtils;
import lib.base.common.util.FileUtils;

import com.lorritec.launcher.R;
import com.lorritec.launcher.cloud.model.RankedApp;

import java.io.File;

public class CategoryDatabase
{
    /**
     * Created by the first getInstance call; the Context given then serves every later file and
     * resource lookup.
     */
    private static CategoryDatabase instance = null;
    private final Context context;
    /**
     * Counts successful open() calls not yet matched by close(); database is non-null while this
     * is above zero.
     */
    private int refCount = 0;
    private SQLiteDatabase database;

    private CategoryDatabase(Context aContext)
    {
        context = aContext;
    }

    public static CategoryDatabase getInstance(Context aContext)
    {
        if (instance == null)
        {
            instance = new CategoryDatabase(aContext);
        }
        return instance;
    }

    /**
     * Only the first open does real work, and it retries once after reinstalling the file. If no
     * handle results, it returns false and the count stays at zero. Later opens only bump the
     * count.
     */
    public synchronized boolean open()
    {
        boolean result = false;
        if (refCount == 0)
        {
            File file = context.getFileStreamPath("ap_ct_id.db");
            boolean exists = file.exists();
            if (exists)
            {
                database = openDatabase(file);
                if (database != null)
                {
                    result = incrementRef();
                }
                else
                {
                    if (FileUtils.installDatabase(context, "ap_ct_id.db", file, false))
                    {
                        database = openDatabase(file);
                    }
                    if (database != null)
                    {
                        result = incrementRef();
                    }
                }
            }
            else
            {
                if (FileUtils.installDatabase(context, "ap_ct_id.db", file, false))
                {
                    database = openDatabase(file);
                }
                if (database != null)
                {
                    result = incrementRef();
                }
            }
        }
        else
        {
            result = incrementRef();
        }
        return result;
    }

    public synchronized void close()
    {
        // The handle closes only when the count drops to zero. Close errors are ignored, and calls
        // made while no handle is held change nothing.
        if (database != null && --refCount == 0)
        {
            try
            {
                database.close();
            }
            catch (Exception error)
            {
            }
            database = null;
        }
    }

    private boolean incrementRef()
    {
        refCount++;
        return true;
    }

    private SQLiteDatabase openDatabase(File file)
    {
        SQLiteDatabase result = null;
        try
        {
            // Any failure yields null, which open() takes as the cue to reinstall.
            result = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
                    null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (Exception error)
        {
            result = null;
        }
        return result;
    }

    boolean queryCategory(RankedApp aRankedApp)
    {
        Cursor cursor = null;
        // 对包名的Hash值作为id
        byte[] data = HashUtils.digest("MD5", aRankedApp.id.getBytes());
        // selectionArgs is null below, so the digest reaches the query only through this factory.
        SQLiteDatabase.CursorFactory factory = new BlobCursorFactory(data);
        try
        {
            cursor = database.queryWithFactory(factory, false, CatColumn.TABLE,
                    CatColumn.ALL_COLUMNS, CatColumn.WHERE_CATEGORY, null, null, null, null, null);
            boolean result = false;
            if (cursor != null && cursor.moveToFirst())
            {
                // On a hit the category column becomes score and the rank column becomes priority;
                // label is the category_label entry at index score. No row, or any exception such
                // as a call made while not open, gives false.
                aRankedApp.score = cursor.getInt(CatColumn.CATEGORY_INDEX);
                aRankedApp.priority = cursor.getInt(CatColumn.RANK_INDEX);
                TypedArray array = context.getResources().obtainTypedArray(R.array.category_label);
                aRankedApp.label = array.getString(aRankedApp.score);
                array.recycle();
                result = true;
            }
            return result;
        }
        catch (Exception error)
        {
            return false;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private interface CatColumn
    {
        static final String TABLE = "c";
        static final String PACKAGE = "p";
        static final String CATEGORY = "c";
        static final String RANK = "r";

        static final String[] ALL_COLUMNS = {CATEGORY, RANK};

        static final String WHERE_CATEGORY = PACKAGE + "=?";

        /**
         * Positions in ALL_COLUMNS: category at 0, rank at 1.
         */
        static final int CATEGORY_INDEX = 0;
        static final int RANK_INDEX = 1;
    }
}
