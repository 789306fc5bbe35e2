package com.android.volley;

/**
 * 此类对原生的RequestQueue进行了扩展
 *
 */
public class EnhancedRequestQueue extends RequestQueue {

	private static final  String TAG = "RequestQueue";

	/**
	 * Creates the worker pool. Processing will not begin until {@link #start()} is called.
	 *
	 * @param cache A Cache to use for persisting responses to disk
	 * @param network A Network interface for performing HTTP requests
	 * @param threadPoolSize Number of network dispatcher threads to create
	 * @param delivery A ResponseDelivery interface for posting responses and errors
	 */
	public EnhancedRequestQueue(Cache cache, Network network, int threadPoolSize,
			ResponseDelivery delivery) {
		super(cache, network, threadPoolSize, delivery);
	}

	/**
	 * Creates the worker pool. Processing will not begin until {@link #start()} is called.
	 *
	 * @param cache A Cache to use for persisting responses to disk
	 * @param network A Network interface for performing HTTP requests
	 * @param threadPoolSize Number of network dispatcher threads to create
	 */
	public EnhancedRequestQueue(Cache cache, Network network, int threadPoolSize) {
		super(cache, network, threadPoolSize);
	}

	/**
	 * Creates the worker pool. Processing will not begin until {@link #start()} is called.
	 *
	 * @param cache A Cache to use for persisting responses to disk
	 * @param network A Network interface for performing HTTP requests
	 */
	public EnhancedRequestQueue(Cache cache, Network network) {
		super(cache, network);
	}

	/**
	 * 向当前运行队列添加一项请求。
	 *
	 * @param request 添加到此队列中的请求
	 * @return 添加的请求
	 */
	@Override
	public <T>  Request<T> add(Request<T> request) {
		// Delegates unchanged. RequestQueue.add returns the same request it was given.
		Request<T> newRequest = super.add(request);
		return newRequest;
	}

	/**
	 * 取消此队列中所有相关Tag的请求
	 *
	 * @param tag 标印一组请求的唯一标识
	 * @throws IllegalArgumentException 如果Tag为空，将抛出该异常
	 */
	@Override
	public void cancelAll(final Object tag) {
		// RequestQueue.cancelAll rejects a null tag with IllegalArgumentException. Requests are
		// matched by tag identity, and every queued or in-flight match is marked canceled, so none
		// of them gets a delivery.
		super.cancelAll(tag);
	}

	/**
	 * 取消此队列中所有符合给定过滤器的请求
	 * @param filter 用于筛选需要取消的请求的过滤器
	 */
	@Override
	public void cancelAll(RequestFilter filter) {
		// The filter is applied to every request the queue currently tracks. Each one it accepts
		// is canceled.
		super.cancelAll(filter);
	}
}
