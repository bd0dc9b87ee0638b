package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.Point;
import com.peltanor.rchart.drawing.Polygon;
import com.peltanor.rchart.drawing.ChartResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Draws each data serie as a round gauge whose needles point at values mapped onto the arc from
 * startAngle to endAngle.
 */
public class GaugePlotter extends Plotter
{
		// Thickness of the needle base, % : 0(very thin)- 100 (same radius as needles).
		public int needleBase = 8;
		
		// Modifies the size of the gauge
		public double radiusModifier=1;
		
		// Style of the external border. Null : no border
		public LineStyle border = new LineStyle(2.0f,ChartResources.createBitmapNamed(ChartColor.FOREGROUND),1);
		
		// Private
			private Vector items = new Vector(10);
			
		
		// Axis
			// Margin between ticks and labels for axis 1, Positive: outside of gauge border Negative: inside of gauge
			public int axis1LabelMargin = 10;
			
			// Margin between ticks and labels for axis labels. Positive: outside of gauge border Negative: inside of gauge
			public int axis2LabelMargin = -20;
			
			// Margin between border of gauge and axis 2 ticks. Positive: outside of gauge border Negative: inside of gauge
			public int axis2Margin = 40;
						
			// Margin between border of gauge and axis ticks. Positive: outside of gauge border Negative: inside of gauge
			public int axis1Margin = 5;
			
			// Numerical axis
			public Axis axis1;

			// Labels axis
			public Axis axis2;
			
		// Data
			// Color for max zone
			public FillStyle maxZoneColor = new FillStyle(ChartResources.createBitmapNamed(ChartColor.ALERT));

			// Width of zone
			public int maxminZoneWidth = 50;
			
			// Margin between border and start of max zone
			public int maxminZoneMargin = 5;
						
			// Start at what value the Max, zone is located. In data coordinates. Must be > 0 to be effective. Assumes that the end of the zone is the end of the axis
			public double maxZone = -1;
			
			// Color for min zone
			public FillStyle minZoneColor = new FillStyle(ChartResources.createBitmapNamed(ChartColor.CAUTION));
			
			// End at what value the min, zone is located. In data coordinates. Must be > 0 to be effective. Assumes that the beginning the zone is the beginning of the axis
			public double minZone = -1;
					
			// Initial angle of gauges, degrees
			public int startAngle = -20;
			
			// Final angle of gauges, degrees
			public int endAngle = 200;
			
		
		// Back of gauge
			// Fill style used to paint gauge. Null: Transparent
			public FillStyle gaugeback = new FillStyle(ChartResources.createBitmapNamed(ChartColor.BACKGROUND));

		
		// Sub Plotters
		
			// Private
  				private int angleSpan=0;
					
					private int centerX=0;
					private int centerY=0;
				
			// Sub gauge at top
				public GaugePlotter subGauge1=null;
			
			// Sub gauge at bottom
				public GaugePlotter subGauge2=null;
					
			// Parent Gauge, null if top
				protected GaugePlotter parentGauge=null;
					
			// Size of sub gauges (% of container) 
				public int subGaugeSize = 30;
		
		/**
		 * A gauge cannot be combined with other plotters and draws its own scales instead of the
		 * chart axes.
		 */
		public GaugePlotter(){
			combinable = false;
			needsAxis = 0;
		 }
	 
	// Overrides
		
