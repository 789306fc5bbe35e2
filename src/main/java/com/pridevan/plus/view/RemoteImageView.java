package com.pridevan.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.EnhancedImageLoader;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.pridevan.plus.image.RemoteImageLoader;

import java.lang.ref.WeakReference;

/**
 * a view that can load a remote image and displays it.
 * 
 * @see com.pridevan.plus.view.ImageTarget
 *
 */
public class RemoteImageView extends ImageView implements ImageTarget {

    private WeakReference<RemoteImageLoader.RequestHandle> pendingLoad;
    private boolean cancelLoadingWhenDetached = true;

    private ImageInterceptor imageInterceptor;

    private RetryPolicy retryPolicy;

    private Request.Priority priority;

    /**
     * tag passed along with image requests
     */
    private Object requestTag;

    private String url;

    private void initView(Context context) {

        if (isInEditMode()) {
        }
    }

    /**
     * get interceptor
     * 
     * @return {@link ImageInterceptor}
     * @see ImageInterceptor
     */
    public ImageInterceptor getImageInterceptor() {
        return imageInterceptor;
    }

    /**
     * set interceptor
     * 
     * @param imageInterceptor {@link ImageInterceptor}
     * @see ImageInterceptor
     */
    public void setImageInterceptor(ImageInterceptor imageInterceptor) {
        this.imageInterceptor = imageInterceptor;
    }

    /**
     * Set priority of the request.
     * 
     * @param priority {@link com.android.volley.Request.Priority}
     */
    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    /**
     * <p>Getter for the field <code>priority</code>.</p>
     *
     * @return a {@link com.android.volley.Request.Priority} object.
     */
    public Request.Priority getPriority() {
        return priority;
    }

    /**
     * Sets if the loading request should be cancelled when detached from window. <b>Note:</b>
     * <em>You should call this method before calling
     * {@code loadImage(String url, int defaultRes)}.</em>
     * 
     * @param cancelLoadingWhenDetached if set to true, any pending loading of images will be
     *            stopped.
     */
    public void setCancelLoadingWhenDetachedFromWindow(boolean cancelLoadingWhenDetached) {
        this.cancelLoadingWhenDetached = cancelLoadingWhenDetached;
    }

    String getUrl() {
        return url;
    }

    /**
     * <p>Constructor for RemoteImageView.</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public RemoteImageView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * <p>Constructor for RemoteImageView.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * <p>Constructor for RemoteImageView.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     * @param defStyle a int.
     */
    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Start loading image, cancelling any pending load first.
     * 
     * @param url
     *            uri for remote image
     * @param defaultResource
     *            the default resource id for image; when url is null it is shown only if positive.
     */
    public void loadImage(String url, int defaultResource) {
        RemoteImageLoader.RequestHandle handle = null;
        if (pendingLoad != null) {
            handle = pendingLoad.get();
        }
        if (handle != null) {
            handle.cancel();
        }

        // A null url never starts a request; the default image is only set when its id is
        // positive.
        if (url == null) {
            if (defaultResource > 0) {
                setImageResource(defaultResource);
            }
            return;
        }

        this.url = url;
        handle = RemoteImageLoader.getInstance().load(url, this, defaultResource, getRequestTag(),
                retryPolicy, priority);

        // Held weakly, so the view does not keep the handle alive; a collected handle simply
        // cannot be cancelled later.
        pendingLoad = new WeakReference<RemoteImageLoader.RequestHandle>(handle);
    }

    private Object getRequestTag() {
        return requestTag != null ? requestTag : null;
    }

    /**
     * <p>Setter for the field <code>requestTag</code>.</p>
     *
     * @param requestTag a {@link java.lang.Object} object.
     */
    public void setRequestTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * <p>Setter for the field <code>retryPolicy</code>.</p>
     *
     * @param retryPolicy a {@link com.android.volley.RetryPolicy} object.
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }

        // When disabled, a detached view keeps its pending load.
        if (cancelLoadingWhenDetached) {
            if (pendingLoad != null) {
                RemoteImageLoader.RequestHandle handle = pendingLoad.get();
                if (handle != null) {
                    handle.cancel();
                }
                pendingLoad = null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onImageLoaded(EnhancedImageLoader.ImageContainer imageContainer, String url,
            final Bitmap bitmap, Drawable defaultImage, int loadedFrom) {
        // If the interceptor returns true the bitmap is not applied to this view.
        if (imageInterceptor != null) {
            boolean consume = imageInterceptor.intercept(imageContainer, url, bitmap,
                    defaultImage, loadedFrom);
            if (consume) {
                return;
            }
        }

        ImageLoadHelper.applyLoadedBitmap(this, imageContainer, url, bitmap, defaultImage, loadedFrom);
    }

    public interface ImageInterceptor {

        /**
         * This will be called on image load.
         * 
         * @param imageContainer The ImageContainer for this ImageView.
         * @param url The url of the loaded image.
         * @param bitmap The bitmap of the loaded image, may be null.
         * @param transitionDrawable the transition drawable to target image view.
         * @param loadedFrom information where the image comes from
         * @return true if the following procedure should be skipped.
         */
        boolean intercept(EnhancedImageLoader.ImageContainer imageContainer, String url,
                Bitmap bitmap, Drawable transitionDrawable,
                int loadedFrom);
    }

}
