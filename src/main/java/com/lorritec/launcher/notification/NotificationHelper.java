/*
 * Turns launcher events into status-bar notifications. dispatch maps id 120 to an update
 * notification built from an UpdateInfo and id 121 to a fixed scatter notification. Both end in
 * one of two builders that take every field as an argument, skip empty or null ones, post through
 * the notification manager and swallow posting errors. The dispatch id doubles as the notification
 * id, so cancel with 120 or 121 removes the matching one. All resources and intents come from the
 * application-wide context.
 */
package com.lorritec.launcher.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.mode.NotificationAction;
import com.lorritec.launcher.mode.info.UpdateInfo;
import com.lorritec.launcher.service.LauncherService;

import java.util.ArrayList;

import common.util.system.service.SystemServiceLocator;

public class NotificationHelper {


    /**
     * Any id other than 120 or 121 is ignored, and param is used only for 120.
     */
    public static void dispatch(int id, Object param) {
        if (id == 120) {
            // 更新包栏
            showUpdateNotification(param);
        }

        if (id == 121) {
            // 零散通知栏
            showScatterNotification();
        }
    }

    private static void showUpdateNotification(Object data) {
        // A null or non-UpdateInfo param posts nothing.
        if (data == null || !(data instanceof UpdateInfo)) {
            return;
        }

        UpdateInfo updateInfo = (UpdateInfo) data;
        Resources res = LauncherApplication.appContext.getResources();

        // title
        String title = TextUtils.isEmpty(updateInfo.title) ?
                res.getString(R.string.update_dialog_title) : updateInfo.title;

        // message
        String text = updateInfo.description;
        String ticker = res.getString(R.string.update_notification_ticker);

        // content
        int requestCode = 0;
        // Tapping starts LauncherService with the download action rather than opening a screen.
        // With request code 0 and FLAG_UPDATE_CURRENT, a later update notification reuses and
        // refreshes the existing PendingIntent for this intent.
        Intent updateIntent = new Intent(LauncherApplication.appContext, LauncherService.class).
                setAction("action_broadcast_upd_dld").setPackage("com.lorritec.launcher");
        PendingIntent contentIntent = PendingIntent.getService(LauncherApplication.appContext, requestCode, updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // icon
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);

        // Below API 16 the plain path is taken, which carries no download button and no expanded
        // style; from API 16 the same content intent is also offered as a download action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // not support Jelly Bean
            showNotification(120, R.drawable.ic_launcher_notify,
                    largeIcon, ticker, null, title, text,
                    true, contentIntent, null);
        } else {
            ArrayList<NotificationAction> actions = new ArrayList<>(1);
            actions.add(new NotificationAction(0, res.getString(R.string.update_dialog_download),
                    contentIntent));
            // richer style since Jelly Bean
            if (!TextUtils.isEmpty(updateInfo.imageUrl)) {
                //has picture
                Bitmap bigPic = BitmapFactory.decodeFile(updateInfo.imageUrl);
                // imageUrl is read as a local file path, and if decoding fails bigPic is null and
                // showPictureNotification leaves out the big-picture style. title and text serve
                // both as the expanded view's title and summary and as the collapsed title and
                // text.
                showPictureNotification(120, bigPic, title, text,
                        R.drawable.ic_launcher_notify, largeIcon,
                        ticker, null, title, text,
                        true, actions, contentIntent, null);
            } else {
                // no picture
                showTextNotification(120, title, text,
                        R.drawable.ic_launcher_notify, largeIcon,
                        ticker, null, title, text,
                        true, actions, contentIntent, null);
            }
        }
    }

    /**
     * Uses the same ids that dispatch posts under, for example 120 for the update notification;
     * errors from the manager are swallowed.
     */
    public static void cancel(int id) {
        NotificationManager notman = (NotificationManager) SystemServiceLocator.getSystemService(LauncherApplication.appContext, Context.NOTIFICATION_SERVICE);
        try {
            notman.cancel(id);
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds a notification whose expanded view is a big picture only when bigPic is non-null.
     * Each optional string is applied only when non-empty and each optional object only when
     * non-null, so callers pass null for anything they want left out.
     */
    private static void showPictureNotification(int id,
                                                Bitmap bigPic,
                                                String bigImgTitle,
                                                String bigTxtInfo,
                                                int smallIconId,
                                                Bitmap largeIcon,
                                                String tickerText,
                                                String contentInfo,
                                                String contentTitle,
                                                String contentText,
                                                boolean autoCancel,
                                                ArrayList<NotificationAction> actions,
                                                PendingIntent contentIntent,
                                                PendingIntent deleteIntent) {
        Context context = LauncherApplication.appContext;
        NotificationManager notman = (NotificationManager) SystemServiceLocator.getSystemService(context, Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        boolean hasBigPic = false;

        if (bigPic != null) {
            bigPictureStyle.bigPicture(bigPic);
            hasBigPic = true;
        }

        if (!TextUtils.isEmpty(bigImgTitle)) {
            bigPictureStyle.setBigContentTitle(bigImgTitle);
        }

        if (!TextUtils.isEmpty(bigTxtInfo)) {
            bigPictureStyle.setSummaryText(bigTxtInfo);
        }

        // Without a picture the style is never attached, and the title and summary set above are
        // then simply dropped.
        if (hasBigPic) {
            builder.setStyle(bigPictureStyle);
        }

        builder.setSmallIcon(smallIconId);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        if (!TextUtils.isEmpty(tickerText)) {
            builder.setTicker(tickerText);
        }

        if (!TextUtils.isEmpty(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }

        if (!TextUtils.isEmpty(contentTitle)) {
            builder.setContentTitle(contentTitle);
        }

        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }

        // With auto-cancel the notification is removed once the user taps its body.
        builder.setAutoCancel(autoCancel);

        if (actions != null) {
            // Null entries in actions are skipped rather than added.
            for (NotificationAction action : actions) {
                if (action != null) {
                    builder.addAction(action.icon, action.title, action.intent);
                }
            }
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }
        // -1 has every bit set, which turns on all default sound, vibration and light behaviour.
        Notification notification = builder.setDefaults(-1).build();
        try {
            notman.notify(id, notification);
        } catch (Exception ignore) {

        }
    }

    /**
     * Follows the same optional-field rules as showPictureNotification, except that the big-text
     * style is always attached, even when both its title and text are empty.
     */
    private static void showTextNotification(int id,
                                             String bigTxtTitle,
                                             String bigTxtInfo,
                                             int smallIconId,
                                             Bitmap largeIcon,
                                             String tickerText,
                                             String contentInfo,
                                             String contentTitle,
                                             String contentText,
                                             boolean autoCancel,
                                             ArrayList<NotificationAction> actions,
                                             PendingIntent contentIntent,
                                             PendingIntent deleteIntent) {
        Context context = LauncherApplication.appContext;
        NotificationManager notman = (NotificationManager) SystemServiceLocator.getSystemService(context, Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        if (!TextUtils.isEmpty(bigTxtTitle)) {
            bigTextStyle.setBigContentTitle(bigTxtTitle);
        }

        if (!TextUtils.isEmpty(bigTxtInfo)) {
            bigTextStyle.bigText(bigTxtInfo);
        }

        // Applied unconditionally, unlike the picture style, which depends on a decoded bitmap.
        builder.setStyle(bigTextStyle);

        builder.setSmallIcon(smallIconId);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        if (!TextUtils.isEmpty(tickerText)) {
            builder.setTicker(tickerText);
        }

        if (!TextUtils.isEmpty(contentInfo)) {
            builder.setContentInfo(contentInfo);
        }

        if (!TextUtils.isEmpty(contentTitle)) {
            builder.setContentTitle(contentTitle);
        }

        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        }

        builder.setAutoCancel(autoCancel);

        if (actions != null) {
            for (NotificationAction action : actions) {
                if (action != null) {
                    builder.addAction(action.icon, action.title, action.intent);
                }
            }
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }
        // Same all-defaults flag as the picture variant; posting errors are ignored.
        Notification notification = builder.setDefaults(-1).build();
        try {
            notman.notify(id, notification);
        } catch (Exception ignore) {
        }
    }

    /**
     * Plain variant for pre-Jelly Bean callers: forwards to showPictureNotification with no
     * picture, expanded text or actions, so no style is set.
     */
    @SuppressWarnings("deprecation")
    private static void showNotification(int id,
                                         int smallIconId,
                                         Bitmap largeIcon,
                                         String tickerText,
                                         String contentInfo,
                                         String contentTitle,
                                         String contentText,
                                         boolean autoCancel,
                                         PendingIntent contentIntent,
                                         PendingIntent deleteIntent) {

        showPictureNotification(id, null, null, null, smallIconId, largeIcon, tickerText,
                contentInfo, contentTitle, contentText, autoCancel, null, contentIntent, deleteIntent);
    }

    /**
     * Posts a fixed notification under id 121, built from string and drawable resources with no
     * large icon, that launches JwanLauncherActivity both on tap and on dismissal.
     */
    private static void showScatterNotification() {
        Resources res = LauncherApplication.appContext.getResources();
        String title = res.getString(R.string.scatter_title);
        String text = res.getString(R.string.scatter_summary);
        String ticker = res.getString(R.string.scatter_title);
        int smallIconId = R.drawable.scatter_icon;
        Bitmap largeIcon = null;
        String contentInfo = null;
        boolean autoCancel = true;

        // content
        int requestCode = 0;
        Intent contentIntent = new Intent(LauncherApplication.appContext, JwanLauncherActivity.class).setAction("action_scatter_notify_click");
        PendingIntent contentPI = PendingIntent.getActivity(LauncherApplication.appContext,
                requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // delete
        Intent deleteIntent = new Intent(LauncherApplication.appContext, JwanLauncherActivity.class).setAction("action_scatter_notify_del");
        // Both PendingIntents use request code 0 but carry different actions, and actions count
        // toward PendingIntent identity, so under FLAG_UPDATE_CURRENT the delete intent does not
        // overwrite the content intent.
        PendingIntent deletePI = PendingIntent.getActivity(LauncherApplication.appContext,
                requestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        showPictureNotification(121, null, null, null, smallIconId,
                largeIcon, ticker, contentInfo, title,
                text, autoCancel, null, contentPI, deletePI);

    }
}
