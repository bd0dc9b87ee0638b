/*
 * Paints a horizontal axis title inside the label's box, either through a ChartLabel or as plain
 * text centred both ways.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.FontStyleSpec;

public class HAxisLabel extends AxisLabel{
	
	// Horizontal label
	
	
	public  HAxisLabel(String titleParam, ChartColor c, FontStyleSpec f) {                    
		super(titleParam,c,f);
	}
	
	@Override
	protected void draw(ChartGraphics g) {
		g.setColor(color);
		g.setFont(font);
		
		
		// A title containing "@" is handed to a ChartLabel, which is initialised against the chart
		// and then painted over the whole box.
		if (title.indexOf("@")>=0) {
			ChartLabel lb = new ChartLabel(title,"",this.vertical,true);
			
			lb.initialize(g,this.chart);
			lb.paint(g,this.x,this.y,this.width,this.height);
		}else {
		
		
		    
		    int labelWidth = g.getTextWidth(title);
		    int lx =0; 
		    // A title wider than the box starts at its left edge. Otherwise it is centred, so
		    // width 100 with text 40 gives lx 30.
		    if (labelWidth<width) {
		    	lx = (width - labelWidth )/2;
		    }
		    
		    int h = g.getDefaultFontHeight();   
		    int ly =0;
		    if (h<this.height) {
		    	ly = (this.height-h)/2;
		    }
		    
		    // The text is drawn h lower than ly, so with height 30 and h 10, ly is 10 and the text
		    // is drawn at y+20.
		    g.drawString(title,this.x+lx,this.y +ly+h);
		}
	}
}
