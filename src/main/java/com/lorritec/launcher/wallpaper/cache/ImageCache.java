package com.lorritec.launcher.wallpaper.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

import lib.base.common.util.HashUtils;
import lib.base.common.util.HexUtils;

/**
 * Memory (LRU) and disk cache of images. The disk cache is <cacheDir>/<uniqueName> with one file
 * per key holding the image bytes as they were fetched, named by the MD5 of the key.
 */
public class ImageCache {

    public static class ImageCacheParams {
        public File diskCacheDir;
        public int memCacheSize = 5 * 1024;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /** Memory cache size as a share (0.01 - 0.8) of the heap, in KB. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final ImageCacheParams params;
    private LruCache<String, Bitmap> memoryCache;

    public ImageCache(ImageCacheParams params) {
        this.params = params;
        if (params.memoryCacheEnabled) {
            memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };
        }
        if (params.diskCacheEnabled) {
            params.diskCacheDir.mkdirs();
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = memoryCache == null ? null : memoryCache.get(key);
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (memoryCache != null && key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /** The disk cache file of a key (it may not exist yet), or null without a disk cache. */
    public File getFile(String key) {
        return params.diskCacheEnabled && key != null ? new File(params.diskCacheDir, hashKey(key)) : null;
    }

    public void clearMemory() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    public static File getCacheFile(Context context, String uniqueName, String key) {
        return key == null ? null : new File(getDiskCacheDir(context, uniqueName), hashKey(key));
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static boolean hasUsableSpace(Context context, long bytes) {
        return context.getCacheDir().getUsableSpace() >= bytes;
    }

    static String hashKey(String key) {
        return HexUtils.toHex(HashUtils.digest("MD5", key.getBytes()));
    }
}
