/*
 * Batches UpdateProtocol items into one binary POST and feeds the server's reply back to each
 * item. submit queues the task on a single shared thread, so uploads run one at a time. upload
 * first drops blocked items and prepends the scheduled or device sync items, then builds the body,
 * posts it and parses the reply. After a request attempt, connection figures are saved to
 * preferences and a local broadcast carries the result code and the caller's tag, even when the
 * request throws. Add items before submit, because the item list is read on the worker thread.
 */
package com.lorritec.launcher.cloud;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.net.AppHttpClient;
import com.lorritec.launcher.prefs.DefaultPrefs;
import app.lib.io.CountingInputStream;
import app.lib.io.DecodingInputStream;
import app.lib.io.EncodingOutputStream;
import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;
import com.lorritec.launcher.cloud.model.CloudUpdateHandler;
import com.lorritec.launcher.cloud.model.ClientInfoPacket;
import com.lorritec.launcher.cloud.model.DeviceInfoSync;
import com.lorritec.launcher.cloud.model.StatPrefsSync;
import com.lorritec.launcher.cloud.model.UpdateProtocol;
import com.lorritec.launcher.cloud.transfer.CloudScheduler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class CloudUploadTask implements Callable<Integer> {
    /**
     * One thread serves every instance, so tasks run strictly in submit order and never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The same value is written as the second body byte, given to the encoding stream and given to
     * the decoding stream, so the request and the reply use one key.
     */
    final byte key = (byte) 0;
    private final LinkedList<UpdateProtocol> items = new LinkedList<UpdateProtocol>();
    private final Context context;
    private final String url;
    private final boolean forceSend;
    private final boolean urgent;
    /**
     * Echoed in the result broadcast and passed to CloudUpdateHandler, so listeners can tell which
     * caller a result belongs to.
     */
    private final int tag;

    public CloudUploadTask(Context ctx, String targetUrl, boolean forceSend, boolean urgent, int tag) {
        this.context = ctx;
        this.url = targetUrl;
        this.forceSend = forceSend;
        this.urgent = urgent;
        this.tag = tag;
    }

    public void addItem(UpdateProtocol item) {
        items.add(item);
    }

    public Future<Integer> submit() {
        return executor.submit(this);
    }

    @Override
    public Integer call() throws Exception {
        return upload();
    }

    /**
     * Returns 0 without any network activity when no items remain. Otherwise result starts at -99,
     * so an exception thrown before a code is assigned reports -99. The other codes are 1 for
     * success, -1 for a bad reply header, -2 for a non-zero reply status and -3 for a non-2xx HTTP
     * status.
     */
    public Integer upload() throws Exception {
        int result = 0;
        if (prepareItems() > 0) {
            HttpEntity retEntity = null;
            AppHttpClient httpClient = new AppHttpClient();
            result = -99;
            int throughputKB = -1;
            httpClient.setTimeouts(5000, 30000);
            HttpPost postData = new HttpPost(url);
            postData.setEntity(buildBody());
            httpClient.setNoCacheHeaders(postData);
            postData.setHeader("Content-Type", "application/octet-stream");
            postData.setHeader("Connection", "Close");
            try {
                HttpResponse resp = httpClient.execute(postData);
                StatusLine respStatus = resp.getStatusLine();
                if (respStatus != null) {
                    int statusCode = respStatus.getStatusCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        retEntity = resp.getEntity();
                        InputStream ins = retEntity.getContent();
                        CountingInputStream counter = new CountingInputStream(ins);
                        // The counter sits beneath the gzip layer, so getCount reports bytes
                        // received on the wire, not decompressed bytes.
                        if (FileDownloader.isGzip(resp)) {
                            ins = new GZIPInputStream(counter);
                        } else {
                            ins = counter;
                        }
                        long tagTime = System.currentTimeMillis();
                        result = readResponse(ins);
                        long exTime = System.currentTimeMillis() - tagTime;
                        // Clamping to 1 ms avoids dividing by zero when parsing finishes within
                        // the same millisecond. The timed span covers readResponse, including each
                        // item's onReceive.
                        exTime = exTime == 0 ? 1 : exTime;
                        long size = counter.getCount();
                        long len = retEntity.getContentLength();
                        // When the server sends no Content-Length, which is reported as -1, the
                        // counted wire bytes are used instead.
                        len = len < 0 ? size : len;
                        if (len > 0) {
                            // Example: 204800 bytes read in 400 ms gives 204800 / 0.4 = 512000
                            // bytes per second, and shifting right by 10 gives 500 KB/s.
                            throughputKB = ((int)(len / (exTime / 1000.0))) >> 10;
                        } else {
                            throughputKB = 0;
                        }
                        ins.close();
                        retEntity.consumeContent();
                    } else {
                        // -3 marks an HTTP status outside 200 to 299, and a throughput of -1 means
                        // nothing was measured.
                        result = -3;
                        throughputKB = -1;
                    }
                } else {
                    result = -99;
                    throughputKB = -1;
                }
            } catch (Exception e) {
                // The failure is reported below with the current result code
            } finally {
                // Runs in finally, so the host address, connect and response times and throughput
                // are stored for every attempt that had items to send, including ones that threw.
                DefaultPrefs.putString(context, "l_c_ip", httpClient.getRemoteHostAddress());
                DefaultPrefs.putLong(context, "l_c_tm", httpClient.getConnectMillis());
                DefaultPrefs.putLong(context, "l_r_tm", httpClient.getResponseMillis());
                DefaultPrefs.putInt(context, "l_tf_r", throughputKB);

                // Listeners receive err_code and tag. err_code is 1 on success or a negative code
                // on failure.
                Intent it = new Intent("com.jwan.launcher.action.SVRF");
                it.putExtra("err_code", result);
                it.putExtra("tag", tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(it);

                httpClient.shutdown();
            }
        }

        return result;
    }

    /**
     * Drops blocked items and prepends the sync items that are due.
     * 
     * @return the number of items to send.
     */
    private int prepareItems() {
        // Filter blocked item
        for (Iterator<UpdateProtocol> itor = items.iterator(); itor.hasNext();) {
            UpdateProtocol item = itor.next();
            if (item.isBlocked()) {
                itor.remove();
            }
        }

        // Add the scheduled sync items when due
        if (urgent || CloudScheduler.isUpdateDue(context)) {
            // Each addFirst puts its item at the head, so the final order is DeviceInfoSync when
            // added, then CloudUpdateHandler, then StatPrefsSync, then the caller's items. These
            // prepended items are added after the blocked filter ran, so they are never filtered.
            items.addFirst(new StatPrefsSync(context));
            items.addFirst(new CloudUpdateHandler(context, urgent, tag));
        }

        // Device info goes out when forced or when no cloud id is stored yet.
        if (forceSend || CloudConfig.isCloudIdEmpty(context)) {
            items.addFirst(new DeviceInfoSync(context, forceSend));
        }

        return items.size();
    }

    /**
     * The body starts with two plain bytes written straight to byteOs. All later data passes
     * through a raw deflate stream, which has no zlib header because nowrap is true and stores
     * blocks uncompressed at NO_COMPRESSION. That output then goes through the key encoding. The
     * client info packet is followed by a one-byte item count and each item in list order.
     */
    private HttpEntity buildBody() {
        // Write all items into a deflate-framed byte array
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        EncodingOutputStream eos = new EncodingOutputStream(byteOs, key);
        DeflaterOutputStream defos = new DeflaterOutputStream(eos, new Deflater(
                Deflater.NO_COMPRESSION, true));
        try {
            // These two bytes bypass the deflate and encoding layers and come before any item
            // data. Format byte 0x01 matches the header value readResponse expects back.
            byteOs.write(0x01);
            byteOs.write(key);

            ClientInfoPacket cip = new ClientInfoPacket(context);
            cip.writeTo(defos);

            int itemCount = items.size();

            PacketWriter bufw = new PacketWriter(defos);
            // The count is cast to one byte, so only counts up to 255 are carried as they are, and
            // a larger count wraps.
            bufw.writeByte((byte)itemCount);

            for (UpdateProtocol item : items) {
                item.writeTo(defos);
            }
        } catch (Exception e) {
        }
        try {
            // finish flushes the deflate stream's remaining output. Without it, the buffered tail
            // would be missing from byteOs.
            defos.finish();
            defos.flush();
            defos.close();
        } catch (IOException e) {
        }

        byte[] byteArray = byteOs.toByteArray();

        return new ByteArrayEntity(byteArray);
    }

    /**
     * Expects one plain byte equal to 1, then decoded packet data: an int status where 0 means
     * success, a header, and then one int type per item in send order.
     */
    private int readResponse(InputStream in) throws IOException {
        int result = 1;
        // An empty stream returns -1 here, which fails the check and yields result -1.
        int header = in.read();
        if (header == 1) {
            DecodingInputStream dis = new DecodingInputStream(in, key);
            PacketReader reader = new PacketReader(dis);
            int restag = reader.readInt();
            if (restag == 0) {
                reader.readHeader();

                for (UpdateProtocol item : items) {
                    // A type is read for every item even when it does not match, so the reply must
                    // list the types in the same order and number as the items were sent. An item
                    // whose type differs is skipped without onReceive.
                    int type = reader.readInt();
                    if (item.getType() == type) {
                        item.onReceive(reader);
                    }
                }
            } else {
                result = -2;
            }
        } else {
            // Unexpected response header
            result = -1;
        }
        return result;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
