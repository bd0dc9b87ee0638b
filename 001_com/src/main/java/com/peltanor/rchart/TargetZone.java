package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;

/**
 * A rectangle of X and Y values shaded in the plot area.
 */
public class TargetZone {

	private double xFrom, xTo, yFrom, yTo;
	private FillStyle style;

	private TargetZone(double xFrom, double xTo, double yFrom, double yTo, FillStyle style) {
		this.xFrom = xFrom;
		this.xTo = xTo;
		this.yFrom = yFrom;
		this.yTo = yTo;
		this.style = style;
	}

	/**
	 * Builds a zone from "xFrom|xTo|yFrom|yTo|fill", e.g. "0|5|10|20|LIGHTGRAY"; null if the text
	 * is not of that form.
	 */
	public static TargetZone createFromString(String s) {
		// Parts after the fifth are ignored; fewer than five give null.
		String[] parts = ChartLoader.split(s, "|");
		if (parts == null || parts.length < 5) return null;
		try {
			FillStyle fs = FillStyle.createFromString(parts[4]);
			// An unknown fill makes the whole zone null rather than unfilled.
			if (fs == null) return null;
			return new TargetZone(new Double(parts[0]).doubleValue(), new Double(parts[1]).doubleValue(),
					new Double(parts[2]).doubleValue(), new Double(parts[3]).doubleValue(), fs);
		} catch (NumberFormatException e) {
			// A bad number gives null, as for a malformed string.
			System.out.println("Error converting target zone " + s + " " + e.getMessage());
			return null;
		}
	}

	/** Shades the zone inside the plot area px,py,pw,ph; a chart without axes shows none. */
	void paint(ChartGraphics g, Axis xAxis, Axis yAxis, int px, int py, int pw, int ph) {
		if (xAxis == null || yAxis == null) return;
		int x1 = xAxis.scale.getScreenCoord(xFrom);
		int x2 = xAxis.scale.getScreenCoord(xTo);
		int y1 = yAxis.scale.getScreenCoord(yFrom);
		int y2 = yAxis.scale.getScreenCoord(yTo);
		// Either end may be the larger one, since a reversed axis or from > to swaps them. Each
		// edge is then clipped to the plot area; for example, x1 30, x2 10 and px 20 give left 20.
		int left = Math.max(px, Math.min(x1, x2));
		int top = Math.max(py, Math.min(y1, y2));
		int right = Math.min(px + pw, Math.max(x1, x2));
		int bottom = Math.min(py + ph, Math.max(y1, y2));
		// a zone wholly outside the plot area shows nothing
		if (left < right && top < bottom) style.fill(g, left, top, right, bottom);
	}
}
