/*
 * Holds one page's list state: the registry of shown apps and a list of page lists.
 */
package com.pridevan.plus.ui.applist;

import com.pridevan.plus.appinfo.AppInfo2;

import java.util.ArrayList;
import java.util.List;

public class AppPageData {
    public final AppRegistry items = new AppRegistry();
    public final List<List<AppInfo2>> pages = new ArrayList<List<AppInfo2>>();
}
