/*
 * Each broadcast only fetches the ModeManager singleton and does not use the returned instance.
 */
package com.lorritec.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.mode.ModeManager;

/**
 * @desc: 监听手机安装应用
 */
public class PackageMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ModeManager.getInstance();
    }
}
