package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;

/**
 * Style of a line: width, colour, type (ChartGraphics.LINE_SOLID, LINE_DASHED or LINE_DOTTED)
 * and transparency.
 */
public class LineStyle {

	public ChartColor color;

	/** Opacity from 0 (invisible) to 1 (opaque). */
	public float alphaValue = 1f;

	private float width;
	private int type;

	public LineStyle(float width, ChartColor color, int type) {
		this.width = width;
		this.color = color;
		this.type = type;
	}

	/**
	 * Builds a style from "width|colour|type", e.g. "0.2|LIGHTGRAY|DASHED"; the type is LINE,
	 * DASHED or DOTTED. An empty text gives null.
	 */
	public static LineStyle createFromString(String s) {
		if (s == null || s.length() == 0) return null;
		String[] parts = ChartLoader.split(s, "|");
		if (parts == null || parts.length < 1) return null;
		float w = 0.2f;
		String c = ChartColor.defaultColor;
		int t = ChartGraphics.LINE_SOLID;
		try {
			// A width that is not a number gives null, not a default style.
			w = new Float(parts[0]).floatValue();
		} catch (Exception e) {
			System.out.println("Error converting line style " + s + " " + e.getMessage());
			return null;
		}
		// Without a colour part, the default colour is used.
		if (parts.length > 1) c = parts[1];
		if (parts.length > 2) {
			// Any other type text, LINE included, stays solid.
			if (parts[2].compareTo("DASHED") == 0) t = ChartGraphics.LINE_DASHED;
			if (parts[2].compareTo("DOTTED") == 0) t = ChartGraphics.LINE_DOTTED;
		}
		return new LineStyle(w, ChartResources.createBitmapNamed(c), t);
	}

	public float getWidth() {
		return width;
	}

	public int getType() {
		return type;
	}

	// Puts colour, width, type and transparency on the painter; widths below one pixel draw one pixel wide.
	private void apply(ChartGraphics g) {
		g.setColor(color);
		// Widths round to the nearest pixel. For example, 1.5 draws 2 wide and 0.4 draws 1 wide.
		int w = Math.round(width);
		if (w < 1) w = 1;
		g.setLineWidth(w);
		g.setLineStyle(type);
		g.setAlpha(alphaValue);
	}

	// Back to opaque so the next drawing is not affected.
	private void reset(ChartGraphics g) {
		if (alphaValue != 1f) g.setAlpha(1f);
	}

	public void draw(ChartGraphics g, int x1, int y1, int x2, int y2) {
		apply(g);
		g.drawLine(x1, y1, x2, y2);
		reset(g);
	}

	public void drawArc(ChartGraphics g, int x, int y, int w, int h, int start, int arc) {
		apply(g);
		g.drawArc(x, y, w, h, start, arc);
		reset(g);
	}

	/** Closed outline through the n points. */
	public void drawPolygon(ChartGraphics g, int[] x, int[] y, int n) {
		apply(g);
		g.drawPolygon(x, y, n);
		reset(g);
	}

	/** Open outline through the n points: the last point is not joined to the first. */
	public void drawOpenPolygon(ChartGraphics g, int[] x, int[] y, int n) {
		apply(g);
		// Fewer than two points draw nothing.
		for (int i = 1; i < n; i++) g.drawLine(x[i - 1], y[i - 1], x[i], y[i]);
		reset(g);
	}
}
