package com.lorritec.launcher.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperTests;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;
import com.lorritec.launcher.wallpaper.preview.TouchImageView;
import com.lorritec.launcher.wallpaper.server.WallpaperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WallpaperRepository2 store = WallpaperRepository2.getInstance();

    @After
    public void tearDown() {
        WallpaperServer.stop();
        store.clearAll();
        store.clearLocalWallpapers();
    }

    /** Started as the grids start it. */
    private WallpaperDetailActivity start(int type, int position) {
        Intent intent = new Intent(context, WallpaperDetailActivity.class)
                .putExtra("key_type", type).putExtra("key_curr_position", position);
        return Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get();
    }

    private static boolean shown(WallpaperDetailActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TouchImageView image = (TouchImageView) page.findViewById(R.id.touch_image_view);
            if (page.getLeft() == pager.getScrollX() && image.getDrawable() != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void localPagesShowTheirPictureAndDeleteOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(DeviceUtils.getAppDirectory(), "Sample_Wallpaper");
        store.getLocalWallpapers();
        for (String name : new String[] {"a.png", "b.png"}) {
            LocalWallpaperInfo info = new LocalWallpaperInfo();
            info.type = LocalWallpaperInfo.LocalWallpaperType.PHOTO;
            info.path = WallpaperTests.picture(new File(folder, name), 64, 48).getPath();
            store.addLocalWallpaper(info);
        }
        final WallpaperDetailActivity activity = start(1, 1);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.preview_pager)).getCurrentItem());
        assertEquals("Local", ((TextView) activity.findViewById(R.id.wallpaper_title)).getText().toString());
        WallpaperTests.await(() -> shown(activity));

        activity.findViewById(R.id.layout_delete).performClick();
        assertFalse(new File(folder, "b.png").exists());
        assertEquals(12, shadowOf(activity).getResultCode());
        assertEquals(1, store.getLocalPhotos().size());
    }

    @Test
    public void anOnlinePictureSetAsWallpaperIsSavedAndFoundAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WallpaperTests.startServer();
        final Boolean[] loaded = new Boolean[1];
        WallpaperRepository.LoadCallback callback = (changed, local) -> loaded[0] = changed;
        new WallpaperRepository(context).loadCache(callback);
        WallpaperTests.await(() -> loaded[0] != null);

        final WallpaperDetailActivity activity = start(2, 0);
        assertEquals("Photo story", ((TextView) activity.findViewById(R.id.wallpaper_title)).getText().toString());
        assertEquals("Saying 40", ((TextView) activity.findViewById(R.id.wallpaper_saying)).getText().toString());
        WallpaperTests.await(() -> shown(activity) && activity.findViewById(R.id.set_wallpaper).isEnabled());
        activity.findViewById(R.id.set_wallpaper).performClick();
        WallpaperTests.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(640, wallpaper.getWidth());

        // the copy kept of a photo story is listed again, as one, when the local list is read anew
        store.clearLocalWallpapers();
        store.getLocalWallpapers();
        loaded[0] = null;
        new WallpaperRepository(context).loadLocal(callback);
        WallpaperTests.await(() -> loaded[0] != null);
        List<LocalWallpaperInfo> photos = store.getLocalPhotos();
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).fileName.startsWith("photo_story"));
        assertEquals(1, photos.get(0).storyFlag);
    }
}