		// Paint plot
		@Override
		protected void paintSeries(ChartGraphics g, DataSerie p,int serieNumber) {
			
			int polar = 0; //1=Polar, 0, Not polar(180 degrees)
			
			// Make sure the gauges are round
        	int radiusAboluteValue=height;
        	
        	// The smaller of width and height is used so the gauge stays circular.
        	if (width<radiusAboluteValue) radiusAboluteValue = width;
        	
        	radiusAboluteValue = (int)(radiusAboluteValue*radiusModifier );
			
			// Without the numerical axis there is no scale to place needles on, so only an error
			// message is painted.
			if (axis1==null) {
				g.setColor(ChartResources.createBitmapNamed(ChartColor.ALERT));
				g.drawString("Error: No axis/scale has been defined",30,30);
				return;
			}
			
			int x,y;
				   
			// Center gauge
			x=(this.width-radiusAboluteValue)/2;
			y=(this.height-radiusAboluteValue)/2;	
				   
			// Hot areas are rebuilt on every paint so old needle positions are not kept.
			p.hotAreas.removeAllElements();
				   
			drawGauge(g,p,serieNumber,x,y,radiusAboluteValue,false);
		
		}
		
		
		/**
		 * Draws the face, zones, scales, border, sub gauges and needles; subGauge is true when
		 * called from a parent gauge, which stops further nesting.
		 */
		protected void drawGauge(ChartGraphics g, DataSerie p, int serieNumber, int initialX, int initialY, int radiusAboluteValue, boolean subGauge) {
			
			int polar=0;
			
			// Angles beyond 180 need the full circle, so the face is painted as a disc instead of
			// a half disc.
			if (startAngle>180 || endAngle>180) polar=1;
						   		   
			if (!(p instanceof GaugeDataSerie)) return;
		   
			GaugeDataSerie ps = (GaugeDataSerie)p;
			
			int limit=180;
			
			if (polar==1) limit=360;

			// A half gauge is shifted down a quarter of its size so the half disc sits in the
			// middle of the area.
			if (polar==0)
				initialY+=radiusAboluteValue/4;
			
			centerX=initialX+this.x+radiusAboluteValue/2;
			centerY=initialY+this.y+radiusAboluteValue/2;
  
			angleSpan = startAngle-endAngle;
			
			angleSpan=Math.abs(angleSpan); 

			// Scales are mapped to 0..100 screen units so toAngle can read the result as a
			// percentage of angleSpan.
			if (axis1 != null)
			{
				axis1.scale.screenMin = 0;
				axis1.scale.screenMax = 100;
				axis1.scale.screenMaxMargin = 100;
				axis1.scale.reverse = false;
			}
			
			if (axis2 != null)
			{
				axis2.scale.screenMin = 0;
				axis2.scale.screenMax = 100;
				axis2.scale.screenMaxMargin = 100;
				axis2.scale.reverse = false;
			}

			   
			// Back of gauge
			
			if (gaugeback != null)
				gaugeback.fillArc(g,initialX+x,initialY+y,radiusAboluteValue,radiusAboluteValue,0,limit);				
			
			// Max Zone
			if (maxZone>0 && axis1!=null) {												
				int startAngle = toAngle(axis1,maxZone);
				int endAngle = toAngle(axis1,axis1.scale.max);
				
				maxZoneColor.fillArc(g,initialX+x+maxminZoneMargin,initialY+y+maxminZoneMargin,radiusAboluteValue-2*maxminZoneMargin,radiusAboluteValue-2*maxminZoneMargin,startAngle,endAngle-startAngle);
				
				// The inner cover arc is widened by 5 degrees at each end, in the direction of the
				// gauge, so the zone shows only as a band of maxminZoneWidth.
				int sumAngle=-5;
				
				if (this.startAngle>this.endAngle) sumAngle=5;

				if (gaugeback != null)
					gaugeback.fillArc(g,initialX+x+(maxminZoneWidth+maxminZoneMargin),initialY+y+(maxminZoneWidth+maxminZoneMargin),radiusAboluteValue-(maxminZoneWidth+maxminZoneMargin)*2,radiusAboluteValue-(maxminZoneWidth+maxminZoneMargin)*2,startAngle+sumAngle,endAngle-startAngle-sumAngle*2);									
			}           	           
        	
			// Min Zone
			if (minZone>0 && axis1!=null) {												
				int endAngle = toAngle(axis1,minZone);
				int startAngle = toAngle(axis1,axis1.scale.min);
				
				minZoneColor.fillArc(g,initialX+x+maxminZoneMargin,initialY+y+maxminZoneMargin,radiusAboluteValue-2*maxminZoneMargin,radiusAboluteValue-2*maxminZoneMargin,startAngle,endAngle-startAngle);
				
				int sumAngle=-5;
				
				if (this.startAngle>this.endAngle) sumAngle=5;

				if (gaugeback != null)
					gaugeback.fillArc(g,initialX+x+(maxminZoneWidth+maxminZoneMargin),initialY+y+(maxminZoneWidth+maxminZoneMargin),radiusAboluteValue-(maxminZoneWidth+maxminZoneMargin)*2,radiusAboluteValue-(maxminZoneWidth+maxminZoneMargin)*2,startAngle+sumAngle,endAngle-startAngle-sumAngle*2);									
			}
		
			// Axis (Labels)
			if (axis2 != null)
				drawAxis(g,axis2,this.axis2Margin,radiusAboluteValue,this.axis2LabelMargin);

			// Axis (Numbers) 
			if (axis1 != null)
				drawAxis(g,axis1,this.axis1Margin,radiusAboluteValue,this.axis1LabelMargin);

			// External border		
			if (border != null)
				border.drawArc(g,x+initialX,y+initialY,radiusAboluteValue, radiusAboluteValue,0, limit);

			if (polar==0 && border != null) {				
				border.draw(g,x+initialX,y+initialY+radiusAboluteValue/2,x+initialX+radiusAboluteValue,y+initialY+radiusAboluteValue/2);
			}

			   
			// Paint sub gauges
			
			// Sub gauge at top 
			if (!subGauge && subGauge1!=null) {
				
				// With subGaugeSize 30 and a 200 pixel gauge, the sub gauge is 60 pixels wide and
				// centred a quarter of the way down.
				double relSize = (((double)radiusAboluteValue*(double)subGaugeSize)/(double)100.0);
			
				
					
				int rx=(int)((double)(initialX+radiusAboluteValue/2-relSize/2));
				
				int ry=(int)((double)(initialY+radiusAboluteValue/4-relSize/2));
					
				subGauge1.x=this.x;
						
				subGauge1.y=this.y;
					
				subGauge1.parentGauge = this;
	
				subGauge1.drawGauge(g,p,serieNumber,rx  ,ry,(int)relSize,true);
				
					
			}						
			
			// Sub gauge at bottom 
			if (!subGauge && subGauge2!=null) {
				
				double relSize = (((double)radiusAboluteValue*(double)subGaugeSize)/(double)100.0);
				int rx=(int)((double)(initialX+radiusAboluteValue/2-relSize/2));
				int ry=(int)((double)(initialY+radiusAboluteValue/2+radiusAboluteValue/4-relSize/2));
						
				subGauge2.x=this.x;						
				subGauge2.y=this.y;						
				subGauge2.parentGauge = this;						
	
				subGauge2.drawGauge(g,p,serieNumber,rx,ry,(int)relSize,true);
			}									
			
			int begin=0;
			int end=0;
			
			// The main gauge skips the last values, one per sub gauge; each sub gauge starts at
			// the last value, or the one before it for the top gauge when a bottom gauge exists.
			if (!subGauge) {
				if (subGauge1!=null) begin++;
				if (subGauge2!=null) begin++;
			} else {
				end=ps.yData.size()-1;
				
				if (this.parentGauge.subGauge1==this && this.parentGauge.subGauge2!=null) end = ps.yData.size()-2;
			}
				
			// The loop runs from end to cnt. For a sub gauge, end is already one of the last
			// values and the loop breaks after one needle, so each sub gauge shows a single value.
			int cnt = ps.yData.size()-begin;
			
			// Number of needles painted so far, used to shrink each needle base
			int needleCount=0;
			
			// Paint needles
			for(int j=end;j<cnt;j++){

				//Get needle color
				FillStyle fsNeedle = null;
				
				if (ps.styles.size()>j) {
					fsNeedle = (FillStyle)ps.styles.elementAt(j);
				}
				
				if (fsNeedle==null) fsNeedle = new FillStyle(ps.needleStyle.color) ;

				// Apply needle style as line style
				LineStyle ls = new LineStyle(ps.needleStyle.getWidth(),fsNeedle.color,ps.needleStyle.getType());
							
					// Needle base
					double nbr=((radiusAboluteValue*needleBase)/100);
					double nbx=radiusAboluteValue/2;
					double nbx_=((double)nbx*(100.0-(double)needleBase))/100;
					
					// Each later needle base is drawn 6 pixels smaller and shifted 3 pixels, so
					// the bases of all needles stay visible.
					fsNeedle.fillArc(g,needleCount*3 + initialX+x+(int)nbx_,needleCount*3 + initialY+y+(int)nbx_,(int)nbr-needleCount*6,(int)nbr-needleCount*6,0,360);
																				
	    			Double value = (Double)ps.getElementY(j);		
	  
	  				int ra=toAngle(axis1,value.doubleValue());					

	  				Point p1 = polarOffset(ra,(int)((double)(radiusAboluteValue/2)*(double)ps.needleLength/(double)100.0));

	    			// Draw needle
	    			ls.draw(g,centerX+p1.x,centerY+p1.y,centerX,centerY);
	    						    		
	    		
	    			// Draw value of needle
	    			if (ps.valueFont!=null && j==end && !subGauge) {
	    				
	    				g.setFont(ps.valueFont);
	    				g.setColor(ps.valueColor);
	    				String desc = ""+value;
	    				
	    				int lineHeight = g.getDefaultFontHeight();    					
	    				int labelWidth = g.getTextWidth(desc);    					
	    				// needleBase/100 is integer division and is 0 for values below 100, so the
	    				// label usually sits just below the centre.
	    				g.drawString(desc ,centerX-labelWidth/2,centerY+lineHeight+5+radiusAboluteValue/2*(needleBase/100));
    				
	    			}
	    			

	    			if (subGauge) break;								
					
    				needleCount++;
    				
    				if (!subGauge)
    				{
    				
						// Save hot Areas										
		    			Polygon ha;
		    			ha = new Polygon();				    			
		    			
						
										
						ha.addPoint(centerX+p1.x,centerY+p1.y);	    			
						ha.addPoint(centerX,centerY); 	    	
		    			// The hot area is a thin polygon around the needle, offset down or to the
		    			// side so it keeps some width.
		    			if (p1.y<=20) {
		    				ha.addPoint(centerX,centerY+5);     			
		    				ha.addPoint(centerX+p1.x,centerY+p1.y+5);
		    			} else {
		    				ha.addPoint(centerX+5,centerY);     			
		    				ha.addPoint(centerX+p1.x+5,centerY+p1.y);    				
		    			}

		    				
		    			p.hotAreas.addElement(ha);
    				}
					
				}
			   
	
		}
		
