/*
 * Picks one ResolveInfo for a launch intent through PackageManager and keeps no state of its own.
 * resolveAppInfo and resolveIntent are the entry points, and both can end in findResolveInfo.
 * findResolveInfo tests the camera-button action, then the dial action, then the SMS MIME type,
 * then one fixed data string, and hands each case to its own resolver. Lists with several matches
 * are narrowed by preferring system or updated-system apps, and among those a package starting
 * with "com.android.". Several resolvers catch exceptions and return null instead.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.lorritec.launcher.mode.AppInfoDecorator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.util.DeviceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 智能 Intent 解析器。
 *
 * <p>负责将 Intent 解析为可执行的 ResolveInfo，
 * 包括短信、相机、拨号器和浏览器等常用应用的智能匹配。</p>
 */
public class IntentResolver {
    private static final String TAG = IntentResolver.class.getSimpleName();

    /**
     * Builds a fresh AppInfo from the resolved activity and carries over the source app's widget
     * id. A null app.intent gives null, because findResolveInfo then returns null and the
     * short-circuit below skips getType.
     */
    public static AppInfo resolveAppInfo(Context context, AppInfo app) {
        AppInfo info = null;
        Intent launchIntent = app.intent;
        ResolveInfo resolveInfo = findResolveInfo(context, launchIntent);
        AppInfoDecorator decorator = ModeManager.getInstance().getAppInfoDecorator();
        if (null != resolveInfo) {
            info = new AppInfo(resolveInfo, decorator, app.getAppWidgetId());
        }

        // 短信 Intent 保留其 MIME 类型
        if (null != info && "vnd.android-dir/mms-sms".equals(launchIntent.getType())) {
            // The SMS type is set on the new info's intent before the decorator is applied to it.
            info.intent.setType("vnd.android-dir/mms-sms");
            decorator.decorate(info, resolveInfo);
        }

        return info;
    }

    /**
     * An intent with a component is matched exactly first: for the SMS type, against activities
     * that accept that type in the same package; then by resolveActivity with no flags.
     * findResolveInfo is the last resort. An intent without a component goes straight to
     * findResolveInfo.
     */
    public static ResolveInfo resolveIntent(Context context, Intent intent) {
        ResolveInfo resolveInfo = null;
        ComponentName compName = intent.getComponent();
        if (null != compName) {
            String mime = intent.getType();

            // 短信 Intent：在同包的短信 Activity 中查找与组件一致的一项
            if ("vnd.android-dir/mms-sms".equals(mime)) {
                Intent refIntent = new Intent();
                // A null package from the source intent leaves the query open to all packages, so
                // the component comparison below does the filtering.
                refIntent.setPackage(intent.getPackage());
                refIntent.setType("vnd.android-dir/mms-sms");
                final PackageManager pm = context.getPackageManager();
                final List<ResolveInfo> resolvedList = pm.queryIntentActivities(refIntent, 0);

                final int size = resolvedList.size() - 1;
                // Scans from the end and stops at the entry whose component equals the intent's.
                // Resetting to null on each miss makes a loop with no match leave null, so the
                // next fallback runs.
                for (int idx = size; idx >= 0; --idx) {
                    resolveInfo = resolvedList.get(idx);
                    if (DeviceUtils.toComponentName(resolveInfo).equals(intent.getComponent())) {
                        break;
                    } else {
                        resolveInfo = null;
                    }
                }
            }

            if (null == resolveInfo) {
                PackageManager pm = context.getPackageManager();
                resolveInfo = pm.resolveActivity(intent, 0);
            }
            if (null == resolveInfo) {
                resolveInfo = findResolveInfo(context, intent);
            }
        } else {
            resolveInfo = findResolveInfo(context, intent);
        }

        return resolveInfo;
    }

