package com.lorritec.launcher.cloud.transfer;

import android.content.Context;
import android.os.Environment;

import com.lorritec.launcher.cloud.FileDownloader;

import java.io.File;

public class CloudFile {

    public final byte type;
    public final String fileName;
    public final String url;
    public final File file;
    public final boolean inFilesDir;
    public int version;
    public int length;
    public byte[] hash;
    public byte[] content;

    public CloudFile(Context ctx, String fileName, byte type, String url) {
        this.fileName = fileName;
        this.type = type;
        this.url = url;
        if (fileName.startsWith("/")) {
            this.file = new File(fileName);
            this.inFilesDir = false;
        } else {
            File resolved = resolveFile(ctx, fileName);
            if (resolved != null) {
                this.file = resolved;
                this.inFilesDir = false;
            } else {
                this.file = new File(ctx.getFilesDir(), fileName);
                this.inFilesDir = true;
            }
        }
    }

    @Override
    public String toString() {
        return null;
    }

    public FileDownloader.DownloadTask createTask(Context ctx) {
        String parent = file.getParent();
        if (parent != null) {
            new File(parent).mkdirs();
        }
        String tmpName = file.getAbsolutePath() + "_" + String.valueOf(System.currentTimeMillis() & 0xffffL);
        FileDownloader.DownloadTask task = new FileDownloader.DownloadTask(url, tmpName, this);
        return task;
    }

    // Resolves names of the form "{$dir}rest" or "{$dir(arg)}rest" to a file in that directory
    private File resolveFile(Context ctx, String name) {
        File dir = null;
        if (!name.startsWith("{$")) {
            return dir;
        }
        int prev = "{$".length();
        int end = name.indexOf("}", prev);
        if (end <= 0) {
            return dir;
        }
        String tag = name.substring(prev, end);
        prev = tag.indexOf(40);
        if (prev > 0) {
            if (tag.endsWith(")")) {
                String param = tag.substring(prev + 1, tag.length() - 1);
                String dirType = tag.substring(0, prev);
                if ("externalFiles".equals(dirType)) {
                    return new File(ctx.getExternalFilesDir(param), name.substring(end + 1));
                }
                if ("internalFiles".equals(dirType)) {
                    return new File(ctx.getDir(param, 0), name.substring(end + 1));
                }
                return dir;
            }
        }
        if ("external".equals(tag)) {
            return new File(Environment.getExternalStorageDirectory(), name.substring(end + 1));
        }
        if ("cache".equals(tag)) {
            return new File(ctx.getCacheDir(), name.substring(end + 1));
        }
        if ("obb".equals(tag)) {
            return new File(ctx.getObbDir(), name.substring(end + 1));
        }
        return dir;
    }

}
