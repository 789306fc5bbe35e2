/*
 * App widget provider that draws nothing itself: it reports a stats event when the first widget is
 * added, and it forwards update and disable broadcasts to LauncherService as start intents with
 * different actions.
 */
package com.lorritec.launcher.battery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.service.LauncherService;
import common.util.system.service.SystemServiceLocator;

public class BatteryWidgetProvider extends AppWidgetProvider {

    private static final String TAG = BatteryWidgetProvider.class.getSimpleName();

    @Override
    public void onEnabled(Context context) {
        StatsReporter.reportEvent(context, 1151);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent i = new Intent(context, LauncherService.class);
        // The action string is the only thing telling the service which event fired; the
        // appWidgetIds are not passed along.
        i.setAction("com.jwan.launcher.ACTION_BATTERY_WIDGET_UPDATED");
        SystemServiceLocator.startService(context, i);
    }

    @Override
    public void onDisabled(Context context) {
        Intent i = new Intent(context, LauncherService.class);
        i.setAction("com.jwan.launcher.ACTION_BATTERY_WIDGET_STOP");
        SystemServiceLocator.startService(context, i);
    }
}
