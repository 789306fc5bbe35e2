package com.lorritec.launcher;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test is a new launcher process, but the workspace load that the previous test's
 * application started may still run on its "work" thread and share the model's singletons. Before
 * the next application starts, that load is cut short (its waits interrupted) and waited for.
 */
public class EndPreviousModel implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        for (int i = 0; i < 600; i++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("work".equals(t.getName()) && t.getState() != Thread.State.WAITING) {
                    busy = true;
                    if (t.getState() == Thread.State.TIMED_WAITING) {
                        t.interrupt();
                    }
                }
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
