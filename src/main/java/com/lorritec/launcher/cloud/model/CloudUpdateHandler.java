package com.lorritec.launcher.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;
import com.lorritec.launcher.cloud.FileDownloader;
import com.lorritec.launcher.cloud.transfer.CloudFile;
import com.lorritec.launcher.cloud.transfer.TransferBatch;
import com.lorritec.launcher.prefs.DefaultPrefs;

import java.io.IOException;
import java.util.LinkedList;

/**
 * The update check: hands the answer (update type bits, version, package, prompt) to the model
 * and starts the transfer of the files the server names.
 */
public class CloudUpdateHandler extends UpdateProtocol {
    private final Context context;
    private final boolean urgent;
    private final int tag;

    public CloudUpdateHandler(Context context, boolean urgent, int tag) {
        this.context = context;
        this.urgent = urgent;
        this.tag = tag;
    }

    public static boolean hasFlag1(byte type) {
        return (type & 0x01) != 0;
    }

    public static boolean hasFlag16(byte type) {
        return (type & 0x10) != 0;
    }

    public static boolean hasFlag32(byte type) {
        return (type & 0x20) != 0;
    }

    public static boolean hasFlag64(byte type) {
        return (type & 0x40) != 0;
    }

    public static boolean hasFlag128(byte type) {
        return (type & 0x80) != 0;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void writePayload(PacketWriter out) throws IOException {
        out.writeBoolean(urgent);
    }

    @Override
    public void onReceive(PacketReader in) throws IOException {
        Intent it = new Intent("com.jwan.launcher.action.CKUGR");
        it.putExtra("ex_up_type", in.readByte());
        it.putExtra("tag", tag);
        it.putExtra("ex_up_version", in.readString());
        it.putExtra("ex_up_url", in.readString());
        it.putExtra("ex_up_md5", in.readByteArray());
        it.putExtra("ex_up_title", in.readString());
        it.putExtra("ex_up_description", in.readString());
        it.putExtra("ex_up_dlg_img", in.readString());
        it.putExtra("ex_up_ntf_img", in.readString());
        LinkedList<FileDownloader.DownloadTask> tasks = new LinkedList<FileDownloader.DownloadTask>();
        for (int n = in.readInt(); n > 0; n--) {
            CloudFile file = new CloudFile(context, in.readString(), in.readByte(), in.readString());
            file.version = in.readInt();
            file.length = in.readInt();
            file.hash = in.readByteArray();
            tasks.add(file.createTask(context));
        }
        DefaultPrefs.putLong(context, "l_c_up_t", System.currentTimeMillis());
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        if (!tasks.isEmpty()) {
            new TransferBatch(context, tasks).submit();
        }
    }
}
