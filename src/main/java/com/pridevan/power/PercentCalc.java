/*
 * Turns a usage percentage into a figure scaled by a mode-dependent factor. Both inputs are set
 * before calculate() runs, and the stored fields keep their values between calls.
 */
package com.pridevan.power;

import android.content.Context;

class PercentCalc {

    private static final int CALC_PERCENT_0 = 0;
    private static final int CALC_PERCENT_MODE_FULL = 1;

    private int usage;
    private int mode;
    private int fullValue;

    PercentCalc(Context context) {
        this.usage = CALC_PERCENT_0;
        this.mode = CALC_PERCENT_MODE_FULL;
        this.fullValue = 0;
    }

    /**
     * Gives (100 - usage) * 120 / 100 in mode 1 and * 150 / 100 in any other mode, using integer
     * division. For example, usage 40 gives 72 in mode 1 and 90 otherwise. Usage 100 returns
     * fullValue, which stays 0.
     */
    int calculate() {
        int result;
        if (usage == 100) {
            result = fullValue;
        }
        else {
            int calc = 0;
            if (mode == CALC_PERCENT_MODE_FULL) {
                calc = ((100-usage)*120)/100 + 0;
            }
            else {
                calc = ((100-usage)*150)/100 + 0;
            }
            result = calc;
        }
        return result;
    }

    void setMode(int m) {
        this.mode = m;
    }

    void setUsage(int usg) {
        this.usage = usg;
    }

}
