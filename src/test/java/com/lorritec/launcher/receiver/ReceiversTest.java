package com.lorritec.launcher.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void bootStartsTheServiceForTheDefaultLauncherCheck() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION", started.getAction());
        assertEquals("com.lorritec.launcher", started.getPackage());
        assertEquals(12, started.getIntExtra("extra_tools_notify_operation", 0));
    }

    @Test
    public void theFirstInstallReferrerIsKeptWithItsCampaign() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherApplication.appContext = app;
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=news&utm_campaign=spring"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=news&utm_campaign=spring", DefaultPrefs.getString(app, "gp_url", null));
        assertEquals("news", DefaultPrefs.getString(app, "m_s_p", null));
        assertEquals("spring", DefaultPrefs.getString(app, "r_cmp", null));
    }
}
