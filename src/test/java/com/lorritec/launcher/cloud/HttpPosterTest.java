package com.lorritec.launcher.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.server.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {

    @After
    public void tearDown() {
        CloudServer.stop();
    }

    @Test
    public void aFormIsPostedAndItsAnswerCopied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.start(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String url = "http://" + GlobalConfig.getInstance(context).getCloudHost() + "/form";
        assertTrue(new HttpPoster().postBytes(url, "page=2&lang=en%20US".getBytes(), out));
        assertEquals("{\"page\":\"2\",\"lang\":\"en US\"}", out.toString());
    }
}
