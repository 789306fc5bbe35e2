package com.lorritec.launcher.cloud.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.cloud.CloudStandIn;
import com.lorritec.launcher.cloud.model.CloudUpdateHandler;
import com.lorritec.launcher.cloud.server.CloudServer;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSchedulerTest {
    private Context context;
    private List<Intent> checks;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CloudStandIn.start(context);
        checks = CloudStandIn.catchBroadcasts(context, "com.jwan.launcher.action.CKUGR");
    }

    @AfterClass
    public static void tearDown() {
        CloudServer.stop();
    }

    @Test
    public void aNewerVersionIsHandedToTheModelAndItsFilesCommitted() throws Exception {
        assertEquals(1, (int) CloudScheduler.start(context, true, 7).get());
        Intent update = CloudStandIn.await(checks, "tag", 7);
        assertTrue(CloudUpdateHandler.hasFlag1(update.getByteExtra("ex_up_type", (byte) 0)));
        assertEquals("2.0", update.getStringExtra("ex_up_version"));
        File tips = new File(context.getCacheDir(), "cloud/tips.txt");
        for (int i = 0; i < 100 && !new File(tips.getPath() + ".sig").exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(tips.length() > 0);
        assertEquals("3\n", new String(Files.readAllBytes(new File(tips.getPath() + ".sig").toPath())));
    }

    @Test
    public void noUpdateWhenTheServerHasNoNewerVersion() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 1000;
        assertEquals(1, (int) CloudScheduler.start(context, true, 8).get());
        Intent check = CloudStandIn.await(checks, "tag", 8);
        assertFalse(CloudUpdateHandler.hasFlag1(check.getByteExtra("ex_up_type", (byte) 0)));
        assertNull(check.getStringExtra("ex_up_version"));
    }

    @Test
    public void theCheckIsDueOnceAnHourUnlessUrgent() throws Exception {
        long now = System.currentTimeMillis();
        DefaultPrefs.putLong(context, "l_c_up_t", now - 3590000L);
        assertFalse(CloudScheduler.isUpdateDue(context));
        DefaultPrefs.putLong(context, "l_c_up_t", now + 60000L);
        assertTrue(CloudScheduler.isUpdateDue(context));
        DefaultPrefs.putLong(context, "l_c_up_t", now - 3610000L);
        assertTrue(CloudScheduler.isUpdateDue(context));
        // an urgent start checks whenever; the check is recorded and a plain start then sends nothing
        assertEquals(1, (int) CloudScheduler.start(context, true, 9).get());
        CloudStandIn.await(checks, "tag", 9);
        assertFalse(CloudScheduler.isUpdateDue(context));
        assertEquals(0, (int) CloudScheduler.start(context, false, 10).get());
    }
}
