package com.lorritec.launcher.mode.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lorritec.launcher.mode.info.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

// the data layer alone: no launcher model loading beside it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageHistoryTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static ItemRecord record(String pkg, long container, int x, long modified) {
        AppInfo app = new AppInfo();
        app.packageName = pkg;
        app.setupIntent(new ComponentName(pkg, pkg + ".Main"));
        app.container = container;
        app.cellX = x;
        app.cellY = 2;
        ItemRecord record = new ItemRecord(app);
        record.modified = modified;
        return record;
    }

    private static List<ItemRecord> all(RecordDao dao) {
        final List<ItemRecord> rows = new ArrayList<ItemRecord>();
        dao.query(null, new RecordFilter() {
            @Override
            public boolean accept(ItemRecord record) {
                rows.add(record);
                return true;
            }
        });
        return rows;
    }

    @Test
    public void historyOutlivesItsDatabaseThroughTheBackup() throws Exception {
        RecordDao dao = new RecordDao(context);
        List<ItemRecord> moves = new ArrayList<ItemRecord>();
        moves.add(record("com.mail", -101L, 3, 0));
        moves.add(record("com.mail", -100L, 1, 0));
        moves.add(record("com.maps", -100L, 2, 0));
        dao.save(moves);
        assertEquals(2, dao.count2());
        new ItemFileStore().save(dao);

        context.deleteDatabase("auhd.db");
        RecordDao fresh = new RecordDao(context);
        assertEquals(0, fresh.count2());
        new ItemFileStore().load(fresh);
        List<ItemRecord> rows = all(fresh);
        assertEquals(2, rows.size());
        ItemRecord mail = "com.mail".equals(rows.get(0).packageName) ? rows.get(0) : rows.get(1);
        assertEquals(-100L, mail.container);
        assertEquals(1, mail.cellX);
        assertEquals(new ComponentName("com.mail", "com.mail.Main"), Intent.parseUri(mail.intentUri, 0).getComponent());
    }

    @Test
    public void historyPast600RowsIsTrimmedToTheNewest500() throws Exception {
        RecordDao dao = new RecordDao(context);
        List<ItemRecord> moves = new ArrayList<ItemRecord>();
        for (int i = 1; i <= 601; i++) {
            moves.add(record("com.app" + i, -100L, 0, i));
        }
        dao.save(moves);
        dao.trimOldest();
        assertEquals(500, dao.count2());
        List<ItemRecord> rows = all(dao);
        assertEquals(102, rows.get(rows.size() - 1).modified);
    }
}
