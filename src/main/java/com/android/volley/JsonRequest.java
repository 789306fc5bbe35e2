package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * A {@link CommonRequest} whose body is read as a JSON object, in the charset its headers name,
 * before the parser sees it.
 */
public class JsonRequest<T> extends CommonRequest<T> {

    public JsonRequest(int method, String url, final IRequestParser<JSONObject, T> parser,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, new IRequestParser<NetworkResponse, T>() {

            @Override
            public T parseResponse(NetworkResponse response) throws Exception {
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                return parser.parseResponse(new JSONObject(new String(response.data, Charset.forName(charset))));
            }
        }, listener, errorListener);
    }
}
