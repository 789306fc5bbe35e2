package com.lorritec.launcher.mode.info;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The default workspace: its items by kind, all of them together, and the apps by component.
 */
public class LayoutConfig {
    public final List<ItemInfo> hotseatItems = new ArrayList<ItemInfo>();
    public final List<AppInfo> desktopItems = new ArrayList<AppInfo>();
    public final List<FolderInfo> folders = new ArrayList<FolderInfo>();
    public final List<DigitalClockInfo> customItems = new ArrayList<DigitalClockInfo>();
    public final List<WidgetInfo> widgetItems = new ArrayList<WidgetInfo>();
    public final List<ItemInfo> allItems = new ArrayList<ItemInfo>();
    public final HashMap<ComponentName, AppInfo> componentMap = new HashMap<ComponentName, AppInfo>();

    public void clear() {
        hotseatItems.clear();
        desktopItems.clear();
        folders.clear();
        customItems.clear();
        widgetItems.clear();
        allItems.clear();
        componentMap.clear();
    }
}
