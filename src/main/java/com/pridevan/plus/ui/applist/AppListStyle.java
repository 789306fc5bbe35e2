package com.pridevan.plus.ui.applist;

import android.view.View;
import android.widget.ListView;

import com.pridevan.fw.adapter.ModelAdapter;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.view.HorizontalPagerContainer;

import java.util.List;

/**
 * Strategy that decides a list screen's layout, adapter, pager click wiring and header/footer
 * handling.
 */
public interface AppListStyle {
    int getLayoutResId();
    ModelAdapter<AppInfo2> createAdapter(AppRegistry registry, AppCollectionFragment fragment);

    /**
     * Connects the horizontal pager's app clicks to this style's click handling.
     */
    void bindPager(ListView listView, HorizontalPagerContainer pager);

    /**
     * Called with the loaded apps; a style that needs none of them may ignore the call.
     */
    void onAppsLoaded(List<AppInfo2> dataSet);

    /**
     * Add the specified view to the top of the list as a header.
     * @param listView The specified ListView.
     * @param headerToAdd The specified View to add.
     */
    void addHeader(ListView listView, View headerToAdd);

    /**
     * Add the specified view to the bottom of the list as a footer.
     */
    void addFooter(ListView listView, View footerToAdd);

    /**
     * Remove the header view from the ListView.
     * @param listView The ListView to operate.
     * @param headerToRemove The header view to remove.
     */
    void removeHeader(ListView listView, View headerToRemove);
}
