/*
 * Sends the given package names, with the current default locale, as one category sync item
 * through a background upload task tagged with the loader id, so the result broadcast can be
 * matched to the caller.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.CategorySync;

import java.util.Locale;

public class CloudQuery {
    public static void submitQuery(Context context, String[] packages, GlobalConfig prefs, int loaderId) {
        CloudUploadTask task = new CloudUploadTask(context, prefs.getCloudUrl(), false, false, loaderId);
        task.addItem(new CategorySync(context,
                Locale.getDefault().toString(),
                packages,
                loaderId
                ));
        task.submit();
    }

}
