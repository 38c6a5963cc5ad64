/*
 * Takes the maximum over the window that getRange gives for the index and buckets it into three
 * levels. A maximum below 5 gives 0, 5 up to 40 gives 20, and 40 or more gives 40.
 */
package com.teldabex.pebsleecompanion.utils;

public class DiscreteTransformation extends AbstractTransformation {

    public static final double DEEP_SLEEP_VALUE = 5.0;
    public static final double LIGHT_SLEEP_VALUE = 40.0;

    @Override
    public double transform(int index, double[] arr) {
        double max;
        Range range = getRange(arr.length, index);

        // Seeding with the start element lets a one-element range return that element without
        // entering the loop. The loop stops before getEnd.
        max = arr[range.getStart()];

        if(range.size() > 1) {
            for(int i = range.getStart(); i < range.getEnd(); i++) {
                if(arr[i] > max) {
                    max = arr[i];
                }
            }
        }

        return fixRange(max);

    }

    private static double fixRange(double val) {
        // A NaN fails every comparison and keeps this default of 40.
        double ret = 40.0;
        if(val < DEEP_SLEEP_VALUE) {
            ret = 0.0;
        } else if(val >= DEEP_SLEEP_VALUE && val < LIGHT_SLEEP_VALUE) {
          ret = 20.0;
        } else if(val >= LIGHT_SLEEP_VALUE) {
            ret = 40.0;
        }
        return ret;
    }

}
