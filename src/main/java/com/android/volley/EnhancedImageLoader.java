package com.android.volley;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads images through {@link ModifiedImageRequest}s with a tag, retry policy and priority each,
 * answering from a memory cache first and sharing one request among callers of the same image.
 */
public class EnhancedImageLoader {

    /** A memory cache of decoded bitmaps. */
    public interface ImageCache {
        Bitmap getBitmap(String key);

        void putBitmap(String key, Bitmap bitmap);
    }

    /** Told of the loaded image, or of the error. */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    private final RequestQueue queue;
    private final ImageCache cache;
    private final HashMap<String, Pending> inFlight = new HashMap<String, Pending>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EnhancedImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /** One caller's hold on an image: its bitmap once there, and the means to cancel. */
    public class ImageContainer {
        private Bitmap bitmap;
        private final ImageListener listener;
        private final String cacheKey;
        private final long startTime = System.currentTimeMillis();

        ImageContainer(Bitmap bitmap, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /** How long, in ms, since the image was asked for. */
        public long getRequestLifetime() {
            return System.currentTimeMillis() - startTime;
        }

        public void cancelRequest() {
            if (listener == null) {
                return;
            }
            Pending pending = inFlight.get(cacheKey);
            if (pending != null && pending.containers.remove(this) && pending.containers.isEmpty()) {
                pending.request.cancel();
                inFlight.remove(cacheKey);
            }
        }
    }

    private class Pending {
        final Request<Bitmap> request;
        final List<ImageContainer> containers = new ArrayList<ImageContainer>();

        Pending(Request<Bitmap> request) {
            this.request = request;
        }
    }

    public ImageContainer get(String url, ImageListener listener, int maxWidth, int maxHeight,
            Object tag, RetryPolicy retryPolicy, Request.Priority priority) {
        final String cacheKey = "#W" + maxWidth + "#H" + maxHeight + url;
        Bitmap cached = cache.getBitmap(cacheKey);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, cacheKey, null);
            listener.onResponse(container, true);
            return container;
        }
        ImageContainer container = new ImageContainer(null, cacheKey, listener);
        listener.onResponse(container, true);
        Pending pending = inFlight.get(cacheKey);
        if (pending == null) {
            Request<Bitmap> request = new ModifiedImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    cache.putBitmap(cacheKey, bitmap);
                    finish(cacheKey, bitmap, null);
                }
            }, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    finish(cacheKey, null, error);
                }
            }, priority);
            request.setTag(tag);
            if (retryPolicy != null) {
                request.setRetryPolicy(retryPolicy);
            }
            pending = new Pending(request);
            inFlight.put(cacheKey, pending);
            queue.add(request);
        }
        pending.containers.add(container);
        return container;
    }

    private void finish(final String cacheKey, final Bitmap bitmap, final VolleyError error) {
        final Pending pending = inFlight.remove(cacheKey);
        if (pending == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageContainer container : pending.containers) {
                    if (error != null) {
                        container.listener.onErrorResponse(error);
                    } else {
                        container.bitmap = bitmap;
                        container.listener.onResponse(container, false);
                    }
                }
            }
        });
    }
}
