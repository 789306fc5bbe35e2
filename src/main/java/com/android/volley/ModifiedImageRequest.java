package com.android.volley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.HttpHeaderParser;

/**
 * 
 * 此类继承自{@link AbstractRequest}，用于图片请求，主要功能:
 * <ul>
 * <li>支持设置请求优先级，默认为低优先级</li>
 * <li>对于超大图像的 OOM 预防</li>
 * <li>支持按最大宽高对图像进行缩放</li>
 * <li>支持在请求层设置缓存时长 {@link #setCacheExpiryTime(long)}</li>
 * </ul>
 * 
 * @see Priority
 */
public class ModifiedImageRequest extends AbstractRequest<Bitmap> {

    /** Socket timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 15000;

    /** retry policy for image requests */
    private static final int   IMAGE_MAX_RETRIES = 2;
    private static final float IMAGE_BACKOFF_MULT = 2f;

    private final Priority priority;
    /**
     * Each instance keeps its own period; only the default value is shared with CommonRequest.
     */
    private long cacheExpiryTime = CommonRequest.CACHE_EXPIRE_TIME_DEFAULT;

    private final Response.Listener<Bitmap> mListener;

    private final Bitmap.Config mDecodeConfig;

    private final int mMaxWidth;
    private final int mMaxHeight;

    /** Decoding lock so that we don't decode more than one image at a time (to avoid OOM's) */
    private static final Object sDecodeLock = new Object();


    /**
     * 
     * 此方法参数说明：
     * 
     *
     * @param requestUrl
     *            此次请求的URL
     * @param listener
     *            接收处理对象的响应回调
     * @param maxWidth
     *            设置的最大宽度：如果源图片大于目标图片，则对图片进行缩小，否则，原样处理
     * @param maxHeight
     *            设置的最大高度：如果源图片大于目标图片，则对图片进行缩小，否则，原样处理
     * @param decodeConfig
     *            设置该请求，对象返回的颜色质量配置，例如 {@link Bitmap.Config#ARGB_8888}
     * @param errorListener
     *            接收错误通知的回调
     * @param priority
     *            设置请求优先级
     */
    public ModifiedImageRequest(String requestUrl,
            Response.Listener<Bitmap> listener,
            int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
            Response.ErrorListener errorListener,
            Priority priority) {
        super(Method.GET, requestUrl, errorListener);
        // Volley orders queued requests by priority, so images fall behind normal-priority
        // requests unless a priority is given.
        this.priority = (priority != null) ? priority : Priority.LOW; // 默认为低优先级
        // DefaultRetryPolicy adds timeout × multiplier after each failure, giving 15000, then
        // 45000, then 135000 ms across up to three attempts.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        mListener = listener;
        mDecodeConfig = decodeConfig;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     * 
     * @param maxPrimary
     *            Maximum size of the primary dimension (i.e. width for max width), or zero to maintain
     *            aspect ratio with secondary dimension
     * @param maxSecondary
     *            Maximum size of the secondary dimension, or zero to maintain aspect ratio with primary
     *            dimension
     * @param actualPrimary
     *            Actual size of the primary dimension
     * @param actualSecondary
     *            Actual size of the secondary dimension
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // For example, maxSecondary 100, actualSecondary 400 and actualPrimary 800 give a
            // ratio of 0.25, so the result is 200.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        // Returns maxPrimary even when the actual size is smaller, so the image can be scaled up.
        if (maxSecondary == 0) {
            return maxPrimary;
        }

        // Fits inside both limits and keeps the aspect ratio. With actual 800x400 and max 300x300,
        // width stays 300 because 300*0.5=150 fits. In the height call the ratio is 2, and
        // 300*2=600 exceeds 300, so height becomes 150.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (sDecodeLock) {
            Response<Bitmap> result;
            try {
                // OutOfMemoryError becomes a ParseError instead of propagating out of the
                // dispatcher thread.
                result = doParse(response);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                result = Response.error(new ParseError(e));
            }
            return result;
        }
    }

    /**
     * The real guts of parseNetworkResponse. Broken out for readability.
     */
    private Response<Bitmap> doParse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // With no limits, the image is decoded at full size.
        if ((mMaxWidth == 0) && (mMaxHeight == 0)) {
            decodeOptions.inPreferredConfig = mDecodeConfig;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // If we have to resize this image, first get the natural bounds.
            decodeOptions.inJustDecodeBounds = true;
            // The bounds-only pass allocates no pixels. It fills outWidth and outHeight, and the
            // returned bitmap is discarded.
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = getResizedDimension(mMaxWidth, mMaxHeight,
                    actualWidth, actualHeight);
            int desiredHeight = getResizedDimension(mMaxHeight, mMaxWidth,
                    actualHeight, actualWidth);

            // Decode to the nearest power of two scaling factor.
            decodeOptions.inJustDecodeBounds = false;
            // For 800x400 scaled to 300x150, the sample size is 2. That decodes to 400x200, which
            // is then scaled to 300x150 below.
            decodeOptions.inSampleSize =
                    findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap =
                    BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                    tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                // tempBitmap is recycled only after a scaled copy exists. When no scaling is
                // needed, it is the result itself and stays alive.
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        // Undecodable data yields null and a ParseError, and nothing is cached.
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        } else {
            return Response.success(bitmap, enforceClientCaching(HttpHeaderParser.parseCacheHeaders(response), response));
        }
    }

    /**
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
    protected Cache.Entry enforceClientCaching(final Cache.Entry entry,
            final NetworkResponse response) {

        long now = System.currentTimeMillis();

        Cache.Entry return_entry;

        // Same rules as CommonRequest.enforceClientCaching, but using this request's own
        // cacheExpiryTime.
        if (entry == null) {
            return_entry = new Cache.Entry();
            return_entry.data = response.data; // 源网络数据
            return_entry.etag = response.headers.get("ETag"); // 可用于缓存过期之后请求服务端进行二次校验
            return_entry.softTtl = now + cacheExpiryTime;
            return_entry.ttl = return_entry.softTtl;
            return_entry.serverDate = now; // 以本地时间作为服务端时间
            return_entry.responseHeaders = response.headers;
        } else {
            if (entry.isExpired()) {
                // 缓存已过期，继续延长一个周期
                entry.softTtl = now + cacheExpiryTime;
                entry.ttl = entry.softTtl;
            }
            return_entry = entry;
        }

        return return_entry;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        mListener.onResponse(response);
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap that will not result in
     * the scaling past the desired dimensions.
     * 
     * @param actualWidth
     *            Actual width of the bitmap
     * @param actualHeight
     *            Actual height of the bitmap
     * @param desiredWidth
     *            Desired width of the bitmap
     * @param desiredHeight
     *            Desired height of the bitmap
     */
    static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // Gives the largest power of two not above the smaller ratio. Ratios below 2 give 1, and
        // 2.67 gives 2.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }
}
