package com.lorritec.launcher.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.model.BatteryAppInfo;
import com.lorritec.launcher.mode.ModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class BatteryRankActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void record(SQLiteDatabase db, String pkg, long cpuTicks, long time) {
        ContentValues row = new ContentValues();
        row.put("pkg", pkg);
        row.put("cput", cpuTicks);
        row.put("syst", time);
        db.insert("b_r", null, row);
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(ModeManager.getWorkerThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appsRankByRecordedCpuTimeWithWarningAppsOnTop() throws Exception {
        install("com.example.game");
        install("com.example.chat");
        install("com.example.rogue");
        idle();
        // two readings half a day apart: the game used 300 ticks, the chat app 100
        long now = System.currentTimeMillis();
        SQLiteDatabase db = app.openOrCreateDatabase("b_r.db", 0, null);
        record(db, "com.example.game", 100, now - 12 * 3600000L);
        record(db, "com.example.chat", 50, now - 12 * 3600000L);
        record(db, "com.example.game", 400, now - 60000L);
        record(db, "com.example.chat", 150, now - 60000L);
        db.close();

        BatteryAppInfo rogue = new BatteryAppInfo();
        rogue.packageName = "com.example.rogue";
        ArrayList<BatteryAppInfo> warnings = new ArrayList<BatteryAppInfo>();
        warnings.add(rogue);
        Intent intent = new Intent(app, BatteryRankActivity.class).putExtra("extra_warning_app_list", warnings);
        BatteryRankActivity activity = Robolectric.buildActivity(BatteryRankActivity.class, intent).setup().get();
        idle();

        ListAdapter rows = ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        assertEquals(3, rows.getCount());
        // share of the ticks plus one: 300 of 400 gives 76, 100 of 400 gives 26; the warning app
        // is pinned above with 90
        String[] order = {"com.example.rogue", "com.example.game", "com.example.chat"};
        int[] percents = {90, 76, 26};
        for (int i = 0; i < 3; i++) {
            BatteryInfo row = (BatteryInfo) rows.getItem(i);
            assertEquals(order[i], row.packageName);
            assertEquals(percents[i], row.percent);
        }
    }
}
