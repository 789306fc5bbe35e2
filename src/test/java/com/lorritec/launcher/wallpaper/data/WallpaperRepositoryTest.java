package com.lorritec.launcher.wallpaper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorritec.launcher.wallpaper.WallpaperTests;
import com.lorritec.launcher.wallpaper.server.WallpaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The :wallpaper process, where the launcher model does not start
@Config(application = android.app.Application.class)
public class WallpaperRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WallpaperRepository2 store = WallpaperRepository2.getInstance();
    private final Boolean[] changed = new Boolean[1];

    private final WallpaperRepository.LoadCallback callback = new WallpaperRepository.LoadCallback() {
        @Override
        public void onLoaded(boolean c, boolean loadedLocal) {
            changed[0] = c;
        }
    };

    @Before
    public void setUp() throws Exception {
        WallpaperTests.startServer();
    }

    @After
    public void tearDown() {
        WallpaperServer.stop();
        store.clearAll();
        store.clearLocalWallpapers();
    }

    private boolean waitForLoad() throws Exception {
        WallpaperTests.await(() -> changed[0] != null);
        boolean result = changed[0];
        changed[0] = null;
        return result;
    }

    @Test
    public void pagesFollowTheServersBoundsUntilItHasNoMore() throws Exception {
        WallpaperRepository repository = new WallpaperRepository(context);
        repository.loadCache(callback);
        assertTrue(waitForLoad());
        List<WallpaperInfo> list = store.getOnlineWallpapers();
        assertEquals(30, list.size());
        assertEquals(40, list.get(0).id);
        assertEquals(11, list.get(29).id);

        repository.loadNextPage(WallpaperRepository.LoadMode.ONLY_NETWORK, callback);
        assertTrue(waitForLoad());
        list = store.getOnlineWallpapers();
        assertEquals(40, list.size());
        assertEquals(1, list.get(39).id);
        assertTrue(new File(context.getFilesDir(), "WallpaperData/wallpaper_data_11").exists());

        repository.loadNextPage(WallpaperRepository.LoadMode.ONLY_NETWORK, callback);
        assertFalse(waitForLoad());
        assertFalse(repository.getHasMore());
        assertEquals(40, store.getOnlineWallpapers().size());
    }

    @Test
    public void theCachedFirstPageIsReadWithoutTheServer() throws Exception {
        WallpaperRepository repository = new WallpaperRepository(context);
        repository.loadCache(callback);
        assertTrue(waitForLoad());
        WallpaperServer.stop();
        store.clearAll();

        WallpaperRepository offline = new WallpaperRepository(context);
        assertTrue(offline.hasCacheFile());
        offline.loadWithMode(WallpaperRepository.LoadMode.NETWORK_OR_LOCAL, callback);
        assertTrue(waitForLoad());
        assertEquals(30, store.getOnlineWallpapers().size());
        assertEquals("Saying 40", store.getOnlineWallpapers().get(0).description);
    }
}