    /**
     * A null intent gives null. The action checks come before the MIME check, so a dial intent
     * that also has the SMS type still takes the dialer path.
     */
    public static ResolveInfo findResolveInfo(Context context, Intent intent) {
        ResolveInfo resolveInfo = null;
        if (null != intent) {
            if ("android.intent.action.CAMERA_BUTTON".equals(intent.getAction())) {
                resolveInfo = resolveCameraIntent(context, intent);
            } else if ("android.intent.action.DIAL".equals(intent.getAction())) {
                resolveInfo = resolveDialerIntent(context, intent);
            } else if ("vnd.android-dir/mms-sms".equals(intent.getType())) {
                resolveInfo = resolveSmsActivity(context, intent);
            } else {
                String dataString = intent.getDataString();
                // Every data string other than the one fixed value, including a missing one, takes
                // the general path without the browser fallback; only that exact value reaches
                // resolveBrowserActivity.
                if (TextUtils.isEmpty(dataString) || !"http://www.google.com".equals(dataString)) {
                    resolveInfo = queryBestActivity(context, intent, false);
                } else {
                    resolveInfo = resolveBrowserActivity(context, intent);
                }
            }
        }
        return resolveInfo;
    }

    /**
     * A null or empty list gives null. Example: matches [U user app, V system app in "vendor.v", W
     * system app in "com.android.w"] fill sysList backwards as [W, V]. The second loop walks
     * sysList from its end, which is the original order, skips V and returns W. With no
     * "com.android." package it takes sysList[0], the last system match in the original order.
     */
    private static ResolveInfo pickBestResolve(
            PackageManager pm, List<ResolveInfo> resolvedList, boolean defaultChrome) {
        ResolveInfo resolveInfo = null;
        final int len = (null == resolvedList) ? 0 : resolvedList.size();
        if (0 == len) return null;

        List<ResolveInfo> sysList = new ArrayList<ResolveInfo>();
        for (int idx = len - 1; idx >= 0; --idx) {
            resolveInfo = resolvedList.get(idx);
            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                sysList.add(resolveInfo);
            }
        }
        final int sysSize = sysList.size();
        if (sysSize > 1) {
            resolveInfo = null;
            for (int idx = sysSize - 1; idx >= 0; --idx) {
                resolveInfo = sysList.get(idx);
                if (resolveInfo.activityInfo.packageName.startsWith("com.android.")) {
                    break;
                }
                resolveInfo = null;
            }
            if (null == resolveInfo) {
                resolveInfo = sysList.get(0);
            }
        } else if (1 == sysSize) {
            resolveInfo = sysList.get(0);
        } else if (defaultChrome) {
            // Used only when no match is a system app and the caller enabled it: the launcher
            // activity of one fixed browser package.
            resolveInfo = findLauncherActivity(pm, "com.android.chrome");
        }
        if (null == resolveInfo) {
            resolveInfo = resolvedList.get(0);
        }
        return resolveInfo;
    }

    private static final ResolveInfo queryBestActivity(
            Context context, Intent intent, boolean defaultChrome) {
        ResolveInfo resolveInfo = null;
        final PackageManager pm = context.getPackageManager();

        try {
            resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. A result in
            // package "android" is the system chooser, returned when several apps match without a
            // default, so the full list is queried and narrowed instead.
            if (resolveInfo == null || resolveInfo.activityInfo.packageName.equals("android")) {
                List<ResolveInfo> resolvedList = pm.queryIntentActivities(intent, 0);
                resolveInfo = pickBestResolve(pm, resolvedList, defaultChrome);
            }
        } catch (Exception e) {
            resolveInfo = null;
        }
        return resolveInfo;
    }

    private static ResolveInfo resolveSmsActivity(Context context, Intent intent) {
        ResolveInfo resolveInfo = null;
        final PackageManager pm = context.getPackageManager();

        // From KitKat on, the launcher activity of the default SMS app is used. A null package
        // from getDefaultSmsPackage gives no result.
        if ("vnd.android-dir/mms-sms".equals(intent.getType()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String smsPackage = getDefaultSmsPackage(context);
            resolveInfo = (null == smsPackage) ? null : findLauncherActivity(pm, smsPackage);
        } else {
            // Below KITKAT this repeats the queryBestActivity logic without the browser fallback
            // and with its own catch.
            try {
                resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo == null || resolveInfo.activityInfo.packageName.equals("android")) {
                    List<ResolveInfo> resolvedList = pm.queryIntentActivities(intent, 0);
                    resolveInfo = pickBestResolve(pm, resolvedList, false);
                }
            } catch (Exception e) {
                resolveInfo = null;
            }
        }
        return resolveInfo;
    }

    private static ResolveInfo resolveBrowserActivity(Context context, Intent intent) {
        final PackageManager pm = context.getPackageManager();
        // The browser fallback is enabled here, so a list with no system app can still yield the
        // fixed browser package's launcher activity.
        ResolveInfo resolveInfo = queryBestActivity(context, intent, true);
        if (null != resolveInfo &&
                "com.sec.android.app.sbrowser.SBrowserMainActivity".equals(resolveInfo.activityInfo.name)) {
            // 三星浏览器改用其 OfflinePageActivity
            Intent offlineIntent = new Intent();
            offlineIntent.setClassName("com.sec.android.app.sbrowser",
                    "com.sec.android.app.sbrowser.OfflinePageActivity");
            // An explicit lookup with no flags. When that activity does not exist it returns null
            // and the first result is kept.
            ResolveInfo offlineResolveInfo = pm.resolveActivity(offlineIntent, 0);
            if (null != offlineResolveInfo) {
                resolveInfo = offlineResolveInfo;
            }
        }
        return resolveInfo;
    }

    /**
     * Queries the MAIN/LAUNCHER activities of one package and returns the first, or null when the
     * package has none or is not installed.
     */
    private static ResolveInfo findLauncherActivity(PackageManager pm, String aPackage) {
        ResolveInfo resolveInfo = null;
        Intent refIntent = new Intent(Intent.ACTION_MAIN, null);
        refIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        refIntent.setPackage(aPackage);
        List<ResolveInfo> resolvedList = pm.queryIntentActivities(refIntent, 0);
        if (null != resolvedList && resolvedList.size() > 0) {
            resolveInfo = resolvedList.get(0);
        }
        return resolveInfo;
    }

    private static ResolveInfo findCameraActivity(PackageManager pm, String aPackage) {
        ResolveInfo resolveInfo = null;
        Intent refIntent = new Intent(Intent.ACTION_MAIN, null);
        refIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        refIntent.setPackage(aPackage);
        List<ResolveInfo> resolvedList = pm.queryIntentActivities(refIntent, 0);
        if (null != resolvedList && resolvedList.size() > 0) {
            resolveInfo = null;
            final int size = resolvedList.size();
            // Scans from the end for an activity whose class name, or package name when the class
            // name is empty, contains "camera" in any case. Locale.US keeps the lowercasing
            // independent of the device language. Example: [MainActivity, CameraActivity] returns
            // CameraActivity; with no hit the first entry is returned.
            for (int idx = size - 1; idx >= 0; --idx) {
                resolveInfo = resolvedList.get(idx);
                String name = resolveInfo.activityInfo.name;
                if (TextUtils.isEmpty(name)) {
                    name = resolveInfo.activityInfo.applicationInfo.packageName;
                }
                if (name.toLowerCase(Locale.US).contains("camera")) {
                    break;
                }
                resolveInfo = null;
            }
            if (null == resolveInfo) {
                resolveInfo = resolvedList.get(0);
            }
        }
        return resolveInfo;
    }

    /**
     * Only the package of the first hit is used: an IMAGE_CAPTURE activity, else a broadcast
     * receiver for the original intent, else a VIDEO_CAMERA activity. That package is then
     * resolved to its camera launcher activity, which is null if the package has none.
     */
    private static ResolveInfo resolveCameraIntent(Context context, Intent intent) {
        ResolveInfo resolveInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            Intent refIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            resolveInfo = queryBestActivity(context, refIntent, false);
            if (null == resolveInfo) {
                List<ResolveInfo> resolvedList = pm.queryBroadcastReceivers(intent, 0);
                resolveInfo = pickBestResolve(pm, resolvedList, false);
            }
            if (null == resolveInfo) {
                refIntent = new Intent("android.media.action.VIDEO_CAMERA");
                resolveInfo = queryBestActivity(context, refIntent, false);
            }
            if (null != resolveInfo) {
                resolveInfo = findCameraActivity(pm, resolveInfo.activityInfo.packageName);
            }
        } catch (Exception e) {
            resolveInfo = null;
        }
        return resolveInfo;
    }

    private static ResolveInfo resolveDialerIntent(Context context, Intent intent) {
        ResolveInfo resolveInfo = null;
        final PackageManager pm = context.getPackageManager();
        try {
            resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (null != resolveInfo && resolveInfo.activityInfo.name
                    .equals("com.android.contacts.activities.PeopleActivity")) {
                // setClassName changes the caller's intent, and the change stays even when this
                // explicit lookup returns null and the method goes on with the earlier result.
                intent.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");
                ResolveInfo resolveInfoDefault = pm.resolveActivity(intent, 0);
                if (null != resolveInfoDefault) {
                    return resolveInfoDefault;
                }
            }
            // Reached when the default lookup finds nothing or only the chooser. The list is
            // scanned from the end, and either of two named dialer activities is returned at once.
            // Otherwise system and updated-system entries are gathered and chosen among as in
            // pickBestResolve, without the browser fallback.
            if ((null == resolveInfo) || resolveInfo.activityInfo.packageName.equals("android")) {
                List<ResolveInfo> resolvedList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                List<ResolveInfo> siList = new ArrayList<ResolveInfo>();
                if (null != resolvedList && resolvedList.size() > 0) {
                    resolveInfo = null;
                    for (int idx = resolvedList.size() - 1; idx >= 0; --idx) {
                        resolveInfo = resolvedList.get(idx);
                        if (resolveInfo.activityInfo.name
                                .equals("com.android.contacts.activities.DialtactsActivity")
                                || resolveInfo.activityInfo.name
                                .equals("com.android.htcdialer.Dialer")) {
                            return resolveInfo;
                        }
                        if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                                (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                            siList.add(resolveInfo);
                        }
                        // Resetting here makes a scan with no named dialer leave null, so only the
                        // selection below decides.
                        resolveInfo = null;
                    }
                    final int size = siList.size();
                    if (size > 1) {
                        resolveInfo = null;
                        for (int idx = size - 1; idx >= 0; --idx) {
                            resolveInfo = siList.get(idx);
                            if (resolveInfo.activityInfo.packageName.startsWith("com.android.")) {
                                break;
                            }
                            resolveInfo = null;
                        }
                        if (null == resolveInfo) {
                            resolveInfo = siList.get(0);
                        }
                    } else if (1 == size) {
                        resolveInfo = siList.get(0);
                    } else {
                        // With no system entry the first match is returned; an empty or null list
                        // gives null.
                        resolveInfo = resolvedList.get(0);
                    }
                } else {
                    resolveInfo = null;
                }
            }
        } catch (Exception e) {
            resolveInfo = null;
        }
        return resolveInfo;
    }

    private static String getDefaultSmsPackage(Context context) {
        String defaultSmsPackage = null;
        try {
            // Reflection reaches the static Telephony.Sms.getDefaultSmsPackage, so invoke gets a
            // null receiver. Any failure, such as the class or method being absent, leaves null.
            Class<?> smsCls = Class.forName("android.provider.Telephony$Sms");
            Method m = smsCls.getMethod("getDefaultSmsPackage", Context.class);
            defaultSmsPackage = (String) m.invoke(null, context);
        } catch (Exception e) {
        }
        return defaultSmsPackage;
    }
}
