package com.welrevo.powerpredict;

import static org.junit.Assert.assertEquals;

import com.welrevo.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YotaBatteryPredictManagerLTest {
    private YotaBatteryPredictManagerL mManager;

    @Before
    public void setUp() {
        mManager = YotaBatteryPredictManagerL.getInstance(TestDevice.reset());
    }

    @Test
    public void predictsDrainingTimeFromStatsAndBroadcast() {
        TestDevice.battery(40, 0);
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;

        BatteryPredictionL prediction = mManager.predict();

        assertEquals(YotaBatteryPredictManagerL.PlugType.DRAINING, prediction.plug);
        assertEquals(36_000_000L, prediction.time);
        assertEquals(900_000L, prediction.step);
    }
}
