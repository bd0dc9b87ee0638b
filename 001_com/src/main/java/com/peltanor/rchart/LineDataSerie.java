package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.FontStyleSpec;

/**
 * A serie drawn as a line through its points.
 */
public class LineDataSerie extends DataSerie {

	/** Style of the line; null draws no line. */
	public LineStyle style;

	/** Style of the vertical lines from each point down to the axis; null draws none. */
	public LineStyle vstyle = null;

	/** Fill of the area between the line and the axis; null fills nothing. */
	public FillStyle fillStyle = null;

	/** Font and colour of the values shown at the points; a null font shows no values. */
	public FontStyleSpec valueFont = null;
	/**
	 * null keeps the painter's current colour.
	 */
	public ChartColor valueColor;

	/** Point markers: a square in pointColor, or icon if set. */
	public boolean drawPoint = false;
	/**
	 * null uses the line's colour when there is a line.
	 */
	public ChartColor pointColor;
	public ChartImage icon = null;

	/** 0 line, 1 curve, 2 B-splines, 3 least squares, 4 steps. */
	public int lineType = 0;

	public LineDataSerie(LineStyle style) {
		super();
		this.style = style;
	}

	public LineDataSerie(double[] x, double[] y, LineStyle style) {
		super(x, y);
		this.style = style;
	}

	public LineDataSerie(double[] y, LineStyle style) {
		super(y);
		this.style = style;
	}

	/** Null elements are missing points: the line leaves a gap there. */
	public LineDataSerie(Double[] y, LineStyle style) {
		super();
		this.style = style;
		if (y == null) return;
		// Elements are added as they are, so nulls stay as missing points and the size is
		// y.length.
		for (int i = 0; i < y.length; i++) yData.addElement(y[i]);
	}
}
