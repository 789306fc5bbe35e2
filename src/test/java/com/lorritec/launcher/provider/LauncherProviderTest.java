package com.lorritec.launcher.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorritec.launcher.app.SettingsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherProviderTest {
    private static final Uri FAVORITES = SettingsContract.FavoritesContract.CONTENT_URI;
    private static final Uri STAT = SettingsContract.StatContract.CONTENT_URI;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(LauncherProvider.class, "com.lorritec.launcher.provider.settings");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String title(long id) {
        Cursor c = resolver.query(FAVORITES, new String[]{"title"}, "_id=?", new String[]{String.valueOf(id)}, null);
        String title = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return title;
    }

    @Test
    public void crudThroughResolverWithChangeNotification() {
        ContentValues values = new ContentValues();
        values.put("title", "Mail");
        values.put("itemType", 0);
        long id = ContentUris.parseId(resolver.insert(FAVORITES, values));
        assertEquals("Mail", title(id));

        values.put("title", "Post");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(FAVORITES, id), values, null, null));
        assertEquals("Post", title(id));
        assertEquals(1, resolver.delete(FAVORITES, "_id=" + id, null));
        assertEquals(null, title(id));
        // favorites notify; screens and stat are written with notify=false; nothing inserted, no uri
        Uri screen = resolver.insert(SettingsContract.ScreensContract.CONTENT_URI, new ContentValues());
        assertEquals(null, resolver.insert(FAVORITES, null));
        List<Uri> notified = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri change : shadowOf(resolver).getNotifiedUris()) {
            notified.add(change.uri);
        }
        assertEquals(2, Collections.frequency(notified, ContentUris.withAppendedId(FAVORITES, id)));
        assertTrue(notified.contains(FAVORITES));
        assertFalse(notified.contains(screen));
    }

    @Test
    public void wholeSelectAsProjectionAndRawStatUpdate() {
        ContentValues values = new ContentValues();
        values.put("fid", 7);
        values.put("mon", 2);
        resolver.insert(STAT, values);
        resolver.update(STAT, null, "update stat set mon = mon + 1 where fid = 7", null);
        Cursor c = resolver.query(STAT, new String[]{"(sun+mon) as n,modified from stat where fid = 7 -- "}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        assertTrue(c.getLong(1) > 0);
        c.close();
    }
}
