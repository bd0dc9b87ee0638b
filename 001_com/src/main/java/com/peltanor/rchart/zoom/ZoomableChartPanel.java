/*
 * Wraps a Chart in a ChartView inside a Swing panel, and adds zoom buttons, a percentage label and
 * scroll bars when the chart reports a virtual width or height above zero. setChart and each
 * resize of the panel run the same sequence. layoutComponents rebuilds the BorderLayout,
 * updateScrollBars maps the chart's virtual size and offsets onto the bars, and updateChartSize
 * resizes the chart and rescales its virtual size by zoomPercent from the base size captured in
 * setChart. Scroll events write offsetX or offsetY on the chart and repaint at once, while the
 * zoom buttons step zoomPercent between minZoom and maxZoom. Until a chart is set, resize, scroll
 * and button events are ignored.
 */
package com.peltanor.rchart.zoom;

import com.peltanor.rchart.BarPlotter3D;
import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartAdapter;
import com.peltanor.rchart.LinePlotter3D;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class ZoomableChartPanel extends JPanel implements AdjustmentListener,
		ActionListener {

	/**
	 * Pixel array for the zoom-in button, passed to MemoryImageSource in the constructor as a 14
	 * by 14 image with a scan width of 14.
	 */
	private int zoomInIconPixels[] = {

	0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff, 0xffffffff,
			0xffffffff, 0xff000080, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000080, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000,
			0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080,
			0xff000080, 0xff000080, 0xffffffff, 0xffffffff, 0xff000000,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff,
			0xffffffff, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0x00c0c0c0, };

	/**
	 * Pixel array for the zoom-out button, read the same way as zoomInIconPixels.
	 */
	private int zoomOutIconPixels[] = {

	0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000,
			0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080,
			0xff000080, 0xff000080, 0xffffffff, 0xffffffff, 0xff000000,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xffffffff, 0xffffffff,
			0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000, 0xffffffff,
			0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0xff000000,
			0xff000000, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0,
			0x00c0c0c0, 0x00c0c0c0, 0x00c0c0c0, 0xff000000, 0x00c0c0c0, };
																						

	/**
	 * Both bars are created once and reused; layoutComponents only decides whether to place them
	 * and registers this panel as their listener.
	 */
	private JScrollBar horizontalScrollBar = new JScrollBar(Adjustable.HORIZONTAL);
	private JScrollBar verticalScrollBar = new JScrollBar(
			Adjustable.VERTICAL);

	private ChartView chartView = new ChartView();

	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JLabel zoomLabel;
	private JPanel buttonPanel;

	/**
	 * The cursors are static, so all instances share them; chartListener and applyZoom switch
	 * between them.
	 */
	static private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
	static private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	static private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Size and zoom at the last chart resize; updateChartSize compares against them to skip
	 * resizing when nothing changed.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;
	private int lastZoom = 0;
	/**
	 * Chart virtual size captured in setChart, used as the 100% reference for zoom scaling; -1
	 * until a chart is set.
	 */
	private int baseHeight = -1;
	private int baseWidth = -1;

	/**
	 * Besides showing the buttons, this flag decides whether the horizontal bar shares the button
	 * panel and whether zoom rescales the virtual size.
	 */
	public boolean showControls = true;
	/**
	 * Zoom limits in percent, which zoomIn and zoomOut enforce by clamping rather than refusing a
	 * step.
	 */
	public int maxZoom = 200;
	public int minZoom = 50;
	public int zoomPercent = 100;
	public int zoomStep = 25;
	/**
	 * Read only in setChart, so changing it later does not affect a chart that is already
	 * attached.
	 */
	public boolean listenToChart = true;

	ChartAdapter chartListener = new ChartAdapter() {
		// Event codes 2 and 3 switch the chart view's cursor to the hand and the default cursor;
		// all other codes are ignored.
		public void chartEvent(Chart chart, int event) {
			if (event == 2)
				chartView.setCursor(handCursor);
			if (event == 3)
				chartView.setCursor(defaultCursor);
		}
	};

	public ZoomableChartPanel() {
		super();

		lastWidth = -1; // Force resize the first time
		lastHeight = -1; // Force resize the first time

		// Builds each icon from its pixel array, scanning 14 ints per row from offset 0.
		Image iconImage = createImage(new MemoryImageSource(14, 14, zoomInIconPixels,
				0, 14));

		ImageIcon zoomInIcon = new ImageIcon(iconImage);
		zoomInButton = new JButton(zoomInIcon);

		iconImage = createImage(new MemoryImageSource(14, 14, zoomOutIconPixels, 0, 14));

		ImageIcon zoomOutIcon = new ImageIcon(iconImage);
		zoomOutButton = new JButton(zoomOutIcon);

		zoomLabel = new JLabel("100%");
		buttonPanel = new JPanel();

		zoomInButton.addActionListener(this);
		zoomOutButton.addActionListener(this);

		// Resize events before setChart are ignored; afterwards they run the same layout, scroll
		// bar and size sequence as setChart.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				if (chartView.getChart() == null) return;
				layoutComponents();
				updateScrollBars();
				updateChartSize();
			}
		});

	}

	public Dimension getPreferredSize() {
			  return new Dimension(300, 300);
	}


	/** arrange components on the screen according to the existence of scrollbars or navigation buttons **/
	private void layoutComponents() {
		// Every call starts from an empty panel, so components dropped by the checks below
		// disappear from the display.
		removeAll();
		setLayout(new BorderLayout(0, 0));

		chartView.getChart().resetSize();
		
		// Add vertical scroll bars if the chart needs
		if (chartView.getChart().virtualHeight > 0) {
			add("East", verticalScrollBar);
			verticalScrollBar.doLayout();
			// Removing before adding keeps exactly one registration of this listener when the
			// layout is rebuilt repeatedly.
			verticalScrollBar.removeAdjustmentListener(this);
			verticalScrollBar.addAdjustmentListener(this);
			chartView.getChart().withScroll = true;
			chartView.getChart().repaintAlways = false;
		}

		// Add navigation buttons if requested and necessary
		if (showControls && (
				  chartView.getChart().virtualHeight > 0  || chartView.getChart().virtualWidth > 0)) {
			buttonPanel = new JPanel();
			buttonPanel.setMinimumSize(new Dimension(15, 18));
			buttonPanel.setPreferredSize(new Dimension(15, 18));

			add("South", buttonPanel);
			// Laying out the panel first gives buttonPanel a real height, which the bounds below
			// read.
			doLayout();
			buttonPanel.setLayout(null);

			// With a null layout the controls sit at fixed x positions: label 2 to 32, zoom out 35
			// to 55, zoom in 55 to 75.
			zoomLabel.setBounds(2, 0, 30, buttonPanel.getSize().height);
			zoomOutButton.setBounds(35, 0, 20, buttonPanel.getSize().height);
			zoomInButton.setBounds(55, 0, 20, buttonPanel.getSize().height);

			buttonPanel.add(zoomLabel);
			buttonPanel.add(zoomOutButton);
			buttonPanel.add(zoomInButton);
		}

		// If the horizontal scroll bar is needed and the navigation buttons exist, place them in the same panel
		if (chartView.getChart().virtualWidth > 0) {
			if (showControls) {
				// The bar starts at x 76, just right of the zoom-in button that ends at 75, and
				// fills the rest of the panel's width.
				int separation = 76;
				horizontalScrollBar.setBounds(separation, 0, buttonPanel.getSize().width-separation, buttonPanel.getSize().height);
				buttonPanel.add(horizontalScrollBar);
			} else
				add("South", horizontalScrollBar);

			horizontalScrollBar.removeAdjustmentListener(this);
			horizontalScrollBar.addAdjustmentListener(this);
			chartView.getChart().withScroll = true;
			chartView.getChart().repaintAlways = false;
		}

		// Add the chart view to center
		add("Center", chartView);
		doLayout();
	}

	public ChartView getChartView() {
		return chartView;
	}

	public Chart getChart() {
		return chartView.getChart();
	}

	/**
	 * The chart must be non-null, because its virtual size is read right after setChart.
	 */
	public void setChart(Chart chart) {
		// Detaches the listener from the previous chart so that it no longer changes this view's
		// cursor.
		if (chartView.getChart() != null)
			chartView.getChart().removeChartListener(chartListener);
		chartView.setChart(chart);
		// The base size is taken before any zoom scaling, so zoom always scales from the chart's
		// own virtual size.
		baseHeight = chartView.getChart().virtualHeight;
		baseWidth = chartView.getChart().virtualWidth;
		resetSizeState();
		layoutComponents();
		updateScrollBars();
		updateChartSize();
		
		if (listenToChart)
			chartView.getChart().addChartListener(chartListener);
	}
	
	/**
	 * A lastZoom of 0 differs from any positive zoomPercent, so the next updateChartSize resizes
	 * the chart.
	 */
	private void resetSizeState() {
		lastWidth = 0;
		lastHeight = 0;
		lastZoom = 0;			
	}
	/**
	 * The chart is resized before the bars are updated so the bar maxima use the rescaled virtual
	 * size. The paint runs synchronously while the wait cursor shows.
	 */
	private void applyZoom() {
		zoomLabel.setText("" + zoomPercent + "%");
		setCursor(waitCursor);
		updateChartSize();
		updateScrollBars();
		chartView.paint(chartView.getGraphics());
		setCursor(defaultCursor);
	}

	private void zoomIn() {
		// For example, at 175% with step 25, 200 is not below maxZoom 200, so the value is set
		// straight to 200.
		if (zoomPercent + zoomStep < maxZoom)
			zoomPercent += zoomStep;
		else
			zoomPercent = maxZoom;
		applyZoom();
	}

	private void zoomOut() {
		// For example, at 75% with step 25, 50 is not above minZoom 50, so the value is set to 50.
		if (zoomPercent - zoomStep > minZoom)
			zoomPercent -= zoomStep;
		else
			zoomPercent = minZoom;
		applyZoom();
	}

	private void updateScrollBars() {
		long t = System.currentTimeMillis();

		if (chartView.getChart().virtualWidth > 0) {

			int size = chartView.getSize().width;
			horizontalScrollBar.setMinimum(0);
			horizontalScrollBar.setMaximum(chartView.getChart().virtualWidth);
			// The bar spans the whole virtual width with the view's width visible; a 400-pixel
			// view gets unit 80 and block 300.
			horizontalScrollBar.setVisibleAmount(size);
			horizontalScrollBar.setUnitIncrement((int) (chartView.getSize().width * 0.2));
			horizontalScrollBar.setBlockIncrement((int) (chartView.getSize().width * 0.75));
			horizontalScrollBar.setVisible(true);

			// Keep the offset inside the scrollable range
			if (chartView.getChart().offsetX > chartView.getChart().virtualWidth
					- size) {
				// For example, with virtualWidth 1000, view 400 and offsetX 700, the offset
				// becomes 600. When the virtual width is smaller than the view, the result is
				// negative and the next check resets it to 0.
				chartView.getChart().offsetX = chartView.getChart().virtualWidth
						- size;
			}
			if (chartView.getChart().offsetX < 0)
				chartView.getChart().offsetX = 0;
			if (chartView.getChart().offsetX > chartView.getChart().virtualWidth
					- size) {
				chartView.getChart().offsetX = 0;
			}
			horizontalScrollBar.setValue(chartView.getChart().offsetX);
		}

		if (chartView.getChart().virtualHeight > 0) {
			int size = chartView.getSize().height;
			verticalScrollBar.setMinimum(0);
			verticalScrollBar.setMaximum(chartView.getChart().virtualHeight);
			verticalScrollBar.setVisibleAmount(size);
			verticalScrollBar
					.setUnitIncrement((int) (chartView.getSize().height * 0.2));
			verticalScrollBar
					.setBlockIncrement((int) (chartView.getSize().height * 0.75));
			verticalScrollBar.setVisible(true);

			// Keep the offset inside the scrollable range
			if (chartView.getChart().offsetY > chartView.getChart().virtualHeight
					- size) {
				chartView.getChart().offsetY = chartView.getChart().virtualHeight
						- size;
			}
			if (chartView.getChart().offsetY < 0)
				chartView.getChart().offsetY = 0;

			if (chartView.getChart().offsetY > chartView.getChart().virtualHeight
					- size) {
				chartView.getChart().offsetY = 0;
			}

			verticalScrollBar.setValue(chartView.getChart().offsetY);
		}

		// The controls are repositioned on each update, and the horizontal bar width is the panel
		// width minus 76, so a 500-pixel panel gives 424.
		if (showControls) {

			int separation = 76;
			zoomLabel.setBounds(2, 0, 30, buttonPanel.getSize().height);
			zoomOutButton.setBounds(35, 0, 20, buttonPanel.getSize().height);
			zoomInButton.setBounds(55, 0, 20, buttonPanel.getSize().height);
			int width = getSize().width;			
			horizontalScrollBar.setBounds(separation, 0, width-separation, buttonPanel.getSize().height);

		}
	}

	private void updateChartSize() {
		chartView.getChart().repaintAll = true;
		// Resize and make sure we mark the area to be repainted
		if (lastWidth != getSize().width || lastHeight != getSize().height || lastZoom != this.zoomPercent) {
			chartView.getChart().setSize(getSize().width, getSize().height);

			lastWidth = getSize().width;
			lastHeight = getSize().height;
			lastZoom = zoomPercent;

			if (chartView.getChart().withScroll) {
				if (showControls) {
					
					// Virtual sizes are rescaled with integer arithmetic, so base 800 at 125%
					// gives 1000. A base of 0 or -1 keeps that axis at 0, which leaves scrolling
					// off in that direction.
					if (baseHeight > 0) 
						chartView.getChart().virtualHeight = baseHeight * zoomPercent / 100;
					else 
						chartView.getChart().virtualHeight = 0;
					
					if (baseWidth > 0) 
						chartView.getChart().virtualWidth = baseWidth * zoomPercent / 100;
					else 
						chartView.getChart().virtualWidth = 0;
				}
				chartView.getChart().repaintAll = true;
			}
		}
	}

	private void onVerticalScroll(AdjustmentEvent adjustmentEvent) {
		int value;

		// Clamps the value so the visible window ends at the virtual height; with virtualHeight
		// 1000, visible 400 and event value 700, the offset becomes 600.
		if (adjustmentEvent.getValue()
				+ verticalScrollBar.getVisibleAmount() < chartView.getChart().virtualHeight) {
			value = adjustmentEvent.getValue();
		} else {
			value = chartView.getChart().virtualHeight
					- verticalScrollBar.getVisibleAmount();
		}

		if (value < 0)
			value = 0;
		verticalScrollBar.setValue(value);
		chartView.getChart().offsetY = value;

		// Reads plotters[0], so the chart must have at least one plotter. The 3D plotters force a
		// full repaint on each scroll.
		if (chartView.getChart().plotters[0] instanceof BarPlotter3D)
			chartView.getChart().repaintAll = true;
		if (chartView.getChart().plotters[0] instanceof LinePlotter3D)
			chartView.getChart().repaintAll = true;

		// Paints the panel and then the view synchronously instead of queueing a repaint.
		paint(getGraphics());
		chartView.paint(chartView.getGraphics());
	}

	private void onHorizontalScroll(AdjustmentEvent adjustmentEvent) {
		int value;

		// Same clamping as the vertical case, applied to the virtual width and offsetX.
		if (adjustmentEvent.getValue()
				+ horizontalScrollBar.getVisibleAmount() < chartView
				.getChart().virtualWidth) {
			value = adjustmentEvent.getValue();
		} else {
			value = chartView.getChart().virtualWidth
					- horizontalScrollBar.getVisibleAmount();
		}

		if (value < 0)
			value = 0;
		horizontalScrollBar.setValue(value);
		chartView.getChart().offsetX = value;

		if (chartView.getChart().plotters[0] instanceof LinePlotter3D)
			chartView.getChart().repaintAll = true;
		if (chartView.getChart().plotters[0] instanceof BarPlotter3D)
			chartView.getChart().repaintAll = true;

		paint(getGraphics());
		chartView.paint(chartView.getGraphics());
	}

	public void repaintChart() {
		// getGraphics returns null while the view is not displayable, and painting is skipped
		// then.
		if (chartView.getGraphics() != null)
			chartView.paintAll(chartView.getGraphics());
	}

	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
		if (chartView.getChart() == null) return;
		// Events from the two bars are told apart by source, since this panel listens to both.
		if (adjustmentEvent.getSource() == verticalScrollBar)
			onVerticalScroll(adjustmentEvent);
		else if (adjustmentEvent.getSource() == horizontalScrollBar)
			onHorizontalScroll(adjustmentEvent);
	}

	public void actionPerformed(ActionEvent actionEvent) {
		if (chartView.getChart() == null) return;
		String arg = actionEvent.getActionCommand();

		// Both buttons report to this one listener, so the source decides the zoom direction.
		if (actionEvent.getSource() == zoomInButton)
			zoomIn();
		if (actionEvent.getSource() == zoomOutButton)
			zoomOut();
	}
}
