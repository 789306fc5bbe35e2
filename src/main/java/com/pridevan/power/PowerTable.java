/*
 * Estimates remaining minutes from a battery percentage. A fixed curve is looked up and
 * interpolated, and then a drain term is subtracted. The drain term sums fixed costs for each
 * active feature and brightness band and scales them by the percentage.
 */
package com.pridevan.power;

class PowerTable {

    /**
     * There are 20 entries: indices 0 to 9 cover percentages 1 to 9 directly, and indices 10 to 19
     * cover each step of ten from 10 to 100.
     */
    private static final long[] powerTable = {0,11,19,28,36,45,52,58,71,96,117,289,468,675,820,1055,1216,1405,1606,1833};

    /**
     * At 1488 the factor cancels its own divisor, so every value passes through unscaled.
     */
    private int referenceScale = 1488;

    /**
     * Interpolates linearly inside each ten-percent band. For base 47, the indices are 13 (675)
     * and 14 (820), so the result is 675 + 145 * 7 / 10 = 776. Values of 100 or more clamp to the
     * last entry, and values of 0 or less give 0.
     */
    private long lookup(int base) {
        long val;
        if (base <= 0) {
            val = 0;
        }
        else {
            long lookup = 0;
            if (base < 10) {
                lookup = powerTable[base];
            }
            else if (base < 100) {
                int tens = 9 + (base / 10);
                int tens2 = 9 + (base / 10) + 1;
                int onesRemamining = base % 10;
                long base5 = powerTable[tens];
                lookup = base5 +  (powerTable[tens2]-powerTable[tens])*onesRemamining/10;
            }
            else {
                lookup = powerTable[19];
            }
            val = lookup * referenceScale/1488;
        }
        return val;
    }

    long compute(int percentage, boolean isScreen, boolean isWifi, boolean isBt, boolean isGPS, boolean isCamera, int bright, boolean isCharging, boolean isAudio) {
        long percentageComputed = lookup(percentage);
        // Charging subtracts 313 and audio adds nothing, so powTotal can be negative. A negative
        // total raises the final estimate.
        long powTotal = 0 + (isScreen ? (long)152 : (long)0) + (isWifi ? (long)163 : (long)0) + (isBt ? (long)137 : (long)0) + (isGPS ? (long)134 : (long)0) + (isCamera ? (long)152 : (long)0) + levelBonus(bright) + (isAudio ? (long)0 : (long)0) -(isCharging ? (long)313 : (long)0);
        // Worked example with screen on, Wi-Fi on and brightness 60 at 50%: powTotal is 567, so
        // pow is 567 * 50 / 100 = 283 and the result is 820 - 283 = 537. The result can fall below
        // zero.
        long pow = (powTotal * (long)percentage * (long)referenceScale)/(long)1488/(long)100;
        return percentageComputed - pow;
    }

    /**
     * Bands are above 75: 308, 51 to 75: 252, 26 to 50: 189, and 0 to 25: 0. A negative brightness
     * gives 71.
     */
    private long levelBonus(int bright) {
        long result = 0;
        if (bright > 75) {
            result = (long)308;
        }
        else if (bright > 50) {
            result = (long)252;
        }
        else if (bright > 25) {
            result = (long)189;
        }
        else if (bright >= 0) {
            result = (long)0;
        }
        else {
            result = 71;
        }
        return result;
    }

}
