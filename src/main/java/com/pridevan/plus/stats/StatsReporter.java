/*
 * Sends usage events to a statistics content provider by inserting ContentValues at one path per
 * event type. Every method swallows any exception from the insert, so a missing provider or a
 * failed insert goes unnoticed. Only reportShowPage checks its arguments.
 */
package com.pridevan.plus.stats;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class StatsReporter {
    /**
     * Stores the event as a key/value pair in columns k and v.
     */
    public static void reportClick(Context context, String type, String data) {
        try {
            ContentValues values = new ContentValues();
            values.put("k", type);
            values.put("v", data);
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/click_plus"), values);
        } catch (Exception e) {

        }
    }

    /**
     * Each argument goes to its own column; posi is stored as an Integer.
     */
    public static void reportInstall(Context context, String packageName, String entry, String fid, String cid, String posiType, int posi) {
        try {
            ContentValues values = new ContentValues();
            values.put("pkg", packageName);
            values.put("entry", entry);
            values.put("fid", fid);
            values.put("cid", cid);
            values.put("posi_type", posiType);
            values.put("posi", posi);
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/install_plus"), values);
        } catch (Exception e) {

        }
    }

    public static void reportShowPage(Context context, int firstTab, int secondTab) {
        // Accepts firstTab 1 to 9 and secondTab 0 or 1; for example (3, 1) is sent, while (0, 0)
        // or (3, 2) is dropped.
        if (firstTab < 1 || firstTab > 9 || secondTab < 0 || secondTab > 1) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("cid", firstTab);
            values.put("page", secondTab);
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/show_page"), values);
        } catch (Exception e) {

        }
    }

    /**
     * Inserts an empty row, so the insert alone records the event.
     */
    public static void reportRediTimeout(Context context) {
        try {
            ContentValues values = new ContentValues();
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/redi_timeout"), values);
        } catch (Exception e) {

        }
    }

    /**
     * Same k/v layout as reportClick, here holding the package name and the change type.
     */
    public static void reportAlarmChange(Context context, String packageName, String type) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("k", packageName);
            cv.put("v", type);
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/alarm_cha_pkg"), cv);
        } catch (Exception e) {
        }
    }

    /**
     * k and v hold integers here; FuncStatsBatcher passes an id and its summed count.
     */
    public static void reportCommonFunc(Context context, int type, int count) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("k", type);
            cv.put("v", count);
            context.getContentResolver().insert(Uri.parse("content://com.lorritec.launcher.provider.statistics/common_func_statis"), cv);
        } catch (Exception e) {
        }
    }
}
