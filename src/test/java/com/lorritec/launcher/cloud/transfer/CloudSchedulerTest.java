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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        Intent update = CloudStandIn.await(checks).get(0);
        assertTrue(CloudUpdateHandler.hasFlag1(update.getByteExtra("ex_up_type", (byte) 0)));
        assertEquals("2.0", update.getStringExtra("ex_up_version"));
        assertEquals(7, update.getIntExtra("tag", 0));
        File tips = new File(context.getCacheDir(), "cloud/tips.txt");
        for (int i = 0; i < 100 && !new File(tips.getPath() + ".sig").exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(tips.length() > 0);
        assertEquals("3\n", new String(java.nio.file.Files.readAllBytes(new File(tips.getPath() + ".sig").toPath())));
    }

    @Test
    public void noUpdateWhenTheServerHasNoNewerVersion() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 1000;
        assertEquals(1, (int) CloudScheduler.start(context, true, 8).get());
        Intent check = CloudStandIn.await(checks).get(0);
        assertFalse(CloudUpdateHandler.hasFlag1(check.getByteExtra("ex_up_type", (byte) 0)));
        assertNull(check.getStringExtra("ex_up_version"));
    }

    @Test
    public void theCheckIsDueOnceAnHourUnlessUrgent() throws Exception {
        assertTrue(CloudScheduler.isUpdateDue(context));
        CloudScheduler.start(context, false, 0).get();
        assertFalse(CloudScheduler.isUpdateDue(context));
        CloudStandIn.await(checks).clear();
        // not due: a plain start sends nothing, an urgent one checks all the same
        assertEquals(0, (int) CloudScheduler.start(context, false, 0).get());
        assertEquals(1, (int) CloudScheduler.start(context, true, 0).get());
        assertEquals(1, CloudStandIn.await(checks).size());
    }
}
