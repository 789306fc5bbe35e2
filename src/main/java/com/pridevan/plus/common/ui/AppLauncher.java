/*
 * Starts an app's launch activity by package name. It returns true only when a launch intent
 * exists and startActivity does not throw.
 */
package com.pridevan.plus.common.ui;

import android.content.Context;
import android.content.Intent;

public final class AppLauncher {

	public static final boolean launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent != null) {
			// NEW_TASK lets the launch work from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}
}
