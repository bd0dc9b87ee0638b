/*
 * Wraps a ChartView in an AWT panel that adds scrollbars and a zoom toolbar when the chart has a
 * positive virtual width or height. setChart records the chart's base virtual sizes, rebuilds the
 * layout, then syncs the scrollbars and the zoomed virtual size, and a resize repeats those three
 * steps. The zoom buttons change zoom and rescale the virtual size from the base values. Scrollbar
 * events clamp their value into the chart's offsetX or offsetY and repaint at once. The chart is
 * shared state: this panel writes its offsets, virtual sizes and the flags withScroll,
 * repaintAlways and repaintAll.
 */
package com.peltanor.rchart.viewer;

import com.peltanor.rchart.BarPlotter3D;
import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartAdapter;
import com.peltanor.rchart.LinePlotter3D;
import com.peltanor.rchart.zoom.ChartView;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.MemoryImageSource;

/**
 * A panel for scrolling and zooming
 */
public class ChartScrollPanel extends Panel implements AdjustmentListener, ActionListener {
    /**
     * Row-major 14 by 14 pixel array, 196 entries with 14 per row, that IconButton passes to
     * MemoryImageSource for the zoom-in button.
     */
    private int[] increaseIconPixels =
    {
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080, 0xff000080, 0xff000080, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xc0c0c0
    };

    /**
     * Same 14 by 14 layout as increaseIconPixels, used for the zoom-out button.
     */
    private int[] decreaseIconPixels =
    {
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080, 0xff000080, 0xff000080, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000,
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xc0c0c0
    };

    private Scrollbar horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
    private Scrollbar verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
    private ChartView chartView = new ChartView();

    /**
     * Static, so every panel instance shares these cursors.
     */
    private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    private static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private IconButton increaseButton = new IconButton(increaseIconPixels);
    private IconButton decreaseButton = new IconButton(decreaseIconPixels);
    private Label percentLabel = new Label("100%");
    private Panel toolbar = new Panel();
    /**
     * Size and zoom last applied to the chart; updateVirtualSize compares against them and skips
     * work while all three match. Starting values never match a real size, so the first call
     * always applies.
     */
    private int lastWidth = 0, lastHeight = 0;
    private int lastZoom = 0;
    /**
     * Chart virtual sizes at 100% zoom, captured in setChart; zoomed sizes are always computed
     * from these, so repeated zooming does not compound.
     */
    private int baseVirtualHeight = -1, baseVirtualWidth = -1;

    // Configurable policy
    public boolean showToolbar = true;
    /**
     * Zoom bounds and step are in percent and are enforced only by zoomIn and zoomOut; setZoom
     * stores whatever it is given.
     */
    public int maxZoom = 200;
    public int minZoom = 50;
    public int zoom = 100;
    public int zoomStep = 25;
    /**
     * Read only inside setChart, so changing it affects only charts set afterwards.
     */
    public boolean listenToChart = true;

    /**
     * Listens to chart events to update the cursor
     */
    ChartAdapter chartListener = new ChartAdapter() {

            // Event type 2 switches the view to the hand cursor and type 3 restores the default;
            // other types are ignored.
            public void chartEvent(Chart chart, int eventType) {
                if (eventType == 2) {
                    chartView.setCursor(handCursor);
                }

                if (eventType == 3) {
                    chartView.setCursor(defaultCursor);
                }
            }
        };

