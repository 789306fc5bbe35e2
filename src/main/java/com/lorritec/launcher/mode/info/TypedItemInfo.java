/*
 * Adds appWidgetId, saved in the appWidgetId column. With the flags, it picks an item's kind and,
 * for clock, clean and battery ids, the layout used to draw it.
 */
package com.lorritec.launcher.mode.info;

import android.content.ContentValues;

import com.lorritec.launcher.R;

public abstract class TypedItemInfo extends ItemInfo {

    protected int appWidgetId = -1;

    public TypedItemInfo() {
    }

    /**
     * copy constructor
     */
    public TypedItemInfo(ItemInfo itemInfo) {
        super(itemInfo);
        // A source that is not typed leaves appWidgetId at -1.
        if (itemInfo instanceof TypedItemInfo) {
            appWidgetId = ((TypedItemInfo) itemInfo).appWidgetId;
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("appWidgetId", appWidgetId);
        return values;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public int getLayoutResource() {
        // Any id other than the three below returns -1.
        int result = -1;
        switch (appWidgetId) {
            case 12289 -> result = R.layout.gad_get_digital_clock;

            case 8193 -> result = R.layout.gad_get_clean_icon;

            case 8194 -> result = R.layout.gad_get_battery_icon;
        }
        return result;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public boolean isSpecialItem() {
        // Any non-app type, or the disabled or new flag, makes an item special.
        return (0 != itemType || isDisabled() || isNew());
    }

}
