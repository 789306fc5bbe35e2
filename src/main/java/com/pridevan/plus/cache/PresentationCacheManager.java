/*
 * Coordinates presentation loading and fan-out of package events. Package events from
 * PresentationLoader reach the inner cacheListener. It sets the installed flag on any AppInfo2
 * already in the registry, then replays the event to each registered listener in order. Listener
 * additions and removals made while that loop runs are queued and applied right after it.
 * loadPresentation asks UpdateTimeStore whether the key's data is fresh. If it is not, the request
 * is stamped with the current time, and the caller's listener is wrapped so that time is saved
 * when a response arrives with code 0 or 1, before the caller is told.
 */
package com.pridevan.plus.cache;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.CommonResponse;
import com.pridevan.fw.request.listener.ResponseListener;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.appinfo.AppInfoRegistry;
import com.pridevan.plus.net.RequestFactory;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.net.UpdateTimeStore;

import java.util.ArrayList;
import java.util.List;

public class PresentationCacheManager {

	private final Context context;
	private final UpdateTimeStore expiryPolicy;
	private final PackageManager packageManager;
	private final List<CacheListener> listeners = new ArrayList<CacheListener>();
	private final PresentationLoader cacheLoader;
	/**
	 * Receives package events from the loader it is attached to in the constructor.
	 */
	private final CacheListener cacheListener = new CacheListener() {
		@Override
		public void onEntryAdded(String packageName) {
			this.updateInstalled(packageName, true);
			dispatch(packageName, EVENT_ENTRY_ADDED);
		}

		@Override
		public void onEntryRemoved(String packageName) {
			this.updateInstalled(packageName, false);
			dispatch(packageName, EVENT_ENTRY_REMOVED);
		}

		@Override
		public void onEntryChanged(String packageName) {
			this.updateInstalled(packageName, true);
			dispatch(packageName, EVENT_ENTRY_CHANGED);
		}

		// find does not create entries, so an event for a package not yet in the registry changes
		// no flag but is still dispatched.
		private void updateInstalled(String packageName, boolean installed) {
			AppInfo2 app = AppInfoRegistry.find(packageName);
			if (app != null) {
				app.setInstalled(installed);
			}
		}

		protected void dispatch(String packageName, int ev) {
			// While this flag is set, addListener and removeListener queue their work instead of
			// changing the list that this loop reads by index with a size taken once.
			dispatching = true;
			for (int i = 0, size = listeners.size(); i < size; i++) {
				CacheListener listener = listeners.get(i);
				switch (ev) {
				case EVENT_ENTRY_ADDED:
					listener.onEntryAdded(packageName);
					break;
				case EVENT_ENTRY_CHANGED:
					listener.onEntryChanged(packageName);
					break;
				case EVENT_ENTRY_REMOVED:
					listener.onEntryRemoved(packageName);
					break;
				}
			}

			dispatching = false;

			// Listener changes requested during dispatch run only now
			int count = deferredTasks.size();
			if (count > 0) {
				// The flag is already false here, so each task's call to addListener or
				// removeListener changes the list directly instead of queueing again.
				for (int i = 0; i < count; i++) {
					deferredTasks.get(i).run();
				}
				deferredTasks.clear();
			}
		}
	};

	/**
	 * Read by addListener and removeListener to choose between queueing a change and making it
	 * now.
	 */
	private transient volatile boolean dispatching;
	private final List<Runnable> deferredTasks = new ArrayList<Runnable>();

	private static final int EVENT_ENTRY_ADDED = 0;
	private static final int EVENT_ENTRY_CHANGED = 1;
	private static final int EVENT_ENTRY_REMOVED = 2;

	/**
	 * Pairs the listener to hand to the request, either the caller's own or a wrapper, with the
	 * timestamp to send.
	 */
	private static class CacheResult<TResponse> {
		public ResponseListener<CommonResponse<TResponse>> response;
		public long timestamp;
	}

	public PresentationCacheManager(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
		this.cacheLoader = new PresentationLoader(context);
		this.cacheLoader.setListener(cacheListener);
		this.expiryPolicy = new UpdateTimeStore(context);
	}

	/**
	 * Passes the tag to RequestManager; it is the same tag that loadPresentation attaches to its
	 * requests.
	 */
	public void cancel(Object tag) {
		RequestManager.cancelRequests(tag);
	}

	public void loadPresentation(Object tag, int keyId,
			ResponseListener<CommonResponse<PresentationData>> response,
			RequestParams request) {
		CacheResult<PresentationData> result = prepareRequest(keyId, response,
				request);
		long timeStamp = result.timestamp;
		RequestManager.addRequest(
				RequestFactory.createRequest(this, keyId, request,
						result.response, timeStamp), tag);
	}

	private <TResponse> CacheResult<TResponse> prepareRequest(
			final int keyId,
			final ResponseListener<CommonResponse<TResponse>> origResponse,
			final RequestParams request) {
		final String channel = request.cid;
		final String category = request.scid;

		ResponseListener<CommonResponse<TResponse>> response = origResponse;
		// When the stored time is still fresh, it is sent unchanged and the caller's listener is
		// used as is, so nothing is saved on response.
		long timeStamp = expiryPolicy
				.getUpdateTime(keyId, channel, category);
		if (!expiryPolicy.isFresh(keyId, channel, category, timeStamp)) {
			// The saved time is the moment the request was prepared, not when the answer comes
			// back. For example, if it is prepared at t=1000 and answered at t=1500, 1000 is
			// stored.
			timeStamp = System.currentTimeMillis();
			final long requestTime = timeStamp;
			response = new ResponseListener<CommonResponse<TResponse>>() {
				@Override
				public void onResponse(int what, String url,
						CommonResponse<TResponse> entry) {
					// Codes 0 and 1 share the save and any other code skips it. The caller's
					// listener is called in every case.
					switch (what) {
					case 0:
					case 1:
						expiryPolicy.saveUpdateTime(keyId, channel,
								category, requestTime);
					}
					origResponse.onResponse(what, url, entry);
				}

				@Override
				public void onStart() {
					origResponse.onStart();
				}
			};
		}

		CacheResult<TResponse> result = new CacheResult<TResponse>();
		result.response = response;
		result.timestamp = timeStamp;

		return result;
	}

	/**
	 * A package counts as installed only if the package manager offers a launch intent for it. A
	 * missing manager or any exception gives false.
	 */
	public boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		try {
			installed = this.packageManager != null
					&& this.packageManager
							.getLaunchIntentForPackage(packageName) != null;
		} catch (Exception e) {

		}
		return installed;
	}

	public void addListener(final CacheListener listener) {
		if (dispatching) {
			deferredTasks.add(new Runnable() {
				@Override
				public void run() {
					addListener(listener);
				}
			});
			return;
		}
		// Duplicates are ignored; contains compares with equals.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final CacheListener listener) {
		if (dispatching) {
			deferredTasks.add(new Runnable() {
				@Override
				public void run() {
					removeListener(listener);
				}
			});
			return;
		}
		if (!listeners.remove(listener)) {
		}
	}

	/**
	 * Pause and resume are forwarded to the loader made in the constructor.
	 */
	public void pauseUpdates() {
		if (this.cacheLoader != null) {
			this.cacheLoader.pause();
		}
	}

	public void resumeUpdates() {
		if (this.cacheLoader != null) {
			this.cacheLoader.resume();
		}
	}
}
