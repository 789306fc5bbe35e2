package com.lorritec.launcher.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.RadioButton;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.wallpaper.WallpaperTests;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;
import com.lorritec.launcher.wallpaper.server.WallpaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPickerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WallpaperTests.startServer();
    }

    @After
    public void tearDown() {
        WallpaperServer.stop();
        WallpaperRepository2.getInstance().clearAll();
    }

    /** Started as the launcher's menu (from 1) or the home shortcut (from 3) starts it. */
    private WallpaperPickerActivity start(int from) {
        Intent intent = new Intent(context, WallpaperPickerActivity.class).putExtra("key_intent_from", from);
        return Robolectric.buildActivity(WallpaperPickerActivity.class, intent).setup().get();
    }

    static <T> T tab(WallpaperPickerActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return fragment;
    }

    private static int thumbnailWidth(GridView grid) {
        Drawable drawable = ((ThumbnailsImage) grid.getChildAt(0).findViewById(R.id.thumbnail_image)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    @Test
    public void twoTabsFollowTheRadioButtons() {
        WallpaperPickerActivity activity = start(3);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        RadioButton local = (RadioButton) activity.findViewById(R.id.radio_local);
        assertEquals("Local", local.getText().toString());
        local.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tab(activity, 1) instanceof LocalWallpaperFragment);
        assertEquals(1, WallpaperPrefs.getInt(context, "statistics_1068", 0));
    }

    @Test
    public void onlineTabShowsTheServersThumbnailsAndPagesOn() throws Exception {
        WallpaperPickerActivity activity = start(1);
        final OnlineWallpaperFragment online = tab(activity, 0);
        final GridView grid = (GridView) online.getView().findViewById(R.id.gridView_picked);
        WallpaperTests.await(() -> grid.getCount() == 30);

        final String thumbUrl = WallpaperRepository2.getInstance().getOnlineWallpapers().get(0).thumbUrl;
        // the server's thumbnail is a quarter of the 320 px screen wide; the placeholder is a grid cell
        WallpaperTests.await(() -> grid.getChildCount() > 0 && thumbnailWidth(grid) == 80
                && ImageCache.getCacheFile(context, "wallpaper/thumbs", thumbUrl).exists());

        // the grid scrolled to half a screen before its end loads the next page
        online.onScroll(grid, 24, 4, 30);
        WallpaperTests.await(() -> grid.getCount() == 40);
    }

    @Test
    public void aWallpaperSetInTheDetailScreenClosesThePickerWithOk() throws Exception {
        WallpaperPickerActivity activity = start(1);
        OnlineWallpaperFragment online = tab(activity, 0);
        final GridView grid = (GridView) online.getView().findViewById(R.id.gridView_picked);
        WallpaperTests.await(() -> grid.getCount() == 30);
        grid.performItemClick(null, 3, 3);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("key_curr_position", -1));
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
