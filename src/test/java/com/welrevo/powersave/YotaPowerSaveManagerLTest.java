/*
 * Checks that start() applies power-save values for each enabled feature and that stop() puts back
 * what was there before. Features covered include radios, sync, display, vibration, location,
 * network mode, volume, packages, CPU frequency, gestures and background data. stop() restores a
 * setting only where start() actually changed it and the value still equals what start() set. A
 * feature that was already off stays off, and a value the user changed during power save is kept.
 * Each test starts from a reset device with every feature switched on, and works on the manager
 * singleton, whose enabled list and saved values start empty.
 */
package com.welrevo.powersave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.SystemProperties;
import android.provider.Settings;

import com.welrevo.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YotaPowerSaveManagerLTest {
    private Context mContext;
    private ContentResolver mResolver;
    private YotaPowerSaveManagerL mManager;

    @Before
    public void setUp() {
        mContext = TestDevice.reset();
        mResolver = mContext.getContentResolver();
        mManager = YotaPowerSaveManagerL.getInstance();
        // Features are switched on after reset, so start() has something to turn off and stop()
        // has something to bring back.
        TestDevice.features(true);
    }

    private int system(String name) throws Exception {
        return Settings.System.getInt(mResolver, name);
    }

    @Test
    public void startAppliesAndStopRestoresPowerSave() throws Exception {
        WifiManager wifi = mContext.getSystemService(WifiManager.class);
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(mContext);
        // The timeout has to be set before start(); the assertion after start shows it is applied
        // in place of the 60_000 from set-up.
        mManager.setDisplayTimeout(mContext, 10_000);
        mManager.enableFeature(ConstantsL.WIFI_KEY, ConstantsL.BLUETOOTH_KEY, ConstantsL.NFC_KEY,
                ConstantsL.AUTOSYNC_KEY, ConstantsL.DISPLAY_TIMEOUT_KEY, ConstantsL.HAPTIC_KEY,
                ConstantsL.MOBILE_DATA_KEY);

        mManager.start(mContext);
        assertTrue(mManager.isPowerEnabled(mContext));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(connectivity.getMobileDataEnabled());
        assertFalse(bluetooth.isEnabled());
        assertFalse(nfc.isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        // stop() returns the timeout to 60_000, the value it held before start().
        assertEquals(10_000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, system(Settings.System.HAPTIC_FEEDBACK_ENABLED));

        mManager.stop(mContext);
        assertFalse(mManager.isPowerEnabled(mContext));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(connectivity.getMobileDataEnabled());
        assertTrue(bluetooth.isEnabled());
        assertTrue(nfc.isEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(60_000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, system(Settings.System.HAPTIC_FEEDBACK_ENABLED));
    }

    @Test
    public void featuresAlreadyOffStayOffAfterStop() throws Exception {
        // Everything is off before start(), so start() changes nothing, and stop() must not turn
        // any of it on.
        TestDevice.features(false);
        mManager.enableFeature(ConstantsL.WIFI_KEY, ConstantsL.BLUETOOTH_KEY, ConstantsL.NFC_KEY,
                ConstantsL.AUTOSYNC_KEY, ConstantsL.HAPTIC_KEY, ConstantsL.MOBILE_DATA_KEY);

        mManager.start(mContext);
        mManager.stop(mContext);
        assertFalse(mContext.getSystemService(WifiManager.class).isWifiEnabled());
        assertFalse(mContext.getSystemService(ConnectivityManager.class).getMobileDataEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(NfcAdapter.getDefaultAdapter(mContext).isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(0, system(Settings.System.HAPTIC_FEEDBACK_ENABLED));
    }

    @Test
    public void bluetoothAndNfcWithoutTheirHardwareAreLeftAlone() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // AUTOSYNC is listed with the two missing radios to show that start() and stop() still
        // handle the features that do exist.
        mManager.enableFeature(ConstantsL.BLUETOOTH_KEY, ConstantsL.NFC_KEY, ConstantsL.AUTOSYNC_KEY);

        mManager.start(mContext);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        mManager.stop(mContext);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void displayComesBackOnlyWhileAtThePowerSaveValue() throws Exception {
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // Mode 1 is automatic brightness; start() switches to manual mode 0 so that the brightness
        // of 30 takes effect.
        mManager.setBrightness(mContext, 30);
        mManager.enableFeature(ConstantsL.DISPLAY_TIMEOUT_KEY, ConstantsL.DISPLAY_BRIGHTNESS_KEY);

        mManager.start(mContext);
        // No timeout was set on this fresh manager, so start() applies 15_000.
        assertEquals(15_000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(30, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        mManager.stop(mContext);
        assertEquals(60_000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(200, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

        mManager.start(mContext);
        // Values the user changed during power save no longer match what start() set, so stop()
        // keeps them.
        Settings.System.putInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        mManager.stop(mContext);
        assertEquals(30_000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
        // The brightness mode still goes back to automatic, even though the brightness value
        // itself was kept.
        assertEquals(1, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void vibrateAndRingerPartsAreStashedApart() throws Exception {
        AudioManager audio = mContext.getSystemService(AudioManager.class);
        Settings.System.putInt(mResolver, Settings.System.VIBRATE_WHEN_RINGING, 1);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        mManager.enableFeature(ConstantsL.VIBRATE_KEY);

        mManager.start(mContext);
        // With a normal ringer, only "vibrate when ringing" is turned off, and the ringer mode is
        // left alone.
        assertEquals(0, system(Settings.System.VIBRATE_WHEN_RINGING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        mManager.stop(mContext);
        assertEquals(1, system(Settings.System.VIBRATE_WHEN_RINGING));

        Settings.System.putInt(mResolver, Settings.System.VIBRATE_WHEN_RINGING, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        mManager.start(mContext);
        // With the ringer on vibrate, start() silences it, and stop() restores vibrate without
        // touching the vibrate setting.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        mManager.stop(mContext);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(0, system(Settings.System.VIBRATE_WHEN_RINGING));
    }

    @Test
    public void locationAndGsmAreStashedAndBroadcast() throws Exception {
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Global.putInt(mResolver, Settings.Global.PREFERRED_NETWORK_MODE, 9);
        mManager.enableFeature(ConstantsL.LOCATION_KEY, ConstantsL.GSM_KEY);

        mManager.start(mContext);
        assertEquals(Settings.Secure.LOCATION_MODE_OFF,
                Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE));
        // The network mode goes from 9 to 1 on start() and back to 9 on stop().
        assertEquals(1, Settings.Global.getInt(mResolver, Settings.Global.PREFERRED_NETWORK_MODE));
        List<Intent> sent = shadowOf((Application) mContext).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.welrevo.powersave.GSM_ONLY".equals(i.getAction())));
        // The location broadcast carries both the mode before the change and the mode after it.
        Intent location = sent.stream().filter(
                i -> YotaPowerSaveManagerL.MODE_CHANGING_ACTION.equals(i.getAction())).findFirst().get();
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                location.getIntExtra(YotaPowerSaveManagerL.CURRENT_MODE_KEY, -1));
        assertEquals(Settings.Secure.LOCATION_MODE_OFF,
                location.getIntExtra(YotaPowerSaveManagerL.NEW_MODE_KEY, -1));

        mManager.stop(mContext);
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE));
        assertEquals(9, Settings.Global.getInt(mResolver, Settings.Global.PREFERRED_NETWORK_MODE));

        mManager.start(mContext);
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        // Location was changed to sensors-only during power save, so stop() leaves it as the user
        // set it.
        mManager.stop(mContext);
        assertEquals(Settings.Secure.LOCATION_MODE_SENSORS_ONLY,
                Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void volumeStreamsComeBackOnlyWhileAtThePowerSaveLevel() {
        AudioManager audio = TestDevice.volumes(5, 10, 6);
        mManager.setVolumeLevel(mContext, 2);
        mManager.enableFeature(ConstantsL.VOLUME_KEY);

        mManager.start(mContext);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The user raises music to 7 during power save; stop() keeps it and restores only ring and
        // alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        mManager.stop(mContext);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void packagesOutsideTheWhiteListAreDisabledThenSetToDefault() {
        PackageManager pm = mContext.getPackageManager();
        for (String name : new String[] {"com.example.mail", "com.example.phone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(pm).installPackage(info);
        }
        // The whitelisted package and the app's own package keep their default state, while the
        // other installed package is disabled.
        mManager.setPackagesWhiteList(new ArrayList<String>(List.of("com.example.phone")));
        mManager.enableFeature(ConstantsL.PACKAGES_KEY);

        mManager.start(mContext);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getApplicationEnabledSetting("com.example.mail"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting("com.example.phone"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting(mContext.getPackageName()));
        mManager.stop(mContext);
        // stop() sets the disabled package back to its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting("com.example.mail"));
    }

    @Test
    public void cpuFreqAndGesturesAreSystemPropertiesScaledOnTheProfile() {
        mManager.enableFeature(ConstantsL.CPUFREQ_KEY, ConstantsL.GESTURES_KEY);
        int[] levels = {50, -5, 150};
        // 50 lands at the midpoint, (300000 + 2265600) / 2 = 1282800; -5 is held at 300000 and 150
        // at 2265600.
        String[] freqs = {"1282800", "300000", "2265600"};
        for (int i = 0; i < levels.length; i++) {
            mManager.setMaxCpuFreq(mContext, levels[i]);
            mManager.start(mContext);
            assertEquals(freqs[i], SystemProperties.get("persist.sys.powersave_cpu_freq"));
            assertEquals("1", SystemProperties.get("persist.sys.powersave_gesture"));
            // The property is cleared between start() and stop(), so the check after stop() shows
            // that stop() writes the top frequency itself.
            SystemProperties.set("persist.sys.powersave_cpu_freq", "");
            mManager.stop(mContext);
            assertEquals("2265600", SystemProperties.get("persist.sys.powersave_cpu_freq"));
            assertEquals("0", SystemProperties.get("persist.sys.powersave_gesture"));
        }
    }

    @Test
    public void backgroundDataIsRestrictedOnlyWhenStartRestrictedIt() {
        NetworkPolicyManager policy = NetworkPolicyManager.from(mContext);
        mManager.enableFeature(ConstantsL.BACKGROUND_DATA_KEY);

        mManager.start(mContext);
        assertTrue(policy.getRestrictBackground());
        mManager.stop(mContext);
        assertFalse(policy.getRestrictBackground());

        // Background data was already restricted before start(), so stop() must leave the
        // restriction on.
        policy.setRestrictBackground(true);
        mManager.start(mContext);
        mManager.stop(mContext);
        assertTrue(policy.getRestrictBackground());
    }

    @Test
    public void disabledFeatureIsLeftOutOfStart() {
        // WIFI is enabled twice but disabled once, and the list afterwards holds no WIFI at all.
        mManager.enableFeature(ConstantsL.WIFI_KEY, ConstantsL.WIFI_KEY, ConstantsL.AUTOSYNC_KEY);
        mManager.disableFeature(ConstantsL.WIFI_KEY);
        assertEquals(List.of(ConstantsL.AUTOSYNC_KEY), mManager.getEnabledFeatures());

        mManager.start(mContext);
        // Wifi stays on after start() because it was dropped from the list; sync goes off because
        // it is still listed.
        assertTrue(mContext.getSystemService(WifiManager.class).isWifiEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }
}
