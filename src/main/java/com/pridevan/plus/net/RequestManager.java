/*
 * Owns one process-wide Volley request queue backed by a disk cache, which is created and started
 * when the class loads. At load time the cache goes on external storage when that storage is
 * mounted or non-removable and has at least cacheSize bytes free. Otherwise it goes in the app's
 * internal cache directory at half the size. addRequest, cancelRequests and getRequestQueue check
 * isReady first; restart stops and starts the same queue. getInstance only builds a holder object
 * whose constructor turns Volley debug logging off.
 */
package com.pridevan.plus.net;

import android.content.Context;
import android.os.Environment;

import com.android.volley.Cache;
import com.android.volley.EnhancedNetwork;
import com.android.volley.EnhancedRequestQueue;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.lorritec.launcher.wallpaper.cache.ScrollUtils;
import com.pridevan.plus.PlusContext;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RequestManager {
    
    /**
     * Must stay declared before requestQueue: static fields initialize in order, and
     * createRequestQueue reads this value through getCacheDir, where a later declaration would
     * still read 0.
     */
    private static int cacheSize = 30 * 1024 * 1024; // 30MB
    
    private static RequestQueue requestQueue = createRequestQueue();
    /**
     * Holds the queue's cache; isReady requires it to be non-null.
     */
    private static DiskBasedCache diskCache = (DiskBasedCache)requestQueue.getCache();
    
    private static Lock lock = new ReentrantLock();
    private static RequestManager instance = null;

    /**
     * Double-checked creation that synchronizes on the lock object; the queue itself does not
     * depend on this instance.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance ==null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }
    
    private RequestManager() {
        VolleyLog.DEBUG = false;
    }
    
    /**
     * 
     * @param context The context to use
     * @param name The cacheDir, the leaf directory
     * @return The directory to use
     */
    private static File getCacheDir(Context context, String name) {
        File cacheDir;
        
        String state = Environment.getExternalStorageState();
        // External storage is tried when it is mounted, or when it is built in (not removable)
        // whatever its state.
        if (Environment.MEDIA_MOUNTED.equals(state)
                || !isStorageRemovable()) {
            // Use external storage when it has enough free space
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                File file = new File(path.getPath());
                if (file != null && file.exists()) {
                    long free = getUsableSpace(file);
                    File extCache = getExternalCache(context);
                    // Both conditions must hold: e.g. with 20 MB free the 30 MB requirement fails
                    // and the internal fallback below is used.
                    if (free >= cacheSize && extCache != null) {
                        String fullPath = extCache.getPath()
                                + File.separator + name;
                        cacheDir = new File(fullPath);
                        return cacheDir;
                    }
                }
            }
        }
        
        // The fallback halves the shared size, so the internal cache gets 15 MB on the first call;
        // every further fallback call would halve it again.
        cacheSize = cacheSize / 2;
        String fullPath = context.getCacheDir().getPath()
                + File.separator + name;
        cacheDir = new File(fullPath);
        return cacheDir;
    }
    
    public static boolean isStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }
    
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }
    
    public static File getExternalCache(Context context) {
        File file = null;
        // Prefers the platform's external cache directory when ScrollUtils.hasExternalCacheDir()
        // is true and that directory is non-null. Otherwise it builds
        // /Android/data/<package>/cache/ under the external storage root.
        if (ScrollUtils.hasExternalCacheDir()) file = context.getExternalCacheDir();
        if (file == null) {
            String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            file = new File(Environment.getExternalStorageDirectory()
                    .getPath() + cacheDir);
        }
        return file;
    }

    private static Cache createCache() {
        File cacheDir = getCacheDir(PlusContext.getInstance().getApplication(), "plus/cache");
        return new DiskBasedCache(cacheDir, cacheSize);
    }
    
    private static RequestQueue createRequestQueue() {
        // The queue is started right away, so requests added later begin dispatching without any
        // further call.
        RequestQueue queue = new EnhancedRequestQueue(createCache(), new EnhancedNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    public static RequestQueue getRequestQueue() {
        if (!isReady()) {
            return null;
        }
        return requestQueue;
    }

    /**
     * Adds the specified request to the global queue, setting the tag on it
     * if one is given.
     *
     * @param req
     * @param tag
     */
    public static void addRequest(Request<?> req, Object tag) {
        if (!isReady()) {
            return;
        }
        if (tag != null) {
            req.setTag(tag);
        }
        requestQueue.add(req);
    }

    /**
     * Returns true if volley request queue and cache are ready.
     */
    private static boolean isReady() {
        return requestQueue != null && diskCache != null;
    }

    /**
     * Cancels all pending requests with the specified tag, or every request
     * when the tag is null.
     *
     * @param tag
     */
    public static void cancelRequests(Object tag) {
        if (!isReady()) {
            return;
        }
        if (tag != null) {
            requestQueue.cancelAll(tag);
        } else {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Stops the request queue and starts it again.
     */
    public static void restart() {
        // Unlike the other entry points this does not check isReady; the same queue and cache
        // object are kept.
        requestQueue.stop();
        requestQueue.start();
    }
}
