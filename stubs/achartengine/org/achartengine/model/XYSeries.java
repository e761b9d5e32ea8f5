// Stand-in for the chart library (org.achartengine): only what the app calls, drawing plain lines.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points, in the order they were added. */
public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] {x, y});
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}
}
