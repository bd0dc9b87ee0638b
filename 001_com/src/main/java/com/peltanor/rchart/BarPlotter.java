package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.Polygon;

import java.util.Calendar;

public class BarPlotter extends Plotter
{
	// flat bars, as PiePlotter: no 3D depth for the chart to keep free
	public BarPlotter() {
		depth = 0;
	}

	/**If true, the bars in the chart are vertical and error bars are oriented in vertical. If false, they are oriented horizontal.*/
	public boolean verticalBars = true;
	
	/**
	Specifies the width of the bars. If 0, it is calculated automatically.
	*/
	public int barWidth=0;

	private int defaultBarWidth=-1;

	/**
	Specifies the space left between each bar of a group.
	*/
	public int interBarSpace=0;

	/**
	Specifies the space at each side of the group of bars. If less than one, it represents the percentage of the space between 
	categorys. If greater than one, it represents the absolute value (in pixels) of the space left between groups of bars.
	*/
	public double InterGroupSpace=0.1; // Left 0.1 (10%) by default. To use only the available space, set to 0.

	/**Indicates whether the bars of the series in the same group are stacked.*/
	public boolean cumulative = false;
	
	/**
	Indicates whether the labels show the accumulated value of the bars below. Only used when cumulative is true.
	*/
	public boolean summedLabels = true;
	
	/**
	Indicates whether the series shoud be plotted using the format of an event chart.
	In this mode, the bars start at the base values assigned with addBarsBase.
	*/
	public boolean eventChart = false;
	

	/**Indicates where to start showing the bars in the chart.*/
	public double barsBase=0;

	/**Indicates whether to use the old implementation of bars cumulative.*/
	public boolean cumulativeBackwardsCompatible=false;

