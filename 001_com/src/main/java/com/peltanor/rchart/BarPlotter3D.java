/*
 * Paints every bar serie that shares axes with the given serie as 3D bars, each drawn as a front
 * rectangle plus two parallelograms offset by a depth. paintSeries computes the screen width of
 * one category unit, splits it into slots for the bars of the group, and builds the three polygons
 * of each bar from its value and base. It makes two passes: the first fills and outlines the
 * shapes and records each front face as a hot area, the second paints value labels over them.
 * addSerie exchanges the min and max of the chosen X and Y scales around the inherited add when
 * bars are horizontal.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.Polygon;

import java.util.Calendar;

/**
 * This class paints a series of 3D bars on the chart
 */
public class BarPlotter3D extends Plotter {
	public boolean verticalBars = true;
	/**
	 * Zero asks paintSeries to compute the width from the category spacing; any other value is
	 * used as the pixel width.
	 */
	public int barWidth = 0;
	private int originalBarWidth = -1; // Used to compute the real bar width again when redrawing the chart
	public int interBarSpace = 0;
	/**
	 * Below 1 it is the fraction of a category left empty between groups; at 1 or more it is a
	 * pixel count.
	 */
	public double InterGroupSpace = 0.1;
	/**
	 * When true, the bars of all series in the axis group are stacked in one slot instead of
	 * placed side by side.
	 */
	public boolean cumulative = false;
	public double barsBase = 0;
	public boolean fullDepth = false;
	public boolean summedLabels = true;
	public boolean barAtAxis = false;

	
	/**
	 * Writes the bounding box of a 4-point polygon into xc1/yc1: index 0 is (minx,maxy), 1
	 * (maxx,maxy), 2 (maxx,miny), 3 (minx,miny), so in screen terms 0 is bottom-left and 3 is
	 * top-left.
	 */
	private void getCorners(int xc[], int yc[], int xc1[], int yc1[]) {
		int minx = xc[0];
		int maxx = xc[0];
		int maxy = yc[0];
		int miny = yc[0];
		for (int i = 1; i < 4; i++) {
			if (xc[i] < minx)
				minx = xc[i];
			if (yc[i] < miny)
				miny = yc[i];
			if (xc[i] > maxx)
				maxx = xc[i];
			if (yc[i] > maxy)
				maxy = yc[i];
		}

		xc1[0] = minx;
		yc1[0] = maxy;
		xc1[1] = maxx;
		yc1[1] = maxy;
		xc1[2] = maxx;
		yc1[2] = miny;
		xc1[3] = minx;
		yc1[3] = miny;

	}


