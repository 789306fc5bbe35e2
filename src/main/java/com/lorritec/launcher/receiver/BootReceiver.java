/*
 * Handles a broadcast by starting the app's own service with the tools-notification action and
 * operation 12. LauncherService treats operation 12 as its check for the default home app.
 */
package com.lorritec.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @desc: 开机自启动的接收器
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // setPackage makes the service intent explicit, which newer Android versions require for
        // startService.
        appContext.startService(new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").
                setPackage("com.lorritec.launcher").
                putExtra("extra_tools_notify_operation", 12));

    }
}
