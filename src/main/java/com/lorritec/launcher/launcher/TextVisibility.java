package com.lorritec.launcher.launcher;

import android.graphics.Bitmap;

import com.lorritec.launcher.mode.info.ItemInfo;

/**
 * A cell view that shows one item with a title that can be hidden.
 */
public interface TextVisibility {
    void setTextVisible(boolean visible);

    boolean getTextVisible();

    void setItemInfo(ItemInfo info);

    ItemInfo getItemInfo();

    Bitmap getPreViewBitmap();
}
