package com.lorritec.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorritec.launcher.app.GlobalConfig;

/**
 * Opens links and store pages outside the launcher.
 */
public class ExternalLinkOpener {

    /** Opens the uri, in the given package when it is set and can take it. */
    public static boolean open(Context context, Uri uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                intent.setPackage(null);
            }
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the app's page in the Play Store app; false when that app cannot show it. */
    public static boolean openMarket(Context context, String packageName, boolean newTask) {
        Uri uri = Uri.parse(GlobalConfig.getInstance(context).getString("google.play.client") + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The Play Store app, else the store's web page in any browser. */
    public static void openStorePage(Context context, String packageName, boolean newTask) {
        if (!openMarket(context, packageName, newTask)) {
            open(context, Uri.parse(GlobalConfig.getInstance(context).getString("google.play.web") + packageName), null);
        }
    }
}
