/*
 * Plain result holder with public lists of items, recent apps, pending and regular folders, and
 * installed apps, plus the inherited InfoCaches field.
 */
package com.lorritec.launcher.mode.result;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.List;

public class SearchResult extends ResultBase
{
    public List<ItemInfo> itemList;
    public List<AppInfo> recentApps;
    public List<FolderInfo> pendingFolders;
    public List<FolderInfo> folders;
    public List<AppInfo> installedApps;
}
