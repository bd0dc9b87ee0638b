/*
 * Draws a radar chart inside the Plotter's plot area (x, y, width, height). paintSeries runs once
 * per serie with its index, and the call with index 0 also draws the background, rings, spokes and
 * spoke names through paintGrid, so later series lie over the grid. Each LineDataSerie becomes a
 * polygon whose point i sits on spoke i at the fraction (value − factorMin(i)) / (factorMax(i) −
 * factorMin(i)) of the radius, with one 6×6 hot area per point. Fewer than three spokes draws
 * nothing.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;
import com.peltanor.rchart.drawing.Polygon;

import java.text.DecimalFormat;

/**
 * Plotter of radar (spider) charts: point i of every serie lies on spoke i (a "factor"), at a
 * distance from the center given by its value between the factor's minimum and maximum.
 */
public class RadarPlotter extends Plotter {

	/** Radius as a fraction of half the smaller side of the plot area. */
	public double radiusModifier = 0.9;

	/** If true the grid is drawn as circles, else as polygons joining the spokes. */
	public boolean drawCircle = false;

	/**
	 * Fill of the area inside the outer ring, as a circle or a polygon like the grid; null leaves
	 * it unfilled.
	 */
	public FillStyle backStyle = null;

	/** Points with a value up to pointColorScale[i] take pointColors[i]. */
	public double[] pointColorScale = null;
	/**
	 * Read alongside pointColorScale up to the shorter length; thresholds are tried in order and
	 * the first one the value does not exceed wins.
	 */
	public ChartColor[] pointColors = null;

	/** Colours of the spokes' names, one per factor; factorColor for the rest. */
	public ChartColor[] factorColors = null;

