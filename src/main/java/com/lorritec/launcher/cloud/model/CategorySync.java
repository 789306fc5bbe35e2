package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks the categories of packages; the answer is stored in the cloud cache and announced with
 * the loader id as tag.
 */
public class CategorySync extends UpdateProtocol {
    private final Context context;
    private final String locale;
    private final String[] packages;
    private final int loaderId;

    public CategorySync(Context context, String locale, String[] packages, int loaderId) {
        this.context = context;
        this.locale = locale;
        this.packages = packages;
        this.loaderId = loaderId;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeString(locale);
        out.writeStrings(packages);
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
        ArrayList<RankedApp> apps = new ArrayList<RankedApp>();
        for (int n = in.readInt(); n > 0; n--) {
            RankedApp app = new RankedApp(in.readString(), locale);
            app.score = in.readInt();
            app.priority = in.readInt();
            apps.add(app);
        }
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            db.saveCategories(apps);
            db.close();
        }
        Intent it = new Intent("org.interlaken.action.CATEGORY_UPDATED");
        it.putExtra("tag", loaderId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }
}
