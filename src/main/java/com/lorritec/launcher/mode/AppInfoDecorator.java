package com.lorritec.launcher.mode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lorritec.launcher.mode.info.AppInfo;

import java.util.HashMap;

/**
 * Icon and label cache: gives each app the title and icon of its activity, loaded once per
 * component.
 */
public class AppInfoDecorator {
    private final Context context;
    private final HashMap<ComponentName, AppInfo> cache = new HashMap<ComponentName, AppInfo>(64);
    private Bitmap defaultIcon;

    public AppInfoDecorator(Context context) {
        this.context = context;
    }

    public synchronized void decorate(AppInfo info, ResolveInfo resolveInfo) {
        ComponentName key = info.componentName;
        AppInfo entry = key == null ? null : cache.get(key);
        if (entry == null) {
            PackageManager pm = context.getPackageManager();
            entry = new AppInfo();
            CharSequence label = resolveInfo.loadLabel(pm);
            entry.setTitle(label == null ? resolveInfo.activityInfo.name : label.toString());
            entry.setIcon(toBitmap(resolveInfo.loadIcon(pm)));
            if (key != null) {
                cache.put(key, entry);
            }
        }
        info.setTitle(entry.getTitle());
        info.setIcon(entry.getIcon());
    }

    public void update(AppInfo info, ResolveInfo resolveInfo) {
        decorate(info, resolveInfo);
    }

    public synchronized void remove(Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            cache.remove(intent.getComponent());
        }
    }

    public synchronized void clear() {
        cache.clear();
    }

    public synchronized Bitmap getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = toBitmap(context.getPackageManager().getDefaultActivityIcon());
        }
        return defaultIcon;
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return getDefaultIcon();
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
