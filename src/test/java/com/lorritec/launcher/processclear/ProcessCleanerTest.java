package com.lorritec.launcher.processclear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessCleanerTest.ShadowMemoryActivityManager.class)
public class ProcessCleanerTest {

    /** The device reports 2048 kB of PSS for every process. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 2048;
            return new Debug.MemoryInfo[]{info};
        }
    }

    private static RunningAppProcessInfo proc(String name, int importance) {
        RunningAppProcessInfo p = new RunningAppProcessInfo(name, 1000, new String[]{name});
        p.importance = importance;
        return p;
    }

    @Test
    public void killsBackgroundAppsButKeepsImeLauncherSystemAndHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.other.home";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // the killable app comes first: a later kill of a kept one would replace it as the last killed
        am.setProcesses(Arrays.asList(proc("com.example.game", 400), proc("com.example.music", 300),
                proc("com.example.ime", 400), proc("com.lorritec.launcher:sto", 400),
                proc("android", 400), proc("com.other.home", 400)));

        final long[] heavy = {-1, -1};
        ProcessCleaner cleaner = new ProcessCleaner(app, new ProcessCleaner.ScanCallback() {
            @Override
            public void onScanResult(long memory, int heavyCount) {
                heavy[0] = heavyCount;
                heavy[1] = memory;
            }
        });
        cleaner.scanProcesses(true);
        for (int i = 0; i < 200 && heavy[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // game (400) and music (300) are collected; only the game counts as heavy and is measured
        assertEquals(1, heavy[0]);
        assertEquals(2048, heavy[1]);

        cleaner.killPendingProcesses();
        for (int i = 0; i < 200 && !"com.example.music".equals(am.getBackgroundPackage()); i++) {
            Thread.sleep(10);
        }
        assertEquals("com.example.music", am.getBackgroundPackage());
    }
}