    /**
     *  Constructor
     */
    public ChartScrollPanel() {
        // Negative values force the first updateVirtualSize to resize the chart, because no real
        // panel size equals -1.
        lastWidth = -1;
        lastHeight = -1;

        increaseButton.addActionListener(this);
        decreaseButton.addActionListener(this);

        // A resize before any chart is set is ignored, since every step below dereferences the
        // chart.
        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    if (chartView.getChart() == null) {
                        return;
                    }

                    layoutComponents();
                    updateScrollbars();
                    updateVirtualSize();
                }
            });
    }

    /**
     * Returns the preferred size
     */
    public Dimension getPreferredSize() {
        // Fixed 300 by 300 regardless of chart content.
        return (new Dimension(300, 300));
    }

    /**
     * Adds the panel, scrollbars
     */
    private void layoutComponents() {
        // Rebuilds the layout from scratch on each call, so it can run again after a resize or a
        // new chart without leaving stale children.
        removeAll();
        setLayout(new BorderLayout(0, 0));

        // Scrollbars
        if (chartView.getChart().virtualHeight > 0) {
            add("East", verticalScrollbar);
            verticalScrollbar.doLayout();
            // Removing before adding keeps exactly one registration of this listener, however
            // often the layout is rebuilt.
            verticalScrollbar.removeAdjustmentListener(this);
            verticalScrollbar.addAdjustmentListener(this);
            chartView.getChart().withScroll = true;
            chartView.getChart().repaintAlways = false;
        }

        // The toolbar appears only when some scrolling is possible; with neither virtual size
        // positive, the chart view fills the panel alone.
        if (showToolbar && ((chartView.getChart().virtualHeight > 0) || (chartView.getChart().virtualWidth > 0))) {
            // A new ToolbarPanel replaces the old one each time; its fixed height of 15 is what
            // BorderLayout gives the South area.
            toolbar = new ToolbarPanel(15);
            add("South", toolbar);
            // Lays out first so the toolbar has a real height before its children are placed with
            // absolute bounds in the null layout below.
            doLayout();
            toolbar.setLayout(null);
            percentLabel.setBounds(2, 0, 30, toolbar.getSize().height);
            // Label spans x 2 to 32, the minus button 35 to 55 and the plus button 55 to 75, which
            // is why the horizontal scrollbar starts at x 76.
            decreaseButton.setBounds(35, 0, 20, toolbar.getSize().height);
            increaseButton.setBounds(55, 0, 20, toolbar.getSize().height);
            toolbar.add(percentLabel);
            toolbar.add(decreaseButton);
            toolbar.add(increaseButton);
            increaseButton.repaint();
            decreaseButton.repaint();
        }

        if (chartView.getChart().virtualWidth > 0) {
            if (showToolbar) {
                // With the toolbar shown, the horizontal scrollbar sits in the toolbar to the
                // right of the buttons instead of taking its own South slot.
                horizontalScrollbar.setBounds(76, 0, toolbar.getSize().width - 76,
                    toolbar.getSize().height);
                toolbar.add(horizontalScrollbar);
            } else {
                add("South", horizontalScrollbar);
            }

            horizontalScrollbar.removeAdjustmentListener(this);
            horizontalScrollbar.addAdjustmentListener(this);
            chartView.getChart().withScroll = true;
            chartView.getChart().repaintAlways = false;
        }

        add("Center", chartView);

        doLayout();
    }

    /**
     * @return the Chart
     */
    public Chart getChart() {
        return (chartView.getChart());
    }

    /**
     * Sets de Chart
     * @param chart	the chart to show
     */
    public void setChart(Chart chart) {
        if (chartView.getChart() != null) {
            chartView.getChart().removeChartListener(chartListener);
        }

        chartView.setChart(chart);
        // Captured before the size cache is reset and the layout is rebuilt, so later zoom steps
        // scale from the chart's own values.
        baseVirtualHeight = chartView.getChart().virtualHeight;
        baseVirtualWidth = chartView.getChart().virtualWidth;
        // Clearing the cache makes the following updateVirtualSize reapply size and zoom to the
        // new chart even if the panel size is unchanged.
        resetSizeCache();
        // layoutComponents must come before updateVirtualSize because it sets the chart's
        // withScroll flag, which that method checks.
        layoutComponents();
        updateScrollbars();
        updateVirtualSize();

        // The listener is added only after the old chart's listener was removed above, so a chart
        // swap does not leave the old chart driving this panel's cursor.
        if (listenToChart) {
            chartView.getChart().addChartListener(chartListener);
        }
    }

    private void resetSizeCache() {
        lastWidth = (lastHeight = (lastZoom = 0));
    }

    /**
     *  Sets the zoom percent.
     *  @param zoom		the new percent 25, 100, 150, 200, ...
     */
    public void setZoom(int zoom) {
        // Stored without clamping to minZoom or maxZoom.
        this.zoom = zoom;
        updateZoom();
    }

    /**
     * Updates the actual zoom percent
     */
    private void updateZoom() {
        // The label is updated even with no chart, so a zoom set before setChart still shows the
        // right percent.
        percentLabel.setText("" + zoom + "" + "%");

        if (chartView.getChart() == null) {
            return;
        }

        // Virtual size is rescaled before the scrollbars are updated so their maximum reflects the
        // new zoom.
        updateVirtualSize();
        updateScrollbars();

        setCursor(waitCursor);
        // Paints synchronously through the view's current Graphics, skipped when the view has none
        // yet.
        Graphics g = chartView.getGraphics();

        if (g != null) {
            chartView.paint(g);
        }

        setCursor(defaultCursor);
    }

    private void zoomIn() {
        // Steps up and saturates at maxZoom; with zoom 175, step 25 and max 200, 200 is not below
        // 200, so zoom becomes exactly 200.
        if ((zoom + zoomStep) < maxZoom) {
            zoom += zoomStep;
        } else {
            zoom = maxZoom;
        }

        updateZoom();
    }

    private void zoomOut() {
        // Steps down and saturates at minZoom; with zoom 75, step 25 and min 50, 50 is not above
        // 50, so zoom becomes 50.
        if ((zoom - zoomStep) > minZoom) {
            zoom -= zoomStep;
        } else {
            zoom = minZoom;
        }

        updateZoom();
    }

    /*
     * Sets the position
     */
    private void updateScrollbars() {
        int visibleHeight, visibleWidth;

        // Scrollbar range is 0 to the virtual width with the view width as the visible amount;
        // clicks move 20% and page moves 75% of the view width.
        if (chartView.getChart().virtualWidth > 0) {
            visibleWidth = chartView.getSize().width;
            horizontalScrollbar.setMinimum(0);
            horizontalScrollbar.setMaximum(chartView.getChart().virtualWidth);
            horizontalScrollbar.setVisibleAmount(visibleWidth);
            horizontalScrollbar.setUnitIncrement((int) (chartView.getSize().width * 0.2));
            horizontalScrollbar.setBlockIncrement((int) (chartView.getSize().width * 0.75));
            horizontalScrollbar.setVisible(true);

            // Keeps the offset within the scrollable range; with virtual width 800, visible 300
            // and offset 600, the offset becomes 500.
            if ((chartView.getChart().offsetX) > ((chartView.getChart().virtualWidth - visibleWidth))) {
                chartView.getChart().offsetX = (chartView.getChart().virtualWidth - visibleWidth);
            }

            if ((chartView.getChart().offsetX) < 0) {
                chartView.getChart().offsetX = 0;
            }

            // When the virtual width is smaller than the view, the limit is negative; the offset
            // is then already 0, and this keeps it there.
            if (chartView.getChart().offsetX > (chartView.getChart().virtualWidth - visibleWidth)) {
                chartView.getChart().offsetX = 0;
            }

            horizontalScrollbar.setValue(chartView.getChart().offsetX);
        }

        if (chartView.getChart().virtualHeight > 0) {
            visibleHeight = chartView.getSize().height;
            verticalScrollbar.setMinimum(0);
            verticalScrollbar.setMaximum(chartView.getChart().virtualHeight);
            verticalScrollbar.setVisibleAmount(visibleHeight);
            verticalScrollbar.setUnitIncrement((int) (chartView.getSize().height * 0.2));
            verticalScrollbar.setBlockIncrement((int) (chartView.getSize().height * 0.75));
            verticalScrollbar.setVisible(true);

            // Same clamping as the horizontal case, applied to offsetY against the virtual height.
            if ((chartView.getChart().offsetY) > (chartView.getChart().virtualHeight - visibleHeight)) {
                chartView.getChart().offsetY = (chartView.getChart().virtualHeight - visibleHeight);
            }

            if (chartView.getChart().offsetY < 0) {
                chartView.getChart().offsetY = 0;
            }

            if (chartView.getChart().offsetY > (chartView.getChart().virtualHeight - visibleHeight)) {
                chartView.getChart().offsetY = 0;
            }

            verticalScrollbar.setValue(chartView.getChart().offsetY);
        }

        // Update the toolbar
        if (showToolbar) {
            // Re-places the toolbar children after a resize; the horizontal scrollbar spans from x
            // 76 to the panel's full width.
            percentLabel.setBounds(2, 0, 30, toolbar.getSize().height);
            decreaseButton.setBounds(35, 0, 20, toolbar.getSize().height);
            increaseButton.setBounds(55, 0, 20, toolbar.getSize().height);

            int newScrollBarSize = getSize().width;
            horizontalScrollbar.setBounds(76, 0, newScrollBarSize - 76, toolbar.getSize().height);
        }
    }

    /**
     *  Updates the chart size and, in scroll mode, its virtual size for the current zoom
     */
    private void updateVirtualSize() {
        // In the scroll mode chart enlarges its size acording to the zoom
        chartView.getChart().repaintAll = true;

        // Only a change in panel width, height or zoom resizes the chart and rescales its virtual
        // size; otherwise just repaintAll is set.
        if ((lastWidth != getSize().width) || (lastHeight != getSize().height) ||
                (lastZoom != zoom)) {
            chartView.getChart().setSize(getSize().width, getSize().height);
            lastWidth = getSize().width;
            lastHeight = getSize().height;
            lastZoom = zoom;

            // Virtual sizes are rescaled only in scroll mode with the toolbar shown; with base 600
            // and zoom 150, 600 * 150 / 100 gives 900.
            if (chartView.getChart().withScroll) {
                if (showToolbar) {
                    if (baseVirtualHeight > 0) {
                        chartView.getChart().virtualHeight = baseVirtualHeight * zoom / 100;
                    } else {
                        chartView.getChart().virtualHeight = 0;
                    }

                    if (baseVirtualWidth > 0) {
                        chartView.getChart().virtualWidth = baseVirtualWidth * zoom / 100;
                    } else {
                        chartView.getChart().virtualWidth = 0;
                    }
                }

                chartView.getChart().repaintAll = true;
            }
        }
    }

    private void onVerticalScroll(AdjustmentEvent e) {
        int value;

        // Keeps the bottom of the visible window inside the virtual height; with virtual height
        // 900, visible amount 300 and value 700, the value becomes 600.
        if ((e.getValue() + verticalScrollbar.getVisibleAmount()) < chartView.getChart().virtualHeight) {
            value = e.getValue();
        } else {
            value = chartView.getChart().virtualHeight - verticalScrollbar.getVisibleAmount();
        }

        // A virtual height smaller than the visible amount gives a negative limit, which is raised
        // to 0.
        if (value < 0) {
            value = 0;
        }

        // Writes the clamped value back so the scrollbar thumb matches the chart offset.
        verticalScrollbar.setValue(value);

        chartView.getChart().offsetY = value;

        // Charts whose first plotter is a 3D bar or 3D line plotter are flagged for a full repaint
        // on scroll.
        if (chartView.getChart().plotters[0] instanceof BarPlotter3D) {
            chartView.getChart().repaintAll = true;
        }

        if (chartView.getChart().plotters[0] instanceof LinePlotter3D) {
            chartView.getChart().repaintAll = true;
        }

        // Repaint the panel itself, including the scrollbar
        paint(getGraphics());

        // Paints immediately through the Graphics objects rather than queuing a repaint, so the
        // chart follows the thumb while dragging.
        chartView.paint(chartView.getGraphics());
    }

    private void onHorizontalScroll(AdjustmentEvent e) {
        int value;

        // Same clamping as onVerticalScroll, using the virtual width and the horizontal visible
        // amount.
        if ((e.getValue() + horizontalScrollbar.getVisibleAmount()) < chartView.getChart().virtualWidth) {
            value = e.getValue();
        } else {
            value = chartView.getChart().virtualWidth - horizontalScrollbar.getVisibleAmount();
        }

        if (value < 0) {
            value = 0;
        }

        horizontalScrollbar.setValue(value);

        chartView.getChart().offsetX = value;

        if (chartView.getChart().plotters[0] instanceof LinePlotter3D) {
            chartView.getChart().repaintAll = true;
        }

        if (chartView.getChart().plotters[0] instanceof BarPlotter3D) {
            chartView.getChart().repaintAll = true;
        }

        // Repaint the panel itself, including the scrollbar
        paint(getGraphics());

        chartView.paint(chartView.getGraphics());
    }

    public void repaintChart() {
        if (chartView.getGraphics() != null) {
            // paintAll also paints the view's child components, and nothing happens while the view
            // has no Graphics.
            chartView.paintAll(chartView.getGraphics());
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Scroll events that arrive before any chart is set are ignored.
        if (chartView.getChart() == null) {
            return;
        }

        // Process scrolling
        if (e.getSource() == verticalScrollbar) {
            onVerticalScroll(e);
        } else if (e.getSource() == horizontalScrollbar) {
            onHorizontalScroll(e);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (chartView.getChart() == null) {
            return;
        }

        String command = e.getActionCommand();

        // Buttons are told apart by source, not by action command.
        if (e.getSource() == increaseButton) {
            zoomIn();
        }

        if (e.getSource() == decreaseButton) {
            zoomOut();
        }
    }

    /**
     * The Panel used for the toolbar
     */
    class ToolbarPanel extends Panel {
        private int height;

        public ToolbarPanel(int height) {
            this.height = height;
        }

        /**
         * Width 0 with a fixed height: BorderLayout stretches the width across the panel and keeps
         * only this height.
         */
        public Dimension getMinimumSize() {
            return (new Dimension(0, height));
        }

        public Dimension getPreferredSize() {
            return (new Dimension(0, height));
        }
    }

    /**
     *  The button for the toolbar
     */
    class IconButton extends Button {
        Image iconImage = null;

        public IconButton(int[] pixels) {
            super("");
            // Builds the icon from the pixel array as a 14 by 14 image with offset 0 and a scan
            // width of 14 pixels.
            iconImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(14, 14, pixels, 0, 14));
            iconImage.getWidth(null);
        }

        public void paint(Graphics g) {
            // Draws the icon after the normal button painting so it appears on top, at x 2 and y
            // 1.
            super.paint(g);
            g.drawImage(iconImage, 2, 1, null);
        }
    }
}
