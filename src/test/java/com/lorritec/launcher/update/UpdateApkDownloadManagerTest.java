package com.lorritec.launcher.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.mode.info.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class UpdateApkDownloadManagerTest {

    @Test
    public void downloadsTheApkAndReportsAFileThatIsNoUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File old = new File(downloads, "JWANLauncher_4_00.apk");
        old.createNewFile();
        UpdateInfo info = new UpdateInfo();
        info.downloadUrl = "http://127.0.0.1/launcher.apk";
        info.targetVersion = "5";
        info.md5 = "ab12";
        final boolean[] finished = {false};

        // as LauncherOperator starts it
        UpdateApkDownloadManager download = new UpdateApkDownloadManager(info, new UpdateApkDownloadManager.DownloadListener() {
            @Override
            public void onComplete() {
                finished[0] = true;
            }
        });
        download.deleteOldApk();
        assertFalse(old.exists());
        download.start();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < 200 && dm.getRequestCount() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, dm.getRequestCount());
        // the first download the device queues gets id 0
        assertEquals("http://127.0.0.1/launcher.apk", shadowOf(dm.getRequest(0L)).getUri().toString());

        // the file that arrived is not a package signed like the launcher
        new File(downloads, "JWANLauncher_5_ab12.apk").createNewFile();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        for (int i = 0; i < 200 && !finished[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0]);
        assertEquals(app.getString(R.string.update_check_apk_err), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "JWANLauncher_5_ab12.apk").exists());
        download.stop();
    }

    @Test
    public void updateItemStartsACheckAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        UpdateCheckActivity activity = Robolectric.buildActivity(UpdateCheckActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.update_start)));
        assertTrue(activity.isFinishing());
    }
}
