/*
 * Returns the element at the index unchanged, with no window.
 */
package com.teldabex.pebsleecompanion.utils;

public class IdentityTransformation extends AbstractTransformation {
    @Override
    public double transform(int index, double[] arr) {
        return arr[index];
    }
}
