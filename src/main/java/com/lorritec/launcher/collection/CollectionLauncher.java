/*
 * Starts the collections activity as a new task, passing the three caller arguments as extras
 * together with a client id and an install value read from DefaultPrefs, the app's own version
 * code, and a server host from GlobalConfig.
 */
package com.lorritec.launcher.collection;

import com.lorritec.launcher.prefs.DefaultPrefs;
import base.lib.common.util.AppSizeUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.app.GlobalConfig;

public class CollectionLauncher {

    private static final ComponentName collectionsComponent = new ComponentName("com.lorritec.launcher",
            "com.pridevan.plus.AppCollectionsActivity");
    private static final ComponentName categoriesComponent = new ComponentName("com.lorritec.launcher",
            "com.pridevan.plus.AppCategoriesActivity");

    /**
     * Returns true whenever startActivity returns. Prefs keys with no stored value give null, and
     * null goes into the extra. The version code is sent as a decimal string, not an int.
     */
    public static boolean launchCollection(Context context, String keyword, String fid, String gaFid) {
        Intent intent = new Intent();
        intent.setComponent(collectionsComponent);
        // Any existing task of the collections activity is cleared before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        String clientId = DefaultPrefs.getString(context, "r_cl_i", null);
        String versionCode = String.valueOf(AppSizeUtils.getVersionCode(context, context.getPackageName()));
        String firstInstallTid = DefaultPrefs.getString(context, "r_mc_mn", null);

        intent.putExtra("param_fid", gaFid);
        intent.putExtra("param_cid", keyword);
        intent.putExtra("param_scid", fid);

        intent.putExtra("param_cli_Id", clientId);
        intent.putExtra("param_vc", versionCode);
        intent.putExtra("param_rm", firstInstallTid);

        // The host is read from the GlobalConfig instance for this context each time a collection
        // is launched.
        intent.putExtra("param_ser_hot", GlobalConfig.getInstance(context).getStoHost());

        context.startActivity(intent);
        return true;
    }
}
