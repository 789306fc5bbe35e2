/*
 * Shows two apps side by side in one row. Each half is delegated to an AppItemHolder in the
 * compact layout without download counts. setApps binds the two models, onViewCreated hands each
 * half's view to its child holder, and onBind fills the left half and shows the right half only
 * when it has an app. Clicks report the app's index in dataSource.
 */
package com.pridevan.plus.ui.applist;

import android.view.View;

import com.pridevan.fw.list.model.ObservableModel;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.fw.view.ItemViewHolder;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.StatusBarHost;
import com.qq.xgdemo.R;

public class AppPairHolder extends ItemViewHolder<AppInfo2> {
    private final AppItemHolder leftHolder, rightHolder;
    /**
     * Optional; until it is set, clicks report index -1.
     */
    private ObservableModel<AppInfo2> dataSource;

    private View leftPart, rightPart;
    protected AppCollectionFragment.ItemClickListener clickListener ;

    public void setDataSource(ObservableModel<AppInfo2> dataSource) {
        this.dataSource = dataSource;
    }

    public AppPairHolder(final StatusBarHost host, final AppCollectionFragment.ItemClickListener listener) {
        super(R.layout.abc_action_bar_tab);
        leftHolder = new AppItemHolder(host, false);
        rightHolder = new AppItemHolder(host, false);
        this.clickListener = listener;

        // The listeners must be set here, before onViewCreated, because AppItemHolder attaches its
        // listener to the view only when that view is created.
        leftHolder.setClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                final AppInfo2 app = leftHolder.getModel();
                // The index is found at click time. It is -1 without a data source, and also
                // whatever indexOf returns when the app is missing.
                final int index = null == dataSource ? -1 : dataSource.indexOf(app);
                if (null != listener)
                    listener.onItemClick(v, app, index, false);
            }
        });
        rightHolder.setClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                final AppInfo2 app = rightHolder.getModel();
                final int index = null == dataSource ? -1 : dataSource.indexOf(app);
                if (null != listener)
                    listener.onItemClick(v, app, index, false);
            }
        });
    }

    @Override
    protected void onViewCreated(View v) {
        leftPart = v.findViewById(com.lorritec.launcher.R.id.left_part);
        rightPart = v.findViewById(com.lorritec.launcher.R.id.right_part);

        // The child holders inflate nothing of their own; they reuse the two halves of this row's
        // layout.
        leftHolder.onViewCreated(leftPart);
        rightHolder.onViewCreated(rightPart);
    }

    @Override
    protected void onBind() {
        leftHolder.onBind();
        // An empty right slot is hidden but keeps its space, and its holder is not bound.
        if (null == rightHolder.getModel()) {
            rightPart.setVisibility(View.INVISIBLE);
        } else {
            rightPart.setVisibility(View.VISIBLE);
            rightHolder.onBind();
        }
    }

    /**
     * Must run before onBind, which reads the child models. b may be null, for example on a last
     * row holding only one app.
     */
    public void setApps(final AppInfo2 a, final AppInfo2 b) {
        leftHolder.bindView(a);
        rightHolder.bindView(b);
    }
}
