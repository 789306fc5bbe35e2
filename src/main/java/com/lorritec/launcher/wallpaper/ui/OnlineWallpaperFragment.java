/*
 * Shows a grid of online wallpaper thumbnails and decides at creation whether to refresh the list
 * from the network, read a cached list, or show retry text. That choice depends on the last-update
 * time stored in WallpaperPrefs, on connectivity, and on whether the loader has a cache file.
 * WallpaperRepository (wallpaperLoader) runs the loads and reports through LoadCallback. The
 * adapter reads its list from the WallpaperRepository2 singleton, so each successful callback
 * calls refreshData and then notifyDataSetChanged. The refreshing and loadingMore flags keep a
 * list refresh and page loads from overlapping. Lifecycle callbacks pause, resume and finally
 * release the ImageLoader.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.cache.ImageLoader;
import com.lorritec.launcher.wallpaper.cache.ScrollUtils;
import com.lorritec.launcher.wallpaper.data.WallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;
import com.lorritec.launcher.wallpaper.utils.ThumbnailSize;
import app.net.NetworkUtils;

import java.util.List;

public class OnlineWallpaperFragment extends Fragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "OnlineWallpaperFragment";
    /**
     * Handler message that slides the notification bar back up; it is posted two seconds after a
     * successful load that shows feedback.
     */
    private static final int MESSAGE_HIDE_NOTIFICATION = 0;

    private GridView gridView;
    private View footView;

    private ImageLoader imageLoader;

    private WallpaperAdapter adapter;
    private WallpaperRepository2 repository;

    private LinearLayout loadingLayout;
    private TextView retryText;
    private LinearLayout notificationLayout;
    private ImageView notificationIcon;
    private TextView notificationMessage;
    private ProgressBar notificationProgress;

    /**
     * Set in onResume and onPause; showToast shows nothing while this is true.
     */
    private boolean paused;
    /**
     * Most recent toast. It is cancelled before each new one and in onDestroy, so at most one is
     * on screen.
     */
    private Toast toast;

    /**
     * True from the moment loadPage sends a request until its callback runs. It stops a second
     * page load and keeps the foot view visible at the bottom.
     */
    private boolean loadingMore = false;
    /**
     * Source for further pages. loadWallpapers sets LOCAL_OR_NETWORK when the list is fresh and
     * cached. A successful loadFromNetwork sets ONLY_NETWORK, and a failure with feedback goes
     * back to ONLY_LOCAL. ONLY_LOCAL stops the bottom-of-list paging in onScrollStateChanged.
     */
    private WallpaperRepository.LoadMode loadMode = WallpaperRepository.LoadMode.ONLY_LOCAL;
    private WallpaperRepository wallpaperLoader;
    /**
     * Thumbnail size from ThumbnailSize.computeSize. It is the ImageLoader decode size, the
     * placeholder bitmap size and every grid cell's layout size.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initImageLoader must run before initViews, because the adapter constructor copies
        // screenWidth and screenHeight into itemParams and would see zeros otherwise. The
        // repository and loader must exist before the adapter reads the list and before
        // loadWallpapers runs.
        View view = inflater.inflate(R.layout.wallpaper_base_gridview_fragment, container, false);
        repository = WallpaperRepository2.getInstance();
        wallpaperLoader = new WallpaperRepository(getActivity().getApplicationContext());
        initImageLoader();
        initViews(view);
        loadWallpapers();
        warnIfNotWifi();
        return view;
    }

    private void initViews(View view) {
        gridView = (GridView) view.findViewById(R.id.gridView_picked);
        footView = view.findViewById(R.id.foot_view);

        // The notification bar and retry text start hidden; only loadWallpapers and the load
        // callbacks reveal them.
        footView.setVisibility(View.INVISIBLE);

        loadingLayout = (LinearLayout) view.findViewById(R.id.loading);

        notificationLayout = (LinearLayout) view.findViewById(R.id.notification_layout);
        notificationLayout.setVisibility(View.INVISIBLE);
        notificationLayout.setOnClickListener(this);
        notificationIcon = (ImageView) view.findViewById(R.id.notification_icon);
        notificationMessage = (TextView) view.findViewById(R.id.notification_message);
        notificationProgress = (ProgressBar) view.findViewById(R.id.notification_progress);
        notificationProgress.setVisibility(View.GONE);

        retryText = (TextView) view.findViewById(R.id.loading_retry);
        retryText.setVisibility(View.INVISIBLE);
        retryText.setOnClickListener(this);

        adapter = new WallpaperAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
    }

    private void initImageLoader() {
        Point point = ThumbnailSize.computeSize(getActivity());
        screenWidth = point.x;
        screenHeight = point.y;

        ImageCache.ImageCacheParams param = new ImageCache.ImageCacheParams(getActivity(), "wallpaper/thumbs");
        // The cache uses disk folder "wallpaper/thumbs" and 0.1 as its memory-size fraction.
        param.setMemCacheSizePercent(0.1f);

        imageLoader = new ImageLoader(getActivity(), screenWidth, screenHeight);
        // The placeholder is null when the host is not a WallpaperPickerActivity.
        imageLoader.setLoadingImage(getPickerBitmap());
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), param);
    }

    private void loadWallpapers() {
        // The list is refreshed from the network at most once an hour
        long lastWallpaperListUpdateTime = WallpaperPrefs.getLong(getActivity(), "sp_key_last_update_wallpaper_list_time", 0L);
        // 60 * 60 * 1000 = 3,600,000 ms. A stored value of 0, the default when no update has been
        // saved, always takes this branch.
        if (System.currentTimeMillis() - lastWallpaperListUpdateTime > 60 * 60 * 1000) {
            if (!DeviceUtils.isNetworkConnected(getActivity())) {
                // Offline with no cached list, nothing can be shown, so only the retry text
                // appears and the method returns before the cache load at its end.
                if (!wallpaperLoader.hasCacheFile()) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    retryText.setText(getString(R.string.network_not_connect));
                    retryText.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // Offline with a cached list: paging stays local, and the bar shows a static
                    // alert with no spinner.
                    loadMode = WallpaperRepository.LoadMode.ONLY_LOCAL;
                    showAlertNotification(getString(R.string.network_not_connect), R.drawable.alert_icon, false);
                    refreshPicker();
                }
            } else {
                if (!wallpaperLoader.hasCacheFile()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.INVISIBLE);
                } else {
                    showAlertNotification(getString(R.string.loading_more), R.drawable.alert_icon, true);
                    refreshPicker();
                }
                // With a cache, the outcome is reported in the notification bar; without one, a
                // failure falls back to the retry text.
                loadFromNetwork(wallpaperLoader.hasCacheFile());
            }
        } else if (!wallpaperLoader.hasCacheFile()) {
            loadingLayout.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.INVISIBLE);
            loadFromNetwork(wallpaperLoader.hasCacheFile());
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            retryText.setVisibility(View.INVISIBLE);
            // Fresh list with a cache: later pages may come from the cache or the network.
            loadMode = WallpaperRepository.LoadMode.LOCAL_OR_NETWORK;
            refreshPicker();
        }

        // Whenever a cache file exists, the list is also loaded with the chosen loadMode, in
        // addition to any network load started above.
        if (wallpaperLoader.hasCacheFile()) {
            wallpaperLoader.loadWithMode(loadMode, new WallpaperRepository.LoadCallback() {
                @Override
                public void onLoaded(boolean success, boolean dataCacheFound) {
                    // The callback may arrive after the host is gone, so views are touched only
                    // while the activity is alive and not finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        if (success) {
                            adapter.refreshData();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Warns only when a connection exists and it is not Wi-Fi; no toast when offline.
     */
    private void warnIfNotWifi() {
        if (getActivity() != null && DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())
                && !NetworkUtils.isWifiConnected(getActivity())) {
            showToast(R.string.toast_network_not_wifi);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Lets image tasks run to completion again and redraws visible cells, which may have lost
        // their images while paused.
        imageLoader.resume();
        imageLoader.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
        // With still no cached list, asks the picker host to hide its upload layout.
        if (!wallpaperLoader.hasCacheFile()) {
            reloadPicker();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        imageLoader.pause();
        // Clears the pause-work flag that a fling may have set, while exitTasksEarly tells pending
        // tasks to stop.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animator != null)
            animator.end();
        if (toast != null)
            toast.cancel();
        // Drops a pending hide message so the handler does not animate views after destroy.
        handler.removeMessages(MESSAGE_HIDE_NOTIFICATION);
        wallpaperLoader.cancelAll();
        // Empties the shared singleton list, so the next fragment instance starts from an empty
        // list.
        repository.clearAll();
        imageLoader.release();
        imageLoader.closeCache();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<WallpaperInfo> wallpaperInfos = repository.getOnlineWallpapers();
        // Ignores taps when the list is null, empty, or shorter than the tapped position.
        if (wallpaperInfos == null || wallpaperInfos.isEmpty() || position >= wallpaperInfos.size()) {
            return;
        }
        // Opens the detail screen only if the cache reports at least 5242880 (5 × 1024 × 1024) of
        // usable space.
        if (ImageCache.hasUsableSpace(getActivity(), 5242880)) {
            Intent intent = new Intent(getActivity(), WallpaperDetailActivity.class);
            intent.putExtra("key_type", 2);
            intent.putExtra("key_curr_position", position);
            // Request code 200 is the one onActivityResult checks.
            startActivityForResult(intent, 200);
        } else {
            showToast(R.string.wallpaper_no_usable_space);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // During a fling, image work pauses unless ScrollUtils allows loading while flinging; any
        // other state resumes it.
        if (scrollState == SCROLL_STATE_FLING) {
            if (!ScrollUtils.canLoadWhileFlinging()) {
                imageLoader.setPauseWork(true);
            }
        } else {
            imageLoader.setPauseWork(false);
        }

        if (scrollState == SCROLL_STATE_IDLE) {
            // On idle, a bottom check runs only when the last adapter item is visible and no
            // refresh or page load is running.
            if (view.getCount() > 0 && view.getLastVisiblePosition() == (view.getCount() - 1) && !loadingMore && !refreshing) {
                final View lastItemView = view.getChildAt(view.getChildCount() - 1);
                int[] location = new int[2];
                lastItemView.getLocationOnScreen(location);
                int itemTop = location[1];
                int itemBottom = itemTop + lastItemView.getHeight();
                gridView.getLocationOnScreen(location);
                int view_Top = location[1];
                int view_Bottom = view_Top + gridView.getHeight();
                // The list counts as at the bottom when the last child's on-screen bottom is
                // within 5 px of the grid's bottom. Example: grid bottom 1800 and item bottom 1797
                // gives a gap of 3, which counts.
                boolean isFooterView = Math.abs(itemBottom - view_Bottom) < 5;
                if (isFooterView) {
                    if (!wallpaperLoader.getHasMore()) {
                        showToast(R.string.loading_not_more_data);
                    } else if (loadMode != WallpaperRepository.LoadMode.ONLY_LOCAL) {
                        if (!DeviceUtils.isNetworkConnected(getActivity().getApplicationContext())) {
                            showToast(R.string.wallpaper_load_more_data_no_network);
                        } else {
                            loadPage(loadMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updated by onScroll and true while the last item is visible; loadPage's failure callback
     * only toasts when this is set.
     */
    private boolean reachedEnd = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount == 0) {
            return;
        }

        // Prefetch fires when the visible end lands exactly visibleItemCount / 2 items before the
        // total. Example: first 10, visible 8, total 22 gives 18 == 22 - 4, so the next page
        // loads; loadPage's own guards block repeats.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount - visibleItemCount / 2) {
            loadPage(loadMode);
        }

        // At the end of the list, the foot view shows while a page load (not a refresh) runs and
        // hides otherwise.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            if (loadingMore && !refreshing) {
                if ((footView.getVisibility() == View.GONE) || (footView.getVisibility() == View.INVISIBLE)) {
                    footView.setVisibility(View.VISIBLE);
                }
            } else {
                if (footView.getVisibility() == View.VISIBLE) {
                    footView.setVisibility(View.GONE);
                }
            }
            reachedEnd = true;
        } else {
            reachedEnd = false;
        }
    }

    /**
     * Latest notification slide. Each show or hide replaces it, and onDestroy ends it.
     */
    ObjectAnimator animator;

    /**
     * With progress, the bar shows a spinner on wallpaper_bg; without it, the icon on
     * wallpaper_alert_bg. The bar then slides from minus its height to 0 over 600 ms. Before the
     * layout pass, as when called from onCreateView, getHeight() is 0 and the bar appears in
     * place.
     */
    private void showAlertNotification(String string, int icon, boolean progress) {
        notificationLayout.setVisibility(View.VISIBLE);
        if (progress) {
            notificationProgress.setVisibility(View.VISIBLE);
            notificationIcon.setVisibility(View.GONE);
            notificationLayout.setBackgroundColor(getResources().getColor(R.color.wallpaper_bg));
        } else {
            notificationProgress.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.VISIBLE);
            notificationIcon.setImageResource(icon);
            notificationLayout.setBackgroundColor(getResources().getColor(R.color.wallpaper_alert_bg));
        }
        notificationMessage.setText(string);
        notificationMessage.setTextColor(Color.rgb(0x42, 0x3a, 0x57));

        animator = ObjectAnimator.ofFloat(notificationLayout, "translationY",
                new float[]{-notificationLayout.getHeight(), 0});
        animator.setDuration(600);
        animator.start();
    }

    /**
     * Same content switch as showAlertNotification, but with no slide and no text-colour change;
     * the notification tap uses it to turn the bar into a spinner where it stands.
     */
    public void showNotification(String string, int icon, boolean progress) {
        notificationLayout.setVisibility(View.VISIBLE);
        notificationMessage.setText(string);
        if (progress) {
            notificationProgress.setVisibility(View.VISIBLE);
            notificationIcon.setVisibility(View.GONE);
            notificationLayout.setBackgroundColor(getResources().getColor(R.color.wallpaper_bg));
        } else {
            notificationProgress.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.VISIBLE);
            notificationIcon.setImageResource(icon);
            notificationLayout.setBackgroundColor(getResources().getColor(R.color.wallpaper_alert_bg));
        }
    }

    /**
     * Slides the bar up by its own height over 600 ms. Visibility stays VISIBLE; the bar leaves
     * only by translation.
     */
    private void hideNotification() {
        animator = ObjectAnimator.ofFloat(notificationLayout, "translationY",
                new float[]{0, -notificationLayout.getHeight()});
        animator.setDuration(600);
        animator.start();
    }

    /**
     * Runs only when online, no refresh or page load is running, and the loader reports more
     * pages. loadingMore is set before the request, so scroll events during the request return
     * early. The parameter hides the field of the same name.
     */
    private void loadPage(WallpaperRepository.LoadMode loadMode) {
        if (DeviceUtils.isNetworkConnected(getActivity().getApplicationContext()) && !refreshing
                && !loadingMore && wallpaperLoader.getHasMore()) {
            loadingMore = true;

            wallpaperLoader.loadNextPage(loadMode, new WallpaperRepository.LoadCallback() {
                @Override
                public void onLoaded(boolean success, boolean dataCacheFound) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Whatever the result, the foot view hides and the flag clears so the next
                        // page can load.
                        footView.setVisibility(View.GONE);
                        loadingMore = false;
                        if (success) {
                            adapter.refreshData();
                            adapter.notifyDataSetChanged();
                        } else {
                            // A failure toasts only when the user is at the end of the list; the
                            // message depends on whether more pages remain.
                            if (reachedEnd) {
                                if (!wallpaperLoader.getHasMore()) {
                                    showToast(R.string.loading_not_more_data);
                                } else {
                                    showToast(R.string.wallpaper_load_more_data_fail);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loading_retry: {
                retryLoading();
            }
            break;
            case R.id.notification_layout: {
                // A tap retries only while the bar shows the not-connected or timeout message. The
                // bar becomes a spinner and the load reports its result back to the bar.
                if (notificationMessage.getText().equals(getString(R.string.network_not_connect)) ||
                        notificationMessage.getText().equals(getString(R.string.network_timeout))) {
                    showNotification(getString(R.string.loading_more), R.drawable.alert_icon, true);
                    loadFromNetwork(true);
                }
            }
            break;
        }
    }

    private void retryLoading() {
        // When offline, only the retry text changes; otherwise the spinner shows and the load runs
        // without bar feedback, so a failure returns to the retry text.
        if (!DeviceUtils.isNetworkConnected(getActivity())) {
            retryText.setText(getString(R.string.network_not_connect));
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.INVISIBLE);
            loadFromNetwork(false);
        }
    }

    private void showToast(int resId) {
        // The previous toast is cancelled even when the new one is suppressed because the fragment
        // is paused or the activity is finishing.
        if (toast != null) {
            toast.cancel();
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!paused) {
                toast = makeToast(getActivity(), getString(resId));
                toast.show();
            }
        }
    }

    private Toast makeToast(Context context, CharSequence message) {
        // Builds the toast from the custom toast_layout view, shown for LENGTH_SHORT.
        Toast toast = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) v.findViewById(R.id.toast_text);
        text.setText(message);
        toast.setView(v);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    /**
     * True while a loadFromNetwork request is outstanding. It blocks page loads, the idle bottom
     * check and the foot view.
     */
    private boolean refreshing;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE_NOTIFICATION:
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        hideNotification();
                    }
                    break;
            }
        }
    };

    /**
     * showFeedback picks where the result goes. True means the notification bar: it auto-hides
     * after 2000 ms on success, or shows the timeout alert and returns to ONLY_LOCAL on failure.
     * False means the retry text on failure. On success the stored timestamp restarts the one-hour
     * window in loadWallpapers.
     */
    private void loadFromNetwork(final boolean showFeedback) {
        refreshing = true;
        wallpaperLoader.loadCache(new WallpaperRepository.LoadCallback() {
            @Override
            public void onLoaded(boolean success, boolean dataCacheFound) {
                // Cleared before the activity check, so the flag resets even if the host has gone.
                refreshing = false;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    if (success) {
                        loadMode = WallpaperRepository.LoadMode.ONLY_NETWORK;
                        WallpaperPrefs.putLong(getActivity(), "sp_key_last_update_wallpaper_list_time", System.currentTimeMillis());

                        adapter.refreshData();
                        adapter.notifyDataSetChanged();
                        if (showFeedback) {
                            // Any earlier pending hide is removed, so only one hide is queued.
                            handler.removeMessages(MESSAGE_HIDE_NOTIFICATION);
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDE_NOTIFICATION), 2000);
                        }
                        refreshPicker();
                    } else {
                        if (showFeedback) {
                            showAlertNotification(getString(R.string.network_timeout), R.drawable.alert_icon, false);
                            loadMode = WallpaperRepository.LoadMode.ONLY_LOCAL;
                        } else {
                            retryText.setVisibility(View.VISIBLE);
                            retryText.setText(getString(R.string.network_timeout));
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the list reference taken from WallpaperRepository2; refreshData swaps it, and callers
     * follow that with notifyDataSetChanged.
     */
    class WallpaperAdapter extends BaseAdapter {
        private Context context;
        private FrameLayout.LayoutParams itemParams;
        private List<WallpaperInfo> wallpapers;

        public WallpaperAdapter(Context context) {
            this.context = context;
            // One LayoutParams object with the thumbnail size, shared by every cell.
            itemParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            wallpapers = repository.getOnlineWallpapers();
        }

        public void refreshData() {
            wallpapers = repository.getOnlineWallpapers();
        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        public WallpaperInfo getWallpaper(int position) {
            return wallpapers.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getWallpaper(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * Inflates a cell only when there is no recycled view, storing its children in a
         * ViewHolder tag. The cell is filled from the current list, and the thumbnail is requested
         * from the ImageLoader with its URL.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.wallpaper_picked_items, parent, false);
                holder.thumbnail = (ThumbnailsImage) convertView.findViewById(R.id.thumbnail_image);
                holder.thumbnail.setLayoutParams(itemParams);
                holder.mark = (ImageView) convertView.findViewById(R.id.image_mark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled cell whose height differs from screenHeight gets the shared size again.
            if (holder.thumbnail.getLayoutParams().height != screenHeight) {
                holder.thumbnail.setLayoutParams(itemParams);
            }

            WallpaperInfo wallpaper = wallpapers.get(position);
            holder.thumbnail.setTag(wallpaper.thumbUrl);
            // Photo stories (source 1) show the extra mark overlay.
            if (wallpaper.source == 1) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);
            }
            imageLoader.loadImage(wallpaper.thumbUrl, holder.thumbnail);
            return convertView;
        }
    }

    /**
     * Child views of one grid cell, stored as the cell's tag so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ThumbnailsImage thumbnail;
        ImageView mark;
    }

    /**
     * Placeholder thumbnail from the picker host; null for any other host.
     */
    private Bitmap getPickerBitmap() {
        Bitmap bitmap = null;
        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            bitmap = ((WallpaperPickerActivity) getActivity()).getGridBitmap(screenWidth, screenHeight);
        }
        return bitmap;
    }

    /**
     * Shows the picker host's upload layout; does nothing for other hosts.
     */
    private void refreshPicker() {
        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            ((WallpaperPickerActivity) getActivity()).showUploadLayout();
        }
    }

    /**
     * Hides the picker host's upload layout; does nothing for other hosts.
     */
    private void reloadPicker() {
        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            ((WallpaperPickerActivity) getActivity()).hideUploadLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // An OK result from the detail screen (request 200) also closes the host activity with OK.
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == 200) &&
                !getActivity().isFinishing()) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
