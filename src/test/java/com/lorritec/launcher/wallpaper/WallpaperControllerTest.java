package com.lorritec.launcher.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The desktop's wallpaper layer and edit-mode overlay, on a launcher activity as they get it. */
@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private JwanLauncherActivity launcher;

    @Before
    public void setUp() {
        LauncherApplication.appContext = context;
        launcher = Robolectric.buildActivity(JwanLauncherActivity.class).get();
    }

    @Test
    public void theBlurSwitchLaysTheBlurredWallpaperOverTheDesktop() throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(context).setBitmap(picture);
        WallpaperSettings.setNeedRebuildWallpaper(context, false);
        final WallpaperView layer = new WallpaperView(launcher);
        WallpaperController controller = new WallpaperController(launcher, layer);
        // the settings screen's switch
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("action_wallpaper_switcher").putExtra("wallpaper_blur_checked", true));
        WallpaperTests.await(() -> WallpaperHelper.getInstance(context).getBlurBitmap() != null);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // blurred at a quarter of the size
        assertEquals(160, WallpaperHelper.getInstance(context).getBlurBitmap().getWidth());
        controller.onDestroy();
    }

    @Test
    public void theEditModeOverlayOpensThePicker() {
        WallpaperActionView overlay = new WallpaperActionView(launcher);
        overlay.setLauncherActivity(launcher);
        overlay.show();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.wallpaper_menu).getVisibility());
        overlay.findViewById(R.id.wallpaper_settings_choose_wallpaper).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("key_intent_from", 0));
        overlay.hide();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
