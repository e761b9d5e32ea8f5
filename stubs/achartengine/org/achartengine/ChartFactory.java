// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine;

import android.content.Context;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views. */
public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		// Unlike AChartEngine, no series-count check; mismatched counts don't throw.
		return new GraphicalView(context, dataset, renderer);
	}
}
