/*
 * Gives remaining time in milliseconds from one of two models: the flag-based PowerTable model or
 * the percentage-based PercentCalc model. Each call builds a fresh model instance.
 */
package com.pridevan.power;

import android.content.Context;

public class PowerEstimator {

    public PowerEstimator(Context context) {
    }

    public long estimateMillisFromFlags(int percent, boolean screenOn, boolean isWifi, boolean isBt, boolean isGps, boolean isCamera, int bright, boolean charging, boolean isAudio) {
        PowerTable powerTable = new PowerTable();
        long estimatedMinutes = powerTable.compute(percent,screenOn,isWifi,isBt,isGps,isCamera,bright,charging,isAudio);
        // compute returns minutes, and multiplying by 60,000 converts them to milliseconds. A
        // negative compute result gives a negative time.
        return (estimatedMinutes*60*1000);
    }

    /**
     * resolve selects the PercentCalc mode. The result is treated as minutes, so percent 40 in
     * mode 1 gives 72, which becomes 4,320,000 ms.
     */
    public long estimateMillis(int percent, int resolve) {
        PercentCalc percentCalc = new PercentCalc(null);
        percentCalc.setMode(resolve);
        percentCalc.setUsage(percent);
        int baseSeconds = percentCalc.calculate();
        return (baseSeconds*1000*60);
    }

}
