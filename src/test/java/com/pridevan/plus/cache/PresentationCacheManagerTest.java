package com.pridevan.plus.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.CommonResponse;
import com.pridevan.fw.request.listener.SimpleResponseListener;
import com.pridevan.plus.PlusContext;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.net.RequestParams;
import com.pridevan.plus.net.UpdateTimeStore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ListServer;

@RunWith(RobolectricTestRunner.class)
// As in the :sto process, where LauncherApplication only keeps its context and sets up PlusContext.
@Config(application = Application.class)
public class PresentationCacheManagerTest {
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private ListServer server;
    private RequestParams params;
    private PresentationCacheManager manager;
    private UpdateTimeStore times;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ListServer(new File(ListServer.DATA_FILE));
        params = new RequestParams();
        params.serHot = server.start(0);
        params.scid = "";
        new PlusContext(app).init();
        // The request queue lives as long as the process, here longer than a test's folders.
        RequestManager.getRequestQueue().getCache().initialize();
        manager = new PresentationCacheManager(app);
        times = new UpdateTimeStore(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads one list and returns the answer's code. */
    private int load(int type, String cid) throws Exception {
        final int[] code = {-1};
        params.cid = cid;
        manager.loadPresentation(this, type, new SimpleResponseListener<CommonResponse<PresentationData>>() {
            @Override
            public void onResponse(int status, String message, CommonResponse<PresentationData> data) {
                code[0] = status;
            }
        }, params);
        long end = System.currentTimeMillis() + 10000;
        while (code[0] == -1) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    /** Sets the list's time the given hours back from its last good answer; returns it. */
    private long age(int type, String cid, long hours) {
        long time = times.getUpdateTime(type, cid, "") - hours * HOUR;
        times.saveUpdateTime(type, cid, "", time);
        return time;
    }

    @Test
    public void cachedListIsUsedUntilItExpires() throws Exception {
        assertEquals(1, load(0, "1"));
        assertEquals(1, load(0, "1"));
        assertEquals(1, server.listRequests());

        // Recommendations keep their time for a day, tops for three days; then a new one is taken.
        long fresh = age(0, "1", 23);
        load(0, "1");
        assertEquals(fresh, times.getUpdateTime(0, "1", ""));
        long expired = age(0, "1", 2);
        load(0, "1");
        assertTrue(times.getUpdateTime(0, "1", "") > expired + 24 * HOUR);

        load(1, "1");
        fresh = age(1, "1", 71);
        load(1, "1");
        assertEquals(fresh, times.getUpdateTime(1, "1", ""));
        expired = age(1, "1", 2);
        load(1, "1");
        assertTrue(times.getUpdateTime(1, "1", "") > expired + 72 * HOUR);
    }

    @Test
    public void errorAnswerKeepsTheLastGoodListTime() throws Exception {
        assertEquals(1, load(0, "1"));
        long lastGood = age(0, "1", 25);
        server.stop();
        assertEquals(2, load(0, "1"));
        assertEquals(lastGood, times.getUpdateTime(0, "1", ""));
        params.serHot = server.start(0);

        // An error answer from the server is not kept either: the next load asks again.
        assertEquals(2, load(0, "12"));
        Thread.sleep(5);
        assertEquals(2, load(0, "12"));
        assertEquals(3, server.listRequests());
        assertEquals(-1, times.getUpdateTime(0, "12", ""));
    }
}
