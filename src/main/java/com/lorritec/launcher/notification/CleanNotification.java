/*
 * Chooses a notification variant by platform level and posts or removes it under the fixed id
 * 100010. create picks the field-based builder below Jelly Bean and the richer one otherwise, both
 * holding the application context. show asks the subclass to fill notification, then hands it to
 * the notification manager.
 */
package com.lorritec.launcher.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import common.util.system.service.SystemServiceLocator;

public abstract class CleanNotification {

	public static CleanNotification create(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				? new LegacyCleanNotification(context.getApplicationContext())
				: new ModernCleanNotification(context.getApplicationContext());
	}

	Context context;
	Notification.Builder builder;
	Notification notification;

	CleanNotification() {}

	/**
	 * buildNotification must assign notification before notify runs; posting failures are
	 * swallowed.
	 */
	public void show() {
		buildNotification();
		NotificationManager notman = (NotificationManager) SystemServiceLocator.getSystemService(context, Context.NOTIFICATION_SERVICE);
		try {
			notman.notify(100010, notification);
		} catch (Exception ignore) {}
	}

	public static void cancel(Context context) {
		NotificationManager notman = (NotificationManager) SystemServiceLocator.getSystemService(context, Context.NOTIFICATION_SERVICE);
		try {
			notman.cancel(100010);
		} catch (Exception ignore) {}
	}

	abstract void buildNotification();
}
