/*
 * Plain data holder with public fields and no logic; callers read and write the fields directly.
 */
package com.lorritec.launcher.battery;

public class BatteryInfo {
    public boolean plugged;
    public int percent;
    public boolean charging;
    public String label;
    public String detail;
    public long timestamp;
    public String packageName;
    public long usage;
    public boolean warning;
    public boolean uninstalled;
}
