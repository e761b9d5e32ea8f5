// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine.chart;

/** The point marker style of a series. */
public enum PointStyle {
	/**
	 * Only CIRCLE; AChartEngine also has SQUARE and others.
	 */
	CIRCLE
}
