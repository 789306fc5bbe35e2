package com.lorritec.launcher;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Background image loads and the test thread must not meet in the native runtime's first use of
 * its java.nio class table, which it fills once for the process (a device fills it at start): it
 * is filled here on the test thread before each test's application starts. After each test, the
 * activities that it left alive are destroyed, so that their background loads are cancelled
 * before the next test begins (listed in META-INF/services).
 */
public class EndPreviousActivities implements TestEnvironmentLifecyclePlugin, ShadowProvider {
    private static final String[] LIVE = {"RESUMED", "PAUSED", "STARTED", "RESTARTED", "STOPPED", "CREATED"};

    @Override
    public void onSetupApplicationState() {
        DefaultNativeRuntimeLoader.injectAndLoad();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reset(ClassTracker classTracker) {
        try {
            // androidx.test's monitor is on the tests' class path only when they run
            Class stage = Class.forName("androidx.test.runner.lifecycle.Stage");
            Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry")
                    .getMethod("getInstance").invoke(null);
            Method inStage = monitor.getClass().getMethod("getActivitiesInStage", stage);
            Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
            for (int i = 0; i < LIVE.length; i++) {
                for (Activity activity : (Collection<Activity>) inStage.invoke(monitor, Enum.valueOf(stage, LIVE[i]))) {
                    if (i == 0) {
                        instrumentation.callActivityOnPause(activity);
                    }
                    if (i < 4) {
                        instrumentation.callActivityOnStop(activity);
                    }
                    instrumentation.callActivityOnDestroy(activity);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
