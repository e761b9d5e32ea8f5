// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine.renderer;

import android.graphics.Paint;
import java.util.ArrayList;
import java.util.List;

/** How a chart looks: one series renderer per series, by index, and the chart's settings. */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
	/**
	 * These settings are stored but never read, so titles, text sizes, margins, labels, grid, zoom
	 * and pan change nothing on screen, unlike AChartEngine, which draws with them.
	 */
	private float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize, pointSize;
	private int[] margins;
	private String chartTitle, xTitle, yTitle;
	/**
	 * Unset ranges stay 0 here, while AChartEngine fits an unset axis range to the data.
	 */
	private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
	private int axesColor, labelsColor, backgroundColor;
	private boolean applyBackgroundColor, showGrid, zoomButtonsVisible, zoomXEnabled, zoomYEnabled;
	private int xLabels, yLabels;
	private Paint.Align xLabelsAlign, yLabelsAlign;
	private double[] zoomLimits, panLimits;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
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

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomXEnabled = x;
		zoomYEnabled = y;
	}

	public void setZoomLimits(double[] limits) {
		zoomLimits = limits;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}
}
