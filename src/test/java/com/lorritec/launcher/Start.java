package com.lorritec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.server.CloudServer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command: starts the activity named by -Dstart (the HOME activity by default) on a
 * device with a few launchable apps and a signed own package, and saves a screenshot of its window
 * to target/start-NAME.png. mvn -B -q test -Dtest=Start [-Dstart=com.lorritec.launcher.x.Y]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LauncherApplication.class)
@LazyApplication(LazyLoad.ON)
public class Start {
    public static final String[][] APPS = {
            {"com.example.mail", "Mail"}, {"com.example.camera", "Camera"},
            {"com.example.music", "Music"}, {"com.example.maps", "Maps"}, {"com.example.notes", "Notes"}};

    /**
     * What any device gives: launchable apps (SignedPackages signs every package). Installed
     * before the application starts (@LazyApplication), as on a device.
     */
    public static void prepareDevice() {
        Context context = ActivityThread.currentActivityThread().getSystemContext();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (String[] app : APPS) {
            ComponentName cn = new ComponentName(app[0], app[0] + ".MainActivity");
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            info.applicationInfo.enabled = true;
            ActivityInfo activity = new ActivityInfo();
            activity.name = cn.getClassName();
            activity.packageName = app[0];
            activity.nonLocalizedLabel = app[1];
            activity.applicationInfo = info.applicationInfo;
            activity.exported = true;
            pm.installPackage(info);
            pm.addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        CloudServer.start(GlobalConfig.getInstance(RuntimeEnvironment.getApplication()).getCloudHost());
        String name = System.getProperty("start", "com.lorritec.launcher.launcher.JwanLauncherActivity");
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.endsWith(".JwanLauncherActivity")) {
            intent.addCategory(Intent.CATEGORY_HOME);
            // A user who has been through the guide (-Dstart=com.lorritec.launcher.guide.GuideActivity shows it).
            com.lorritec.launcher.prefs.DefaultPrefs.putInt(RuntimeEnvironment.getApplication(), "sp_key_guide_version_code", 8);
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The desktop loads on a worker thread; the loading view goes when it is bound.
        for (int i = 0; i < 400 && activity.findViewById(R.id.progress_view) != null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", "start-" + cls.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("started " + name + ", screenshot " + out.getAbsolutePath());
    }
}
