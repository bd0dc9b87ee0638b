/*
 * Wraps a ChartCanvas with a horizontal slider, a vertical slider and a zoom panel, so a chart
 * whose virtual size is larger than the visible area can be scrolled and zoomed. setChart records
 * the chart's unzoomed virtual size. It then runs layoutChildren to place the widgets,
 * updateChartSize to size the chart and scale its virtual size by zoomPercent, and
 * updateScrollbars to map the chart's offsets onto the sliders, and a resize repeats these steps.
 * Moving a slider writes offsetX or offsetY into the chart and redraws. The zoom buttons change
 * zoomPercent and rerun the sizing and scrolling steps.
 */
package com.peltanor.rchart.ui;

import com.peltanor.rchart.BarPlotter3D;
import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartAdapter;
import com.peltanor.rchart.LinePlotter3D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;

public class ChartPanel extends Composite 
{

	ChartCanvas chartCanvas=null;
	
	Slider horizontalSlider=null;
	Slider verticalSlider=null;

	
	/**
	 * Also serves as the thickness of both sliders and the height of the zoom panel.
	 */
	private int buttonHeight =18;

	/**
	 * Size and zoom last applied by updateChartSize; resetZoomState zeroes them so the next call
	 * reapplies everything.
	 */
	private int lastWidth=0;
	private int lastHeight=0;
	private int lastZoom=0;
	/**
	 * Unzoomed virtual size captured in setChart; a value of 0 or less means that axis does not
	 * scroll.
	 */
	private int baseVirtualHeight=-1;
	private int baseVirtualWidth=-1;

	/* public properties */
	
	public boolean zoomControlsVisible=true;
	/**
	 * Zoom limits and step in percent; zoomIn and zoomOut clamp to the limits.
	 */
	public int maxZoom=200;
	public int minZoom=50;
	public int zoomPercent=100;
	public int zoomStep=25;

	/**
	 * Read only in setChart, so a change takes effect at the next setChart.
	 */
	public boolean chartListeningEnabled=true;
	

	private Cursor arrowCursor=null;
	private Cursor handCursor=null;
	
	
	private Button zoomInButton;
	private Button zoomOutButton;
	private Label zoomLabel;
	private Composite zoomPanel;
	
	/**
	 * Code 2 shows the hand cursor and code 3 the arrow; other codes leave the cursor as it is.
	 */
	ChartAdapter chartAdapter= new ChartAdapter () {
		 	@Override
		 	public void chartEvent(Chart chart,int eventCode) {
		 		if (eventCode==2)
		 			chartCanvas.setCursor(handCursor);
		 		if (eventCode==3)
		 			chartCanvas.setCursor(arrowCursor);
		 		
		 	}			
	};

