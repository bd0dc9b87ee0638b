package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.Polygon;

/**
 * Plotter of line charts: each LineDataSerie is drawn as a line through its points, with
 * optional fill down to the axis, point markers, value labels and max/min values.
 */
public class LinePlotter extends Plotter {

	/** If true, values outside the Y scale are drawn at its limits. */
	public boolean fixedLimits = false;

	/** Side in pixels of the square point markers. */
	public int pointSize = 6;

	/** Drawing of the max/min values of a MaxMinDataSerie: 0 max/min bars, 1 open/close ticks, 2 candlesticks. */
	public int MaxMinType = 0;

	/**
	 * Bottom corners that close the fill of the serie being drawn: [0] the x and [1] the y of
	 * the corner under the first point (index 0) and under the last point (index 1).
	 */
	protected int[][] fillEnds = new int[2][2];

	public LinePlotter() {
		// Lines are drawn flat, so no room is kept for depth.
		depth = 0;
	}

	/**
	 * Draws the line (and its fill) through the screen points (points[0] the x, points[1] the y)
	 * of a serie whose lineType is not a plain line or steps: straight segments here, curves in
	 * CurvePlotter.
	 */
	protected void paintSerie(ChartGraphics g, int[][] points, LineDataSerie serie) {
		// Subclasses override this for lineType 1 to 3; here those types also draw straight
		// segments.
		drawPolyline(g, points, serie);
	}

	private void drawPolyline(ChartGraphics g, int[][] points, LineDataSerie serie) {
		int n = points[0].length;
		if (n == 0) return;
		if (serie.fillStyle != null) {
			int[] fx = new int[n + 2];
			int[] fy = new int[n + 2];
			for (int i = 0; i < n; i++) {
				fx[i] = points[0][i];
				fy[i] = points[1][i];
			}
			// The fill follows the line, drops to the base under the last point, then runs back
			// under the first point to close the area.
			fx[n] = fillEnds[0][1];
			fy[n] = fillEnds[1][1];
			fx[n + 1] = fillEnds[0][0];
			fy[n + 1] = fillEnds[1][0];
			serie.fillStyle.fillPolygon(g, fx, fy, n + 2);
		}
		if (serie.style != null) serie.style.drawOpenPolygon(g, points[0], points[1], n);
	}

	@Override
	protected void paintSeries(ChartGraphics g, DataSerie s, int index) {
		// Cleared first, then refilled with one entry per point, so entry i stays point i.
		s.hotAreas.removeAllElements();
		if (!(s instanceof LineDataSerie)) return;
		LineDataSerie serie = (LineDataSerie) s;
		Scale xs = getSerieXScale(serie);
		Scale ys = getSerieYScale(serie);
		int size = serie.getSize();

		int[] px = new int[size];
		int[] py = new int[size];
		boolean[] isNull = new boolean[size];
		for (int i = 0; i < size; i++) {
			Object y = serie.getElementY(i);
			// Anything but a Double is a missing point; its px and py stay 0 and are never used.
			isNull[i] = !(y instanceof Double);
			if (isNull[i]) continue;
			double yv = ((Double) y).doubleValue();
			// Only y is clamped; x is used as it is.
			if (fixedLimits) yv = Math.max(ys.min, Math.min(ys.max, yv));
			px[i] = xs.getScreenCoord(((Double) serie.getElementX(i)).doubleValue());
			py[i] = ys.getScreenCoord(yv);
		}

		// the fill goes down to value 0, or to the end of the scale when 0 is outside it
		double baseValue = 0;
		// For example, a scale from 10 to 50 fills down to 10, and one from -50 to -10 fills up to
		// -10.
		if (ys.min > 0) baseValue = ys.min;
		if (ys.max < 0) baseValue = ys.max;
		int baseY = ys.getScreenCoord(baseValue);

		// each run of points without missing values is one line
		int start = 0;
		while (start < size) {
			while (start < size && isNull[start]) start++;
			if (start >= size) break;
			int end = start;
			while (end < size && !isNull[end]) end++;
			int n = end - start;
			int[][] points;
			if (serie.lineType == 4) {
				// steps: level to the next x, then up or down to its y
				points = new int[2][2 * n - 1];
				for (int i = 0; i < n; i++) {
					points[0][2 * i] = px[start + i];
					points[1][2 * i] = py[start + i];
					if (i > 0) {
						points[0][2 * i - 1] = px[start + i];
						points[1][2 * i - 1] = py[start + i - 1];
					}
				}
			} else {
				points = new int[2][n];
				for (int i = 0; i < n; i++) {
					points[0][i] = px[start + i];
					points[1][i] = py[start + i];
				}
			}
			// Each run gets its own fill corners, so a gap leaves no fill.
			fillEnds[0][0] = px[start];
			fillEnds[1][0] = baseY;
			fillEnds[0][1] = px[end - 1];
			fillEnds[1][1] = baseY;
			// Only the curve types go through the overridable paintSerie; steps and any other type
			// use straight segments.
			if (serie.lineType >= 1 && serie.lineType <= 3) paintSerie(g, points, serie);
			else drawPolyline(g, points, serie);
			start = end;
		}

		for (int i = 0; i < size; i++) {
			if (isNull[i]) {
				// An empty polygon keeps the list aligned with the points.
				serie.hotAreas.addElement(new Polygon());
				continue;
			}
			if (serie.vstyle != null) serie.vstyle.draw(g, px[i], py[i], px[i], baseY);
			if (serie instanceof MaxMinDataSerie) paintMaxMin(g, (MaxMinDataSerie) serie, i, px[i], py[i], ys);

			Polygon area = new Polygon();
			if (serie.drawPoint) {
				if (serie.icon != null) {
					int w = serie.icon.getWidth();
					int h = serie.icon.getHeight();
					g.drawImage(serie.icon, px[i] - w / 2, py[i] - h / 2);
					area.addPoint(px[i] - w / 2, py[i] - h / 2);
					area.addPoint(px[i] - w / 2, py[i] + h / 2);
					area.addPoint(px[i] + w / 2, py[i] + h / 2);
					area.addPoint(px[i] + w / 2, py[i] - h / 2);
				} else {
					if (serie.pointColor != null) g.setColor(serie.pointColor);
					else if (serie.style != null) g.setColor(serie.style.color);
					g.drawLinePrimitive(px[i] - pointSize / 2, py[i] - pointSize / 2, pointSize, pointSize);
				}
			}
			// Without an icon, the hot area is the pointSize square, whether or not the marker is
			// drawn.
			if (area.size() == 0) {
				area.addPoint(px[i] - pointSize / 2, py[i] - pointSize / 2);
				area.addPoint(px[i] - pointSize / 2, py[i] + pointSize / 2);
				area.addPoint(px[i] + pointSize / 2, py[i] + pointSize / 2);
				area.addPoint(px[i] + pointSize / 2, py[i] - pointSize / 2);
			}
			serie.hotAreas.addElement(area);

			if (serie.valueFont != null) {
				g.setFont(serie.valueFont);
				if (serie.valueColor != null) g.setColor(serie.valueColor);
				String value = serie.formatValue((Double) serie.getElementY(i));
				String text = value;
				if (serie.labelTemplate.length() > 0) text = serie.labelTemplate;
				// A data label wins over the template, and the template over the value; the value
				// is still passed so the template can place it.
				if (serie.dataLabels != null && serie.dataLabels.length > i) text = serie.dataLabels[i];
				ChartLabel label = new ChartLabel(text, value, false, false);
				label.initialize(g, chart);
				// The label is centred above the point, 2 pixels over the marker.
				label.paint(g, px[i] - label.width / 2, py[i] - pointSize / 2 - 2 - label.height, -1, -1);
			}
		}
	}

