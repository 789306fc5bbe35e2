/*
 * Adds icon data to typed items and sorts them into kinds by pairing a flag bit with a fixed
 * appWidgetId. Disabled items with ids 4097 to 4104 are the internal items, and new items with
 * 8193 or 8194 are the clean and battery presets.
 */
package com.lorritec.launcher.mode.info;

import android.graphics.Bitmap;

public abstract class BitmapItemInfo extends TypedItemInfo {

    /**
     * Read by AppInfo.toContentValues: 1 stores the icon bitmap, 2 stores iconResource.
     */
    public int iconType = 0;
    public int iconFlags = 0;
    public String iconResource;
    protected Bitmap icon;

    public BitmapItemInfo() {
    }

    public BitmapItemInfo(ItemInfo itemInfo) {
        super(itemInfo);
    }

    @Override
    public boolean isDraggable() {
        // System apps never drag. Other special items drag only with id 4102: a disabled item with
        // 4102 passes, the same item with 4101 does not.
        return (!isSystemApp() && (!isSpecialItem() || (4102 == appWidgetId)));
    }

    public final boolean isShortcut() {
        return (isDisabled() && (4097 == appWidgetId));
    }

    public final boolean isFolder() {
        return (isDisabled() && (4098 == appWidgetId));
    }

    public final boolean isApplication() {
        return (isDisabled() && (4099 == appWidgetId));
    }

    public final boolean isLiveFolder() {
        return (isDisabled() && (4100 == appWidgetId));
    }

    public final boolean isActionShortcut() {
        return (isDisabled() && (4101 == appWidgetId));
    }

    public final boolean isCleanIcon() {
        return (isNew() && (8193 == appWidgetId));
    }

    public final boolean isBatteryIcon() {
        return (isNew() && (8194 == appWidgetId));
    }

    /** Built-in shortcut to one of the launcher's own screens (ids 4097 to 4104). */
    public final boolean isInternalItem() {
        // Covers the five ids tested above plus 4102 to 4104.
        return isDisabled() && appWidgetId >= 4097 && appWidgetId <= 4104;
    }

    /** Clean or battery trinket. */
    public final boolean isPresetItem() {
        // Both checks need the new flag, so a disabled item with id 8193 is not a preset.
        return isCleanIcon() || isBatteryIcon();
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
