package com.lorritec.launcher.tools.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorritec.launcher.R;
import com.lorritec.launcher.compat.settings.SystemToggles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitcherActivityTest {

    @Test
    public void tilesFlipTheSettingsAndAnOutsideTapCloses() {
        Application app = RuntimeEnvironment.getApplication();
        SystemToggles toggles = SystemToggles.getInstance(app);
        toggles.setWifiEnabled(false);
        // as the tools notification starts it
        Intent intent = new Intent(app, SwitcherActivity.class).putExtra("extra", true);
        SwitcherActivity activity = Robolectric.buildActivity(SwitcherActivity.class, intent).setup().get();

        // tiles take their label from the layout
        assertEquals(app.getString(R.string.switcher_airplane), ((SwitcherView) activity.findViewById(R.id.switcher_airplane)).label.getText().toString());
        SwitcherView wifi = (SwitcherView) activity.findViewById(R.id.switcher_wifi);
        assertEquals(app.getString(R.string.switcher_wifi), wifi.label.getText().toString());
        wifi.performClick();
        assertTrue(toggles.isWifiEnabled());

        // the torch tile tells the tools notification to refresh (operation 6)
        activity.findViewById(R.id.switcher_flash_light).performClick();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(6, refresh.getIntExtra("extra_tools_notify_operation", 0));

        activity.findViewById(R.id.switcher_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
