package com.lorritec.launcher.launcher;

import android.content.Context;

/**
 * Measures of the device the desktop is shown on that are known only once it shows.
 */
public class DeviceProfile {
    public int statusBarHeight;
    /** How far the trash can's lid rises before the delete target's intro lowers it. */
    public float trashHatOffset;

    public DeviceProfile(Context context) {
        setup(context);
    }

    public void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }

    /** Takes the measures from the launcher's resources. */
    public void setup(Context launcher) {
        float density = launcher.getResources().getDisplayMetrics().density;
        trashHatOffset = 6 * density;
        int id = launcher.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0 && statusBarHeight == 0) {
            statusBarHeight = launcher.getResources().getDimensionPixelSize(id);
        }
    }
}
