package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;

/**
 * Adapts the ChartListener.
 * Gives void default methods for all the methods in the ChartListener, so you only have to override those methods that you are interested in.
 * 
 * @see ChartListener
 */
public class ChartAdapter implements ChartListener{
	/**
	 * Does nothing by default.
	 * @param g Graphics to paint on
	 */
	public void paintUserExit(Chart chart, ChartGraphics g) {
		
	}
	
	/**
	 * Does nothing by default.
	 * @see ChartListener
	 * @see Chart
	 */
	public void chartEvent(Chart chart,int event) {
		
	}
}
