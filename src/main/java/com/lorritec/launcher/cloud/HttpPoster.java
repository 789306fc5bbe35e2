/*
 * Posts a byte array as a form-encoded body and copies a 2xx response body into the caller's
 * stream. It returns true only when the status was 2xx, the body stream was present and the copy
 * finished; any exception yields false. The client is shut down after each call, and the caller
 * keeps ownership of out and closes it.
 */
package com.lorritec.launcher.cloud;

import java.io.InputStream;
import java.io.OutputStream;

import app.net.AppHttpClient;
import lib.base.common.util.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class HttpPoster {
    public boolean postBytes(String url, byte[] contents, OutputStream out) {
        boolean success = false;
        HttpEntity retEntity = null;
        AppHttpClient httpClient = new AppHttpClient();
        httpClient.setTimeouts(5000, 30000);
        HttpPost postData = new HttpPost(url);
        ByteArrayEntity entity = new ByteArrayEntity(contents);
        entity.setContentType("application/x-www-form-urlencoded");
        postData.setEntity(entity);
        try {
            HttpResponse resp = httpClient.execute(postData);
            StatusLine respStatus = resp.getStatusLine();
            if (respStatus != null) {
                int statusCode = respStatus.getStatusCode();
                if (statusCode >= 200 && statusCode < 300) {
                    retEntity = resp.getEntity();
                    InputStream ins = retEntity.getContent();
                    if (ins != null) {
                        FileUtils.copy(ins, out);
                        // Set before ins.close, so a failure while closing still reports success.
                        success = true;
                        
                        ins.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Shutdown runs before the entity is consumed, and any failure while consuming is
            // ignored.
            httpClient.shutdown();

            // Consume all
            if (retEntity != null) {
                try {
                    retEntity.consumeContent();
                } catch (Exception e) {

                }
            }
        }
        return success;
    }
}
