/*
 * Compares the int stored under the guide key in DefaultPrefs with the constant 8. isGuideNeeded
 * is true for any other value, including the default 0, and markGuideShown writes 8. An exception
 * gives false or no write.
 */
package com.lorritec.launcher.guide;

import android.content.Context;

import com.lorritec.launcher.prefs.DefaultPrefs;

public class GuideState {

    public static boolean isGuideNeeded(Context context) {
        try {
            int versionCode = DefaultPrefs.getInt(context, "sp_key_guide_version_code", 0);
            int currentCode = 8;
            return versionCode != currentCode;
        } catch (Exception e) {
            // do not care
        }
        return false;
    }

    public static void markGuideShown(Context context) {
        try {
            int currentCode = 8;
            DefaultPrefs.putInt(context, "sp_key_guide_version_code", currentCode);
        } catch (Exception e) {
            // do not care
        }
    }
}
