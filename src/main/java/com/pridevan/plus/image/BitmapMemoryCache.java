package com.pridevan.plus.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.EnhancedImageLoader;

/**
 * Keeps decoded bitmaps up to a byte budget, dropping the least recently used first.
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> implements EnhancedImageLoader.ImageCache {

	public BitmapMemoryCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap(String key) {
		return get(key);
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		put(key, bitmap);
	}
}
