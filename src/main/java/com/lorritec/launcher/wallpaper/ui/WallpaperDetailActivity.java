/*
 * Shows a full-screen pager of wallpapers from the shared repository. The intent's type picks the
 * local list or the online list, and the pager starts at the position the intent passes. onCreate
 * loads the data first and closes the screen when the list is empty or the start index is past its
 * end; only then are the views and the pager built. The pager adapter records each live fragment
 * by position, so the activity can ask the online fragment on screen to load its image, once after
 * the first layout and again on each page selection. The buttons act on the pager's current item:
 * delete (local only), crop, open the source link (online only), and apply as wallpaper through a
 * background task that closes the screen with RESULT_OK on success.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.wallpaper.task.ApplyWallpaperTask;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.cache.ImageLoader;
import com.lorritec.launcher.wallpaper.crop.CropLauncher;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperInfo;
import com.lorritec.launcher.wallpaper.WallpaperHelper;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;
import com.lorritec.launcher.wallpaper.preview.ZoomPageTransformer;
import com.pridevan.plus.process.ProcessBaseActivity;
import app.net.NetworkUtils;

import java.io.File;
import java.util.List;

public class WallpaperDetailActivity extends ProcessBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private WallpaperPagerAdapter pagerAdapter;
    private WallpaperRepository2 dataManager;
    /**
     * Holds 1 for local or 2 for online, and the intent default is 2. Any other value leaves both
     * lists null and gives the adapter zero pages.
     */
    private int type;
    /**
     * Only the list that matches type is loaded; the other stays null.
     */
    private List<LocalWallpaperInfo> localWallpapers = null;
    private List<WallpaperInfo> onlineWallpapers = null;

    private ImageLoader imageLoader;
    private TextView setWallpaperButton;
    private LinearLayout cropLayout;
    private LinearLayout cancelLayout;
    private FrameLayout deleteLayout;
    private TextView titleView, sayingView, sourceView;
    private WallpaperHelper wallpaperHelper;

    /**
     * Start index from the intent, used only to seed the pager and the first refresh; the button
     * handlers read viewPager.getCurrentItem() instead.
     */
    private int position;
    /**
     * The layout listener stays registered and fires on every layout pass, so this flag limits the
     * initial refreshFragment call to the first pass.
     */
    private boolean layoutReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_detail_activity);
        // initData must run before initViews, because the adapter constructor reads the size of
        // the list loaded there.
        if (initData()) {
            initViews();
        } else {
            finish();
        }
    }

    private boolean initData() {
        WallpaperPrefs.increment(
                getApplicationContext(), "statistics_1074");
        dataManager = WallpaperRepository2.getInstance();
        wallpaperHelper = new WallpaperHelper(getApplicationContext());
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // 1 = local wallpapers, 2 = online wallpapers
            type = mIntent.getIntExtra("key_type", 2);
            // get the current position
            position = mIntent.getIntExtra("key_curr_position", 0);
        }
        // Crop and apply later look up an online image's file in this loader's disk cache by its
        // url, so those actions only work once the image has been loaded through this loader.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
                "wallpaper/images");
        cacheParams.memoryCacheEnabled = false;
        cacheParams.setMemCacheSizePercent(0.1F);
        imageLoader = new ImageLoader(this);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        imageLoader.setExitTasksEarly(false);
        if (type == 1) {
            localWallpapers = dataManager.getLocalPhotos();
            if (localWallpapers == null || localWallpapers.isEmpty()) {
                return false;
            }
            // An index past the end of the list closes the screen.
            if (position >= localWallpapers.size()) {
                return false;
            }
        } else if (type == 2) {
            onlineWallpapers = dataManager.getOnlineWallpapers();
            if (onlineWallpapers == null || onlineWallpapers.isEmpty()) {
                return false;
            }
            if (position >= onlineWallpapers.size()) {
                return false;
            }
            // Runs only for online wallpapers and may show a one-time warning about a connection
            // that is not Wi-Fi.
            showNetworkToast();
        }
        return true;
    }

    private void initViews() {
        // Returns early when the activity is already finishing, so no listeners or adapter are set
        // up.
        if (isFinishing()) {
            return;
        }
        setWallpaperButton = (TextView) findViewById(R.id.set_wallpaper);
        setWallpaperButton.setOnClickListener(this);

        cancelLayout = (LinearLayout) findViewById(R.id.layout_cancel);
        cancelLayout.setOnClickListener(this);

        cropLayout = (LinearLayout) findViewById(R.id.layout_crop);
        cropLayout.setOnClickListener(this);
        deleteLayout = (FrameLayout) findViewById(R.id.layout_delete);
        // Delete is offered only for local wallpapers; for online ones the button is hidden and
        // has no listener.
        if (type == 1) {
            deleteLayout.setVisibility(View.VISIBLE);
            deleteLayout.setOnClickListener(this);
        } else {
            deleteLayout.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(R.id.wallpaper_title);
        sayingView = (TextView) findViewById(R.id.wallpaper_saying);
        sourceView = (TextView) findViewById(R.id.wallpaper_src);
        sourceView.setOnClickListener(this);

        pagerAdapter = new WallpaperPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.preview_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps the current page and one neighbour on each side alive, so the adapter's fragment
        // map holds only those pages.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(position);
        viewPager.setPageTransformer(false, new ZoomPageTransformer());

        updateTitle(position);
        updateSaying(position);

        // The initial refresh waits for the first layout pass, by which point the pager has
        // instantiated its pages and the adapter has recorded the fragment at the start position.
        final ViewTreeObserver observer = viewPager.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (!layoutReady) {
                    layoutReady = true;
                    refreshFragment(position);
                }
            }
        });
    }

    /**
     * Shows the toast only when there is a connection that is not Wi-Fi, and only the first time:
     * the flag is stored as false right after, so later visits stay silent.
     */
    private void showNetworkToast() {
        if (DeviceUtils.isNetworkConnected(getApplicationContext()) &&
                !NetworkUtils.isWifiConnected(this)) {
            if (WallpaperPrefs.getBoolean(getApplicationContext(),
                    "sp_key_hd_wallpaper_show_network", true)) {
                ToastUtils.showToast(this, R.string.toast_network_not_wifi);
                WallpaperPrefs.putBoolean(getApplicationContext(),
                        "sp_key_hd_wallpaper_show_network", false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();
        imageLoader.setPauseWork(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageLoader.pause();
        imageLoader.setPauseWork(true);
        // Writes pending cache data out while the screen is paused.
        imageLoader.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader.release();
        imageLoader.closeCache();
        layoutReady = false;
        if (onlineWallpapers != null) {
            onlineWallpapers.clear();
        }
        if (localWallpapers != null) {
            localWallpapers.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cancel:
                finish();
                break;

            // Deletes the current local wallpaper, returns result code 12 to the caller, and
            // closes the screen.
            case R.id.layout_delete:
                WallpaperPrefs.increment(this,
                        "statistics_1082");
                deleteCurrent();
                setResult(12);
                finish();
                break;

            case R.id.layout_crop:
                cropCurrent();
                break;

            case R.id.wallpaper_src:
                openSource();
                break;

            case R.id.set_wallpaper:
                setCurrentWallpaper();
                break;
        }
    }

    /**
     * Acts only for local wallpapers. It removes the image file when it exists, then asks the
     * repository to drop the entry using the pager index plus 2.
     */
    private void deleteCurrent() {
        File mFile = null;
        if (type == 1) {
            int index = viewPager.getCurrentItem();
            mFile = new File(localWallpapers.get(index).path);
            if (mFile != null && mFile.exists()) {
                mFile.delete();
            }
            this.dataManager.removeLocalWallpaper(index + 2);
        }
    }

    /**
     * Opens the online wallpaper's source url with ACTION_VIEW and does nothing when the url is
     * empty. Any exception or error, such as having no app to handle the link, is caught and
     * dropped.
     */
    private void openSource() {
        if (type == 2) {
            try {
                int index = viewPager.getCurrentItem();
                String srcUrl = onlineWallpapers.get(index).sourceUrl;
                if (!TextUtils.isEmpty(srcUrl)) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(srcUrl));
                    startActivity(mIntent);
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    /**
     * Builds a LocalWallpaperInfo for the crop screen. Local pages pass their stored entry, while
     * online pages get a fresh one filled with source, id, url and title. The image must already
     * be on disk, and for online wallpapers that means the loader's cached file. Cropping before
     * the image has downloaded therefore shows a loading toast instead.
     */
    private void cropCurrent() {
        int index = viewPager.getCurrentItem();
        File mFile = null;
        boolean isLocal = false;
        LocalWallpaperInfo data = new LocalWallpaperInfo();
        if (type == 1) {
            isLocal = true;
            data = localWallpapers.get(index);
            mFile = new File(localWallpapers.get(index).path);
        } else if (type == 2) {
            isLocal = false;
            WallpaperInfo wallpaper = onlineWallpapers.get(index);
            String url = wallpaper.url;
            mFile = imageLoader.getDiskCache().getFile(url);
            data.storyFlag = wallpaper.source;
            data.id = wallpaper.id;
            data.url = wallpaper.url;
            data.title = wallpaper.title;
        }
        if (null != mFile && mFile.exists()) {
            // For online pages this points the info at the cached file in the loader's disk cache.
            data.path = mFile.getPath();
            CropLauncher.startCrop(WallpaperDetailActivity.this,
                    Uri.fromFile(mFile), isLocal, data);
            WallpaperPrefs.increment(getApplicationContext(),
                    "statistics_1071");
        } else {
            ToastUtils.showToast(this, R.string.wallpaper_loading_crop);
        }
    }

    /**
     * Only request code 100 with RESULT_OK matters: it passes RESULT_OK on to this screen's caller
     * and closes the screen. Cancelled results and other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                if (!isFinishing()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Gives access to the loader whose disk cache crop and apply read from.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Updates the header text for the new page. Only online pages are asked to load, because
     * refreshFragment ignores local fragments anyway.
     */
    @Override
    public void onPageSelected(int arg0) {
        updateTitle(arg0);
        updateSaying(arg0);
        if (type == 2) {
            refreshFragment(arg0);
        }
    }

    /**
     * Creates one detail fragment per wallpaper and records each live fragment by position, so the
     * activity can reach the one on screen. The page count is fixed when the adapter is built,
     * from the list chosen by type.
     */
    class WallpaperPagerAdapter extends FragmentStatePagerAdapter {

        private int itemCount;
        private SparseArray<Fragment> fragmentCache;

        public WallpaperPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentCache = new SparseArray<>();
            if (type == 1) {
                itemCount = localWallpapers.size();
            } else if (type == 2) {
                itemCount = onlineWallpapers.size();
            }
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored from saved state instead of a new one from
            // getItem; recording it here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before super destroys the fragment, so the map never hands out
            // a destroyed page.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position whose page is not currently alive.
         */
        public Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            if (type == 1) {
                LocalWallpaperInfo localWallpaper = localWallpapers.get(position);
                result = LocalWallpaperDetailFragment.newInstance(localWallpaper);
            } else if (type == 2) {
                WallpaperInfo onlineWallpaper = onlineWallpapers.get(position);
                result = OnlineWallpaperDetailFragment.newInstance(onlineWallpaper);
            }
            return result;
        }
    }

    /**
     * Does nothing when the page has no live fragment or holds a local one, since isInstance is
     * false for null.
     */
    private void refreshFragment(int position) {
        Fragment digestFragment = pagerAdapter.getCachedFragment(position);
        if (OnlineWallpaperDetailFragment.class.isInstance(digestFragment)) {
            ((OnlineWallpaperDetailFragment) digestFragment).loadWallpaper();
        }
    }

    private void updateTitle(int position) {
        if (type == 2) {
            WallpaperInfo data = onlineWallpapers.get(position);
            // A source of 1 marks a photo story; every other value gets the picked title.
            if (data.source == 1) {
                titleView.setText(R.string.wallpaper_photo_story);
            } else {
                titleView.setText(R.string.wallpaper_picked);
            }
        } else if (type == 1) {
            titleView.setText(R.string.wallpaper_local);
        }
    }

    /**
     * For online pages, the description and the source text each show only when non-empty, and
     * their shared container is hidden when both are empty. For local pages nothing is changed, so
     * the views stay as the layout defines them.
     */
    private void updateSaying(int position) {
        if (type == 2) {
            boolean flag = false;
            String saying = onlineWallpapers.get(position).description;
            if (!TextUtils.isEmpty(saying)) {
                flag = true;
                sayingView.setText(saying);
                sayingView.setVisibility(View.VISIBLE);
            } else {
                sayingView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(onlineWallpapers.get(position).sourceDescription)) {
                flag = true;
                sourceView.setVisibility(View.VISIBLE);
                sourceView.setText(onlineWallpapers.get(position).sourceDescription);
            } else {
                sourceView.setVisibility(View.GONE);
            }
            findViewById(R.id.wallpaper_saying_layout).setVisibility(
                    flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs the image on disk: the stored path for local pages, the loader's cached file for
     * online ones. Otherwise it shows a loading toast and returns. It stores the collection id (0
     * for local) under a counter key and runs ApplyWallpaperTask; only online files are passed as
     * seekable.
     */
    private void setCurrentWallpaper() {
        int position = viewPager.getCurrentItem();
        File file = null;
        boolean isPhotoStory = false;
        int mCollectionId = 0;
        if (type == 1) {
            file = new File(localWallpapers.get(position).path);
            isPhotoStory = (localWallpapers.get(position).storyFlag == 1) ? true : false;
        } else if (type == 2) {
            String url = onlineWallpapers.get(position).url;
            file = imageLoader.getDiskCache().getFile(url);
            mCollectionId = onlineWallpapers.get(position).id;
            isPhotoStory = onlineWallpapers.get(position).source == 1;
        }
        if (null == file || !file.exists()) {
            ToastUtils.showToast(this, R.string.wallpaper_loading_setwallpaper);
            return;
        }
        Point size = wallpaperHelper.getWallpaperSize(getResources(), getWindowManager());
        // Target rect covers the scrolling wallpaper, e.g. 2160x1920 for a 1080x1920 screen.
        Rect rect = new Rect(0, 0, size.x, size.y);
        final WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
        WallpaperPrefs.putInt(getApplicationContext(),
                "statistics_1073", mCollectionId);
        if (null != file && file.exists()) {
            boolean seekable = (type == 2);
            ApplyWallpaperTask task = new ApplyWallpaperTask(this, file, rect,
                    seekable, wpm, isPhotoStory, "");
            task.setCropCallback(new ApplyWallpaperTask.CropCallback() {

                @Override
                public void onCropped(Rect rect) {
                    // The callback's rect parameter hides the outer target rect, so the desired
                    // dimensions come from the size the task reports.
                    wallpaperHelper.setDesiredDimensions(wpm, getWindowManager(),
                            rect.width(), rect.height());
                    WallpaperPrefs.increment(getApplicationContext(),
                            "statistics_1072");
                    ToastUtils.showToast(WallpaperDetailActivity.this,
                            getResources().getString(R.string.set_wallpaper_success));
                    setResult(RESULT_OK);
                    finish();
                }
            });
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Greys out crop at half alpha and disables the set-wallpaper button together; cancel and
     * delete are left as they are.
     */
    public void setActionsEnabled(boolean enabled) {
        cropLayout.setEnabled(enabled);
        cropLayout.setAlpha((enabled) ? 1f : 0.5f);
        setWallpaperButton.setEnabled(enabled);
    }
}
