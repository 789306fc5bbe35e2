package base.lib.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id.
 */
public final class DeviceIdUtils {

    private DeviceIdUtils() {
    }

    /** Settings.Secure.ANDROID_ID, or null when it can't be read. */
    public static String getDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }
}
