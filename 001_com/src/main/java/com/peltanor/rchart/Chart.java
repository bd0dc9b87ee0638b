package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;
import com.peltanor.rchart.drawing.Polygon;

import java.io.OutputStream;
import java.util.Vector;

/**
 * A chart: title, axes, axis labels, legend and the plotters that draw the series, laid out in
 * the chart's size with the margins given as fractions of it.
 */
public class Chart {

	/** Language of the number formats, or null for the default. */
	public static String numberLocale = null;

	public Plotter[] plotters = new Plotter[0];

	public HAxisLabel XLabel = null;
	public VAxisLabel YLabel = null;
	public VAxisLabel Y2Label = null;

	public Legend legend = null;

	/** Position of the legend: 0 right, 1 top, 2 bottom. */
	public int layout = 0;

	/** Margins around the plot area, as fractions of the chart's width and height. */
	public double leftMargin = 0.125;
	public double rightMargin = 0.125;
	public double topMargin = 0.125;
	public double bottomMargin = 0.2;

	/** Space between the plot area and the legend, as a fraction of the chart's size. */
	public double legendMargin = 0.02;

	/** Space kept for the second Y axis, as a fraction of the chart's width. */
	public double secondYAxisMargin = 0;

	/** Space between the plot area and the axes, as a fraction of the chart's size. */
	public double axisMargin = 0;

	public LineStyle border = null;
	public FillStyle back = new FillStyle(ChartResources.createBitmapNamed(ChartColor.WHITE));
	public ChartImage backImage = null;

	/** If true the X axis takes the full width of the chart, without the left and right margins. */
	public boolean fullXAxis = false;

	public boolean showTips = false;
	public boolean showPosition = false;
	public boolean activateSelection = false;
	public ChartColor tipsColor;
	public ChartColor tipsFontColor;
	public FontStyleSpec tipsFont;

	public String onClickJSFunction = "";
	public String htmlLinkTarget = "_new";

	/** Data file to reload every msecs milliseconds while the updater runs. */
	public String reloadFrom = "";
	public int msecs = 2000;

	public boolean repaintAll = true;
	public boolean repaintAlways = true;
	public boolean doubleBuffering = true;
	public boolean withScroll = false;

	/** Size of the whole chart when larger than the visible one, and the visible part's offset in it. */
	public int virtualWidth = 0;
	public int virtualHeight = 0;
	public int offsetX = 0;
	public int offsetY = 0;

	public ChartLoader loader = null;

	/** Serie and point under the mouse, or null. */
	public DataSerie selectedSerie = null;
	public int selectedSeriePoint = -1;

	private Title title = null;
	private Axis XAxis = null;
	private Axis YAxis = null;
	private Axis Y2Axis = null;
	private int width = 0;
	private int height = 0;
	private Vector notes = new Vector(0, 2);
	private Vector targetZones = new Vector(0, 2);
	private Vector listeners = new Vector(0, 2);
	private int mouseX = -1;
	private int mouseY = -1;
	private int baseVirtualWidth = -1;
	private int baseVirtualHeight = -1;
	private Thread updater = null;

	// the last plot area, for the target zones and the position shown
	private int plotX, plotY, plotWidth, plotHeight;

	/** Licence state of the chart library: a licensed copy has state 1. */
	private static final int LICENSE_EVALUATION = 0;

	public Chart() {
	}

	/**
	 * Licence state of this copy of the chart library; 1 when licensed. No licence is
	 * registered with this copy, so it runs as an evaluation copy and the plotters apply their
	 * evaluation limits.
	 */
	public static int getLicenseState() {
		return LICENSE_EVALUATION;
	}

	/** Sets the title, the main plotter and the axes (null for plotters without axes). */
	public void setup(Title t, Plotter main, Axis x, Axis y) {
		// Clears the second Y axis, plotters, notes and target zones; listeners, legend and axis
		// labels are kept.
		title = t;
		XAxis = x;
		YAxis = y;
		Y2Axis = null;
		plotters = new Plotter[0];
		notes.removeAllElements();
		targetZones.removeAllElements();
		if (main != null) addPlotter(main);
	}

