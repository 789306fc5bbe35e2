package com.lorritec.launcher.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperTests;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.crop.CropActivity;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalWallpaperFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPicturesFollowTheShortcutsAndTheGalleryPickGoesToCrop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(DeviceUtils.getAppDirectory(), "Sample_Wallpaper");
        WallpaperTests.picture(new File(folder, "photo_story_1.png"), 64, 48);
        WallpaperTests.picture(new File(folder, "mine.png"), 48, 64);
        Intent start = new Intent(context, WallpaperPickerActivity.class).putExtra("key_intent_from", 1);
        WallpaperPickerActivity activity = Robolectric.buildActivity(WallpaperPickerActivity.class, start).setup().get();
        LocalWallpaperFragment local = WallpaperPickerActivityTest.tab(activity, 1);
        final GridView grid = (GridView) local.getView().findViewById(R.id.gridView_picked);
        WallpaperTests.await(() -> grid.getCount() == 4);
        LocalWallpaperInfo first = (LocalWallpaperInfo) grid.getAdapter().getItem(0);
        assertEquals(LocalWallpaperInfo.LocalWallpaperType.GALLERY, first.type);
        int stories = 0;
        for (int i = 2; i < 4; i++) {
            stories += ((LocalWallpaperInfo) grid.getAdapter().getItem(i)).storyFlag;
        }
        assertEquals(1, stories);
        // both photos get a thumbnail, cached under their path
        for (String name : new String[] {"photo_story_1.png", "mine.png"}) {
            final File thumb = ImageCache.getCacheFile(context, "wallpaper/thumbs", new File(folder, name).getPath());
            WallpaperTests.await(thumb::exists);
        }

        grid.performItemClick(null, 0, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.fromFile(new File(folder, "mine.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        assertFalse(crop.getBooleanExtra("extra_from_local_wallpaper", true));
        WallpaperRepository2.getInstance().clearLocalWallpapers();
    }
}
