package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;

/**
 * Style of a filled area: a colour and its transparency.
 */
public class FillStyle {

	public ChartColor color;

	/** Opacity from 0 (invisible) to 1 (opaque). */
	public float alphaValue = 1f;

	public FillStyle(ChartColor c) {
		this.color = c;
	}

	public FillStyle(ChartColor c, float alpha) {
		this.color = c;
		this.alphaValue = alpha;
	}

	/**
	 * Builds a style from a colour name or number, e.g. "WHITE" or "0xB0B0F0". An empty text
	 * gives null.
	 */
	public static FillStyle createFromString(String s) {
		if (s == null || s.length() == 0) return null;
		return new FillStyle(ChartResources.createBitmapNamed(s));
	}

	private void apply(ChartGraphics g) {
		g.setColor(color);
		g.setAlpha(alphaValue);
	}

	/**
	 * Only the transparency is restored; the colour stays on the painter.
	 */
	private void reset(ChartGraphics g) {
		if (alphaValue != 1f) g.setAlpha(1f);
	}

	/** Fills the rectangle between two opposite corners, given in any order. */
	public void fill(ChartGraphics g, int x1, int y1, int x2, int y2) {
		apply(g);
		// The corners are normalised, so (10, 20) to (4, 8) becomes a 6 by 12 area at (4, 8).
		g.drawLinePrimitive(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		reset(g);
	}

	public void fillPolygon(ChartGraphics g, int[] x, int[] y, int n) {
		apply(g);
		g.drawPolyline(x, y, n);
		reset(g);
	}

	public void fillArc(ChartGraphics g, int x, int y, int w, int h, int start, int arc) {
		apply(g);
		g.drawFilledArc(x, y, w, h, start, arc);
		reset(g);
	}
}
