package com.lorritec.launcher.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BatteryCleanNotifierTest {

    @Test
    public void autoCleanNoticeTellsMinutesGained() {
        Application app = RuntimeEnvironment.getApplication();
        new BatteryCleanNotifier(app).show();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100014);
        Matcher m = Pattern.compile("(\\d+) min").matcher(n.tickerText);
        assertTrue(n.tickerText.toString(), m.find());
        int minutes = Integer.parseInt(m.group(1));
        assertTrue(minutes >= 5 && minutes <= 15);
    }
}
