package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lorritec.launcher.prefs.DefaultPrefs;
import app.lib.io.PacketWriter;
import com.lorritec.launcher.cloud.CloudConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The preamble of every cloud request: who asks (cloud id, channel, package and version, locale,
 * SIM operator, SDK level, model).
 */
public class ClientInfoPacket {
    private final Context context;

    public ClientInfoPacket(Context context) {
        this.context = context;
    }

    public void writeTo(OutputStream os) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PacketWriter out = new PacketWriter(buf);
        out.writeString(DefaultPrefs.getString(context, "r_cl_i", null));
        out.writeString(CloudConfig.getPid(context));
        out.writeString(context.getPackageName());
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
        }
        out.writeInt(info == null ? 0 : info.versionCode);
        out.writeString(info == null ? null : info.versionName);
        out.writeString(Locale.getDefault().toString());
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        out.writeString(tm == null ? null : tm.getSimOperator());
        out.writeInt(Build.VERSION.SDK_INT);
        out.writeString(Build.MODEL);
        new PacketWriter(os).writeByteArray(buf.toByteArray());
    }
}