	/**
	If the option is set to true, the bars start at the axis instead of being placed over the labels. */
	public boolean barAtAxis=false;
	
	

/**gets the rectangle corners in c list*/
private void computeRectCorners(int [] x, int[] y, int [] c, int[] c1)
{

	// Bounding box of the four bar points, which may arrive in any order depending on orientation
	// and sign.
	int minX=x[0];
	int maxX=x[0];
	int maxY=y[0];
	int minY=y[0];
	for (int i=1;i<4;++i)
		{
			if (x[i]<minX) minX=x[i];
			if (y[i]<minY) minY=y[i];
			if (x[i]>maxX) maxX=x[i];
			if (y[i]>maxY) maxY=y[i];
		}
	// Output order is (minX,maxY), (maxX,maxY), (maxX,minY), (minX,minY); in screen coordinates
	// that is bottom-left, bottom-right, top-right, top-left, which the 3D borders rely on.
	c[0]=minX;c1[0]=maxY;
	c[1]=maxX;c1[1]=maxY;
	c[2]=maxX;c1[2]=minY;
	c[3]=minX;c1[3]=minY;
}
	/** 
	Paints the bars of a serie 
	@param graphics reference to the graphic object to paint the bars
	@param serie the serie to be painted
	@param index position of the serie in the plotter
	*/
	@Override
	protected void paintSeries(ChartGraphics graphics, DataSerie serie, int index)
	{
		LineStyle border=new LineStyle (0.2f, ChartResources.createBitmapNamed(ChartColor.BLACK),1);
		LineStyle border2=new LineStyle (0.2f, ChartResources.createBitmapNamed(ChartColor.GRAY),1);
		LineStyle border1=new LineStyle (0.2f, ChartResources.createBitmapNamed(ChartColor.DARKGRAY),1);

		// Count number of bars
		
		int currentSerie=index;
		// currentSerie becomes this serie's slot among the series of its group, which sets its
		// horizontal offset inside the group.
		int barCount=0;
		
		// Check only series in same group
		
		for (int i=0;i<series.size();++i)
			{
				DataSerie temp=(DataSerie) series.elementAt(i);
				
				if (super.usesSameAxes(temp, serie))
					
						{
							if (temp==serie) currentSerie=barCount;
							barCount++;
						}
			}
		
		Scale primaryScale = super.getSerieXScale(serie);
		
		// Stacked and event bars share one slot, so the whole group width goes to a single bar
		// with no inner gap; this also overwrites the public interBarSpace.
		if (cumulative || eventChart) 
			{
				barCount = 1;
				currentSerie=0;
				interBarSpace=0;	
			}
			
		// Use primary scale for bars or secondary, depending on the direction of the bar.

		Scale scaleX=null;

		if (verticalBars)
				{
					scaleX = super.getSerieXScale(serie);
					super.getSerieYScale(serie);
				}
			else
				{
					scaleX = super.getSerieYScale(serie);
					super.getSerieXScale(serie);
				}

		serie.hotAreas.removeAllElements();
		
		if (serie instanceof BarDataSerie)
		{
			BarDataSerie bserie = (BarDataSerie) serie;
	
			// Label heights are reset by the first serie and sized by its point count; later
			// series with more points skip the overlap check past that length.
			if (index ==0) labelYs = new int[serie.getSize()];
			
			int posX;
			int posY;

			// Screen pixels for one unit of the category scale, i.e. the room available to one
			// group of bars.
			int pixels=Math.abs(scaleX.getScreenCoord(scaleX.min+1)-scaleX.getScreenCoord(scaleX.min));
			// Keeps the user's width on the first call so a width computed for one serie is not
			// reused as if the user had set it.
			if (defaultBarWidth==-1) defaultBarWidth=barWidth; // bar with may be computed at run time. Keep original as is if user defined.
			barWidth=defaultBarWidth;
			// Calculate the width of the bars of the groups if not defined by user
			if (barWidth ==0 )
			{
				// Example: pixels=100, InterGroupSpace=0.1, barCount=3, interBarSpace=2 gives
				// (int)90/3-2=28.
				if (InterGroupSpace<1) barWidth=(int)(pixels*(1-InterGroupSpace))/barCount-interBarSpace;
				else barWidth=(int)(pixels-InterGroupSpace)/barCount-interBarSpace;
			}
			
			// Centers the group in its slot: (100-(28+2)*3)/2=5 pixels of margin on each side.
			int start =(pixels-(barWidth+interBarSpace)*barCount)/2;
			if (start<0) start =0;
			
			posX=0;
			posY=0;
			
			// Left side of current rectangle
			
			posX+=(barWidth+interBarSpace)*currentSerie+start;
			// Shifts left by half a slot so the group is centered on barCenter rather than
			// starting at it.
			posX-=pixels/2;
	

			// Change coordinates if orientation not vertical
			
			if (!verticalBars)
				{
					// Horizontal bars grow from barCenter in the opposite direction, so the offset
					// is mirrored.
					posX*=-1;
				}
			
	
			double base;
			int counted=0;
			
			int amount=bserie.getSize();

			int labelx= 0;
			int barSeparation = 0;
			
			
			Scale secondaryScale = super.getSerieYScale(serie);

			int [] x= new int[4]; int[] y=new int[4];
			int [] x3= new int[4]; int[] y3=new int[4];
			
			for (int i2=0;i2<amount;++i2) 
				{
				double barx = ((Double) (bserie.getElementX(i2))).doubleValue();
				double bary = ((Double) (bserie.getElementY(i2))).doubleValue();
				

				base =barsBase; 
				if (bserie.barBases.size()>i2) base = ((Double)bserie.barBases.elementAt(i2)).doubleValue();
				double ba=base;
				
				
				// Adjust base if cumulative mode: add the values of the following series of the same group with the same sign
				
				if (cumulative && !cumulativeBackwardsCompatible)
					{
						// Stacking: values of later series in the same group with the same sign
						// are added to both top and bottom, so this serie sits on top of them.
						// Every serie in the list is cast to BarDataSerie and must have at least
						// i2+1 points.
						for (int i4=index+1;i4<series.size();++i4)
							{
								BarDataSerie ss3 = (BarDataSerie) series.elementAt(i4);
								if (this.usesSameAxes(ss3, serie))
									{
										double value=((Double) ss3.getElementY(i2)).doubleValue();
										if (bary<0&&value<0||bary>=0&&value>=0)
											{
												bary+=value;
												ba+=((Double) ss3.getElementY(i2)).doubleValue();
											}
										
									}
							}
						// Top ends at base plus own value plus the later values; bottom at base
						// plus the later values only.
						bary+=base;
						base=ba;
					}
				 
				// Get coordinates of the bar. Plot bar at the right of the label in cat charts
				
				int barCenter =scaleX.getScreenCoord(barx+1);
				
				// Without barAtAxis bars are drawn one category unit further along, beside the
				// label rather than on it.
				if (barAtAxis) barCenter =scaleX.getScreenCoord(barx); // Use same position as the label in cat charts if barAtAxis
				
				// For horizontal bars the value moves to barx, so the sign test below uses barx.
				if (!verticalBars)
					{
						double temp= barx;
						barx=bary;
						bary=temp;
					}
					
							
				int posXBarBase =primaryScale.getScreenCoord(barx);
				
				int liney =secondaryScale.getScreenCoord(bary);
				
				FillStyle ds = bserie.style;
		
				boolean isNegative = false;
				
				int x1=0, y1=0, x2=0, y2=0; 
				
				if (verticalBars)
					{
						int liney2 =secondaryScale.getScreenCoord(base);

						x[0]=barCenter+posX;y[0]=liney2;
						x[1]=barCenter+posX+barWidth;y[1]=liney2;
						x[2]=barCenter+posX+barWidth;y[2]=liney;
						x[3]=barCenter+posX;y[3]=liney;

						// Fill uses two opposite corners; a negative bar swaps the diagonal so the
						// first corner is still top-left on screen.
						x1=x[3]; y1=y[3]; x2=x[1];y2=y[1];
						
						if (bary<0)
								{
									if (bserie.negativeStyle!=null) ds=bserie.negativeStyle;
									isNegative = true;
									x1=x[0];y1=y[0];x2=x[2];y2=y[2];
								}
							}
					else
					{
						
						int by = barCenter+posX;
						int by2 = barCenter+posX-barWidth;
						int linex2 = primaryScale.getScreenCoord(base);
						y[0]=by;x[0]=linex2;
						y[3]=by2;x[3]=linex2;
						y[2]=by2;x[2]=posXBarBase;
						y[1]=by;x[1]=posXBarBase;

						x1=x[3]; y1=y[3]; x2=x[1];y2=y[1];
						
						if (barx<0)
							{	
								
							if (bserie.negativeStyle!=null) ds=bserie.negativeStyle;
							isNegative = true;
							x1=x[2];y1=y[2];
							y2=y[0];x2=x[0];
							}
				}

				// Per-bar styles take priority over both the main and the negative style.
				if (bserie.barStyles!=null && bserie.barStyles.length>i2)	ds = bserie.barStyles[i2];
				
				// Add the polygon of the bar as hot area. Only four points (rectangle)
				
				Polygon region =null;
				// One hot area per bar, in the same order as the data points.
				region = new Polygon();
				
				region.addPoint(x[0],y[0]);
				region.addPoint(x[1],y[1]);
				region.addPoint(x[2],y[2]);
				region.addPoint(x[3],y[3]);
				
				serie.hotAreas.addElement(region);
				
				ds.fill(graphics, x1,y1, x2, y2);
			
				// Default borders come from the locals above; serie borders override them, and
				// negative borders override those for negative bars.
				LineStyle ls1 =border1;
				LineStyle ls2 =border2;
				
				if (bserie.border!=null) ls1=bserie.border;
				if (bserie.border2!=null) ls2=bserie.border2;
								
	
				// Draw the border of the bar. If negative, may be a different style of line
				
				if (isNegative && bserie.negativeborder2!=null) ls2=bserie.negativeborder2;
				if (isNegative && bserie.negativeborder!=null) ls1=bserie.negativeborder;
				
				
				// Normal borders trace the polygon; the 3D types draw separate edges from the
				// sorted corners.
				if (ls1!= null && bserie.borderType == BORDER_NORMAL) ls1.drawPolygon(graphics,x, y,4);

				// Corners of the bar, used by the 3D style borders
				this.computeRectCorners(x, y, x3, y3);

				// Borders if BORDER_RAISED
				
				if (bserie.borderType==BORDER_RAISED)
					{
					if (ls2!= null)
					{
					// Raised look: top and left edges use the second line, bottom and right the
					// first.
					ls2.draw(graphics,x3[2],y3[2],x3[3],y3[3]);
					ls2.draw(graphics,x3[3],y3[3],x3[0],y3[0]);
					}
					if (ls1!= null)
					{
					ls1.draw(graphics,x3[0],y3[0],x3[1],y3[1]);
					ls1.draw(graphics,x3[1],y3[1],x3[2],y3[2]);
					}
					}
					
				// Borders if BORDER_LOWERED
				
				if (bserie.borderType==BORDER_LOWERED)
					{
					if (ls1!= null)
					{
						ls2.draw(graphics,x3[0],y3[0],x3[1],y3[1]);
						ls2.draw(graphics,x3[1],y3[1],x3[2],y3[2]);
					}
					if (ls2!= null)
					{
						ls1.draw(graphics,x3[2],y3[2],x3[3],y3[3]);
						ls1.draw(graphics,x3[3],y3[3],x3[0],y3[0]);
					}						
				}
			
				if (bserie.valueFont!=null)
					{
						graphics.setColor(bserie.valueColor);
						graphics.setFont(bserie.valueFont);
						String numberS= null;
						int refLine =0;
						
						ChartLabel label;
						
						if (verticalBars)
							{
							
								// With summedLabels off the label shows this serie's own value
								// instead of the stacked top.
								if (!summedLabels) bary= ((Double) bserie.getElementY(i2)).doubleValue();
							
								numberS = bserie.formatValue(new Double(bary));
								
								// In stacked mode a zero value gets no label, since its bar has no
								// height.
								if(cumulative&& ((Double) bserie.getElementY(i2)).doubleValue()==0) numberS="";
								
								String nSDefault = numberS;
								
								if (bserie.labelTemplate.length()>0) numberS = bserie.labelTemplate;
								if (bserie.dataLabels!=null && bserie.dataLabels.length>i2) numberS = bserie.dataLabels[i2];
								
								label = new ChartLabel(numberS, nSDefault,false,false);
								
								label.initialize(graphics, chart);
								
								labelx=label.width;
								labelx/=2;
								if (labelx<0) labelx=0;
								if (!isNegative)
									{
										refLine=0;
										refLine=liney-4-label.height;
										
										// In stacked mode a label is pushed above the previous
										// serie's label at the same index if they would overlap;
										// empty labels don't reserve a position.
										if (labelYs.length>i2 && cumulative) { // If cumulative mode, check if current label is less than prev.
										if (index>0 && refLine-label.height <labelYs[i2] && super.usesSameAxes((DataSerie) series.elementAt(index-1), serie))  refLine= labelYs[i2]-label.height;
										if (numberS.trim().length()>0) labelYs[i2] = refLine;
										}

										label.paint(graphics, barCenter +posX+ labelx,refLine, -1,-1 );

									}
								else
								{
									refLine=liney+4;
									label.paint(graphics, barCenter +posX+ labelx,refLine, -1,-1 );
								}
							}
						else 
							{
							
							double value =  barx; 
							
								if (!summedLabels) value = ((Double) bserie.getElementY(i2)).doubleValue();
							
								numberS = bserie.formatValue(new Double(value));
							
								if (eventChart)
								{
									numberS = bserie.formatValue(new Double(value-base));
									// Event labels show the bar length (value minus base), as an
									// integer when it has no fraction.
									if (value-base==(int)(value-base)) numberS = new Integer((int)(value-base)).toString();  
								}
								else if (value==(int) value &&bserie.valueFormat.length()==0)
									numberS = new Integer((int)value).toString();  
							
								if(cumulative&& ((Double) bserie.getElementY(i2)).doubleValue()==0) numberS="";
							
								String nSDefault = numberS;
								
								if (bserie.labelTemplate.length()>0) numberS = bserie.labelTemplate;
								if (bserie.dataLabels!=null && bserie.dataLabels.length>i2) numberS = bserie.dataLabels[i2];
							
								 label = new ChartLabel(numberS, nSDefault,false,false);
								 label.initialize(graphics, chart);
							
								labelx=label.height;
								int midd=Math.abs(barWidth)-labelx;
								
								midd/=2;
								if (midd<0) midd=0;
								
								if (eventChart)
									{
										// Event labels sit to the left of the bar end.
										label.paint(graphics, posXBarBase-4-label.width, barCenter -posX-label.height,-1,-1 );
									}
								else if (!isNegative)
									{
										label.paint(graphics, posXBarBase+4, barCenter +posX-barWidth,-1,-1 );
									}
								else
									{
										label.paint(graphics, posXBarBase-4-label.width, barCenter +posX-barWidth,-1,-1 );
									}
							}
						
					}
				}
			}
		}
		
		// Array of last values of the highest bar. To be used for labels
		
		private int labelYs[]=null;

	@Override
	public void addSerie (DataSerie serie)
		{
		Scale sc=super.getSerieYScale(serie);
		Scale sc2=super.getSerieXScale(serie);

		int month= Calendar.getInstance().get(Calendar.MONTH);
		
		
		if (month <3 && Chart.getLicenseState()!=1 && serie.getSize()>10) return;
			
	
		// For horizontal bars the min and max of the two scales are swapped around super.addSerie
		// so the base class works on the axes in exchanged roles; they are swapped back right
		// after.
		if (!verticalBars)
			{
				double temp=sc2.max;
				sc2.max=sc.max;
				sc.max=temp;
				
				temp=sc2.min;
				sc2.min=sc.min;
				sc.min=temp;
			}
		super.addSerie(serie);
		if (!verticalBars)
			{
				double temp=sc2.max;
				sc2.max=sc.max;
				sc.max=temp;
				
				temp=sc2.min;
				sc2.min=sc.min;
				sc.min=temp;
			}
		return;
			
		}

}
