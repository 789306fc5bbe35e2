package com.android.volley;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageRequest;

/**
 * 
 * 此类扩展于Volley原始的{@link BasicNetwork}类，主要功能：
 * <ul>
 * <li>对 {@link AbstractRequest} 记录请求开始时间与请求生命时间</li>
 * <li>对以 {@link #URL_HEADER_PACKAGE_IMAGE} 开头的 {@link ImageRequest} 直接返回空响应，不进行网络请求</li>
 * </ul>
 *
 */
public class EnhancedNetwork extends BasicNetwork {

    /*注：　包名构造的图像URL前缀*/
    public static final String URL_HEADER_PACKAGE_IMAGE = "Package://";

    public EnhancedNetwork(HttpStack httpStack, ByteArrayPool pool) {
        super(httpStack, pool);
    }

    public EnhancedNetwork(HttpStack httpStack) {
        super(httpStack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {

        AbstractRequest<?> request_abs;
        if (request instanceof AbstractRequest<?>) {
            request_abs = (AbstractRequest<?>) request;
        } else {
            request_abs = null;
        }

        //设置请求开始时间戳
        if (request_abs != null) {
            request_abs.setStartTime(System.currentTimeMillis());
        }

        NetworkResponse response ;
        
        if (request instanceof ImageRequest) {
        	response = performImageRequest((ImageRequest)request);
        } else {
        	response = super.performRequest(request);
        }
        
      //设置请求生命时间
        if (request_abs != null) {
            // Reached only when the call above returns; if it throws a VolleyError, the lifetime
            // keeps its previous value (0 for a fresh request). Example: start 1000, end 1350
            // gives 350 ms.
            request_abs.setRequestLifeTime(System.currentTimeMillis() - request_abs.getStartTime());
        }

        return response;
    }
    
    private NetworkResponse performImageRequest(ImageRequest request) throws VolleyError {
        String url = request.getUrl();
        NetworkResponse response;

        // 包名构造的图像
        if (url.startsWith(URL_HEADER_PACKAGE_IMAGE)) {
            // The response has null data, so whatever parses it must cope with a null body.
            response = new NetworkResponse(null);
        } else {// 普通URL，直接请求
            response = super.performRequest(request);
        }
        return response;
    }
}
