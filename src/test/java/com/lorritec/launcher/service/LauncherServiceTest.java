package com.lorritec.launcher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.battery.BatteryMainActivity;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.tools.switcher.SwitcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class, shadows = LauncherServiceTest.ShadowMemoryActivityManager.class)
public class LauncherServiceTest {

    /** The device reports 3072 kB of PSS for every process. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 3072;
            return new Debug.MemoryInfo[]{info};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowActivityManager activities = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    private static Intent tools(int operation) {
        return new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").setPackage("com.lorritec.launcher").putExtra("extra_tools_notify_operation", operation);
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(ModeManager.getWorkerThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runningBackgroundApp() {
        RunningAppProcessInfo game = new RunningAppProcessInfo("com.example.game", 1000, new String[]{"com.example.game"});
        game.importance = 400;
        activities.setProcesses(Collections.singletonList(game));
    }

    @Test
    public void toolsNotificationShowsTheBatteryAndItsButtonsAct() throws Exception {
        ServiceController<LauncherService> service = Robolectric.buildService(LauncherService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        Notification n = notifications.getNotification(100011);
        View views = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("15 %", ((TextView) views.findViewById(R.id.tools_notify_batt_label)).getText().toString());

        // the wifi button (operation 3)
        SystemToggles toggles = SystemToggles.getInstance(app);
        toggles.setWifiEnabled(false);
        service.withIntent(tools(3)).startCommand(0, 1);
        assertTrue(toggles.isWifiEnabled());

        // the battery part opens the battery screen, "more" the quick settings
        service.withIntent(tools(1)).startCommand(0, 2);
        assertEquals(BatteryMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.withIntent(tools(8)).startCommand(0, 3);
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(SwitcherActivity.class.getName(), more.getComponent().getClassName());
        assertTrue(more.getBooleanExtra("extra", false));

        // the clean button (operation 5) reports what the scan measured; the last clean is long ago
        runningBackgroundApp();
        LauncherApplication.lastStartTime = 0;
        service.withIntent(tools(5)).startCommand(0, 4);
        idle();
        assertEquals(app.getString(R.string.clear_toast_free, "3MB"), ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void cleanSuggestionFollowsAScanAndItsTapCleans() throws Exception {
        runningBackgroundApp();
        ServiceController<LauncherService> service = Robolectric.buildService(LauncherService.class).create();
        Intent check = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT").setPackage("com.lorritec.launcher");
        service.withIntent(new Intent(check).putExtra("extra_fordefault_action", 0).putExtra("extra_clean_direct", false)).startCommand(0, 1);
        idle();
        assertNotNull(notifications.getNotification(100010));

        service.withIntent(new Intent(check).putExtra("extra_fordefault_action", 1)).startCommand(0, 2);
        assertNull(notifications.getNotification(100010));
        for (int i = 0; i < 200 && !"com.example.game".equals(activities.getBackgroundPackage()); i++) {
            Thread.sleep(10);
        }
        assertEquals("com.example.game", activities.getBackgroundPackage());
    }
}
