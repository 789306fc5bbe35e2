package com.lorritec.launcher.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * A view that can show the update badge: an icon and a preview bitmap, or null to clear it.
 */
public interface BadgeTarget {
    void setBadge(Drawable icon, Bitmap preview);
}
