/*
 * Plain battery reading: presence, level out of scale, health, plug and charging flags,
 * temperature, voltage and technology.
 */
package com.lorritec.launcher.battery;

public class BatteryInfo2 {
    public boolean present;
    public int level;
    public int scale;
    public int health;
    public boolean plugged;
    public boolean charging;
    public float temperature;
    public float voltage;
    public String technology;

}
