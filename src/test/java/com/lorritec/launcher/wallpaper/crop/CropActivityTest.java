package com.lorritec.launcher.wallpaper.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.lorritec.launcher.R;
import com.lorritec.launcher.wallpaper.WallpaperTests;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the crop screen on a picture as CropLauncher does, and waits for its crop box. */
    private CropActivity open(int width, int height) throws Exception {
        File file = WallpaperTests.picture(new File(context.getCacheDir(), "source.png"), width, height);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropLauncher.startCrop(host, Uri.fromFile(file), true, new LocalWallpaperInfo());
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        final CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        WallpaperTests.await(() -> boxes(activity).size() == 1);
        return activity;
    }

    private static List<CropHighlight> boxes(CropActivity activity) {
        return ((CropView) activity.findViewById(R.id.crop_image)).cropBoxes;
    }

    @Test
    public void theCroppedPartBecomesTheWallpaper() throws Exception {
        CropActivity activity = open(800, 400);
        activity.findViewById(R.id.crop_set_wallpaper).performClick();
        WallpaperTests.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Roll mode: the 544x400 middle of the picture scaled to the wallpaper width, 640x470
        assertEquals(640, wallpaper.getWidth());
        assertEquals(470f, wallpaper.getHeight(), 1f);
    }

    @Test
    public void landscapeScrollsAndPortraitFillsOneScreen() throws Exception {
        // the wallpaper is 640x470 (two 320x470 screens): wide pictures give its shape, tall ones half of it
        assertEquals(new Rect(128, 0, 672, 400), boxes(open(800, 400)).get(0).getCropRect(1));
        CropActivity portrait = open(400, 800);
        assertEquals(new Rect(0, 106, 400, 693), boxes(portrait).get(0).getCropRect(1));
        assertTrue(portrait.findViewById(R.id.crop_fixed).isSelected());
    }
}