	@Override
	protected void paintSeries(ChartGraphics g, DataSerie specificDataSerie, int dsSize) {
		LineStyle l = new LineStyle(.2f, ChartResources.createBitmapNamed(ChartColor.HIGHLIGHT), 1);
		LineStyle l2 = new LineStyle(.2f, ChartResources.createBitmapNamed(ChartColor.SHADOW), 1);
		LineStyle l3 = new LineStyle(.2f, ChartResources.createBitmapNamed(ChartColor.BORDER), 1);

		Object dsi;
		int j = 0;
		// Counts the series that share axes with specificDataSerie, and dsSize becomes the
		// position of specificDataSerie among them.
		int snverticales = 0;

		// para calcular bien el indice
		for (j = 0; j < series.size(); j++) {
			dsi = series.elementAt(j);
			if (super.usesSameAxes((DataSerie) dsi, specificDataSerie)) {

				if (dsi == specificDataSerie)
					dsSize = snverticales;
				snverticales++;
			}
		}

		// Only the first serie of an axis group paints, because that call draws every serie of the
		// group; later calls for the same group return here.
		if (dsSize != 0)
			return;
		

		if (specificDataSerie instanceof BarDataSerie) {

			int cnt = ((BarDataSerie) specificDataSerie).getSize();

			int s = 0, z1, z2, inc = 1;

			z1 = 0;
			z2 = cnt;

			double bb = barsBase;
			
			// Used only for horizontal bars, where the value is placed along this scale.
			Scale scale = XScale; 
			if (specificDataSerie.secondaryXAxis != null)
				scale = specificDataSerie.secondaryXAxis.scale;


			// paint shapes, paint labels

			for (int r = 0; r < 2; r++) {// repeat to paint labels over bars
				// Pass r=0 draws shapes and pass r=1 draws labels, so labels of one bar are never
				// covered by a neighbouring bar.
				for (int i = z1; i != z2; i += inc) { // for serie data

					double accumulated = 0;
					double accumulatedNegative = 0;

					int n = -1;
					for (int j1 = 0; j1 < series.size(); j1++) {
						BarDataSerie barSerie = (BarDataSerie) series.elementAt(j1);

						if (super.usesSameAxes(barSerie, specificDataSerie)) {
							n++;

							// Hot areas are cleared once per paint, at the first point of the
							// shape pass, and then refilled one polygon per bar.
							if ((r == 0 && i == z1))
								barSerie.hotAreas.removeAllElements();
							// A serie with fewer points than index i draws nothing at that
							// category.
							if (barSerie.yData.size() > i) {

								if (n == 0)
									s = 1;

								// Stacking puts every bar in slot 0 of a single slot; this sets
								// the public interBarSpace field itself, so it stays 0 afterwards.
								if (cumulative) {
									snverticales = 1;
									n = 0;
									interBarSpace = 0;
									bb = barsBase;
								} else {
									bb = barsBase;
									// Without stacking, a per-point base from barBases overrides
									// barsBase when one exists for index i.
									if (barSerie.barBases.size() > i)
										bb = ((Double) barSerie.barBases.elementAt(i)).doubleValue();
								}

								int bw = 0;
								int d = 0;
								int i0 = 0, i1, i2, x = 0, y = 0;
								int as = 0;
								Scale realScaleSerieX;
								Scale realScaleSerieY;

								if (verticalBars) {
									realScaleSerieX = super.getSerieXScale(barSerie);
									realScaleSerieY = super.getSerieYScale(barSerie);
								} else {
									realScaleSerieX = super.getSerieYScale(barSerie);
									realScaleSerieY = super.getSerieXScale(barSerie);
								}

								// d is the pixel distance of one unit on the category scale, made
								// positive because the scale may run in either direction.
								d = (realScaleSerieX.getScreenCoord(realScaleSerieX.min + 1)
										- realScaleSerieX.getScreenCoord(realScaleSerieX.min));

								if (d < 0) {
									d = d * -1;
								}

								// The configured width is kept once, because an automatic width
								// overwrites barWidth; restoring it each time lets a redraw
								// compute it again.
								if (originalBarWidth == -1)
									originalBarWidth = barWidth;
								barWidth = originalBarWidth;

								if (barWidth == 0) {
									if (InterGroupSpace < 1) {
										// Example: d=60 and InterGroupSpace 0.1 give bw=54; with 3
										// series and interBarSpace 2 the bar width is 54/3-2=16.
										bw = (int) (d * (1 - InterGroupSpace));
									} else {
										bw = (int) (d - InterGroupSpace);
									}

									barWidth = bw / snverticales;
									barWidth = barWidth - interBarSpace;
								}

								// Centres the group of slots in the category: (60-(16+2)*3)/2 = 3
								// pixels of margin in the example.
								i0 = (int) ((double) (d - ((barWidth + interBarSpace) * snverticales)) / 2);

								int depthdelta = 0;

								// The 3D offset is depth with fullDepth, otherwise half the bar
								// width (8 in the example), capped by depth when depth is
								// positive.
								if (fullDepth)
									depthdelta = depth;
								if (depthdelta == 0)
									depthdelta = barWidth / 2;

								if (depthdelta > depth && depth > 0)
									depthdelta = depth;

								if (i0 < 0)
									i0 = 0;

								// Moves to this serie's slot: for n=1 the example gives 3+18=21.
								i0 = i0 + (barWidth + interBarSpace) * n;

								i1 = d / 2;

								// offset of the bar from the category position
								d = i0 - i1;
								{
									if (!verticalBars){
										d = -1 * d; 
									}
								}


								int yr, xr, ir, xf;
								ir = 0;
								xr = 0;
								yr = 0;
								xf = 0;
								Scale otherAxes = super.getSerieYScale(barSerie);

								int posx[] = new int[4];
								int y1posx[] = new int[4];
								int posy[] = new int[4];
								int y1posy[] = new int[4];
								
								int posxT[] = new int[4];
								int posyT[] = new int[4];
								int posxS[] = new int[4];
								int posyS[] = new int[4];
								
								FillStyle fillStyle = barSerie.style;
								// A per-bar style overrides the serie style; the top and side
								// faces use the same colour darkened twice and once.
								if (barSerie.barStyles != null && barSerie.barStyles.length > i)
									fillStyle = barSerie.barStyles[i];
								FillStyle topFillStyle = new FillStyle(fillStyle.color.darker().darker());
								FillStyle negativeTopFillStyle;if(barSerie.negativeStyle==null)negativeTopFillStyle=topFillStyle;
								else negativeTopFillStyle=new 
								FillStyle(barSerie.negativeStyle.
										color.darker().darker());
								FillStyle sideFillStyle = new FillStyle(fillStyle.color.darker());
								
								FillStyle negativeSideFillStyle;if(barSerie.negativeStyle==null)negativeSideFillStyle=sideFillStyle; 
								else negativeSideFillStyle=new 
								FillStyle(barSerie.negativeStyle.color.darker());
								
								double xd = ((Double) barSerie.getElementX(i)).doubleValue();
								
								double yd =((Double) barSerie.getElementY(i)).doubleValue();
								
								double oiya=yd;

								if (cumulative) {
									
									// Positive and negative values stack separately: for values 3,
									// -2 and 4 at one category the bars span 0..3, 0..-2 and 3..7.
									if (oiya >= 0)
									{										
										yd = yd + accumulated;
										bb = accumulated;
										accumulated = accumulated + oiya;
									}

									if (oiya < 0)
									{										
										yd = yd + accumulatedNegative;
										bb = accumulatedNegative;
										accumulatedNegative = accumulatedNegative + oiya;
									}
									
								}

								// The category position is taken at xd+1, or at xd itself when
								// barAtAxis is set.
								xr = realScaleSerieX.getScreenCoord(xd + 1);
								if (barAtAxis)
									xr=realScaleSerieX.getScreenCoord(xd);
								

								// For horizontal bars the value moves into xd, so xd is the value
								// and yd the category from here on.
								if (!verticalBars) {
									double xx=xd;
									xd = yd;
									yd = xx;

								}

								int xtemp;
								xtemp = scale.getScreenCoord(xd);

								ir = otherAxes.getScreenCoord(yd);

								yr = ir;

								FillStyle useFillStyle = fillStyle;
								FillStyle topFillStyleFinal = topFillStyle;
								FillStyle sideFillStyleFinal = sideFillStyle;

								boolean negativeStyled = false;

								// Front corners are base-left, base-right, value-right,
								// value-left; the S polygon is raised from the value edge and the
								// T polygon from the right edge, both shifted right and up by
								// depthdelta.
								if (verticalBars) {
									as = 0;

									posx[as] = xr + d;

									posy[as] = otherAxes.getScreenCoord(bb);

									as++;
									posx[as] = xr + d + barWidth;

									posy[as] = otherAxes.getScreenCoord(bb);

									as++;

									posx[as] = xr + d + barWidth;

									posy[as] = yr;

									as++;

									posx[as] = xr + d;

									posy[as] = yr;
									
									//for the 3d part
									
									// side part
									
									posyS[1] =posy[2]-depthdelta;									
									posxS[1] =posx[1]+depthdelta;
									
									posxS[2] =posx[2];
									posyS[2] =posy[2];
									
									posxS[3] =posx[3];
									posyS[3] =posy[3];
									
									posyS[0] =posyS[3]-depthdelta;									
									posxS[0] =posxS[3]+depthdelta;
									
									// top part									
									
									posxT[1] =posx[1];
									posyT[1] =posy[1];
									
									posxT[2] =posx[2];
									posyT[2] =posy[2];
									
									posxT[0] =posxT[1]+depthdelta;									
									posyT[0] =posyT[1]-depthdelta;
									
									posxT[3] =posxT[0];								
									posyT[3] =posy[2]-depthdelta;
									
									// A bar whose value yd is below zero has its S polygon moved
									// to the base edge, which is then the upper edge of the bar.
									if (yd < 0) {

									if (barSerie.negativeStyle != null) {
										useFillStyle = barSerie.negativeStyle;
										
										topFillStyleFinal=negativeTopFillStyle;
										sideFillStyleFinal=negativeSideFillStyle;
									}
										
										negativeStyled = true;
										
										// side part
										
										posxS[2] =posx[1];
										posyS[2] =posy[1];
										
										posxS[3] =posx[0];
										posyS[3] =posy[0];
										
										posyS[1] =posyT[0];									
										posxS[1] =posxT[0];
										
										posyS[0] =posyT[0];									
										posxS[0] =posxS[3]+depthdelta;

									}

								} else {
									
									// Horizontal front corners: base and value ends at y=xr+d,
									// then both again barWidth pixels higher; S is raised from the
									// upper edge and T from the value end.
									yr = xtemp;

									as = 0;

									posy[as] = xr + d;

									posx[as] = scale.getScreenCoord(bb);

									as++;
									posy[as] = xr + d;

									posx[as] = yr;

									as++;

									posy[as] = xr + d - barWidth;

									posx[as] = yr;

									as++;

									posy[as] = xr + d - barWidth;

									posx[as] = scale.getScreenCoord(bb);


									// side part
									
									posyS[1] =posy[2]-depthdelta;									
									posxS[1] =posx[1]+depthdelta;
									
									posxS[2] =posx[2];
									posyS[2] =posy[2];
									
									posxS[3] =posx[3];
									posyS[3] =posy[3];
									
									posyS[0] =posy[2]-depthdelta;									
									posxS[0] =posxS[3]+depthdelta;
									
									// top part									
									
									posxT[1] =posx[1];
									posyT[1] =posy[1];
									
									posxT[2] =posx[2];
									posyT[2] =posy[2];
									
									posxT[0] =posxT[1]+depthdelta;									
									posyT[0] =posyT[1]-depthdelta;
									
									posxT[3] =posxT[0];								
									posyT[3] =posy[2]-depthdelta;

									
									// A negative value moves the T polygon to the base end of the
									// bar.
									if (xd < 0) {

										if (barSerie.negativeStyle != null) {
										useFillStyle = barSerie.negativeStyle;
										
										topFillStyleFinal=negativeTopFillStyle;
										sideFillStyleFinal=negativeSideFillStyle;
										
										}

										posxT[1] =posx[0];
										posyT[1] =posy[0];
										
										posxT[2] =posx[3];
										posyT[2] =posy[3];
										
										posxT[0] =posxT[1]+depthdelta;									
										posyT[0] =posyT[1]-depthdelta;
										
										posxT[3] =posxT[0];								
										posyT[3] =posy[3]-depthdelta;
										
										negativeStyled = true;
									
									}
								}

								if (r == 0) {

									Polygon hai1 = new Polygon();
									hai1.addPoint(posx[0], posy[0]);
									hai1.addPoint(posx[1], posy[1]);
									hai1.addPoint(posx[2], posy[2]);
									hai1.addPoint(posx[3], posy[3]);
									
									// The front rectangle, without the 3D faces, is the bar's hot
									// area.
									barSerie.hotAreas.addElement(hai1);

									useFillStyle.fillPolygon(g, posx, posy, 4);

									// In stacked mode these faces are left out only while s is
									// still 0, that is before any first serie of the group had
									// data.
									if((!cumulative || s != 0 || !verticalBars))									
										sideFillStyleFinal.fillPolygon(g, posxS, posyS, 4);
									
									if((!cumulative || s != 0 || verticalBars))									
										topFillStyleFinal.fillPolygon(g, posxT, posyT, 4);


									// Default borders are the shared border colour and a brighter
									// version of the fill colour; serie borders, then negative
									// borders for negative bars, replace them.
									LineStyle border1 = l3;
									LineStyle border2 = new LineStyle(.2F, useFillStyle.color.brighter(), 1);

									if (barSerie.border != null)
										border1 = barSerie.border;
									if (barSerie.border2 != null)
										border2 = barSerie.border2;
									
									if(negativeStyled && barSerie.negativeborder2!=null)
										border2=barSerie.negativeborder2;
									
									if(negativeStyled && barSerie.negativeborder!=null)
										border1=barSerie.negativeborder;
									

									// borderType 0 outlines all three polygons.
									if (border1 != null && barSerie.borderType == 0)
										{border1.drawPolygon(g, posx, posy, 4);
										border1.drawPolygon(g, posxT, posyT, 4);
										border1.drawPolygon(g, posxS, posyS, 4);}
									
									

									// Types 1 and 2 draw only the top and left edges of the front
									// face's bounding box, each shortened by one pixel at the
									// shared corner.
									getCorners(posx, posy, y1posx, y1posy);
									
									// horizontal border
									
									if (barSerie.borderType == 1 ||barSerie.borderType == 2)
									if (border2 != null)
										{border2.draw(g, y1posx[2] -1, y1posy[2], y1posx[3], y1posy[3]);
										border2.draw(g, y1posx[3], y1posy[3],y1posx[0], y1posy[0]-1);
										}
									
								}
								
								// Labels are painted only in the second pass and only for series
								// with a value font.
								if(barSerie.valueFont!=null && (r!=0))
								{
									g.setColor(barSerie.valueColor);
									g.setFont(barSerie.valueFont);
									
									int index_labels=0;

									double labelValue=oiya;
									
									
									// In stacked mode the label shows the sum of this serie's
									// value and those of earlier series in the group, so with 3,
									// -2 and 4 the third label reads 5.
									if(summedLabels && cumulative){
									labelValue=0;
									
									for(int p2=j1;p2>=0;p2--)
										if(super.usesSameAxes((DataSerie)series.elementAt(p2),specificDataSerie))
											labelValue+=((Double) ((BarDataSerie)series.elementAt(p2)).getElementY(i)).doubleValue();
									}

									
									if (verticalBars) {
									// Label text comes from dataLabels[i] first, then
									// labelTemplate, then the formatted value, which is always
									// passed as the second argument.
									String s1 = barSerie.formatValue(new Double(labelValue));
									String s3 = s1;
									if(barSerie.labelTemplate.length()>0)
										s3 = barSerie.labelTemplate;
									if(barSerie.dataLabels!=null && barSerie.dataLabels.length>i)
										s3 = barSerie.dataLabels[i];
									
									
									ChartLabel l1 = new ChartLabel(s3, s1, false,false);
									
									l1.initialize(g, chart);

									// center the label over the bar
									int labelOffset=(barWidth- l1.width)/2;
									
									if(labelOffset<0)labelOffset=0;

										// Positive bars get the label above the top face, shifted
										// by half the depth, and negative bars get it 4 pixels
										// below the value end.
										if(!negativeStyled)
										
										l1.paint(g, (xr + d+labelOffset)+depthdelta/2, yr - depthdelta/2 - 4 - l1.height, -1, -1);
									else
										l1.paint(g, (xr + d+labelOffset), yr + 4, -1, -1);

									}
									
									else{
										String s1 = barSerie.formatValue(new Double(labelValue));
										String s3 = s1;
										if(barSerie.labelTemplate.length()>0)
											s3 = barSerie.labelTemplate;
										if(barSerie.dataLabels!=null && barSerie.dataLabels.length>i)
											s3 = barSerie.dataLabels[i];
										
										
										ChartLabel l1 = new ChartLabel(s3, s1, false,false);
										
										l1.initialize(g, chart);

										
										int labelOffset=((Math.abs(barWidth)- l1.height)/2);
										
										if(labelOffset<0)labelOffset=0;

										// Positive horizontal bars get the label right of the
										// value end beyond the depth, negative ones get it left of
										// the value end by the label width.
										if(!negativeStyled)
										
										l1.paint(g,  yr + 4+depthdelta ,(xr + d-Math.abs(barWidth)) ,  -1, -1);
										else
											l1.paint(g, yr - 4- l1.width ,(xr + d-Math.abs(barWidth)) , -1, -1);
										
									}
									
								}

							}
						}
					}
				}
			}

		}
	}