	// Max/min bar of point i; with MaxMinType 1 the open (left) and close (right) ticks, with 2
	// a candle from open to close, filled in the positive or negative colour.
	private void paintMaxMin(ChartGraphics g, MaxMinDataSerie serie, int i, int x, int y, Scale ys) {
		if (serie.highValues.size() <= i) return;
		Object high = serie.highValues.elementAt(i);
		// Without a low value, the bar runs from the high value to the point itself.
		Object low = serie.lowValues.size() > i ? serie.lowValues.elementAt(i) : null;
		if (!(high instanceof Double)) return;
		int hy = ys.getScreenCoord(((Double) high).doubleValue());
		int ly = low instanceof Double ? ys.getScreenCoord(((Double) low).doubleValue()) : y;
		serie.maxminStyle.draw(g, x, hy, x, ly);
		if (serie.drawLineEnd && MaxMinType == 0) {
			serie.maxminStyle.draw(g, x - serie.openCloseWidth / 2, hy, x + serie.openCloseWidth / 2, hy);
			serie.maxminStyle.draw(g, x - serie.openCloseWidth / 2, ly, x + serie.openCloseWidth / 2, ly);
		}
		// Open/close ticks and candles need an open value; the point's y is the close.
		if (MaxMinType == 0 || serie.openValues.size() <= i || !(serie.openValues.elementAt(i) instanceof Double)) return;
		double open = ((Double) serie.openValues.elementAt(i)).doubleValue();
		// paintMaxMin is only called for points whose y is a Double.
		double close = ((Double) serie.getElementY(i)).doubleValue();
		int oy = ys.getScreenCoord(open);
		if (MaxMinType == 1) {
			serie.maxminStyle.draw(g, x - serie.openCloseWidth, oy, x, oy);
			serie.maxminStyle.draw(g, x, y, x + serie.openCloseWidth, y);
		} else {
			// A close equal to the open takes the positive colour.
			FillStyle fs = new FillStyle(close >= open ? serie.positiveValueColor : serie.negativeValueColor);
			fs.fill(g, x - serie.openCloseWidth / 2, oy, x + serie.openCloseWidth / 2, y);
			serie.maxminStyle.drawPolygon(g, new int[] { x - serie.openCloseWidth / 2, x + serie.openCloseWidth / 2, x + serie.openCloseWidth / 2, x - serie.openCloseWidth / 2 }, new int[] { oy, oy, y, y }, 4);
		}
	}
}
