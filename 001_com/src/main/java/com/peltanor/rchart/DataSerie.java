package com.peltanor.rchart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * A set of data points of a chart. Without x values the x of point i is i.
 */
public class DataSerie {

	/** y values (Double, or null for a missing point). */
	public Vector yData = new Vector(0, 5);

	/** x values (Double); may be shorter than yData, the rest use the point index. */
	public Vector xData = new Vector(0, 5);

	/** Screen areas (drawing.Polygon) of the points as last painted, in point order. */
	public Vector hotAreas = new Vector(0, 5);

	public String name = "";

	/** DecimalFormat pattern of the values shown; empty means the plain number. */
	public String valueFormat = "#####.##";

	/** Text shown instead of the value; the value can be placed in it by ChartLabel. */
	public String labelTemplate = "";

	public String[] tips;
	public String[] htmlLinks;
	public String[] dataLabels;

	/** If true the serie is drawn against the chart's second Y axis. */
	public boolean secondYAxis = false;

	/** Additional axes this serie is drawn against, or null for the plotter's own. */
	public Axis secondaryXAxis = null;
	public Axis secondaryYAxis = null;

	public DataSerie() {
	}

	/**
	 * A null array gives an empty serie.
	 */
	public DataSerie(double[] y) {
		if (y == null) return;
		for (int i = 0; i < y.length; i++) yData.addElement(new Double(y[i]));
	}

	public DataSerie(double[] x, double[] y) {
		// The y values go in first, so getSize counts them; the x array may be longer or shorter
		// than y.
		this(y);
		setDatax(x);
	}

	public int getSize() {
		return yData.size();
	}

	/**
	 * Past the end of xData the index is the x. For example, with 2 x values, point 4 has x 4.0.
	 */
	public Object getElementX(int i) {
		if (i < xData.size()) return xData.elementAt(i);
		return new Double(i);
	}

	/**
	 * Out of range gives null, which the plotters treat as a missing point.
	 */
	public Object getElementY(int i) {
		if (i < yData.size()) return yData.elementAt(i);
		return null;
	}

	/**
	 * A null array clears the x values, so every point falls back to its index.
	 */
	public void setDatax(double[] x) {
		xData.removeAllElements();
		if (x == null) return;
		for (int i = 0; i < x.length; i++) xData.addElement(new Double(x[i]));
	}

	public void addData(Object x, Object y) {
		// Points added before without x keep their index as x.
		while (xData.size() < yData.size()) xData.addElement(new Double(xData.size()));
		xData.addElement(x);
		yData.addElement(y);
	}

	public String formatValue(Double v) {
		if (v == null) return "";
		if (valueFormat == null || valueFormat.length() == 0) return v.toString();
		DecimalFormat df;
		if (Chart.numberLocale == null) {
			df = new DecimalFormat(valueFormat);
		} else {
			// numberLocale is taken as a language code, and its decimal and grouping separators
			// are used with the pattern.
			df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale(Chart.numberLocale, ""));
			df.applyPattern(valueFormat);
		}
		return df.format(v.doubleValue());
	}
}
