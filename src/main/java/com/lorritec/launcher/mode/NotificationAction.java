package com.lorritec.launcher.mode;

import android.app.PendingIntent;

/**
 * A button on a notification.
 */
public class NotificationAction {
    public final int icon;
    public final String title;
    public final PendingIntent intent;

    public NotificationAction(int icon, String title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
