/*
 * Part of the stand-in for the AChartEngine chart library (not served to this build): only the
 * members GraphDrawUtility calls. GraphicalView draws each series as a plain line or as bars.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws each series of the dataset in its renderer's colour over the renderer's axis ranges: as a
 * line through its points, or as bars side by side around each x value.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final boolean bars;
    private final Paint paint = new Paint();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean bars) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.bars = bars;
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    private float x(double value) {
        double range = renderer.getXAxisMax() - renderer.getXAxisMin();
        return (float) (range == 0 ? 0 : (value - renderer.getXAxisMin()) / range * getWidth());
    }

    private float y(double value) {
        double range = renderer.getYAxisMax() - renderer.getYAxisMin();
        return (float) (getHeight() - (range == 0 ? 0 : (value - renderer.getYAxisMin()) / range * getHeight()));
    }

    /**
     * No axes, labels, legend or margins are drawn here, unlike in AChartEngine.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int count = dataset.getSeriesCount();
        float slot = x(renderer.getXAxisMin() + 1) - x(renderer.getXAxisMin());
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = x(series.getX(i));
                float py = y(series.getY(i));
                if (bars) {
                    float width = slot / (2 * count);
                    float left = px - slot / 4 + s * width;
                    canvas.drawRect(left, py, left + width, y(renderer.getYAxisMin()), paint);
                } else if (i > 0) {
                    canvas.drawLine(x(series.getX(i - 1)), y(series.getY(i - 1)), px, py, paint);
                }
            }
        }
    }
}
