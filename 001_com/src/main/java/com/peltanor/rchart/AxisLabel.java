/*
 * Holds an axis title's text, color, font and vertical flag for a chart component whose draw
 * method paints nothing.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

public class AxisLabel extends ChartComponent 
{
	public ChartColor color;
	public String title;
	/**
	 * The only constructor overwrites this default with its font argument.
	 */
	public FontStyleSpec font = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 14);
	/**
	 * The constructor leaves this false.
	 */
	public boolean vertical=false; 
	
	protected void draw(ChartGraphics g)
	{
	}

	public AxisLabel (String label, ChartColor col, FontStyleSpec font)
	{
		this.color = col;
		this.title = label;	
		this.font=font;
	}
}
