/*
 * Builds the pre-Jelly Bean cleaning notification by setting fields directly on the Notification,
 * then wires its tap and dismiss to the same service action.
 */
package com.lorritec.launcher.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lorritec.launcher.R;

class LegacyCleanNotification extends CleanNotification {

    public LegacyCleanNotification(Context context) {
        this.context = context;
    }

    @Override
    void buildNotification() {
        builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.notify_clean_title));
        builder.setContentText(context.getString(R.string.notify_clean_content));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        // getNotification is the only build call available before API 16; icon, ticker and when
        // are then written straight onto the result.
        notification = builder.getNotification();
        notification.when = Long.MAX_VALUE;
        notification.icon = R.drawable.ic_launcher_notify;
        notification.tickerText = context.getString(R.string.notify_clean_content);

        attachPendingIntents();
    }

    @SuppressWarnings("deprecation")
    void attachPendingIntents() {
        // content
        Intent contentIntent = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT")
                .setPackage("com.lorritec.launcher")
                .putExtra("extra_fordefault_action",
                        1);
        // Tap and dismiss send the same action and differ only in the extra (1 versus 2). Extras
        // are not part of PendingIntent identity, so the distinct request codes 1 and 2 keep
        // FLAG_CANCEL_CURRENT on one from cancelling the other.
        notification.contentIntent = PendingIntent.getService(context, 1, contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // delete
        Intent deleteIntent = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT")
                .setPackage("com.lorritec.launcher")
                .putExtra("extra_fordefault_action",
                        2);
        notification.deleteIntent = PendingIntent.getService(context, 2, deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
