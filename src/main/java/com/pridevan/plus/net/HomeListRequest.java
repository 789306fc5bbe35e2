/*
 * Posts a home list request and turns the JSON reply into a PresentationData. The anonymous parser
 * uses ItemListParser to split the reply into the "List" items and the "banner" items, and marks
 * list items as installed through the cache manager. It stores banners in updatedApps and list
 * items in cachedApps. Sending, the body and caching are all inherited from PostJsonRequest.
 */
package com.pridevan.plus.net;

import com.android.volley.CommonRequest;
import com.android.volley.CommonResponse;
import com.pridevan.fw.request.listener.ResponseListener;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.cache.PresentationCacheManager;
import com.pridevan.plus.cache.PresentationData;

import java.util.ArrayList;

import org.json.JSONObject;

class HomeListRequest extends PostJsonRequest<PresentationData> {

    public HomeListRequest(final PresentationCacheManager cacheManager,
            String url,
            ResponseListener<CommonResponse<PresentationData>> listener, 
            long timestamp,
            RequestParams params) {
        super(params, url, new CommonRequest.IRequestParser() {
            @Override
            public Object parseResponse(Object v) throws Exception {
                // The cast assumes the framework hands the parser a JSONObject; any other type
                // throws ClassCastException out of parseResponse.
                JSONObject jobj = (JSONObject)v;
                return parseResponseBody(jobj);
            }

            public PresentationData parseResponseBody(JSONObject jobj)
                    throws Exception {
                PresentationData data = new PresentationData();
                ArrayList<AppInfo2> appList = ItemListParser.parseList(jobj);
                ArrayList<AppInfo2> topList = ItemListParser.parseBanners(jobj);
                int appCount = appList.size();
                AppInfo2 v;
                for (int i = 0; i < appCount; i++) {
                    v = appList.get(i);
                    // Only list items get the installed flag; banner items stay as parsed, and a
                    // null cache manager skips the check.
                    if (cacheManager != null) {
                        v.setInstalled(cacheManager.isPackageInstalled(v.getPackageName()));
                    }
                }
                data.updatedApps = topList;
                data.cachedApps = appList;
                return data;
            }

        }, listener, null, timestamp);
    }
}
