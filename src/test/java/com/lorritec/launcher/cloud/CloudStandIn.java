package com.lorritec.launcher.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.server.CloudServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the cloud server stand-in on the host of global.prop and catches local broadcasts. */
public class CloudStandIn {

    public static void start(Context context) throws Exception {
        // what LauncherApplication sets (these tests run under android's Application)
        LauncherApplication.appContext = context;
        // A fresh LocalBroadcastManager: the one of the sandbox keeps receivers of earlier tests'
        // applications, whose loopers have ended
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CloudServer.start(GlobalConfig.getInstance(context).getCloudHost());
    }

    public static List<Intent> catchBroadcasts(Context context, String action) {
        final List<Intent> caught = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        }, new IntentFilter(action));
        return caught;
    }

    /** Runs the main looper until an intent with the given extra was caught (five seconds at most). */
    public static Intent await(List<Intent> caught, String key, Object value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Intent intent : caught) {
                if (String.valueOf(value).equals(String.valueOf(intent.getExtras().get(key)))) {
                    return intent;
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + key + " " + value);
    }
}
