package com.lorritec.launcher.wallpaper;

import base.lib.common.util.AppSizeUtils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The system wallpaper for the desktop: its size, the sharp and blurred bitmaps the desktop draws,
 * and the bundled default wallpaper.
 */
public class WallpaperHelper {
    private static WallpaperHelper instance;

    private final Context context;
    private Bitmap blurBitmap;
    private Bitmap clearBitmap;

    public WallpaperHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WallpaperHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WallpaperHelper(context);
        }
        return instance;
    }

    /** The scrolling wallpaper: two portrait screens wide, one high. */
    public Point getWallpaperSize(Resources res, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new Point(Math.min(metrics.widthPixels, metrics.heightPixels) * 2,
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /** Tells the system the size the new wallpaper was made for, and keeps it for the stats. */
    public void setDesiredDimensions(WallpaperManager wallpaperManager, WindowManager windowManager, int width, int height) {
        wallpaperManager.suggestDesiredDimensions(width, height);
        WallpaperPrefs.putInt(context, "wallpaper.width", width);
        WallpaperPrefs.putInt(context, "wallpaper.height", height);
    }

    /** A copy of the current wallpaper picture, or null; the caller recycles it. */
    public Bitmap loadCurrentWallpaper() {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        if (Build.VERSION.SDK_INT >= 24) {
            // the picture as it was set, where the system hands it out
            ParcelFileDescriptor file = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            if (file != null) {
                try {
                    return BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
                } finally {
                    CropUtils.closeQuietly(file);
                }
            }
        }
        Drawable drawable = manager.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setBlurBitmap(Bitmap bitmap) {
        if (blurBitmap != null && blurBitmap != bitmap && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
        }
        blurBitmap = bitmap;
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void releaseBlurBitmap() {
        setBlurBitmap(null);
    }

    /** The blur covers the desktop now: the sharp bitmap is handed over to the view to drop. */
    public void onBlurApplied() {
        clearBitmap = null;
    }

    public void loadClearBitmap() {
        if (clearBitmap == null || clearBitmap.isRecycled()) {
            clearBitmap = loadCurrentWallpaper();
        }
    }

    public Bitmap getClearBitmap() {
        return clearBitmap;
    }

    /** A live wallpaper is set. */
    public boolean hasWallpaper() {
        return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
    }

    /** Sets the bundled default wallpaper. */
    public void resetWallpaper() throws Exception {
        WallpaperManager.getInstance(context).setResource(R.drawable.wallpaper_default);
    }

    /** Drops the sharp bitmap and reads the wallpaper again. */
    public void reloadWallpaper() {
        clearBitmap = null;
        loadClearBitmap();
    }

    private File getDefaultWallpaperFile() {
        String dir = DeviceUtils.getAppDirectory();
        return dir == null ? null : new File(dir, "Sample_Wallpaper" + File.separator + "default_wallpaper.jpg");
    }

    /** Saves the default wallpaper among the local wallpapers, once per version. */
    public void saveDefaultWallpaper() {
        File file = getDefaultWallpaperFile();
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper_default);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            DefaultPrefs.putInt(context, "sp_key_last_save_default_wallpaper_version",
                    AppSizeUtils.getVersionCode(context, context.getPackageName()));
        } catch (Exception e) {
            file.delete();
        } finally {
            CropUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }

    /** Lets the media scanner list the saved default wallpaper. */
    public void refreshDefaultWallpaper() {
        File file = getDefaultWallpaperFile();
        if (file != null && file.exists()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }
}
