/*
 * Supplies the two tab pages, "recommend" and "top"; each is a new AppCollectionFragment
 * configured by an arguments bundle with a UI type, a data type and the activity's request.
 */
package com.pridevan.plus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorritec.launcher.R;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.ui.applist.AppCollectionFragment;

/**
 * Collection Pager Adapter, providing pages for tab
 */
class CollectionPagerAdapter extends FragmentStatePagerAdapter {
    private RequestParams requestEnv;

    /**
     * Its length defines getCount, so adding a title adds a page.
     */
    private final String[] titles;

    public CollectionPagerAdapter(Context context, FragmentManager fragmentManager, RequestParams requestEnv) {
        super(fragmentManager);
        this.requestEnv = requestEnv;
        titles = new String[]{
                context.getString(R.string.app_plus__recommend),
                context.getString(R.string.app_plus__top)
        };
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Modulo keeps any position inside the two titles.
        return titles[position % titles.length];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        AppCollectionFragment fragment = new AppCollectionFragment();
        Bundle args = new Bundle();
        switch (position) {
            case 0:
                // The two pages swap their values: page 0 uses ui type 1 and data type 0, and page
                // 1 uses 0 and 1.
                args.putInt("param_ui_type", 1);
                args.putInt("param_data_type", 0);
                break;
            case 1:
                args.putInt("param_ui_type", 0);
                args.putInt("param_data_type", 1);
                break;
        }
        // Every page receives the same request object the adapter was built with.
        args.putSerializable("param_request_env", requestEnv);
        fragment.setArguments(args);
        return fragment;
    }
}
