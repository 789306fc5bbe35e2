/*
 * Default list style: single-app rows from AppCollectionAdapter, header and footer changes that
 * ignore exceptions, and one click listener shared by the rows and the pager. A click is dropped
 * if the activity is gone or the previous click was under 800 ms earlier. An installed app is
 * launched. If the launch fails, the app is marked uninstalled, the list is refreshed, and the
 * click is reported through the stats launcher with the request's fid and cid and a flow id.
 */
package com.pridevan.plus.ui.applist;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.pridevan.fw.adapter.ModelAdapter;
import com.pridevan.fw.util.UiUtils;
import com.pridevan.plus.AppCollectionsActivity;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.AppLauncher;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.view.HorizontalPagerContainer;
import com.qq.xgdemo.R;

import java.util.List;

public class DefaultAppListStyle implements AppListStyle {
    /**
     * The same instance serves the adapter rows and the pager, so a single 800 ms window covers
     * clicks from both.
     */
    protected final AppCollectionFragment.ItemClickListener itemClickListener;
    private final AppCollectionFragment fragment;

    public DefaultAppListStyle(final AppCollectionFragment fragment) {
        this.fragment = fragment;

        itemClickListener = new AppCollectionFragment.ItemClickListener() {
            // Starts at 0, so the first click always passes the interval check.
            private long lastClickTime;
            @Override
            public void onItemClick(View v, AppInfo2 info, int position, boolean fromPager) {
                final Context context = null != v ? v.getContext() : null;
                if (!UiUtils.isActivityAlive(context))
                    return;



                // 忽略快速重复点击
                final long now = System.currentTimeMillis();
                // Example: with lastClickTime at 10000, a click at 10500 is dropped (500 < 800)
                // and one at 10900 passes. Math.abs also drops clicks within 800 before
                // lastClickTime if the clock moves back.
                if (Math.abs(now - lastClickTime) < 800)
                    return;

                // The time is stored before the null checks, so even a click with no app starts a
                // new window.
                lastClickTime = now;

                if (info == null || context == null)
                    return;

                // A successful launch ends the click here. A failed launch falls through to the
                // reporting path below, marked as not installed.
                if (info.isInstalled()) {
                    if (AppLauncher.launchApp(context, info.getPackageName()))
                        return;

                    // Error in launching app, so, in most cases, the app
                    // is uninstalled.
                    info.setInstalled(false);

                    if (null != DefaultAppListStyle.this.fragment &&
                        null != DefaultAppListStyle.this.fragment.adapter) {
                        DefaultAppListStyle.this.fragment.adapter.notifyDataSetChanged();
                    }
                }

                if (info != null && context != null) {
                    // The click is reported only when the fragment's activity is an
                    // AppCollectionsActivity; under any other host it just ends.
                    FragmentActivity activity = DefaultAppListStyle.this.fragment.getActivity();
                    if (null != activity  && activity instanceof AppCollectionsActivity) {
                        final AppCollectionsActivity host =
                                (AppCollectionsActivity)activity;
                        final RequestParams request = host.getRequest();

                        // Pager clicks give "2", rows of AppSortingAdapter or its subclasses give
                        // "3", and all other rows give "4".
                        final String flowId = fromPager ?
                                "2" :
                                (DefaultAppListStyle.this instanceof AppSortingAdapter ?
                                        "3" :
                                        "4");
                        com.pridevan.plus.stats.AppLauncher.handleAppClick(context, info, "2",
                                request.fid, request.cid, flowId, position, request);
                    }
                }
            }
        };
    }

    @Override
    public void removeHeader(ListView listView, View headerToRemove) {
        // Any exception from the ListView is ignored, so callers get no sign that the view was not
        // removed. The same holds for addHeader and addFooter below.
        try {
            listView.removeHeaderView(headerToRemove);
        } catch (Exception e) {
            // Nothing to do. Eat it.
        }
    }

    @Override
    public void addHeader(ListView listView, View newHeader) {
        try {
            listView.addHeaderView(newHeader);
        } catch (Exception e) {
            // Nothing to do. Eat it.
        }
    }

    @Override
    public void addFooter(ListView listView, View newFooter) {
        try {
            listView.addFooterView(newFooter);
        } catch (Exception e) {
            // Nothing to do. Eat it.
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.abc_action_menu_item_layout;
    }

    @Override
    public ModelAdapter<AppInfo2> createAdapter(AppRegistry registry, AppCollectionFragment fragment) {
        // The fragment is passed as the StatusBarHost, so it becomes the request tag for row
        // icons.
        return new AppCollectionAdapter(registry, fragment, itemClickListener);
    }

    @Override
    public void bindPager(ListView listView, HorizontalPagerContainer pager) {
        // Pager taps go through the same listener and share its repeat-click window.
        pager.setOnAppClickListener(itemClickListener);
    }

    @Override
    public void onAppsLoaded(List<AppInfo2> dataSet) {
        // Not used by this style. Nothing to do.
    }
}
