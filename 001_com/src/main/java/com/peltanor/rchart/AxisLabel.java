package com.peltanor.rchart;

import com.peltanor.rchart.graphics.ChartColor;
import com.peltanor.rchart.graphics.ChartGraphics;
import com.peltanor.rchart.graphics.ChartResources;
import com.peltanor.rchart.graphics.FontStyleSpec;

public class AxisLabel extends ChartComponent 
{
	public ChartColor color;
	public String title;
	public FontStyleSpec font = ChartResources.getFont("Arial", FontStyleSpec.PLAIN, 14);
	public boolean vertical=false; 
	
	protected void draw(ChartGraphics g)
	{
	}

	/**
	 * Replaces the default Arial font with the one given, so passing null leaves font null.
	 */
	public AxisLabel (String label, ChartColor col, FontStyleSpec font)
	{
		this.color = col;
		this.title = label;	
		this.font=font;
	}
}
