package common.util.system.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * System services and service starts with failures swallowed.
 */
public final class SystemServiceLocator {

    private SystemServiceLocator() {
    }

    /** The named system service, or null when it can't be had. */
    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the service; null when the start failed. */
    public static ComponentName startService(Context context, Intent intent) {
        try {
            return context.startService(intent);
        } catch (Exception e) {
            return null;
        }
    }
}
