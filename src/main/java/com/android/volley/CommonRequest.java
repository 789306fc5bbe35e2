package com.android.volley;

import lib.base.common.util.HashUtils;
import lib.base.common.util.HexUtils;

import com.android.volley.toolbox.HttpHeaderParser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * 统一的请求格式,通过 {@link IRequestParser} 解析网络响应结果,并在客户端对网络缓存实体的有效期进行设置。
 * 当传入的解析参数无效时,构造函数将抛出空指针异常。
 *  
 */
public class CommonRequest<T> extends AbstractRequest<T> {

	/**
	 * 默认缓存周期（毫秒）
	 */
	public static final long CACHE_EXPIRE_TIME_DEFAULT = 414254080L;

	private static final String TAG = "CommonRequest";

	private static final String CACHE_KEY_DEFAULT = "default_key";

	// 无法获取body时用于计算缓存键的默认数据
	private static final byte[] defaultBodyData = { (byte) 0x88, (byte) 0xEB };

	// 网络数据解析实例
	private final IRequestParser<NetworkResponse, T> parser;
	/**
	 * deliverResponse calls this directly, so it must be non-null by the time a response is
	 * delivered.
	 */
	private final Response.Listener<T>               listener;
	private long                                     cacheExpiryTime = CACHE_EXPIRE_TIME_DEFAULT;

	/**
	 *
	 * 用于解析网络或缓存数据的通用插槽。
	 * <p/>
	 * 
	 * @param <TInput>
	 *            要处理的原始对象
	 * @param <TOutput>
	 *            处理后的目标对象
	 */
	public static interface IRequestParser<TInput, TOutput> {

		/**
		 *
		 * <p>
		 * 按照自定义类型的方式进行解析。
		 * </p>
		 * 
		 * <p>
		 * 注意：泛型{@code TInput}的常用参数为{@link NetworkResponse}和{@code JSONObject}等
		 * </p>
		 * 
		 * @param rawResponse
		 *            待解析的源网络数据或缓存数据
		 * @return 按指定类型进行了处理的目标对象
		 * @throws Exception
		 *            解析失败时抛出
		 */
		public TOutput parseResponse(TInput rawResponse) throws Exception;

	}

	/**
	 *
	 * <p>
	 * 构造此类实例的有效方法,注意第一个参数{@code parser}在此类型中表示输入类型为
	 * {@code NetworkResponse}
	 * </p>
	 * 
	 * <p>
	 * 一个代码示例为：
	 * 
	 * <pre class="include-not-pretty">
	 * <code>
	 * new CommonRequest&lt;Void&gt;
	 * (Method.GET, mUrl, new IRequestParser&lt;NetworkResponse , Void&gt;() {
	 * &#064;Override
	 *   public Void parseResponse(NetworkResponse nr) {
	 *     return null;
	 *   }
	 * }, new Listener&lt;Void&gt;() {
	 *	&#064;Override
	 *   public void onResponse(Void response) {
	 *   }
	 * }, null);
	 * </code></pre>
	 * 
	 * @param method
	 *            请求方式：GET或者POST
	 * @param url
	 *            此次请求的URL
	 * @param parser
	 *            定制此类型是用来解析请求的回调
	 * @param listener
	 *            接收解析输出类型(指泛型{@code T})的回调或代理
	 * @param errorListener
	 *            接收错误通知的回调
	 */
	public CommonRequest(int method, String url, IRequestParser<NetworkResponse, T> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);

		// The check has to follow super(), which must come first. A null parser still makes
		// construction fail with NullPointerException.
		this.parser = parser;
		this.listener = listener;

		// 解析器不能为空
		if (parser == null) {
			throw new NullPointerException("Buggy! Parameter parser can't be null!");
		}

	}

	/**
	 * 将处理过的数据交还给代理
	 */
	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	/**
	 * 解析返回后的原始网络数据,并将其转化为T类型
	 */
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;

		try {
			// Any exception from the parser becomes a ParseError, and nothing is put in the cache.
			result = Response.success(parser.parseResponse(response), enforceClientCaching(HttpHeaderParser.parseCacheHeaders(response), response));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	/**
	 * 
	 * @return 缓存周期
	 */
	public long getCacheExpiryTime() {
		return cacheExpiryTime;
	}

	/**
	 * 设置缓存周期
	 * 
	 * @param cacheExpiryTime
	 *            对网络或缓存数据进行一定时长的缓存，本地存储有效
	 */
	public void setCacheExpiryTime(long cacheExpiryTime) {
		this.cacheExpiryTime = cacheExpiryTime;
	}

	/**
	 * 在客户端对缓存实体的有效期进行二次确认
	 * 
	 * @param entry 由响应头解析出的缓存实体，可能为空
	 * @param response 网络响应
	 * @return 设置了有效期的缓存实体
	 */
	protected Cache.Entry enforceClientCaching(final Cache.Entry entry, final NetworkResponse response) {

		long now = System.currentTimeMillis();

		Cache.Entry return_entry;

		// When there are no usable cache headers, soft and hard TTL are both now plus
		// cacheExpiryTime. With a period of 60000 ms, both become now + 60000. The local clock
		// stands in for the server date.
		if (entry == null) {
			return_entry = new Cache.Entry();
			return_entry.data = response.data; // 源网络数据
			return_entry.etag = response.headers.get("ETag"); // 可用于缓存过期之后请求服务端进行二次校验
			return_entry.softTtl = now + cacheExpiryTime;
			return_entry.ttl = return_entry.softTtl;
			return_entry.serverDate = now; // 以本地时间作为服务端时间
			return_entry.responseHeaders = response.headers;
		}
		else {
			// An existing entry is extended only once it has expired. A fresh entry keeps its
			// header-derived TTL, even if that is shorter than cacheExpiryTime. The passed entry
			// is modified in place.
			if (entry.isExpired()) {
				// 缓存已过期，继续延长一个周期
				entry.softTtl = now + cacheExpiryTime;
				entry.ttl = entry.softTtl;
			}
			return_entry = entry;
		}

		return return_entry;
	}

	/**
	 * <b>缓存键的返回值如下：</b>
	 * 
	 * <ul>
	 * <li>POST请求：path__md5str(body)<br>
	 * <small>（其中body为一段二进制数据，如果body为空，则使用默认数据计算；
	 * 如果无法获取body，则返回默认键）</small>
	 * <li>其他请求：父类 {@link Request#getCacheKey()} 的返回值</li>
	 * </ul>
	 */
	@Override
	public String getCacheKey() {

		String cacheKey;
		// The key is the URL path plus the MD5 of the body. For example, path "/api/list" with
		// body hash h gives "/api/list__h". Host and query are dropped, so equal paths on
		// different hosts share keys. A malformed URL keeps the full URL as the prefix. A null
		// body hashes defaultBodyData. AuthFailureError leaves "default_key", which is shared by
		// all such requests.
		if (getMethod() == Method.POST) {
			cacheKey = CACHE_KEY_DEFAULT;
			String url = getUrl();
			try {
				URL mRawURL = new URL(url);
				url = mRawURL.getPath();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				byte[] body = getBody();
				if (body == null) {
					body = defaultBodyData;
				}
				byte[] bytes = HashUtils.digest("MD5", body);
				String bodyMD5 = HexUtils.toHex(bytes);
				cacheKey = url + "__" + bodyMD5;
			} catch (AuthFailureError e) {
			}
		} else {
			cacheKey = super.getCacheKey();
		}

		return cacheKey;
	}

}
