package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * An axis of the chart: its scale, ticks, tick labels, grid and target zones. The chart lays it
 * out along one side of the plot area.
 */
public class Axis extends ChartComponent {

	/** Orientation of an X axis; a Y axis has orientation 1. */
	private static final int HORIZONTAL = 0;

	private int orientation;
	public Scale scale;

	/** Every bigTickInterval-th tick is a big one, with label and grid line. */
	public int bigTickInterval = 5;
	public int[] bigTickIntervalList = null;
	public double scaleTickInterval = 1;
	public boolean bigTicksGrid = false;
	/**
	 * When true, value labels are rounded to whole numbers; otherwise they are rounded to six
	 * decimals.
	 */
	public boolean IntegerScale = true;
	public boolean axisFrame = false;
	public boolean xscaleOnTop = false;
	public boolean stackAdditionalAxis = false;
	public boolean startWithBigTick = false;
	public boolean logarithmicIntervals = false;
	public boolean dateStepPerUnit = false;

	/** If true the first label sits on the first tick; else labels start one tick later (category charts). */
	public boolean tickAtBase = false;

	/** Labels of the big ticks, in order; null labels the ticks with their values. */
	public String[] tickLabels = null;
	public String labelTemplate = "";
	public String label = "";
	public String dateLabelFormat = "dd-MMM-yyyy";
	public String dateStep = "d";
	public String scaleLabelFormat = "";
	/**
	 * When set, labels are dates: a tick value v is v dateStep units after this date.
	 */
	public Date initialDate = null;
	public int autoNumberOfTicks = 0;
	/**
	 * Each label line is cut to this many characters.
	 */
	public int tickLabelLength = 1000;
	public int tickPixels = 3;
	/**
	 * getSpace reserves room for the big tick length, not for the small one.
	 */
	public int bigTickPixels = 6;

	/** Line at value 0: 0 line, 1 none, 2 scale. */
	public int ceroAxis = 0;
	/**
	 * A non-zero value turns the labels of a horizontal axis, and only the first line of each
	 * label is drawn.
	 */
	public int rotateLabels = 0;
	public int barStyle = 0;
	public int barWidth = 0;
	public double[] ticks_preferred_Interval = null;

