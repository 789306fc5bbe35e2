package com.lorritec.launcher.mode.info;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.ContentValues;

import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.launcher.WidgetBinder;

/**
 * Represents an app widget item.
 */
public class WidgetInfo extends ItemInfo {

    /**
     * Both -1 until a widget is allocated or a span is set.
     */
    public int appWidgetId = -1;
    public int spanCount = -1;

    public ComponentName provider;

    /**
     * -1 means no host index has been given.
     */
    public int hostIndex = -1;
    /**
     * View that holds this widget; it isn't persisted.
     */
    public AppWidgetHostView hostView = null;

    private boolean bound;

    /**
     * Spans start at -1 instead of 1, marking them as not yet sized; bind passes them to
     * WidgetBinder as they are.
     */
    public WidgetInfo(int appWidgetId, ComponentName providerName) {
        itemType = 3;
        this.appWidgetId = appWidgetId;
        this.provider = providerName;
        spanX = -1;
        spanY = -1;
    }

    public WidgetInfo(ItemInfo itemInfo) {
        super(itemInfo);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("appWidgetId", appWidgetId);
        // The copy constructor leaves provider null; such an item is saved without a provider.
        values.put("appWidgetProvider", provider == null ? null : provider.flattenToString());
        return values;
    }

    /**
     * The bound flag is cleared by recycle, so a new hostView is bound on the next call.
     */
    public void bindIfNeeded(JwanLauncherActivity activity) {
        if (!bound) {
            bind(activity);
        }
    }

    public void bind(JwanLauncherActivity activity) {
        WidgetBinder.bind(hostView, activity, spanX, spanY);
        bound = true;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void recycle() {
        super.recycle();
        hostView = null;
        bound = false;
    }

}
