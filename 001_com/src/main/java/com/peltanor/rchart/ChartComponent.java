package com.peltanor.rchart;

/**
 * Describes a part of a chart.
 */
public class ChartComponent {

	// Position and size of the component
	public int x;
	public int y;
	public int height;
	public int width;
	
	/**
	 * Chart this component is part of.
	 */
	protected Chart chart;

}
