/*
 * Turns one of two fixed trinket names into a new AppInfo owned by this app, with an empty title,
 * the paired count as app widget id, flag bit 0x200 set and an icon chosen by refreshIcon. Empty
 * or unknown names give null.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.BitmapItemInfo;
import com.lorritec.launcher.mode.info.NameCountPair;

/**
 * 装饰品查找表。
 *
 * <p>根据名称定位内置装饰品（清理、电池），
 * 并创建对应的应用信息。</p>
 */
public class TrinketLookup {

	public static final NameCountPair[] TRINKET_ITEMS = {
			new NameCountPair("clear_task_trinket", 8193),
			new NameCountPair("jwan_battery_trinket", 8194)
	};

	public static AppInfo findTrinketApp(Context context, String keyName) {
		return ((!TextUtils.isEmpty(keyName)) ? createTrinketApp(context, indexOfTrinket(keyName)) : null);
	}

	private static AppInfo createTrinketApp(Context context, int id) {
		AppInfo aiw = null;
		if (id >= 0) {
			aiw = new AppInfo();
			aiw.packageName = context.getPackageName();
			aiw.setTitle("");
			aiw.setAppWidgetId(TRINKET_ITEMS[id].count);
			// The component's class name is the count as text, e.g. "8193" for clear_task_trinket,
			// and the intent targets that component.
			aiw.componentName = new ComponentName(context, "" + TRINKET_ITEMS[id].count);
			aiw.intent = new Intent().setComponent(aiw.componentName);
			aiw.flags |= 0x200;
			refreshIcon(context, aiw);
		}
		return aiw;
	}

	private static int indexOfTrinket(String keyName) {
		int id = 0;
		for (NameCountPair par : TRINKET_ITEMS) {
			if (par.name.equals(keyName)) {
				return id;
			}
			++id;
		}
		return -1;
	}

	public static void refreshIcon(Context context, AppInfo aiw) {
		// Only items reporting isNew get an icon, and the cast requires aiw to be a BitmapItemInfo
		// at runtime.
		if (aiw.isNew()) {
			if (aiw.isBatteryIcon()) {
				((BitmapItemInfo)aiw).setIcon(ToastUtils.getBatteryIcon(context));
			} else if (aiw.isCleanIcon()) {
				((BitmapItemInfo)aiw).setIcon(ToastUtils.getCleanIcon(context));
			}
		}
	}

}
