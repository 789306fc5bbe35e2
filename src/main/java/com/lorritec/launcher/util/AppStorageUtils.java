package com.lorritec.launcher.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

public class AppStorageUtils {

    /** Size in bytes of the package's installed apk, 0 when it is not installed. */
    public static long getAppSize(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return new File(info.sourceDir).length();
        } catch (Exception e) {
            return 0;
        }
    }
}
