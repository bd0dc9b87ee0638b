/*
 * Applet that hosts a scrollable chart panel built by ChartLoader from its parameters. It reacts
 * to chart events by opening point links, calling page JavaScript or resetting zoom. init reads
 * zoom limits and flags, builds the chart and registers the listener. start re-runs init after a
 * stop or destroy and starts the realtime updater, which stop and destroy halt. The other public
 * methods rebuild, reload, read or set parameters and repaint, taking "Y" strings as flags.
 */
package com.peltanor.rchart.cache;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartAdapter;
import com.peltanor.rchart.ChartLoader;
import com.peltanor.rchart.render.ComponentBitmap;
import com.peltanor.rchart.render.ImageLoader;
import com.peltanor.rchart.viewer.ChartScrollPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import netscape.javascript.JSObject;

public class ChartApplet extends Applet {

	private ChartLoader loader;

	/**
	 * Set by stop and destroy, so the next start runs init again.
	 */
	boolean needsReinit = false;

	private int selectedIndex = -1;

	private int hoveredIndex = -1;

	public boolean jsEvents = false;

	ChartScrollPanel chartPanel = new ChartScrollPanel();

	public ChartApplet() {
		super();
		this.setLayout(new BorderLayout());
		this.add("Center", this.chartPanel);
		this.doLayout();

		// These are static fields, so ComponentBitmap and ImageLoader see whichever applet was
		// constructed last.
		ComponentBitmap.sharedComponent = this;
		ImageLoader.applet = this;

	}

	/**
	 * Only the first parent resize copies the parent's size; later resizes leave the applet's size
	 * alone.
	 */
	private boolean sizedToParent = false;
	
	@Override
	public void init() {
		
		this.getParent().addComponentListener(new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent e) {
				if (sizedToParent == false){
					setSize(getParent().getSize());	
					sizedToParent = true;
					System.out.println("Setting size to : " + getParent().getSize().width + " , " + getParent().getSize().height);
				}
			}});
		
		this.needsReinit = false;

		this.loader = new ChartLoader(this);

		/**
		 * Optional zoom limits and zoom step
		 */
		if (this.loader.getParameter("CHART_MAX_ZOOM", "").length() > 0)
			this.chartPanel.maxZoom = (int) this.loader.getDoubleParam(
					"CHART_MAX_ZOOM", new Double(0)).doubleValue();
		// Each zoom setting is applied only when its parameter is non-empty, so otherwise the
		// panel keeps its own value; the double is truncated, so 150.7 becomes 150.
		if (this.loader.getParameter("CHART_MIN_ZOOM", "").length() > 0)

			this.chartPanel.minZoom = (int) this.loader.getDoubleParam(
					"CHART_MIN_ZOOM", new Double(0)).doubleValue();
		if (this.loader.getParameter("CHART_ZOOM_INC", "").length() > 0)

			this.chartPanel.zoomStep = (int) this.loader.getDoubleParam(
					"CHART_ZOOM_INC", new Double(0)).doubleValue();

		this.jsEvents = this.loader.getBooleanParam(
				"CHART_JAVASCRIPT_EVENTS", false);

		this.chartPanel.setChart(this.loader.build(true, true));
		this.chartPanel.getChart().addChartListener(this.chartListener);

	}

	/**
	 * Calls paint directly, which skips the background clear that the default update performs.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(java.awt.Graphics g) {
		if (this.getSize().width == 0 || this.getSize().height == 0){
			System.out.println("Applet size is 0");
		}
		super.paint(g);
	}
	@Override
	public void start() {

		if (this.needsReinit) {
			this.init();
		}

		this.needsReinit = false;

		// The updater starts on every start while CHART_REALTIME is set, and stop and destroy halt
		// it again.
		if (this.loader.getBooleanParam("CHART_REALTIME", false)) {
			this.chartPanel.getChart().startUpdater();

		}

	}

	@Override
	public void stop() {
		this.needsReinit = true;
		this.chartPanel.getChart().stopUpdater();
	}

	@Override
	public void destroy() {
		this.needsReinit = true;
		this.chartPanel.getChart().stopUpdater();
	}

	@Override
	public String getAppletInfo() {
		return "RChart 2 Applet";
	}
	
	ChartAdapter chartListener = new ChartAdapter() {

		@Override
		public void chartEvent(Chart chart, int eventType) {

			// 5: click on a point
			if (eventType == 5
					&& chart.selectedSerie != null
					&& chart.selectedSerie.htmlLinks != null
					&& chart.selectedSerie.htmlLinks.length > chart.selectedSeriePoint
					&& chart.selectedSerie.htmlLinks[chart.selectedSeriePoint] != null) {
				// Reached only when the clicked series has a non-null link at the selected point
				// index; a malformed URL is printed, not thrown.
				java.net.URL url;
				try {
					url = new java.net.URL(
							chart.selectedSerie.htmlLinks[chart.selectedSeriePoint]);
					ChartApplet.this.getAppletContext().showDocument(url,
							chart.htmlLinkTarget);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			if (eventType == 5 && jsEvents) {
				try {
					// getWindow is looked up by reflection, so a failure to reach the page ends in
					// a printed stack trace, as a failing call does; the function named by
					// onClickJSFunction receives the series and the point index as a string.
					JSObject win = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, ChartApplet.this);

					win.call(chart.onClickJSFunction, new Object[]{chart.selectedSerie,""+ chart.selectedSeriePoint});
							
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Event 1 resets zoom to 100 only when the toolbar is shown and the chart scrolls.
			if (eventType == 1
					&& ChartApplet.this.chartPanel.showToolbar
					&& chart.withScroll) {

				ChartApplet.this.chartPanel.setZoom(100);
			}
			// Event 0 calls the page function OnRChart with no arguments.
			if (eventType == 0 && jsEvents) {
				try {
					((JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, ChartApplet.this)).call("OnRChart", null);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}
	};

	public void rebuild(String param1, String param2) {
		boolean data = false;
		boolean param = false;

		// Only exactly "Y" sets a flag, while "y" or any other value leaves it false; the current
		// chart is rebuilt in place and then repainted.
		if (param1.compareTo("Y") == 0)
			data = true;
		if (param2.compareTo("Y") == 0)
			param = true;

		loader.build(this.chartPanel.getChart(), data, param);

		this.chartPanel.repaintChart();
	}

	public void loadFile(String file, String buildChart) {
		boolean build = false;
		if (buildChart.compareTo("Y") == 0)
			build = true;

		loader.loadFromFile(file, build);
	}

	public String getChartParameter(String param) {

		return loader.getParameter(param, "");
	}

	public void setParameter(String param, String value) {

		loader.setParameter(param, value);
	}
	
	public void refresh(){
		this.chartPanel.repaintChart();
	}
}