		/**
		 * Ticks run from scale.min to scale.max by scaleTickInterval; every bigTickInterval-th
		 * tick is long and gets a label.
		 */
		private void drawAxis(ChartGraphics g, Axis axis, int axisMargin, int radiusAboluteValue, int axisLabelMargin) {
			int x;
			int y;
			double n;
			int ra;  
			int ticksCountForLabel=0;
			int ticksCount =0;
			
			// Starting the count one short of bigTickInterval makes the first tick a big one.
			if (axis.startWithBigTick) ticksCount = axis.bigTickInterval -1;   
			
			for(y=0,n=axis.scale.min;n<=axis.scale.max;n=n+axis.scaleTickInterval){
				int initialX, initialY;
				ticksCount++;
				
				ra=toAngle(axis,n);					

				Point p3 = polarOffset(ra,(radiusAboluteValue/2)-axisMargin);

				initialX = p3.x;
				initialY = p3.y;
								
				Point p2 = polarOffset(ra,(radiusAboluteValue/2)-axis.tickPixels-axisMargin);

				y = p2.y;
				x = p2.x;
			
    			if (ticksCount==axis.bigTickInterval) {
					
					Point pb = polarOffset(ra,(radiusAboluteValue/2)-axis.bigTickPixels-axisMargin);

    				y = pb.y;
    				x = pb.x;
    			}		
		    	
    			axis.style.draw(g,centerX+x,centerY+y,centerX+initialX,centerY+initialY);

    			int labelWidth;
    			
    			if (ticksCount==axis.bigTickInterval){
	    		    Object xitem = new Double(n);
	    		    	    			    			    		
					ticksCountForLabel++;
					
		    		if (axis.DescFont!=null) {
		    			g.setFont(axis.DescFont);
		        		g.setColor(axis.DescColor);
		    			    		    					    		    					    		    					    	
		    		    String xtext = xitem.toString();
		    		    
		    		    if (axis.scaleLabelFormat.length()>0)
		    		    {    		    		    	
    		    	    	DecimalFormat numDecimalFormat = null;
    		    	    	
    		    	    	
    		    	    	if (Chart.numberLocale==null)
    		    	    	{
    		    	    		 numDecimalFormat = new DecimalFormat(axis.scaleLabelFormat);
	    		    	    } else {
	    		    	    	 numDecimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(new Locale(Chart.numberLocale,""));
	    		    	    	 
	    		    	    	 numDecimalFormat.applyPattern(axis.scaleLabelFormat);
	    		    	    }
                    		xtext = numDecimalFormat.format(new Double(n));

		    		    }
		    		    
		    		    if (axis.IntegerScale) {
		    		    	xitem = new Integer((int)n);
		    		    	xtext = xitem.toString(); 
		    		    }
		    		    
		    		    if (axis.tickLabels!=null) {
		    		    	
		    		    	// Custom tick labels are used in order, one per big tick; big ticks
		    		    	// past the end of the array get a blank label.
		    		    	if (axis.tickLabels.length>=ticksCountForLabel) {
		    		    		xtext =  axis.tickLabels[ticksCountForLabel-1];
		    		    	}else{
		    		    		xtext =  " ";
		    		    	}		    		    	
		    		    }

						Point p4 = polarOffset(ra,(radiusAboluteValue/2)-axisMargin+axisLabelMargin);
		    		    
		    		    labelWidth = g.getDefaultFontHeight();
			    		labelWidth = g.getTextWidth(xtext);
			    		
						Point p5 = polarOffset(ra,(radiusAboluteValue/2)-axisMargin);
									   			    		
			    		if (axis1LabelMargin>0) {
			    		    	// outside
			    		    	
			        			if (p4.x+labelWidth>p5.x && p4.x<p5.x) {
			        				g.drawString(xtext,centerX+p4.x-labelWidth,centerY+p4.y);
			        				    				
			        			}else{
		        				
			        				g.drawString(xtext,centerX+p4.x,centerY+p4.y);
			        			}		    			
			    		} else {
			    			// inside
			        			if (p4.x+labelWidth>p5.x && p4.x<p5.x) {
			        				g.drawString(xtext,centerX+p4.x-labelWidth,centerY+p4.y);
			        				    				
			        			}else{
		        				
			        				g.drawString(xtext,centerX+p4.x,centerY+p4.y);
			        			}		    			
			    		}
			    							
		    		}
	    		    ticksCount=0;
	    		}
    		}
		}
		
		/**
		 * Converts a value to degrees. With startAngle -20, endAngle 200 and a value at screen
		 * coordinate 50, the result is -20 + 110 = 90.
		 */
		private int toAngle(Axis axis,double value){
			int scaledValue = axis.scale.getScreenCoord(value);
			
			int ra = (int)(((double)(scaledValue)*(double)angleSpan)/100.0 );
						
			// When startAngle is larger than endAngle the gauge runs the other way, so the angle
			// is measured back from endAngle.
			if (startAngle>endAngle) {
			//reverse
			
				int sumAngle = angleSpan-ra;
				
				ra=endAngle+sumAngle;	
				
			}else{
				ra=startAngle+ra;
			}
						
			return ra;		
		}
		
		private Point polarOffset(int angle, int radius) {
			// This is pi/180, so degrees are turned into radians.
			double k = 0.01745277777777778;

			double a=angle*k;
						
			double sina=Math.sin(a);
			double cosa=Math.cos(a);
												
			// The y value is negated because screen y grows downwards while angles go
			// counter-clockwise.
			return new Point((int)(cosa*radius),(int)(sina*radius*-1));
		}
}
