/*
 * Draws sleep charts with achartengine into a LinearLayout: a bar chart of total and deep sleep
 * per date from StatsData, and a time line chart of one SyncData night. Each draw method builds a
 * renderer with one series renderer per color and a dataset with its series in the same order. It
 * then replaces the container's children with the resulting view. The line-chart path also counts
 * samples into deep, light and awake bands and writes the durations to optional TextViews. All
 * members are static, and nothing is kept between calls.
 */
package com.teldabex.pebsleecompanion.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.R;
import com.teldabex.pebsleecompanion.activities.material.history.StatsData;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphDrawUtility {

    private static final String TAG = "GRAPH";
    private static final double DELTA = 8;
    /**
     * These duplicate the thresholds in DiscreteTransformation by value only, so changing one set
     * leaves the other unchanged.
     */
    public static final double DEEP_SLEEP_VALUE = 5.0;
    public static final double LIGHT_SLEEP_VALUE = 40.0;
    public static final int LIGHT_TO_AWAKE_EDGE_VALUE = 45;
    public static final int DEEP_TO_LIGHT_SLEEP_EDGE_VALUE = 30;
    /**
     * buildDateDataset adds points and counts minutes only when graphType equals RAW_DATA_TYPE;
     * any other code reaches the default branch.
     */
    public static final int RAW_DATA_TYPE = 0;
    public static final int CURVED_TYPE = 1;
    public static final int SEGMENTED_TYPE = 2;
    /**
     * Above 21 dates, drawStatsData adds no x text labels, and setXLabels(0) hides the numeric
     * ones, so the x axis shows no labels.
     */
    public static final int MAX_LABELS_COUNT_TO_SHOW_XAXIS = 21;

    /**
     * Draws total and deep sleep as a two-series bar chart and replaces whatever the container
     * held. fillStatsValues must add the total values first and the deep values second, to match
     * titles and colors. It must also add at least one date array, since dates.get(0) is read
     * unchecked.
     */
    public static void drawStatsData(StatsData data, Context context, LinearLayout container) {
        Resources resources = context.getResources();

        String[] titles = new String[]{
                resources.getString(R.string.graph_stat_title_total),
                resources.getString(R.string.graph_stat_title_deep)
        };

        List<double[]> values = new ArrayList<double[]>();
        List<Date[]> dates = new ArrayList<Date[]>();

        data.fillStatsValues(values, dates);

        // Only the first date array is used. Its length n sets the x range to 0 to n + 1, so 10
        // dates give 0 to 11 with labels at 1 to 10, leaving one empty unit at each side.
        Date[] dts = dates.get(0);

        int[] colors = new int[]{resources.getColor(R.color.pebslee_graph_stat_total_color),
                resources.getColor(R.color.pebslee_graph_stat_deep_color)
        };
        XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

        // Y axis spans 12 hours, in minutes
        setChartSettings(renderer, "", "", "",
                0, dts.length + 1, 0, 12 * 60,
                resources.getColor(R.color.pebslee_primary_text), resources.getColor(R.color.pebslee_primary_text));

        // Clears any text labels already on the renderer, so only the date and hour labels added
        // below are drawn.
        renderer.clearXTextLabels();
        renderer.clearYTextLabels();
        if (dts.length <= MAX_LABELS_COUNT_TO_SHOW_XAXIS) {
            // Formats day then month with zero padding, so 5 March shows as 05-03.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM");
            for (int i = 0; i < dts.length; i++) {
                renderer.addXTextLabel(i + 1, sdf.format(dts[i]));
            }
        }

        renderer.setYLabels(6);
        // Puts six labels at 120, 240 up to 720 minutes, the top of the 12-hour range; for
        // example, i = 2 gives 360, labeled 6h.
        for (int i = 0; i < 6; i++) {
            renderer.addYTextLabel((i + 1) * 2 * 60, (i + 1) * 2 + "h");
        }

        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setXLabelsAngle(270f);
        renderer.setShowCustomTextGridX(false);
        renderer.setXLabels(0);

        renderer.setShowLegend(false);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        // Every numeric y label on scale 0 formats to empty text, so the axis shows only the hour
        // text labels.
        renderer.setYLabelFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                return new StringBuffer("");
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                return new StringBuffer("");
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return null;
            }
        }, 0);
        renderer.setZoomEnabled(false);

        renderer.setMarginsColor(resources.getColor(R.color.pebslee_card_background));

        renderer.setPanEnabled(false);
        renderer.setFitLegend(false);
        renderer.setClickEnabled(false);

        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(resources.getColor(R.color.pebslee_card_background));

        renderer.setBarSpacing(0.5);

        // Hides the value text on the bars for both series renderers that buildBarRenderer
        // created.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(false);        }

        // buildBarDataset reads values by title index, so values needs at least two arrays here.
        XYMultipleSeriesDataset dataSet = buildBarDataset(titles, values);
        GraphicalView graphView = ChartFactory.getBarChartView(context, dataSet, renderer, BarChart.Type.DEFAULT);
        // Removing the old views first means repeated calls show one chart rather than a growing
        // stack.
        container.removeAllViews();
        container.addView(graphView);
        container.invalidate();

    }

    /**
     * Makes one series per title from the values array at the same index. The title count drives
     * the loop, so extra arrays are skipped and a missing one throws.
     */
    private static XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            double[] v = values.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(v[k]);
            }
            // The bar chart takes an XY dataset, so each category series is converted before it is
            // added.
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * Passes null for all four TextViews, so the title goes into the chart's series title and no
     * duration labels are set.
     */
    public static void drawSleepData(SyncData data, int graphType, Context context, LinearLayout container) {
        drawSleepData(data, graphType, context, container, null, null, null, null);
    }

    /**
     * Plots one night's values over time with the area above the line filled, and can write the
     * title and the total, deep and light durations to the given TextViews. Null data does
     * nothing. Fewer than two dated points return after the title label is set but before the
     * container is touched.
     */
    public static void drawSleepData(SyncData data, int graphType, Context context, LinearLayout container, TextView totalLabel, TextView deepLabel, TextView lightLabel, TextView titleLabel) {
        if (data != null) {
            Resources resources = context.getResources();
            String titleString = String.format(resources.getString(R.string.graph_main_title_with_format), data.getStartDate(), data.getEndDate());
            String[] titles = new String[]{""};
            // With a label view, the title goes there and the series title stays empty; otherwise
            // the chart series carries the title.
            if(titleLabel != null) {
                titleLabel.setText(titleString);
            } else {
                titles = new String[]{titleString};
            }
            Log.d("HISTORY", titleString);

            List<Date[]> dates = new ArrayList<Date[]>();
            List<double[]> values = new ArrayList<double[]>();

            Date[] dateValues = data.getDateSeriesOrdered();
            // The x range runs from the first date to the last, so at least two points are needed
            // to give it a span.
            if (dateValues == null || dateValues.length <= 1) {
                return;
            }

            // dates and values are parallel lists with one entry each, which buildDateDataset
            // reads at index 0 for the single title.
            dates.add(dateValues);
            values.add(data.getValuesOrdered());

            int[] colors = new int[]{resources.getColor(R.color.pebslee_graph_line_color)};

            // One color and one style give exactly one series renderer, matching the one series
            // the dataset builds.
            PointStyle[] styles = new PointStyle[]{PointStyle.POINT};
            XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);

            //chartzoom
            renderer.setZoomEnabled(false);

            renderer.setMarginsColor(resources.getColor(R.color.pebslee_card_background));

            renderer.setPanEnabled(false);
            renderer.setFitLegend(false);
            renderer.setClickEnabled(false);

            renderer.setApplyBackgroundColor(true);
            renderer.setBackgroundColor(resources.getColor(R.color.pebslee_card_background));


            setChartSettings(renderer, "   ", resources.getString(R.string.graph_xtitle), resources.getString(R.string.graph_ytitle), dateValues[0].getTime(),
                    dateValues[dateValues.length - 1].getTime(), 0, data.getMaxValue() * 1.2, resources.getColor(R.color.pebslee_primary_text), resources.getColor(R.color.pebslee_primary_text));

            // These run after setChartSettings and replace the bounds of 0 to 1.2 times
            // getMaxValue that it set, so the y scale is always 0 to 60.
            renderer.setYAxisMin(0);
            renderer.setYAxisMax(60);

            renderer.setXRoundedLabels(false);
            renderer.setXLabelsColor(resources.getColor(R.color.pebslee_primary_text));
            renderer.setYLabelsColor(0, resources.getColor(R.color.pebslee_primary_text));
            XYSeriesRenderer xyRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            xyRenderer.setDisplayBoundingPoints(false);//important

            // BOUNDS_ABOVE fills the region above the line, using the fill color rather than the
            // line color.
            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE);
            fill.setColor(resources.getColor(R.color.pebslee_graph_fill_color));
            xyRenderer.addFillOutsideLine(fill);

            // buildDateDataset fills the duration labels while it builds the series. The time axis
            // labels use the HH:mm pattern.
            GraphicalView graphView = ChartFactory.getTimeChartView(context, buildDateDataset(titles, dates, values, graphType, totalLabel, deepLabel, lightLabel), renderer, "HH:mm");

            container.removeAllViews();
            container.addView(graphView);
            container.invalidate();
        }
    }

    /**
     * Builds one TimeSeries per title from the matching dates and values. For RAW_DATA_TYPE it
     * counts points per band: below 5 is deep, 5 up to 40 is light, and 40 or more is awake.
     * Counts from all series add together, and getSleepTime receives each counted point as one
     * minute.
     */
    private static XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
                                                            List<double[]> yValues, int graphType, TextView totalLabel, TextView deepLabel, TextView lightLabel) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        int minAwake = 0;
        int minDeep = 0;
        int minLight = 0;

        int length = titles.length;
        for (int i = 0; i < length; i++) {
            TimeSeries series = new TimeSeries(titles[i]);
            Date[] xV = xValues.get(i);
            double[] yV = yValues.get(i);

            // The dates set the loop length, so each values array must be at least as long as its
            // dates array.
            int seriesLength = xV.length;

            switch (graphType) {

                case GraphDrawUtility.RAW_DATA_TYPE:
                    for (int k = 0; k < seriesLength; k++) {
                        // For example, values 3, 12 and 50 add one deep, one light and one awake
                        // minute. A NaN matches no branch, so it is plotted but not counted.
                        if (yV[k] < GraphDrawUtility.DEEP_SLEEP_VALUE) {
                            minDeep++;
                        } else if (yV[k] >= GraphDrawUtility.DEEP_SLEEP_VALUE && yV[k] < GraphDrawUtility.LIGHT_SLEEP_VALUE) {
                            minLight++;
                        } else if (yV[k] >= GraphDrawUtility.LIGHT_SLEEP_VALUE) {
                            minAwake++;
                        }
                        series.add(xV[k], yV[k]);
                    }
                    break;
                default:
                    break;
            }

            // A series is added for every title even when graphType left it empty, so series
            // indexes match the renderers.
            dataset.addSeries(series);
        }

        if (totalLabel != null) {
            // The total counts deep plus light only; awake points are left out.
            totalLabel.setText(getSleepTime(minDeep + minLight));
        }
        if (deepLabel != null) {
            deepLabel.setText(getSleepTime(minDeep));
        }
        if (lightLabel != null) {
            lightLabel.setText(getSleepTime(minLight));
        }

        return dataset;
    }

    /**
     * Splits minutes into hours and remainder and drops zero parts: 125 gives "2h 5m", 120 gives
     * "2h " with a trailing space, 45 gives "45m", and 0 gives an empty string.
     */
    public static String getSleepTime(int totalMin) {
        int hours = totalMin / 60;
        int minutes = totalMin % 60;

        String ret = "";

        if (hours != 0) {
            ret += String.valueOf(hours) + "h ";
        }

        if (minutes != 0) {
            ret += String.valueOf(minutes) + "m";
        }

        return ret;
    }


    /**
     * Sets a few of the series renderer settings.
     *
     * @param renderer the renderer to set the properties to
     * @param title    the chart title
     * @param xTitle   the title for the X axis
     * @param yTitle   the title for the Y axis
     * @param xMin     the minimum value on the X axis
     * @param xMax     the maximum value on the X axis
     * @param yMin     the minimum value on the Y axis
     * @param yMax     the maximum value on the Y axis
     * @param axesColor the axes color
     * @param labelsColor the labels color
     */
    private static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                         String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
                                         int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * Builds an XY multiple series renderer.
     *
     * @param colors the series rendering colors
     * @param styles the series point styles
     * @return the XY multiple series renderers
     */
    private static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles);
        return renderer;
    }

    /**
     * Sets a few of the series renderer settings.
     *
     * @param renderer the renderer to set the properties to
     * @param colors   the series rendering colors
     * @param styles   the series point styles
     */
    private static void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setAxisTitleTextSize(36);
        renderer.setChartTitleTextSize(42);
        renderer.setLabelsTextSize(28);
        renderer.setLegendTextSize(28);
        renderer.setPointSize(5f);
        int margin = 20;
        // achartengine reads margins as top, left, bottom, right, so this gives 20, 30, 15 and 20.
        renderer.setMargins(new int[]{20, margin + 10, 15, margin});
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            // styles is indexed by the colors loop, so it must be at least as long as colors.
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Sets the same text sizes as setRenderer but no point styles, point size or margins. It adds
     * one series renderer per color, in the order the bar series are added.
     */
    private static XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        renderer.setAxisTitleTextSize(36);
        renderer.setChartTitleTextSize(42);
        renderer.setLabelsTextSize(28);
        renderer.setLegendTextSize(28);

        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            renderer.addSeriesRenderer(r);

        }
        return renderer;
    }
}
