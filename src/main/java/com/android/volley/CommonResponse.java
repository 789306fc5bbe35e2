package com.android.volley;

/**
 * The normalised answer of a {@link CommonJsonRequest}: the server's code and message and the
 * parsed data.
 */
public class CommonResponse<T> {

    public int code;
    public String message;
    public T response;

    public CommonResponse() {
    }

    public CommonResponse(T response) {
        this.response = response;
    }
}
