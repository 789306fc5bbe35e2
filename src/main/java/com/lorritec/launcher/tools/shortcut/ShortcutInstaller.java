/*
 * Puts shortcuts for the clean tool (from 16) and the wallpaper picker (from 17) on the home
 * screen by broadcasting the INSTALL_SHORTCUT intent. addShortcut keeps a per-kind counter in
 * DefaultPrefs so each kind is sent at most once. sendInstallShortcut then builds the broadcast,
 * whose inner intent opens ShortcutEnterActivity with the same from value.
 */
package com.lorritec.launcher.tools.shortcut;

import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.DefaultPrefs;

public class ShortcutInstaller {
	/**
	 * 添加桌面快捷方式，一种快捷方式限制添加一次
	 */
	public static boolean addShortcut(Context context, int from) {
		boolean added = false;
		int shortcutIconRes = 0;
		int shortcutNameRes = 0;
		
		switch(from) {
			case 16:
				int addCountShortcutClean = DefaultPrefs.getInt(context.getApplicationContext(), "add_count_shortcut_clean", 0);
				
				// The counter is stored before the broadcast goes out, so one call marks the kind
				// done: a count of 0 passes and stores 1, and the next call sees 1 and returns
				// false.
				if (addCountShortcutClean < 1) {
					added = true;
					shortcutIconRes = R.drawable.shortcut_icon_clean;
					shortcutNameRes = R.string.clear_title;
					
					DefaultPrefs.putInt(context.getApplicationContext(), "add_count_shortcut_clean", addCountShortcutClean + 1);
				}
				
				break;
				
			case 17:
				int addCountShortcutWallpaper = DefaultPrefs.getInt(context.getApplicationContext(), "add_count_shortcut_wallpaper", 0);
				
				if (addCountShortcutWallpaper < 1) {
					added = true;
					shortcutIconRes = R.drawable.icon_jwan_wallpaper;
					shortcutNameRes = R.string.wallpaper;
				
					DefaultPrefs.putInt(context.getApplicationContext(), "add_count_shortcut_wallpaper", addCountShortcutWallpaper + 1);
				}
				
				break;
		}
		
		if (added) {
			sendInstallShortcut(context, shortcutIconRes, shortcutNameRes, from);
		}
		
		// Returns whether a shortcut was sent.
		return added;
	}
	
	/**
	 * 向系统发送创建桌面快捷方式的广播
	 */
	public static void sendInstallShortcut(Context context, int shortcutIconRes,
			int shortcutNameRes, int from) {
		Context appContext = context.getApplicationContext();
		
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		
		// Asks the receiving launcher not to add a second copy of the same shortcut.
		shortcutIntent.putExtra("duplicate", false);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appContext.getString(shortcutNameRes));
		
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(appContext, shortcutIconRes);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		
		// The inner intent is what the shortcut launches; it carries from so ShortcutEnterActivity
		// can pick the action, and NEW_TASK is set because it starts outside any task.
		Intent shortcutSubIntent = new Intent(Intent.ACTION_MAIN).setClass(appContext,
				ShortcutEnterActivity.class).setPackage("com.lorritec.launcher").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
				putExtra("from", from);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutSubIntent);
		
		appContext.sendBroadcast(shortcutIntent);
	}
}
