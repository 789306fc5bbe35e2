/*
 * Shows a swipeable banner carousel of app images and reports clicks on them. setPagerData builds
 * one RemoteImageView per AppInfo2, hands the list to a LoopPagerAdapter on the CustomViewPager,
 * sizes the dot indicator and jumps to a large position near the middle of the int range; the page
 * change listener maps each selected position back to a dot. A Handler advances one page every
 * AUTO_SCROLL_DELAY ms while auto-scroll is on. A touch pauses it until release, detaching drops
 * queued ticks and reattaching re-arms them. Clicks reach the ItemClickListener with the original
 * item and index.
 */
package com.pridevan.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.EnhancedImageLoader;
import com.pridevan.fw.util.BitUtils;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.plus.PlusContext;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.common.ui.LoopPagerAdapter;
import com.pridevan.plus.stats.FuncStatsBatcher;
import com.pridevan.plus.stats.ShownAppsCache;
import com.pridevan.plus.ui.applist.AppCollectionFragment;
import com.qq.xgdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播容器
 *
 */
public class HorizontalPagerContainer extends FrameLayout {

    /**
     * Applied only to pages built after it is set, so setRequestTag has to be called before
     * setPagerData to reach the image requests.
     */
    private Object requestTag;
    
    private CustomViewPager viewPager;
    private PagerIndicatorView indicator;
    private View indicatorBackground; // 指示器背景
   
    private LoopPagerAdapter adapter;

    private AppCollectionFragment.ItemClickListener onAppClickListener;
    private View bannerView;

    /**
     * True only in the two-item case, where pageViews holds four views (two wrap copies) and
     * onPageSelected uses a separate mapping.
     */
    private boolean loopEnabled;

    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs this view,
     * so handleMessage runs there and can touch viewPager directly.
     */
    protected Handler autoScrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Message 0 is the auto-scroll tick: it moves one page forward with animation
                    // and reposts itself, so ticks keep coming until removeMessages(0) or
                    // removeCallbacksAndMessages clears the queue.
                    int current = viewPager.getCurrentItem();
                    int nextPage = current + 1;
                    viewPager.setCurrentItem(nextPage, true);
                    this.sendEmptyMessageDelayed(0, AUTO_SCROLL_DELAY);
                    break;

