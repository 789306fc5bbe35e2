package com.lorritec.launcher.wallpaper;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
public class JwanWallPaperServiceTest {

    @Test
    public void chosenAsLiveWallpaperItsHomeScreenEngineReports() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the system's live wallpaper chooser sets it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager manager = WallpaperManager.getInstance(context);
        ComponentName component = new ComponentName(context, JwanWallPaperService.class);
        manager.setWallpaperComponent(component);
        assertEquals(component, manager.getWallpaperInfo().getComponent());
        assertEquals(context.getString(com.lorritec.launcher.R.string.wallpaper_live_description),
                manager.getWallpaperInfo().loadDescription(context.getPackageManager()).toString());

        JwanWallPaperService service = Robolectric.buildService(JwanWallPaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        attachAsHomeScreenEngine(engine);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 480);
        assertEquals(1, context.getSharedPreferences("stat_pref", 0).getInt("1150", 0));
    }

    /** The system attaches an engine through a binder wrapper; a bare one (not a preview) stands in. */
    private static void attachAsHomeScreenEngine(WallpaperService.Engine engine) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Field wrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapper.setAccessible(true);
        Object bare = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper.getType());
        wrapper.set(engine, bare);
    }
}
