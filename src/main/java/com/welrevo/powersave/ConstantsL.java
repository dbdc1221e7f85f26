/*
 * Holds the string keys that name the power-saving features; the calculator uses them both as keys
 * of its feature-to-calculator map and as entries of its enabled-feature lists.
 */
package com.welrevo.powersave;

/**
 * Various constants used in the PowerSave App. It is designed
 * not to have to crete multiple instances of anything.
 */
public class ConstantsL {
    /**
     * A key with no calculator in that map, such as the packages key, is skipped when consumption
     * is summed.
     */
    public static final String VOLUME_KEY = "volume";
    public static final String MOBILE_DATA_KEY = "mobile_data";
    public static final String WIFI_KEY = "wifi";
    public static final String BLUETOOTH_KEY = "bluetooth";
    public static final String AUTOSYNC_KEY = "autosync";
    public static final String DISPLAY_TIMEOUT_KEY = "display_timeout";
    public static final String DISPLAY_BRIGHTNESS_KEY = "display_brightness";
    public static final String HAPTIC_KEY = "haptic";
    public static final String VIBRATE_KEY = "vibrate";
    public static final String LOCATION_KEY = "location";
    public static final String NFC_KEY = "nfc";
    public static final String PACKAGES_KEY = "packages";
    public static final String BACKGROUND_DATA_KEY = "background_data";
    public static final String CPUFREQ_KEY = "cpufreq";
    public static final String GSM_KEY = "gsm";
    public static final String GESTURES_KEY = "gestures";

    /**
     * Private so the class only carries constants and is never instantiated.
     */
    private ConstantsL() {}
}
