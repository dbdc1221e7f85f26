/*
 * Stand-in for com.android.internal.os.BatteryStatsHelper in the vendor's Android 5 form, which
 * SDK 35 lacks: it hands over the device's recorded battery stats (sDeviceStats, as the battery
 * stats service would hold them) and the device's sticky battery broadcast.
 */
package com.android.internal.os;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryStats;
import android.os.Bundle;

public class BatteryStatsHelper {
    /** The device's recorded battery stats; an example or a test sets them. */
    public static BatteryStatsImpl sDeviceStats = new BatteryStatsImpl();

    private final Context mContext;
    private BatteryStatsImpl mStats;

    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        mContext = context;
    }

    /** The stats load on the first getStats(), so there is nothing to restore here. */
    public void create(Bundle icicle) {
    }

    public BatteryStats getStats() {
        if (mStats == null) {
            mStats = sDeviceStats;
        }
        return mStats;
    }

    public void clearStats() {
        mStats = null;
    }

    public Intent getBatteryBroadcast() {
        return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The vendor's own: the last remaining time, in milliseconds, reported for that YE state. */
    public long getBatteryTimeRemainingLast(boolean yeOn) {
        getStats();
        return yeOn ? mStats.lastTimeRemainingYeOn : mStats.lastTimeRemainingYeOff;
    }
}
