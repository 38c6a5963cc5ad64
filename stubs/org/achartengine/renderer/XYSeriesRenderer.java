/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    public static class FillOutsideLine {

        public enum Type {
            BOUNDS_ABOVE
        }

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
        }
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    /**
     * Ignored here. AChartEngine fills the area.
     */
    public void addFillOutsideLine(FillOutsideLine fill) {
    }
}
