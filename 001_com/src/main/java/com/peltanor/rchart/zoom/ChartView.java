package com.peltanor.rchart.zoom;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartListener;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * AWT component showing a chart. Mouse moves and clicks go to the chart, and the view repaints
 * when the chart's tip or data change.
 */
public class ChartView extends Canvas implements ChartListener {

	private Chart chart = null;

	public ChartView() {
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				if (chart != null) chart.mouseMoved(e.getX(), e.getY());
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (chart != null) chart.mouseClick();
			}
		});
	}

	public Chart getChart() {
		return chart;
	}

	/** Shows another chart; the previous one no longer repaints this view. */
	public void setChart(Chart c) {
		// The old chart is unhooked first, so its later events no longer repaint this view; null
		// clears the view.
		if (chart != null) chart.removeChartListener(this);
		chart = c;
		if (chart != null) chart.addChartListener(this);
	}

	/**
	 * AWT's default update clears the background before painting, which would flicker; painting
	 * directly avoids it.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/** Paints the chart, through an image of the view's size when the chart asks for double buffering. */
	public void paint(Graphics g) {
		if (chart == null || g == null) return;
		int w = getSize().width;
		int h = getSize().height;
		// createImage gives null while the component is not displayable, and then the chart is
		// painted straight onto g.
		if (chart.doubleBuffering && w > 0 && h > 0) {
			Image buffer = createImage(w, h);
			if (buffer != null) {
				Graphics bg = buffer.getGraphics();
				ChartGraphics cg = ChartResources.createPainter(bg);
				chart.paint(cg);
				// Drawing into the buffer is finished before the buffer is copied to the screen.
				cg.endDrawing();
				bg.dispose();
				g.drawImage(buffer, 0, 0, null);
				// A new buffer is made on every paint, so this one's resources are released here.
				buffer.flush();
				return;
			}
		}
		ChartGraphics cg = ChartResources.createPainter(g);
		chart.paint(cg);
		cg.endDrawing();
	}

	public void paintUserExit(Chart aChart, ChartGraphics g) {
	}

	public void chartEvent(Chart aChart, int event) {
		// Other events leave the view as it is.
		if (event == EVENT_TIP_UPDATE || event == EVENT_AFTER_UPDATE) repaint();
	}
}
