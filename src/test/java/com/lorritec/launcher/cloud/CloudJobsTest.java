package com.lorritec.launcher.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.BatteryAppInfo;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.cloud.model.RankedApp;
import com.lorritec.launcher.cloud.server.CloudServer;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private Context context;
    private GlobalConfig config;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        config = GlobalConfig.getInstance(context);
        CloudStandIn.start(context);
    }

    @AfterClass
    public static void tearDown() {
        CloudServer.stop();
    }

    @Test
    public void categoriesAreStoredAndAnnouncedWithTheLoaderId() throws Exception {
        List<Intent> updated = CloudStandIn.catchBroadcasts(context, "org.interlaken.action.CATEGORY_UPDATED");
        CloudQuery.submitQuery(context, new String[] {"com.android.chrome", "com.unknown"}, config, 4);
        CloudStandIn.await(updated, "tag", 4);
        ArrayList<RankedApp> apps = new ArrayList<RankedApp>();
        CloudCacheDb db = CloudCacheDb.getInstance(context);
        db.open();
        db.loadPending(apps);
        db.close();
        RankedApp chrome = null;
        for (RankedApp app : apps) {
            assertFalse(app.id.equals("com.unknown"));
            chrome = app.id.equals("com.android.chrome") ? app : chrome;
        }
        assertEquals(7, chrome.score);
        assertEquals(Locale.getDefault().toString(), chrome.packageName);
    }

    @Test
    public void folderPromotionsAreStoredAndAnnounced() throws Exception {
        List<Intent> updated = CloudStandIn.catchBroadcasts(context, "org.interlaken.action.CATEGORY_PROMOTION_UPDATED");
        FolderInfo folder = new FolderInfo();
        folder.itemId = 90042;
        folder.category = 1;
        AppInfo app = new AppInfo();
        app.packageName = "com.example.game";
        folder.addWithoutNotify(app);
        CloudStore store = new CloudStore(config);
        store.uploadEntry(context, folder, false, 0);
        CloudStandIn.await(updated, "tag", 90042L);
        ArrayList<CacheEntry> entries = store.findEntries(context, folder);
        assertEquals(1, entries.size());
        assertEquals("com.example.puzzle", entries.get(0).packageName);
        assertTrue(entries.get(0).iconUrl.endsWith("/img/com.example.puzzle.png"));
    }

    @Test
    public void runningAppsGetTheServersVerdict() throws Exception {
        List<Intent> verdicts = CloudStandIn.catchBroadcasts(context, "com.jwan.launcher.action.BTCR");
        BatteryAppInfo drain = new BatteryAppInfo();
        drain.packageName = "com.example.drain";
        BatteryAppInfo quiet = new BatteryAppInfo();
        quiet.packageName = "com.example.quiet";
        assertEquals(1, (int) BatteryAppUploader.upload(context, new ArrayList<BatteryAppInfo>(Arrays.asList(drain, quiet)), 0).get());
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<BatteryAppInfo> result = verdicts.get(0).getParcelableArrayListExtra("ex_rt");
        assertEquals(1, result.size());
        assertEquals(3, result.get(0).flags);
        assertEquals(2, result.get(0).state);
        assertArrayEquals(new String[] {"Keeps the device awake", "Starts itself at boot"}, result.get(0).permissions);
    }

    @Test
    public void namedFilesAreDownloadedOnceAndLookedUpAfter() throws Exception {
        List<Intent> done = CloudStandIn.catchBroadcasts(context, "org.interlaken.action.FILE_DOWNLOAD_TASK");
        String url = "http://" + config.getCloudHost() + "/img/a.png";
        assertNull(FileDownloader.resolveLocalPaths(context, Arrays.asList(url), 3600).get(0));
        Intent first = CloudStandIn.await(done, "url", url);
        assertTrue(first.getIntExtra("size", 0) > 0);
        String path = FileDownloader.resolveLocalPaths(context, Arrays.asList(url), 3600).get(0);
        assertEquals(first.getStringExtra("file"), path);
        assertTrue(new File(path).length() > 0);
    }
}
