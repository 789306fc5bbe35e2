package com.lorritec.launcher.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BatteryMainActivityTest {

    @Test
    public void showsTheLevelAndCleansTheBackgroundApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no clean in the last five minutes
        LauncherApplication.lastStartTime = 0;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        RunningAppProcessInfo game = new RunningAppProcessInfo("com.example.game", 1000, new String[]{"com.example.game"});
        game.importance = 400;
        am.setProcesses(Collections.singletonList(game));

        // wifi, location and sync off, low brightness: the estimate is the table's alone
        SystemToggles.getInstance(app).setWifiEnabled(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        ContentResolver.setMasterSyncAutomatically(false);

        ActivityController<BatteryMainActivity> controller = Robolectric.buildActivity(BatteryMainActivity.class).setup();
        BatteryMainActivity activity = controller.get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.battery_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.battery_stand_time), ((TextView) activity.findViewById(R.id.battery_top_summary)).getText().toString());

        // the ring turns to the level; the optimise panel shows after 3 s with the background app count
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("50 %", ((TextView) activity.findViewById(R.id.battery_layout_text_view)).getText().toString());
        TextView button = (TextView) activity.findViewById(R.id.bottom_btn);
        assertEquals(app.getString(R.string.battery_tap_to_clear), button.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.battery_item_process_info)).getText().toString());
        button.performClick();
        for (int i = 0; i < 200 && !"com.example.game".equals(am.getBackgroundPackage()); i++) {
            Thread.sleep(10);
        }
        assertEquals("com.example.game", am.getBackgroundPackage());

        // standby plus the cleaning share make 67 % of the estimate: 820 min at 50 %
        controller.pause().stop().destroy();
        long shown = DefaultPrefs.getLong(app, "sp_key_battery_stand_time", 0) + DefaultPrefs.getLong(app, "sp_key_battery_process_add_time", 0);
        assertEquals(820 * 60000L * 67 / 100, shown, 2);
    }
}
