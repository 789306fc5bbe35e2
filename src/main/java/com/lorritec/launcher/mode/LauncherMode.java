package com.lorritec.launcher.mode;

import android.content.Context;

import com.lorritec.launcher.launcher.DeviceProfile;
import com.lorritec.launcher.launcher.LauncherConfig;

/**
 * The grid and screen measures the launcher runs with.
 */
public class LauncherMode {
    public static class IconParams {
        public final int textSize;

        IconParams(int textSize) {
            this.textSize = textSize;
        }
    }

    private final Context context;
    private LauncherConfig config;
    private DeviceProfile profile;
    private IconParams iconParams;

    LauncherMode(Context context) {
        this.context = context;
        this.profile = new DeviceProfile(context);
        init();
    }

    /**
     * Measures the screen again; the device profile keeps what the launcher measured.
     */
    public void init() {
        config = new LauncherConfig(context);
        iconParams = new IconParams(config.iconTextSize);
    }

    public LauncherConfig getConfig() {
        return config;
    }

    public LauncherConfig getLauncherConfig() {
        return config;
    }

    public DeviceProfile getDeviceProfile() {
        return profile;
    }

    public DeviceProfile getLayoutConfig() {
        return profile;
    }

    public IconParams getIconParams() {
        return iconParams;
    }

    /**
     * Puts the clock gadget back on the desktop; false when it is there already.
     */
    public boolean hasDateTimeWidget() {
        return ModeManager.getInstance().getLauncherOperator().addClockGadget();
    }
}
