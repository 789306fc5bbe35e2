/*
 * Fragment that shows a paged list of apps below a horizontal pager header, fed by the host
 * activity's PresentationCacheManager. The first time it becomes visible it asks LoadMoreHelper
 * for a page. loadMore then either hands out the next 20 apps from a local buffer after 500 ms or
 * requests data from the cache manager, and both paths end in responseListener. The listener fills
 * the header, appends apps to pageState.items and updates loadState and hasMore, and
 * refreshViewState sets which of the loading, retry, footer and list views are visible from those
 * fields. An AppListStyle chosen from the arguments supplies the layout, adapter, header and
 * footers.
 */
package com.pridevan.plus.ui.applist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.CommonResponse;
import com.lorritec.launcher.R;
import com.pridevan.fw.adapter.ModelAdapter;
import com.pridevan.fw.list.LoadMoreHelper;
import com.pridevan.fw.request.listener.ResponseListener;
import com.pridevan.fw.request.listener.SimpleResponseListener;
import com.pridevan.fw.util.UiUtils;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.plus.AppCollectionsActivity;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.cache.CacheListener;
import com.pridevan.plus.cache.PresentationCacheManager;
import com.pridevan.plus.cache.PresentationData;
import com.pridevan.plus.common.ui.ChildPageFragment;
import com.pridevan.plus.common.ui.StatusBarHost;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.view.HorizontalPagerContainer;

import java.util.ArrayList;
import java.util.List;

