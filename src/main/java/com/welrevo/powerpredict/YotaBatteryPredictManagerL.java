package com.welrevo.powerpredict;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsHelper;

import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for initializing and maintaining of {@link BatteryPredictionL}.<br/>
 *
 * In order to get battery prediction you should call {@link #predict()} method.
 */
public final class YotaBatteryPredictManagerL {
    private static final String TAG = "YotaPowerPredictManager";

    public static final boolean DEBUG = false;
    private static final long MAX_LOG_SIZE = 10 * 1024 * 1024; // 10M bytes;

    private static final int BATTERY_CAPACITY = 2500;

    private static final int HOUR_ACTIVE_USAGE_PERCENT = 8;
    private static final float ACTIVE_DRAIN = 305.32333f;
    private static final float PASSIVE_DRAIN = 6.11f;
    private static final float AVERAGE_DRAIN = 30.047068f;

    private static final int AVERAGE_DRAIN_STEP = 2995300;
    private static final int AVERAGE_AC_CHARGE_STEP = 60000;
    private static final int AVERAGE_USB_CHARGE_STEP = 90000;
    private static final int AVERAGE_WIRELESS_CHARGE_STEP = 78000;

    private static final int MIN_DRAIN_STEP = 18442622;
    private static final int MAX_CHARGE_STEP = 108000;

    private static final int MAX_LEVEL = 100;
    private static final int LCD_POWER_CONSUMPTION_IDLE = 17;
    private static final int LCD_POWER_CONSUMPTION_BR_0 = 113;
    private static final int LCD_POWER_CONSUMPTION_BR_10 = 120;
    private static final int LCD_POWER_CONSUMPTION_BR_63 = 142;
    private static final int LCD_POWER_CONSUMPTION_BR_127 = 169;
    private static final int LCD_POWER_CONSUMPTION_BR_255 = 232;
    private static final float LCD_POWER_CONSUMPTION_BR_SLOPE = 0.46666667f;
    private static final int YE_BRIGHTNESS_MIN = 10;

    private static final long PREDICTION_LIMIT_DAYS_5 = TimeUnit.DAYS.toMillis(5);

    /**
     * 0 is also the default when the plugged extra is missing, so a broadcast without it counts as
     * draining.
     */
    private static final int BATTERY_PLUGGED_NONE = 0; // != BatteryManager.BATTERY_PLUGGED_AC;

    private static final String PREFS_NAME = "YotaBatteryPredictManager";
    private static final String HISTORY_KEY = "_history";

    private static final int BATT_STATS_TYPE = 0;

    private BatteryStatsHelper mBatteryStatsHelper;
    private IBatteryStats mBatteryInfo;

    private final Context mContext;
    private final PowerManager mPowerManager;

    private enum BATTERY_PREDICTION {
        ALL(""), SCREEN_OFF ("_off"), SCREEN_OFF_ONLY("_off_only");
        final String abbr;

        BATTERY_PREDICTION(String abbr) {
            this.abbr = abbr;
        }
    }

    /**
     * bound is the level where the state ends: 100 when charging, 0 when draining. boundStep is
     * the upper cap that validatePrediction applies to the per-level step.
     */
    public enum PlugType {
        CHARGING_AC(MAX_LEVEL, -1, AVERAGE_AC_CHARGE_STEP, MAX_CHARGE_STEP),
        CHARGING_USB(MAX_LEVEL, -1, AVERAGE_USB_CHARGE_STEP, MAX_CHARGE_STEP),
        CHARGING_WIRELESS(MAX_LEVEL, -1, AVERAGE_WIRELESS_CHARGE_STEP, MAX_CHARGE_STEP),
        DRAINING(0, 1, AVERAGE_DRAIN_STEP, MIN_DRAIN_STEP);

        final int bound;
        final int step;
        final int avStep;
        final int boundStep;

        PlugType(int bound, int step, int avStep, int boundStep){
            this.bound = bound;
            this.step = step;
            this.avStep = avStep;
            this.boundStep = boundStep;
        }
    }

    private static final class Prediction {
        public long value = BatteryPredictionL.INVALID_PREDICTION_VALUE;
        public int points = 0;

        Prediction() {

        }

        boolean isInvalid() {
            return value == BatteryPredictionL.INVALID_PREDICTION_VALUE;
        }

        @Override
        public String toString() {
            return "(value:" + value + ", points:" + points + ")";
        }
    }

    private static YotaBatteryPredictManagerL mInstance;
    /**
     * The Context from the first call is kept for every later caller.
     */
    public static YotaBatteryPredictManagerL getInstance(Context context) {
        if (mInstance == null) {
            synchronized (YotaBatteryPredictManagerL.class) {
                if (mInstance == null) {
                    mInstance = new YotaBatteryPredictManagerL(context);
                }
            }
        }

        return mInstance;
    }

    private YotaBatteryPredictManagerL(Context context) {
        mContext = context;
        mBatteryStatsHelper = new BatteryStatsHelper(context, true);
        mBatteryStatsHelper.create((Bundle) null);
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * @param autoOnBound ignored
     *
     * @deprecated does nothing.
     */
    @Deprecated
    public void setPowerSaveBound(int autoOnBound) {/*do nothing*/}

    /**
     * Enables the given features by setting each named global setting to 1.
     *
     * In case if called with null argument - does nothing.
     * @param enabledFeatures varargs, names of global settings to enable
     */
    public void setPowerSaveFeatures(String... enabledFeatures) {
        setPowerSaveFeatures(true, enabledFeatures);
    }

    /**
     * Disables the given features by setting each named global setting to 0.
     *
     * In case if called with null argument - does nothing.
     * @param features varargs, names of global settings to disable
     */
    public void disablePowerSaveFeature(String... features) {
        setPowerSaveFeatures(false, features);
    }

    /**
     * @deprecated does nothing.
     *
     * @param use ignored
     */
    @Deprecated
    public void useYotaPowerSaveManager(boolean use) { /*do nothing*/ }

    /**
     * @deprecated does nothing.
     * @param historySteps ignored
     */
    @Deprecated
    public void setHistory(EnumMap<PlugType, Long> historySteps) {
        /*do nothing*/
    }

    /**
     * @deprecated does nothing.
     * @param plugType ignored
     * @param historyStep ignored
     */
    @Deprecated
    public void setHistory(PlugType plugType, long historyStep) {
        /*do nothing*/
    }

    /**
     * Synchronized because each prediction clears and reloads the shared BatteryStatsHelper state.
     */
    public synchronized BatteryPredictionL predict() {
        return predictInternal();
    }

    public synchronized BatteryPredictionL predictScreenOff() {
        return predictInternal(BATTERY_PREDICTION.SCREEN_OFF);
    }

    public synchronized BatteryPredictionL predictScreenOffOnly() {
        return predictInternal(BATTERY_PREDICTION.SCREEN_OFF_ONLY);
    }

    public synchronized boolean setPowerSaveMode(boolean mode) {
        return mPowerManager.setPowerSaveModeEnabled(mode);
    }

    public synchronized boolean isPowerSaveMode() {
        return mPowerManager.isPowerSaveMode();
    }

    /**
     * Returns the last remaining battery time reported by {@link BatteryStatsHelper}
     * for the YE-off state, without recalculating using internal prediction algorithms.
     *
     * @param predictScreenOff recalculate the value as a screen off prediction
     * @return remaining battery time, limited to 5 days
     */
    @SuppressWarnings("unused")
    public synchronized long getLastPredictionYeOff(final boolean predictScreenOff) {
        return getLastPrediction(false, predictScreenOff);
    }

    /**
     * Returns the last remaining battery time reported by {@link BatteryStatsHelper}
     * for the YE-on state, without recalculating using internal prediction algorithms.
     *
     * @param predictScreenOff recalculate the value as a screen off prediction
     * @return remaining battery time, limited to 5 days
     */
    @SuppressWarnings("unused")
    public synchronized long getLastPredictionYeOn(final boolean predictScreenOff) {
        return getLastPrediction(true, predictScreenOff);
    }

    private long getLastPrediction(final boolean yeOn, final boolean predictScreenOff) {
        mBatteryStatsHelper.clearStats();
        mBatteryStatsHelper.getStats();

        // Always treated as draining, whatever the real plug state is.
        PlugType plugType = PlugType.DRAINING;

        final Intent batteryBroadcast = mBatteryStatsHelper.getBatteryBroadcast();
        final int batteryLevel = getBatteryLevel(plugType, batteryBroadcast);
        long prediction = mBatteryStatsHelper.getBatteryTimeRemainingLast(yeOn);

        if (predictScreenOff) {
            // Turns the reported total into a per-level step before the screen-off correction
            // stretches it. At the bound, or with the level unreadable, no level is left, so the
            // time is 0, as predictInternal gives.
            if (batteryLevel == plugType.bound) {
                return 0L;
            }
            long step = calculatePrediction(batteryLevel, plugType, prediction);
            prediction = predictScreenOff(plugType, batteryLevel, step);
        }

        // cut down total time to limit
        if (prediction > PREDICTION_LIMIT_DAYS_5) {
            prediction = PREDICTION_LIMIT_DAYS_5;
        }
        return  prediction;
    }

    private void setPowerSaveFeatures(boolean enabled, String... features) {
        // A null array is ignored, and each name is written as a global setting of 1 or 0.
        if(features == null) return;

        for(String name : features) {
            Settings.Global.putInt(mContext.getContentResolver(), name, enabled ? 1 : 0);
        }
    }

    private BatteryPredictionL predictInternal() {
        return predictInternal(BATTERY_PREDICTION.ALL);
    }

    private BatteryPredictionL predictInternal(BATTERY_PREDICTION mode) {
        mBatteryStatsHelper.clearStats();
        final BatteryStats stats = mBatteryStatsHelper.getStats();

        final Intent batteryBroadcast = mBatteryStatsHelper.getBatteryBroadcast();

        // elapsedRealtime is in milliseconds, and the BatteryStats compute methods take
        // microseconds.
        final long rawRealtime = SystemClock.elapsedRealtime() * 1000;

        final PlugType plug = getPlugType(batteryBroadcast);

        final int batteryLevel = getBatteryLevel(plug, batteryBroadcast);
        // Returning here also keeps calculatePrediction from dividing by a zero level distance. An
        // unreadable level lands here too, because getBatteryLevel falls back to the bound.
        if (batteryLevel == plug.bound) {
            return new BatteryPredictionL(plug, 0L, 0L);
        }

        final Prediction prediction = new Prediction();

        long batTime = computeTimeRemaining(plug, stats, rawRealtime, mode);

        // per 1 battery point time interval for most recent data
        prediction.value = calculatePrediction(batteryLevel, plug, batTime);

        // The cap affects only the screen-off path below. Otherwise batTime keeps the uncapped
        // estimate.
        validatePrediction(plug, prediction);

        // Screen-off correction applies only while draining.
        if (mode == BATTERY_PREDICTION.SCREEN_OFF && plug == PlugType.DRAINING) {
            batTime = predictScreenOff(plug, batteryLevel, prediction.value);
        }

        // (re)calculate step after all correction via screen off block.
        long step = calculatePrediction(batteryLevel, plug, batTime);

        // limit total time
        if (batTime > PREDICTION_LIMIT_DAYS_5) {
            // Step is recomputed so that time still equals step times the remaining levels.
            // Example: 5 days = 432,000,000 ms at level 40 gives a step of 10,800,000.
            batTime = PREDICTION_LIMIT_DAYS_5;

            // recalculate dependent step value
            step = calculatePrediction(batteryLevel, plug, batTime);
        }

        return new BatteryPredictionL(plug, batTime, step);
    }

    private long computeTimeRemaining(PlugType plug, BatteryStats stats, long rawRealtime, BATTERY_PREDICTION mode) {
        long timeRemaining = 0;

        if (plug == PlugType.DRAINING) {
            if (mode == BATTERY_PREDICTION.SCREEN_OFF_ONLY)
                timeRemaining = stats.computeBatteryTimeRemainingScreenOff();
            else
                timeRemaining = stats.computeBatteryTimeRemaining(rawRealtime);
        } else {
            timeRemaining = stats.computeChargeTimeRemaining(rawRealtime);
        }

        // convert us to ms
        return timeRemaining > 0 ? TimeUnit.MILLISECONDS.convert(timeRemaining, TimeUnit.MICROSECONDS) : timeRemaining;
    }

    private long predictScreenOff(PlugType plug, int batteryLevel, long step) {
        final int MAGIC_NUMBER = 10;
        // The factors cancel to consumptionStep = step * 2500 / (2500 - 10 * screenOffSave()).
        // Example: brightness 10 saves about 100.67, so a step of 1,000,000 becomes about
        // 1,674,000. A saving of 0 leaves the step unchanged.
        double savedCons = screenOffSave() * 60 * 60 * MAGIC_NUMBER / (step);
        double currentCons = (BATTERY_CAPACITY * 60.0 * 60.0 * MAGIC_NUMBER / step);
        long consumptionStep = (long) ((step * currentCons) / (currentCons - savedCons * MAGIC_NUMBER));

        long screenOffPrediction = getInterval(batteryLevel, consumptionStep, plug);

        FileLoggerL.LOGGER.d("screenOFF savedCons=" + savedCons + " prediction: step=" + consumptionStep + ", interval=" + screenOffPrediction);

        return screenOffPrediction;
    }

    private double screenOffSave() {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(mContext.getContentResolver(), "screen_brightness");
            // Brightness is clamped to at most 10, which limits the saving to about 100.67.
            if (brightness > YE_BRIGHTNESS_MIN) {
                brightness = YE_BRIGHTNESS_MIN;
            }
        } catch (Exception ignored) {
        }

        // An unreadable setting leaves brightness at 0, so no saving is assumed. Example:
        // brightness 5 gives 0.4667*5 + 113 - 17 ≈ 98.3.
        return brightness > 0 ? (LCD_POWER_CONSUMPTION_BR_SLOPE * brightness + LCD_POWER_CONSUMPTION_BR_0 - LCD_POWER_CONSUMPTION_IDLE) : 0.0d;
    }

    /**
     * Calculates interval based on calculated step for current battery level
     * @param batteryLevel current battery level
     * @param step prediction step per one battery level
     * @param plug current drain/charge mode
     * @return interval
     */
    private long getInterval(int batteryLevel, long step, PlugType plug) {
        // An invalid step (-1) is mapped to 0, which makes the interval 0.
        return predictionValue(step) * Math.abs(plug.bound - batteryLevel);
    }

    /**
     * Calculates prediction step for current battery level
     * @param batteryLevel current battery level
     * @param interval predicted interval until the bound of the current mode
     * @param plug current drain/charge mode
     * @return per battery point step
     */
    private long calculatePrediction(int batteryLevel, PlugType plug, long interval) {
        // Integer division truncates. Callers must ensure batteryLevel differs from the bound, or
        // this throws ArithmeticException. Example: 36,000,000 ms at level 40 while draining gives
        // 900,000 per level.
        return interval / Math.abs(plug.bound - batteryLevel);
    }

    /**
     * Bound prediction with {@link PlugType#boundStep} to maintain system stability.
     */
    private void validatePrediction(final PlugType plug, final Prediction prediction) {
        // Only an upper cap is applied here; a negative value passes through unchanged.
        prediction.value = Math.min(prediction.value, plug.boundStep);
    }

    private int getBatteryLevel(final PlugType plug, final Intent batteryIntent) {
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to a percent and truncated, for example level 150 with scale 200 gives 75. If
        // either extra is missing, the plug bound is used instead.
        return (level != -1 && scale != -1) ?
                (int) (((float) level / (float) scale) * 100.0f) : plug.bound;
    }

    private PlugType getPlugType(final Intent batteryIntent) {
        PlugType type;
        switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BATTERY_PLUGGED_NONE)) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                type = PlugType.CHARGING_AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                type = PlugType.CHARGING_USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                type = PlugType.CHARGING_WIRELESS;
                break;
            case BATTERY_PLUGGED_NONE:
                type = PlugType.DRAINING;
                break;
            // Any unknown non-zero plug code is treated as AC charging.
            default:
                type = PlugType.CHARGING_AC;
                break;
        }
        return type;
    }

    /**
     * Maps the invalid prediction value to 0.
     *
     * @param value prediction value
     * @return 0 for an invalid prediction, otherwise the value itself
     */
    private long predictionValue(long value) {
        return (value == BatteryPredictionL.INVALID_PREDICTION_VALUE) ? 0 : value;
    }

    /**
     * Takes a number of milliseconds and returns the breakdown in the format: 1h 27m(millis).
     * @param millis value in ms to convert to human readable string
     * @return human readable format of time interval
     */
    private static String getDurationBreakdown(long millis) {
        // Negative durations are rejected, while zero gives "0h 0m(0)".
        if (millis < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long ms = millis;
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        ms -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        // Example: 5,400,000 ms gives "1h 30m(5400000)", and leftover seconds are dropped.
        return String.valueOf(hours) + "h " + minutes + "m" + "(" + millis + ")";
    }

}
