/*
 * Builds the Jelly Bean and later cleaning notification with an action button, a big-picture
 * expanded view and a hidden timestamp. buildNotification first calls attachPendingIntents, which
 * creates the builder and wires the intents, then adds text, icons and style before building. The
 * order matters because the builder only exists after that first call.
 */
package com.lorritec.launcher.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorritec.launcher.R;

import java.lang.reflect.Method;

@TargetApi(16)
class ModernCleanNotification extends CleanNotification {

    /**
     * Cached per instance after the first successful reflective lookup.
     */
    private Method setShowWhenMethod;

    public ModernCleanNotification(Context context) {
        this.context = context;
    }

    void attachPendingIntents() {
        builder = new Notification.Builder(context);
        // action
        Intent buttonIntent = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT")
                .setPackage("com.lorritec.launcher")
                .putExtra("extra_fordefault_action",
                        1);
        PendingIntent clean2nowIntent = PendingIntent.getService(context, 1, buttonIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The button and the notification body share this PendingIntent, so both send extra value
        // 1; dismissal sends value 2 under request code 2.
        builder.addAction(0, context.getString(R.string.notify_clean_btn), clean2nowIntent);  
        // content
        builder.setContentIntent(clean2nowIntent);
        // delete
        Intent deleteIntent = new Intent("com.lorritec.launcher.ACTION_CHECK_DEFAULT")
                .setPackage("com.lorritec.launcher")
                .putExtra("extra_fordefault_action",
                        2);
        PendingIntent deletePI = PendingIntent.getService(context, 2, deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deletePI);
    }

    @Override
    void buildNotification() {
        attachPendingIntents();
        // without timestamp
        try {
            // If setShowWhen cannot be found or invoked, the exception is ignored and the
            // notification keeps its default timestamp display.
            if (setShowWhenMethod == null) {
                setShowWhenMethod = Notification.Builder.class.getMethod("setShowWhen", boolean.class);
                setShowWhenMethod.setAccessible(true);
            }
            setShowWhenMethod.invoke(builder, false);
        } catch (Exception e) {

        }
        builder.setPriority(Integer.MAX_VALUE);
        builder.setContentTitle(context.getString(R.string.notify_clean_title));
        builder.setContentText(context.getString(R.string.notify_clean_content));
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.clean_notify_big_icon);
        builder.setLargeIcon(logo);
        // Passing the builder to the style's constructor attaches the style, so build picks up the
        // big picture, title and summary set below.
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
        Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.clean_notify_pic);
        bigPictureStyle.bigPicture(bgBitmap);
        bigPictureStyle.setBigContentTitle(context.getString(R.string.notify_clean_title));
        bigPictureStyle.setSummaryText(context.getString(R.string.notify_clean_content));
        notification = builder.build();
        notification.when = Long.MAX_VALUE;
        notification.icon = R.drawable.ic_launcher_notify;
        notification.tickerText = context.getString(R.string.notify_clean_content);
    }
}
