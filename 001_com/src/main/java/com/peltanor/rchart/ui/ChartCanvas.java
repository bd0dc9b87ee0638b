/*
 * Hosts one Chart on an SWT canvas, painting it through a ChartGraphics wrapper built around each
 * paint event's GC and passing mouse moves and button releases on to it. The chart is sized to the
 * canvas on every resize and again before every paint. The canvas also listens to the chart and
 * repaints on some of its event codes. setChart moves that listener from the old chart to the new
 * one, so only the current chart notifies the canvas.
 */
package com.peltanor.rchart.ui;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartListener;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.ChartGraphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ChartCanvas extends Canvas implements ChartListener{

	private Chart chart=null;
    
    
    public ChartCanvas( Composite parent, int style ) {
        
    	// SWT.NO_BACKGROUND stops SWT clearing the area before painting, so the chart's own paint
    	// has to cover the whole client area.
    	super( parent, SWT.NO_BACKGROUND | style );
  
    	addPaintListener( 
            new PaintListener() {
                public void paintControl( PaintEvent event ) {
                    paintChart( event );
                }
            } );  
      
    	 addMouseMoveListener( new MouseMoveListener() {
             
             public void mouseMove( MouseEvent event ) {
                 handleMouseMove( event );
             }      
         } );
      
         // Only the button release is used, so a click reaches the chart without coordinates or
         // button number.
         addMouseListener( new MouseAdapter() {
            
             @Override
             public void mouseUp( MouseEvent event ) {
                 handleMouseClick();
             }      
         } );
         
    	 addControlListener( 
                 new ControlListener() {
                     public void controlResized( ControlEvent event ) {
                         updateChartSize();
                     }             
                	 public void controlMoved( ControlEvent event ) {
                     }
                 } );
    }
   
    private void handleMouseMove( MouseEvent event ) {
        
     
    	if (chart!=null)
    		chart.mouseMoved(event.x,event.y);
        
    }
    
    private void handleMouseClick(  ) {
      
    	if (chart!=null)
    		chart.mouseClick();
         
     }


    public Chart getChart() {
       return chart;
    }

    public void setChart( Chart chart ) {
    	
    	// Unregisters from the previous chart so it stops sending events to this canvas once
    	// replaced.
    	if (this.chart!=null)
    	    this.chart.removeChartListener(this);
    	  
    		
      this.chart = chart;
      this.chart.addChartListener(this);
      
    
    }
   
    protected void updateChartSize() {
       
    	if (chart==null)
    		return;
    	// The chart is one pixel larger than the canvas on each axis, so a 400x300 canvas gives a
    	// 401x301 chart.
    	chart.setWidth( 1+getSize().x );
        chart.setHeight( 1+getSize().y );
       
    }

    protected void paintChart( PaintEvent event ) {
        try {
            // Sizing again here means the chart lays out to the current area even when no resize
            // event came first.
            updateChartSize();
            ChartGraphics g = ChartResources.createPainter( event.gc );
            
            chart.paint( g );
            g.endDrawing();
        } catch (Exception ex) {
        	// Any failure while painting is printed and the paint abandoned rather than passed
        	// into the SWT event loop.
        	ex.printStackTrace();
        }
    }
    
	public void paintUserExit(Chart chart, ChartGraphics g) {
		
		
	}

	public void chartEvent(Chart chart, int eventCode) {
		
		// Code 4 redraws at once on the calling thread, code 1 goes through
		// ChartResources.runInBackground, and all other codes are ignored.
		if (eventCode==4)
			redraw();

		// redraw asynchronously, skipping a canvas that has been disposed meanwhile
		
		if (eventCode==1) 
		{
			ChartResources.runInBackground(new Runnable() {
				public void run() {
                    if (!isDisposed())
                        redraw();
				}
			});			
		}
		 
		
	}

}
