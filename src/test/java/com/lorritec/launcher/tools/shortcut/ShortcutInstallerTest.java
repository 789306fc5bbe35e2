package com.lorritec.launcher.tools.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutInstallerTest {

    @Test
    public void cleanShortcutIsSentOnceAndStartsACleanFromTheDesktop() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutInstaller.addShortcut(app, 16);
        ShortcutInstaller.addShortcut(app, 16);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int installs = 0;
        Intent shortcut = null;
        for (Intent i : sent) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                installs++;
                shortcut = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            }
        }
        assertEquals(1, installs);

        // the desktop starts the shortcut's intent: a clean through the tools service (operation 10)
        ShortcutEnterActivity activity = Robolectric.buildActivity(ShortcutEnterActivity.class, shortcut).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION", service.getAction());
        assertEquals(10, service.getIntExtra("extra_tools_notify_operation", 0));
        assertTrue(activity.isFinishing());
    }
}
