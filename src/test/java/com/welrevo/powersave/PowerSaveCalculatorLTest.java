/*
 * Checks how PowerSaveCalculatorL turns the stats into a consumption figure in mA. It sums the
 * share of each feature on the enabled list. With the check flag true, it counts features that are
 * on; with it false, it counts those that are off. The set-up fills one hour of stats: device-wide
 * wifi, bluetooth and brightness times, plus one uid with wifi scans, a "system" process and a GPS
 * sensor. The comments there give each item's share, and the tests add those shares together. The
 * feature list comes from the power-save manager singleton unless the calculator is told to use
 * its own.
 */
package com.welrevo.powersave;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryStats;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.internal.os.BatteryStatsImpl;
import com.welrevo.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PowerSaveCalculatorLTest {
    private Context mContext;
    private BatteryStatsImpl mStats;
    private YotaPowerSaveManagerL mManager;
    private PowerSaveCalculatorL mCalculator;

    /** An hour of stats against the stand-in profile; the comments give each feature's share. */
    @Before
    public void setUp() {
        mContext = TestDevice.reset();
        // Every feature starts switched on, so in the "on" sums the enabled list alone decides
        // what is counted.
        TestDevice.features(true);
        mManager = YotaPowerSaveManagerL.getInstance();
        mCalculator = new PowerSaveCalculatorL(mContext);
        mStats = TestDevice.stats();
        mStats.batteryRealtime = 3_600_000_000L;
        mStats.globalWifiRunningTime = 1_800_000_000L; // wifi.on 3 mA * 1/2 = 1.5
        mStats.bluetoothOnTime = 1_800_000_000L; // 2 mA * 1/2 = 1.0
        mStats.screenBrightnessTimes[1] = 1_800_000_000L; // 300 * 1.5 / 5 * 1/2 = 45
        mStats.screenBrightnessTimes[3] = 1_800_000_000L; // 300 * 3.5 / 5 * 1/2 = 105
        BatteryStatsImpl.Uid uid = new BatteryStatsImpl.Uid();
        uid.wifiRunningTime = 360_000_000L;
        uid.wifiScanTime = 36_000_000L; // 100 mA * 1/100 = 1.0
        Arrays.fill(uid.wifiBatchedScanTimes, 72_000_000L); // 40 mA * 1/50 = 0.8
        // The two comments give this process's two shares, 36 and 32, which the CPU test combines
        // as 68.
        uid.processStats.put("system", new BatteryStatsImpl.Uid.Proc(
                1_800_000_000L, 720_000_000L, 360_000_000L)); // 180 * 1/5 = 36, 320 * 1/10 = 32
        BatteryStatsImpl.Uid.Sensor gps = new BatteryStatsImpl.Uid.Sensor(BatteryStats.Uid.Sensor.GPS);
        gps.sensorTime.totalTime = 720_000_000L; // 50 mA * 1/5 = 10
        uid.sensorStats.put(0, gps);
        mStats.uidStats.put(1000, uid);
    }

    private double consumption(boolean checkEnabledFeatures) {
        return mCalculator.getConsumption(mStats, 0, checkEnabledFeatures);
    }

    @Test
    public void sumsTheUsageOfTheEnabledFeaturesThatAreOn() {
        mManager.enableFeature(ConstantsL.WIFI_KEY, ConstantsL.BLUETOOTH_KEY, ConstantsL.LOCATION_KEY,
                ConstantsL.DISPLAY_BRIGHTNESS_KEY, ConstantsL.AUTOSYNC_KEY, ConstantsL.HAPTIC_KEY);
        // Location mode 3 makes location count as on, so the GPS share of 10 is included.
        Settings.Secure.putInt(mContext.getContentResolver(), "location_mode", 3);

        // wifi 3.3, bluetooth 1.0, gps 10, display 150, autosync 5, haptic 1.99535
        assertEquals(171.29535, consumption(true), 1e-9);
    }

    @Test
    public void checkFalseSumsTheFeaturesThatAreOff() {
        TestDevice.features(false);
        SystemProperties.set("persist.sys.powersave_gesture", "1");
        mManager.enableFeature(ConstantsL.WIFI_KEY, ConstantsL.NFC_KEY, ConstantsL.GESTURES_KEY,
                ConstantsL.AUTOSYNC_KEY);
        // Sync is switched back on just before the call, so autosync is not counted among the
        // features that are off.
        ContentResolver.setMasterSyncAutomatically(true);

        // wifi 3.3, nfc 0.09, gestures 1.0606
        assertEquals(4.4506, consumption(false), 1e-9);
    }

    @Test
    public void bluetoothAndNfcWithoutTheirHardwareAreOff() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        mManager.enableFeature(ConstantsL.BLUETOOTH_KEY, ConstantsL.NFC_KEY, ConstantsL.WIFI_KEY);

        // Without their hardware, bluetooth and NFC add nothing, and only wifi's 3.3 is left.
        assertEquals(3.3, consumption(true), 1e-9);
    }

    @Test
    public void skipsUnknownKeysAndUsageWithoutElapsedTimeThenFallsBack() {
        mManager.enableFeature(ConstantsL.PACKAGES_KEY, ConstantsL.WIFI_KEY, ConstantsL.AUTOSYNC_KEY);
        // With zero elapsed time, the per-hour usage shares cannot be worked out, and PACKAGES has
        // no share at all.
        mStats.batteryRealtime = 0;
        assertEquals(5.0, consumption(true), 1e-9);

        mManager.disableFeature(ConstantsL.AUTOSYNC_KEY);
        // With autosync removed, only wifi is left on the list, and the result is expected to
        // become 10.5.
        assertEquals(10.5, consumption(true), 1e-9);
        TestDevice.features(false);
        // With every feature off and the check flag false, the result is 0.
        assertEquals(0.0, consumption(false), 1e-9);
    }

    @Test
    public void displayIsCountedOnceWhenTimeoutAndBrightnessAreListed() {
        mManager.enableFeature(ConstantsL.DISPLAY_TIMEOUT_KEY, ConstantsL.DISPLAY_BRIGHTNESS_KEY);

        // Timeout and brightness both map to the display share of 150 (45 + 105), and it is
        // counted once, not twice.
        assertEquals(150.0, consumption(true), 1e-9);
    }

    @Test
    public void cpuIsChargedOnlyAboveTheSavedFrequency() {
        mManager.enableFeature(ConstantsL.CPUFREQ_KEY);

        mManager.setMaxCpuFreq(mContext, 0);
        // A saved frequency of 0 counts both process shares, 36 + 32 = 68; at 50 only the 32 is
        // left.
        assertEquals(68.0, consumption(true), 1e-9);
        mManager.setMaxCpuFreq(mContext, 50);
        assertEquals(32.0, consumption(true), 1e-9);
    }

    @Test
    public void volumeDifferenceIsScaledByTheMusicStreamMaximum() {
        AudioManager audio = TestDevice.volumes(7, 10, 5);
        mManager.enableFeature(ConstantsL.VOLUME_KEY);

        // (6 + 9 + 4) / 3 = 6 steps over level 1
        assertEquals(6 * 208.8 * 0.05 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                consumption(true), 1e-9);
    }

    @Test
    public void ownListIsUsedOnceThePowerSaveManagerIsNot() {
        mManager.enableFeature(ConstantsL.WIFI_KEY);
        // HAPTIC is listed twice on purpose; the 1.99535 below shows it is counted only once.
        mCalculator.setFeatures(ConstantsL.HAPTIC_KEY, ConstantsL.HAPTIC_KEY, ConstantsL.AUTOSYNC_KEY);
        mCalculator.removeFeatures(ConstantsL.AUTOSYNC_KEY);
        // While the manager's list is used, only its WIFI entry counts, and the calculator's own
        // list is ignored.
        assertEquals(3.3, consumption(true), 1e-9);

        mCalculator.usePowerSaveManager(false);
        assertEquals(1.99535, consumption(true), 1e-9);
    }
}
