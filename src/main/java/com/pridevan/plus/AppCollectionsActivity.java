/*
 * Activity that shows one app category as two tabbed pages inside a sliding pane, whose side menu
 * switches the category. onCreate reads the request from saved state or the intent and finishes
 * when it is missing or has no cid; otherwise it builds the cache manager, pane, pager and title
 * bar and sets pendingReload. The first onResume then builds the pager adapter. Picking a category
 * calls setCategory, which rewrites the request and rebuilds the pager, title and header color.
 * Back and menu keys drive the pane, and later lifecycle steps flush session and stats data, pause
 * updates and cancel requests.
 */
package com.pridevan.plus;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.lorritec.launcher.R;
import com.pridevan.fw.util.UiUtils;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.plus.cache.PresentationCacheManager;
import com.lorritec.launcher.launcher.ToastUtils;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.process.ProcessBaseActivity;
import com.pridevan.plus.stats.FuncStatsBatcher;
import com.pridevan.plus.stats.ShownAppsCache;
import com.pridevan.plus.stats.StatsReporter;
import com.pridevan.plus.view.EnhancedSlidingPaneLayout;
import com.pridevan.plus.view.SlidingPaneLayoutCompact;
import com.pridevan.plus.widget.AppCategoriesWidget;
import com.pridevan.plus.widget.PagerSlidingTabStrip;
import com.pridevan.plus.widget.PlusTitlebar;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AppCollectionsActivity extends ProcessBaseActivity {
    /** Fid set when the category is changed from the side menu. */
    public static final String defaultFid = Integer.toString(-102030);

    /**
     * The three lists are indexed by numeric category id and hold ten entries each, so
     * categoryCount is 10 and ids wrap with modulo when read.
     */
    private static final ArrayList<Integer> categoryNames = new ArrayList<Integer>();
    private static final ArrayList<Integer> categoryColors;
    private static final ArrayList<Integer> statCodes;
    private static final int categoryCount;

    /**
     * Only cleared in onDestroy; nothing in this class posts to it.
     */
    private final Handler handler = new Handler();

    private RequestParams request = new RequestParams();

    private EnhancedSlidingPaneLayout slidingPane;

    private PresentationCacheManager appManager;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private CollectionPagerAdapter pagerAdapter;
    private PlusTitlebar titleBar;

    /**
     * Set whenever the request changes; refreshPager consumes it to rebuild the adapter only once
     * per change.
     */
    private boolean pendingReload;
    /**
     * True after a back press has opened the pane, so the next back press with the pane still open
     * finishes the activity.
     */
    private boolean exitPending;

    private View itemsLayout;
    private AppCategoriesWidget categoriesWidget;

    public PresentationCacheManager getAppManager() {
        return appManager;
    }

    private View.OnClickListener backClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (slidingPane != null) {
                if (slidingPane.isPaneOpen()) {
                    slidingPane.closePane();
                } else {
                    slidingPane.openPane();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.qq.xgdemo.R.layout.abc_action_bar_home);

        enableMenuKey();

        // When request is null the first branch finishes, so the cid check never dereferences it.
        request = RequestParams.fromBundleOrIntent(savedInstanceState, getIntent());
        if (request == null) {
            finish();
        }
        else if(TextUtils.isEmpty(request.cid)) {
            finish();
        }
        else {
            // appManager must exist before initSlidingPane, which hands it to the categories
            // widget.
            appManager = new PresentationCacheManager(getApplicationContext());
            appManager.resumeUpdates();

            initSlidingPane();
            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.app_plus__tab_strip);
            viewPager = (ViewPager) findViewById(R.id.app_plus__pager);
            viewPager.setPageTransformer(false, new NoOpPageTransformer());
            titleBar = (PlusTitlebar) findViewById(R.id.app_plus__title_bar);
            titleBar.setBackIconOnClickListener(backClickListener);

            // The adapter is not built here; onResume runs refreshPager, which sees this flag.
            pendingReload = true;
        }
    }

    private void enableMenuKey() {
        // The flag is looked up by reflection; failures are ignored.
        try {
            Window window = getWindow();
            final Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            // The field is static, so no instance is passed to getInt.
            final int flag = field.getInt(null);
            window.addFlags(flag);
        }
        catch (Exception e) {
            // ignore
        }
    }

    private void initSlidingPane() {
        slidingPane = (EnhancedSlidingPaneLayout) findViewById(R.id.app_plus__sliding_pane_layout);
        itemsLayout = findViewById(R.id.app_plus__sliding_items_layout);

        if (slidingPane != null) {
            categoriesWidget = (AppCategoriesWidget) findViewById(R.id.app_plus__app_categories_widget);
            categoriesWidget.setApplicationManager(appManager);
            categoriesWidget.setOnCategoryChangeListener(categoryChangeListener);
            slidingPane.setSliderFadeColor(Color.TRANSPARENT);
            slidingPane.setShadowResourceLeft(com.qq.xgdemo.R.drawable.abc_ic_commit_search_api_holo_light);
            slidingPane.setParallaxDistance(200);
            slidingPane.setPanelSlideListener(slideListener);
            // Runs before the pager exists; this call only touches the widget selection and the
            // title background.
            applyCategory(request.cid);
        }
    }

    private void applyCategory(String categoryId) {
        int cid;
        try {
            // The color index comes from request.cid, not from categoryId; a non-numeric cid falls
            // back to category 1.
            cid = Integer.parseInt(request.cid);
        }
        catch(Exception e) {
            cid = 1;
        }

        if (categoriesWidget != null) {
            categoriesWidget.setSelectedCategory(cid);
        }

        View titleLayout = findViewById(R.id.app_plus__title_layout);
        // Index 0 holds 0, which the check below skips, so cid 0 or 10 keeps the current
        // background; cid 12 uses index 2.
        int colorResId = categoryColors.get(cid % categoryColors.size());
        if (colorResId > 0) {
            titleLayout.setBackgroundColor(getResources().getColor(colorResId));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Three outcomes: pane closed arms the exit and opens it; pane open and not armed
                // closes it; pane open and armed (or no pane) finishes.
                if (slidingPane != null && (!slidingPane.isPaneOpen() || !exitPending)) {
                    if (!slidingPane.isPaneOpen()) {
                        exitPending = true;
                        ToastUtils.showToast(this, R.string.app_plus__press_again_to_exit);
                        // exitPending is set before openPane so onPanelOpened sees it and skips
                        // the open-menu report.
                        slidingPane.openPane();
                        break;
                    }
                    exitPending = false;
                    slidingPane.closePane();
                    break;
                }
                finish();
                break;

            case KeyEvent.KEYCODE_MENU:
                if (slidingPane != null) {
                    if (slidingPane.isPaneOpen()) {
                        exitPending = false;
                        slidingPane.closePane();
                    } else {
                        slidingPane.openPane();
                    }
                    break;
                }
                // without a sliding pane the default handling applies
            default:
                handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each request field is stored under its own key so a recreated activity can rebuild the
        // request from the saved bundle.
        outState.putString("param_fid", request.fid);
        outState.putString("param_cid", request.cid);
        outState.putString("param_scid", request.scid);
        outState.putString("param_cli_Id", request.cliId);
        outState.putString("param_vc", request.vc);
        outState.putString("param_rm", request.rm);
        outState.putString("param_ser_hot", request.serHot);
    }

    static {
        categoryNames.add(R.string.cat_name_builtin);
        categoryNames.add(R.string.cat_name_game);
        categoryNames.add(R.string.cat_name_social);
        categoryNames.add(R.string.cat_name_entertainment);
        categoryNames.add(R.string.cat_name_shopping);
        categoryNames.add(R.string.cat_name_photography);
        categoryNames.add(R.string.cat_name_reading);
        categoryNames.add(R.string.cat_name_utilities);
        categoryNames.add(R.string.cat_name_lifestyle);
        categoryNames.add(R.string.cat_name_media);

        categoryColors = new ArrayList<Integer>();
        categoryColors.add(0);
        categoryColors.add(com.tencent.mtademo.R.id.txt_account);
        categoryColors.add(com.tencent.mtademo.R.id.txt_passwd);
        categoryColors.add(com.tencent.mtademo.R.id.btn_sign_in);
        categoryColors.add(com.tencent.mtademo.R.id.btn_not_sign_in);
        categoryColors.add(com.tencent.mtademo.R.id.editText3);
        categoryColors.add(com.tencent.mtademo.R.id.editText4);
        categoryColors.add(R.color.app_plus__category_utilities);
        categoryColors.add(R.color.app_plus__category_lifestyle);
        categoryColors.add(R.color.app_plus__category_media);

        statCodes = new ArrayList<Integer>();
        statCodes.add(0);
        statCodes.add(1132);
        statCodes.add(1133);
        statCodes.add(1134);
        statCodes.add(1135);
        statCodes.add(1136);
        statCodes.add(1137);
        statCodes.add(1138);
        statCodes.add(1139);
        statCodes.add(1140);

        // Evaluated after categoryNames is filled, so it holds 10.
        categoryCount = categoryNames.size();
    }

    void setCategory(String categoryId, String subCategoryId) {
        // The restart happens even when the category is unchanged and the method returns early.
        RequestManager.restart();

        if (request.cid != null && request.cid.equals(categoryId)) {
            return;
        }

        // Moving to a new category resets fid to defaultFid and flags a reload, and refreshPager
        // rebuilds immediately instead of waiting for onResume.
        request.fid = defaultFid;
        request.cid = categoryId;
        request.scid = subCategoryId;
        pendingReload = true;

        refreshPager();
        applyCategory(request.cid);
    }

    @Override
    protected void onResume() {
        // Called before super.onResume; on the first resume pendingReload, set in onCreate, builds
        // the pager, and later resumes do nothing unless a reload is pending.
        refreshPager();
        super.onResume();

        // Holds null until PlusContext.init has run.
        ShownAppsCache shownAppsCache = PlusContext.getInstance().getSessionManager();
        if (shownAppsCache != null) {
            shownAppsCache.commitIfExpired();
        }
    }

    void refreshPager() {
        if (pendingReload) {
            // Resetting lastPage lets the manual onPageSelected(0) below report page 0 again for
            // the new category.
            lastPage = -1;
            pagerAdapter = new CollectionPagerAdapter(this, getSupportFragmentManager(), request);
            viewPager.setAdapter(pagerAdapter);
            // A limit equal to the page count (2) keeps every tab's fragment alive.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            tabStrip.setOnPageChangeListener(pageChangeListener);
            // Invoked by hand so sliding is enabled and page 0 is reported without waiting for a
            // page change.
            pageChangeListener.onPageSelected(0);
            tabStrip.setViewPager(viewPager);
            tabStrip.setSelectedTab(0);
            pendingReload = false;

            updateTitle(request.cid);
        }
    }

    private void updateTitle(String categoryId) {
        int cid;
        try {
            cid = Integer.parseInt(categoryId);
        }
        catch(Exception e) {
            cid = 1;
        }
        // Same fallback as applyCategory: a bad id gives category 1, and ids wrap at 10, so 13
        // shows the name at index 3.
        setTitle(getString(categoryNames.get(cid % categoryNames.size())));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On stop the session store merges its shown-app data and the stats batcher flushes, so
        // data is persisted whenever the activity leaves the screen.
        ShownAppsCache shownAppsCache = PlusContext.getInstance().getSessionManager();
        if (shownAppsCache != null) {
            shownAppsCache.mergeIntoStore();
        }

        FuncStatsBatcher.flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // request is null only when onCreate finished early; then nothing was started and cleanup
        // is skipped.
        if(request != null) {
            if(appManager != null) {
                appManager.pauseUpdates();
            }

            pendingReload = false;
            // Passing null presumably cancels requests without filtering by tag; pendingReload is
            // cleared so no rebuild follows.
            RequestManager.cancelRequests(null);
        }
    }

    public RequestParams getRequest() {
        return request;
    }

    private int lastPage = -1;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (slidingPane != null) {
                // The side pane can be dragged only while the first tab is shown.
                slidingPane.setSlidingEnabled(position == 0);
            }
            // Reports only real page changes; a cid that fails to parse silently skips the report.
            if (lastPage != position) {
                lastPage = position;
                try {
                    int cid = Integer.parseInt(request.cid);
                    StatsReporter.reportShowPage(getApplicationContext(), cid, position);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final AppCategoriesWidget.OnCategoryChangeListener categoryChangeListener = new AppCategoriesWidget.OnCategoryChangeListener() {
        @Override
        public void onCategoryChanged(int categoryId, boolean isUser) {
            // Only ids 1 to 9 are accepted, so index 0 (the built-in name) is never chosen from
            // the side menu.
            if (categoryId > 0 && categoryId < categoryCount) {
                setCategory(Integer.toString(categoryId), "");
                slidingPane.closePane();

                if (isUser) {
                    // categoryId is below 10, so the modulo leaves it unchanged; id 3 reports code
                    // 1134.
                    int idx = categoryId % statCodes.size();
                    int code = statCodes.get(idx);
                    StatsReporter.reportCommonFunc(AppCollectionsActivity.this, code, 0);
                }
            }
        }
    };

    private final SlidingPaneLayoutCompact.PanelSlideListener slideListener = new SlidingPaneLayoutCompact.PanelSlideListener() {
        private final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // DecelerateInterpolator with factor 2 gives 1-(1-x)^4, so half-open (0.5) already
            // shows the items at alpha 0.9375.
            float alpha = interpolator.getInterpolation(slideOffset);
            itemsLayout.setAlpha(alpha);
        }

        @Override
        public void onPanelOpened(View panel) {
            if (UiUtils.isActivityAlive(AppCollectionsActivity.this)) {
                // An open triggered by the back key is not reported as a menu open.
                if (!exitPending) {
                    StatsReporter.reportCommonFunc(AppCollectionsActivity.this, 1131, 0);
                }
            }
        }

        @Override
        public void onPanelClosed(View panel) {
            // Any close disarms the pending exit, so the next back press starts the sequence
            // again.
            exitPending = false;
        }
    };
}
