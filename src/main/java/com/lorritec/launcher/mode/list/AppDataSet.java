/*
 * Keeps the launcher's installed-app records in step with the package manager.
 * queryLauncherActivities asks for a package's launchable activities, and the add, remove and
 * update methods turn the results into AppInfo entries in allApps. Entries taken out or refreshed
 * are also collected in removedApps and updatedApps, where they stay until clearAll. Each removal
 * or refresh calls the decorator's remove with the entry's intent, and a refresh then calls its
 * update. New entries always go through addApp, which applies the filter and skips components
 * already present.
 */
package com.lorritec.launcher.mode.list;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lorritec.launcher.mode.AppFilter;
import com.lorritec.launcher.mode.AppInfoDecorator;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.info.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 包相关的数据操作
 */
public class AppDataSet {
    private AppInfoDecorator callback;
    private AppFilter filter;
    public List<AppInfo> allApps;
    public ArrayList<AppInfo> visibleApps;
    public ArrayList<AppInfo> removedApps;
    public ArrayList<AppInfo> updatedApps;

    /**
     * Only the starting capacity of allApps and visibleApps; both lists still grow past it.
     */
    private final int capacity = 200;

    private static final String TAG = AppDataSet.class.getSimpleName();

    public AppDataSet(AppInfoDecorator callback, AppFilter filter) {
        this.allApps = new ArrayList<AppInfo>(capacity);
        this.visibleApps = new ArrayList<AppInfo>(capacity);
        this.removedApps = new ArrayList<AppInfo>();
        this.updatedApps = new ArrayList<AppInfo>();
        this.callback = callback;
        this.filter = filter;
    }


    public void addApp(AppInfo item) {
        // With no filter every app passes; otherwise shouldShowApp decides from the component
        // name. An entry whose component is already in allApps is dropped, so adding the same
        // package twice does not duplicate its activities.
        if (filter == null || filter.shouldShowApp(item.componentName)) {
            if (!hasComponent(item.componentName)) {
                allApps.add(item);
                visibleApps.add(item);
            }
        }
    }


    public void clearAll() {
        allApps.clear();
        visibleApps.clear();
        removedApps.clear();
        updatedApps.clear();
    }

    public void addAppsForPackage(Context context, String packageName) {
        List<ResolveInfo> apps = queryLauncherActivities(context, packageName);
        PackageManager pm = context.getPackageManager();
        if (apps.size() > 0) {
            for (ResolveInfo res : apps) {
                AppInfo appInfo = new AppInfo(res, callback, pm);
                addApp(appInfo);
            }
        }
    }

    public void removeAppsOfPackage(String packageName) {
        AppInfo item;
        ComponentName component;
        // Walks from the end so remove(i) only shifts entries that were already checked. Entries
        // match on their intent's component package, and entries whose intent has no component are
        // kept.
        int i = allApps.size() - 1;
        while (i >= 0) {
            item = allApps.get(i);
            component = item.intent.getComponent();
            if (component != null && packageName.equals(component.getPackageName())) {
                removedApps.add(item);
                allApps.remove(i);
                callback.remove(item.intent);
            }
            i--;
        }
    }

    public void updateAppsForPackage(Context context, String packageName) {
        List<ResolveInfo> apps = queryLauncherActivities(context, packageName);
        // Example: allApps holds activities A and B of the package and the query returns B and C.
        // A is removed, B is refreshed through the callback and added to updatedApps, and C is
        // added through addApp.
        if (apps.size() > 0) {
            AppInfo item;
            for (int i = allApps.size() - 1; i >= 0; i--) {
                item = allApps.get(i);
                if (packageName.equals(item.packageName)) {
                    if (item.componentName != null) {
                        // Only class names are compared here, since the package was already
                        // matched through packageName.
                        if (!containsActivity(apps, item.componentName)) {
                            removedApps.add(item);
                            callback.remove(item.intent);
                            allApps.remove(i);
                        }
                    }
                }
            }
            for (ResolveInfo resolved : apps) {
                item = findApp(resolved.activityInfo.applicationInfo.packageName, resolved.activityInfo.name);
                if (item == null) {
                    AppInfo ai = new AppInfo(resolved, callback, context.getPackageManager());
                    addApp(ai);
                } else {
                    // The callback's remove runs before update, so the refreshed entry replaces
                    // what the callback held for the old intent.
                    callback.remove(item.intent);
                    callback.update(item, resolved);
                    updatedApps.add(item);
                }
            }
        } else {
            // An empty query means the package has no launchable activity left, so every entry
            // with that packageName is removed.
            for (int i = allApps.size() - 1; i >= 0; i--) {
                AppInfo item = allApps.get(i);
                if (packageName.equals(item.packageName)) {
                    removedApps.add(item);
                    callback.remove(item.intent);
                    allApps.remove(i);
                }
            }
        }
    }


    /**
     * Returns an empty list rather than null, so callers can test size() directly. Flag 0 asks the
     * package manager for no extra matching options.
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = LauncherOperator.createLauncherIntent();
        intent.setPackage(packageName);
        List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);
        if (launchables != null) {
            return launchables;
        }
        return new ArrayList<ResolveInfo>();
    }

    private boolean containsActivity(List<ResolveInfo> from, ComponentName compareTo) {
        boolean ret = false;
        String cls = compareTo.getClassName();
        for (ResolveInfo info : from) {
            if (info.activityInfo.name.equals(cls)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Linear scan; entries with a null componentName never match.
     */
    private boolean hasComponent(ComponentName cmp) {
        boolean ret = false;
        for (int i = allApps.size() - 1; i >= 0; i--) {
            AppInfo app = allApps.get(i);
            if (app.componentName != null) {
                if (app.componentName.equals(cmp)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }


    /**
     * Matches on both package and class of the intent's component and returns null when no entry
     * matches.
     */
    private AppInfo findApp(String packageName, String cls) {
        AppInfo ret = null;
        AppInfo item;
        ComponentName component;
        for (int i = allApps.size() - 1; i >= 0; i--) {
            item = allApps.get(i);
            component = item.intent.getComponent();
            if (component != null) {
                if (packageName.equals(component.getPackageName())) {
                    if (cls.equals(component.getClassName())) {
                        ret = item;
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
