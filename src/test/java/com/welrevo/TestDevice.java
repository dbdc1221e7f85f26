/*
 * Gives each test a clean simulated phone. It drops the two manager singletons and replaces the
 * shared battery stats. It also lets tests post battery broadcasts, switch the radios, sync and
 * haptic settings together, and set stream volumes. Tests are expected to call reset() first,
 * usually in their set-up method, and then use the other helpers to describe the device.
 */
package com.welrevo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.os.BatteryStatsHelper;
import com.android.internal.os.BatteryStatsImpl;
import com.welrevo.powerpredict.YotaBatteryPredictManagerL;
import com.welrevo.powersave.YotaPowerSaveManagerL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;

/** Shared set-up: a fresh device for each test, as the phone would hold its state. */
public final class TestDevice {
    private TestDevice() {}

    /** Drops the singletons that Robolectric's shared sandbox keeps, and the recorded stats. */
    public static Context reset() {
        // The managers keep their instance in a static field, so without this step a manager built
        // in one test would carry its enabled features and saved values into the next.
        clearInstance(YotaBatteryPredictManagerL.class);
        clearInstance(YotaPowerSaveManagerL.class);
        // A new stats object replaces the old one, so any times set by a previous test are gone.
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
        // A missing level lets tests check how code handles a broadcast that carries no level at
        // all.
        if (level >= 0) {
            intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        }
        // The scale is fixed at 100, so the level passed in is always a percentage.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        context().sendStickyBroadcast(intent);
    }

    /** Turns the device's radios, sync and feedback settings on or off. */
    public static void features(boolean on) {
        Context context = context();
        ContentResolver resolver = context.getContentResolver();
        context.getSystemService(WifiManager.class).setWifiEnabled(on);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Registers this manager as the one for the default data subscription, so code that looks
        // the manager up by subscription reaches the same shadowed instance and sees
        // setDataEnabled.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        telephony.setDataEnabled(on);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        // The NFC feature and the hardware flag are set before the adapter is fetched, so that
        // getDefaultAdapter returns an adapter to shadow.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on);
        ContentResolver.setMasterSyncAutomatically(on);
        // The timeout is 60_000 whether the features are on or off, so tests can rely on stop()
        // restoring this exact value.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60_000);
        Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, on ? 1 : 0);
    }

    public static AudioManager volumes(int ring, int music, int alarm) {
        AudioManager audio = context().getSystemService(AudioManager.class);
        // A flags value of 0 changes the volume without showing any volume UI.
        audio.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
        return audio;
    }

    /**
     * Sets the static field "mInstance" to null by reflection. A missing field becomes an
     * AssertionError, so the test fails instead of running against a stale singleton.
     */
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
