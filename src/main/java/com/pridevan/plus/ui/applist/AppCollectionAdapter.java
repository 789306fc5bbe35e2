/*
 * Adapts the observable app model to single-app rows. Each row holder uses the host as its image
 * request tag and shows download counts. A click on a row is forwarded to the item listener
 * together with the app's current index in the model, and bindItem gives each holder a one-based
 * rank.
 */
package com.pridevan.plus.ui.applist;

import android.view.View;
import android.view.ViewGroup;

import com.pridevan.fw.adapter.ModelAdapter;
import com.pridevan.fw.list.model.ObservableModel;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.fw.view.adapter.ViewBinder;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.StatusBarHost;

public class AppCollectionAdapter extends ModelAdapter<AppInfo2> {
    protected final StatusBarHost host;
    private final AppCollectionFragment.ItemClickListener clickListener;

    public AppCollectionAdapter(final ObservableModel<AppInfo2> model,
                                final StatusBarHost host,
                                final AppCollectionFragment.ItemClickListener clickListener) {
        super(model);
        this.host = host;
        this.clickListener = clickListener;
    }

    @Override
    protected ViewBinder<AppInfo2> createItemHolder() {
        // The host becomes the icon request tag, and true selects the layout that shows the
        // download count.
        final AppItemHolder holder = new AppItemHolder(host, true);
        holder.setClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                final ObservableModel<AppInfo2> dataSource = getDataModel();

                final AppInfo2 app = holder.getModel();
                // The index is looked up at click time, so it follows the model's current order
                // rather than the position the row had when it was bound.
                final int index = dataSource.indexOf(app);
                if (null != clickListener)  {
                    clickListener.onItemClick(v, app, index, false);
                }
            }
        });
        return holder;
    }



    @Override
    protected void bindItem(ViewBinder<AppInfo2> binder, int position, View v, ViewGroup parentView) {
        super.bindItem(binder, position, v, parentView);
        // Adapter position 0 becomes rank 1, which is shown as "1.  name". A negative position
        // leaves the holder's previous rank in place.
        if (position >= 0 && binder instanceof AppItemHolder) {
            ((AppItemHolder)binder).setPosition(position + 1);
        }
    }
}