	/**
	 * The first plotter is the main one: paint takes the plot background and the needsAxis test
	 * from plotters[0] only.
	 */
	public void addPlotter(Plotter p) {
		Plotter[] n = new Plotter[plotters.length + 1];
		for (int i = 0; i < plotters.length; i++) n[i] = plotters[i];
		n[plotters.length] = p;
		plotters = n;
	}

	/** Sets the second Y axis, drawn at the right of the plot area. */
	public void setY2Scale(Axis y2) {
		Y2Axis = y2;
	}

	/** Adds a note: a label (markup allowed) written at the top left of the plot area. */
	public void addNote(String note) {
		notes.addElement(note);
	}

	public void addTargetZone(TargetZone zone) {
		if (zone != null) targetZones.addElement(zone);
	}

	public void addChartListener(ChartListener l) {
		// A listener added twice is notified once.
		if (!listeners.contains(l)) listeners.addElement(l);
	}

	public void removeChartListener(ChartListener l) {
		listeners.removeElement(l);
	}

	private void fireEvent(int event) {
		// Listeners run on the caller's thread; the update events come from the updater thread.
		for (int i = 0; i < listeners.size(); i++) ((ChartListener) listeners.elementAt(i)).chartEvent(this, event);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/** Back to the virtual size given at build time, scrolled to its top left corner. */
	public void resetSize() {
		// The first call of this or paint records the build-time virtual size, so later changes to
		// virtualWidth and virtualHeight are undone here.
		if (baseVirtualWidth < 0) {
			baseVirtualWidth = virtualWidth;
			baseVirtualHeight = virtualHeight;
		}
		virtualWidth = baseVirtualWidth;
		virtualHeight = baseVirtualHeight;
		offsetX = 0;
		offsetY = 0;
	}

	/** Paints the chart into an image of its size and writes it to os as jpeg, gif or png. */
	public void saveToFile(OutputStream os, String format) throws Exception {
		ChartImage image = ChartResources.createImageBufferSized(width, height);
		ChartGraphics g = image.getPainter();
		paint(g);
		g.endDrawing();
		image.saveToStream(format, os);
	}

	/**
	 * Lays out and paints the whole chart.
	 */
	public void paint(ChartGraphics g) {
		if (baseVirtualWidth < 0) {
			baseVirtualWidth = virtualWidth;
			baseVirtualHeight = virtualHeight;
		}
		// With a virtual size larger than the chart, layout uses the virtual size, shifted by the
		// scroll offset so the visible part starts offsetX,offsetY into it.
		int W = width;
		int H = height;
		int ox = 0;
		int oy = 0;
		if (virtualWidth > width) {
			W = virtualWidth;
			ox = -offsetX;
		}
		if (virtualHeight > height) {
			H = virtualHeight;
			oy = -offsetY;
		}

		// a main plotter that draws its own scales (gauge) gets no chart axes
		Axis XAxis = this.XAxis;
		Axis YAxis = this.YAxis;
		Axis Y2Axis = this.Y2Axis;
		if (plotters.length > 0 && plotters[0].needsAxis == 0) {
			XAxis = null;
			YAxis = null;
			Y2Axis = null;
		}

		// The background covers only the visible size at 0,0, not the virtual one.
		if (back != null) back.fill(g, 0, 0, width, height);
		if (backImage != null) g.drawImage(backImage, ox, oy);

		// space of the axes (ticks and labels), the axis labels and the legend beside the plot area
		int am = (int) (Math.min(W, H) * axisMargin);
		int xAxisSpace = XAxis != null ? XAxis.getSpace(g) + am : 0;
		int yAxisSpace = YAxis != null ? YAxis.getSpace(g) + am : 0;
		int y2AxisSpace = Y2Axis != null ? Y2Axis.getSpace(g) + am : 0;
		int xLabelSpace = labelSpace(g, XLabel);
		int y2LabelSpace = labelSpace(g, Y2Label);
		int legendW = 0, legendH = 0;
		int gap = (int) (W * legendMargin);
		if (legend != null) {
			legend.chart = this;
			legendW = legend.getPreferredWidth(g);
			legendH = legend.getPreferredHeight(g);
		}
		boolean xOnTop = XAxis != null && XAxis.xscaleOnTop;

		// plot area: the margins, or more where the text beside it needs more
		int left = Math.max((int) (W * leftMargin), yAxisSpace + labelSpace(g, YLabel));
		int right = Math.max((int) (W * rightMargin), y2AxisSpace + y2LabelSpace + (legend != null && layout == 0 ? gap + legendW + 10 : 0));
		// A top legend sits below half the top margin, where the title ends, so the top must hold
		// that half, the legend and the gap.
		int top = Math.max((int) (H * topMargin), (xOnTop ? xAxisSpace + xLabelSpace : 0) + (legend != null && layout == 1 ? (int) (H * topMargin) / 2 + legendH + gap : 0));
		int bottom = Math.max((int) (H * bottomMargin), (xOnTop ? 0 : xAxisSpace + xLabelSpace) + (legend != null && layout == 2 ? legendH + gap + 5 : 0));
		int px = ox + left;
		int py = oy + top;
		int pw = W - left - right;
		int ph = H - top - bottom;
		if (Y2Axis != null && secondYAxisMargin > 0) pw -= (int) (W * secondYAxisMargin);
		// 3D plotters draw their depth above and right of the plot area: keep room for it there
		int depth = 0;
		// Depth only counts with an X axis; it is taken from the top and the right of the plot
		// area.
		for (int i = 0; i < plotters.length; i++) if (plotters[i].usesAxis && XAxis != null) depth = Math.max(depth, plotters[i].depth);
		py += depth;
		ph -= depth;
		pw -= depth;
		// This comes after the depth and second Y axis cuts, so a full X axis gets the whole width
		// regardless of them.
		if (fullXAxis) {
			px = ox;
			pw = W;
		}
		// At least one pixel, so the scales never get an empty screen range when the margins fill
		// the chart.
		if (pw < 1) pw = 1;
		if (ph < 1) ph = 1;
		plotX = px;
		plotY = py;
		plotWidth = pw;
		plotHeight = ph;

		// scales: X grows to the right, Y upwards
		if (XAxis != null) setScreen(XAxis.scale, px, px + pw);
		// Screen min is the bottom, so larger Y values get smaller y coordinates.
		if (YAxis != null) setScreen(YAxis.scale, py + ph, py);
		if (Y2Axis != null) setScreen(Y2Axis.scale, py + ph, py);
		for (int i = 0; i < plotters.length; i++) {
			Plotter p = plotters[i];
			p.chart = this;
			p.x = px;
			p.y = py;
			p.width = pw;
			p.height = ph;
			if (p.usesAxis) {
				// Only a plotter's own scales, not those already set for the chart axes, get the
				// plot area here.
				if (p.XScale != null && (XAxis == null || p.XScale != XAxis.scale)) setScreen(p.XScale, px, px + pw);
				if (p.YScale != null && (YAxis == null || p.YScale != YAxis.scale)) setScreen(p.YScale, py + ph, py);
				if (p.Y2Scale != null && (Y2Axis == null || p.Y2Scale != Y2Axis.scale)) setScreen(p.Y2Scale, py + ph, py);
			}
		}
		if (XAxis != null) setAdditionalScreens(XAxis, px, px + pw);
		if (YAxis != null) setAdditionalScreens(YAxis, py + ph, py);

		// plot background, target zones and grid under the series
		if (plotters.length > 0 && plotters[0].back != null) plotters[0].back.fill(g, px, py, px + pw, py + ph);
		// Target zones and grid come before the series so they stay underneath them.
		for (int i = 0; i < targetZones.size(); i++) ((TargetZone) targetZones.elementAt(i)).paint(g, XAxis, YAxis, px, py, pw, ph);
		if (XAxis != null) XAxis.drawGrid(g, px, py, pw, ph);
		if (YAxis != null) YAxis.drawGrid(g, px, py, pw, ph);

		for (int i = 0; i < plotters.length; i++) plotters[i].plot(g);

		// axes over the series, at a distance of am pixels
		if (XAxis != null) XAxis.draw(g, px, py - am, pw, ph + 2 * am, XAxis.xscaleOnTop);
		if (YAxis != null) YAxis.draw(g, px - am, py, pw + 2 * am, ph, false);
		if (Y2Axis != null) Y2Axis.draw(g, px - am, py, pw + 2 * am, ph, true);

		// legend
		if (legend != null) {
			if (layout == 1) {
				legend.x = ox + (W - legendW) / 2;
				legend.y = oy + (int) (H * topMargin) / 2;
			} else if (layout == 2) {
				legend.x = ox + (W - legendW) / 2;
				legend.y = oy + H - legendH - 5;
			} else {
				// A right legend starts past the second Y axis and its label, plus the gap and 5
				// pixels.
				legend.x = px + pw + y2AxisSpace + y2LabelSpace + gap + 5;
				legend.y = py + (ph - legendH) / 2;
			}
			legend.width = legendW;
			legend.height = legendH;
			legend.draw(g);
		}

		// title in the top margin, above a top legend
		if (title != null) {
			title.chart = this;
			title.x = ox;
			title.y = oy;
			title.width = W;
			title.height = (int) (H * topMargin);
			// With a top legend the title takes the upper half of the top margin, where the legend
			// starts.
			if (layout == 1 && legend != null) title.height = title.height / 2;
			title.draw(g);
		}

		// axis labels beside the tick labels
		if (XLabel != null) {
			XLabel.chart = this;
			XLabel.x = px;
			XLabel.width = pw;
			XLabel.y = xOnTop ? py - xAxisSpace - xLabelSpace : py + ph + xAxisSpace;
			XLabel.height = xLabelSpace;
			XLabel.draw(g);
		}
		if (YLabel != null) {
			YLabel.chart = this;
			YLabel.x = ox;
			YLabel.width = Math.max(px - yAxisSpace - ox, 0);
			YLabel.y = py;
			YLabel.height = ph;
			YLabel.draw(g);
		}
		if (Y2Label != null) {
			Y2Label.chart = this;
			Y2Label.x = px + pw + y2AxisSpace;
			// Beside a right legend the label stops at the legend; otherwise at the chart's right
			// edge.
			Y2Label.width = layout == 0 && legend != null ? Math.max(legend.x - Y2Label.x, 0) : Math.max(ox + W - Y2Label.x, 0);
			Y2Label.y = py;
			Y2Label.height = ph;
			Y2Label.draw(g);
		}

		// notes at the top left of the plot area
		int ny = py + 2;
		for (int i = 0; i < notes.size(); i++) {
			ChartLabel note = new ChartLabel((String) notes.elementAt(i), "", false, false);
			note.initialize(g, this);
			note.paint(g, px + 4, ny, -1, -1);
			ny += note.height;
		}

		// The border follows the visible size, not the virtual one.
		if (border != null) border.drawPolygon(g, new int[] { 0, width - 1, width - 1, 0 }, new int[] { 0, 0, height - 1, height - 1 }, 4);

		// User painting comes after the chart and before the tip, so the tip stays on top.
		for (int i = 0; i < listeners.size(); i++) ((ChartListener) listeners.elementAt(i)).paintUserExit(this, g);

		paintTip(g);
	}

	// Pixels an axis label needs across its axis: a line of its font.
	private int labelSpace(ChartGraphics g, AxisLabel label) {
		if (label == null) return 0;
		g.setFont(label.font);
		return g.getDefaultFontHeight() + 4;
	}

	private void setScreen(Scale s, int from, int to) {
		s.screenMin = from;
		s.screenMax = to;
		s.screenMaxMargin = to;
	}

	private void setAdditionalScreens(Axis a, int from, int to) {
		for (int i = 0; i < a.getAdditionalAxesCount(); i++) setScreen(a.getAdditionalAxis(i).scale, from, to);
	}

	// The tip of the selected point, or the values at the mouse position.
	private void paintTip(ChartGraphics g) {
		// mouseX stays -1 until the first mouseMoved, so nothing is shown before then.
		if (mouseX < 0) return;
		String text = null;
		if (showTips && selectedSerie != null && selectedSerie.tips != null && selectedSerie.tips.length > selectedSeriePoint)
			text = selectedSerie.tips[selectedSeriePoint];
		// The position is shown only inside the plot area of the last paint, and only when no tip
		// text was found.
		if (text == null && showPosition && XAxis != null && YAxis != null && mouseX >= plotX && mouseX <= plotX + plotWidth
				&& mouseY >= plotY && mouseY <= plotY + plotHeight) {
			text = trim(XAxis.scale.getValue(mouseX)) + ", " + trim(YAxis.scale.getValue(mouseY));
		}
		if (text == null || text.length() == 0) return;
		if (tipsFont != null) g.setFont(tipsFont);
		ChartLabel label = new ChartLabel(text, "", false, false);
		label.initialize(g, this);
		int tx = mouseX + 10;
		int ty = mouseY + 10;
		// A tip that would pass the right or bottom edge is moved left or up to fit.
		if (tx + label.width + 4 > width) tx = width - label.width - 4;
		if (ty + label.height + 4 > height) ty = height - label.height - 4;
		if (tipsColor != null) new FillStyle(tipsColor).fill(g, tx, ty, tx + label.width + 4, ty + label.height + 4);
		if (tipsFontColor != null) g.setColor(tipsFontColor);
		label.paint(g, tx + 2, ty + 2, -1, -1);
	}

	private String trim(double v) {
		// Rounds to two decimals: 3.14159 gives "3.14", 3 gives "3.0".
		return "" + Math.round(v * 100) / 100.0;
	}

	/**
	 * The mouse is at x,y: selects the point under it (firing the enter and leave events) and
	 * moves the tip.
	 */
	public void mouseMoved(int x, int y) {
		mouseX = x;
		mouseY = y;
		if (!activateSelection) return;
		DataSerie serie = null;
		int point = -1;
		// The first hot area containing the point wins, in plotter then serie order; its index is
		// the point index.
		for (int i = 0; i < plotters.length && serie == null; i++) {
			for (int j = 0; j < plotters[i].series.size() && serie == null; j++) {
				DataSerie s = (DataSerie) plotters[i].series.elementAt(j);
				for (int k = 0; k < s.hotAreas.size(); k++) {
					if (((Polygon) s.hotAreas.elementAt(k)).containsPoint(x, y)) {
						serie = s;
						point = k;
						break;
					}
				}
			}
		}
		// Staying on the same point fires no enter or leave; the tip update then fires only when
		// the position is shown.
		if (serie == selectedSerie && point == selectedSeriePoint) {
			if (showPosition) fireEvent(ChartListener.EVENT_TIP_UPDATE);
			return;
		}
		// Leave fires before the selection changes, so listeners still see the point being left.
		if (selectedSerie != null) fireEvent(ChartListener.EVENT_LEAVE_POINT);
		selectedSerie = serie;
		selectedSeriePoint = point;
		if (selectedSerie != null) fireEvent(ChartListener.EVENT_ENTER_POINT);
		fireEvent(ChartListener.EVENT_TIP_UPDATE);
	}

	/** A click at the last mouse position: on a point or on the chart. */
	public void mouseClick() {
		if (selectedSerie != null) fireEvent(ChartListener.EVENT_POINT_CLICKED);
		else fireEvent(ChartListener.EVENT_CHART_CLICKED);
	}

	/**
	 * Starts reloading the chart's data from reloadFrom every msecs milliseconds; the listeners
	 * get the before and after update events.
	 */
	public void startUpdater() {
		// Only one updater runs at a time, and only with a loader and a file to reload.
		if (updater != null || loader == null || reloadFrom == null || reloadFrom.length() == 0) return;
		updater = new Thread(new Runnable() {
			public void run() {
				// The loop ends once stopUpdater clears or another updater replaces this thread;
				// the check after the sleep skips a reload when stopped during it.
				while (updater == Thread.currentThread()) {
					try {
						Thread.sleep(msecs);
					} catch (InterruptedException e) {
						return;
					}
					if (updater != Thread.currentThread()) return;
					fireEvent(ChartListener.EVENT_BEFORE_UPDATE);
					loader.loadFromFile(reloadFrom, false);
					// Reload and rebuild run on this thread, not the one that paints.
					loader.build(Chart.this, false, false);
					repaintAll = true;
					fireEvent(ChartListener.EVENT_AFTER_UPDATE);
				}
			}
		});
		// A daemon thread does not keep the JVM running.
		updater.setDaemon(true);
		updater.start();
	}

	public void stopUpdater() {
		Thread t = updater;
		// Cleared before the interrupt, so the loop ends even if the interrupt misses the sleep.
		updater = null;
		if (t != null) t.interrupt();
	}
}
