/*
 * Collects download tasks and runs them on a shared two-thread pool through FileDownloader,
 * announcing each finished file and the end of the batch by local broadcast. A static map of URLs
 * in flight across all jobs stops the same URL from being queued twice until its task completes.
 * When cacheResult is set, non-empty downloads are recorded in the cache database so later lookups
 * find the local file.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorritec.launcher.cloud.FileDownloader.DownloadListener;
import com.lorritec.launcher.cloud.FileDownloader.DownloadTask;
import com.lorritec.launcher.cloud.model.CloudCacheDb;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadJob implements DownloadListener, Callable<Integer> {

    /**
     * Shared by every instance. Only the presence of a key matters; the stored value is never
     * read.
     */
    private static final ConcurrentHashMap<String, Integer> pending = new ConcurrentHashMap<String, Integer>();
    /**
     * At most two jobs download at once, and each job fetches its own queue one file at a time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    final LinkedList<DownloadTask> queue = new LinkedList<DownloadTask>();
    final Context context;
    final boolean reportStats;
    final boolean cacheResult;

    public DownloadJob(Context context, boolean reportStats, boolean cacheResult) {
        this.context = context;
        this.reportStats = reportStats;
        this.cacheResult = cacheResult;
    }

    public void enqueue(String url, String path, int tag) {
        // put returns the previous value, so only the first enqueue of a URL adds a task. Later
        // calls, even from other jobs, are dropped until onTaskDone removes the URL.
        if (pending.put(url, 1) == null) {
            queue.add(new DownloadTask(url, path, tag));
        }
    }

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public Future<Integer> start() {
        return executor.submit(this);
    }

    @Override
    public Integer call() throws Exception {
        return runDownloads();
    }

    public Integer runDownloads() throws Exception {
        // Uses a 5 s connect and 30 s read timeout with force on. downloadAll polls the queue
        // empty, so a second start would find no tasks.
        FileDownloader.downloadAll(queue, this, 5000, 30000, true, reportStats);
        return 0;
    }

    @Override
    public void onTaskDone(DownloadTask task) {
        String url = task.url;
        // Removed before broadcasting, on failure as well, so the URL can be enqueued again.
        pending.remove(url);
        Intent it = new Intent("org.interlaken.action.FILE_DOWNLOAD_TASK");
        it.putExtra("url", url);
        it.putExtra("file", task.path);
        it.putExtra("tag", (Integer)task.tag);
        // size is 0 when the file could not be opened, the request failed or the body came up
        // short, and it is cast to int for the extra.
        it.putExtra("size", (int)task.size);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);

        // Only files with bytes written are recorded, so failed or truncated downloads never
        // become cache hits.
        if (task.size > 0 && cacheResult) {
            CloudCacheDb db = CloudCacheDb.getInstance(context);
            if (db.open()) {
                db.saveFileRecord(url, task.path);
                db.close();
            }
        }
    }

    @Override
    public void onAllDone() {
        // The end-of-batch broadcast uses the same action with no extras, so receivers can tell it
        // apart by the missing url.
        Intent it = new Intent("org.interlaken.action.FILE_DOWNLOAD_TASK");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

}
