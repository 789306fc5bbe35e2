package com.lorritec.launcher.wizard;

import android.os.Build;

/**
 * What the system's home chooser offers on this Android version.
 */
public class WizardPrefs {

    /** Before Jelly Bean the chooser had a "use by default" box instead of an Always button. */
    public static boolean hasAlwaysUseCheckbox() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The package manager tells the last chosen home from Jelly Bean on. */
    public static boolean canQueryLastChosen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The guided chooser is used where it can tell whether this launcher was chosen. */
    public static boolean useCustomResolver() {
        return canQueryLastChosen();
    }
}
