/*
 * Links folders to the cloud. Lookups read each folder's cached entries from the local cache
 * database. Uploads wrap each folder in a promotion sync and send it through a background upload
 * task. The batch forms open the database once, or build one task for many folders, instead of
 * once per folder.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.cloud.model.PromotionSync;
import com.lorritec.launcher.mode.info.FolderInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudStore {

    private final GlobalConfig config;

    public CloudStore(GlobalConfig config) {
        this.config = config;
    }

    /**
     * Returns null, not an empty list, when the database cannot be opened, so callers must check
     * for null.
     */
    public ArrayList<CacheEntry> findEntries(Context context, FolderInfo folder) {
        ArrayList<CacheEntry> items = null;
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            items = db.loadItems(folder.itemId);
            db.close();
        }
        return items;
    }

    public void uploadEntry(Context context, FolderInfo folderInfo, boolean network, int loaderId) {
        PromotionSync sync = new PromotionSync(context,
                folderInfo,
                network,
                config);
        // A folder whose sync reports disabled is not sent, so no request is made and no result
        // broadcast follows for this loader id.
        if (sync != null && sync.isEnabled()) {
            CloudUploadTask task = new CloudUploadTask(context,
                    config.getCloudUrl(), false, false, loaderId);
            task.addItem(sync);
            task.submit();
        }
    }

    /**
     * Result lists line up with the input folders by index. If the database does not open, the
     * result is empty rather than one slot per folder.
     */
    public ArrayList<ArrayList<CacheEntry>> findEntriesBatch(Context context, List<FolderInfo> folders) {
        final ArrayList<ArrayList<CacheEntry>> result = new ArrayList<ArrayList<CacheEntry>>();
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            for (FolderInfo folderInfo : folders) {
                ArrayList<CacheEntry> entries = db.loadItems(folderInfo.itemId);
                result.add(entries);
            }
            db.close();
        }
        return result;
    }

    public void uploadEntries(Context context, List<FolderInfo> folders, int loaderId) {
        if (!folders.isEmpty()) {
            CloudUploadTask task = new CloudUploadTask(context,
                    config.getCloudUrl(), false, false, loaderId);
            // Records whether any folder added an item, so a task is submitted only when at least
            // one folder's sync is enabled. These syncs always pass network false, unlike
            // uploadEntry, which passes the caller's flag.
            boolean entries = false;
            for (FolderInfo folderInfo : folders) {
                PromotionSync sync = new PromotionSync(context,
                        folderInfo,
                        false,
                        config);
                if (sync != null && sync.isEnabled()) {
                    task.addItem(sync);
                    entries = true;
                }
            }
            if (entries) {
                task.submit();
            }
        }
    }

}
