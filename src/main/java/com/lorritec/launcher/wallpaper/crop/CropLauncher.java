/*
 * Starts CropActivity for a result with request code 100, from either an Activity or a support
 * Fragment. Each call names a file "cropped" in the app cache directory as the output URI, passes
 * the source image as the intent data, and adds the local-wallpaper flag and the wallpaper info
 * parcelable as extras.
 */
package com.lorritec.launcher.wallpaper.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;

import java.io.File;

public class CropLauncher {

    public static void startCrop(Activity activity, Uri sourceUri, boolean fromLocalWallpaper, LocalWallpaperInfo wallpaperinfo) {
        Intent cropIntent = new Intent(activity, CropActivity.class);
        // The output target is a fixed cache path, so every crop started here reuses the same file
        // location.
        cropIntent.putExtra("output", Uri.fromFile(new File(activity.getCacheDir(), "cropped")));
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_from_detail_activity", wallpaperinfo);
        bundle.putBoolean("extra_from_local_wallpaper", fromLocalWallpaper);
        cropIntent.putExtras(bundle);
        cropIntent.setData(sourceUri);
        activity.startActivityForResult(cropIntent, 100);
    }

    public static void startCrop(Fragment fragment, Uri sourceUri, boolean fromLocalWallpaper, LocalWallpaperInfo wallpaperinfo) {
        Intent cropIntent = new Intent(fragment.getActivity(), CropActivity.class);
        cropIntent.putExtra("output", Uri.fromFile(new File(fragment.getActivity().getCacheDir(), "cropped")));
        // putExtras below writes the same key, so the caller's fromLocalWallpaper value is the one
        // the intent carries.
        cropIntent.putExtra("extra_from_local_wallpaper", true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_from_detail_activity", wallpaperinfo);
        bundle.putBoolean("extra_from_local_wallpaper", fromLocalWallpaper);
        cropIntent.putExtras(bundle);
        cropIntent.setData(sourceUri);
        // Started through the fragment, so the result is delivered to the fragment rather than its
        // activity.
        fragment.startActivityForResult(cropIntent, 100);
    }
}
