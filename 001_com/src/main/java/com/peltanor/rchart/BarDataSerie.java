package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.util.Vector;

/**
A <B>BarDataSerie</B> represents a set of data to be drawn as bars on a chart.
*/ 
public class BarDataSerie extends DataSerie
{
	///BORDER_NORMAL represent a normal border of a bar
	public final static int BORDER_NORMAL 	= 0;
	///BORDER_LOWERED represents a border with a 3D style of lowered using border and border2
	public final static int BORDER_LOWERED 	= 1;
	///BORDER_RAISED represents a border with a 3D style of raised using border and border2
	public final static int BORDER_RAISED 	= 2;
	///BORDER_NO represents that the border is not displayed
	public final static int BORDER_NO 	 	= 3;

	/**FillStyle used for the bars. */
	public FillStyle style;
	
	/**
	Style to use for bars with negative values. If not set, it takes the same as main style.
	*/
	public FillStyle negativeStyle=null;

	/**
	LineStyle used for the borders of the bars. If null, a default border is used. */
	public LineStyle border;
	
	/**
	LineStyle used for the second line of the borders if the borderType is BORDER_LOWERED or BORDER_RAISED
	*/
	public LineStyle border2=null;

	/**
	LineStyle used for the borders of the bars with negative values. If not defined, the normal border is used */
	public LineStyle negativeborder=null;
	
	/**
	LineStyle used for the second line of the borders if the borderType is BORDER_LOWERED or BORDER_RAISED of the bars with negative values. If not defined, 
	the normal second line is used */
	public LineStyle negativeborder2=null;
	
	/**The color used for the labels of the values of the data points. The default is black*/
	public ChartColor valueColor = ChartResources.createBitmapNamed(ChartColor.BLACK);
	
	/**The font used for the labels of the values of the data points. The default is null (labels are not shown) */
	public FontStyleSpec valueFont = null;
	
	/** The style of border that the bars will have. Can be anyone of the BORDER_* types */
	public int borderType = BORDER_NORMAL;
	
	/** Styles to use for each bar. If this array is null, the style used is style*/
	public FillStyle[] barStyles;
	
	/**
	 * Base values stored as Double, where element i is the start of bar i; bars beyond the list
	 * use the plotter's barsBase.
	 */
	Vector barBases= new Vector(0,5);
	
	public BarDataSerie(FillStyle style)
	{
		this.style = style;
	}

	/** Adds the base values from which each of the bars start. */
	public void addBarsBase(double[] bases)
		{
			// A null array is ignored and leaves earlier bases in place.
			if (bases==null) return;
			// Appends rather than replaces, so a second call adds bases for later bars instead of
			// overwriting the first ones.
			for (int i=0;i<bases.length;++i) barBases.addElement(new Double(bases[i]));
		}

	/**
	 * x and y go to DataSerie; style must be non-null because the plotter fills every bar with it
	 * unless barStyles covers that index.
	 */
	public BarDataSerie(double [] x, double [] y, FillStyle style)
	{
		super (x, y);	
		this.style = style;
	}

	/**
	 * Single-array form; how x is derived from values is left to DataSerie.
	 */
	public BarDataSerie(double [] values, FillStyle style)
	{
		super (values);	
		this.style =style;
	}
}
