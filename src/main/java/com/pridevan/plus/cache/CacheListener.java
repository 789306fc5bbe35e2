/*
 * Callback interface for package add, remove and change events, each identified by package name.
 */
package com.pridevan.plus.cache;

public interface CacheListener {
	public void onEntryAdded(String packageName);
	public void onEntryRemoved(String packageName);
	public void onEntryChanged(String packageName);
}
