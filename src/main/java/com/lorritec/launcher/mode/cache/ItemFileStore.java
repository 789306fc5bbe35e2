package com.lorritec.launcher.mode.cache;

import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup of the usage history in the app directory on external storage, so that it outlives a
 * reinstall.
 */
class ItemFileStore {

    private static File getFile() {
        String dir = DeviceUtils.getAppDirectory();
        return (dir == null) ? null : new File(dir, "uhdata.bak");
    }

    /** Writes the newest rows; an empty history leaves the last backup as it is. */
    void save(RecordDao dao) {
        final List<ItemRecord> records = new ArrayList<>();
        dao.query(null, new RecordFilter() {
            @Override
            public boolean accept(ItemRecord record) {
                records.add(record);
                return true;
            }
        });
        File file = getFile();
        if (file == null || records.isEmpty()) {
            return;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(records.size());
            for (ItemRecord record : records) {
                out.writeUTF(record.intentUri == null ? "" : record.intentUri);
                out.writeUTF(record.packageName == null ? "" : record.packageName);
                out.writeLong(record.container);
                out.writeInt(record.widgetId);
                out.writeInt(record.screen);
                out.writeInt(record.cellX);
                out.writeInt(record.cellY);
                out.writeInt(record.flags);
                out.writeLong(record.modified);
            }
        } catch (Exception e) {
        } finally {
            CropUtils.closeQuietly(out);
        }
    }

    /** Puts the backed-up rows back into the history. */
    void load(RecordDao dao) {
        File file = getFile();
        if (file == null || !file.isFile()) {
            return;
        }
        List<ItemRecord> records = new ArrayList<>();
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            for (int i = in.readInt(); i > 0; i--) {
                ItemRecord record = new ItemRecord();
                record.intentUri = in.readUTF();
                record.packageName = in.readUTF();
                record.container = in.readLong();
                record.widgetId = in.readInt();
                record.screen = in.readInt();
                record.cellX = in.readInt();
                record.cellY = in.readInt();
                record.flags = in.readInt();
                record.modified = in.readLong();
                records.add(record);
            }
        } catch (Exception e) {
        } finally {
            CropUtils.closeQuietly(in);
        }
        if (!records.isEmpty()) {
            dao.save(records);
        }
    }
}
