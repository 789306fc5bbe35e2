package com.lorritec.launcher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorritec.launcher.battery.BatteryMainActivity;
import com.lorritec.launcher.guide.GuideActivity;
import com.lorritec.launcher.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class VirtualEntryActivityTest {

    private static Intent route(Intent launch) {
        VirtualEntryActivity entry = Robolectric.buildActivity(VirtualEntryActivity.class, launch).create().get();
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void theIconOpensTheGuideUntilItHasBeenShown() {
        assertEquals(GuideActivity.class.getName(), route(new Intent()).getComponent().getClassName());
    }

    @Test
    public void afterTheGuideItOpensTheDesktopOrTheBatteryScreen() {
        GuideState.markGuideShown(RuntimeEnvironment.getApplication());
        Intent home = route(new Intent());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.lorritec.launcher", home.getPackage());
        Intent battery = route(new Intent().putExtra("INTENT_EXTRA_FROM_COMPONENT", 257));
        assertEquals(BatteryMainActivity.class.getName(), battery.getComponent().getClassName());
    }
}
