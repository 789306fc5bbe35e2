/*
 * Groups listener callbacks for list models; EmptyListener receives onEmpty.
 */
package com.pridevan.fw.list.model;

public interface ModelEvents {

	public static interface EmptyListener {
		public void onEmpty();
	}

}
