package com.pridevan.base.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import base.lib.common.util.AppSizeUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Process name, object files, market links and small app helpers.
 */
public final class AppUtils {

    private static final String MARKET_PACKAGE = "com.android.vending";

    private AppUtils() {
    }

    /** The name of this process, or null when it can't be read. */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            int n = Math.max(in.read(buf), 0);
            int end = 0;
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The object serialized in the file, or null when there is none. */
    public static Object readObject(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeObject(String path, Object obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMarketUrl(String url) {
        return url != null && (url.startsWith("market://") || url.contains("play.google.com/store/apps/"));
    }

    /** Whether the url is a market link to the package. */
    public static boolean matchesPackage(String url, String packageName) {
        return isMarketUrl(url) && packageName != null
                && packageName.equals(Uri.parse(url).getQueryParameter("id"));
    }

    /**
     * Market links are opened in the browser instead where the market is not installed or the
     * SIM was registered in China (MCC 460), where it is not served.
     */
    public static boolean shouldSkipMarket(Context context, String channel, String rm) {
        return !isGooglePlayAvailable(context) || (rm != null && rm.startsWith("460"));
    }

    public static boolean openMarketUrl(Context context, String url) {
        return startView(context, url, MARKET_PACKAGE);
    }

    public static boolean openUrl(Context context, String url) {
        return startView(context, url, null);
    }

    /** Opens the web page of a market link. */
    public static boolean openUrlFallback(Context context, String url) {
        if (!isMarketUrl(url)) {
            return false;
        }
        String id = Uri.parse(url).getQueryParameter("id");
        return id != null && openUrl(context, "https://play.google.com/store/apps/details?id=" + id);
    }

    private static boolean startView(Context context, String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGooglePlayAvailable(Context context) {
        return AppSizeUtils.isInstalled(context, MARKET_PACKAGE);
    }

    public static boolean isGoogleServiceAvailable(Context context) {
        return AppSizeUtils.isInstalled(context, "com.google.android.gms");
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Base64 of the UTF-8 text. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Base64 of the text's bytes XORed with the key's, the key repeated. */
    public static String encrypt(String text, String key) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
