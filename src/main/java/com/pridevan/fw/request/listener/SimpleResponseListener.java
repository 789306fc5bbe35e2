/*
 * Empty implementation of both callbacks, so subclasses override only the ones they need.
 */
package com.pridevan.fw.request.listener;

public class SimpleResponseListener<T> implements ResponseListener<T> {
	
	@Override
	public void onResponse(int status, String message, T data) {
	}

	@Override
	public void onStart() {
	}
}
