/*
 * List style that shows apps two per row through DualColumnAdapter, sends pager clicks to the
 * style's item listener, and sorts the first response so apps not installed come before installed
 * ones.
 */
package com.pridevan.plus.ui.applist;

import android.widget.ListView;

import com.pridevan.fw.adapter.ModelAdapter;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.view.HorizontalPagerContainer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppSortingAdapter extends DefaultAppListStyle {
    private static final Comparator<AppInfo2> comparator = new Comparator<AppInfo2>() {
        @Override
        public int compare(AppInfo2 obj1, AppInfo2 obj2) {
            int compare = 0;
            // Returns -1 when only obj1 is not installed, 1 when only obj1 is installed, else 0;
            // Collections.sort is stable, so order within each group is kept. Example: [A
            // installed, B not, C not] sorts to [B, C, A].
            if (obj1.isInstalled()) {
                if (!obj2.isInstalled()) {
                    compare = 1;
                }
            } else {
                if (obj2.isInstalled()) {
                    compare = -1;
                }
            }
            return compare;
        }
    };

    public AppSortingAdapter(AppCollectionFragment fragment) {
        super(fragment);
    }

    @Override
    public ModelAdapter<AppInfo2> createAdapter(AppRegistry dataSource,
                             AppCollectionFragment fragment) {
        return new DualColumnAdapter(dataSource, fragment, this.itemClickListener);
    }

    @Override
    public void bindPager(ListView listView, HorizontalPagerContainer pagerContainer) {
        pagerContainer.setOnAppClickListener(this.itemClickListener);
    }

    @Override
    public void onAppsLoaded(List<AppInfo2> apps) {
        // Sorts in place the same list the fragment then splits and appends.
        Collections.sort(apps, comparator);
    }
}
