package base.lib.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Installed packages: presence, version code and package file size.
 */
public final class AppSizeUtils {

    private AppSizeUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The package's version code, 0 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Size in bytes of the package's apk, 0 when it is not installed. */
    public static long getPackageSize(PackageManager pm, String packageName) {
        try {
            return new File(pm.getApplicationInfo(packageName, 0).sourceDir).length();
        } catch (Exception e) {
            return 0;
        }
    }
}
