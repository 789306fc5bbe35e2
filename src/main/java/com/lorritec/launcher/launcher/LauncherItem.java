package com.lorritec.launcher.launcher;

/**
 * A gadget view placed on the desktop by its own layout; the workspace passes the launcher's
 * resume and pause on to it.
 */
public interface LauncherItem {
    default void refresh() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default boolean isLive() {
        return false;
    }

    /** Items with an icon animation (folder pages start and stop it while they scroll). */
    default boolean isIconAnimating() {
        return false;
    }

    default void prepareIconAnimation() {
    }

    default void startIconAnimation() {
    }

    default void stopIconAnimation() {
    }
}
