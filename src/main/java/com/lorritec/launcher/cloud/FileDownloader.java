/*
 * Downloads queued URLs one after another into local files with one shared HTTP client, and
 * resolves cached URLs to local paths. downloadAll drains the queue, streams each 2xx response
 * into the task's file, unzipping gzip bodies, and calls the listener once per task and once at
 * the end. Network figures from one successful download can be appended to the next request's URL.
 * resolveLocalPaths checks the cache database and queues missing files on a DownloadJob, which
 * saves finished files back to the database.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.net.AppHttpClient;
import lib.base.common.util.HashUtils;
import lib.base.common.util.FileUtils;
import lib.base.common.util.HexUtils;
import app.lib.io.CountingInputStream;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.stats.StatsReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class FileDownloader {

    public static class DownloadTask {
        /**
         * Bytes written to the file. It stays 0 on failure and is reset to 0 when the body arrived
         * more than 1 KB short of Content-Length.
         */
        public long size = 0;

        public final String url;
        public final String path;
        public final Object tag;

        public DownloadTask(String url, String path, Object tag) {
            this.url = url;
            this.path = path;
            this.tag = tag;
        }
    }

    /**
     * onTaskDone is called once for each task, whether or not it succeeded, and onAllDone once
     * after the queue is empty.
     */
    public interface DownloadListener {

        public void onTaskDone(DownloadTask task);

        public void onAllDone();

    }

    public static void downloadAll(LinkedList<DownloadTask> queue, DownloadListener listener,
            int connectTimeout, int readTimeout, boolean force, boolean useStats) {
        AppHttpClient httpClient = new AppHttpClient();
        httpClient.setTimeouts(connectTimeout, readTimeout);
        // With force, the https scheme's socket factory switches to browser-compatible hostname
        // verification. Any failure to reach that factory is ignored.
        if (force) {
            try {
                SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
                SSLSocketFactory ssf = (SSLSocketFactory) registry.getScheme("https").getSocketFactory();
                ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } catch (Exception e) {
            }
        }

        DownloadTask task = null;
        // These four carry figures from the last 2xx download into the next URL. They start unset,
        // so the first request carries none, because appendStats adds nothing while ip is empty.
        int throughputKB = -1;
        String ip = null;
        int connMillis = -1;
        int readMillis = -1;
        while ((task = queue.poll()) != null) {
            boolean skipStats = false;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(task.path);
            } catch (Exception e1) {

            }
            // If the file cannot be created, no request is made, but the listener is still told,
            // with size 0.
            if (fos != null) {
                HttpGet getData = null;
                if (useStats) {
                    getData = new HttpGet(appendStats(task.url, ip, connMillis, readMillis, throughputKB));
                } else {
                    getData = new HttpGet(task.url);
                }
                httpClient.setNoCacheHeaders(getData);
                try {
                    long startTm = System.currentTimeMillis();
                    HttpResponse resp = httpClient.execute(getData);
                    StatusLine respStatus = resp.getStatusLine();
                    if (respStatus != null) {
                        int statusCode = respStatus.getStatusCode();
                        if (statusCode >= 200 && statusCode < 300) {
                            HttpEntity retEntity = resp.getEntity();
                            // Counting beneath the gzip layer measures wire bytes, which are what
                            // Content-Length describes, for the shortfall check below.
                            CountingInputStream counter = new CountingInputStream(retEntity.getContent());
                            InputStream ins;
                            if (isGzip(resp)) {
                                ins = new GZIPInputStream(counter);
                            } else {
                                ins = counter;
                            }
                            long tagTime = System.currentTimeMillis();
                            task.size = FileUtils.copy(ins, fos);
                            long exTime = System.currentTimeMillis() - tagTime;
                            exTime = exTime == 0 ? 1 : exTime;

                            ins.close();
                            long duration = System.currentTimeMillis() - startTm;
                            // The duration runs from just before execute through the copy. Only a
                            // 2xx download finishing within 5000 ms sets the flag.
                            if (duration <= 5000) {
                                skipStats = true;
                            }
                            // Calculate transfer rate
                            long len = retEntity.getContentLength();
                            if (len > 0) {
                                throughputKB = ((int)(len / (exTime / 1000.0))) >> 10;
                                // Example: a Content-Length of 10000 with 8500 bytes counted is
                                // 1500 short, which is over 1024, so size becomes 0 and
                                // DownloadJob will not cache the file. A shortfall of 1024 or less
                                // is accepted.
                                if (len - counter.getCount() > 1024) {
                                    task.size = 0;
                                }
                            } else {
                                throughputKB = 0;
                            }
                            // Network live data
                            ip = httpClient.getRemoteHostAddress();
                            connMillis = (int)httpClient.getConnectMillis();
                            readMillis = (int)httpClient.getResponseMillis();
                        }
                    }
                } catch (Exception e) {
                    // Aborting the request releases its connection so the shared client can go on
                    // to the next task.
                    getData.abort();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (Exception e) {
                        // We can ignore this
                    }
                }
                listener.onTaskDone(task);
                if (!skipStats) {
                	// Report downloads that failed or took longer than 5 seconds
                	StatsReporter.reportEvent(LauncherApplication.appContext, 1141);
                }
            } else {
                listener.onTaskDone(task);
            }
        }
        httpClient.shutdown();
        listener.onAllDone();
    }

    /**
     * Checks only the last Content-Encoding header, matching gzip without regard to case. Any
     * other encoding is read unchanged.
     */
    public static boolean isGzip(HttpResponse resp) {
        boolean gzip = false;
        Header cntEncoding = resp.getLastHeader("Content-Encoding");
        if (cntEncoding != null && "gzip".equalsIgnoreCase(cntEncoding.getValue())) {
            gzip = true;
        }
        return gzip;
    }

    /**
     * The result matches urls by index: each slot holds the cached path if that file still exists,
     * or null. A null slot queues a download named after the MD5 hex of the URL, which runs in the
     * background after this returns, so the caller sees null this time. If the database does not
     * open, the list is empty and nothing is downloaded.
     */
    public static List<String> resolveLocalPaths(Context context, List<String> urls, long recent) {
        List<String> results = new ArrayList<String>();
        // Resolve local path
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        if (db.open()) {
            DownloadJob job = new DownloadJob(context, false, true);
            for (String u : urls) {
                String localPath = db.lookupPath(u);
                // A record whose file has been removed counts as missing and is downloaded again.
                if (localPath != null && !new File(localPath).exists()) {
                    localPath = null;
                }
                results.add(localPath);
                if (localPath == null) {
                    // Enqueue for downloading
                    File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // When the app-specific external downloads directory is unavailable, a
                    // package-named path is resolved through FileUtils.getExternalDir and created.
                    if (dir == null) {
                        String path = context.getPackageName() + '/' + Environment.DIRECTORY_DOWNLOADS;
                        dir = FileUtils.getExternalDir(context, path);
                        if (dir != null) {
                            dir.mkdirs();
                        }
                    }
                    if (dir != null) {
                        File file = new File(dir,
                                HexUtils.toHex(HashUtils.digest("MD5", u.getBytes())));
                        job.enqueue(u, file.getAbsolutePath(), 0);
                    }
                }
            }

            // Expiry runs after the lookups, so the paths returned in this call were resolved
            // before any pruning.
            db.deleteExpired(recent);
            db.close();
            // enqueue may drop URLs already in flight in another job, so the queue can be empty
            // even when slots are null.
            if (!job.isQueueEmpty()) {
                job.start();
            }
        }

        return results;
    }

    /**
     * Example: with ip set, conn 50, read 120 and flow 300, a URL that has a query gains
     * "&ip=…&ct=50&rt=120&tr=300", and one without a query gains the same after "?". Without an ip
     * the URL is returned unchanged.
     */
    private static String appendStats(String url, String ip, int conn, int read, int flow) {
        String newUrl = url;
        if (!TextUtils.isEmpty(ip)) {
            StringBuilder sb = new StringBuilder(url);
            // A '?' at index 0 is not treated as the start of a query, because the test is
            // strictly greater than 0.
            if (url.lastIndexOf('?') > 0) {
                sb.append('&');
            } else {
                sb.append('?');
            }
            sb.append(String.format("ip=%1$s&ct=%2$d&rt=%3$d&tr=%4$d", ip, conn, read, flow));
            newUrl = sb.toString();
        }
        return newUrl;
    }

}
