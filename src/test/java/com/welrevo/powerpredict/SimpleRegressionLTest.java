/*
 * Checks the least-squares line fit. It covers the slope and intercept, predictions in both
 * directions, and the fallback value returned when no usable line exists. The second argument of
 * predictY and predictX is that fallback, -1 here.
 */
package com.welrevo.powerpredict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleRegressionLTest {

    @Test
    public void fitsALineThroughThePoints() {
        // For (0,1), (1,4), (2,5), (3,8): mean x is 1.5 and mean y is 4.5; Sxy = 11 and Sxx = 5,
        // so the slope is 2.2 and the intercept is 4.5 - 2.2 * 1.5 = 1.2.
        SimpleRegressionL regression = new SimpleRegressionL();
        regression.addData(0, 1);
        regression.addData(1, 4);
        regression.addData(2, 5);
        regression.addData(3, 8);

        assertEquals(4, regression.getN());
        assertEquals(2.2, regression.getSlope(), 1e-9);
        assertEquals(1.2, regression.getIntercept(), 1e-9);
        // 1.2 + 2.2 * 5 = 12.2, returned as the whole number 12; for x, (10 - 1.2) / 2.2 = 4.
        assertEquals(12, regression.predictY(5, -1));
        assertEquals(4, regression.predictX(10, -1));
    }

    @Test
    public void noSlopeWithoutTwoPointsSpreadInX() {
        SimpleRegressionL regression = new SimpleRegressionL();
        // A single point gives no slope, so predictY returns the fallback.
        regression.addData(3, 1);
        assertTrue(Double.isNaN(regression.getSlope()));
        assertEquals(-1, regression.predictY(5, -1));

        // Two points that share x = 3 have zero spread in x, so both the slope and the intercept
        // stay NaN.
        regression.addData(3, 7);
        assertTrue(Double.isNaN(regression.getSlope()));
        assertTrue(Double.isNaN(regression.getIntercept()));
        assertEquals(-1, regression.predictX(5, -1));

        regression.addData(4, 8);
        // clear() drops every point, including the usable pair just added.
        regression.clear();
        assertEquals(0, regression.getN());
        assertTrue(Double.isNaN(regression.getSlope()));
    }

    @Test
    public void flatLineGivesItsYButNoX() {
        SimpleRegressionL regression = new SimpleRegressionL();
        regression.addData(1, 5);
        regression.addData(3, 5);
        // A slope of 0 still gives y = 5 everywhere, but no x can be solved for, so predictX
        // returns the fallback.
        assertEquals(5, regression.predictY(10, -1));
        assertEquals(-1, regression.predictX(7, -1));
    }
}
