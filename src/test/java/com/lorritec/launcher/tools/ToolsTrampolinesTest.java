package com.lorritec.launcher.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTrampolinesTest {

    @Test
    public void dataUsageAndAppManagerItemsOpenTheSystemPagesAndClose() {
        Activity flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
        Intent started = shadowOf(flow).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", started.getComponent().getClassName());
        assertTrue(flow.isFinishing());

        Activity apps = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(apps).getNextStartedActivity().getAction());
        assertTrue(apps.isFinishing());
    }
}
