/*
 * Checks battery-life estimates from the shared stats and the sticky battery broadcast. When
 * draining, the time comes from the stats' remaining time in microseconds, turned into
 * milliseconds. The step is that time divided by the levels left to 0. When charging, the charge
 * time is used and the step is divided by the levels left to 100. The tests also cover the
 * screen-off estimates, the five-day cap, the zero results at level bounds, and the power-save
 * mode and feature settings passed to the host.
 */
package com.welrevo.powerpredict;

import static com.welrevo.powerpredict.YotaBatteryPredictManagerL.PlugType.CHARGING_AC;
import static com.welrevo.powerpredict.YotaBatteryPredictManagerL.PlugType.CHARGING_USB;
import static com.welrevo.powerpredict.YotaBatteryPredictManagerL.PlugType.CHARGING_WIRELESS;
import static com.welrevo.powerpredict.YotaBatteryPredictManagerL.PlugType.DRAINING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.BatteryManager;
import android.provider.Settings;

import com.welrevo.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YotaBatteryPredictManagerLTest {
    /**
     * Five days in milliseconds: 5 * 86,400,000.
     */
    private static final long FIVE_DAYS = 432_000_000L;

    private Context mContext;
    private YotaBatteryPredictManagerL mManager;

    @Before
    public void setUp() {
        // Each test gets a fresh manager and fresh stats, so no prediction state carries over
        // between tests.
        mContext = TestDevice.reset();
        mManager = YotaBatteryPredictManagerL.getInstance(mContext);
    }

    private static void assertPrediction(YotaBatteryPredictManagerL.PlugType plug, long time,
            long step, BatteryPredictionL prediction) {
        assertEquals(plug, prediction.plug);
        assertEquals(time, prediction.time);
        assertEquals(step, prediction.step);
    }

    @Test
    public void predictsDrainingTimeFromStatsAndBroadcast() {
        TestDevice.battery(40, 0);
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;

        // 36_000_000_000 µs is 36_000_000 ms; over 40 levels left that gives 900_000 ms per level.
        assertPrediction(DRAINING, 36_000_000L, 900_000L, mManager.predict());
    }

    @Test
    public void predictScreenOffStretchesTheTimeByTheBrightnessSaving() {
        TestDevice.battery(40, 0);
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;
        // unset brightness: no saving
        assertPrediction(DRAINING, 36_000_000L, 900_000L, mManager.predictScreenOff());

        // 900,000 * 2500 / (2500 - 10 * 100.67) = 1,506,696 per level
        Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", 10);
        assertPrediction(DRAINING, 60_267_840L, 1_506_696L, mManager.predictScreenOff());
        // At brightness 255 the result is unchanged from brightness 10, so in this set-up only
        // whether the setting is present changes the outcome.
        Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", 255);
        assertPrediction(DRAINING, 60_267_840L, 1_506_696L, mManager.predictScreenOff());
    }

    @Test
    public void predictScreenOffOnlyTakesTheStatsScreenOffTime() {
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;
        TestDevice.stats().batteryTimeRemainingScreenOff = 72_000_000_000L;
        TestDevice.stats().chargeTimeRemaining = 3_600_000_000L;

        TestDevice.battery(40, 0);
        // Draining uses the screen-off stats time: 72_000_000 ms over 40 levels is 1_800_000.
        assertPrediction(DRAINING, 72_000_000L, 1_800_000L, mManager.predictScreenOffOnly());
        TestDevice.battery(40, BatteryManager.BATTERY_PLUGGED_USB);
        // Once plugged in, the charge time is used instead: 3_600_000 ms over the 60 levels up to
        // 100 is 60_000.
        assertPrediction(CHARGING_USB, 3_600_000L, 60_000L, mManager.predictScreenOffOnly());
    }

    @Test
    public void lastPredictionIsTheReportedTimeOptionallyAsScreenOffAndCapped() {
        TestDevice.battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        // The last-prediction fields are already in milliseconds, unlike the microsecond times
        // above.
        TestDevice.stats().lastTimeRemainingYeOn = 36_000_000L;
        TestDevice.stats().lastTimeRemainingYeOff = 2 * FIVE_DAYS;
        Settings.System.putInt(mContext.getContentResolver(), "screen_brightness", 10);

        assertEquals(36_000_000L, mManager.getLastPredictionYeOn(false));
        // counted as draining from level 40, whatever the plug
        assertEquals(60_267_840L, mManager.getLastPredictionYeOn(true));
        // Twice five days is capped down to five days, whether or not the screen-off option is
        // asked for.
        assertEquals(FIVE_DAYS, mManager.getLastPredictionYeOff(false));
        assertEquals(FIVE_DAYS, mManager.getLastPredictionYeOff(true));
    }

    @Test
    public void powerSaveModeIsTheHostPowerManagers() {
        // Each set returns true, and the mode read back always follows the last value set.
        assertTrue(mManager.setPowerSaveMode(true));
        assertTrue(mManager.isPowerSaveMode());
        assertTrue(mManager.setPowerSaveMode(false));
        assertFalse(mManager.isPowerSaveMode());
    }

    @Test
    public void powerSaveFeaturesAreGlobalSettings() throws Exception {
        mManager.setPowerSaveFeatures("wifi_on", "bluetooth_on");
        mManager.disablePowerSaveFeature("bluetooth_on");
        // Null feature arrays are accepted by both methods without throwing, and leave the
        // settings already written unchanged.
        mManager.setPowerSaveFeatures((String[]) null);
        mManager.disablePowerSaveFeature((String[]) null);

        assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), "wifi_on"));
        assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(), "bluetooth_on"));
    }

    @Test
    public void chargingPlugsTakeTheChargeTime() {
        TestDevice.stats().chargeTimeRemaining = 3_600_000_000L;
        int[] plugs = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.BATTERY_PLUGGED_WIRELESS, 8};
        YotaBatteryPredictManagerL.PlugType[] types = {
                CHARGING_AC, CHARGING_USB, CHARGING_WIRELESS, CHARGING_AC};
        for (int i = 0; i < plugs.length; i++) {
            TestDevice.battery(40, plugs[i]);
            // With level 40, the 60 levels left to full give 3_600_000 / 60 = 60_000 for every
            // plug type.
            assertPrediction(types[i], 3_600_000L, 60_000L, mManager.predict());
        }
    }

    @Test
    public void levelAtThePlugBoundOrMissingGivesZero() {
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;
        TestDevice.stats().chargeTimeRemaining = 3_600_000_000L;

        TestDevice.stats().lastTimeRemainingYeOn = 36_000_000L;

        TestDevice.battery(0, 0);
        // Level 0 while draining and level 100 while charging have no levels left, so both the
        // time and the step are 0 rather than a division by zero.
        assertPrediction(DRAINING, 0L, 0L, mManager.predict());
        assertEquals(0L, mManager.getLastPredictionYeOn(true));
        TestDevice.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertPrediction(CHARGING_AC, 0L, 0L, mManager.predict());
        // A broadcast without a level also gives 0, and so does getLastPredictionYeOn(true), which
        // uses the same level.
        TestDevice.battery(-1, 0);
        assertPrediction(DRAINING, 0L, 0L, mManager.predict());
        assertEquals(0L, mManager.getLastPredictionYeOn(true));
    }

    @Test
    public void timeIsCappedAtFiveDaysWithItsStepRecomputed() {
        TestDevice.battery(40, 0);
        TestDevice.stats().batteryTimeRemaining = 500_000_000_000L;

        // 500_000_000 ms is over the cap, so the time becomes 432_000_000 and the step is
        // recomputed from it: 432_000_000 / 40 = 10_800_000.
        assertPrediction(DRAINING, FIVE_DAYS, 10_800_000L, mManager.predict());
    }

    @Test
    public void boundStepCapsOnlyTheScreenOffPath() {
        TestDevice.battery(10, 0);
        TestDevice.stats().batteryTimeRemaining = 200_000_000_000L;

        assertPrediction(DRAINING, 200_000_000L, 20_000_000L, mManager.predict());
        // At level 10 the screen-off path gives 18_442_622 per level, below the plain 20_000_000,
        // and its time is that step times 10 levels: 184_426_220.
        assertPrediction(DRAINING, 184_426_220L, 18_442_622L, mManager.predictScreenOff());
    }

    @Test
    public void negativeStatsTimePassesThrough() {
        TestDevice.battery(40, 0);

        // Fresh stats give a negative remaining time, which comes back as -1 with a step of 0
        // rather than being scaled or capped.
        assertPrediction(DRAINING, -1L, 0L, mManager.predict());
    }
}
