/*
 * Puts a set of named device features into a power-saving state and later restores them, keeping
 * all state in the private "PowerPrefs" shared preferences. Callers get the single instance, pick
 * features by name with enableFeature and disableFeature, and may store target levels with the
 * setters before calling start. start runs each picked feature's command with enable false; each
 * command writes a true flag under its feature name (some only when the feature was on) together
 * with the prior values it needs. stop runs the restore branch only where that flag is true,
 * clears it, and finally clears the overall flag that isPowerEnabled reports.
 */
package com.welrevo.powersave;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.os.PowerProfile;
import com.android.internal.telephony.RILConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** @hide */
@Deprecated
public class YotaPowerSaveManagerL {

    /**
     * Feature names in the order start will apply them; enableFeature keeps the list free of
     * duplicates. It lives only in memory, unlike the flags that stop reads.
     */
    private ArrayList<String> mEnabledFeatures = null;
    /**
     * Packages exempt from disabling. While it is null, the packages command disables nothing but
     * still records an empty set and its flag.
     */
    private ArrayList<String> mPackagesWhiteList = null;
    /**
     * Set only by getInstance. The command objects in mFeaturesMap call through it, so a command
     * can only run once an instance exists.
     */
    private static YotaPowerSaveManagerL mInstance = null;

    /**
     * Fallback power-save levels, used when no value was stored through the matching setter. The
     * timeout is in milliseconds, as SCREEN_OFF_TIMEOUT expects, so 15000 means 15 seconds.
     */
    static final int DEFAULT_POWERSAVE_VOLUME_LEVEL = 1;
    static final int DEFAULT_POWERSAVE_DISPLAY_TIMEOUT = 15000;
    static final int DEFAULT_POWERSAVE_BRIGHTNESS_LEVEL = 10;
    /**
     * Used both as the fallback CPU limit and as the value written back when the cpufreq feature
     * is restored.
     */
    static final int DEFAULT_CPUFREQ_VALUE = 2265600;

    /**
     * Keys in the shared preferences file. Feature flags are stored under the bare feature names,
     * so a key here equal to a feature name would share that flag's slot.
     */
    static final String POWER_KEY = "Power enabled";
    static final String DISPLAY_BRIGHTNESS = "brightness";
    static final String DISPLAY_MODE_AUTOMATIC = "automatic";
    static final String DISPLAY_TIMEOUT = "timeout";
    static final String SHARED_PREFS = "PowerPrefs";
    static final String NETWORK_TYPE = "network";
    static final String POWERSAVE_VOLUME_LEVEL = "powersave_volume_level";
    static final String POWERSAVE_DISPLAY_TIMEOUT = "powersave_display_timeout";
    static final String POWERSAVE_BRIGHTNESS_LEVEL = "powersave_brightness_level";
    static final String MODE_CHANGING_ACTION = "com.android.settings.location.MODE_CHANGING";
    static final String CURRENT_MODE_KEY = "CURRENT_MODE";
    static final String NEW_MODE_KEY = "NEW_MODE";
    static final String LOCATION_MODE = "location_mode";
    static final String RING_VOLUME_LEVEL = "ring";
    static final String MUSIC_VOLUME_LEVEL = "music";
    static final String ALARM_VOLUME_LEVEL = "alarm";
    static final String VIBRATE_WHEN_RING = "vibrate_when_ring";
    static final String RINGER_MODE = "ringer_mode";
    static final String DISABLED_PACKAGES = "disabledPackages";
    static final String CPUFREQ_VALUE = "cpufreq_level";

    /**
     * A false value for enable applies the power-save setting; true restores what was saved.
     */
    private interface Command {
        void runCommand(Context con, boolean enable);
    }

