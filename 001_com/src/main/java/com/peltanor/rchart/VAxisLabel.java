package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.FontStyleSpec;

/**
 * This is the class to draw the label of the vertical axis.
 */
public class VAxisLabel extends AxisLabel {

	public VAxisLabel(String title, ChartColor color, FontStyleSpec f) {

		super(title, color, f);
	}

	/**
	 * If the label is vertical and the text can be drawn rotated by 90 degrees,
	 * that is done. Otherwise the characters are written one below the other,
	 * centered in the provided space.
	 */
	@Override
	public void draw(ChartGraphics cgraphics) {

		cgraphics.setFont(font);
		cgraphics.setColor(color);

		if (title.indexOf("@") >= 0) {
			ChartLabel label = new ChartLabel(title, "", vertical, true);
			label.initialize(cgraphics, this.chart);
			label.paint(cgraphics, this.x + this.width / 3, this.y + this.height
					/ 3, 10, 10);

		} else {
			// When drawText reports that it drew the rotated text, the empty statement ends here;
			// otherwise the characters are stacked one below the other.
			if (vertical
					&& cgraphics.drawText(font, color, title, 90, this.x
							+ (this.width - cgraphics.getDefaultFontHeight()) / 2,
							this.y
									+ (this.height - cgraphics
											.getTextWidth(title)) / 2, true));
			else {

				int charwidth = cgraphics.getTextWidth(null, "X");

				int xpos = 0;

				if (charwidth < width) {

					xpos = (width - charwidth) / 2;
				}

				int charheight = cgraphics.getFontHeight(null);
				// Each character gets 1.2 times the font height, e.g. a height of 10 gives a step
				// of 12.
				int marggin = (int) (charheight + charheight * 0.2);

				int total = marggin * title.length();

				int ypos = 0;

				if (total < height) {
					ypos = (this.height - total) / 2;
				}

				// Advance one step before the first character because drawString positions by
				// baseline.
				ypos += marggin;

				for (int i = 0; i < title.length(); i++) {
					cgraphics.drawString(title.substring(i, i + 1),
							this.x + xpos, this.y + ypos);
					ypos += marggin;
				}

			}
		}
	}
}
