package com.lorritec.launcher.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlusProviderTest {
    private static final String BASE = "content://com.lorritec.launcher.provider.statistics/";

    @Test
    public void statisticsFromOtherProcessesArrive() {
        Robolectric.setupContentProvider(PlusProvider.class, "com.lorritec.launcher.provider.statistics");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ContentValues page = new ContentValues();
        page.put("cid", 3);
        page.put("page", 1);
        resolver.insert(Uri.parse(BASE + "show_page"), page);
        ContentValues func = new ContentValues();
        func.put("k", 1200);
        func.put("v", 4);
        resolver.insert(Uri.parse(BASE + "common_func_statis"), func);
        ContentValues click = new ContentValues();
        click.put("k", "plus_click");
        click.put("v", "1234");
        resolver.insert(Uri.parse(BASE + "click_plus"), click);

        SharedPreferences stats = context.getSharedPreferences("stat_pref", Context.MODE_PRIVATE);
        assertEquals(1, stats.getInt("1103", 0));
        assertEquals(4, stats.getInt("1200", 0));
        assertEquals("1234", stats.getString("plus_click", null));

        Cursor host = resolver.query(Uri.parse(BASE + "get_serhot"), null, null, null, null);
        host.moveToFirst();
        assertEquals("127.0.0.1:8090", host.getString(host.getColumnIndex("server_host")));
        host.close();
    }
}
