/*
 * Plain holder with keywords, timestamps, current, added and removed items, an includeHidden flag
 * defaulting to false, and a GlobalConfig, plus the inherited InfoCaches.
 */
package com.lorritec.launcher.mode.result;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.List;

public class ScanRequest extends ResultBase
{
    public String[] keywords;
    public List<Long> timestamps;
    public List<ItemInfo> items;
    public List<ItemInfo> addedItems;
    public List<ItemInfo> removedItems;
    public boolean includeHidden = false;
    public GlobalConfig appSettings;
}
