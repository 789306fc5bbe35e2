/*
 * Receives a request's start and its response with status, message and data.
 */
package com.pridevan.fw.request.listener;

public interface ResponseListener<T> {
	void onStart();
	
	void onResponse(int status, String message, T data);
}
