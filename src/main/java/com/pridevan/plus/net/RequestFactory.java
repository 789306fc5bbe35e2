/*
 * Maps a list type and request parameters to a ready HomeListRequest, taking the endpoint from the
 * type and the host from params.serHot.
 */
package com.pridevan.plus.net;

import com.android.volley.CommonResponse;
import com.pridevan.fw.request.listener.ResponseListener;
import com.pridevan.plus.cache.PresentationCacheManager;
import com.pridevan.plus.cache.PresentationData;

/**
 * Creates request objects.
 * 
 */
public class RequestFactory {

    public final static String buildUrl(int type, String serHot) {
        String urlFormat = null;
        // Type 1 selects getTops; every other value, including 0 or negatives, falls to
        // getRecommends, so urlFormat is never null here.
        switch (type) {
            case 1:
                urlFormat = "http://%s/api/getTops";
                break;
            default:
                urlFormat = "http://%s/api/getRecommends";
                break;
        }
        return urlFormat != null ? String.format(urlFormat, serHot) : urlFormat;
    }

    /**
     * Creates a POST request for the given list type.
     *
     */
    public static PostJsonRequest<?> createRequest(PresentationCacheManager cacheManager, 
            int type, RequestParams params, ResponseListener<CommonResponse<PresentationData>> listener,
            long timestamp) {
        // params must be non-null, since its serHot field is read before the request is built.
        String url = buildUrl(type, params.serHot);
        return new HomeListRequest(cacheManager, url, listener, timestamp, params);
    }

}
