package com.lorritec.launcher.launcher;

/**
 * A gadget that updates itself while live and may take touches for its own gestures.
 */
public interface LiveWidget {
    void refresh();

    void onResume();

    void onPause();

    boolean isTouchConsumed();

    boolean isLive();

    /** A locked widget is not dragged; a long press on it opens the options menu. */
    default boolean isLocked() {
        return false;
    }
}
