package com.lorritec.launcher.cloud.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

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

    private static File download(CloudFile file, String content) throws Exception {
        File tmp = new File(file.createTask(null).path);
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(content.getBytes());
        out.close();
        return tmp;
    }
}
