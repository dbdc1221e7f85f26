/*
 * Stand-in for com.android.internal.os.BatteryStatsImpl, which SDK 35 no longer holds: the device's
 * recorded battery stats, kept as values that an example or a test sets. Times are in microseconds,
 * as BatteryStats gives them, and are the ones recorded for the stats type that the caller asks for.
 */
package com.android.internal.os;

import android.os.BatteryStats;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Each getter returns a field as an example or a test set it and ignores its time and which
 * arguments, unlike the framework class, which works the values out from its timers; the nested
 * Uid, Proc, Sensor and Timer do the same.
 */
public final class BatteryStatsImpl extends BatteryStats {
    public long batteryTimeRemaining = -1;
    public long chargeTimeRemaining = -1;
    public long batteryTimeRemainingScreenOff = -1;
    public long batteryRealtime;
    public long globalWifiRunningTime;
    public long bluetoothOnTime;
    public final long[] screenBrightnessTimes = new long[5];
    /** The last remaining times, in milliseconds, reported for the YE-on and the YE-off state. */
    public long lastTimeRemainingYeOn;
    public long lastTimeRemainingYeOff;
    public final SparseArray<Uid> uidStats = new SparseArray<Uid>();

    public static final class Timer extends BatteryStats.Timer {
        public long totalTime;

        @Override
        public long getTotalTimeLocked(long elapsedRealtimeUs, int which) {
            // Gives totalTime at any time, whereas the framework's timer also counts the time it
            // is still running up to elapsedRealtimeUs.
            return totalTime;
        }
    }

    public static final class Uid extends BatteryStats.Uid {
        public final Map<String, Proc> processStats = new HashMap<String, Proc>();
        public final SparseArray<Sensor> sensorStats = new SparseArray<Sensor>();
        public long wifiRunningTime;
        public long wifiScanTime;
        public final long[] wifiBatchedScanTimes = new long[NUM_WIFI_BATCHED_SCAN_BINS];

        public static final class Proc extends BatteryStats.Uid.Proc {
            public final long[] speedStepTimes;

            public Proc(long... speedStepTimes) {
                this.speedStepTimes = speedStepTimes;
            }

            @Override
            public long getTimeAtCpuSpeedStep(int speedStep, int which) {
                return speedStep < speedStepTimes.length ? speedStepTimes[speedStep] : 0;
            }
        }

        public static final class Sensor extends BatteryStats.Uid.Sensor {
            private final int mHandle;
            public final Timer sensorTime = new Timer();

            public Sensor(int handle) {
                mHandle = handle;
            }

            @Override
            public int getHandle() {
                return mHandle;
            }

            @Override
            public Timer getSensorTime() {
                return sensorTime;
            }
        }

        @Override
        public Map<String, Proc> getProcessStats() {
            return processStats;
        }

        @Override
        public SparseArray<Sensor> getSensorStats() {
            return sensorStats;
        }

        @Override
        public long getWifiRunningTime(long elapsedRealtimeUs, int which) {
            return wifiRunningTime;
        }

        @Override
        public long getWifiScanTime(long elapsedRealtimeUs, int which) {
            return wifiScanTime;
        }

        @Override
        public long getWifiBatchedScanTime(int csphBin, long elapsedRealtimeUs, int which) {
            return wifiBatchedScanTimes[csphBin];
        }
    }

    @Override
    public SparseArray<Uid> getUidStats() {
        return uidStats;
    }

    @Override
    public long computeBatteryRealtime(long curTime, int which) {
        return batteryRealtime;
    }

    @Override
    public long computeBatteryTimeRemaining(long curTime) {
        return batteryTimeRemaining;
    }

    @Override
    public long computeChargeTimeRemaining(long curTime) {
        return chargeTimeRemaining;
    }

    @Override
    public long computeBatteryTimeRemainingScreenOff() {
        return batteryTimeRemainingScreenOff;
    }

    @Override
    public long getGlobalWifiRunningTime(long elapsedRealtimeUs, int which) {
        return globalWifiRunningTime;
    }

    @Override
    public long getScreenBrightnessTime(int brightnessBin, long elapsedRealtimeUs, int which) {
        return screenBrightnessTimes[brightnessBin];
    }

    @Override
    public long getBluetoothOnTime(long elapsedRealtimeUs, int which) {
        return bluetoothOnTime;
    }
}
