/*
 * Stand-in for the device's power manager service, not part of the product: Robolectric's
 * PowerManager keeps no power-save mode that it is set to. This shadow holds the mode that
 * setPowerSaveModeEnabled gives, for Robolectric's own isPowerSaveMode to return. It is registered
 * for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.welrevo.stubs;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowPowerSaveHost extends ShadowPowerManager {
    @Implementation
    protected boolean setPowerSaveModeEnabled(boolean mode) {
        setIsPowerSaveMode(mode);
        return true;
    }
}
