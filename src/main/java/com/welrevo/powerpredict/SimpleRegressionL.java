package com.welrevo.powerpredict;

/**
 * Estimates a simple linear regression model consisting of a single independent
 * variable plus an intercept.
 */
final class SimpleRegressionL {

    /** number of observations. */
    private int n = 0;

    /** sum of x values. */
    private double sumX = 0d;

    /** total variation in x (sum of squared deviations from xbar). */
    private double sumXX = 0d;

    /** sum of y values. */
    private double sumY = 0d;

    /** total variation in y (sum of squared deviations from ybar). */
    private double sumYY = 0d;

    /** sum of products. */
    private double sumXY = 0d;

    /** means. */
    private double xbar = 0;

    private double ybar = 0;

    private double slope = Double.NaN;
    private double intercept = Double.NaN;

    /**
     * Adds the observation (x,y). This observation will be used to refine model
     * coefficients. Cached slope and intercept are reset.
     *
     * @param x observed x value
     * @param y observed y value
     */
    public void addData(long x, long y) {

        // The first point becomes the mean, and the deviation sums stay zero because one point has
        // no spread.
        if (n == 0) {
            xbar = x;
            ybar = y;
        } else {
            // Deviations use the old means, scaled by n/(n+1), so the sums stay exact around the
            // updated mean. Example: x=0 then x=2 gives dx=2, sumXX=2*2*1/2=2 and xbar=1, which
            // matches (0-1)²+(2-1)².
            final double fact1 = 1D + n;
            final double fact2 = n / (1D + n);
            final double dx = x - xbar;
            final double dy = y - ybar;
            sumXX += dx * dx * fact2;
            sumYY += dy * dy * fact2;
            sumXY += dx * dy * fact2;
            // Update means
            xbar += dx / fact1;
            ybar += dy / fact1;
        }
        sumX += x;
        sumY += y;
        n++;

        // Cached coefficients are invalidated so the next getSlope and getIntercept recompute from
        // the new sums.
        slope = Double.NaN;
        intercept = Double.NaN;
    }

    /**
     * Removes observations, resets sums and means.
     */
    public void clear() {
        n = 0;
        sumX = 0d;
        sumXX = 0d;
        sumY = 0d;
        sumYY = 0d;
        sumXY = 0d;
        xbar = 0d;
        ybar = 0d;

        slope = Double.NaN;
        intercept = Double.NaN;
    }

    /**
     * @return slope of regression, {@link Double#NaN} if unreachable.
     * Will be recalculated by addData().
     */
    public double getSlope() {
        // The slope stays NaN with fewer than two points or when the x values have practically no
        // spread. The cached value is reused until addData or clear resets it.
        if (Double.isNaN(slope) && n >= 2 && Math.abs(sumXX) >= 1.401298464324817e-44) {
            slope = sumXY / sumXX;
        }
        return slope;
    }

    /**
     * @return intercept of regression.
     */
    public double getIntercept() {
        return getIntercept(getSlope());
    }

    private double getIntercept(double slope) {
        if (Double.isNaN(intercept) && !Double.isNaN(slope)) {
            // Equals ybar - slope*xbar, computed from the raw sums. It is undefined while the
            // slope is NaN.
            intercept = (sumY - slope * sumX) / n;
        }
        return intercept;
    }

    /**
     * Predicts y-value that corresponds to given x-value using existing regression model.
     * @return long value of y or def, if prediction is unavailable
     */
    public long predictY(long x, long def) {
        final double b1 = getSlope();
        // The cast truncates toward zero, for example 12.9 becomes 12.
        return Double.isNaN(b1) ? def : (long) (getIntercept(b1) + b1 * x);
    }

    /**
     * Predicts x-value that corresponds to given y-value from existing regression model.
     *
     * @param y value of y
     * @param def default value, if prediction is unavailable
     * @return long value of x or default value
     */
    public long predictX(long y, long def) {
        final double b1 = getSlope();

        // The result is truncated to a long, and def is returned whenever no slope can be
        // computed or the slope is 0, since a flat line meets y at no single x.
        return Double.isNaN(b1) || b1 == 0 ? def : (long) ((y - getIntercept(b1)) / b1);
    }

    /**
     * Returns the number of observations added to the regression model.
     * @return n number of observations
     */
    public int getN() {
        return n;
    }
}
