package com.peltanor.rchart;

/**
* Linear mapping between chart values (min..max) and screen positions (screenMin..screenMaxMargin).
* LogScale overrides both directions for logarithmic axes.
*/
public class Scale
{
	public double min = 0;
	public double max = 0;

	/** Screen position of min, and the end of the axis on screen. */
	public int screenMin = 0;
	public int screenMax = 0;

	/** Screen position of max; equal to screenMax unless the axis keeps a margin at its end. */
	public int screenMaxMargin = 0;

	/** If true the values grow from screenMax towards screenMin (as on a vertical axis). */
	public boolean reverse = false;

	/** If false, a maximum or minimum taken from the data is rounded out to a tidy value. */
	public boolean exactMaxValue = false;
	public boolean exactMinValue = false;

	/** Values that an automatic maximum or minimum should prefer, in increasing order. */
	public double[] preferred_MaxMin_values = null;

	public Scale() {}

	/**
	* Maps a value to a screen coordinate.
	*
	* @param v  the value
	* @return   the screen coordinate
	*/
	public int getScreenCoord (double v)
		{
			// An empty range maps everything to the start of the axis.
			if (max == min) return reverse ? screenMax : screenMin;

			// The distance from min is scaled to the span screenMin..screenMaxMargin and rounded.
			// For example, with min 0, max 100, screenMin 10 and screenMaxMargin 210, v 25 gives d
			// 50: position 60, or screenMax - 50 when reversed.
			int d = (int) Math.round ((v - min) * (screenMaxMargin - screenMin) / (max - min));

			if (reverse == false) return screenMin + d;
			return screenMax - d;
		}

	/**
	* Maps a screen coordinate back to a value.
	*
	* @param screenPos  the screen coordinate
	* @return           the value
	*/
	public double getValue (int screenPos)
		{
			// A zero-length axis would divide by zero below, so every position reads as min.
			if (screenMaxMargin == screenMin) return min;

			double d = 0;
			// A reversed axis measures from screenMax, mirroring getScreenCoord.
			if (reverse == false) d = screenPos - screenMin;
			else d = screenMax - screenPos;

			// Unlike getScreenCoord this does not round, so a round trip can differ from v by up
			// to half a pixel's worth of value.
			return min + d * (max - min) / (screenMaxMargin - screenMin);
		}
}
