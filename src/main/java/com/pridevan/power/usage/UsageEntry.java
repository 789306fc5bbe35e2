/*
 * Holds one usage row: a package name, a CPU-time reading and its timestamp, plus a running total
 * that ProcessMonitor fills in. toContentValues maps the stored fields onto the b_r columns.
 */
package com.pridevan.power.usage;

import android.content.ContentValues;

/**
 *  Representation of a row in the usage database.
 */
public class UsageEntry {

    public String pkg;
    long cpuTime;
    long systemTime;

    /**
     * Total CPU growth computed by ProcessMonitor. Both constructors leave it 0 until then.
     */
    public long accumulated;

    public UsageEntry() {
        this.pkg = "";
        this.cpuTime = 0;
        this.systemTime = 0;
        this.accumulated = 0;
    }

    public UsageEntry(String pkg, long cpuTime, long systTime) {
        this.pkg = pkg;
        this.cpuTime = cpuTime;
        this.systemTime = systTime;
    }

    /**
     * All three keys are always put, so the size check passes and the result is not null. A null
     * package is stored as an empty string.
     */
    public ContentValues toContentValues() {
        ContentValues heapValues = new ContentValues();
        heapValues.put("pkg", this.pkg != null ? this.pkg : "");
        heapValues.put("cput", this.cpuTime);
        heapValues.put("syst", this.systemTime);

        return heapValues.size() > 0 ? heapValues : null;
    }

}
