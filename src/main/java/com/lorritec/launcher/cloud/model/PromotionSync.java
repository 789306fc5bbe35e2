package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.CacheEntry;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the promotions of a folder; the answer is stored in the cloud cache under the folder id
 * and announced with it as tag.
 */
public class PromotionSync extends UpdateProtocol {
    private final Context context;
    private final FolderInfo folder;
    private final boolean network;
    private final GlobalConfig config;

    public PromotionSync(Context context, FolderInfo folder, boolean network, GlobalConfig config) {
        this.context = context;
        this.folder = folder;
        this.network = network;
        this.config = config;
    }

    /** Asked when the network is wanted or the cached entries are older than promotion.expire. */
    public boolean isEnabled() {
        if (network) {
            return true;
        }
        ArrayList<CacheEntry> entries = null;
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            entries = db.loadItems(folder.itemId);
            db.close();
        }
        long now = System.currentTimeMillis() / 1000L;
        return entries == null || entries.isEmpty()
                || now - entries.get(0).length > config.getPromotionExpireSeconds();
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeLong(folder.itemId);
        out.writeInt(folder.category);
        List<AppInfo> apps = folder.getAppInfos();
        String[] packages = new String[apps.size()];
        for (int i = 0; i < packages.length; i++) {
            packages[i] = apps.get(i).packageName;
        }
        out.writeStrings(packages);
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
        long folderId = in.readLong();
        long now = System.currentTimeMillis() / 1000L;
        ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
        for (int n = in.readInt(); n > 0; n--) {
            CacheEntry entry = new CacheEntry(in.readString());
            entry.packageName = entry.key;
            entry.title = in.readString();
            entry.iconUrl = entry.name = in.readString();
            entry.hash = in.readString();
            entry.length = now;
            entries.add(entry);
        }
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            db.savePromotions(folderId, entries);
            db.close();
        }
        Intent it = new Intent("org.interlaken.action.CATEGORY_PROMOTION_UPDATED");
        it.putExtra("tag", folderId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }
}
