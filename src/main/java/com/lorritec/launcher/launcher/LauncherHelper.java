package com.lorritec.launcher.launcher;

/**
 * Hands out the touch handlers of the desktop's gadgets.
 */
public final class LauncherHelper {
    private LauncherHelper() {
    }

    /** A fresh handler of the given kind; 1 is the sideways-swipe watcher. */
    public static TouchGestureHandler getTouchHandler(int type) {
        return new TouchGestureHandler();
    }
}
