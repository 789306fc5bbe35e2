/*
 * Plain result holder with public lists of apps, recent apps, folders, hidden apps and generic
 * items, plus the inherited InfoCaches field.
 */
package com.lorritec.launcher.mode.result;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.List;

public class CategoryResult extends ResultBase
{
    public List<AppInfo> appList;
    public List<AppInfo> recentApps;
    public List<FolderInfo> folders;
    public List<AppInfo> hiddenApps;
    public List<ItemInfo> itemList;
}
