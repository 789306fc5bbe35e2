package com.pridevan.power;

import android.database.Cursor;

/**
 * Database helpers shared by the power module.
 */
public class DbUtils {

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
