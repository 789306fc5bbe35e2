package com.android.volley;

/**
 * 
 * 此类扩展自VOLLEY原始的{@link Request}类，主要用于添加一些功能性属性，以供调试和数据分析使用。
 * 这些属性通常存放一些请求运行期间产生的运行时数据。
 * 
 * 已添加的功能包括：
 * <ul>
 * <li><b>{@link #startTime}</b>
 * <p/>
 * 记录当前请求实际开始的时间戳，此时间戳用于计算生命时间 {@linkplain #requestLifeTime}。
 * 此时间戳由 {@link EnhancedNetwork#performRequest(Request)} 进行设置。
 * <li><b>{@link #requestLifeTime}</b>
 * <p/>
 * 当前请求实际发生的时间长度，对应于 {@link EnhancedNetwork#performRequest(Request)}
 * 执行网络请求所花费的总时间。
 * <li><b>获取当前请求运行期间实时数据的接口</b>
 * <ul>
 * <li>{@link #getStartTime()}</li>
 * <li>{@link #getRequestLifeTime()}</li>
 * </ul>
 * </ul>
 * 
 * @param <T> 请求解析后的数据类型
 */
public abstract class AbstractRequest<T> extends Request<T> {

	/**
	 * Only forwards to Request. startTime and requestLifeTime stay 0 until
	 * EnhancedNetwork.performRequest sets them.
	 */
	public AbstractRequest(int method, String url, Response.ErrorListener listener) {
		super(method, url, listener);
	}

	/**
	 * 记录真实的http请求开始的时间戳
	 */
	private long startTime;

	/**
	 * 记录真实的http请求生命时间
	 */
	private long requestLifeTime;

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Package-private, so only classes in this package, such as EnhancedNetwork, can write the
	 * timing fields.
	 */
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getRequestLifeTime() {
		return requestLifeTime;
	}

	void setRequestLifeTime(long requestLifeTime) {
		this.requestLifeTime = requestLifeTime;
	}

	
	
	
}
