/*
 * Switches a view's hardware layer on or off, doing nothing for a null view or on devices
 * DeviceInfo reports as low-end. The low-end check is made once, when the class loads.
 */
package com.lorritec.launcher.graphics;

import android.annotation.SuppressLint;
import android.view.View;

import com.lorritec.launcher.util.DeviceInfo;

public class HardwareLayer {
    private static final boolean enabled = !DeviceInfo.isLowEndDevice();

    @SuppressLint("NewApi")
	public static final void setHardwareLayer(View v, boolean on) {
        if (v != null && enabled) {
            v.setLayerType(on ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }
    }
}