	/**
	 * Line of the outermost ring; with null the outer ring falls back to gridStyle.
	 */
	public LineStyle border = new LineStyle(0.2f, ChartResources.createBitmapNamed(ChartColor.defaultColor), 1);
	/**
	 * Inner rings and spokes; null skips them, and the outer ring too when border is also null.
	 */
	public LineStyle gridStyle = new LineStyle(0.2f, ChartResources.createBitmapNamed(ChartColor.LIGHTGRAY), 1);
	public FontStyleSpec gridFont = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 10);
	public ChartColor gridFontColor = ChartResources.createBitmapNamed(ChartColor.defaultColor);
	public FontStyleSpec factorFont = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 10);
	public ChartColor factorColor = ChartResources.createBitmapNamed(ChartColor.defaultColor);

	/** Value at the rim and at the center of each spoke; without them all the series' maximum and 0. */
	public double[] factorMaxs = null;
	/**
	 * Spokes past the end of this array start at 0.
	 */
	public double[] factorMins = null;
	public String[] factorNames = null;

	/** Number of grid rings. */
	public int ticks = 5;

	/** DecimalFormat pattern of the ring values; empty shows none. */
	public String tickLabelFormat = "";

	public RadarPlotter() {
		// With no axes, everything is placed from the plot area's center.
		usesAxis = false;
	}

	/**
	 * E.g. series of 5 and 6 points with 4 names give 6 spokes.
	 */
	private int factorCount() {
		int n = 0;
		for (int i = 0; i < series.size(); i++) n = Math.max(n, ((DataSerie) series.elementAt(i)).getSize());
		if (factorNames != null) n = Math.max(n, factorNames.length);
		return n;
	}

	/**
	 * Without factorMaxs[i], every spoke shares the largest Double Y of all series, floored at 0:
	 * values 3, 8, −2 give 8, while all-negative data gives 0, which paintSeries treats as an
	 * empty range.
	 */
	private double factorMax(int i) {
		if (factorMaxs != null && factorMaxs.length > i) return factorMaxs[i];
		double max = 0;
		for (int j = 0; j < series.size(); j++) {
			DataSerie s = (DataSerie) series.elementAt(j);
			for (int k = 0; k < s.getSize(); k++) {
				Object y = s.getElementY(k);
				if (y instanceof Double && ((Double) y).doubleValue() > max) max = ((Double) y).doubleValue();
			}
		}
		return max;
	}

	private double factorMin(int i) {
		if (factorMins != null && factorMins.length > i) return factorMins[i];
		return 0;
	}

	// spoke i starts at the top and goes clockwise
	private double angle(int i, int n) {
		// With n = 4, i = 0 gives π/2 (up), i = 1 gives 0 (right) and i = 2 gives −π/2 (down); y
		// is subtracted later because screen y grows downward.
		return Math.PI / 2 - 2 * Math.PI * i / n;
	}

	private void paintGrid(ChartGraphics g, int cx, int cy, int r, int n) {
		if (backStyle != null) {
			if (drawCircle) backStyle.fillArc(g, cx - r, cy - r, 2 * r, 2 * r, 0, 360);
			else {
				int[] bx = new int[n];
				int[] by = new int[n];
				for (int i = 0; i < n; i++) {
					bx[i] = cx + (int) (r * Math.cos(angle(i, n)));
					by[i] = cy - (int) (r * Math.sin(angle(i, n)));
				}
				backStyle.fillPolygon(g, bx, by, n);
			}
		}
		// A ticks of 0 or less still draws one ring, the rim.
		int rings = ticks > 0 ? ticks : 1;
		for (int t = 1; t <= rings; t++) {
			// Integer radius; e.g. r = 90 with 5 rings gives 18, 36, 54, 72 and 90.
			int rr = r * t / rings;
			LineStyle ls = t == rings && border != null ? border : gridStyle;
			if (ls == null) continue;
			if (drawCircle) ls.drawArc(g, cx - rr, cy - rr, 2 * rr, 2 * rr, 0, 360);
			else {
				int[] gx = new int[n];
				int[] gy = new int[n];
				for (int i = 0; i < n; i++) {
					gx[i] = cx + (int) (rr * Math.cos(angle(i, n)));
					gy[i] = cy - (int) (rr * Math.sin(angle(i, n)));
				}
				ls.drawPolygon(g, gx, gy, n);
			}
			if (tickLabelFormat.length() > 0 && gridFont != null) {
				g.setFont(gridFont);
				g.setColor(gridFontColor);
				// Every ring label uses spoke 0's range.
				double v = factorMin(0) + (factorMax(0) - factorMin(0)) * t / rings;
				g.drawString(new DecimalFormat(tickLabelFormat).format(v), cx + 2, cy - rr);
			}
		}
		for (int i = 0; i < n; i++) {
			int ex = cx + (int) (r * Math.cos(angle(i, n)));
			int ey = cy - (int) (r * Math.sin(angle(i, n)));
			if (gridStyle != null) gridStyle.draw(g, cx, cy, ex, ey);
			if (factorNames != null && factorNames.length > i && factorFont != null) {
				g.setFont(factorFont);
				g.setColor(factorColors != null && factorColors.length > i ? factorColors[i] : factorColor);
				String name = factorNames[i];
				int tw = g.getTextWidth(name);
				int tx = ex + 4;
				// Names left of center end 4 px before the tip, names within 2 px of the vertical
				// are centred on it, and the rest start 4 px right; names below center drop by a
				// font height to clear the tip.
				if (ex < cx - 2) tx = ex - tw - 4;
				else if (ex <= cx + 2) tx = ex - tw / 2;
				int ty = ey - 4;
				if (ey > cy + 2) ty = ey + g.getDefaultFontHeight();
				g.drawString(name, tx, ty);
			}
		}
	}

	@Override
	protected void paintSeries(ChartGraphics g, DataSerie s, int index) {
		// Cleared on every paint, so old hot areas go even when nothing is drawn.
		s.hotAreas.removeAllElements();
		int n = factorCount();
		if (n < 3) return;
		int cx = x + width / 2;
		int cy = y + height / 2;
		// E.g. a 200×150 area with 0.9: 150 / 2 = 75, and 75 × 0.9 = 67.5 truncates to 67.
		int r = (int) (Math.min(width, height) / 2 * radiusModifier);
		if (index == 0) paintGrid(g, cx, cy, r, n);
		// Other serie types draw nothing, though as the first serie they still bring the grid.
		if (!(s instanceof LineDataSerie)) return;
		LineDataSerie ls = (LineDataSerie) s;

		int size = ls.getSize();
		int[] px = new int[size];
		int[] py = new int[size];
		for (int i = 0; i < size; i++) {
			double v = 0;
			Object o = ls.getElementY(i);
			if (o instanceof Double) v = ((Double) o).doubleValue();
			double range = factorMax(i) - factorMin(i);
			// E.g. min 0, max 10 and value 7 give 0.7; a non-Double counts as 0, values below the
			// minimum sit at the center, and values above the maximum are not clamped and pass the
			// rim.
			double f = range == 0 ? 0 : (v - factorMin(i)) / range;
			if (f < 0) f = 0;
			px[i] = cx + (int) (r * f * Math.cos(angle(i, n)));
			py[i] = cy - (int) (r * f * Math.sin(angle(i, n)));
		}
		// Fill before outline, so the outline stays on top.
		if (ls.fillStyle != null) ls.fillStyle.fillPolygon(g, px, py, size);
		if (ls.style != null) ls.style.drawPolygon(g, px, py, size);

		for (int i = 0; i < size; i++) {
			Polygon area = new Polygon();
			// Added in point order, so hot area i belongs to point i.
			area.addPoint(px[i] - 3, py[i] - 3);
			area.addPoint(px[i] - 3, py[i] + 3);
			area.addPoint(px[i] + 3, py[i] + 3);
			area.addPoint(px[i] + 3, py[i] - 3);
			ls.hotAreas.addElement(area);
			Object o = ls.getElementY(i);
			if (ls.drawPoint) {
				ChartColor c = ls.pointColor;
				if (pointColorScale != null && pointColors != null && o instanceof Double) {
					for (int k = 0; k < pointColorScale.length && k < pointColors.length; k++) {
						if (((Double) o).doubleValue() <= pointColorScale[k]) {
							c = pointColors[k];
							break;
						}
					}
				}
				if (c != null) g.setColor(c);
				g.drawLinePrimitive(px[i] - 3, py[i] - 3, 6, 6);
			}
			if (ls.valueFont != null && o instanceof Double) {
				g.setFont(ls.valueFont);
				if (ls.valueColor != null) g.setColor(ls.valueColor);
				String value = ls.formatValue((Double) o);
				String text = value;
				// dataLabels overrides labelTemplate, which overrides the formatted value; the
				// value is still handed to ChartLabel.
				if (ls.labelTemplate.length() > 0) text = ls.labelTemplate;
				if (ls.dataLabels != null && ls.dataLabels.length > i) text = ls.dataLabels[i];
				ChartLabel label = new ChartLabel(text, value, false, false);
				label.initialize(g, chart);
				label.paint(g, px[i] + 4, py[i] - 4 - label.height, -1, -1);
			}
		}
	}
}
