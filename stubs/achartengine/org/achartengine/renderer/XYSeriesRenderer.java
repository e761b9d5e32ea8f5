// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one series looks. */
public class XYSeriesRenderer {
	private int color;
	/**
	 * Point fill, point style and value labels are stored but never drawn, unlike AChartEngine.
	 */
	private boolean fillPoints;
	private PointStyle pointStyle;
	private boolean displayChartValues;
	private float lineWidth = 1;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setDisplayChartValues(boolean displayChartValues) {
		this.displayChartValues = displayChartValues;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}
