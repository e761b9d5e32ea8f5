// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart; series i is drawn with the renderer's series renderer i. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
