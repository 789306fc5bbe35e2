/*
 * Base POST request that sends its RequestParams as a form-encoded body and parses the JSON reply
 * through the given parser. The body is built once in the constructor from params.buildQuery.
 * getBodyContentType and getBody read it back when the queue sends the request, and the cache key
 * carries the timestamp.
 */
package com.pridevan.plus.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.CommonJsonRequest;
import com.android.volley.CommonRequest;
import com.android.volley.CommonResponse;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pridevan.fw.request.listener.ResponseListener;
import com.pridevan.plus.PlusContext;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * POST JSON request
 */
public class PostJsonRequest<T> extends CommonJsonRequest<T>  {

    /**
     * Field initializers run before the constructor body, so this is already set when prepareBody
     * passes it to buildQuery.
     */
    private Context appContext = PlusContext.getInstance().getApplication();

    private RequestParams params;
    private ByteArrayEntity body;
    private long timestamp;

    public PostJsonRequest(RequestParams params, String url, CommonRequest.IRequestParser<JSONObject, T> parser,
            ResponseListener<CommonResponse<T>> l, Object tag, long timestamp) {
        super(Method.POST, url, parser, l, tag);
        this.timestamp = timestamp;
        this.params = params;
        // 15 s initial timeout, one retry, backoff multiplier 0.5.
        setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 0.5f));
        // Must run after params is assigned; params must be non-null or buildQuery throws
        // NullPointerException.
        prepareBody();
    }

    private void prepareBody() {
        String query = params.buildQuery(appContext);
        body = new ByteArrayEntity(query.getBytes());
        body.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
    }

    @Override
    public String getBodyContentType() {
        return body.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] bodyBytes = null;
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            body.writeTo(ostream);
            bodyBytes = ostream.toByteArray();
            ostream.close();
        } catch (Exception e) {
        }
        // Null when writeTo throws, since the exception is caught and dropped.
        return bodyBytes;
    }

    @Override
    public String getCacheKey() {
        // Appending the timestamp gives each timestamp its own cache entry, e.g. key K with
        // timestamp 42 becomes K__42.
        return super.getCacheKey() + "__" + timestamp;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
