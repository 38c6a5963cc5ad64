/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine.chart;

public class BarChart {

    /**
     * Only DEFAULT here. AChartEngine also has STACKED.
     */
    public enum Type {
        DEFAULT
    }
}