	@Override
	public void addSerie(DataSerie ds){
		// Picks the serie's own X and Y scales, with Y2Scale taking priority over a secondary Y
		// axis.
		Scale xs=XScale,ys,tmp;
		ys=YScale;
		
		if(ds.secondaryXAxis!=null)
			xs = ds.secondaryXAxis.scale;
		
		if(ds.secondYAxis&&(Y2Scale!=null)) 
			ys= Y2Scale; 
			else
			{
				if(ds.secondaryYAxis!=null)
					ys=ds.secondaryYAxis.scale;
			}
		
		Calendar cal=Calendar.getInstance();
		if(cal.get(Calendar.MONTH)<3)
		{
		
			if(Chart.getLicenseState()!=1 && ds.getSize()>10)
				return;
		
		}
		
		// Horizontal bars plot values on the X scale, so the X and Y ranges are exchanged while
		// the inherited add adjusts them, then exchanged back; if both scales are the same object
		// the exchange does nothing.
		if(!verticalBars)
		{
			double tm=xs.max;
			xs.max=ys.max;
			ys.max=tm;
			tm=xs.min;
			xs.min=ys.min;
			ys.min=tm;

		}
		
		super.addSerie(ds);

		if(!verticalBars)
		{
			double tm=xs.max;
			xs.max=ys.max;
			ys.max=tm;
			tm=xs.min;
			xs.min=ys.min;
			ys.min=tm;

		}
		
	}
	
}
