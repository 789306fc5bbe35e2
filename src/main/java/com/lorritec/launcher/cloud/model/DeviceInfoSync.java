package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.os.Build;

import com.lorritec.launcher.prefs.DefaultPrefs;
import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;
import com.lorritec.launcher.cloud.CloudConfig;

import java.io.IOException;

/**
 * Registers the device with its install attribution; the answer gives the cloud id.
 */
public class DeviceInfoSync extends UpdateProtocol {
    private final Context context;
    private final boolean force;

    public DeviceInfoSync(Context context, boolean force) {
        this.context = context;
        this.force = force;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeBoolean(force);
        out.writeString(CloudConfig.getPid(context));
        out.writeString(DefaultPrefs.getString(context, "r_cmp", null));
        out.writeString(DefaultPrefs.getString(context, "r_stid", null));
        out.writeString(DefaultPrefs.getString(context, "r_av_id", null));
        out.writeString(DefaultPrefs.getString(context, "r_ctrb", null));
        out.writeString(Build.MANUFACTURER);
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
        DefaultPrefs.putString(context, "r_cl_i", in.readString());
        DefaultPrefs.putString(context, "r_mc_mn", in.readString());
    }
}
