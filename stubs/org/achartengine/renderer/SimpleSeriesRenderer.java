/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * Ignored here, so no values are drawn.
     */
    public void setDisplayChartValues(boolean display) {
    }
}
