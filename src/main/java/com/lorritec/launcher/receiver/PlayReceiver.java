/*
 * Handles the install referrer broadcast. Only the first non-empty referrer is ever stored, under
 * the "gp_url" preference, and only that one is processed. Its prefix selects a handler: "id",
 * "af_tranid" or "utm_". Each handler splits the referrer into key-value pairs and passes the
 * chosen values to CloudConfig.saveAndSync, ignoring any exception. A referrer with any other
 * prefix is stored but not processed further.
 */
package com.lorritec.launcher.receiver;

import com.lorritec.launcher.prefs.DefaultPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorritec.launcher.cloud.CloudConfig;

import java.util.HashMap;

/**
 * @desc: 处理 Google Play 安装来源 referrer 广播
 */
public class PlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                Context appContext = context.getApplicationContext();
                // First write wins: once gp_url holds a value, later referrer broadcasts are
                // ignored entirely, even if their prefix is recognised.
                String gpUrl = DefaultPrefs.getString(appContext, "gp_url", null);
                if (TextUtils.isEmpty(gpUrl)) {
                    DefaultPrefs.putString(appContext, "gp_url", referrer);
                    if (referrer.startsWith("id")) {
                        handleIdReferrer(appContext, referrer);
                    } else if (referrer.startsWith("af_tranid")) {
                        handleAppsFlyerReferrer(intent, appContext, referrer);
                    } else if (referrer.startsWith("utm_")) {
                        handleUtmReferrer(appContext, referrer);
                    }

                }
            }
        }
    }

    private void handleAppsFlyerReferrer(Intent intent, Context appContext, String referrer) {
        // This branch is processed only when a cloud id already exists. The source is prefixed
        // with "appsflyer|", so a pid of "x" is saved as "appsflyer|x".
        if (CloudConfig.hasCloudId(appContext)){
            HashMap<String, String> params = parseReferrerParams(referrer);
            String source = params.get("pid");
            String campaign = params.get("c");
            String medium = params.get("af_siteid");
            String term = params.get("advertising_id");
            String content = params.get("clickid");
            try {
                CloudConfig.saveAndSync(appContext, "appsflyer|" + source, campaign, medium, term, content);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    private void handleIdReferrer(Context appContext, String referrer) {
        HashMap<String, String> params = parseReferrerParams(referrer);
        try {
            // Only id and subid are used. They go in the first and third argument positions, and
            // the others are null.
            CloudConfig.saveAndSync(appContext, params.get("id"), null, params.get("subid"), null, null);
        } catch (Exception ex) {
            // ignore
        }
    }

    private void handleUtmReferrer(Context appContext, String referrer) {
        HashMap<String, String> params = parseReferrerParams(referrer);
        try {
            // Keys that are absent come back as null. For example, "utm_source=x&utm_medium=y"
            // passes x as the source, y as the medium, and null for campaign, term and content.
            CloudConfig.saveAndSync(appContext,
                    params.get("utm_source"),
                    params.get("utm_campaign"),
                    params.get("utm_medium"),
                    params.get("utm_term"),
                    params.get("utm_content"));

        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Splits on '&' and then on '='. Only pairs with exactly two parts are kept, so "a=b=c" and a
     * bare "flag" are dropped. "k=" is also dropped, because split discards the trailing empty
     * string and leaves one part. For a repeated key, the last value wins.
     */
    private HashMap<String, String> parseReferrerParams(String referrer) {
        HashMap<String, String> resultMap = new HashMap<String, String>();
        String[] params = referrer.split("&");
        if (params != null) {
            for (String param : params) {
                String[] item = param.split("=");
                if (item != null && item.length == 2) {
                    resultMap.put(item[0], item[1]);
                }

            }
        }

        return resultMap;
    }
}
