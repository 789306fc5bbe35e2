/*
 * Reads and stores cloud identifiers in shared preferences. The PID comes from preferences first;
 * if that is empty, it falls back to the first line of the asset named "pid" and is cached back.
 * saveAndSync stores every identifier and then queues a forced upload task so that device
 * information is sent. Reads and writes of the PID synchronize on the application context.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CloudConfig {

    private static final String CMP = "r_cmp";
    private static final String PID = "m_s_p";
    private static final String STID = "r_stid";
    private static final String AV_ID = "r_av_id";
    private static final String CTRB = "r_ctrb";

    public static String getPid(Context context) {
        // Locking on the shared application context makes the read, check and fill steps atomic
        // with the PID write in saveAndSync, so two callers cannot both read the asset and
        // interleave their writes.
        synchronized (LauncherApplication.appContext) {
            // Try to fetch PID from the shared preference
            String pid = DefaultPrefs.getString(context, PID, null);
            if (TextUtils.isEmpty(pid)) {
                // Try to fetch from the assets
                pid = readPidFromAssets(context);
                // Whatever the asset gave is written back, including null when reading failed. An
                // empty or null value makes the next call try the asset again.
                DefaultPrefs.putString(context, PID, pid);
            }
            return pid;
        }
    }

    /**
     * Returns only the first line of the asset, or null if the asset is missing or unreadable.
     * Every exception is swallowed here.
     */
    public static String readPidFromAssets(Context context) {
        BufferedReader bufReader = null;
        String pid = null;
        try {
            InputStream in = context.getAssets().open("pid");
            bufReader = new BufferedReader(new InputStreamReader(in));
            pid = bufReader.readLine();
        } catch (Exception e) {
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        }
        return pid;
    }

    public static boolean isCloudIdEmpty(Context context) {
        // A missing or empty value under this key both count as empty.
        String cloudId = DefaultPrefs.getString(context, "r_cl_i", null);
        return TextUtils.isEmpty(cloudId);
    }

    public static boolean hasCloudId(Context context) {
        return !isCloudIdEmpty(context);
    }

    public static void saveAndSync(Context context, String pid, String cmp, String stId,
            String avId, String contributor) {
        synchronized (LauncherApplication.appContext) {
            DefaultPrefs.putString(context, PID, pid);
        }
        DefaultPrefs.putString(context, CMP, cmp);
        DefaultPrefs.putString(context, STID, stId);
        DefaultPrefs.putString(context, AV_ID, avId);
        DefaultPrefs.putString(context, CTRB, contributor);
        // Force sending the device information
        new CloudUploadTask(context, GlobalConfig.getInstance(context).getCloudUrl(), true, false, 0).submit();
    }
}