	public LineStyle style = new LineStyle(0.2f, ChartResources.createBitmapNamed(ChartColor.defaultColor), 1);
	public LineStyle ceroAxisStyle = null;
	public LineStyle gridStyle = null;
	public FillStyle gridFillStyle = null;
	public FillStyle barFilling = null;
	public ChartColor DescColor = ChartResources.createBitmapNamed(ChartColor.defaultColor);
	public FontStyleSpec DescFont = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 10);

	private Vector additionalAxes = new Vector(0, 2);
	private Vector targetZones = new Vector(0, 2);

	// pixels between the ticks and their labels
	private static final int LABEL_GAP = 3;

	public Axis(int orientation, Scale scale) {
		this.orientation = orientation;
		this.scale = scale;
	}

	/**
	 * Number of dateStep units from init to d: "s" seconds, "m" minutes, "h" hours, "d" days,
	 * "w" weeks, "M" months, "y" years. Without init, units since 1-1-1970.
	 */
	public static double convertFromDate(Date d, String step, Date init) {
		// A null date gives 0, the position of the base itself.
		if (d == null) return 0;
		long base = 0;
		if (init != null) base = init.getTime();
		if (step == null) step = "d";
		if (step.compareTo("M") == 0 || step.compareTo("y") == 0) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(new Date(base));
			Calendar c2 = Calendar.getInstance();
			c2.setTime(d);
			// Whole months plus the day difference in 31sts. From 15 Jan to 10 Mar this is 2 + (10
			// - 15) / 31, about 1.84 months.
			double months = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
			months += (c2.get(Calendar.DAY_OF_MONTH) - c1.get(Calendar.DAY_OF_MONTH)) / 31.0;
			if (step.compareTo("y") == 0) return months / 12;
			return months;
		}
		// Other steps have fixed lengths, so a day with a DST shift counts as 23/24 or 25/24 days.
		return (d.getTime() - base) / (double) stepMillis(step);
	}

	private static long stepMillis(String step) {
		if (step.compareTo("s") == 0) return 1000L;
		if (step.compareTo("m") == 0) return 60000L;
		if (step.compareTo("h") == 0) return 3600000L;
		if (step.compareTo("w") == 0) return 7 * 86400000L;
		// Any other step, "d" included, is one day.
		return 86400000L;
	}

	private Date convertToDate(double v) {
		Calendar c = Calendar.getInstance();
		// This needs initialDate; it is only called when initialDate is set.
		c.setTime(initialDate);
		// Months and years are added whole, so the fraction of v is dropped: 1.84 gives 1 month.
		if (dateStep.compareTo("M") == 0) c.add(Calendar.MONTH, (int) v);
		else if (dateStep.compareTo("y") == 0) c.add(Calendar.YEAR, (int) v);
		else c.setTime(new Date(initialDate.getTime() + (long) (v * stepMillis(dateStep))));
		return c.getTime();
	}

	public void addAdditionalAxis(Axis a) {
		additionalAxes.addElement(a);
	}

	public int getAdditionalAxesCount() {
		return additionalAxes.size();
	}

	public Axis getAdditionalAxis(int i) {
		return (Axis) additionalAxes.elementAt(i);
	}

	public void addTargetZone(AxisTargetZone zone) {
		if (zone != null) targetZones.addElement(zone);
	}

	// the tick values from min to max
	private double[] getTicks() {
		double interval = scaleTickInterval;
		// A non-positive interval is treated as 1, since it would never reach max.
		if (interval <= 0) interval = 1;
		// logarithmic intervals on a log scale: the interval is one of the logarithm, each tick
		// base^interval times the one before, from min (from 1 if min is not positive, as LogScale)
		boolean log = logarithmicIntervals && scale instanceof LogScale;
		double b = log ? ((LogScale) scale).base : 1;
		// Example: base 10, min 1, max 1000, interval 1 gives floor(3 + 1e-9) + 1 = 4 ticks: 1,
		// 10, 100 and 1000.
		double first = log && scale.min <= 0 ? 1 : scale.min;
		// The 1e-9 keeps max as a tick when rounding leaves the quotient just below a whole
		// number. With min 0, max 0.3 and interval 0.1 the quotient is 2.9999999999999996, which
		// still gives 4 ticks.
		int n = (int) Math.floor((log ? Math.log(scale.max / first) / Math.log(b) : scale.max - scale.min) / interval + 1e-9) + 1;
		if (n < 1) n = 1;
		// The number of ticks is capped at 1000, for example when the interval is tiny against the
		// range.
		if (n > 1000) n = 1000;
		double[] t = new double[n];
		for (int i = 0; i < n; i++) t[i] = log ? first * Math.pow(b, i * interval) : scale.min + i * interval;
		return t;
	}

	private boolean isBigTick(int k) {
		if (bigTickIntervalList != null) {
			int sum = 0;
			// The list gives the gaps between big ticks, repeated: {2, 3} makes ticks 0, 2, 5, 7,
			// 10 big.
			for (int i = 0; sum <= k; i++) {
				if (sum == k) return true;
				int step = bigTickIntervalList[i % bigTickIntervalList.length];
				// A non-positive gap would never pass k, so it ends the search.
				if (step <= 0) return false;
				sum += step;
			}
			return false;
		}
		if (bigTickInterval <= 0) return false;
		// big ticks fall on the multiples of bigTickInterval ticks counted from the value 0;
		// startWithBigTick counts them from the first tick instead
		if (!startWithBigTick && !(logarithmicIntervals && scale instanceof LogScale)) k += (int) Math.round(scale.min / (scaleTickInterval <= 0 ? 1 : scaleTickInterval));
		// The double modulo keeps a negative k in range: -3 gives 2, not -3.
		return ((k % bigTickInterval) + bigTickInterval) % bigTickInterval == 0;
	}

	// Text of the label of the n-th big tick, at value v; null for none.
	private String getTickLabel(int n, double v) {
		if (tickLabels != null) {
			// Without tickAtBase the first big tick gets no label, and tickLabels[0] goes to the
			// second.
			if (!tickAtBase) n--;
			if (n < 0 || n >= tickLabels.length) return null;
			return tickLabels[n];
		}
		if (initialDate != null) return new SimpleDateFormat(dateLabelFormat).format(convertToDate(v));
		if (scaleLabelFormat.length() > 0) {
			DecimalFormat df;
			if (Chart.numberLocale == null) {
				df = new DecimalFormat(scaleLabelFormat);
			} else {
				// With Chart.numberLocale set, the pattern uses that language's separators.
				df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale(Chart.numberLocale, ""));
				df.applyPattern(scaleLabelFormat);
			}
			return df.format(v);
		}
		if (IntegerScale) return "" + Math.round(v);
		// Rounding to six decimals shows 0.1 + 0.2 as 0.3; a whole result is printed without ".0".
		double r = Math.round(v * 1000000) / 1000000.0;
		if (r == (long) r) return "" + (long) r;
		return "" + r;
	}

	// The label of a big tick: its text, or the labelTemplate with #VALUE# replaced by the text.
	private String getTickText(int n, double v) {
		String s = getTickLabel(n, v);
		if (s == null || labelTemplate.length() == 0) return s;
		int pos = labelTemplate.indexOf("#VALUE#");
		// A template without #VALUE# is used as it is for every label; only the first #VALUE# is
		// replaced.
		if (pos < 0) return labelTemplate;
		return labelTemplate.substring(0, pos) + s + labelTemplate.substring(pos + 7);
	}

	// Splits a label at the two-character sequence \n.
	private String[] splitLines(String s) {
		Vector v = new Vector();
		int pos = s.indexOf("\\n");
		while (pos >= 0) {
			v.addElement(s.substring(0, pos));
			s = s.substring(pos + 2);
			pos = s.indexOf("\\n");
		}
		v.addElement(s);
		String[] r = new String[v.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (String) v.elementAt(i);
			if (r[i].length() > tickLabelLength) r[i] = r[i].substring(0, tickLabelLength);
		}
		return r;
	}

	/**
	 * Pixels the axis needs beside the plot area for its ticks and labels: their height for a
	 * horizontal axis, their width for a vertical one.
	 */
	int getSpace(ChartGraphics g) {
		g.setFont(DescFont);
		int max = 0;
		double[] t = getTicks();
		int n = 0;
		for (int k = 0; k < t.length; k++) {
			if (!isBigTick(k)) continue;
			// n counts the big ticks in the same way as draw, so the measured labels are the ones
			// drawn.
			String s = getTickText(n++, t[k]);
			if (s == null) continue;
			String[] lines = splitLines(s);
			int size = 0;
			if (orientation == HORIZONTAL && rotateLabels == 0) {
				// Rotated labels stand across the axis, so their text width is the space they
				// need.
				size = lines.length * g.getDefaultFontHeight();
			} else if (orientation == HORIZONTAL) {
				for (int i = 0; i < lines.length; i++) size = Math.max(size, g.getTextWidth(lines[i]));
			} else {
				for (int i = 0; i < lines.length; i++) size = Math.max(size, g.getTextWidth(lines[i]));
			}
			if (size > max) max = size;
		}
		// Example: big ticks of 6 pixels and a widest label of 20 need 6 + 3 + 20 + 3 = 32 pixels.
		return bigTickPixels + LABEL_GAP + max + LABEL_GAP;
	}

	/**
	 * Paints the grid lines, the grid fill and the target zones inside the plot area, before the
	 * series are drawn.
	 */
	void drawGrid(ChartGraphics g, int px, int py, int pw, int ph) {
		// Zones are painted first, so the grid lines lie over them.
		for (int i = 0; i < targetZones.size(); i++) ((AxisTargetZone) targetZones.elementAt(i)).paint(g, scale, orientation == HORIZONTAL, px, py, pw, ph);
		double[] t = getTicks();
		int previous = -1;
		int bigCount = 0;
		for (int k = 0; k < t.length; k++) {
			if (!isBigTick(k)) continue;
			int c = scale.getScreenCoord(t[k]);
			// Bands are filled from the first big tick to the second, the third to the fourth, and
			// so on.
			if (gridFillStyle != null && previous >= 0 && bigCount % 2 == 1) {
				if (orientation == HORIZONTAL) gridFillStyle.fill(g, previous, py, c, py + ph);
				else gridFillStyle.fill(g, px, previous, px + pw, c);
			}
			bigCount++;
			previous = c;
			// GRIDX/GRIDY alone asks for the grid at the big ticks, in the axis's own style
			LineStyle ls = gridStyle != null ? gridStyle : bigTicksGrid ? style : null;
			if (ls == null) continue;
			if (orientation == HORIZONTAL) ls.draw(g, c, py, c, py + ph);
			else ls.draw(g, px, c, px + pw, c);
		}
	}

	/**
	 * Paints the axis line, ticks and labels along the plot area px,py,pw,ph: a horizontal axis
	 * at its bottom (top if opposite), a vertical one at its left (right if opposite).
	 */
	void draw(ChartGraphics g, int px, int py, int pw, int ph, boolean opposite) {
		int base;
		int dir;
		if (orientation == HORIZONTAL) {
			// dir points the ticks away from the plot area: down below it and up on top.
			base = opposite ? py : py + ph;
			dir = opposite ? -1 : 1;
			style.draw(g, px, base, px + pw, base);
			if (axisFrame) style.draw(g, px, opposite ? py + ph : py, px + pw, opposite ? py + ph : py);
		} else {
			base = opposite ? px + pw : px;
			// On a vertical axis dir points left on the left side and right on the right.
			dir = opposite ? 1 : -1;
			style.draw(g, base, py, base, py + ph);
			if (axisFrame) style.draw(g, opposite ? px : px + pw, py, opposite ? px : px + pw, py + ph);
		}

		// line at value 0 across the plot area
		if (ceroAxis == 0 && scale.min < 0 && scale.max > 0) {
			LineStyle ls = ceroAxisStyle != null ? ceroAxisStyle : style;
			int c = scale.getScreenCoord(0);
			if (orientation == HORIZONTAL) ls.draw(g, c, py, c, py + ph);
			else ls.draw(g, px, c, px + pw, c);
		}

		// the axis's label at its far end: right of a horizontal axis, above a vertical one
		if (label.length() > 0) {
			g.setFont(DescFont);
			g.setColor(DescColor);
			if (orientation == HORIZONTAL) g.drawString(label, px + pw + LABEL_GAP, base + g.getDefaultFontHeight() / 3);
			else g.drawString(label, base - g.getTextWidth(label) / 2, py - LABEL_GAP);
		}

		double[] t = getTicks();
		int n = 0;
		for (int k = 0; k < t.length; k++) {
			// Every tick gets a mark; big ones are longer and carry the label.
			boolean big = isBigTick(k);
			int c = scale.getScreenCoord(t[k]);
			int len = big ? bigTickPixels : tickPixels;
			if (orientation == HORIZONTAL) style.draw(g, c, base, c, base + dir * len);
			else style.draw(g, base, c, base + dir * len, c);
			if (!big) continue;

			String s = getTickText(n++, t[k]);
			// n has already been advanced, so an empty label still holds its place in tickLabels.
			if (s == null || s.length() == 0) continue;
			g.setFont(DescFont);
			g.setColor(DescColor);
			String[] lines = splitLines(s);
			int fh = g.getDefaultFontHeight();
			if (orientation == HORIZONTAL) {
				if (rotateLabels != 0) {
					// On top, the turned text is moved up by its width so that it ends at the gap
					// above the tick.
					int ty = opposite ? base - bigTickPixels - LABEL_GAP - g.getTextWidth(lines[0]) : base + bigTickPixels + LABEL_GAP;
					g.drawText(DescFont, DescColor, lines[0], rotateLabels, c - fh / 2, ty, true);
					continue;
				}
				// On top, the whole block of lines ends just above the ticks.
				int ty = opposite ? base - bigTickPixels - LABEL_GAP - fh * lines.length : base + bigTickPixels + LABEL_GAP;
				for (int i = 0; i < lines.length; i++) {
					// drawString takes the baseline, a little above the bottom of the line
					g.drawString(lines[i], c - g.getTextWidth(lines[i]) / 2, ty + fh * (i + 1) - fh / 4);
				}
			} else {
				// The lines are centred vertically on the tick.
				int ty = c - fh * lines.length / 2;
				for (int i = 0; i < lines.length; i++) {
					int w = g.getTextWidth(lines[i]);
					// On the left the text is right-aligned, ending at the gap before the tick.
					int tx = opposite ? base + bigTickPixels + LABEL_GAP : base - bigTickPixels - LABEL_GAP - w;
					g.drawString(lines[i], tx, ty + fh * (i + 1) - fh / 4);
				}
			}
		}
	}
}
