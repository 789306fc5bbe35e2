/*
 * Adapts a JSON request so that a caller-supplied parser's result is wrapped in a CommonResponse
 * carrying a status code, and every outcome reaches one ResponseListener callback. The
 * four-argument constructor wraps the caller's listener so it receives the unwrapped payload and
 * forwards onStart. The five-argument constructor sends Volley success to that listener with the
 * response's code and message, and sends any network error as code 2. CommonJsonRequestParser
 * calls the delegate parser and normalises every failure to code 2.
 */
package com.android.volley;

import com.pridevan.fw.request.listener.ResponseListener;

import org.json.JSONObject;

public class CommonJsonRequest<T> extends JsonRequest<CommonResponse<T>>{

    protected static final boolean DEBUG = false;
    protected static final String  TAG   = CommonJsonRequest.class.getSimpleName();

    public CommonJsonRequest(final int method,
                             final String url,
                             final CommonRequest.IRequestParser<JSONObject, T> parser,
                             final ResponseListener<T> dataAdapter){
        // Chains with a null tag; the wrapper unwraps the CommonResponse, so the null data sent on
        // network error reaches the caller as a null payload.
        this(method, url, parser, new ResponseListener<CommonResponse<T>>(){

            @Override
            public void onStart() {
                dataAdapter.onStart();
            }

            @Override
            public void onResponse(int code, String msg, CommonResponse<T> data) {
                T t = (data == null) ? null : data.response;
                dataAdapter.onResponse(code, msg, t);
            }
            
        }, null);
    }
    
    public CommonJsonRequest(final int method,
                             final String url,
                             final CommonRequest.IRequestParser<JSONObject, T> parser,
                             final ResponseListener<CommonResponse<T>> dataAdapter,final Object tag){
        super(method, url, new CommonJsonRequestParser<T>(url, parser), new Response.Listener<CommonResponse<T>>(){

            @Override
            public void onResponse(CommonResponse<T> response) {
                dataAdapter.onResponse(response.code, response.message, response);
            }
        }, new Response.ErrorListener(){

            // Every VolleyError, whatever its kind, becomes code 2 with null message and data, the
            // same code the parser uses for parse failures.
            @Override
            public void onErrorResponse(VolleyError e) {
                
                //网络失败统一code为 2
                dataAdapter.onResponse(2, null, null);
            }

        });
        // Sets the tag after the super call, so requests built with a tag can later be picked out
        // by it, for example when cancelling.
        setTag(tag);
    }
    
    /**
     * 内部类，解析返回结果（Json),如果失败，统一接口返回code ：2
     *  
     * @param <T> 正确数据类型
     */
    static class CommonJsonRequestParser<T> implements CommonRequest.IRequestParser<JSONObject, CommonResponse<T>>{
        
        private final CommonRequest.IRequestParser<JSONObject, T>parser;
        private final String url;

        public CommonJsonRequestParser(String url,CommonRequest.IRequestParser<JSONObject, T> parser){
            this.parser = parser;
            this.url = url;
        }
        
        @Override
        public CommonResponse<T> parseResponse(JSONObject object) throws Exception {  
            CommonResponse<T> response = new CommonResponse<T>();
            // A missing "code" field counts as 0; only codes 0 and 1 run the delegate parser.
            response.code = object.optInt("code",0);
            
            
            if ( response.code == 0 || response.code == 1 ) {
                try {
                    response.response = parser.parseResponse(object);
                } catch (Exception e) {
                	
                    // The exception is swallowed here, so a parse failure reaches the listener as
                    // code 2 rather than as a Volley ParseError.
                    response.code = 2;
                    
                }
            }
            
            //如果response为空，需重新定义code为 2
            if (response.response == null) {
                response.code = 2;
            }
            // The null check above runs after the branch, so any other code (response never set)
            // also ends as 2, e.g. code 5 gives 2, and code 1 with a parser returning null gives
            // 2; the returned code is therefore only 0, 1 or 2.
            return response;
        }
    }
}
