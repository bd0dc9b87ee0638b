package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;

import java.util.Vector;

/**
 * Base of the plotters: holds the series and the scales they are drawn against, and paints
 * each serie through paintSeries inside the plot area (x, y, width, height).
 */
public class Plotter extends ChartComponent {

	/** Border types of bars, those of BarDataSerie */
	public static final int BORDER_NORMAL = BarDataSerie.BORDER_NORMAL;
	public static final int BORDER_LOWERED = BarDataSerie.BORDER_LOWERED;
	public static final int BORDER_RAISED = BarDataSerie.BORDER_RAISED;

	public Scale XScale;
	public Scale YScale;
	public Scale Y2Scale;

	/** Background of the plot area; null leaves the chart's background. */
	public FillStyle back = null;

	/** Depth in pixels of 3D plotters, which the chart keeps free above and right of the plot area; plotters drawn flat set it to 0. */
	public int depth = 20;

	/** False for plotters that draw without the chart's axes (pie). */
	public boolean usesAxis = true;

	/** False for plotters that cannot share the chart with others (gauge). */
	public boolean combinable = true;

	/** Number of axes the plotter needs. */
	public int needsAxis = 2;

	protected Vector series = new Vector(0, 2);

	/**
	 * Adds a serie and widens the scales to its values where they go beyond them.
	 */
	public void addSerie(DataSerie s) {
		series.addElement(s);
		Scale xs = getSerieXScale(s);
		Scale ys = getSerieYScale(s);
		// Scales only widen here, never narrow, and values that are not Doubles are skipped.
		for (int i = 0; i < s.getSize(); i++) {
			Object x = s.getElementX(i);
			Object y = s.getElementY(i);
			if (xs != null && x instanceof Double) widen(xs, ((Double) x).doubleValue());
			if (ys != null && y instanceof Double) widen(ys, ((Double) y).doubleValue());
		}
	}

	// Widens the scale to v; unless the scale keeps exact limits the new limit is rounded out
	// to a multiple of half its power of ten (e.g. 37 becomes 40, 1234 becomes 1500).
	private void widen(Scale sc, double v) {
		if (v > sc.max) sc.max = sc.exactMaxValue ? v : roundOut(v, sc.preferred_MaxMin_values, true);
		if (v < sc.min) sc.min = sc.exactMinValue ? v : roundOut(v, sc.preferred_MaxMin_values, false);
	}

	private double roundOut(double v, double[] preferred, boolean up) {
		if (preferred != null) {
			for (int i = 0; i < preferred.length; i++) {
				int k = up ? i : preferred.length - 1 - i;
				// preferred is walked upward for a new maximum and downward for a new minimum, so
				// it is read as ascending; the first value at or beyond v wins.
				if (up && preferred[k] >= v) return preferred[k];
				if (!up && preferred[k] <= v) return preferred[k];
			}
		}
		// Zero has no logarithm, so it is returned directly.
		if (v == 0) return 0;
		// For example, 37 has power 10 and step 5, so ceil(7.4) * 5 = 40; going down, -37 gives
		// floor(-7.4) * 5 = -40.
		double step = Math.pow(10, Math.floor(Math.log(Math.abs(v)) / Math.log(10))) / 2;
		if (up) return Math.ceil(v / step) * step;
		return Math.floor(v / step) * step;
	}

	/** The X scale of the serie: that of its secondary X axis if it has one. */
	protected Scale getSerieXScale(DataSerie s) {
		if (s.secondaryXAxis != null) return s.secondaryXAxis.scale;
		return XScale;
	}

	/** The Y scale of the serie: the second Y axis's, or its secondary Y axis's, if it uses one. */
	protected Scale getSerieYScale(DataSerie s) {
		// secondYAxis without a Y2Scale falls back to the secondary Y axis or the main Y scale.
		if (s.secondYAxis && Y2Scale != null) return Y2Scale;
		if (s.secondaryYAxis != null) return s.secondaryYAxis.scale;
		return YScale;
	}

	/** True if both series are drawn against the same scales. */
	protected boolean usesSameAxes(DataSerie s1, DataSerie s2) {
		return getSerieXScale(s1) == getSerieXScale(s2) && getSerieYScale(s1) == getSerieYScale(s2);
	}

	/**
	 * Paints one serie; index is its position in the plotter.
	 */
	protected void paintSeries(ChartGraphics g, DataSerie s, int index) {
	}

	/** Paints all the series, in the order they were added. */
	void plot(ChartGraphics g) {
		// Later series paint over earlier ones.
		for (int i = 0; i < series.size(); i++) paintSeries(g, (DataSerie) series.elementAt(i), i);
	}
}
