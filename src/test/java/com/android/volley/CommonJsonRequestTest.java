package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.pridevan.fw.request.listener.ResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonJsonRequestTest {

    private final Object[] delivered = new Object[3];

    private CommonJsonRequest<String> request(Object tag) {
        return new CommonJsonRequest<String>(Request.Method.GET, "http://127.0.0.1/api/x",
                new CommonRequest.IRequestParser<JSONObject, String>() {
                    @Override
                    public String parseResponse(JSONObject object) {
                        return object.optString("name", null);
                    }
                }, new ResponseListener<CommonResponse<String>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(int code, String msg, CommonResponse<String> data) {
                        delivered[0] = code;
                        delivered[1] = msg;
                        delivered[2] = data;
                    }
                }, tag);
    }

    private CommonResponse<?> answer(String body) {
        CommonJsonRequest<String> request = request(null);
        Response<CommonResponse<String>> response =
                request.parseNetworkResponse(new NetworkResponse(body.getBytes()));
        request.deliverResponse(response.result);
        return (CommonResponse<?>) delivered[2];
    }

    @Test
    public void answerIsParsedIntoCommonResponse() {
        CommonResponse<?> data = answer("{\"code\":1,\"name\":\"clock\"}");
        assertEquals(1, delivered[0]);
        assertEquals("clock", data.response);
    }

    @Test
    public void unknownCodeOrMissingDataBecomesCodeTwo() {
        assertEquals(2, answer("{\"code\":5,\"name\":\"clock\"}").code);
        assertNull(answer("{\"code\":5,\"name\":\"clock\"}").response);
        assertEquals(2, answer("{\"code\":0}").code);
    }

    @Test
    public void requestsAreCancelledByTheirTag() {
        Object tag = new Object();
        CommonJsonRequest<String> request = request(tag);
        RequestQueue queue = new EnhancedRequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.add(request);
        queue.cancelAll(tag);
        assertTrue(request.isCanceled());
    }

    @Test
    public void networkErrorIsCodeTwoWithoutData() {
        request(null).deliverError(new VolleyError());
        assertEquals(2, delivered[0]);
        assertNull(delivered[2]);
    }
}
