package com.lorritec.launcher.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;

import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.WidgetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoritesDbHelperTest {
    private Context context;
    private long screen;
    private int cols;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(LauncherProvider.class, "com.lorritec.launcher.provider.settings");
        context = RuntimeEnvironment.getApplication();
        ModeManager.init(context);
        cols = (int) ModeManager.getInstance().getCurrentMode().getConfig().getColumnCount();
        for (String pkg : new String[]{"com.mail", "com.maps", "com.notes"}) {
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        }
        LauncherIdManager.reset(context);
        screen = LauncherIdManager.insertScreen(context, 0, true).get(0);
    }

    private AppInfo app(String pkg, long container, int x, int y) {
        AppInfo app = new AppInfo();
        app.packageName = pkg;
        app.setupIntent(new ComponentName(pkg, pkg + ".Main"));
        app.setTitle(pkg);
        app.container = container;
        app.screen = screen;
        app.cellX = x;
        app.cellY = y;
        return app;
    }

    private List<Long> load(InfoCaches caches, String... unseen) {
        return FavoritesDbHelper.loadItems(context, caches, new HashSet<String>(Arrays.asList(unseen)), new ArrayList<AppInfo>());
    }

    @Test
    public void savesAndLoadsAppsFoldersWidgetsAndGadgets() {
        InfoCaches caches = new InfoCaches();
        caches.widgetPool.addItem(app("com.mail", -100L, 0, 0));
        FolderInfo folder = new FolderInfo();
        folder.container = -100L;
        folder.screen = screen;
        folder.cellX = 1;
        folder.cellY = 0;
        folder.category = 2;
        folder.addWithoutNotify(app("com.maps", -1L, 0, 0));
        folder.addWithoutNotify(app("com.notes", -1L, 0, 0));
        caches.iconCache.addItem(folder);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.mail", "com.mail.Widget");
        shadowOf(AppWidgetManager.getInstance(context)).putWidgetInfo(5, provider);
        WidgetInfo widget = new WidgetInfo(5, provider.provider);
        widget.container = -100L;
        widget.screen = screen;
        widget.cellX = 0;
        widget.cellY = 1;
        widget.spanX = 2;
        widget.spanY = 1;
        caches.layoutPool.addItem(widget);
        DigitalClockInfo clock = new DigitalClockInfo();
        clock.setAppWidgetId(12289);
        clock.container = -100L;
        clock.screen = screen;
        clock.cellX = 0;
        clock.cellY = 2;
        caches.bitmapPool.addItem(clock);
        FavoritesDbHelper.updateAll(context, caches);

        InfoCaches loaded = new InfoCaches();
        assertEquals(0, load(loaded, "com.mail", "com.maps", "com.notes").size());
        assertEquals("com.mail", loaded.widgetPool.getItem(0).packageName);
        FolderInfo back = loaded.iconCache.getItem(0);
        assertEquals(2, back.category);
        assertEquals(2, back.size());
        assertEquals("com.maps", back.get(0).packageName);
        assertEquals(new ComponentName("com.mail", "com.mail.Widget"), loaded.layoutPool.getItem(0).provider);
        assertEquals(2, loaded.layoutPool.getItem(0).spanX);
        assertTrue(loaded.bitmapPool.getItem(0).isDigitalClock());
    }

    @Test
    public void folderChildrenAreStoredOffScreenWithTheirSlotAbove4096() {
        FolderInfo folder = new FolderInfo();
        folder.container = -100L;
        folder.screen = screen;
        folder.cellX = 0;
        folder.cellY = 0;
        folder.addWithoutNotify(app("com.maps", -1L, 0, 0));
        folder.addWithoutNotify(app("com.notes", -1L, 0, 0));
        FavoritesDbHelper.updateItem(context, folder);
        assertEquals(2, folder.size());
        // a single app moved into the folder keeps its grid place in the slot number
        AppInfo mail = app("com.mail", folder.itemId, 2, 1);
        FavoritesDbHelper.updateItem(context, mail);

        Cursor c = context.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                new String[]{"iconPackage", "cellX", "screen"}, "container=?",
                new String[]{String.valueOf(folder.itemId)}, "cellX");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "@" + c.getInt(1) + "/" + c.getLong(2));
        }
        c.close();
        assertEquals(Arrays.asList("com.maps@4096/-1", "com.notes@4097/-1",
                "com.mail@" + (4096 + cols + 2) + "/-1"), rows);
    }

    @Test
    public void loadDropsRowsOffTheGridUninstalledAppsAndLoneFolders() {
        InfoCaches caches = new InfoCaches();
        caches.widgetPool.addItem(app("com.mail", -100L, cols, 0));
        caches.widgetPool.addItem(app("com.gone", -100L, 1, 1));
        FolderInfo lone = new FolderInfo();
        lone.container = -100L;
        lone.screen = screen;
        lone.cellX = 2;
        lone.cellY = 2;
        lone.addWithoutNotify(app("com.notes", -1L, 0, 0));
        caches.iconCache.addItem(lone);
        FavoritesDbHelper.updateAll(context, caches);

        HashSet<String> unseen = new HashSet<String>(Arrays.asList("com.mail", "com.notes"));
        InfoCaches loaded = new InfoCaches();
        List<Long> dropped = FavoritesDbHelper.loadItems(context, loaded, unseen, new ArrayList<AppInfo>());
        assertEquals(3, dropped.size());
        assertTrue(loaded.isEmpty());
        // the app of a one-app folder goes back to the unplaced apps
        assertTrue(unseen.contains("com.notes"));
        FavoritesDbHelper.deleteItemsByIds(context, dropped);
        Cursor c = context.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                new String[]{"_id"}, "container<0", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
