package com.lorritec.launcher.mode;

import android.content.ComponentName;

/**
 * Decides which launchable activities the app list keeps.
 */
public interface AppFilter {
    boolean shouldShowApp(ComponentName componentName);
}
