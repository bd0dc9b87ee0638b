/*
 * Paints a chart title inside its component bounds. Text containing "@" is handed to a ChartLabel;
 * other text is split into at most three lines, each drawn horizontally centered with the title's
 * font and color.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

/**
 * Chart Component to paint a title. The text is centered in the provided
 * dimension. Up to three lines can be separated by "\n".
 */
public class Title extends ChartComponent {

	public String text;
	public FontStyleSpec font = ChartResources.createTextFont("Arial",
			FontStyleSpec.PLAIN, 14);
	public ChartColor color = ChartResources.createBitmapNamed(ChartColor.DEFAULT_COLOR);

	public Title(String text) {
		super();

		this.text = text;
	}

	public void draw(ChartGraphics graphics) {

		graphics.setColor(color);
		graphics.setFont(font);

		if (text.indexOf("@") >= 0) {
			ChartLabel label = new ChartLabel(text, "", false, true);
			label.initialize(graphics, this.chart);
			label.paint(graphics, this.x, this.y, this.width, this.height);
		} else {
			String[] texts = new String[3];
			texts[0] = text;
			// The separator is the two-character sequence backslash followed by n, not a newline,
			// which is why the +2 skips past it; text after a third separator stays in the third
			// line.
			if (texts[0].indexOf("\\n") > -1){
				texts[1] = texts[0].substring(texts[0].indexOf("\\n")+2,texts[0].length());
				texts[0] = texts[0].substring(0,texts[0].indexOf("\\n"));
				if (texts[1].indexOf("\\n") > -1){
					texts[2] = texts[1].substring(texts[1].indexOf("\\n")+2,texts[1].length());
					texts[1] = texts[1].substring(0,texts[1].indexOf("\\n"));
				}
			}
			
			for	(int i=0;i<3;i++){
				if (texts[i] != null){
					int xpos = (this.width - graphics.getTextWidth(null, texts[i])) / 2;
					if (xpos < 0) xpos = 0;
					
					// The vertical offset centres a single font height, and each line then moves
					// down one more font height: height 40 and font height 10 give ypos 15, so the
					// lines sit at y+25, y+35 and y+45.
					int ypos = (this.height - graphics.getDefaultFontHeight()) / 2;
					if (ypos < 0) ypos = 0;
	
					graphics.drawString(texts[i], xpos + x, ypos + y + graphics.getDefaultFontHeight() * (i + 1));
				}
			}
			
			
		}

	}

}
