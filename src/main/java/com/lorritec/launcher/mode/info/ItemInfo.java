/*
 * Base record for every launcher item: id, grid cell, span, container, screen, type, category,
 * title and a flags bitfield. toContentValues saves these into columns named after the fields, and
 * subclasses call super and add more. Flag bits: 1 system, 2 updated system, 4 hidden, 8 disabled,
 * 0x20 marked, 0x100 supported, 0x200 new.
 */
package com.lorritec.launcher.mode.info;

import android.content.ContentValues;
import android.content.Context;

import com.lorritec.launcher.util.DeviceUtils;

public class ItemInfo {

    /**
     * -1 means not yet saved. toContentValues then omits _id so the database can assign one.
     */
    public long itemId = -1; // id in launcher database
    public int flags = 0;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public long container = -1L;
    public long screen = -1L;

    public int itemType;
    /**
     * Default -8 lies outside the category folder range 1 to 9 and is not the placeholder value
     * -9.
     */
    public int category = -8;

    protected CharSequence title;
    public boolean isReady = false;
    public boolean isSaved = false;

    public ItemInfo() {
    }

    public ItemInfo(ItemInfo itemInfo) {
        copyFrom(itemInfo);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        if (itemId != -1L) {
            values.put("_id", itemId);
        }
        values.put("title", (title == null) ? "" : title.toString());
        values.put("itemType", itemType);
        values.put("container", container);
        values.put("screen", screen);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
        values.put("ItemFlags", flags);

        // title and the other columns are always put, so the size check never yields null.
        return (values.size() > 0) ? values : null;
    }

    public void recycle() {
    }

    // getters and setters -------------------------------
    public boolean isDraggable() {
        return true;
    }

    /** Whether a drop on the delete target may take the item: not folders, not system apps. */
    public boolean canDelete() {
        // itemType 1 is the type FolderInfo uses.
        return itemType != 1 && !isSystemApp();
    }

    public boolean isSystemApp() {
        return ((flags & 1) != 0) || ((flags & 2) != 0);
    }

    public boolean isHidden() {
        return ((flags & 4) != 0);
    }

    public boolean isDisabled() {
        return ((flags & 8) != 0);
    }

    public boolean isNew() {
        return ((flags & 0x200) != 0);
    }

    public boolean isMarked() {
        return ((flags & 0x20) != 0);
    }

    public boolean isSupported() {
        return ((flags & 0x100) != 0);
    }

    public void setMarked(boolean isMarked) {
        if (isMarked) {
            flags |= 0x20;
        } else {
            flags &= ~0x20;
        }
    }

    public boolean isInContainer() {
        return (container >= 0L);
    }

    /**
     * A null source leaves this item unchanged, and category is not copied. The title is copied as
     * a String, dropping any styling; a null source title keeps the current one.
     */
    public final void copyFrom(ItemInfo itemInfo) {
        if (null != itemInfo) {
            itemId = itemInfo.itemId;
            cellX = itemInfo.cellX;
            cellY = itemInfo.cellY;
            spanX = itemInfo.spanX;
            spanY = itemInfo.spanY;
            screen = itemInfo.screen;
            itemType = itemInfo.itemType;
            flags = itemInfo.flags;
            container = itemInfo.container;

            if (null != itemInfo.title) {
                title = itemInfo.title.toString();
            }
        }
    }

    /**
     * Copies the position fields from another item.
     */
    public final void copyPositionFrom(ItemInfo itemInfo) {
        // Unlike copyFrom there is no null check, so the source must be non-null.
        container = itemInfo.container;
        screen = itemInfo.screen;
        cellX = itemInfo.cellX;
        cellY = itemInfo.cellY;
        spanX = itemInfo.spanX;
        spanY = itemInfo.spanY;
    }

    @Override
    public String toString() {
        return "";
    }

    // getters and setters -------------------------------
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public final String resolveTitle(Context context) {
        return DeviceUtils.resolveText(context, title);
    }

}
