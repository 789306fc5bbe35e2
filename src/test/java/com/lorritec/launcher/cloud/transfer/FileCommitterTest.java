package com.lorritec.launcher.cloud.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.lorritec.launcher.task.DataUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileCommitterTest {

    @Test
    public void onlyAFileWithTheGivenMd5IsCommitted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudFile file = new CloudFile(context, "{$cache}a.txt", (byte) 0, "http://127.0.0.1/a");
        file.hash = MessageDigest.getInstance("MD5").digest("good".getBytes());
        File bad = download(file, "bad");
        new FileCommitter(context, bad.getPath(), file).run();
        assertFalse(bad.exists());
        assertFalse(file.file.exists());
        File good = download(file, "good");
        new FileCommitter(context, good.getPath(), file).run();
        assertTrue(file.file.exists());
    }

    @Test
    public void anUnpackedBundleReachesTheServiceAndItsDataIsPutInPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudFile bundle = new CloudFile(context, "APRCVR.zip", (byte) 0, "http://127.0.0.1/b");
        bundle.version = 4;
        File tmp = new File(bundle.createTask(null).path);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp));
        zip.putNextEntry(new ZipEntry("c_a.dat"));
        zip.write("new data".getBytes());
        zip.close();
        new FileCommitter(context, tmp.getPath(), bundle).run();
        assertEquals("com.jwan.launcher.action.RUP", shadowOf((Application) context).getNextStartedService().getAction());
        DataUpdater.update(context);
        assertEquals("new data", new String(Files.readAllBytes(context.getFileStreamPath("c_a.dat").toPath())));
    }

    private static File download(CloudFile file, String content) throws Exception {
        File tmp = new File(file.createTask(null).path);
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(content.getBytes());
        out.close();
        return tmp;
    }
}
