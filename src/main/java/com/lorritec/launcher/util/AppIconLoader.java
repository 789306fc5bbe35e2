package com.lorritec.launcher.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Loads and keeps app icons by package name until release.
 */
public class AppIconLoader {
    private final PackageManager packageManager;
    private final HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

    public AppIconLoader(Context context) {
        packageManager = context.getPackageManager();
    }

    public Drawable loadIcon(String packageName) {
        Drawable icon = icons.get(packageName);
        if (icon == null) {
            try {
                icon = packageManager.getApplicationIcon(packageName);
                icons.put(packageName, icon);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return icon;
    }

    public void release() {
        icons.clear();
    }
}
