package com.lorritec.launcher.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.lorritec.launcher.app.SettingsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherIdManagerTest {
    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(LauncherProvider.class, "com.lorritec.launcher.provider.settings");
        context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ContentValues item = new ContentValues();
        item.put("_id", 41);
        resolver.insert(SettingsContract.FavoritesContract.CONTENT_URI, item);
        long[][] screens = {{5, 1}, {3, 0}};
        for (long[] screen : screens) {
            ContentValues values = new ContentValues();
            values.put("_id", screen[0]);
            values.put("screenRank", screen[1]);
            resolver.insert(SettingsContract.ScreensContract.CONTENT_URI, values);
        }
        LauncherIdManager.reset(context);
    }

    @Test
    public void newIdsFollowTheStoredMaximum() {
        assertEquals(42, LauncherIdManager.allocateItemId());
        assertEquals(43, LauncherIdManager.allocateItemId());
        assertEquals(6, LauncherIdManager.allocateScreenId());
    }

    @Test
    public void screensKeepTheirRankAcrossInsertsAndReorders() {
        assertEquals(Arrays.asList(3L, 5L), LauncherIdManager.getScreenIds());
        assertEquals(1, LauncherIdManager.getScreenIndex(5));
        assertEquals(-1L, (long) LauncherIdManager.getScreenId(2));

        assertEquals(Arrays.asList(6L), LauncherIdManager.insertScreen(context, 1, true));
        assertEquals(Arrays.asList(7L, 8L), LauncherIdManager.insertScreen(context, 4, false));
        LauncherIdManager.reset(context);
        assertEquals(Arrays.asList(3L, 6L, 5L), LauncherIdManager.getScreenIds());

        LauncherIdManager.saveScreenOrder(context, new ArrayList<Long>(Arrays.asList(5L, 3L, 6L)));
        LauncherIdManager.reset(context);
        assertEquals(Arrays.asList(5L, 3L, 6L), LauncherIdManager.getScreenIds());
        assertEquals(2, LauncherIdManager.getScreenIndex(6));

        LauncherIdManager.clearScreens(context);
        LauncherIdManager.reset(context);
        assertEquals(0, LauncherIdManager.getScreenCount());
    }
}
