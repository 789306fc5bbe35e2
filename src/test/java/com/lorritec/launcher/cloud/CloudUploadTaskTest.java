package com.lorritec.launcher.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.RankedApp;
import com.lorritec.launcher.cloud.model.CategorySync;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.cloud.server.CloudServer;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTaskTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CloudStandIn.start(context);
    }

    @AfterClass
    public static void tearDown() {
        CloudServer.stop();
    }

    @Test
    public void firstUploadRegistersAndStoresTheCloudId() throws Exception {
        CloudConfig.saveAndSync(context, "p7", "cmp", "st", "av", "ctrb");
        // saveAndSync's task runs first on the same single thread
        new CloudUploadTask(context, GlobalConfig.getInstance(context).getCloudUrl(), false, false, 0).submit().get();
        assertTrue(CloudConfig.hasCloudId(context));
    }

    @Test
    public void withoutReferrerTheFirstRegistrationTakesTheChannelIdOfTheAsset() throws Exception {
        new CloudUploadTask(context, GlobalConfig.getInstance(context).getCloudUrl(), false, false, 0).submit().get();
        assertTrue(CloudConfig.hasCloudId(context));
        assertEquals("1000", DefaultPrefs.getString(context, "m_s_p", null));
    }

    @Test
    public void answersComeOnePerItemInRequestOrder() throws Exception {
        List<Intent> results = CloudStandIn.catchBroadcasts(context, "com.jwan.launcher.action.SVRF");
        CloudUploadTask task = new CloudUploadTask(context, GlobalConfig.getInstance(context).getCloudUrl(), true, true, 5);
        task.addItem(new CategorySync(context, "en_US", new String[] {"com.example.game"}, 2));
        assertEquals(1, (int) task.submit().get());
        // registration, update check, stats, categories: each section read in turn
        assertTrue(CloudConfig.hasCloudId(context));
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        RankedApp app = new RankedApp("com.example.game", "en_US");
        assertTrue(db.open());
        assertTrue(db.loadEntry(app));
        db.close();
        assertEquals(1, app.score);
        assertEquals(1, CloudStandIn.await(results, "tag", 5).getIntExtra("err_code", 0));
    }

    @Test
    public void anAnswerOfAnotherKindFails() throws Exception {
        String host = GlobalConfig.getInstance(context).getCloudHost();
        assertEquals(-1, (int) new CloudUploadTask(context, "http://" + host + "/img/x.png", true, false, 0).submit().get());
        assertEquals(-3, (int) new CloudUploadTask(context, "http://" + host + "/f/none", true, false, 0).submit().get());
    }
}