	public ChartPanel(Composite parent,int style)
	{
		super(parent,style);
		
		chartCanvas = new ChartCanvas(this, SWT.NONE);	

		/* Horizontal and Vertical Scroll Bars */
		
		horizontalSlider = new Slider(this,  SWT.HORIZONTAL);
		verticalSlider = new Slider(this, SWT.VERTICAL);
		
		chartCanvas.setFocus();
		
		/* Zoom Panel  */

		zoomPanel = new Composite (this,SWT.NONE);
		// The two 25-pixel buttons at x 0 and 26 and the 38-pixel label at x 52 fill the 90-pixel
		// panel exactly (52+38=90).
		zoomPanel.setSize(90,buttonHeight);
		
		zoomInButton = new Button(zoomPanel, SWT.NONE);
		zoomInButton.setLocation(0,0);
		zoomInButton.setImage(new Image(getDisplay(), this.getClass().getClassLoader().
					getResourceAsStream("com/peltanor/images/plus.bmp")));
		zoomInButton.setSize(25, buttonHeight);

		zoomOutButton = new Button(zoomPanel, SWT.NONE);
		zoomOutButton.setLocation(26,0);
		zoomOutButton.setSize(25, buttonHeight);
		
		zoomOutButton.setImage(new Image(getDisplay(), this.getClass().getClassLoader().
				getResourceAsStream("com/peltanor/images/minus.bmp")));
		
		zoomLabel= new Label (zoomPanel,SWT.CENTER);
		zoomLabel.setLocation(52,0);
		zoomLabel.setSize(38, buttonHeight);
		zoomLabel.setText(""+zoomPercent+" %");
		
		
		/* Listeners */
		zoomOutButton.addSelectionListener(new  SelectionListener() {
			public void widgetDefaultSelected( SelectionEvent event ) {
            }
			public void widgetSelected( SelectionEvent event ) {
				zoomOut();
            }});
		
		zoomInButton.addSelectionListener(new  SelectionListener() {
				public void widgetDefaultSelected( SelectionEvent event ) {
	            }
				public void widgetSelected( SelectionEvent event ) {
					zoomIn();
	            }});
		
		
				
		horizontalSlider.addSelectionListener(new SelectionListener() {
		
			public void widgetDefaultSelected( SelectionEvent event ) {
			}
			
			public void widgetSelected( SelectionEvent event ) 
			{
				// The scroll and resize handlers do nothing until a chart is set, because every
				// step reads the chart.
				if (chartCanvas.getChart()==null) return;
				onHorizontalScroll();
			}});
		
		verticalSlider.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected( SelectionEvent event ) {
			}
			
			public void widgetSelected( SelectionEvent event ) 
			{
				if (chartCanvas.getChart()==null) return;
		        
				onVerticalScroll();
			}});
		
		 addControlListener( 
				new ControlListener() {
					public void controlResized( ControlEvent event ) {
                        if (chartCanvas.getChart()==null) return;
                        
						// layoutChildren runs first because it resets the chart size and places
						// the sliders whose sizes updateChartSize later reads.
						layoutChildren();
						updateScrollbars();
						updateChartSize();
					}
					public void controlMoved( ControlEvent event ) {
					}
				} ); 
		  
		  arrowCursor= new Cursor(parent.getDisplay(),SWT.CURSOR_ARROW);
		  handCursor= new Cursor(parent.getDisplay(),SWT.CURSOR_HAND);
				   
	}

	/**
	 * Resets the chart's size, then reserves buttonHeight pixels on the right when virtualHeight>0
	 * and at the bottom when virtualWidth>0; a 500x400 panel scrolling both ways gives a 482x382
	 * canvas, with the vertical slider at x=482 and 382 tall.
	 */
	private void layoutChildren() {
	    
	    int slidersSize=0;
		int hSlidersSize=0;
		
		chartCanvas.getChart().resetSize();
		
		if ((chartCanvas.getChart().virtualWidth>0))
		{
			hSlidersSize=buttonHeight;
		}

		if ((chartCanvas.getChart().virtualHeight>0))
		{
			slidersSize=buttonHeight;
		}

		chartCanvas.setSize(getSize().x-slidersSize,getSize().y-hSlidersSize);
		chartCanvas.setLocation(0,0);
			
		
			
		// The zoom panel sits at the bottom left only when enabled and at least one axis scrolls;
		// the horizontal slider then starts to its right.
		if (zoomControlsVisible&&((chartCanvas.getChart().virtualHeight>0)||(chartCanvas.getChart().virtualWidth>0)))
		{
			zoomPanel.setVisible(true);
			zoomPanel.setLocation(0,chartCanvas.getSize().y);
		}
		else
		{
			zoomPanel.setVisible(false);
		}

		if ((chartCanvas.getChart().virtualWidth>0))
		{
			if (zoomControlsVisible)
			{
				horizontalSlider.setLocation(zoomPanel.getSize().x,chartCanvas.getSize().y);
				// With a 500-pixel panel this gives a 500-18-90=392 pixel slider.
				horizontalSlider.setSize(getSize().x-slidersSize-zoomPanel.getSize().x,hSlidersSize);
			}
			else
			{
				horizontalSlider.setSize(getSize().x-slidersSize,hSlidersSize);
				horizontalSlider.setLocation(0,chartCanvas.getSize().y);
			}
			
			horizontalSlider.setVisible(true);
			// withScroll is only ever set to true here; updateChartSize uses it to shrink the
			// chart by the slider thickness.
			chartCanvas.getChart().withScroll=true;
		}
		else
			horizontalSlider.setVisible(false);
		
		if ((chartCanvas.getChart().virtualHeight>0))
		{
			verticalSlider.setSize(slidersSize,getSize().y-hSlidersSize);
			verticalSlider.setLocation(chartCanvas.getSize().x,0);
			verticalSlider.setVisible(true);
			
			chartCanvas.getChart().withScroll=true;
		}
		else
			verticalSlider.setVisible(false);

		
	}
	
    public Chart getChart() {
        return chartCanvas.getChart();
     }
    
    
	
	public void setChart(Chart chart)
	{
		
		if (chartCanvas.getChart()!=null)
		chartCanvas.getChart().removeChartListener(chartAdapter);	
		
		chartCanvas.setChart(chart);
		// zoomPercent is kept, so the current zoom is applied to the new chart's base virtual
		// size.
		baseVirtualHeight=chartCanvas.getChart().virtualHeight;
		baseVirtualWidth=chartCanvas.getChart().virtualWidth;
		
		// Zeroing the cached size makes the following updateChartSize apply the size and zoom even
		// if the panel has not changed.
		resetZoomState();
		layoutChildren();
		updateChartSize();
		updateScrollbars();
		
		if (chartListeningEnabled)
		chartCanvas.getChart().addChartListener(chartAdapter);	
	}
	
	
	private void onVerticalScroll() {
		
		int value,maxValue;
		
		
		value=verticalSlider.getSelection();
		
		// The offset is min(selection, virtualHeight - height), floored at 0; for virtualHeight
		// 1000, height 300 and selection 800 it becomes 700.
		if (value+chartCanvas.getChart().getHeight()<chartCanvas.getChart().virtualHeight)
			maxValue=value;  
		else
			maxValue=chartCanvas.getChart().virtualHeight-chartCanvas.getChart().getHeight();
		
					
		if  (maxValue<0) maxValue=0; 
		
	
		
		chartCanvas.getChart().offsetY=maxValue;
		
		 // Reads plotters[0], so the chart needs at least one plotter; a first plotter that is a
		 // 3D bar or line plotter gets a full repaint.
		 if (chartCanvas.getChart().plotters[0]  instanceof BarPlotter3D)
        {
        	chartCanvas.getChart().repaintAll=true;
        		
        }
        if (chartCanvas.getChart().plotters[0]  instanceof LinePlotter3D)
        {
        	chartCanvas.getChart().repaintAll=true;
        		
        }
        
        chartCanvas.redraw();
	}

	private void onHorizontalScroll() {
		
		int value,maxValue;
		
		
		value=horizontalSlider.getSelection();
		
		if (value+chartCanvas.getChart().getWidth()<chartCanvas.getChart().virtualWidth)
			maxValue=value;  
		else
			maxValue=chartCanvas.getChart().virtualWidth-chartCanvas.getChart().getWidth();
		
					
		if  (maxValue<0) maxValue=0; 
		

		chartCanvas.getChart().offsetX=maxValue;
        
        if (chartCanvas.getChart().plotters[0]  instanceof LinePlotter3D)
        {
        	chartCanvas.getChart().repaintAll=true;
        		
        }
        if (chartCanvas.getChart().plotters[0]  instanceof BarPlotter3D)
        {
        	chartCanvas.getChart().repaintAll=true;
        		
        }
        
        chartCanvas.redraw();
	}

	
	private void resetZoomState() {
		lastWidth=0;
		lastHeight=0;
		lastZoom=0;
		
	}

	private void refreshZoom() {
		
		zoomLabel.setText(""+zoomPercent+" %");
		updateChartSize();
		updateScrollbars();
		chartCanvas.redraw();
	}

	private void zoomIn() {
		
		// From 190 with step 25, 215 is not below 200, so the zoom clamps to 200; zoomOut likewise
		// clamps 60 down to 50.
		if (this.zoomPercent+zoomStep<maxZoom)
			zoomPercent+=zoomStep;
		else
			zoomPercent=maxZoom;
		
		refreshZoom();
	}
	
	private void zoomOut()
	{
		if (this.zoomPercent-zoomStep>minZoom)
			zoomPercent-=zoomStep;
		else
			zoomPercent=minZoom;
		
		refreshZoom();
	}

	private void updateScrollbars() {
		
		int w;
		
		
		/* calculate horizontal scroll parameters */
		
		if ((chartCanvas.getChart().virtualWidth>0))
		{
			w=chartCanvas.getChart().getWidth();
			
			horizontalSlider.setMinimum(0);
			// With maximum virtualWidth and thumb equal to the visible width, the selection ranges
			// over 0..virtualWidth-width; a 400-pixel width gives increments of 80 and 300.
			horizontalSlider.setMaximum(chartCanvas.getChart().virtualWidth);
			horizontalSlider.setIncrement((int) (chartCanvas.getChart().getWidth()*0.2));
			horizontalSlider.setPageIncrement((int) (chartCanvas.getChart().getWidth()*0.75));
			
			
			// Clamps offsetX into [0, virtualWidth - w]; when the virtual width is below the
			// visible width that bound is negative and the offset ends at 0.
			if (chartCanvas.getChart().offsetX>chartCanvas.getChart().virtualWidth-w) 
				chartCanvas.getChart().offsetX=chartCanvas.getChart().virtualWidth-w;
			
			if (chartCanvas.getChart().offsetX<0) 
				chartCanvas.getChart().offsetX=0;
			
			if (chartCanvas.getChart().offsetX>chartCanvas.getChart().virtualWidth-w) 
				chartCanvas.getChart().offsetX=0;
			
			horizontalSlider.setThumb(w);
			
			horizontalSlider.setSelection(chartCanvas.getChart().offsetX);
		}
		
		/* calculate vertical scroll parameters */
		
		if ((chartCanvas.getChart().virtualHeight>0))
		{
			w=chartCanvas.getChart().getHeight();
			
			verticalSlider.setMinimum(0);
			verticalSlider.setMaximum(chartCanvas.getChart().virtualHeight);
			verticalSlider.setIncrement((int)((double) chartCanvas.getChart().getHeight()*0.2));
			verticalSlider.setPageIncrement((int) (chartCanvas.getChart().getHeight()*0.75));
			
			if (chartCanvas.getChart().offsetY>chartCanvas.getChart().virtualHeight-w) 
				chartCanvas.getChart().offsetY=chartCanvas.getChart().virtualHeight-w;
			
			if (chartCanvas.getChart().offsetY<0) 
				chartCanvas.getChart().offsetY=0;
			
			if (chartCanvas.getChart().offsetY>chartCanvas.getChart().virtualHeight-w) 
				chartCanvas.getChart().offsetY=0;
			
			verticalSlider.setThumb(w);
			verticalSlider.setSelection(chartCanvas.getChart().offsetY);
		}

	
	}

	private void updateChartSize() {
		
		// repaintAll is set on every call, while the sizing below runs only when the panel size or
		// the zoom has changed.
		chartCanvas.getChart().repaintAll=true;
		
		if ((lastWidth!=getSize().x)||(lastHeight!=getSize().y)||(lastZoom!=zoomPercent))
		{
			// The chart first takes the full panel size; with scrolling it is resized again below.
			chartCanvas.getChart().setSize(getSize().x,getSize().y);
			
			lastWidth=getSize().x;
			lastHeight=getSize().y;
			lastZoom=zoomPercent;
			
			if (chartCanvas.getChart().withScroll)
			{
				// Virtual sizes scale with integer division, so a base of 333 at 125% gives 416;
				// with zoom controls hidden they are left unchanged.
				if (zoomControlsVisible)
				{
					if (baseVirtualHeight>0)
						chartCanvas.getChart().virtualHeight=baseVirtualHeight*zoomPercent/100;
					else
						chartCanvas.getChart().virtualHeight=0;
					
					if (baseVirtualWidth>0)
						chartCanvas.getChart().virtualWidth=baseVirtualWidth*zoomPercent/100;
					else
						chartCanvas.getChart().virtualWidth=0;
				}
				
				// Each axis with a positive base virtual size loses the slider thickness, so a
				// 500x400 panel gives 501-18=483 by 401-18=383.
				int w=1+getSize().x;
				if ((baseVirtualHeight>0)) w=w-verticalSlider.getSize().x;
								
				int h=1+getSize().y;
				if ((baseVirtualWidth>0)) h=h-horizontalSlider.getSize().y;
				
				chartCanvas.getChart().repaintAll=true;
				chartCanvas.getChart().setSize(w,h);
			}
			
			
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		
		// The checks skip cursors never created or already disposed.
		if (this.handCursor!=null)
		if ((!handCursor.isDisposed())) 
		handCursor.dispose();
		
		if (this.arrowCursor!=null)
			if ((!arrowCursor.isDisposed())) 
		arrowCursor.dispose();
		
		
	}

	public void refreshChart()
	{
		// Repaints without updating size or scroll state.
		chartCanvas.redraw();
	}
}
