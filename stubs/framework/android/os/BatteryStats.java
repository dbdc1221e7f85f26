/*
 * Stand-in for android.os.BatteryStats in the vendor's Android 5 form, which SDK 35 lacks: only the
 * members that this project calls, with the vendor's computeBatteryTimeRemainingScreenOff(). Written
 * from its callers here; com.android.internal.os.BatteryStatsImpl in stubs/ holds the values.
 * Under Robolectric the sandbox takes this class from stubs/ (see stubs/robolectric).
 */
package android.os;

import android.util.SparseArray;

import java.util.Map;

public abstract class BatteryStats {

    public static abstract class Timer {
        public abstract long getTotalTimeLocked(long elapsedRealtimeUs, int which);
    }

    public static abstract class Uid {
        public static final int NUM_WIFI_BATCHED_SCAN_BINS = 5;

        public abstract Map<String, ? extends Proc> getProcessStats();

        public abstract SparseArray<? extends Sensor> getSensorStats();

        public abstract long getWifiRunningTime(long elapsedRealtimeUs, int which);

        public abstract long getWifiScanTime(long elapsedRealtimeUs, int which);

        public abstract long getWifiBatchedScanTime(int csphBin, long elapsedRealtimeUs, int which);

        public static abstract class Sensor {
            /** The handle that marks the GPS among a uid's sensors. */
            public static final int GPS = -10000;

            public abstract int getHandle();

            public abstract Timer getSensorTime();
        }

        public static abstract class Proc {
            public abstract long getTimeAtCpuSpeedStep(int speedStep, int which);
        }
    }

    public abstract SparseArray<? extends Uid> getUidStats();

    public abstract long computeBatteryRealtime(long curTime, int which);

    /** Microseconds until the battery is empty, or -1 when unknown. */
    public abstract long computeBatteryTimeRemaining(long curTime);

    /** Microseconds until the battery is full, or -1 when unknown. */
    public abstract long computeChargeTimeRemaining(long curTime);

    /** The vendor's own: microseconds until the battery is empty with the screen off, or -1. */
    public abstract long computeBatteryTimeRemainingScreenOff();

    public abstract long getGlobalWifiRunningTime(long elapsedRealtimeUs, int which);

    public abstract long getScreenBrightnessTime(int brightnessBin, long elapsedRealtimeUs, int which);

    public abstract long getBluetoothOnTime(long elapsedRealtimeUs, int which);
}
