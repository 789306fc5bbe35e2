/*
 * Handles launches from home-screen shortcuts built by ShortcutInstaller: it reads the "from"
 * extra, runs the matching action, reports an event and finishes at once.
 */
package com.lorritec.launcher.tools.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity;

/**
 * 处理桌面快捷方式打开逻辑
 */
public class ShortcutEnterActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// A missing "from" extra counts as 16, the clean shortcut; any value other than 16 or
			// 17 does nothing before finish.
			int from = intent.getIntExtra("from", 16);
			
			switch (from) {
				case 16 :
					// Asks the tools notification service in this package to run operation 10.
					startService(new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").setPackage("com.lorritec.launcher").putExtra(
							"extra_tools_notify_operation", 10));
					
					StatsReporter.reportEvent(getApplicationContext(), 1076);
					break;
				case 17 :
					Intent intent2 = new Intent(this, WallpaperPickerActivity.class);
					intent2.putExtra("key_intent_from", 3);
					startActivity(intent2);
					
					StatsReporter.reportEvent(getApplicationContext(), 1077);
					break;
			}
		}
		
		// Runs even when there is no intent, so the activity never stays open.
		finish();
	}
}
