package com.lorritec.launcher.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;

import com.lorritec.launcher.prefs.DefaultPrefs;

import java.io.File;
import java.util.Locale;

/**
 * Wallpaper settings and checks: picking an image, image formats, the default-wallpaper rebuild
 * flag and the blur switch.
 */
public class WallpaperSettings {
    /** Request code of an image pick. */
    public static final int REQUEST_PICK_IMAGE = 11;

    public static void pickFromGallery(Fragment fragment) {
        fragment.startActivityForResult(pickImageIntent(), REQUEST_PICK_IMAGE);
    }

    public static void launchPicker(Activity activity) {
        activity.startActivityForResult(pickImageIntent(), REQUEST_PICK_IMAGE);
    }

    private static Intent pickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /** True for a readable image that BitmapRegionDecoder can't read (it reads JPEG, PNG, WebP). */
    public static boolean needsJpegConversion(File file) {
        String mime = getMimeType(file);
        return mime != null && !mime.equals("image/jpeg") && !mime.equals("image/png") && !mime.equals("image/webp");
    }

    /** True for an existing file that is no image BitmapFactory can decode. */
    public static boolean isUnsupportedImage(File file) {
        return file != null && file.isFile() && getMimeType(file) == null;
    }

    private static String getMimeType(File file) {
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outMimeType;
    }

    /** The format name of a file extension, e.g. "jpg" gives "jpeg". */
    public static String getFormatName(String extension) {
        String name = extension.toLowerCase(Locale.US);
        return name.equals("jpg") ? "jpeg" : name;
    }

    public static Bitmap.CompressFormat toCompressFormat(String formatName) {
        if ("png".equals(formatName)) {
            return Bitmap.CompressFormat.PNG;
        } else if ("webp".equals(formatName)) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /** Whether the desktop should set the bundled default wallpaper; true on a fresh install. */
    public static boolean needRebuildWallpaper(Context context) {
        return DefaultPrefs.getBoolean(context, "sp_key_need_rebuild_wallpaper", true);
    }

    public static void setNeedRebuildWallpaper(Context context, boolean need) {
        DefaultPrefs.putBoolean(context, "sp_key_need_rebuild_wallpaper", need);
    }

    /** The blur switch of the settings screen, written by WallpaperController.setBlurEnabled. */
    public static boolean isBlurEnabled(Context context) {
        return DefaultPrefs.getBoolean(context, "sp_key_blur_wallpaper_switcher", false);
    }

    /** Blur can be drawn now: it is switched on and a still picture is the wallpaper. */
    public static boolean isBlurAvailable(Context context) {
        return isBlurEnabled(context) && !isWallpaperUnavailable(context);
    }

    /** A live wallpaper is shown, so there is no picture to blur. */
    public static boolean isWallpaperUnavailable(Context context) {
        return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
    }
}
