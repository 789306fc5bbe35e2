/*
 * Static device and app helpers for the launcher: they resolve resource references embedded in
 * text, copy streams to files, read memory and CPU figures from the kernel's proc and sys files,
 * start system screens and installers through intents, and guard dialog show and dismiss calls.
 * Every method stands alone, and the only shared state is the numberFormat instance. Most intent
 * and reflection helpers catch their own exceptions, so a failure leaves things as they were and
 * returns false, null, -1 or a caller's default.
 */
package com.lorritec.launcher.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.category.CategoryManager;
import lib.base.common.util.HashUtils;
import lib.base.common.util.HexUtils;
import common.util.system.service.SystemServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {
    /**
     * Shared default-locale formatter that keeps at most two fraction digits, so 3.14159 formats
     * as 3.14; the static block below sets this once at class load.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setMaximumFractionDigits(2);
    }

    public static boolean ensureDirectoryPath(String path) {
        return ensureDirectory(new File(path));
    }

    public static boolean ensureDirectory(File dir) {

        // True when the path is already a directory, or when nothing exists there and mkdirs
        // creates it. Null, or a path held by an ordinary file, gives false.
        return dir != null && (dir.isDirectory() || !dir.exists() && dir.mkdirs());

    }

    public static String getAppDirectory() {
        // Returns null when external storage is not mounted or the subdirectory cannot be made, so
        // callers must check before building paths on it.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            String d = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/pridevan/launcher";
            if (ensureDirectoryPath(d)) {
                return d;
            }
        }
        return null;
    }

    public static String joinPath(String parent, String name) {
        StringBuffer sb = new StringBuffer(parent);
        // Adds a separator only when one is missing, so joinPath("/a", "b") and joinPath("/a/",
        // "b") both give "/a/b". A null parent throws.
        if (!parent.endsWith("/")) {
            sb.append('/');
        }
        sb.append(name);
        return sb.toString();
    }

    /**
     * 检查包名前缀开头的属性
     */
    public static String resolveText(Context context, CharSequence srcText) {
        // Null input becomes "", and text that matches neither prefix comes back unchanged.
        String text = srcText == null ? "" : srcText.toString();
        if (!TextUtils.isEmpty(text)) {
            /**
             * 先查看是不是引用的字符串
             */
            if (text.startsWith(context.getPackageName() + ":string/")) {
                Resources r = context.getResources();
                // The whole text is passed as a fully qualified "package:type/name" resource name,
                // so the type and package arguments stay null. getIdentifier returns 0 when
                // nothing matches, and then the text is kept.
                int id = r.getIdentifier(
                        text,
                        null,
                        null);
                if (id > 0) {
                    try {
                        text = r.getString(id);
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                /**
                 * 查看是不是引用的类别名称
                 */
            } else {
                String template = context.getPackageName() + ":provider/";
                if (text.startsWith(template)) {
                    // For "<package>:provider/3" this gives "3", parsed to 3, and the label of
                    // category 3 replaces the text. A non-numeric suffix leaves type at -1 and the
                    // text unchanged.
                    String _type = text.substring(template.length())
                            .trim();
                    int type = -1;
                    try {
                        type = Integer.parseInt((_type));
                    } catch (Exception ex) {
                        // Ignore
                    }
                    // 获取类别名称
                    if (type >= 0) {
                        text = CategoryManager.getCategoryLabel(
                                context,
                                type);
                    }

                }
            }
        }
        return text;
    }

    /**
     * 查找系统字符资源数据
     */
    public static String[] resolveStringArray(Context context, CharSequence srcText) {
        String text = srcText == null ? "" : srcText.toString();
        if (!TextUtils.isEmpty(text)) {
            Resources r = context.getResources();
            // The text must be a fully qualified resource name. An id of 0 means not found and
            // gives null rather than an empty array.
            int id = r.getIdentifier(text, null, null);
            if (id > 0) {
                return r.getStringArray(id);
            }
        }
        return null;
    }

    /**
     * 查找系统图片
     */
    public static Bitmap resolveBitmap(Context context, CharSequence srcText) {
        String text = srcText == null ? "" : srcText.toString();
        if (!TextUtils.isEmpty(text)) {
            Resources r = context.getResources();
            int id = r.getIdentifier(text, null, null);
            if (id > 0) {
                // The drawable is converted to a Bitmap through ToastUtils, and null is returned
                // when the name does not resolve.
                return ToastUtils.createIconBitmap(r.getDrawable(id), context);
            }
        }
        return null;
    }

    public static ComponentName toComponentName(ResolveInfo resolveInfo) {
        // Uses the activity entry when present and falls back to the service entry. A ResolveInfo
        // with neither throws NullPointerException.
        return resolveInfo.activityInfo != null
                ? new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                : new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
    }

    public static final boolean isComponentEnabled(Context context, ComponentName componentName) {
        return true;
    }

    public static boolean copyFile(File src, File dest) {
        boolean result = false;
        if (src != null && src.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(src);
                // The copy's result comes from writeStreamToFile. This method owns the input
                // stream and closes it here, because writeStreamToFile leaves it open.
                result = writeStreamToFile(in, dest);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
        }
        return result;
    }

    public static boolean writeStreamToFile(InputStream in, File file) {
        boolean result = true;
        OutputStream out = null;
        try {
            // A missing parent directory is created; otherwise any existing target file is removed
            // first, so the new stream fully replaces it. A file with no parent throws inside the
            // try, which is caught and reported as failure.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }

            out = new FileOutputStream(file);
            byte buffer[] = new byte[4096];
            int count;
            // read returns -1 at end of stream, so the loop stops only then; a zero-length read
            // just repeats.
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                } catch (Exception ex) {
                    result = false;
                }
                try {
                    out.close();
                } catch (Exception ex) {
                    result = false;
                }
            }
        }
        // Any failure in opening, writing, flushing or closing deletes the partly written file, so
        // a false result leaves no target behind.
        if (!result) {
            file.delete();
        }
        return result;
    }

    public static final boolean installApkFromPath(Context context, String apkPath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean result = false;
        try {
            context.getApplicationContext().startActivity(intent);
            result = true;
        } catch (Exception ex) {
            // Ignore
        }

        // False only when startActivity threw, for example when no activity handles the intent.
        return result;
    }

    public static final boolean installApkFile(Context context, File file) {
        return installApkFromPath(context, file.getPath());
    }

    public static void showCorruptedInstallDialog(final Context context) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.launcher_app_name);
        dialog.setMessage(R.string.corrupted_install);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalConfig config = GlobalConfig.getInstance(context);
                String packageName = context.getPackageName();
                try {
                    // The store URI is a configured prefix followed by this app's package name. If
                    // no app handles it, the catch falls back to the configured web prefix, and
                    // that second start is not guarded.
                    Uri uri = Uri.parse(config.getString("google.play.client") + packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Uri uri = Uri.parse(config.getString("google.play.web") + packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choosing no ends the whole process right after closing the dialog.
                System.exit(0);
            }
        });
        dialog.show();
    }

    public static String md5Hex(String text) {
        // getBytes uses the platform default charset, so the digest depends on it for non-ASCII
        // text. Null input gives null.
        return text == null ? null : HexUtils.toHex(HashUtils.digest("MD5", text.getBytes()));
    }

    public static String md5HexOfFile(File file) {
        byte[] data = HashUtils.digestFile("MD5", file);
        return data == null ? null : HexUtils.toHex(data);
    }

    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = SystemServiceLocator.getSystemService(context, "statusbar");
            Class<?> clazz = Class.forName("android.app.StatusBarManager");
            Method collapse = null;
            // Reflection chooses collapsePanels on API 17 and later and collapse on older
            // versions. Any missing method or denied call is swallowed, so on failure the status
            // bar stays as it was.
            if (Build.VERSION.SDK_INT >= 17) {
                collapse = clazz.getMethod("collapsePanels");
            } else {
                collapse = clazz.getMethod("collapse");
            }
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            // Ignore
        }
    }

    public static String getForegroundPackageName(Context context) {
        ActivityManager am = (ActivityManager) SystemServiceLocator.getSystemService(context, "activity");
        String name = null;
        List<ActivityManager.RunningTaskInfo> rtis = null;
        try {
            // Asks for at most one task, the most recent, whose top activity gives the package
            // name. Null is returned if the call throws or no task comes back.
            rtis = am.getRunningTasks(1);
        } catch (Exception ex) {
            return name;
        }
        if (rtis != null && rtis.size() > 0) {
            name = rtis.get(0).topActivity.getPackageName();
        }
        return name;
    }

    public static List<ResolveInfo> queryHomeActivities(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Flags of 0 return every activity that can act as a home screen, this launcher included
        // when it declares the HOME filter.
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

        return ris;
    }

    public static void startHomeLauncher(Context context) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, JwanLauncherActivity.class);
        // Explicitly targets this launcher's activity with the home action and categories.
        // NEW_TASK is needed because the application context is used.
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT);
        ctx.startActivity(intent);
    }

    public static long readTotalMemory() {
        long memory = -1;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Splitting "MemTotal:   2048000 kB" on runs of spaces gives ["MemTotal:",
                    // "2048000", "kB"], so index 1 is the figure in kB. If the line is absent the
                    // result stays -1.
                    String memStr = line.split(" +")[1];
                    memory = Long.valueOf(memStr);
                    break;
                }
            }
        } catch (Exception ex) {
            // Ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }

        return memory;
    }

    public static long readAvailableMemory() {

        BufferedReader reader = null;
        long memory = -1;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line = null;
            String free = null;
            String buffers = null;
            String cached = null;

            int memCount = 0;
            // Stops reading once MemFree, Buffers and Cached have all been seen. Lines that match
            // none of them skip the count check through continue.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemFree")) {
                    free = line.split(" +")[1];
                    memCount++;
                } else if (line.startsWith("Buffers")) {
                    buffers = line.split(" +")[1];
                    memCount++;
                } else if (line.startsWith("Cached")) {
                    cached = line.split(" +")[1];
                    memCount++;
                } else {
                    continue;
                }
                if (memCount >= 3) {
                    break;
                }
            }
            // Available memory is MemFree + Buffers + Cached in kB, for example 100000 + 20000 +
            // 300000 = 420000. If any line was missing, Long.valueOf(null) throws and the result
            // stays -1.
            memory = Long.valueOf(free) + Long.valueOf(buffers) + Long.valueOf(cached);
        } catch (Exception ex) {
            // Ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
        return memory;
    }

    public static float getUsageRatio(long freeSpace, long totalSpace) {
        float usageRatio = 0.0f;
        // Used fraction of the total: free 25 of total 100 gives 0.75. A total of zero or below,
        // or a negative free value, returns 0.
        if (totalSpace > 0 && freeSpace >= 0) {
            usageRatio = (totalSpace - freeSpace) * 1.0f / totalSpace;
        }
        return usageRatio;
    }

    public static void showDialogSafely(Dialog dialog) {
        if (dialog != null) {
            try {
                final Context ctx = dialog.getContext();
                // Shows the dialog only when it is not already showing and its context is not a
                // finishing Activity; contexts that are not Activities always pass. Any Throwable
                // from show is swallowed.
                if ((ctx == null || !(ctx instanceof Activity) || !((Activity) ctx).isFinishing())
                        && dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Throwable ex) {
                // Ignore
            }
        }
    }

    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog != null) {
            try {
                final Context ctx = dialog.getContext();
                // Mirrors showDialogSafely: it dismisses only a showing dialog whose owning
                // Activity is not finishing.
                if ((ctx == null || !(ctx instanceof Activity) || !((Activity) ctx).isFinishing())
                        && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable ex) {
                // Ignore
            }
        }
    }

    public static boolean isSimInChina(Context context) {
        TelephonyManager manager = (TelephonyManager) SystemServiceLocator.getSystemService(context, "phone");
        String simCountryIso = manager.getSimCountryIso();
        // Uppercases with Locale.US so the check does not depend on the device's locale casing
        // rules. It tests with contains, not equality.
        return (!TextUtils.isEmpty(simCountryIso)) && simCountryIso.toUpperCase(Locale.US).contains("CN");
    }

    public static float parseFloatOrDefault(String text, float dflt) {
        try {
            if (!TextUtils.isEmpty(text)) {
                // Trims before parsing, so " 1.5 " gives 1.5. Null, empty or unparseable text
                // returns dflt unchanged.
                dflt = Float.parseFloat(text.trim());
            }
        } catch (Exception ex) {
            // Ignore
        }
        return dflt;
    }

    public static double parseDoubleOrDefault(String text, double dflt) {
        try {
            if (!TextUtils.isEmpty(text)) {
                // Same rules as parseFloatOrDefault: trimmed parse, with dflt kept for null, empty
                // or bad input.
                dflt = Double.parseDouble(text.trim());
            }
        } catch (Exception ex) {
            // Ignore
        }
        return dflt;
    }

    public static long[] collectDeviceStats() {
        // Fixed layout: [0] total memory in kB, [1] available memory in kB, [2] CPU core count,
        // [3] SDK level. Either memory slot is -1 when reading fails.
        long[] stats = new long[]{0, 0, 0, 0};
        stats[0] = readTotalMemory();
        stats[1] = readAvailableMemory();
        stats[2] = getCpuCoreCount();
        stats[3] = Build.VERSION.SDK_INT;
        return stats;
    }

    private static class CpuFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Accepts only names of "cpu" followed by exactly one digit, so entries such as
            // "cpufreq" are excluded.
            return (Pattern.matches("cpu[0-9]", file.getName()));
        }
    }

    public static final int getCpuCoreCount() {
        int core = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null when the directory cannot be read. The resulting
            // NullPointerException falls through to the runtime's processor count.
            File[] files = dir.listFiles(new CpuFileFilter());
            core = files.length;
        } catch (Exception ex) {
            // Ignore
            core = Runtime.getRuntime().availableProcessors();
        }

        return core;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Counts a network that is still connecting as connected. No active network gives false.
        boolean connected = info != null && info.isConnectedOrConnecting();

        return connected;
    }

    public static byte[] intToBytes(int value) {
        byte[] bts = new byte[4];
        // Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
        bts[0] = (byte) (value >> 24);
        bts[1] = (byte) (value >> 16);
        bts[2] = (byte) (value >> 8);
        bts[3] = (byte) (value);
        return bts;
    }

    public static int bytesToInt(byte[] bts) {
        // Masking with 0xFF stops sign extension, so byte 0xFF adds 255 instead of -1 to the
        // result. The array needs at least four elements, and only the first four are read.
        int b1 = (bts[0] & 0xFF) << 24;
        int b2 = (bts[1] & 0xFF) << 16;
        int b3 = (bts[2] & 0xFF) << 8;
        int b4 = (bts[3] & 0xFF);

        return b1 | b2 | b3 | b4;
    }

    public static void openAppDetailsSettings(Context ctx, String pkg) {

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");// 请求系统的设置包名界面
            // The package: URI picks which app's details page opens. A failed start, such as for
            // an unknown package, is swallowed.
            Uri uri = Uri.fromParts("package", pkg, null);
            intent.setData(uri);
            ctx.startActivity(intent);
        } catch (Exception ex) {
            // Ignore
        }
    }

    public static int daysBetween(Date early, Date late) {
        Calendar earlyCal = Calendar.getInstance();
        earlyCal.setTime(early);
        // Both dates are truncated to local midnight, so Jan 1 23:00 and Jan 2 01:00 count as 1
        // day. Math.abs makes the argument order irrelevant.
        earlyCal.set(Calendar.HOUR_OF_DAY, 0);
        earlyCal.set(Calendar.MINUTE, 0);
        earlyCal.set(Calendar.SECOND, 0);
        earlyCal.set(Calendar.MILLISECOND, 0);
        Calendar lateCal = Calendar.getInstance();
        lateCal.setTime(late);
        lateCal.set(Calendar.HOUR_OF_DAY, 0);
        lateCal.set(Calendar.MINUTE, 0);
        lateCal.set(Calendar.SECOND, 0);
        lateCal.set(Calendar.MILLISECOND, 0);
        long diff = lateCal.getTime().getTime() - earlyCal.getTime().getTime();
        long day = 1000 * 60 * 60 * 24;
        return Math.abs((int) Math.round(diff / (double) day));
    }

    public static void openDataUsageSettings(Context ctx) {
        // When data saver is on, a toast and a stats event are shown in place of the settings
        // screen.
        if (DeviceInfo.isDataSaverEnabled()) {
            ToastUtils.showToast(ctx, R.string.flowsetting_fail);
            StatsReporter.reportEvent(ctx, 1120);
        } else {
            try {
                Intent intent = new Intent();
                ComponentName cpn = null;
                // Explicit component in the system settings app. If it is absent on the device,
                // the start fails and is ignored.
                cpn = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                intent.setComponent(cpn);
                ctx.startActivity(intent);
            } catch (Exception ex) {
                // Ignore
            }
        }

    }

    public static void openSystemAppSettings(Context ctx) {
        try {
            // Any failure to open the general application settings screen is ignored.
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
        } catch (Exception ex) {
            // Ignore
        }
    }

    public static boolean isRecentlyUpdated(Context context) {
        context = context.getApplicationContext();
        // Starts as true, so a failed package lookup also reports the app as recently updated.
        boolean updated = true;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long diff = pi.lastUpdateTime - pi.firstInstallTime;
            // updated within one hour of the first install
            updated = diff < 3600000L && diff >= 0;
        } catch (Exception ex) {
            // Ignore
        }

        return updated;
    }
}
