package com.lorritec.launcher.util;

import android.content.Context;

import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.FolderSortQueue;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.stats.StatsReporter;

/**
 * Folder statistics: launches order the folder's apps, taps on promoted apps are counted.
 */
public class FolderStats {

    /** A freshly shown folder is sorted again by the week's launches of its apps. */
    public static void record(FolderInfo folder) {
        FolderSortQueue queue = FolderSortQueue.getInstance();
        if (queue != null) {
            queue.enqueue(folder);
        }
    }

    /** A tap on a promoted app: which app, in which folder, at which position. */
    public static void reportClick(Context context, AppCardItem item, int folderId, int position) {
        String packageName = (item.cloudInfo == null) ? item.title : item.cloudInfo.packageName;
        StatsReporter.reportEvent(context, "pc_" + packageName, "fid=" + folderId + "&posi=" + position);
    }
}
