package com.lorritec.launcher.launcher;

import android.graphics.Rect;

/**
 * A view that lays itself out inside the given window insets.
 */
public interface Insettable {
    void setInsets(Rect insets);
}
