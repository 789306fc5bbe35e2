package com.lorritec.launcher.cloud.transfer;

import lib.base.common.util.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorritec.launcher.cloud.FileDownloader;
import com.lorritec.launcher.executor.BackgroundExecutor;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TransferBatch implements FileDownloader.DownloadListener, Callable {

    private static final ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    final LinkedList<FileDownloader.DownloadTask> entries;
    final Context context;

    public TransferBatch(Context ctx, LinkedList<FileDownloader.DownloadTask> entries) {
        context = ctx;
        this.entries = entries;
    }

    public Future<Integer> submit() {
        return executor.submit(this);
    }

    public Integer runBatch() throws Exception {
        Iterator<FileDownloader.DownloadTask> iterator = entries.iterator();
        int totalSize = 0;
        while (iterator.hasNext()) {
            FileDownloader.DownloadTask task = iterator.next();
            CloudFile cloudFile = (CloudFile) task.tag;
            if (cloudFile.inFilesDir) {
                totalSize += cloudFile.length;
            } else {
                // Files already present with the expected version are skipped
                int ver = FileUtils.readVersion(cloudFile.file.getAbsolutePath(), false);
                if (ver == cloudFile.version) {
                    if (cloudFile.content != null && cloudFile.file.length() != cloudFile.length) {
                        totalSize += cloudFile.length;
                    } else {
                        iterator.remove();
                    }
                } else {
                    totalSize += cloudFile.length;
                }
            }
        }
        Intent intent = new Intent("com.jwan.launcher.action.FUS");
        intent.putExtra("ex_up_size", totalSize);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {}
        FileDownloader.downloadAll(entries, this, 5000, 30000, false, true);
        return Integer.valueOf(0);
    }

    @Override
    public void onTaskDone(FileDownloader.DownloadTask task) {
        Object tag = task.tag;
        if (tag instanceof CloudFile) {
            if (task.size > 0) {
                CloudFile cloudFile = (CloudFile) tag;
                // Accept downloads whose size is within a small tolerance of the expected length
                if (Math.abs(cloudFile.length - task.size) < 32) {
                    BackgroundExecutor exec = BackgroundExecutor.getInstance();
                    exec.execute(new FileCommitter(context, task.path, cloudFile));
                    return;
                }
            }
            new File(task.path).delete();
        }
    }

    @Override
    public void onAllDone() {
        Intent intent = new Intent("com.jwan.launcher.action.FUF");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Object call() throws Exception {
        return runBatch();
    }

}
