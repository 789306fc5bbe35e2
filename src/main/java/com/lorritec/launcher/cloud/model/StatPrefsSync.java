package com.lorritec.launcher.cloud.model;

import android.content.Context;

import com.lorritec.launcher.prefs.DefaultPrefs;
import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;

import java.io.IOException;

/**
 * Reports the network figures of the last cloud exchange kept in the settings.
 */
public class StatPrefsSync extends UpdateProtocol {
    private final Context context;

    public StatPrefsSync(Context context) {
        this.context = context;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeString(DefaultPrefs.getString(context, "l_c_ip", null));
        out.writeLong(DefaultPrefs.getLong(context, "l_c_tm", -1L));
        out.writeLong(DefaultPrefs.getLong(context, "l_r_tm", -1L));
        out.writeInt(DefaultPrefs.getInt(context, "l_tf_r", -1));
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
    }
}
