/*
 * Opens the system app settings through DeviceUtils, reports event 1117 to StatsReporter and
 * finishes inside onCreate, so no screen of its own stays open.
 */
package com.lorritec.launcher.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.util.DeviceUtils;

public class AppManagerActivity extends Activity {
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		DeviceUtils.openSystemAppSettings(context);
		StatsReporter.reportEvent(context, 1117);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
