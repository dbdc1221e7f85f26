/*
 * Stand-in for the device's network policy service, not part of the product: Robolectric has no
 * NetworkPolicyManager of its own that holds the background-data restriction. This shadow holds
 * it. It is registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.welrevo.stubs;

import android.net.NetworkPolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkPolicyManager.class)
public class ShadowNetworkPolicyHost {
    private boolean mRestrictBackground;

    @Implementation
    protected boolean getRestrictBackground() {
        return mRestrictBackground;
    }

    @Implementation
    protected void setRestrictBackground(boolean restrictBackground) {
        mRestrictBackground = restrictBackground;
    }
}
