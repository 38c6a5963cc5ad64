/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the series renderers, the axis ranges and the background colour; the other settings are
 * accepted and not used.
 */
public class XYMultipleSeriesRenderer {

    /**
     * AChartEngine's Orientation also has VERTICAL; this stub has only HORIZONTAL.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    /**
     * The four range fields start at 0. AChartEngine treats an axis range that was never set as
     * unset and fits it to the data. Here it stays 0 to 0, and GraphicalView draws every point at
     * the left or bottom edge.
     */
    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;
    private int backgroundColor;
    private boolean applyBackgroundColor;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setChartTitle(String title) {
    }

    public void setXTitle(String title) {
    }

    public void setYTitle(String title) {
    }

    public void setAxesColor(int color) {
    }

    public void setLabelsColor(int color) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void clearXTextLabels() {
    }

    public void clearYTextLabels() {
    }

    public void addXTextLabel(double x, String text) {
    }

    public void addYTextLabel(double y, String text) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setXLabelsAngle(float angle) {
    }

    public void setXRoundedLabels(boolean rounded) {
    }

    public void setShowCustomTextGridX(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setYLabelFormat(NumberFormat format, int scale) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setMarginsColor(int color) {
    }

    public void setMargins(int[] margins) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setPointSize(float size) {
    }
}
