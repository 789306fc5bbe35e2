package com.lorritec.launcher.launcher;

/**
 * Takes the back key before the launcher's own handling.
 */
public interface BackHandler {
    void onBackPressed();
}
