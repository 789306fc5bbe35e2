package com.lorritec.launcher.tools.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.lorritec.launcher.R;
import com.lorritec.launcher.compat.settings.SystemToggles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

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

        // a long press opens the tile's settings and does not flip it as well
        long down = SystemClock.uptimeMillis();
        wifi.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        wifi.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(toggles.isWifiEnabled());

        // the torch tile tells the tools notification to refresh (operation 6)
        activity.findViewById(R.id.switcher_flash_light).performClick();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(6, refresh.getIntExtra("extra_tools_notify_operation", 0));

        activity.findViewById(R.id.switcher_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
