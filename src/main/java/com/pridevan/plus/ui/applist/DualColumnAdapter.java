/*
 * Adapter that shows the app model two per row, each row bound through an AppPairHolder given the
 * left and right app. The row count is half the item count rounded up, and row n shows items 2n
 * and 2n + 1.
 */
package com.pridevan.plus.ui.applist;

import android.view.View;
import android.view.ViewGroup;

import com.pridevan.fw.list.model.ObservableModel;
import com.pridevan.fw.view.adapter.ViewBinder;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.StatusBarHost;

public class DualColumnAdapter extends AppCollectionAdapter {
    private final AppCollectionFragment.ItemClickListener collectionListener;

    public DualColumnAdapter(ObservableModel<AppInfo2> articles, StatusBarHost host,
                             AppCollectionFragment.ItemClickListener listener) {
        super(articles, host, listener);
        collectionListener = listener;
    }

    @Override
    protected ViewBinder<AppInfo2> createItemHolder() {
        AppPairHolder appPairHolder = new AppPairHolder(this.host, collectionListener);
        appPairHolder.setDataSource(getModel());
        return appPairHolder;
    }

    @Override
    public int getCount() {
        // Example: 5 apps give (5 + 1) / 2 = 3 rows, the last with only a left app.
        return (super.getCount() + 1) / 2;
    }

    @Override
    protected void bindItem(ViewBinder<AppInfo2> view, int position, View convertView,
            ViewGroup parent) {
        super.bindItem(view, position, convertView, parent);
        AppInfo2 leftApp = null;
        AppInfo2 rightApp = null;
        ObservableModel<AppInfo2> dataSource = getModel();
        if (dataSource != null) {
            int dualIndex = position * 2;
            int leftIndex = dualIndex;
            int rightIndex = leftIndex + 1;
            // Bounds checks leave a slot null where the model ends; in row 2 of 5 apps the right
            // index 5 is out of range.
            if (leftIndex < dataSource.size()) {
                leftApp = dataSource.getItem(leftIndex);
            }
            if (rightIndex < dataSource.size()) {
                rightApp = dataSource.getItem(rightIndex);
            }
        }
        // The cast relies on createItemHolder returning an AppPairHolder.
        AppPairHolder pairHolder = (AppPairHolder) view;
        pairHolder.setApps(leftApp, rightApp);
        pairHolder.setDataSource(getModel());
    }
}
