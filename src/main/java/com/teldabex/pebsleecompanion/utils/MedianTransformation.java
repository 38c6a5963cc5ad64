/*
 * Sums COEF times each element from getStart up to, but not including, getEnd, then divides by
 * range.size(). For example, a range of size 2 over 3 and 5 gives 16 / 2 = 8.
 */
package com.teldabex.pebsleecompanion.utils;

public class MedianTransformation extends AbstractTransformation {

    private static final double COEF = 2.0;

    @Override
    public double transform(int index, double[] arr) {
        double avg = 0.0;
        Range range = getRange(arr.length, index);

        avg = COEF * arr[range.getStart()];
        if(range.size() > 1) {
            double sum = 0.0;
            for(int i = range.getStart(); i < range.getEnd(); i++) {
                sum = sum + COEF * arr[i];
            }
            avg = sum / range.size();
        }

        return avg;
    }
    
}
