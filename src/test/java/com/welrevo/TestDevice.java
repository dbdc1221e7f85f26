package com.welrevo;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.BatteryStatsImpl;
import com.welrevo.powerpredict.YotaBatteryPredictManagerL;
import com.welrevo.powersave.YotaPowerSaveManagerL;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Shared set-up: a fresh device for each test, as the phone would hold its state. */
public final class TestDevice {
    private TestDevice() {}

    /** Drops the singletons that Robolectric's shared sandbox keeps, and the recorded stats. */
    public static Context reset() {
        clearInstance(YotaBatteryPredictManagerL.class);
        clearInstance(YotaPowerSaveManagerL.class);
        BatteryStatsHelper.sDeviceStats = new BatteryStatsImpl();
        return context();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BatteryStatsImpl stats() {
        return BatteryStatsHelper.sDeviceStats;
    }

    /** Posts the sticky battery broadcast; a negative level leaves the level out. */
    public static void battery(int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (level >= 0) {
            intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        }
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        context().sendStickyBroadcast(intent);
    }

    private static void clearInstance(Class<?> type) {
        try {
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
