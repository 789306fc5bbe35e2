package com.lorritec.launcher;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A process has one LocalBroadcastManager for its life; each test is a new process, so the
 * receivers that an earlier test's application registered are dropped after it (listed in
 * META-INF/services).
 */
public class FreshLocalBroadcasts implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
