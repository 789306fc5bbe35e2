/*
 * Handles a tap on a promoted app by logging a click and an install event through StatsReporter,
 * then opening the app's link and falling back to launching the installed package. A non-market
 * link on an install-type item goes to RedirectActivity instead. A market URL opens in a market
 * unless skipped, then as a plain URL, and the package is launched only when each attempt fails or
 * there is no link.
 */
package com.pridevan.plus.stats;

import com.lorritec.launcher.cloud.CloudConfig;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pridevan.base.util.AppUtils;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.RedirectActivity;
import com.pridevan.plus.net.RequestParams;

public class AppLauncher {

    public static void handleAppClick(Context context, AppInfo2 plusApp, String tag,
                                      String first, String category, String options, int position,
                                      RequestParams extraParams) {
        if (plusApp != null) {
            // The click key is the package name with a fixed prefix; the value joins link, tag,
            // category, options and position with commas, and a null part prints as "null".
            String pkgN = "p_" + plusApp.getPackageName();
            StringBuffer sb = new StringBuffer();
            sb.append(plusApp.getLink());
            sb.append(",").append(tag);
            sb.append(",").append(category);
            sb.append(",").append(options);
            sb.append(",").append(position);
            StatsReporter.reportClick(context, pkgN, sb.toString());
            StatsReporter.reportInstall(context, plusApp.getPackageName(), tag, first, category, options,
                    position);

            boolean runApp = false;

            if (!TextUtils.isEmpty(plusApp.getLink())) {
                String url = plusApp.getLink().trim();

                boolean marketUrl = AppUtils.isMarketUrl(url);
                // A non-market link on an install-type item skips every later branch and ends the
                // handling here.
                if (!marketUrl && plusApp.isActionInstall()) {
                    openRedirect(context, url, plusApp.getPackageName(), plusApp.getName());
                    return;
                }

                // A null extraParams passes an empty string to the skip check.
                if (marketUrl && !AppUtils.shouldSkipMarket(context,
                        CloudConfig.getPid(context),
                        extraParams == null ? "" : extraParams.rm)) {
                    // The open methods return true on success, so runApp becomes true only on
                    // failure and lets the next fallback run; for example a market URL that opens
                    // stops here, while one that fails is tried with openUrl and then as a package
                    // launch.
                    runApp = !AppUtils.openMarketUrl(context, url);
                } else {
                    runApp = true;
                }
                if (runApp) {
                    runApp = !AppUtils.openUrl(context, url);
                }
            } else {
                runApp = true;
            }

            if (runApp) {
                com.pridevan.plus.common.ui.AppLauncher.launchApp(context, plusApp.getPackageName());
            }
        }
    }

    /**
     * Starts RedirectActivity with the URL, package and app name as extras; a failure to start it
     * is ignored.
     */
    public static void openRedirect(Context context, String url, String pkg, String name) {
        try {
            Intent intent = new Intent(context, RedirectActivity.class);
            intent.putExtra("weburl", url);
            intent.putExtra("pkg_n", pkg);
            intent.putExtra("app_n", name);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

}
