package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.util.Vector;

/**
 * The legend of the chart: one symbol (FillStyle, LineStyle or ChartImage) and name per item,
 * listed one under the other, or side by side when verticalLayout is false.
 */
public class Legend extends ChartComponent {

	public FillStyle background = null;
	public LineStyle border = null;
	public ChartColor color = ChartResources.createBitmapNamed(ChartColor.defaultColor);
	public FontStyleSpec font = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 10);
	public boolean verticalLayout = true;

	/** Heading written above the items; empty for none. */
	public String legendLabel = "";

	/**
	 * names and symbols are only added together by addItem, so index i matches in both.
	 */
	private Vector names = new Vector(0, 5);
	private Vector symbols = new Vector(0, 5);

	// pixels around and between the items, and the side of a symbol
	private static final int MARGIN = 5;
	private static final int SYMBOL = 10;

	public Legend() {
	}

	public void addItem(String name, Object symbol) {
		names.addElement(name);
		symbols.addElement(symbol);
	}

	private int itemWidth(ChartGraphics g, int i) {
		int w = SYMBOL;
		Object s = symbols.elementAt(i);
		if (s instanceof ChartImage) w = ((ChartImage) s).getWidth();
		return w + MARGIN + g.getTextWidth((String) names.elementAt(i));
	}

	/**
	 * The item is at least one font height tall; a taller image raises it.
	 */
	private int itemHeight(ChartGraphics g, int i) {
		int h = g.getDefaultFontHeight();
		Object s = symbols.elementAt(i);
		if (s instanceof ChartImage && ((ChartImage) s).getHeight() > h) h = ((ChartImage) s).getHeight();
		return h;
	}

	/** Width the legend needs with the painter's current state. */
	int getPreferredWidth(ChartGraphics g) {
		// Text widths depend on the font, so the font is set before measuring.
		g.setFont(font);
		int w = 0;
		if (legendLabel.length() > 0) w = g.getTextWidth(legendLabel);
		int sum = 0;
		for (int i = 0; i < names.size(); i++) {
			if (verticalLayout) {
				if (itemWidth(g, i) > w) w = itemWidth(g, i);
			} else {
				// Side by side, each item takes its width plus a gap. Items of 40 and 60 give 110,
				// and 120 with the outer margins.
				sum += itemWidth(g, i) + MARGIN;
			}
		}
		if (sum > w) w = sum;
		return w + 2 * MARGIN;
	}

	/** Height the legend needs with the painter's current state. */
	int getPreferredHeight(ChartGraphics g) {
		g.setFont(font);
		int h = 0;
		if (legendLabel.length() > 0) h = g.getDefaultFontHeight() + MARGIN;
		int max = 0;
		for (int i = 0; i < names.size(); i++) {
			// One under the other, the heights add up, each with a gap below.
			if (verticalLayout) h += itemHeight(g, i) + MARGIN;
			else if (itemHeight(g, i) > max) max = itemHeight(g, i);
		}
		if (!verticalLayout) h += max + MARGIN;
		return h + MARGIN;
	}

	/** Paints the legend in its x, y, width and height. */
	void draw(ChartGraphics g) {
		if (background != null) background.fill(g, x, y, x + width, y + height);
		if (border != null) border.drawPolygon(g, new int[] { x, x + width, x + width, x }, new int[] { y, y, y + height, y + height }, 4);

		g.setFont(font);
		int px = x + MARGIN;
		int py = y + MARGIN;
		if (legendLabel.length() > 0) {
			g.setColor(color);
			g.drawString(legendLabel, px, py + g.getDefaultFontHeight());
			py += g.getDefaultFontHeight() + MARGIN;
		}
		for (int i = 0; i < names.size(); i++) {
			Object s = symbols.elementAt(i);
			int h = itemHeight(g, i);
			int sw = SYMBOL;
			// Fill symbols are centred vertically in the item, while images are drawn from its
			// top.
			int sy = py + (h - SYMBOL) / 2;
			// Any other symbol type leaves an empty symbol-wide gap before the name.
			if (s instanceof FillStyle) {
				((FillStyle) s).fill(g, px, sy, px + SYMBOL, sy + SYMBOL);
			} else if (s instanceof LineStyle) {
				((LineStyle) s).draw(g, px, py + h / 2, px + SYMBOL, py + h / 2);
			} else if (s instanceof ChartImage) {
				g.drawImage((ChartImage) s, px, py);
				sw = ((ChartImage) s).getWidth();
			}
			// Font and colour are set again for each name because painting the symbol changes
			// them.
			g.setFont(font);
			g.setColor(color);
			// drawString takes the baseline: one font height below the top, less the descent
			g.drawString((String) names.elementAt(i), px + sw + MARGIN, py + h - (h - g.getDefaultFontHeight()) / 2 - g.getDefaultFontHeight() / 4);
			if (verticalLayout) py += h + MARGIN;
			else px += itemWidth(g, i) + MARGIN;
		}
	}
}
