/*
 * Callback through which a picker reports the chosen hour and minute with its view.
 */
package com.teldabex.pebsleecompanion.utils;

import android.view.View;

public interface TimePickerCallback {


    public void timePicked(View view, int hour, int min);
}
