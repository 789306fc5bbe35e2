package com.pridevan.power;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerEstimatorTest {

    private final PowerEstimator estimator = new PowerEstimator(RuntimeEnvironment.getApplication());

    @Test
    public void standbyFromTableMinusFeatureCosts() {
        // 37 %: 468 + (675 - 468) * 7 / 10 = 612 min with nothing on
        assertEquals(612 * 60000L, estimator.estimateMillisFromFlags(37, false, false, false, false, false, 0, false, false));
        // 50 %: 820 - (152 + 308) * 50 / 100 = 590 min with the screen on and brightness above 75
        assertEquals(590 * 60000L, estimator.estimateMillisFromFlags(50, true, false, false, false, false, 80, false, false));
        // below 10 % the table is read directly; charging lowers the load
        assertEquals((19 + 313 * 2 / 100) * 60000L, estimator.estimateMillisFromFlags(2, false, false, false, false, false, 10, true, false));
    }

    @Test
    public void timeToFullByPlugType() {
        // mode 1 (AC): (100 - 50) * 120 / 100 = 60 min; any other mode: * 150 = 75 min
        assertEquals(60 * 60000L, estimator.estimateMillis(50, 1));
        assertEquals(75 * 60000L, estimator.estimateMillis(50, 2));
        assertEquals(0L, estimator.estimateMillis(100, 2));
    }
}
