/*
 * Posts a short-lived battery-cleaning notification under id 100014 and removes it again after
 * five seconds. show builds the notification with a random number in its text and posts it. It
 * then starts a one-shot Timer whose task cancels the same id and stops the timer. Errors from
 * posting or cancelling are logged rather than thrown.
 */
package com.lorritec.launcher.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.lorritec.launcher.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import common.util.system.service.SystemServiceLocator;

public class BatteryCleanNotifier {

    private Context appContext;
    @SuppressWarnings("deprecation")
    private Notification notification;

    public BatteryCleanNotifier(Context context) {
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void show() {

        Notification.Builder builder = new Notification.Builder(appContext);
        builder.setContentTitle(appContext.getString(R.string.battery_title));

        // nextInt(11) yields 0 to 10, so the number shown is 5 to 15; the same value feeds both
        // the content text and the ticker.
        int sub6 = new Random(System.currentTimeMillis()).nextInt(11) + 5;
        builder.setContentText(appContext.getString(R.string.batt_sav_clean_ticker, sub6));
        builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher));
        // Below API 16 the older getNotification call produces the Notification, since build() is
        // not available there.
        if (Build.VERSION.SDK_INT < 16) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        notification.when = Long.MAX_VALUE;
        notification.icon = R.drawable.notify_clean_logo_small;
        notification.tickerText = appContext.getString(R.string.batt_sav_clean_ticker, sub6);

        SystemServiceLocator systemServiceLocator = null;
        final NotificationManager notman = (NotificationManager) systemServiceLocator.getSystemService(appContext, Context.NOTIFICATION_SERVICE);
        try {
            notman.notify(100014, notification);

            // Each call creates its own Timer; the task cancels that Timer after removing the
            // notification so its background thread ends.
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {

                @Override
                public void run() {
                    try {
                        notman.cancel(100014);
                    } catch (Exception e) {
                        Log.e("NBAC", "[catched err]", e);
                    }
                    t.cancel();
                }
            };
            // Runs once, 5000 ms after posting.
            t.schedule(tt, 5000);
        } catch (Exception e) {
            Log.e("NBAC", "[catched err]", e);
        }
    }
}
