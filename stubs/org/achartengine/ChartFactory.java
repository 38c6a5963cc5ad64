/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * The format of the time labels is not used: the stand-in draws no text.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, false);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The bar type is ignored here, unlike in AChartEngine.
        return new GraphicalView(context, dataset, renderer, true);
    }
}