public class AppCollectionFragment extends ChildPageFragment implements
        StatusBarHost {

    /**
     * Callback for a tap on an app, given the row view, the app and its position.
     */
    public interface ItemClickListener {
        void onItemClick(View convertView, AppInfo2 app, int position,
                         boolean state);
    }

    ListView listView;
    ModelAdapter<AppInfo2> adapter;
    /**
     * Created in onViewCreated; its items registry is the adapter's model and receives every
     * appended page.
     */
    AppPageData pageState;

    // State
    PresentationCacheManager dataSource;
    HorizontalPagerContainer pagerContainer;
    /**
     * Calls loadMore when shouldLoadMore returns hasMore; every path through loadMore calls
     * onLoadFinished on it, either at once or from responseListener.
     */
    LoadMoreHelper scrollLoader;
    /**
     * Set once the first page has been requested; reset in onDestroyView so a recreated view loads
     * again.
     */
    boolean initialized;
    /**
     * Cleared when a response carries code 1 or adds no apps; LoadMoreHelper reads it before
     * paging.
     */
    boolean hasMore;
    /**
     * Values used: 0 after success, 1 while loading, 2 after a failed response, 3 once finished;
     * refreshViewState reads 1 and 3.
     */
    int loadState;

    // Template
    private AppListStyle uiHelper;
    /**
     * Passed unchanged to loadPresentation to choose what to load.
     */
    private int dataType;
    /**
     * Taken from the arguments; when both cid and scid are empty, cid is set to "0" and scid to
     * "".
     */
    private RequestParams requestEnv;

    // Dynamic views
    View refreshLayout;
    View retryView;
    private View loadingView;
    private View footerView;
    private View footerEndView;
    private View footerProgressView;

    private final String tag = AppCollectionFragment.class.getSimpleName();
    /**
     * Same object as pageState.items, kept for appListener.
     */
    private AppRegistry appItems;
    /**
     * Apps after the first 20 of the first response, handed out 20 at a time by loadMore in place
     * of new requests.
     */
    List<AppInfo2> pendingApps;
    /**
     * Registered with dataSource between onResume and onPause; an add, remove or change calls
     * notifyEmpty on the registry only when that package is in the shown list.
     */
    private final CacheListener appListener = new CacheListener() {
        @Override
        public void onEntryAdded(String packageName) {
            refreshPackage(packageName);
        }

        @Override
        public void onEntryRemoved(String packageName) {
            refreshPackage(packageName);
        }

        @Override
        public void onEntryChanged(String packageName) {
            refreshPackage(packageName);
        }

        private final void refreshPackage(String packageName) {
            if (appItems != null && appItems.containsPackage(packageName)) {
                appItems.notifyEmpty();
            }
        }
    };
    private final ResponseListener<CommonResponse<PresentationData>> responseListener =
            new SimpleResponseListener<CommonResponse<PresentationData>>() {

                @Override
                public void onResponse(int code, String msg, CommonResponse<PresentationData> response) {
                    // Called before the liveness check, so it runs for every response.
                    AppCollectionFragment.this.scrollLoader.onLoadFinished();
                    if (UiUtils.isActivityAlive(getHostContext())) {
                        // Codes 0 and 1 count as success, 1 also ending paging below; any other
                        // code sets state 2 so an empty list shows the retry view.
                        if (code != 0 && code != 1) {
                            loadState = 2;
                            refreshViewState();
                        } else {
                            loadState = 0;

                            PresentationData responseData = response.response;
                            // Header filling, sorting and buffering happen only when the response
                            // lands in an empty list.
                            if (pageState.items.size() <= 0) {
                                if (uiHelper != null) {
                                    // The style may reorder the apps here, before they are split
                                    // and appended.
                                    uiHelper.onAppsLoaded(responseData.cachedApps);
                                }
                                if (responseData.updatedApps != null
                                        && responseData.updatedApps.size() > 0) {
                                    // The pager header shows at most 10 updated apps.
                                    if (responseData.updatedApps.size() > 10) {
                                        responseData.updatedApps = responseData.updatedApps
                                                .subList(0, 10);
                                    }
                                    pagerContainer.setPagerData(responseData.updatedApps);
                                } else if (uiHelper != null) {
                                    uiHelper.removeHeader(listView, pagerContainer);
                                }
                                // Example: 45 cached apps keep items 0 to 19 for display and
                                // buffer 20 to 44 as pendingApps; code becomes 0 so paging goes on
                                // even if the response carried 1.
                                if (responseData.cachedApps.size() > 20) {
                                    pendingApps = responseData.cachedApps.subList(20,
                                            responseData.cachedApps.size());
                                    responseData.cachedApps = responseData.cachedApps.subList(0, 20);
                                    code = 0;
                                }
                            }
                            if (code == 1) {
                                hasMore = false;
                                loadState = 3;
                            }
                            int size = pageState.items.size();
                            pageState.items.addAll(responseData.cachedApps);

                            // A response that adds no apps also ends paging.
                            if (pageState.items.size() == size) {
                                hasMore = false;
                                loadState = 3;
                            }
                            refreshViewState();
                        }
                    }
                }

            };
    /**
     * Bound to the looper of the thread that creates the fragment; runs delayed buffered pages and
     * is cleared in onDestroy.
     */
    private final Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialized = false;
        hasMore = true;

        // Missing arguments act as an empty bundle, giving style 0, data type 0 and a null request
        // env.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        int style = bundle.getInt("param_ui_type", 0);
        uiHelper = AppListStyleFactory.create(style, this);
        dataType = bundle.getInt("param_data_type", 0);
        requestEnv = (RequestParams) bundle.getSerializable("param_request_env");
        // A null requestEnv stays null; only one that exists with both ids empty gets default ids.
        if (requestEnv == null || (TextUtils.isEmpty(requestEnv.cid) && TextUtils
                .isEmpty(requestEnv.scid))) {
            if (requestEnv != null) {
                requestEnv.cid = "0";
                requestEnv.scid = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layoutResId = uiHelper.getLayoutResId();
        // The host must be an AppCollectionsActivity, or the cast throws ClassCastException.
        dataSource =
                ((AppCollectionsActivity) getActivity()).getAppManager();
        // Inflated with no parent, so the root view does not take layout params from the
        // container.
        return inflater.inflate(layoutResId, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (uiHelper == null) {
        }
        refreshLayout = view.findViewById(R.id.app_plus__refresh_layout);
        listView = (ListView) view.findViewById(R.id.app_list_view);

        pagerContainer = new HorizontalPagerContainer(getActivity());
        pagerContainer.setRequestTag(this);
        if (uiHelper != null) {
            // The style decides whether the pager becomes a list header and how its clicks are
            // handled.
            uiHelper.addHeader(listView, pagerContainer);
            uiHelper.bindPager(listView, pagerContainer);
        }

        footerView =
                View.inflate(getActivity(), com.qq.xgdemo.R.layout.abc_expanded_menu_layout, null);
        footerEndView =
                footerView
                        .findViewById(R.id.app_plus__refresh__footer_end_image_view);
        footerProgressView =
                footerView
                        .findViewById(R.id.app_plus_refresh_footer_progress_layout);

        View emptyView = View.inflate(getActivity(), com.qq.xgdemo.R.layout.abc_action_mode_bar, null);
        if (uiHelper != null) {
            uiHelper.addFooter(listView, emptyView);
            uiHelper.addFooter(listView, footerView);
        }

        retryView = refreshLayout.findViewById(R.id.app_plus__refresh_retry_layout);
        loadingView =
                refreshLayout.findViewById(R.id.app_plus_refresh_progress_layout);

        // Retry asks the load helper for the next page.
        retryView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (scrollLoader != null) {
                    scrollLoader.loadNextPage();
                }
            }
        });

        pageState = new AppPageData();
        appItems = pageState.items;
        // Adapter and registry share pageState.items, so appending to it is what fills the list.
        adapter = uiHelper.createAdapter(pageState.items, this);
        listView.setAdapter(adapter);
        scrollLoader = new LoadMoreHelper(listView, new LoadMoreHelper.LoadMoreCallback() {
            // Page numbers are not used; loading goes through loadMore instead.
            @Override
            public void onRequestPage(LoadMoreHelper helper, int pageNumber) {
            }

            @Override
            public boolean shouldLoadMore(LoadMoreHelper helper) {
                return hasMore;
            }

            @Override
            public void loadMore(LoadMoreHelper helper) {
                AppCollectionFragment.this.loadMore();
            }

        });
    }

    public void loadMore() {
        final int REST = 1;
        final int LOADING = 1;
        final int FINISHED = 3;

        // A request already under way or a finished list returns at once but still calls
        // onLoadFinished on the helper; states 0 and 2 go on to load.
        if (loadState == LOADING || loadState == FINISHED) {
            scrollLoader.onLoadFinished();
            return;
        }
        loadState = LOADING;
        if (pendingApps != null && pendingApps.size() > 0) {
            List<AppInfo2> nextApps = new ArrayList<AppInfo2>();
            int innerCode = 0;
            // Example: 25 buffered apps hand out 20 with code 0 and leave 5; the next call hands
            // out those 5 with code 1, which ends paging. Exactly 20 also gives code 1.
            int size = pendingApps.size() >= 20 ? 20 : pendingApps.size();

            // 剩
            if (pendingApps.size() <= 20) {
                innerCode = REST;
            }
            for (int i = 0; i < size; i++) {
                // Taking from index 0 keeps the response order and shrinks pendingApps.
                nextApps.add(pendingApps.remove(0));
            }

            final CommonResponse<PresentationData> appItems =
                    new CommonResponse<PresentationData>(new PresentationData());
            appItems.code = innerCode;
            appItems.response.cachedApps = nextApps;
            final int downCode = innerCode;
            // Delivered 500 ms later through the same listener as a network response, and skipped
            // if the list view is no longer alive.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (UiUtils.isViewAlive(listView)) {
                        responseListener.onResponse(downCode, null,
                                appItems);
                    }
                }
            }, 500);
        } else {
            // With nothing buffered, the cache manager loads data tagged with this fragment so it
            // can be cancelled; refreshViewState then shows the loading state because loadState is
            // now 1.
            dataSource.loadPresentation(this, dataType,
                    responseListener, requestEnv);
            refreshViewState();
        }
    }

    public Context getHostContext() {
        return getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests tagged with this fragment and resets paging, so a recreated view starts
        // again from the first page.
        if (dataSource != null) {
            dataSource.cancel(this);
            RequestManager.cancelRequests(this);
        }
        loadState = 0;
        hasMore = true;
        pendingApps = null;
        initialized = false;
    }

    public void refreshViewState() {
        boolean empty = pageState.items.isEmpty();
        // Example: an empty list while loading shows only the spinner inside the refresh layout; a
        // non-empty finished list shows the list with the end footer instead of the progress
        // footer; an empty list not loading shows retry.
        boolean loading = (loadState == 1);
        boolean finished = (loadState == 3);
        if (empty) {
            setViewVisible(loadingView, loading);
            setViewVisible(retryView, !loading);
        } else {
            setViewVisible(loadingView, loading);
            setViewVisible(footerEndView, finished);
            setViewVisible(footerProgressView, !finished);
            setViewVisible(retryView, false);
        }
        setViewVisible(refreshLayout, empty);
        setViewVisible(listView, !empty);
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener and pager auto-scroll are active only while resumed; onPause undoes both.
        dataSource.addListener(appListener);
        pagerContainer.setAutoScrollEnabled(true);
    }

    @Override
    protected void onUserVisibilityChanged(boolean isVisibleToUser) {
        super.onUserVisibilityChanged(isVisibleToUser);

        if (isVisibleToUser) {
            // The first time the page becomes visible it starts the first load; later times only
            // redraw the adapter.
            if (!initialized) {
                scrollLoader.loadNextPage();
                initialized = true;
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        dataSource.removeListener(appListener);
        pagerContainer.setAutoScrollEnabled(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Removes any delayed buffered page so it does not run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
