package com.lorritec.launcher.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorritec.launcher.app.SettingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Map;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchStatisticsTest {
    private static final String[] DAYS = {"sun", "mon", "tues", "wed", "thur", "fri", "sat"};

    @Test
    public void launchesCountOnTodaysColumnAndWeekOldCountsReset() {
        Robolectric.setupContentProvider(LauncherProvider.class, "com.lorritec.launcher.provider.settings");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        for (int id = 1; id <= 2; id++) {
            ContentValues app = new ContentValues();
            app.put("_id", id);
            app.put("iconPackage", "com.app" + id);
            resolver.insert(SettingsContract.FavoritesContract.CONTENT_URI, app);
        }
        LaunchStatistics.recordLaunch(context, 1);
        LaunchStatistics.recordLaunch(context, 1);
        LaunchStatistics.recordLaunch(context, 2);

        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        Cursor c = resolver.query(SettingsContract.StatContract.CONTENT_URI, new String[]{today}, "fid=1", null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        Map<String, LaunchStatistics.LaunchStat> stats =
                LaunchStatistics.getLaunchStats(context, new String[]{"com.app1", "com.app2"});
        assertEquals(2, stats.get("com.app1").launchCount);
        assertEquals(1, stats.get("com.app2").launchCount);

        // eight days without a launch: the week's counts of every app start over
        ContentValues old = new ContentValues();
        old.put("lastTime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        resolver.update(SettingsContract.StatContract.CONTENT_URI, old, null, null);
        LaunchStatistics.recordLaunch(context, 2);
        stats = LaunchStatistics.getLaunchStats(context, null);
        assertEquals(0, stats.get("com.app1").launchCount);
        assertEquals(1, stats.get("com.app2").launchCount);
    }
}
