package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends the running apps with their signature digests; the answer (warnings and rank entries
 * with their reasons) is handed to the battery screen.
 */
public class BatteryAppSync extends UpdateProtocol {
    private final Context context;
    private final ArrayList<BatteryAppInfo> apps;
    private final int foreground;

    public BatteryAppSync(Context context, ArrayList<BatteryAppInfo> apps, int foreground) {
        this.context = context;
        this.apps = apps;
        this.foreground = foreground;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeInt(foreground);
        out.writeInt(apps.size());
        for (BatteryAppInfo app : apps) {
            out.writeString(app.packageName);
            out.writeInt(app.versionCode);
            out.writeByteArray(app.iconData);
            out.writeInt(app.flags);
            out.writeInt(app.status);
        }
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
        ArrayList<BatteryAppInfo> result = new ArrayList<BatteryAppInfo>();
        for (int n = in.readInt(); n > 0; n--) {
            BatteryAppInfo app = new BatteryAppInfo();
            app.packageName = in.readString();
            app.flags = in.readInt();
            app.state = in.readByte();
            app.permissions = in.readStrings();
            result.add(app);
        }
        Intent it = new Intent("com.jwan.launcher.action.BTCR");
        it.putParcelableArrayListExtra("ex_rt", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }
}
