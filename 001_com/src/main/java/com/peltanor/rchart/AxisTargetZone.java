package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;

/**
 * A band of an axis's values shaded across the plot area, e.g. the target range of a measure.
 */
public class AxisTargetZone {

	private double from;
	private double to;
	private FillStyle style;

	private AxisTargetZone(double from, double to, FillStyle style) {
		this.from = from;
		this.to = to;
		this.style = style;
	}

	/**
	 * Builds a zone from "from|to|fill", e.g. "10|20|LIGHTGRAY"; null if the text is not of
	 * that form.
	 */
	public static AxisTargetZone createFromString(String s) {
		String[] parts = ChartLoader.split(s, "|");
		// Parts after the third are ignored.
		if (parts == null || parts.length < 3) return null;
		try {
			FillStyle fs = FillStyle.createFromString(parts[2]);
			if (fs == null) return null;
			return new AxisTargetZone(new Double(parts[0]).doubleValue(), new Double(parts[1]).doubleValue(), fs);
		} catch (NumberFormatException e) {
			System.out.println("Error converting target zone " + s + " " + e.getMessage());
			return null;
		}
	}

	/** Shades the band of the scale's values inside the plot area px,py,pw,ph. */
	void paint(ChartGraphics g, Scale scale, boolean horizontal, int px, int py, int pw, int ph) {
		int c1 = scale.getScreenCoord(from);
		int c2 = scale.getScreenCoord(to);
		// From and to may come in either order, and a Y scale's screen coordinates fall as its
		// values rise, so the band is ordered and then clamped to the plot area's span on that
		// axis.
		int low = Math.max(horizontal ? px : py, Math.min(c1, c2));
		int high = Math.min(horizontal ? px + pw : py + ph, Math.max(c1, c2));
		// a band wholly outside the plot area shows nothing
		if (low >= high) return;
		if (horizontal) style.fill(g, low, py, high, py + ph);
		else style.fill(g, px, low, px + pw, high);
	}
}
