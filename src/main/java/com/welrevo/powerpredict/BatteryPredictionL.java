package com.welrevo.powerpredict;

/**
 * Battery prediction result.
 */

public final class BatteryPredictionL {

    /**
     * Value used to indicate prediction error.
     */
    public static final long INVALID_PREDICTION_VALUE = -1;

    /**
     * Represents current state of battery: drain or charge.
     */
    public final YotaBatteryPredictManagerL.PlugType plug;

    /**
     * Approximate time until the battery reaches the bound of the state specified by {@link #plug}.
     */
    public final long time;

    /**
     * Predicted time per one battery level.
     */
    public final long step;

    /**
     * Package-private, so only this package creates results. time and step are in milliseconds,
     * and both are 0 when the level already sits at the plug bound.
     */
    BatteryPredictionL(final YotaBatteryPredictManagerL.PlugType plug, final long time, final long step) {
        this.plug = plug;
        this.time = time;
        this.step = step;
    }

}
