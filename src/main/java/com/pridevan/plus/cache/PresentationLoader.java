package com.pridevan.plus.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns package broadcasts into cache events while resumed.
 */
public class PresentationLoader extends BroadcastReceiver {

	private final Context context;
	private CacheListener listener;
	private boolean registered;

	public PresentationLoader(Context context) {
		this.context = context;
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public void resume() {
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addDataScheme("package");
			context.registerReceiver(this, filter);
			registered = true;
		}
	}

	public void pause() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null || intent.getData() == null) {
			return;
		}
		String packageName = intent.getData().getSchemeSpecificPart();
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			listener.onEntryAdded(packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			listener.onEntryRemoved(packageName);
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			listener.onEntryChanged(packageName);
		}
	}
}
