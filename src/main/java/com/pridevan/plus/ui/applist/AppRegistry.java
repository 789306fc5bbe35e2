/*
 * A list of apps that also indexes them by package name, so containsPackage is a map lookup. Every
 * addObject goes through copyFrom, so added items must be AppInfo2.
 */
package com.pridevan.plus.ui.applist;

import com.pridevan.fw.list.ObservableList;
import com.pridevan.plus.appinfo.AppInfo2;

import java.util.HashMap;

public class AppRegistry extends ObservableList {
    private final HashMap<String, AppInfo2> appsByPackage = new HashMap<String, AppInfo2>();

    @Override
    protected void addObject(Object data) {
        copyFrom((AppInfo2) data);
    }

    protected void copyFrom(AppInfo2 info) {
        super.addObject(info);
        // For a duplicate package name, the list keeps both entries while the map keeps the
        // latest.
        appsByPackage.put(info.getPackageName(), info);
    }

    public boolean containsPackage(String packageName) {
        return appsByPackage.containsKey(packageName);
    }
}
