package com.lorritec.launcher.launcher;

/**
 * A view that paints its own pressed state and can be told to drop it.
 */
public interface DrawableStateAware {
    void clearPressedState();
}
