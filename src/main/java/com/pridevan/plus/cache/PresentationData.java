/*
 * Holds two lists of shared AppInfo2 objects, cached and updated apps, each starting empty rather
 * than null.
 */
package com.pridevan.plus.cache;

import com.pridevan.plus.appinfo.AppInfo2;

import java.util.ArrayList;
import java.util.List;

public class PresentationData {
	public List<AppInfo2> cachedApps = new ArrayList<AppInfo2>();
	public List<AppInfo2> updatedApps = new ArrayList<AppInfo2>();
}
