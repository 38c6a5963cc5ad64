/*
 * Checks the three curve transformations at the ends and middle of a short curve and on a
 * one-point curve.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;

import com.teldabex.pebsleecompanion.utils.DiscreteTransformation;
import com.teldabex.pebsleecompanion.utils.IdentityTransformation;
import com.teldabex.pebsleecompanion.utils.MedianTransformation;

import org.junit.Test;

public class TransformationTest {

    private static final double[] CURVE = {3, 5, 7};

    @Test
    public void identityReturnsTheValue() {
        assertEquals(5.0, new IdentityTransformation().transform(1, CURVE), 0);
    }

    @Test
    public void medianIsTwiceTheWindowMean() {
        MedianTransformation median = new MedianTransformation();
        // The window is the point and its neighbours, clipped at the ends: at 1, (3+5+7)/3 = 5
        // doubled is 10; at 0, (3+5)/2 = 4 doubled is 8; at 2, (5+7)/2 = 6 doubled is 12.
        assertEquals(10.0, median.transform(1, CURVE), 0);
        assertEquals(8.0, median.transform(0, CURVE), 0);
        assertEquals(12.0, median.transform(2, CURVE), 0);
        assertEquals(6.0, median.transform(0, new double[]{3}), 0);
    }

    @Test
    public void discreteMapsTheWindowMaximum() {
        DiscreteTransformation discrete = new DiscreteTransformation();
        double[] curve = {1, 2, 6, 1, 1, 45};
        // Window maxima: at 0, max(1,2) = 2 gives 0; at 1 and 3, the 6 gives 20; at 5, the 45
        // gives 40; the lone 4 gives 0.
        assertEquals(0.0, discrete.transform(0, curve), 0);
        assertEquals(20.0, discrete.transform(1, curve), 0);
        assertEquals(20.0, discrete.transform(3, curve), 0);
        assertEquals(40.0, discrete.transform(5, curve), 0);
        assertEquals(0.0, discrete.transform(0, new double[]{4}), 0);
    }
}