    /**
     * Maps each feature name to its command and is filled once at class load. stop walks its key
     * set, whose order is not fixed by HashMap, so restores run in no defined order.
     */
    private static final HashMap<String, Command> mFeaturesMap = new HashMap<String, Command>() {
        // Needed because the double-brace initializer makes an anonymous subclass of the
        // serializable HashMap.
        private static final long serialVersionUID = 1L;
        {
            put("mobile_data", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.dataEnabler(con, enable);
                }
            });
            put("wifi",  new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.wifiEnabler(con, enable);
                }
            });
            put("bluetooth",  new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.btEnabler(con, enable);
                }
            });
            put("autosync",  new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.syncEnabler(con, enable);
                }
            });
            put("display_timeout", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.displayTimeoutSettingsEnabler(con, enable);
                }
            });
            put("display_brightness", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.displayBrightnessSettingsEnabler(con, enable);
                }
            });
            put("haptic", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.hapticEnabler(con, enable);
                }
            });
            put("vibrate", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.vibrateEnabler(con, enable);
                }
            });
            put("gsm", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.gsmEnabler(con, enable);
                }
            });
            put("location", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.locationEnabler(con, enable);
                }
            });
            put("volume", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.volumeSettingsEnabler(con, enable);
                }
            });
            put("nfc", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.nfcEnabler(con, enable);
                }
            });
            put("packages", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.packagesEnabler(con, enable);
                }
            });
            put("background_data", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.backgroundDataUsageEnabler(con, enable);
                }
            });
            put("cpufreq", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.cpuFreqEnabler(con, enable);
                }
            });
            put("gestures", new Command() {
                @Override
                public void runCommand(Context con, boolean enable) {
                    mInstance.gestureEnabler(con, enable);
                }
            });
        }
    };

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static synchronized YotaPowerSaveManagerL getInstance() {
        if (mInstance == null) {
            mInstance = new YotaPowerSaveManagerL();
        }
        return mInstance;
    }

    private YotaPowerSaveManagerL() {
        mEnabledFeatures = new ArrayList<String>();
    }

    /**
     * Adding a name already present is a no-op, so repeated calls leave one entry. Names with no
     * command in mFeaturesMap are kept but skipped by start.
     */
    public void enableFeature(String... features) {
        for (String feature : features) {
            if (!mEnabledFeatures.contains(feature)) {
                mEnabledFeatures.add(feature);
            }
        }
    }

    /**
     * Because enableFeature never stores duplicates, removing the first match removes the name
     * entirely; unknown names are ignored.
     */
    public void disableFeature(String... features) {
        for (String feature : features) {
            mEnabledFeatures.remove(feature);
        }
    }

    /**
     * Applies power save to each enabled feature; each command saves its own flag.
     */
    public void start(Context con) {
        for (String feature : mEnabledFeatures) {
            // Unknown names give null here and are skipped rather than failing the whole run.
            Command command = mFeaturesMap.get(feature);
            if (command != null) {
                command.runCommand(con, false);
            }
        }
        // Written only after every command has run, so a command that throws leaves the overall
        // flag unset.
        saveValue(con, POWER_KEY, true);
    }

    /**
     * Restores only the features whose flag start saved, since several commands restore
     * unconditionally.
     */
    public void stop(Context con) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Walks every known feature, not mEnabledFeatures, so a fresh instance with an empty list
        // can still restore flags written by an earlier run.
        for (String feature : mFeaturesMap.keySet()) {
            if (sharedPreference.getBoolean(feature, false)) {
                mFeaturesMap.get(feature).runCommand(con, true);
                // Clearing the flag after restoring means a second stop leaves this feature alone.
                saveValue(con, feature, false);
            }
        }
        saveValue(con, POWER_KEY, false);
    }

    /**
     * Reports the flag that start sets and stop clears; false if neither has ever run.
     */
    public boolean isPowerEnabled(Context con) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean(POWER_KEY, false);
    }

    private void dataEnabler(Context con, boolean enable) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The flag is recorded only when data was on, so data that the user had already turned off
        // stays off after stop.
        if (cm.getMobileDataEnabled()==true && enable==false) {
            saveValue(con, "mobile_data", true);
        }
        TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        tm.setDataEnabled(enable);
    }

    private void wifiEnabler(Context con, boolean enable) {
        WifiManager wifiManager = (WifiManager)con.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()==true && enable==false) {
            // Inside this branch isWifiEnabled() is true, so this always stores true.
            saveValue(con, "wifi", wifiManager.isWifiEnabled());
        }
        wifiManager.setWifiEnabled(enable);
    }

    private void btEnabler(Context con, boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter and nothing to switch.
        if (adapter == null) return;
        // Restore enables the adapter without checking the flag; stop only reaches here when the
        // flag was set.
        if (enable==true ) {
            adapter.enable();
        } else {
            if(adapter.isEnabled()==true)
                saveValue(con, "bluetooth", true);
            adapter.disable();
        }
    }

    /**
     * NfcAdapter.getDefaultAdapter returns null on a device without NFC, so there is nothing to
     * toggle.
     */
    private void nfcEnabler(Context con, boolean enable) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(con);
        if (nfcAdapter == null) return;
        if (enable==true ) {
            nfcAdapter.enable();
        } else {
            if (nfcAdapter.isEnabled()==true) {
                saveValue(con, "nfc", true);
            }
            nfcAdapter.disable();
        }
    }

    private void syncEnabler(Context con, boolean enable) {
        // Master sync is a global switch read and written statically. The flag is kept only when
        // sync was on, for example on then off in power save, back on at stop.
        if (ContentResolver.getMasterSyncAutomatically()==true && enable==false) {
            saveValue(con, "autosync", true);
        }
        ContentResolver.setMasterSyncAutomatically(enable);
    }

    private void backgroundDataUsageEnabler(Context con, boolean enable) {
        NetworkPolicyManager policyManager = NetworkPolicyManager.from(con);
        // Restricting background data is the power-save action, so it is applied and flagged only
        // when restriction was off. Restore always lifts the restriction.
        if (enable==false && policyManager.getRestrictBackground()==false) {
            policyManager.setRestrictBackground(true);
            saveValue(con, "background_data", true);
        } else if (enable==true) {
            policyManager.setRestrictBackground(false);
        }
    }

    private void displayTimeoutSettingsEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // The target timeout comes from setDisplayTimeout, or 15000 ms by default.
        int displayTimeout = sharedPreference.getInt(POWERSAVE_DISPLAY_TIMEOUT, DEFAULT_POWERSAVE_DISPLAY_TIMEOUT);
        try {
            if (enable==false) {
                saveValue(con, "display_timeout", true);
                SharedPreferences.Editor editor = sharedPreference.edit();
                // The user's current timeout is saved under "timeout" before it is overwritten, so
                // restore can put it back.
                editor.putInt(DISPLAY_TIMEOUT, Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
                editor.commit();
                Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, displayTimeout);
            } else {
                // Restore writes back only if the timeout still equals the power-save value; if
                // the user changed it while in power save, the new choice is kept. Example: saved
                // 60000, power save 15000, current 15000, so 60000 is written back.
                if (displayTimeout==Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT)) {
                    Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 
                        sharedPreference.getInt(DISPLAY_TIMEOUT, 0));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void displayBrightnessSettingsEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // The target brightness comes from setBrightness, or 10 by default.
        int brightness = sharedPreference.getInt(POWERSAVE_BRIGHTNESS_LEVEL, DEFAULT_POWERSAVE_BRIGHTNESS_LEVEL);
        try {
            if (enable==false) {
                saveValue(con, "display_brightness", true);
                SharedPreferences.Editor editor = sharedPreference.edit();
                // Both the mode and the level are saved before switching, because automatic mode
                // would override a fixed brightness. Manual mode is set after the level.
                editor.putInt(DISPLAY_MODE_AUTOMATIC, Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
                editor.putInt(DISPLAY_BRIGHTNESS, Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
                editor.commit();
                Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else {
                // As with the timeout, each part is restored only while it still holds the
                // power-save value, so changes the user made in between are kept.
                if (brightness==Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)) {
                    Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                sharedPreference.getInt(DISPLAY_BRIGHTNESS, 0));
                }
                if (Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                sharedPreference.getInt(DISPLAY_MODE_AUTOMATIC, 0));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void hapticEnabler(Context con, boolean enable) {
        int isEnabled = -1;
        try {
            isEnabled = Settings.System.getInt(con.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
            // Feedback is switched off and flagged only when it was on. Restore always turns it
            // on, since stop calls it only for a set flag.
            if (isEnabled!=0 && enable==false) {
                saveValue(con, "haptic", true);
                Settings.System.putInt(con.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            } else if (enable==true) {
                Settings.System.putInt(con.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void vibrateEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        try {
            int isEnabled = Settings.System.getInt(con.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
            AudioManager audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Either vibrate-on-ring or vibrate ringer mode counts as vibrating. Each part is
            // stored separately, and a part that was not changed has its key removed, so restore
            // touches only what this call changed.
            if ((isEnabled!=0 || ringerMode==AudioManager.RINGER_MODE_VIBRATE) && enable==false) {
                saveValue(con, "vibrate", true);
                SharedPreferences.Editor editor = sharedPreference.edit();
                if (isEnabled!=0) {
                    editor.putInt(VIBRATE_WHEN_RING, 1);
                    Settings.System.putInt(con.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
                } else {
                    editor.remove(VIBRATE_WHEN_RING);
                }
                if (ringerMode==AudioManager.RINGER_MODE_VIBRATE) {
                    // In this branch the ringer mode is RINGER_MODE_VIBRATE, so that value is what
                    // gets stored and later restored; the phone is set to silent meanwhile.
                    editor.putInt(RINGER_MODE, audioManager.getRingerMode());
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else {
                    editor.remove(RINGER_MODE);
                }
                editor.commit();
            } else if (enable==true) {
                // The contains checks skip any part that was left alone when power save was
                // applied.
                if (sharedPreference.contains(VIBRATE_WHEN_RING)) {
                    Settings.System.putInt(con.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING,
                            sharedPreference.getInt(VIBRATE_WHEN_RING, 1));
                }
                if (sharedPreference.contains(RINGER_MODE)) {
                    audioManager.setRingerMode(sharedPreference.getInt(RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void gsmEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        try {
            // Throws SettingNotFoundException if the preferred mode was never set, which skips the
            // switch and the broadcast.
            int networkType = Settings.Global.getInt(con.getContentResolver(), Settings.Global.PREFERRED_NETWORK_MODE);
            // The mode is stashed and switched only when it is not already GSM only, so a GSM-only
            // mode that the user chose is never recorded.
            if (networkType!=RILConstants.NETWORK_MODE_GSM_ONLY && enable==false) {
                saveValue(con, "gsm", true);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putInt(NETWORK_TYPE, networkType);
                editor.commit();
                Settings.Global.putInt(con.getContentResolver(), Settings.Global.PREFERRED_NETWORK_MODE, RILConstants.NETWORK_MODE_GSM_ONLY);
            } else if (enable==true) {
                // With no stored mode the fallback is GSM only, so a restore without a saved value
                // keeps GSM only.
                Settings.Global.putInt(con.getContentResolver(), Settings.Global.PREFERRED_NETWORK_MODE,
                        sharedPreference.getInt(NETWORK_TYPE, RILConstants.NETWORK_MODE_GSM_ONLY));
            }
            // Sent after either branch, and also when power save found the mode already GSM only,
            // so listeners are told even if nothing changed.
            Intent intent = new Intent("com.welrevo.powersave.GSM_ONLY");
            con.sendBroadcast(intent);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void locationEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        try {
            // Read through the raw "location_mode" key as an int; a missing value throws and skips
            // all changes.
            int currentMode = Settings.Secure.getInt(con.getContentResolver(), LOCATION_MODE);
            if ( currentMode!=Settings.Secure.LOCATION_MODE_OFF && enable==false) {
                saveValue(con, "location", true);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putInt(LOCATION_MODE, currentMode);
                editor.commit();
                // The mode-change broadcast goes out before the setting is written and reaches
                // only receivers holding WRITE_SECURE_SETTINGS. It carries both the old mode and
                // the new one.
                Intent intent = new Intent(MODE_CHANGING_ACTION);
                intent.putExtra(CURRENT_MODE_KEY, currentMode);
                intent.putExtra(NEW_MODE_KEY, Settings.Secure.LOCATION_MODE_OFF);
                con.sendBroadcast(intent, "android.permission.WRITE_SECURE_SETTINGS");
                Settings.Secure.putInt(con.getContentResolver(), LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            } else if (enable==true) {
                // Restore acts only while location is still off; a mode the user turned on in
                // power save is kept. Without a stored mode it falls back to battery saving.
                if (currentMode==Settings.Secure.LOCATION_MODE_OFF) {
                    Intent intent = new Intent(MODE_CHANGING_ACTION);
                    intent.putExtra(CURRENT_MODE_KEY, currentMode);
                    intent.putExtra(NEW_MODE_KEY, sharedPreference.getInt(LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING));
                    con.sendBroadcast(intent, "android.permission.WRITE_SECURE_SETTINGS");
                    Settings.Secure.putInt(con.getContentResolver(), LOCATION_MODE,
                                sharedPreference.getInt(LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the target brightness for the next start; the current screen is not changed.
     */
    public void setBrightness(Context con, int value) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(POWERSAVE_BRIGHTNESS_LEVEL, value);
        editor.commit();
    }

    /**
     * Stores the power-save timeout in milliseconds for the next start.
     */
    public void setDisplayTimeout(Context con, int value) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(POWERSAVE_DISPLAY_TIMEOUT, value);
        editor.commit();
    }

    /**
     * Stores the level applied to the ring, music and alarm streams on the next start.
     */
    public void setVolumeLevel(Context con, int value) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(POWERSAVE_VOLUME_LEVEL, value);
        editor.commit();
    }

    /**
     * Copies the given names into the field's own list, replacing earlier entries. The copy is
     * held only in memory.
     */
    public void setPackagesWhiteList(ArrayList<String> list) {
        if (mPackagesWhiteList == null) {
            mPackagesWhiteList = new ArrayList<String>();
        }
        mPackagesWhiteList.clear();
        mPackagesWhiteList.addAll(list);
    }

    private void volumeSettingsEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        int volumeLevel = sharedPreference.getInt(POWERSAVE_VOLUME_LEVEL, DEFAULT_POWERSAVE_VOLUME_LEVEL);
        AudioManager audioManager = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
        if (enable==false) {
            saveValue(con, "volume", true);
            SharedPreferences.Editor editor = sharedPreference.edit();
            // All three stream volumes are saved before any is lowered, so restore has every prior
            // level.
            editor.putInt(RING_VOLUME_LEVEL, audioManager.getStreamVolume(AudioManager.STREAM_RING));
            editor.putInt(MUSIC_VOLUME_LEVEL, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            editor.putInt(ALARM_VOLUME_LEVEL, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            editor.commit();
            audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeLevel, 0);
        } else {
            // A stored level of -1 is treated as 0 for comparison only, so streams at 0 are
            // restored.
            if (volumeLevel==-1) ++volumeLevel;
            // Each stream is restored only while it still sits at the power-save level, keeping
            // changes the user made in between. Example: power-save level 1, ring now 1, saved 5,
            // so ring goes back to 5.
            if (volumeLevel==audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, sharedPreference.getInt(RING_VOLUME_LEVEL, 0), 0);
            }
            if (volumeLevel==audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sharedPreference.getInt(MUSIC_VOLUME_LEVEL, 0), 0);
            }
            if (volumeLevel==audioManager.getStreamVolume(AudioManager.STREAM_ALARM)) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, sharedPreference.getInt(ALARM_VOLUME_LEVEL, 0), 0);
            }
        }
    }

    /**
     * The commands write each feature flag as true under its feature key; stop sets it back to
     * false.
     */
    private void saveValue(Context con, String key, boolean value) {
        // Uses commit, which writes synchronously, so the flag is stored before the calling
        // command goes on to change the device.
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void packagesEnabler(Context con, boolean enable) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        Set<String> disabledPckgs = new HashSet<String>();
        PackageManager pm = con.getPackageManager();
        if (enable==false) {
            saveValue(con, "packages", true);
            // Flags 0 returns every installed application, including system ones.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for(ApplicationInfo packageInfo : packages) {
                // A package is disabled only if it is not on the whitelist, is not this app
                // itself, and is not already disabled. The last check keeps packages the user had
                // disabled off after restore.
                if (mPackagesWhiteList!=null && !mPackagesWhiteList.contains(packageInfo.packageName)
                    && !con.getPackageName().equals(packageInfo.packageName)
                    && pm.getApplicationEnabledSetting(packageInfo.packageName)!=PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    disabledPckgs.add(packageInfo.packageName);
                    pm.setApplicationEnabledSetting(packageInfo.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                }
            }
            SharedPreferences.Editor editor = sharedPreference.edit();
            // Overwrites any set from an earlier run, so only this run's packages are re-enabled
            // later.
            editor.putStringSet(DISABLED_PACKAGES, disabledPckgs);
            editor.commit();
        } else {
            // With no stored set the empty set is used and nothing is re-enabled. The returned set
            // is only read here.
            disabledPckgs = sharedPreference.getStringSet(DISABLED_PACKAGES, disabledPckgs);

            for (String disabledPackage : disabledPckgs) {
                // Packages are returned to their default state rather than forced on, so the
                // manifest's own enabled value applies.
                pm.setApplicationEnabledSetting(disabledPackage, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
            }
        }
    }

    public void setMaxCpuFreq(Context con, int value) {
        SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        PowerProfile powerProfile = new PowerProfile(con);
        // The lowest and highest speed steps from the device's power profile bound the range, so
        // the profile must list at least one step.
        int minFreq = (int)powerProfile.getAveragePower(PowerProfile.POWER_CPU_SPEEDS, 0);
        int maxFreq = (int)powerProfile.getAveragePower(PowerProfile.POWER_CPU_SPEEDS, powerProfile.getNumSpeedSteps() - 1);
        int freqValue = 0;
        if (value < 0) {
            freqValue = minFreq;
        } else if (value > 100) {
            freqValue = maxFreq;
        } else {
            // value is a percentage, clamped at both ends. Integer division runs before the
            // multiply: with min 300000 and max 1300000, 1000000 / 100 = 10000, times 50, plus
            // 300000, gives 800000.
            freqValue = (maxFreq - minFreq) / 100 * value + minFreq;
        }
        editor.putInt(CPUFREQ_VALUE, freqValue);
        editor.commit();
    }

    private void cpuFreqEnabler(Context con, boolean enable) {
        if (!enable) {
            SharedPreferences sharedPreference = con.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            int cpufreq = sharedPreference.getInt(CPUFREQ_VALUE, DEFAULT_CPUFREQ_VALUE);
            try {
                // Setting the property may fail without the needed permission; the failure is
                // ignored and the flag below is still written.
                SystemProperties.set("persist.sys.powersave_cpu_freq", Integer.toString(cpufreq));
            } catch (Exception e) { }
            saveValue(con, "cpufreq", true);
        } else {
            try {
                // Restore writes the default limit, not a value saved earlier.
                SystemProperties.set("persist.sys.powersave_cpu_freq", Integer.toString(DEFAULT_CPUFREQ_VALUE));
            } catch (Exception e) { }
        }
    }

    private void gestureEnabler(Context con, boolean enable) {
        if (!enable) {
            try {
                // The property is "1" in power save and "0" after restore; write failures are
                // ignored in both cases.
                SystemProperties.set("persist.sys.powersave_gesture", "1");
            } catch (Exception e) { }
            saveValue(con, "gestures", true);
        } else {
            try {
                SystemProperties.set("persist.sys.powersave_gesture", "0");
            } catch (Exception e) { }
        }
    }

    /**
     * Returns the field itself, not a copy, so callers in the package see later changes and can
     * change the list that start walks.
     */
    ArrayList<String> getEnabledFeatures() {
        return mEnabledFeatures;
    }
}
