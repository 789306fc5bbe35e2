package com.lorritec.launcher.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.wallpaper.server.WallpaperServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Shared by the wallpaper tests: the server stand-in and waiting for background work. */
public class WallpaperTests {

    public static void startServer() throws Exception {
        // set by LauncherApplication.onCreate, which these tests don't run yet (robolectric.properties)
        LauncherApplication.appContext = RuntimeEnvironment.getApplication();
        WallpaperServer.start(GlobalConfig.getInstance(RuntimeEnvironment.getApplication())
                .getString("wallpaper.url.host"));
    }

    /** Writes a PNG picture of the given size. */
    public static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
