/*
 * Estimates how much power a set of power-saving features accounts for, from battery statistics
 * and the device power profile. Each feature key maps to one static calculator object that reports
 * whether the feature is on now and what it draws. getConsumption first refreshes per-feature
 * usage times from the stats, then sums the calculators whose on/off state matches the state asked
 * for. The feature list comes from the power-save manager singleton by default, or from a local
 * list edited with setFeatures and removeFeatures once usePowerSaveManager(false) is set.
 * Usage-based results are average power weighted by the feature's active milliseconds over the
 * battery's elapsed milliseconds.
 */
package com.welrevo.powersave;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryStats;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Slog;
import android.util.SparseArray;

import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.PowerProfile;
import com.android.internal.telephony.RILConstants;

import java.util.ArrayList;
import java.util.Map;

@Deprecated
public final class PowerSaveCalculatorL {
    private final static String TAG = "PowerSaveCalculator";

    /*
        Static map of feature key to its calculator. The calculators are created
        once and shared by every call of getConsumption.
        If You want to add some feature - plase keep realization inside anonymous
        class included inside map filling code.
     */
    private final static ArrayMap<String, FeatureCalculator> mFeaturesMap =
            new ArrayMap<String, FeatureCalculator>();
    static {
        // mVolumeDiff is written by isEnabled and read by getConsumption, so isEnabled must run
        // first. The calculator is static, so every PowerSaveCalculatorL instance shares this
        // value.
        mFeaturesMap.put(ConstantsL.VOLUME_KEY, new FeatureCalculator() {
            private int mVolumeDiff = 0;

            @Override
            public boolean isEnabled(Context context) {
                AudioManager manager = (AudioManager)context
                        .getSystemService(Context.AUDIO_SERVICE);
                SharedPreferences sharedPreference =
                        context.getSharedPreferences("PowerPrefs", Context.MODE_PRIVATE);
                // The stored level is clamped at 0. The result is the integer mean of how far each
                // stream sits above it: with ring 7, music 10, alarm 4 and level 5, the sum is (2
                // + 5 + 0) = 7, and 7 / 3 = 2.
                int volumeLevel = Math.max(0, sharedPreference.getInt(
                        "powersave_volume_level", YotaPowerSaveManagerL.DEFAULT_POWERSAVE_VOLUME_LEVEL));
                mVolumeDiff = (Math.max(0, manager.getStreamVolume(AudioManager.STREAM_RING) -
                               volumeLevel) + Math.max(0, manager.getStreamVolume(AudioManager.STREAM_MUSIC) -
                               volumeLevel) + Math.max(0, manager.getStreamVolume(AudioManager.STREAM_ALARM) -
                                volumeLevel)) / 3;
                return (mVolumeDiff > 0);
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                AudioManager manager = (AudioManager)parent.mContext.
                        getSystemService(Context.AUDIO_SERVICE);
                int maxLevel = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // This scales the difference against the music stream's maximum. For example,
                // with a difference of 6 and a maximum of 15, the result is 6 * 208.8 * 0.05 / 15
                // = 4.176.
                return mVolumeDiff * CONSUMPTION_VOLUME_MAX_LEVEL * DEFAULT_CONSUMPTION_SHARE / maxLevel;
            }
        });

        // Reports the draw for radio-active power weighted by the usage time stored under that
        // key.
        mFeaturesMap.put(ConstantsL.MOBILE_DATA_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                ConnectivityManager conn = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                return conn.getMobileDataEnabled();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return parent.consumptionWithUsage(PowerProfile.POWER_RADIO_ACTIVE);
            }
        });

        mFeaturesMap.put(ConstantsL.WIFI_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                WifiManager mng = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                return mng.isWifiEnabled();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                // Without elapsed time each term is INVALID_CONSUMPTION, and their sum is not.
                if (parent.mTotalTime == 0) {
                    return INVALID_CONSUMPTION;
                }
                // Each term is that wifi state's average power times its usage milliseconds,
                // divided by total milliseconds. Active has no usage added by the process methods,
                // so getUsageValue yields 0 for it.
                String[] wifiFt = new String[] {
                        PowerProfile.POWER_WIFI_ON,
                        PowerProfile.POWER_WIFI_ACTIVE,
                        PowerProfile.POWER_WIFI_SCAN,
                        PowerProfile.POWER_WIFI_BATCHED_SCAN
                };
                double cons = 0;
                for (String item : wifiFt) {
                    cons += parent.consumptionWithUsage(item);
                }
                return cons;
            }
        });

        mFeaturesMap.put(ConstantsL.BLUETOOTH_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                BluetoothAdapter bl = BluetoothAdapter.getDefaultAdapter();
                // A device without Bluetooth has no adapter and counts as off.
                return bl != null && bl.isEnabled();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return parent.consumptionWithUsage(PowerProfile.POWER_BLUETOOTH_ON);
            }
        });

        // A flat default figure, independent of the usage stats.
        mFeaturesMap.put(ConstantsL.AUTOSYNC_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                return ContentResolver.getMasterSyncAutomatically();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return CONSUMPTION_FEATURE_DEFAULT;
            }
        });

        // Display timeout and brightness share one calculator
        FeatureCalculator fc = new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                // Always true, so the display keys are summed only when getConsumption is asked
                // for enabled features.
                return true;
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                if (parent.mTotalTime == 0) {
                    return INVALID_CONSUMPTION;
                }
                boolean halfConsumption = false;
                ArrayList<String> enabledFeatures;
                if (parent.mUsePowerSaveManager) {
                    enabledFeatures = YotaPowerSaveManagerL.getInstance()
                            .getEnabledFeatures();
                } else {
                    enabledFeatures = parent.mEnabledFeatures;
                }
                // Both display keys map to this same object, so with both listed it is summed
                // twice; halving each result keeps the total at one share.
                if (enabledFeatures.contains(ConstantsL.DISPLAY_TIMEOUT_KEY) &&
                    enabledFeatures.contains(ConstantsL.DISPLAY_BRIGHTNESS_KEY)) {
                    halfConsumption = true;
                }
                double fullBrightCons, cons = 0.0;
                fullBrightCons = parent.mPowerProfile.getAveragePower(
                        PowerProfile.POWER_SCREEN_FULL);
                // Each of the five brightness bins is priced as a fraction of full-screen power:
                // bin 2 with full power 300 gives 300 * 2.5 / 5 = 150 per millisecond, multiplied
                // by the milliseconds spent in that bin.
                for (int i = 0; i < 5; ++i) {
                    cons += (fullBrightCons * (i + 0.5f)) / 5 * parent.mBrightnessUsage[i];
                }
                if (halfConsumption) {
                    cons /= 2;
                }
                // Dividing by the elapsed milliseconds turns accumulated power-milliseconds into
                // an average draw.
                return cons / parent.mTotalTime;
            }
        };
        mFeaturesMap.put(ConstantsL.DISPLAY_TIMEOUT_KEY, fc);
        mFeaturesMap.put(ConstantsL.DISPLAY_BRIGHTNESS_KEY, fc);

        // Haptic counts as on when the system setting is nonzero. A missing setting is logged and
        // reads as off.
        mFeaturesMap.put(ConstantsL.HAPTIC_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                boolean retval = false;
                try {
                    retval = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.HAPTIC_FEEDBACK_ENABLED) != 0;
                } catch (Settings.SettingNotFoundException e) {
                    Slog.w(TAG, "Failed to obtain system settings");
                }
                return retval;
            }
            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                // A fixed figure, not derived from usage.
                return 1.99535;
            }
        });

        mFeaturesMap.put(ConstantsL.VIBRATE_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                boolean retval = false;
                try {
                    AudioManager manager = (AudioManager)
                            context.getSystemService(Context.AUDIO_SERVICE);
                    // On when vibrate-when-ringing is nonzero or the ringer is in vibrate mode. If
                    // the setting is missing, the exception skips the ringer check too, so the
                    // result stays false.
                    retval = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING) != 0 ||
                                manager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                } catch (Settings.SettingNotFoundException e) {
                    Slog.w(TAG, "Failed to obtain system settings");
                }
                return retval;
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return 0.79814;
            }
        });

        mFeaturesMap.put(ConstantsL.LOCATION_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                boolean retval = false;
                try {
                    // Any nonzero location mode counts as on. A missing setting reads as off.
                    retval = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE) != 0;
                } catch (Settings.SettingNotFoundException e) {
                    Slog.w(TAG, "Failed to obtain system secure settings");
                }
                return retval;
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return parent.consumptionWithUsage(PowerProfile.POWER_GPS_ON);
            }
        });

        mFeaturesMap.put(ConstantsL.NFC_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                // A device without NFC has no adapter and counts as off.
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
                return adapter != null && adapter.isEnabled();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return CONSUMPTION_NFC;
            }
        });

        mFeaturesMap.put(ConstantsL.BACKGROUND_DATA_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                NetworkPolicyManager manager = NetworkPolicyManager.from(context);
                // Background data counts as on while background restriction is off.
                return !manager.getRestrictBackground();
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return CONSUMPTION_FEATURE_DEFAULT;
            }
        });

        mFeaturesMap.put(ConstantsL.CPUFREQ_KEY, new FeatureCalculator() {
            // Cached by isEnabled from the stored cpufreq level and read by getConsumption, so
            // isEnabled must run first.
            private int mNewFreq;

            @Override
            public boolean isEnabled(Context context) {
                SharedPreferences sharedPreference =
                        context.getSharedPreferences("PowerPrefs", Context.MODE_PRIVATE);
                mNewFreq = sharedPreference.getInt(
                        "cpufreq_level", YotaPowerSaveManagerL.DEFAULT_CPUFREQ_VALUE);
                return true;
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                if (parent.mTotalTime == 0) {
                    return INVALID_CONSUMPTION;
                }
                // Only speed steps whose speed, truncated to int, exceeds the stored level
                // contribute. For example, with steps 800 and 1200 and level 1000, only the 1200
                // step adds its active power times the milliseconds spent there.
                int bin = 0, steps = parent.mPowerProfile.getNumSpeedSteps();
                double cons = 0.0;
                for (int i = 0; i < steps; ++i) {
                    bin = (int)parent.mPowerProfile
                            .getAveragePower(PowerProfile.POWER_CPU_SPEEDS, i);
                    if (bin > mNewFreq) {
                        cons += parent.mPowerProfile.
                                getAveragePower(PowerProfile.POWER_CPU_ACTIVE, i)
                                * parent.mCpuFreqUsage[i];
                    }
                }
                return cons / parent.mTotalTime;
            }
        });

        mFeaturesMap.put(ConstantsL.GSM_KEY, new FeatureCalculator() {
            // Keeps its previous value when the setting is missing; it starts at 0.
            private int mCurrentNetwork;

            @Override
            public boolean isEnabled(Context context) {
                try {
                    mCurrentNetwork = Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.PREFERRED_NETWORK_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    Slog.w(TAG, "Failed to obtain system settings");
                }
                // Any preferred network mode other than GSM-only counts as on.
                return mCurrentNetwork != RILConstants.NETWORK_MODE_GSM_ONLY;
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return CONSUMPTION_FEATURE_DEFAULT;
            }
        });

        mFeaturesMap.put(ConstantsL.GESTURES_KEY, new FeatureCalculator() {
            @Override
            public boolean isEnabled(Context context) {
                // Gestures count as on unless the system property is exactly "1"; an unset
                // property counts as on.
                return !"1".equals(SystemProperties.get("persist.sys.powersave_gesture"));
            }

            @Override
            public double getConsumption(PowerSaveCalculatorL parent) {
                return CONSUMPTION_GESTURES;
            }
        });
    }
    /*
        Actual PowerSaveCalculator implementation
     */

    private final static double DEFAULT_CONSUMPTION_SHARE = 0.05;
    private final static double CONSUMPTION_FEATURE_DEFAULT = 5.0;
    private final static double CONSUMPTION_VOLUME_MAX_LEVEL = 208.8;
    private final static double CONSUMPTION_MOBILE_DATA_STANDBY = 0.12;
    private final static double CONSUMPTION_RINGING_SHARE = 0.02;
    private final static double CONSUMPTION_VIBRATOR = 39.907;
    private final static double CONSUMPTION_NFC = 0.09;
    private final static double CONSUMPTION_GESTURES = 1.0606;
    private final static long MS_IN_US = 1000;
    private final static long WIFI_BYTE_PER_MS = 125;
    /**
     * Returned by usage-based calculators when no elapsed time is known. getConsumption skips it
     * instead of adding it.
     */
    private final static double INVALID_CONSUMPTION = -1.0;
    // Fallback value when no enabled feature yields a positive consumption
    private final static double AVERAGE_CONSUMPTION = 10.5;

    final private PowerProfile mPowerProfile;
    final private Context mContext;
    /**
     * The stats-period selector passed to every BatteryStats query; it is set afresh on each
     * getConsumption call.
     */
    private int mBatteryStatsType;
    private ArrayList<String> mEnabledFeatures = new ArrayList<String>();
    private boolean mUsePowerSaveManager = true;
    /**
     * Usage milliseconds per power-profile key. Entries are rebuilt on every refresh and summed
     * across all uids.
     */
    private ArrayMap<String, Long> mUsageMap = new ArrayMap<String, Long>(mFeaturesMap.size());
    /**
     * Milliseconds per CPU speed step and per brightness bin. Both arrays are reallocated by
     * clearShareValues before each refresh.
     */
    private long[] mCpuFreqUsage = null;
    private long[] mBrightnessUsage = null;
    /**
     * Elapsed battery realtime in milliseconds. A value of 0 makes the usage-based calculators
     * return the invalid marker.
     */
    private long mTotalTime = 0;

    public PowerSaveCalculatorL(Context context) {
        mContext = context;
        mPowerProfile = new PowerProfile(context);
    }

    /**
     * With checkEnabledFeatures true, this sums the listed features that are on now; with false,
     * it sums those that are off. The display and cpufreq keys always report on, so they are
     * summed only in the first case.
     */
    public double getConsumption(BatteryStatsImpl stats, int batteryStatsType,
                                 boolean checkEnabledFeatures) {
        double consumption = 0.0, featureConsumption;
        mBatteryStatsType = batteryStatsType;
        ArrayList<String> enabledFeatures;
        if (mUsePowerSaveManager) {
            enabledFeatures = YotaPowerSaveManagerL.getInstance().getEnabledFeatures();
        } else {
            enabledFeatures = mEnabledFeatures;
        }
        fillFeaturesUsages(stats);
        for (String feature : enabledFeatures) {
            FeatureCalculator calc = mFeaturesMap.get(feature);
            // isEnabled is called before getConsumption on purpose: the volume and cpufreq
            // calculators cache values there that their getConsumption reads.
            if (calc != null && calc.isEnabled(mContext) == checkEnabledFeatures) {
                featureConsumption = calc.getConsumption(this);
                if (featureConsumption != INVALID_CONSUMPTION) {
                    consumption += featureConsumption;
                }
            }
        }

        // If enabled features are listed but none yields a positive total, a fixed average is
        // returned instead of zero.
        if (checkEnabledFeatures && enabledFeatures.size() > 0 && consumption <= 0.0f) {
            consumption = AVERAGE_CONSUMPTION;
        }
        return consumption;
    }

    /**
     * Adds only keys not already present, so the local list holds no duplicates. It is consulted
     * only after usePowerSaveManager(false).
     */
    public void setFeatures(String... features) {
        for (String feature : features) {
            if (!mEnabledFeatures.contains(feature)) {
                mEnabledFeatures.add(feature);
            }
        }
    }

    /**
     * Each call removes a single occurrence; since setFeatures never adds duplicates, this clears
     * the key entirely.
     */
    public void removeFeatures(String... features) {
        for (String feature : features) {
            mEnabledFeatures.remove(feature);
        }
    }

    /**
     * When true, the default, the feature list comes from the power-save manager singleton instead
     * of the local list.
     */
    public void usePowerSaveManager(boolean use) {
        mUsePowerSaveManager = use;
    }

    /**
     * clearShareValues must run first, because it allocates the arrays that the later steps write
     * into. Wifi must follow the per-app pass, since it tops up the per-app wifi total.
     */
    private void fillFeaturesUsages(BatteryStatsImpl stats) {
        int which = mBatteryStatsType;
        long uSecTime = stats.computeBatteryRealtime(SystemClock.elapsedRealtime() * MS_IN_US, which);
        clearShareValues();
        processAppUsage(uSecTime, stats);
        processWiFiUsage(uSecTime, stats);
        processMobileData(uSecTime, stats);
        processBluetoothUsage(uSecTime, stats);
        processScreenUsage(uSecTime, stats);

        // Converts microseconds to milliseconds so it matches the units of the usage values.
        mTotalTime = uSecTime / MS_IN_US ;
    }

    // Mobile data usage is not collected.
    private void processMobileData(long uSecTime, BatteryStatsImpl stats) {
    }

    /**
     * Raises the wifi-on total to the global running time when that is larger. With per-app 300
     * and global 1000, it adds 700 to reach 1000; with per-app 1200 and global 1000, the
     * difference is clamped to 0 and the total stays 1200.
     */
    private void processWiFiUsage(long uSecTime, BatteryStatsImpl stats) {
        int which = mBatteryStatsType;
        long runningTimeMs = stats.getGlobalWifiRunningTime(uSecTime, which) / MS_IN_US;
        runningTimeMs -= getUsageValue(PowerProfile.POWER_WIFI_ON);
        if (runningTimeMs < 0)
            runningTimeMs = 0;
        addUsageValue(PowerProfile.POWER_WIFI_ON,
                runningTimeMs);
    }

    private void processScreenUsage(long uSecTime, BatteryStatsImpl stats)  {
        int which = mBatteryStatsType;
        // Fills brightness bins 0 through 4; the sixth slot of the array stays 0.
        for (int i = 0; i < 5; ++i) {
            mBrightnessUsage[i] =
                    stats.getScreenBrightnessTime(i, uSecTime, which) / MS_IN_US;
        }
    }

    private void processBluetoothUsage(long uSecTime, BatteryStatsImpl stats) {
        int which = mBatteryStatsType;
        addUsageValue(PowerProfile.POWER_BLUETOOTH_ON,
                stats.getBluetoothOnTime(uSecTime, which) / MS_IN_US);
    }

    /**
     * Walks every uid and sums its per-process CPU step times, wifi running and scan times,
     * batched-scan time and GPS sensor time into the shared usage fields.
     */
    private void processAppUsage(long uSecTime, BatteryStatsImpl stats) {
        int which = mBatteryStatsType;
        SparseArray<? extends BatteryStats.Uid> uidStats = stats.getUidStats();
        final int NU = uidStats.size();
        int NSE, bin;
        int speedSteps = mPowerProfile.getNumSpeedSteps();
        long batchScanTime;

        for (int iu=0; iu<NU; iu++) {
            BatteryStats.Uid u = uidStats.valueAt(iu);
            Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
            if (processStats.size() > 0) {
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent
                        : processStats.entrySet()) {
                    BatteryStats.Uid.Proc ps = ent.getValue();
                    // Times from every process of every uid go into one array per speed step.
                    for (int step = 0; step < speedSteps; step++) {
                        mCpuFreqUsage[step] +=
                                ps.getTimeAtCpuSpeedStep(step,
                                        which) / MS_IN_US;
                    }
                }
            }

            addUsageValue(PowerProfile.POWER_WIFI_ON,
                    u.getWifiRunningTime(uSecTime, which) / MS_IN_US);
            addUsageValue(PowerProfile.POWER_WIFI_SCAN,
                    u.getWifiScanTime(uSecTime, which) / MS_IN_US);

            batchScanTime = 0;
            for (bin = 0; bin < BatteryStats.Uid.NUM_WIFI_BATCHED_SCAN_BINS; bin++) {
                batchScanTime += u.getWifiBatchedScanTime(bin, uSecTime, which) / MS_IN_US;
            }
            // Stores the mean across the batched-scan bins rather than their sum.
            addUsageValue(PowerProfile.POWER_WIFI_BATCHED_SCAN,
                    batchScanTime / BatteryStats.Uid.NUM_WIFI_BATCHED_SCAN_BINS);

            SparseArray<? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
            NSE = sensorStats.size();
            for (int ise=0; ise<NSE; ise++) {
                BatteryStats.Uid.Sensor sensor = sensorStats.valueAt(ise);
                final int sensorHandle = sensor.getHandle();
                switch (sensorHandle) {
                    // Only the GPS sensor handle is counted; other sensors are ignored.
                    case BatteryStats.Uid.Sensor.GPS:
                        // We just don't know, what is the fix state, so we just
                        // compute total sensor active time.
                        long sensorTime = sensor.getSensorTime().getTotalTimeLocked(uSecTime, which);
                        addUsageValue(PowerProfile.POWER_GPS_ON,
                                sensorTime / MS_IN_US);
                        break;
                }
            }
        }
    }

    /**
     * Resets all usage from the previous call. The CPU array is sized by the profile's speed-step
     * count, which the cpufreq calculator also iterates over.
     */
    private void clearShareValues() {
        mUsageMap.clear();
        mCpuFreqUsage = new long[mPowerProfile.getNumSpeedSteps()];
        mBrightnessUsage = new long[6];
    }

    /**
     * A key seen for the first time starts from 0.
     */
    private void addUsageValue(String key, long addition) {
        Long curVal = mUsageMap.get(key);
        if (curVal == null)
            curVal = 0L;
        mUsageMap.put(key, curVal + addition);
    }

    /**
     * A missing key is inserted with 0 as a side effect, so later reads and the wifi top-up find
     * an entry.
     */
    private long getUsageValue(String key) {
        if (mUsageMap.containsKey(key)) {
            return mUsageMap.get(key);
        } else {
            mUsageMap.put(key, 0L);
            return 0;
        }
    }

    /**
     * Average power times usage milliseconds over total milliseconds. For example, 100 power for
     * 600000 ms out of 3600000 ms gives 100 * 600000 / 3600000 ≈ 16.67.
     */
    private double consumptionWithUsage(String feature) {
        double usageTime;
        if (mTotalTime == 0)
            return INVALID_CONSUMPTION;
        long usage = getUsageValue(feature);
        usageTime = mPowerProfile.getAveragePower(feature) * usage;
        return usageTime / mTotalTime;
    }

    /**
     * Contract for each map entry: isEnabled is called before getConsumption on the same object,
     * and the stateful calculators depend on that order.
     */
    private interface FeatureCalculator {
        boolean isEnabled(Context context);
        double getConsumption(PowerSaveCalculatorL parent);
    }
}
