/*
 * Runs the prediction and power-save calls once on a simulated device and prints what each
 * returns, as a runnable walk-through rather than a checked test. The method first fills in the
 * device state: a sticky battery broadcast, the shared battery stats object and the system display
 * settings. Only then does it ask the battery predictor for its three estimates. It then starts
 * and stops power save with two display features enabled, and finally asks the calculator for a
 * consumption figure over the same stats. The order matters, because each call reads whatever
 * state was written before it.
 */
package com.welrevo.example;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.BatteryStatsImpl;
import com.welrevo.powerpredict.BatteryPredictionL;
import com.welrevo.powerpredict.YotaBatteryPredictManagerL;
import com.welrevo.powersave.ConstantsL;
import com.welrevo.powersave.PowerSaveCalculatorL;
import com.welrevo.powersave.YotaPowerSaveManagerL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: plays the phone's part (its battery broadcast, stats and settings) and the system apps'
 * calls, under Robolectric, and prints what each call returns. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PowerExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The device: 40% and draining, 10 hours left by its stats (5 with the screen off).
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The scale is set to 100, so a level of 40 is 40%; plugged 0 means no charger, which puts
        // the predictor on its draining path.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // The broadcast is sent as sticky so that later code can read the current battery state
        // from it without listening for it.
        context.sendStickyBroadcast(battery);
        // The predictor and the calculator both read this one shared stats object, so writing its
        // fields here is how the example sets the device's history.
        BatteryStatsImpl stats = BatteryStatsHelper.sDeviceStats;
        // Stats times are in microseconds: 36_000_000_000 µs is 36_000 s.
        stats.batteryTimeRemaining = 36_000_000_000L;
        stats.batteryTimeRemainingScreenOff = 18_000_000_000L;
        stats.batteryRealtime = 3_600_000_000L;
        // This equals batteryRealtime, so the whole hour is spent in brightness bin 2.
        stats.screenBrightnessTimes[2] = 3_600_000_000L;
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        // A brightness mode of 1 is automatic brightness, which is the value stop() is expected to
        // restore after power save changes it.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60_000);

        YotaBatteryPredictManagerL predictor = YotaBatteryPredictManagerL.getInstance(context);
        print("predict()", predictor.predict());
        print("predictScreenOff()", predictor.predictScreenOff());
        print("predictScreenOffOnly()", predictor.predictScreenOffOnly());

        YotaPowerSaveManagerL powerSave = YotaPowerSaveManagerL.getInstance();
        // Features have to be enabled before start(), because start() only acts on the features
        // listed at that moment.
        powerSave.enableFeature(ConstantsL.DISPLAY_TIMEOUT_KEY, ConstantsL.DISPLAY_BRIGHTNESS_KEY);
        powerSave.start(context);
        printPowerSave(context, powerSave, "after start(): ");
        powerSave.stop(context);
        printPowerSave(context, powerSave, "after stop():  ");

        System.out.println("getConsumption(stats, 0, true) = "
                + new PowerSaveCalculatorL(context).getConsumption(stats, 0, true));
    }

    /**
     * Prints the plug type, the total time and the per-level step, both in milliseconds, as one
     * line.
     */
    private static void print(String call, BatteryPredictionL prediction) {
        System.out.println(call + " = plug " + prediction.plug + ", time " + prediction.time
                + " ms, step " + prediction.step + " ms");
    }

    /**
     * Reads the timeout back from settings, so the printed value shows what start() and stop()
     * wrote rather than a cached value.
     */
    private static void printPowerSave(Context context, YotaPowerSaveManagerL powerSave,
            String when) throws Settings.SettingNotFoundException {
        System.out.println(when + "isPowerEnabled = " + powerSave.isPowerEnabled(context)
                + ", screen_off_timeout = " + Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT));
    }
}
