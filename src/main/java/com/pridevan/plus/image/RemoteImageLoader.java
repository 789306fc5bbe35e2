/*
 * Loads remote images into views through one EnhancedImageLoader that uses the shared request
 * queue and an in-memory bitmap cache scaled from the app's memory class. Each load tags the
 * target view with a fresh counter value. Its callbacks act only while that tag is still on the
 * view, so results for a view's older requests are dropped. Outcomes reach the view through
 * ImageTarget.onImageLoaded with a numeric code picked by which case occurred. The returned handle
 * cancels the underlying request.
 */
package com.pridevan.plus.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.volley.EnhancedImageLoader;
import com.android.volley.EnhancedImageLoader.ImageContainer;
import com.android.volley.EnhancedImageLoader.ImageListener;
import com.android.volley.Request.Priority;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.pridevan.plus.PlusContext;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.view.ImageTarget;
import com.qq.xgdemo.R;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteImageLoader {

	private final EnhancedImageLoader imageLoader;
	private static RemoteImageLoader instance = null;
	private static Lock lock = new ReentrantLock();
	/**
	 * Process-wide counter that gives each load a distinct tag value.
	 */
	private static AtomicInteger tagCounter = new AtomicInteger();

	public static interface RequestHandle {
		void cancel();
	}

	static class ImageRequestHandle implements RequestHandle {
		private final ImageContainer container;

		public ImageRequestHandle(ImageContainer container) {
			super();
			this.container = container;

		}

		@Override
		public void cancel() {
			container.cancelRequest();
		}
	}

	/**
	 * Creates the loader on first use, checking again under the lock so two threads arriving
	 * together do not both build one.
	 */
	public static RemoteImageLoader getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new RemoteImageLoader();
				}
			}
		}
		return instance;
	}

	public RemoteImageLoader() {
		ActivityManager manager = (ActivityManager) PlusContext.getInstance()
				.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		final int memClass = manager.getMemoryClass();
		// The memory class is in megabytes, so a 64 MB class gives 0.3 × 64 × 1024 × 1024, about
		// 19.2 MB, computed in float and truncated to int.
		final int cacheSize = (int) (memClass * 1024 * 1024 * 0.3f);

		imageLoader = new EnhancedImageLoader(
				RequestManager.getRequestQueue(),
				new BitmapMemoryCache(cacheSize));
	}

	public <TRemoteImageView extends View & ImageTarget> RequestHandle load(
			String url, TRemoteImageView view, int defaultImageResId,
			Object tag, RetryPolicy retryPolicy, Priority priority) {
		// Same as the full overload with 0 for both size limits.
		return load(url, view, defaultImageResId, 0, 0, tag, retryPolicy,
				priority);
	}

	public <TRemoteImageView extends View & ImageTarget> RequestHandle load(
			String url, TRemoteImageView view, int defaultImageResId,
			int maxWidth, int maxHeight, Object tag, RetryPolicy retryPolicy,
			Priority priority) {
		Resources resources = view.getResources();
		// The default resource serves as both the placeholder and the error image.
		return new ImageRequestHandle(imageLoader.get(url, createImageListener(
				view, url, resources.getDrawable(defaultImageResId),
				resources.getDrawable(defaultImageResId)), maxWidth, maxHeight,
				tag, retryPolicy, priority));
	}

	private <TRemoteImageView extends View & ImageTarget> ImageListener createImageListener(
			final TRemoteImageView view, final String url,
			final Drawable defaultImage, final Drawable errorImage) {
		// Tagging the view now, before the request starts, makes any earlier listener for this
		// view stale at once.
		final Integer requestTag = tagCounter.incrementAndGet();
		view.setTag(R.string.abc_action_menu_overflow_description, requestTag);
		return new ImageListener() {
			private boolean isTagCurrent() {
				Object tag = view
						.getTag(R.string.abc_action_menu_overflow_description);
				if (tag == null) {
					return false;
				} else {
					// Compared by reference: the boxed Integer captured here is the very object
					// stored on the view, so only this listener's own tag matches.
					return tag == requestTag;
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The error image is shown only when one exists and the view still belongs to this
				// request; the container and bitmap are passed as null.
				if (errorImage != null && isTagCurrent()) {
					((ImageTarget) view)
							.onImageLoaded(null, url, null, errorImage, 2);
				}
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				// The code is 1 when a bitmap arrives immediately or there is no default image, 9
				// when it arrives later and a default exists, and 4 when the response has no
				// bitmap but a default exists. With neither a bitmap nor a default, nothing is
				// called.
				if (isTagCurrent()) {
					if (response.getBitmap() != null) {
						if (isImmediate || defaultImage == null) {
							((ImageTarget) view)
									.onImageLoaded(
											response,
											url,
											response.getBitmap(),
											defaultImage,
											1);
						} else {
							((ImageTarget) view)
									.onImageLoaded(
											response,
											url,
											response.getBitmap(),
											defaultImage,
											9);
						}
					} else if (defaultImage != null) {
						((ImageTarget) view)
								.onImageLoaded(
										response,
										url,
										response.getBitmap(),
										defaultImage,
										4);
					}
				}
			}
		};
	}
}
