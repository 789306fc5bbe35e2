package com.lorritec.launcher.compat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemTogglesTest {

    @Test
    public void readsAndFlipsTheToggles() {
        Context context = RuntimeEnvironment.getApplication();
        SystemToggles toggles = SystemToggles.getInstance(context);
        assertTrue(toggles.setWifiEnabled(false));
        assertFalse(toggles.isWifiEnabled());
        assertTrue(toggles.setWifiEnabled(true));
        assertTrue(toggles.isWifiEnabled());

        toggles.setSoundMode(context, false, true);
        assertFalse(toggles.isSilentMode(context));
        assertTrue(toggles.isVibrateOn(context));
        toggles.setSoundMode(context, true, false);
        assertTrue(toggles.isSilentMode(context));

        toggles.setAutoRotate(context, true);
        assertTrue(toggles.isAutoRotateEnabled(context));
        toggles.setAutoRotate(context, false);
        assertFalse(toggles.isAutoRotateEnabled(context));
    }

    @Test
    public void listenersHearWifiAndHotspotChanges() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<String>();
        SystemToggles.StateListener listener = new SystemToggles.StateListener() {
            public void onWifiStateChanged(int newState, int preState) {
                heard.add("wifi " + newState + "<" + preState);
            }

            public void onWifiApStateChanged(int state) {
                heard.add("ap " + state);
            }

            public void onWifiSsidChanged(String ssid) {
            }

            public void onMobileDataChanged() {
            }
        };
        SystemToggles.getInstance(context).addListener(listener);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        SystemToggles.getInstance(context).removeListener(listener);
        assertEquals("[wifi 3<1, ap 13]", heard.toString());
    }
}
