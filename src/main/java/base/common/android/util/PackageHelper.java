package base.common.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * The HOME package the system starts by default.
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    /**
     * The package of the default HOME activity ("android", the chooser, while none is chosen), or
     * "" when none resolves.
     */
    public static String getHomePackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        try {
            ResolveInfo ri = context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) {
                return ri.activityInfo.packageName;
            }
        } catch (Exception e) {
            // Ignore
        }
        return "";
    }

    public static boolean isDefaultLauncher(Context context) {
        return context.getPackageName().equals(getHomePackageName(context));
    }
}
