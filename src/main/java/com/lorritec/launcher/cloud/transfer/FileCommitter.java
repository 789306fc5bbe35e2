package com.lorritec.launcher.cloud.transfer;

import lib.base.common.util.FileUtils;
import lib.base.common.util.HashUtils;
import common.util.system.service.SystemServiceLocator;
import lib.base.common.util.ZipUtils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorritec.launcher.service.LauncherService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileCommitter implements Runnable {

    private final Context context;
    private final String path;
    private final CloudFile task;

    public FileCommitter(Context ctx, String filePath, CloudFile cloudFile) {
        context = ctx;
        path = filePath;
        task = cloudFile;
    }

    @Override
    public void run() {
        if (task.hash != null) {
            File f = new File(path);
            if (!verifyMd5(f)) {
                f.delete();
                return;
            }
        }
        if (install()) {
            return;
        }
        boolean moved = moveIntoPlace();
        if (!moved) {
            return;
        }
        String name = task.fileName;
        sendFinishedBroadcast(name);
    }

    private boolean verifyMd5(File downloaded) {
        byte[] computed = HashUtils.digest("MD5", downloaded);
        boolean matches = Arrays.equals(task.hash, computed);
        return matches;
    }

    private boolean install() {
        boolean installed = false;
        String name = task.fileName;
        if ("APRCVR.zip".equals(name)) {
            Context ctx = context;
            File extractDir = ctx.getFileStreamPath("APRCVR");
            try {
                FileUtils.deleteRecursively(extractDir);
            } catch (IOException e) {}
            extractDir.mkdir();
            boolean extracted = ZipUtils.unzip(path, extractDir);
            if (extracted) {
                writeSignature(extractDir.getAbsolutePath(), task.version);
                Intent intent = new Intent(context, LauncherService.class);
                intent.setAction("com.jwan.launcher.action.RUP");
                SystemServiceLocator.startService(context, intent);
            }
            new File(path).delete();
            installed = true;
        }
        return installed;
    }

    private boolean moveIntoPlace() {
        String mainPath = task.file.getAbsolutePath();
        File mainFile = new File(mainPath);
        boolean moved;
        if (mainFile.exists()) {
            moved = replaceExisting(mainPath);
        } else {
            moved = new File(path).renameTo(task.file);
            if (moved) {
                writeSignature(mainPath, task.version);
            }
        }
        return moved;
    }

    private boolean replaceExisting(String mainPath) {
        File backup = new File(mainPath + ".tmp");
        boolean backedUp = task.file.renameTo(backup);
        if (backedUp) {
            boolean moved = new File(path).renameTo(task.file);
            if (moved) {
                backup.delete();
                writeSignature(mainPath, task.version);
                return true;
            }
        }
        return false;
    }

    private void writeSignature(String mainPath, int version) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mainPath + ".sig");
            String line = version + "\n";
            fos.write(line.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {}
            }
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {}
            }
            throw th;
        }
    }

    private void sendFinishedBroadcast(String name) {
        Intent intent = new Intent("com.jwan.launcher.action.FUD");
        intent.putExtra("ex_fn", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
