/*
 * Maps one of eight fixed names to an explicit intent for an activity of this app and wraps the
 * resolved activity into an AppInfo. A name's position in QUICK_SWITCH_ITEMS is also its case
 * number in buildIntent, so the table and the switch must be reordered together. The paired count
 * becomes the item's app widget id.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.lorritec.launcher.activity.BrowserActivity;
import com.lorritec.launcher.menu.FeedbackActivity;
import com.lorritec.launcher.menu.ShareStoryActivity;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.NameCountPair;
import com.lorritec.launcher.tools.AppManagerActivity;
import com.lorritec.launcher.tools.FlowActivity;
import com.lorritec.launcher.tools.switcher.SwitcherActivity;
import com.lorritec.launcher.update.UpdateCheckActivity;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity;

/**
 * 内置功能入口查找表。
 *
 * <p>根据名称定位桌面自带的功能入口（快捷开关、浏览器、反馈、分享、更新检查、壁纸、流量、应用管理），
 * 并创建对应的应用信息。</p>
 */
public class QuickSwitchLookup {

	public static final NameCountPair[] QUICK_SWITCH_ITEMS = {
			new NameCountPair("quick_switch", 4097),
			new NameCountPair("launcher_market", 4098),
			new NameCountPair("feedback", 4099),
			new NameCountPair("sharestory", 4100),
			new NameCountPair("jwan_tools_update", 4101),
			new NameCountPair("jwan_tools_wallpaper", 4102),
			new NameCountPair("jwan_tools_flow", 4103),
			new NameCountPair("jwan_tools_appmanager", 4104),
	};

	public static AppInfo findQuickSwitchApp(Context context, String keyName) {
		AppInfo item = null;
		if (!TextUtils.isEmpty(keyName)) {
			int idx = indexOfQuickSwitch(keyName);
			if (-1 != idx) {
				Intent intent = buildIntent(context, idx);
				// Position 3, the "sharestory" entry, yields null whenever
				// DeviceUtils.isSimInChina reports true.
				if (!(idx == 3 && DeviceUtils.isSimInChina(context))) {
					// Resolving with no flags gives null when the package manager finds no such
					// activity, and the item is then null too.
					ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
					if (null != resolveInfo) {
						item = new AppInfo(resolveInfo, ModeManager.getInstance().getAppInfoDecorator());
						// The package, intent and component are overwritten with this app's own
						// values after construction, and flag bit 8 is added to whatever the
						// constructor set.
						item.packageName = context.getPackageName();
						item.intent = intent;
						item.componentName = intent.getComponent();
						item.flags |= 8;
						item.setAppWidgetId(QUICK_SWITCH_ITEMS[idx].count);
					}
				}
			}
		}
		return item;
	}

	private static Intent buildIntent(Context context, int idx) {
		Intent intent = new Intent();
		switch (idx) {
			case 0x00:
				intent.setClass(context, SwitcherActivity.class);
				break;
			case 0x01:
				intent.setClass(context, BrowserActivity.class);
				break;
			case 0x02:
				intent.setClass(context, FeedbackActivity.class);
				break;
			case 0x03:
				intent.setClass(context, ShareStoryActivity.class);
				break;
			case 0x04:
				intent.setClass(context, UpdateCheckActivity.class);
				break;
			case 0x05:
				// Only the wallpaper entry carries an extra: "key_intent_from" set to 3.
				intent.putExtra("key_intent_from", 3);
				intent.setClass(context, WallpaperPickerActivity.class);
				break;
			case 0x06:
				intent.setClass(context, FlowActivity.class);
				break;
			case 0x07:
				intent.setClass(context, AppManagerActivity.class);
				break;
		}
		return intent;
	}

	/**
	 * An exact, case-sensitive match on the name; -1 means unknown and leads to a null item.
	 */
	private static int indexOfQuickSwitch(String keyName) {
		int idx = 0;
		for (NameCountPair pair : QUICK_SWITCH_ITEMS) {
			if (pair.name.equals(keyName)) {
				return idx;
			}
			++idx;
		}
		return -1;
	}
}
