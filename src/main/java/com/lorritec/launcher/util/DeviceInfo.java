package com.lorritec.launcher.util;

import android.os.Build;

/**
 * Device and ROM quirks, read from the build properties.
 */
public class DeviceInfo {

    /** Single-core devices skip hardware layers. */
    public static boolean isLowEndDevice() {
        return Runtime.getRuntime().availableProcessors() < 2;
    }

    /** ROMs whose data usage screen cannot be opened from outside. */
    public static boolean isDataSaverEnabled() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Before Jelly Bean the airplane toggle sits on the main settings screen. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < 16;
    }

    /** Meizu's Flyme has no airplane mode screen of its own. */
    public static boolean isNewDevice() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean hasWirelessSettings() {
        return !"Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Samsung's TouchWiz hides the "always" choice in its own home chooser. */
    public static boolean shouldUseSystemResolver() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < 21;
    }
}
