package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.FontStyleSpec;
import com.peltanor.rchart.markup.AttributeSet;
import com.peltanor.rchart.markup.MarkupParser;

import java.util.Vector;

/**
 * A text label of the chart, painted with the painter's current font and colour. The text may
 * hold several lines separated by "\n", the token #VALUE# (replaced by the default value), and
 * markup tags such as @COLOR VALUE='RED'@ or @FONT VALUE='ARIAL|BOLD|12'@. An empty text shows
 * the default value.
 */
public class ChartLabel {

	/** Size of the label; valid after initialize. */
	public int width = 0;
	public int height = 0;

	private String text;
	private boolean vertical;
	private boolean centered;

	// the parsed label: AttributeSet elements, a line break being a TAG_LF element
	private AttributeSet[] elements;

	public ChartLabel(String textOrTemplate, String defaultValue, boolean vertical, boolean centered) {
		// Null or empty text falls back to the default value; a null default becomes "".
		if (textOrTemplate == null || textOrTemplate.length() == 0) textOrTemplate = defaultValue;
		if (textOrTemplate == null) textOrTemplate = "";
		if (defaultValue == null) defaultValue = "";
		int pos = textOrTemplate.indexOf("#VALUE#");
		while (pos >= 0) {
			textOrTemplate = textOrTemplate.substring(0, pos) + defaultValue + textOrTemplate.substring(pos + 7);
			// The search resumes after the inserted value, so a default holding #VALUE# is not
			// replaced again; "Total #VALUE#" with default "12" gives "Total 12".
			pos = textOrTemplate.indexOf("#VALUE#", pos + defaultValue.length());
		}
		this.text = textOrTemplate;
		this.vertical = vertical;
		this.centered = centered;
	}

	// Applies a COLOR or FONT tag to the painter; other tags are not drawn.
	private void applyTag(ChartGraphics g, AttributeSet a) {
		String name = a.getName().toUpperCase();
		// A COLOR tag with an empty value leaves the colour as it is.
		if (name.compareTo(AttributeSet.TAG_COLOR) == 0 && a.getValue().length() > 0) {
			g.setColor(ChartLoader.convertColor(a.getValue()));
		}
		if (name.compareTo(AttributeSet.TAG_FONT) == 0) {
			FontStyleSpec f = ChartLoader.parseFont(a.getValue());
			if (f != null) g.setFont(f);
		}
	}

	private boolean isBreak(AttributeSet a) {
		return a.getType().compareTo(AttributeSet.TAG_LF) == 0 || a.getType().compareTo(AttributeSet.TAG_CR) == 0;
	}

	/**
	 * Measures the label with the painter's font (and the fonts its tags set). The painter's
	 * font and colour are restored afterwards.
	 */
	public void initialize(ChartGraphics g, Chart chart) {
		elements = new MarkupParser().parse(text);
		FontStyleSpec f = g.getFont();
		ChartColor c = g.getColor();
		width = 0;
		height = 0;
		int lineWidth = 0;
		// A line is as tall as the tallest font used on it; a font set by a tag carries over into
		// the next lines.
		int lineHeight = g.getDefaultFontHeight();
		for (int i = 0; i < elements.length; i++) {
			AttributeSet a = elements[i];
			if (a.getType().compareTo(AttributeSet.TAG_OBJECT) == 0) {
				applyTag(g, a);
				if (g.getDefaultFontHeight() > lineHeight) lineHeight = g.getDefaultFontHeight();
			} else if (a.getType().compareTo(AttributeSet.TAG_STRING) == 0) {
				lineWidth += g.getTextWidth(a.getValue());
			} else if (isBreak(a)) {
				if (lineWidth > width) width = lineWidth;
				height += lineHeight;
				lineWidth = 0;
				lineHeight = g.getDefaultFontHeight();
			}
		}
		if (lineWidth > width) width = lineWidth;
		height += lineHeight;
		if (f != null) g.setFont(f);
		if (c != null) g.setColor(c);
		// A vertical label is drawn turned by 90 degrees, so its width and height swap.
		if (vertical) {
			int t = width;
			width = height;
			height = t;
		}
	}

	/**
	 * Paints the label with its top left corner at x,y. With a size (w and h not -1) a centered
	 * label is centered in the box x,y,w,h. The painter's font and colour are restored afterwards.
	 */
	public void paint(ChartGraphics g, int x, int y, int w, int h) {
		FontStyleSpec f = g.getFont();
		ChartColor c = g.getColor();
		paintElements(g, x, y, w, h);
		// the colour and font of the markup are this label's only
		if (f != null) g.setFont(f);
		if (c != null) g.setColor(c);
	}

	private void paintElements(ChartGraphics g, int x, int y, int w, int h) {
		// Painting before initialize measures with the painter's current font.
		if (elements == null) initialize(g, null);
		// Centering needs a box: w or h of -1 turns it off.
		if (centered && w >= 0 && h >= 0) {
			if (w > width) x += (w - width) / 2;
			if (h > height) y += (h - height) / 2;
		}
		if (vertical) {
			// rotated text reads bottom to top, line after line
			int px = x;
			String line = "";
			for (int i = 0; i <= elements.length; i++) {
				if (i == elements.length || isBreak(elements[i])) {
					// Each rotated line is centered along the label's height by its own text
					// width.
					g.drawText(g.getFont(), g.getColor(), line, 90, px, y + (height - g.getTextWidth(line)) / 2, true);
					px += g.getDefaultFontHeight();
					line = "";
				} else if (elements[i].getType().compareTo(AttributeSet.TAG_OBJECT) == 0) {
					applyTag(g, elements[i]);
				} else if (elements[i].getType().compareTo(AttributeSet.TAG_STRING) == 0) {
					line += elements[i].getValue();
				}
			}
			return;
		}
		int px = x;
		int py = y;
		// drawString takes the baseline, so every line is drawn one font height below its top
		Vector line = new Vector();
		for (int i = 0; i <= elements.length; i++) {
			if (i == elements.length || isBreak(elements[i])) {
				int lw = 0;
				int lh = g.getDefaultFontHeight();
				for (int j = 0; j < line.size(); j++) {
					AttributeSet a = (AttributeSet) line.elementAt(j);
					if (a.getType().compareTo(AttributeSet.TAG_STRING) == 0) lw += g.getTextWidth(a.getValue());
				}
				px = x;
				if (centered && lw < width) px += (width - lw) / 2;
				// This pass applies the line's tags only to find its tallest font; the font and
				// colour are then restored so the drawing pass starts from the line's start state.
				FontStyleSpec lf = g.getFont();
				ChartColor lc = g.getColor();
				for (int j = 0; j < line.size(); j++) {
					AttributeSet a = (AttributeSet) line.elementAt(j);
					if (a.getType().compareTo(AttributeSet.TAG_OBJECT) == 0) {
						applyTag(g, a);
						if (g.getDefaultFontHeight() > lh) lh = g.getDefaultFontHeight();
					}
				}
				if (lf != null) g.setFont(lf);
				if (lc != null) g.setColor(lc);
				for (int j = 0; j < line.size(); j++) {
					AttributeSet a = (AttributeSet) line.elementAt(j);
					if (a.getType().compareTo(AttributeSet.TAG_OBJECT) == 0) {
						applyTag(g, a);
					} else {
						g.drawString(a.getValue(), px, py + lh);
						px += g.getTextWidth(a.getValue());
					}
				}
				py += lh;
				line.removeAllElements();
			} else {
				line.addElement(elements[i]);
			}
		}
	}
}
