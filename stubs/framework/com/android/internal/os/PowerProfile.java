/*
 * Stand-in for com.android.internal.os.PowerProfile in its Android 5 form (SDK 35's lacks
 * getNumSpeedSteps() and POWER_CPU_SPEEDS). It reads the device's power profile from
 * power_profile.properties in stubs/: an item is one value in mA (or kHz for cpu.speeds), an
 * array a comma-separated list of them. Under Robolectric the sandbox takes this class from
 * stubs/ (see stubs/robolectric).
 */
package com.android.internal.os;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class PowerProfile {
    public static final String POWER_SCREEN_FULL = "screen.full";
    public static final String POWER_WIFI_ON = "wifi.on";
    public static final String POWER_WIFI_ACTIVE = "wifi.active";
    public static final String POWER_WIFI_SCAN = "wifi.scan";
    public static final String POWER_WIFI_BATCHED_SCAN = "wifi.batchedscan";
    public static final String POWER_GPS_ON = "gps.on";
    public static final String POWER_BLUETOOTH_ON = "bluetooth.on";
    public static final String POWER_RADIO_ACTIVE = "radio.active";
    public static final String POWER_CPU_SPEEDS = "cpu.speeds";
    public static final String POWER_CPU_ACTIVE = "cpu.active";

    private final HashMap<String, double[]> mPowerMap = new HashMap<String, double[]>();

    public PowerProfile(Context context) {
        Properties profile = new Properties();
        try (InputStream in = PowerProfile.class.getResourceAsStream("/power_profile.properties")) {
            profile.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read the power profile", e);
        }
        for (String name : profile.stringPropertyNames()) {
            String[] items = profile.getProperty(name).split(",");
            double[] values = new double[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = Double.parseDouble(items[i].trim());
            }
            mPowerMap.put(name, values);
        }
    }

    /** An array gives its first value; an unknown name gives 0. */
    public double getAveragePower(String type) {
        double[] values = mPowerMap.get(type);
        return values == null ? 0 : values[0];
    }

    /** A level past the end of an array gives its last value; an unknown name gives 0. */
    public double getAveragePower(String type, int level) {
        double[] values = mPowerMap.get(type);
        return values == null ? 0 : values[Math.min(level, values.length - 1)];
    }

    public int getNumSpeedSteps() {
        double[] speeds = mPowerMap.get(POWER_CPU_SPEEDS);
        return speeds == null ? 1 : speeds.length;
    }
}
