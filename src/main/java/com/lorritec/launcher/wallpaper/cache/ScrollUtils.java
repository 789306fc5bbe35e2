package com.lorritec.launcher.wallpaper.cache;

import android.os.Build;

/**
 * Platform checks for the image loaders.
 */
public class ScrollUtils {

    /** Thumbnails may keep loading during a fling where the platform has hardware-drawn lists. */
    public static boolean canLoadWhileFlinging() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Context.getExternalCacheDir exists from Froyo on. */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
