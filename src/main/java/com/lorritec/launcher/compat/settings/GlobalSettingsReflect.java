/*
 * Looks up reflective handles to the platform's global-settings integer getter and setter once,
 * when the class loads, so subclasses can read and write global settings through them. The lookup
 * runs only on API 17 and above.
 */
package com.lorritec.launcher.compat.settings;

import android.content.ContentResolver;
import android.os.Build;

import java.lang.reflect.Method;

abstract class GlobalSettingsReflect {

    static final int sdkVersion = Build.VERSION.SDK_INT;

    static Method getIntMethod;
    static Method putIntMethod;

    static {
        // Only used in Jelly Bean MR1+
        if (sdkVersion >= 17) {
            try {
                // Any failure here is swallowed and leaves one or both Method fields null, so
                // every caller has to check them before invoking.
                Class<?> globalClass = Class.forName("android.provider.Settings$Global");

                getIntMethod = globalClass.getDeclaredMethod("getInt", ContentResolver.class, String.class, int.class);
                getIntMethod.setAccessible(true);

                putIntMethod = globalClass.getDeclaredMethod("putInt", ContentResolver.class, String.class, int.class);
                putIntMethod.setAccessible(true);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

}
