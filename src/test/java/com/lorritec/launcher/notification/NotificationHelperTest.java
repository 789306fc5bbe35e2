package com.lorritec.launcher.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.mode.info.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class NotificationHelperTest {

    @Test
    public void updateAndScatterNotificationsLeadToTheirActions() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        UpdateInfo info = new UpdateInfo();
        info.title = "Launcher 5";
        info.description = "Faster folders";
        NotificationHelper.dispatch(120, info);
        Notification update = notifications.getNotification(120);
        assertEquals("Launcher 5", shadowOf(update).getContentTitle().toString());
        // body and "download" both start the download in LauncherService
        assertEquals("action_broadcast_upd_dld", shadowOf(update.contentIntent).getSavedIntent().getAction());
        assertEquals("action_broadcast_upd_dld", shadowOf(update.actions[0].actionIntent).getSavedIntent().getAction());
        NotificationHelper.cancel(120);
        assertNull(notifications.getNotification(120));

        NotificationHelper.dispatch(121, null);
        Notification scatter = notifications.getNotification(121);
        assertEquals(app.getString(R.string.scatter_title), shadowOf(scatter).getContentTitle().toString());
        assertEquals("action_scatter_notify_click", shadowOf(scatter.contentIntent).getSavedIntent().getAction());
    }
}
