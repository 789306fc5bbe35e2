/*
 * Chooses the list style: id 1 gives AppSortingAdapter, and any other id gives
 * DefaultAppListStyle.
 */
package com.pridevan.plus.ui.applist;

public class AppListStyleFactory {
    public static AppListStyle create(int styleId, AppCollectionFragment owner) {
        if (1 == styleId)
            return new AppSortingAdapter(owner);

        return new DefaultAppListStyle(owner);
    }
}
