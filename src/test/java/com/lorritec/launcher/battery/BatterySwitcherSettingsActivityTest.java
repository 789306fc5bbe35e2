package com.lorritec.launcher.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.compat.settings.SystemToggles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatterySwitcherSettingsActivityTest {

    @Test
    public void tappingWifiOffSavesItsShareOfTheStandbyTime() {
        Application app = RuntimeEnvironment.getApplication();
        // the toggles are a process-wide singleton, so the wifi state goes through it
        SystemToggles toggles = SystemToggles.getInstance(app);
        toggles.setWifiEnabled(true);
        // as BatteryMainActivity starts it: the standby time in minutes
        Intent intent = new Intent(app, BatterySwitcherSettingsActivity.class).putExtra("total_time", 200L);
        ActivityController<BatterySwitcherSettingsActivity> controller = Robolectric.buildActivity(BatterySwitcherSettingsActivity.class, intent).setup();
        BatterySwitcherSettingsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(13, list.getAdapter().getCount());

        int wifiRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.switcher_wifi).equals(((BatteryInfo2) list.getAdapter().getItem(i)).technology)) {
                wifiRow = i;
            }
        }
        // wifi saves 5 % of 200 minutes
        TextView summary = (TextView) list.getAdapter().getView(wifiRow, null, list).findViewById(R.id.switcher_summary);
        assertEquals(app.getString(R.string.battery_opti_time, 10), summary.getText().toString());
        list.performItemClick(null, wifiRow, wifiRow);
        assertFalse(toggles.isWifiEnabled());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10, shadowOf(activity).getResultIntent().getIntExtra("switcher_add_time", 0));
    }
}
