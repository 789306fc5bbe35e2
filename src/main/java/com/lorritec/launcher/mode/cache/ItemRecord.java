package com.lorritec.launcher.mode.cache;

import android.content.ContentValues;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.provider.LauncherIdManager;

/**
 * One uhdata row: where the user last put an app. screen is the screen's index, not its id, and
 * widgetId the category of the folder the app was in.
 */
public class ItemRecord {
    public long rowId = -1;
    public String intentUri;
    public String packageName;
    public long container = -100L;
    public int widgetId = -8;
    public int screen;
    public int cellX;
    public int cellY;
    public int flags;
    public long modified;

    public ItemRecord() {
    }

    public ItemRecord(AppInfo info) {
        copyFrom(info);
    }

    public void copyFrom(AppInfo info) {
        intentUri = (info.intent == null) ? null : info.intent.toUri(0).replaceFirst(";sourceBounds=[^;]*", "");
        packageName = info.packageName;
        container = info.container;
        screen = LauncherIdManager.getScreenIndex(info.screen);
        cellX = info.cellX;
        cellY = info.cellY;
        flags = info.flags;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ikey", intentUri);
        values.put("pkg", packageName);
        values.put("cntr", container);
        values.put("cid", widgetId);
        values.put("so", screen);
        values.put("cx", cellX);
        values.put("cy", cellY);
        values.put("ifg", flags);
        // a restored row keeps its time; new ones are stamped by Database
        if (modified > 0) {
            values.put("modified", modified);
        }
        return values;
    }
}