                default:
                    break;
            }
        }
    };

    private final ArrayList<View> pageViews = new ArrayList<View>();
    private boolean autoScrollEnabled = false;
    private boolean autoScrollWasEnabled = false;
    /**
     * Records a stat when loadedFrom has flag 2, or flag 1 with a non-null container whose request
     * lived over 10000 ms. It always returns false, so ImageLoadHelper still displays the image.
     */
    private final RemoteImageView.ImageInterceptor imageInterceptor = new RemoteImageView.ImageInterceptor() {
        @Override
        public boolean intercept(EnhancedImageLoader.ImageContainer container, String url, Bitmap bitmap,
                Drawable transitionDrawable, int loadedFrom) {
            final boolean externalRequest = BitUtils.containsFlags(loadedFrom, 2);
            boolean networkResult = BitUtils.containsFlags(loadedFrom, 1) && container != null
                    && container.getRequestLifetime() > 10000L;
            boolean ok = externalRequest || networkResult;
            if (ok) {
                FuncStatsBatcher.record(1142);
            }
            return false;
        }
    };

    /**
     * Milliseconds between auto-scroll ticks, and also before the first tick after enabling.
     */
    private static final int AUTO_SCROLL_DELAY = 5000;


    /**
     * <p>Constructor for HorizontalPagerContainer.</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public HorizontalPagerContainer(Context context) {
        this(context, null);
    }

    /**
     * <p>Constructor for HorizontalPagerContainer.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public HorizontalPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * <p>Getter for the field <code>requestTag</code>.</p>
     *
     * @return a {@link java.lang.Object} object.
     */
    public Object getRequestTag() {
        return requestTag;
    }

    /**
     * <p>Setter for the field <code>requestTag</code>.</p>
     *
     * @param requestTag a {@link java.lang.Object} object.
     */
    public void setRequestTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.abc_action_menu_layout, this);
        bannerView = this.findViewById(com.lorritec.launcher.R.id.banner_view);
        viewPager = (CustomViewPager) this.findViewById(com.lorritec.launcher.R.id.view_pager);
        indicatorBackground = findViewById(com.lorritec.launcher.R.id.pager_indicator_bg); // 指示器背景
        // pageChangeListener is a field initializer, which Java runs before this constructor body,
        // so it is already non-null here.
        viewPager.setOnPageChangeListener(pageChangeListener);
        indicator = (PagerIndicatorView) this.findViewById(com.lorritec.launcher.R.id.pager_indicator);
        onViewsReady();
    }

     /**
     * <p>Getter for the field <code>onAppClickListener</code>.</p>
     *
     * @return a {@link com.pridevan.plus.ui.applist.AppCollectionFragment.ItemClickListener} object.
     */
    public AppCollectionFragment.ItemClickListener getOnAppClickListener() {
        return onAppClickListener;
    }

    /**
     * <p>Setter for the field <code>onAppClickListener</code>.</p>
     *
     * @param onAppClickListener a {@link com.pridevan.plus.ui.applist.AppCollectionFragment.ItemClickListener} object.
     */
    public void setOnAppClickListener(AppCollectionFragment.ItemClickListener onAppClickListener) {
        this.onAppClickListener = onAppClickListener;
    }

    /**
     * <p>setPagerData.</p>
     *
     * @param data a {@link java.util.List} object.
     */
    public void setPagerData(List<AppInfo2> data) {
        // Made visible first and hidden again on null or empty input; the early return leaves the
        // previous pages and adapter in place.
        bannerView.setVisibility(View.VISIBLE);
        if (data == null || data.size() == 0) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        pageViews.clear();
        final int dataSize = data.size();
        // Each shown package is queued as pending in the session's ShownAppsCache; if there is no
        // cache, this step is skipped.
        final ShownAppsCache shownCache = PlusContext.getInstance().getSessionManager();
        
        for (int i = 0; i < dataSize; i++) {
            final AppInfo2 appInfo = data.get(i);
            if (shownCache != null) {
                shownCache.addPending(appInfo.getPackageName());
            }
            final RemoteImageView pageView = createPageView(appInfo, i);
            pageViews.add(pageView);
        }

        indicator.removeAllViews();
        // setIndicatorType must come before setNumPages, which throws IllegalArgumentException
        // until a type is set. Type 1 selects dots, so setNumPages(dataSize) then builds one dot
        // per item.
        indicator.setIndicatorType(1);
        indicator.setNumPages(dataSize);
        indicator.setCurrentPager(0);

        // A fresh adapter is made on each call. Infinite paging and the indicator are enabled only
        // with more than one item, so a single banner stays static with no indicator.
        adapter = new LoopPagerAdapter(true);
        viewPager.setAdapter(adapter);
        adapter.setInfinite(dataSize>1);
        indicator.setVisibility(dataSize>1?View.VISIBLE:View.GONE);
        
        // Reset here so that an earlier two-item load does not leave the wrap mapping active.
        loopEnabled = false;
        // 只有两页时需要添加循环项
        if (dataSize > 1 && dataSize < 3) {
            // For two items [A, B] this yields [B, A, B, A]: a copy of the last item before the
            // first and a copy of the first after the last.
            addLoopPages(data);
            loopEnabled = true;
        }

        adapter.setItems(pageViews);
        adapter.notifyDataSetChanged();
        
        if (dataSize > 1) {
            int offset = 1073741823 % dataSize; // 选一个能被数据个数整除的基数出来，不然初始化显示出来的页码不为0
            // Worked values: for 4 items, 1073741823 % 4 = 3 gives pos 1073741820, and 1073741820
            // % 4 = 0. For 3 items the remainder is 0, so pos stays 1073741823.
            int pos = offset != 0 ? 1073741823 - offset : 1073741823;
            viewPager.setCurrentItem(pos);
            if (indicatorBackground != null) {
                indicatorBackground.setVisibility(View.VISIBLE);
            }
        } else {
            if (indicatorBackground != null) {
                indicatorBackground.setVisibility(View.GONE);
            }
        }
    }


    private void addLoopPages(List<AppInfo2> data) {
        // Called before any copies are added, so pageViews.size() - 1 equals dataSize - 1, the
        // last item's index. The copies keep their original index, so a click on a copy reports
        // the same item as the real page.
        int appInfoPosTail = pageViews.size() - 1;
        final RemoteImageView loopReisv = createPageView(data.get(appInfoPosTail), appInfoPosTail);
        // 头部添加复接项
        pageViews.add(0, loopReisv);
        final RemoteImageView loopReisv2 = createPageView(data.get(0), 0);
        pageViews.add(loopReisv2); // 尾部添加复接项
    }

    private RemoteImageView createPageView(final AppInfo2 appInfo, final int idx) {
        final RemoteImageView imageView = new RemoteImageView(getContext());
        imageView.setImageInterceptor(imageInterceptor);
        // Lets a page keep loading when ViewPager detaches it offscreen. RemoteImageView cancels a
        // pending load on detach only when this flag is true, and the flag must be set before
        // loadImage.
        imageView.setCancelLoadingWhenDetachedFromWindow(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (requestTag != null) {
            imageView.setRequestTag(requestTag);
        }
        imageView.loadImage(appInfo.getBannerUrl(), R.drawable.abc_ic_cab_done_holo_dark);
        imageView.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebouncedClick(View v) {
                // The listener is read at click time, so setOnAppClickListener can also be called
                // after setPagerData.
                if (onAppClickListener != null) {
                    onAppClickListener.onItemClick(v, appInfo, idx, true);
                }
            }
        });
        return imageView;
    }

    private void onViewsReady() {
    }

    /**
     * <p>setAutoScrollEnabled.</p>
     *
     * @param enable a boolean.
     */
    public void setAutoScrollEnabled(boolean enable) {
        autoScrollEnabled = enable;
        if (autoScrollHandler != null) {
            // Any queued tick is always cleared before a new one may be posted. Repeated calls
            // therefore never stack several self-reposting ticks, and disabling stops the cycle.
            autoScrollHandler.removeMessages(0);
            if (autoScrollEnabled) {
                autoScrollHandler.sendEmptyMessageDelayed(0, AUTO_SCROLL_DELAY);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Saves the state from before the touch so that release restores it rather than
                // forcing auto-scroll on. Pausing on down keeps a tick from moving the page during
                // a drag.
                autoScrollWasEnabled = autoScrollEnabled;
                setAutoScrollEnabled(false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAutoScrollEnabled(autoScrollWasEnabled);
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /** {@inheritDoc} */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-arms the tick that onDetachedFromWindow dropped, if auto-scroll was still enabled at
        // detach.
        setAutoScrollEnabled(autoScrollEnabled);
    }

    /** {@inheritDoc} */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes every queued message so the self-reposting tick stops while detached;
        // autoScrollEnabled is kept for the next attach.
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int pos) {
            if (loopEnabled) {
                // In the two-item loop the dot index follows the parity of pos, alternating
                // between the two dots.
                indicator.setCurrentPager((pos + 1) % 2);
            } else {
                // Reduces the virtual position to a dot index: with 3 items the start pos
                // 1073741823 gives 0, and the next page, 1073741824, gives 1.
                indicator.setCurrentPager(pos % pageViews.size());
            }
        }
    };

}
