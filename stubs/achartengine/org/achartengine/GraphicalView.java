// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws each series of the dataset as a line in its series renderer's colour, inside the axis ranges. */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());
		double xMin = renderer.getXAxisMin(), xSpan = renderer.getXAxisMax() - xMin;
		double yMin = renderer.getYAxisMin(), ySpan = renderer.getYAxisMax() - yMin;
		int w = getWidth(), h = getHeight();
		canvas.save();
		canvas.clipRect(0, 0, w, h);
		paint.setStyle(Paint.Style.STROKE);
		// Extra series or renderers are skipped rather than rejected.
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(i);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			for (int k = 1; k < series.getItemCount(); k++) {
				canvas.drawLine(
						(float) ((series.getX(k - 1) - xMin) / xSpan * w),
						(float) (h - (series.getY(k - 1) - yMin) / ySpan * h),
						(float) ((series.getX(k) - xMin) / xSpan * w),
						(float) (h - (series.getY(k) - yMin) / ySpan * h), paint);
			}
		}
		canvas.restore();
	}
}
