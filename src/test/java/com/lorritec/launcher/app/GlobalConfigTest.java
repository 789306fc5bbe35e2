package com.lorritec.launcher.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    @Test
    public void readsTheShippedGlobalProp() {
        GlobalConfig config = GlobalConfig.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 9; i++) {
            assertEquals("127.0.0.1:8090", config.getString("cloud.url.host" + i));
        }
        assertEquals("http://127.0.0.1:8090/cloud", config.getCloudUrl());
        assertEquals("127.0.0.1:8091", config.getStoHost());
        assertEquals(72 * 3600L, config.getCacheExpireSeconds());
        assertEquals(5L, config.getLong("missing.key", 5L));
    }
}
