package com.teldabex.pebsleecompanion.utils;

/**
 * Base of the curve transformations: each one maps the value at an index to a new value computed
 * over a window of samples around that index.
 */
public abstract class AbstractTransformation {

    /**
     * Samples taken on each side of the index, so 3, 5 and 7 form the window of their middle value.
     */
    private static final int RANGE = 1;

    /**
     * Callers pass an index from 0 to arr.length-1. The window at either end holds two samples,
     * not three.
     */
    public abstract double transform(int index, double[] arr);

    /**
     * The window around index, clipped to the array: index 0 of five values gives 0 to 2.
     */
    protected Range getRange(int length, int index) {
        return new Range(Math.max(0, index - RANGE), Math.min(length, index + RANGE + 1));
    }

    public static class Range {

        private final int start;
        private final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        /**
         * Exclusive.
         */
        public int getEnd() {
            return end;
        }

        /**
         * 0 for an empty array, and at most 3 otherwise.
         */
        public int size() {
            return end - start;
        }
    }
}
