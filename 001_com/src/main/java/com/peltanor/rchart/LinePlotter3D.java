/*
 * Draws line series as 3D ribbons placed one behind another along the chart depth, with optional
 * filled areas under them, point markers and value labels. paintSeries gives each series a slice
 * of the inherited depth and reads its points through the series' x and y scales. It then paints
 * in three passes so that ribbon faces come first, then front edges, area fill and markers, then
 * labels. clipPolyline trims a polyline to the y range when fixedLimits is set, and its output
 * feeds both the area polygon and the ribbon segments. The marker hot areas of a series are
 * cleared and rebuilt on each paint.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.Polygon;

public class LinePlotter3D extends Plotter
{
  /**
   * When true, the area polygon and the ribbons are clipped to the y scale's min and max, null
   * values no longer split the ribbon, and segments lying along a limit are left out.
   */
  public boolean fixedLimits = false;
  /**
   * Returns a copy of the polyline, x in row 0 and y in row 1, cut to the band min to max on y.
   * Each point is classed as inside (0), below (1) or above (2), and runs of inside points are
   * kept. Wherever a segment crosses a bound, the crossing point is inserted by linear
   * interpolation along x, and runs wholly outside leave only their crossing points. For example,
   * with min 0 and max 10, (0,5),(2,15) becomes (0,5),(1,10).
   */
  protected double [][] clipPolyline (double [][] data, double max, double min)
    {

      int prevSide = 0, cntPoints=0;

      // Each later point adds at most two output points and the first adds at most one, so twice
      // the input length is always enough room; the array is trimmed at the end.
      double newPoints[][] = new double [2][data[0].length * 2];


      // An empty polyline is returned unchanged, before data[1][0] is read.
      if (data[0].length == 0) return data;

      // A  line is clipped only if next point is outside the range or min and max

      if (data[1][0]<min) prevSide = 1;
      if (data[1][0]>max) prevSide = 2;

      // The first point is kept only if it is inside; an outside start contributes only its later
      // crossing point.
      if (prevSide == 0)
        {
          newPoints[0][0] = data[0][0];
          newPoints[1][0] = data[1][0];
          cntPoints++;
        }

      for (int i=1; i < data[0].length; i++)
        {
          int side = 0;
          if (data[1][i]<min) side = 1;
          if (data[1][i]>max) side = 2;

          if (side ==0 && prevSide == 0)
            {
              // Segments in range, keep as is

              newPoints[0][cntPoints] = data[0][i];
              newPoints[1][cntPoints] = data[1][i];
              cntPoints++;
            }
          if (side != prevSide && (side == 0 || prevSide == 0))
            {
              // We enter or leave the range, insert new points
              // Calculate first point contained in the range
              double toBound = min;
              if (side == 2 || prevSide == 2) toBound = max;

              // Exactly one end is inside here, so the two y values differ and the division is
              // defined; slope is the change in x per unit of y. Entering from above with min 0,
              // max 10 and points (0,15),(2,5): slope is -0.2 and xIn is 0 + -0.2*(10-15) = 1. The
              // inside x of 2 is not below 1, so (1,10) is added, then (2,5). When leaving the
              // range, only the crossing point is added.
              double slope   = (data[0][i] - data[0][i-1])/(data[1][i]-data[1][i-1]);
              double xIn     = data[0][i-1] + slope*(toBound - data[1][i-1]);
              double inside = data[0][i];

              // The inside point and the crossing are added in x order, the smaller x first.
              if (side == 0 && inside < xIn)
              {
                // A new point when entering the
                // value range
                newPoints[0][cntPoints] = inside;
                newPoints[1][cntPoints] = data[1][i];
                cntPoints++;
              }

              newPoints[0][cntPoints] = xIn;
              newPoints[1][cntPoints] = toBound;
              cntPoints++;

              if (side == 0 && inside >= xIn)
              {
                // A new point when entering the
                // value range
                newPoints[0][cntPoints] = inside;
                newPoints[1][cntPoints] = data[1][i];
                cntPoints++;
              }
            }
          // The segment jumps from below to above or the reverse, so both bounds are crossed. The
          // two crossings are added in the order the line meets them: the min crossing first when
          // rising to side 2, the max crossing first when falling.
          if (side != prevSide && side != 0 && prevSide != 0)
            { // Here we enter and leave the range, insert 2 new points


              double slope   = (data[0][i] - data[0][i-1])/(data[1][i]-data[1][i-1]);
              double xMax    = data[0][i-1] + slope*(max - data[1][i-1]);
              double xMin    = data[0][i-1] + slope*(min - data[1][i-1]);

              if (side == 2)
                {
                  newPoints[0][cntPoints] = xMin;
                  newPoints[1][cntPoints] = min;
                  cntPoints++;

                  newPoints[0][cntPoints] = xMax;
                  newPoints[1][cntPoints] = max;
                  cntPoints++;
                }
              else
                {
                  newPoints[0][cntPoints] = xMax;
                  newPoints[1][cntPoints] = max;
                  cntPoints++;

                  newPoints[0][cntPoints] = xMin;
                  newPoints[1][cntPoints] = min;
                  cntPoints++;
                }
            }
          prevSide = side;
        }

      // Only the filled points are copied, so callers get the exact length.
      double finalPoints[][] = new double [2][cntPoints];

      for (int i=0; i<cntPoints; i++)
        {
          finalPoints[0][i] = newPoints[0][i];
          finalPoints[1][i] = newPoints[1][i];
        }

      return finalPoints;
    }

  /**
   * Line used for ribbon edges; when null, a 0.2 width line in a brighter shade of the series
   * colour is made on each paint.
   */
  public LineStyle border = null;

  /**
   * Pixels taken off each ribbon's depth to leave a gap before the next series; ignored unless
   * smaller than the per-series depth.
   */
  public int interLineSpace = 0;

  /**
   * Paints one line series in three passes. Pass 0 fills each segment's ribbon face and draws its
   * back edge. Pass 1 draws the area polygon and its end face, the markers with their hot areas,
   * and the front and left edges of each ribbon. Pass 2 draws the value labels. A series that is
   * not a LineDataSerie has its hot areas cleared and nothing drawn.
   */
  @Override
  protected void paintSeries(ChartGraphics g, DataSerie serie, int number)
    {
      int depth1 = series.size();
      serie.hotAreas.removeAllElements();

      if (serie instanceof LineDataSerie)
        {
          LineDataSerie ls = (LineDataSerie) serie;

          int cantidadPuntos = ls.getSize();

          int z0 = 0, x0 = 0, y0 = 0, z1 = 0, x1 = 0, y1 = 0, previousX = -1, previousY = -1;
          int increment = 0;

          LineStyle borderStyle = border;

          // The inherited depth is split evenly among the series by integer division, and any
          // remainder is left unused.
          increment  = (depth / depth1);

          // Shifts this series back by the slices of the series numbered after it. With depth 30
          // and 3 series, increment is 10, so series 0 sits 20 pixels right and up and series 2
          // sits at 0.
          int rightBorder = (depth1 - (number+1)) * (increment);

          // With increment 10 and interLineSpace 4, each ribbon is 6 deep and leaves a 4 pixel
          // gap, while rightBorder still steps by the full slice.
          if (interLineSpace <  increment)   increment -=  interLineSpace;

          // A series without a line style takes its shades from its area fill, else from its value colour.
          FillStyle topStyle  = ls.style != null ? new FillStyle (ls.style.color, ls.style.alphaValue) : ls.fillStyle != null ? ls.fillStyle : new FillStyle (ls.valueColor);
          // This darker shade fills steep segments, and botStyle, darker still, fills the end face
          // of the area.
          FillStyle fillStyle = new FillStyle (topStyle.color.darker(),  topStyle.alphaValue);

          float line1 = (float) 0.2;

          if (borderStyle == null)  borderStyle = new LineStyle (line1, topStyle.color.brighter(), 1);

          FillStyle botStyle = new FillStyle (topStyle.color.darker().darker(), topStyle.alphaValue);

          Scale yScale = super.getSerieYScale(serie);
          Scale xScale = super.getSerieXScale(serie);

          // First step, calculate coordinates and plot points
          double X[][];// save clear calculated values
          // isNull is written in every pass and read only while drawing lines in passes 0 and 1.
          boolean isNull [] = new boolean[cantidadPuntos];
          for (int step = 0; step < 3 ; step ++)
            {
              // X is rebuilt in each pass and holds the raw values the ribbon is drawn from. It is
              // filled only in passes 0 and 1 and only when the series has a line style.
              X = new double [2][cantidadPuntos];
              // The area is drawn in pass 1, after the ribbon faces from pass 0. It needs at least
              // two points so that its end face has two distinct corners.
              if (ls.fillStyle!=null && cantidadPuntos>1 && step == 1)
                {
                  // The polygon runs from the baseline at the first x, through every point with a
                  // null y taken as 0, and back to the baseline at the last x, so it has two more
                  // vertices than the series.
                  double [][] polygon = new double [2][cantidadPuntos+2];

                  double lastX = 0;

                  for (int j = 0; j < cantidadPuntos; j++)
                    {
                      lastX = ((Double) ls.getElementX(j)).doubleValue();
                      double ydChartItem = ls.getElementY(j) == null? 0 : ((Double) ls.getElementY(j)).doubleValue();
                      if (j == 0)
                        {
                          polygon[0][0] = lastX;
                          polygon[1][0] = yScale.min;
                        }

                      polygon[0][j+1] = lastX;
                      polygon[1][j+1] = ydChartItem;
                    }
                  polygon[0][cantidadPuntos+1] = lastX;
                  polygon[1][cantidadPuntos+1] = yScale.min;


                  if (fixedLimits) polygon = clipPolyline(polygon, yScale.max, yScale.min);

                  int coord [][] = new int [2][polygon[0].length];

                  for (int j = 0; j < polygon[0].length; j++)
                    {

                      // Area vertices get the same depth shift as the ribbon's front edge, but not
                      // the increment.
                      coord[0][j] = xScale.getScreenCoord (polygon[0][j]) + rightBorder;
                      coord[1][j] = yScale.getScreenCoord (polygon[1][j]) - rightBorder;
                    }

                  fillStyle.fillPolygon (g, coord[0], coord[1], coord[0].length);
                  // End face: the last two polygon vertices, moved back by increment, close the
                  // right side of the area.
                  int borderX[] = new int[4];
                  int borderY[] = new int[4];

                  borderX [0] = coord[0][coord[0].length-1];
                  borderY [0] = coord[1][coord[0].length-1];

                  borderX [1] = coord[0][coord[0].length-1]+increment;
                  borderY [1] = coord[1][coord[0].length-1]-increment;

                  borderX [2] = coord[0][coord[0].length-2]+increment;
                  borderY [2] = coord[1][coord[0].length-2]-increment;

                  borderX [3] = coord[0][coord[0].length-2];
                  borderY [3] = coord[1][coord[0].length-2];

                  botStyle.fillPolygon (g, borderX, borderY, 4);
                }


              for (int j = 0; j < cantidadPuntos; j++)
                {
                  double dxi = ((Double) ls.getElementX(j)).doubleValue();  // Aca saco pos
                  boolean isNullValue = false;

                  double ydChartItem = 0;
                  if (ls.getElementY(j) == null) isNullValue = true;
                  else ydChartItem = ((Double) ls.getElementY(j)).doubleValue();

                  // With an area fill, a null value is drawn at 0 and so is not treated as a gap.
                  if (ls.fillStyle != null) isNullValue = false;

                  isNull [j] = isNullValue;

                  int XD = xScale.getScreenCoord (dxi);
                  int YD = yScale.getScreenCoord (ydChartItem);

                  if (ls.style != null && (step == 0 || step ==1 ))
                    {
                      X[0][j] = dxi;
                      X[1][j] = ydChartItem;
                    }

                  // Markers are drawn only in pass 1 and only for non-null values within the y
                  // scale's range. Each drawn marker adds one rectangle to the hot areas, at the
                  // point's unshifted screen position.
                  if (ls.drawPoint && step == 1 && (isNullValue == false && ydChartItem <=yScale.max && ydChartItem >=yScale.min))
                  {
                    g.setColor(ls.pointColor);

                    if (ls.icon == null)
                      {
                        g.drawLinePrimitive(XD - 3, YD - 3, 6, 6);

                        Polygon sectionPoly = new Polygon();

                        sectionPoly.addPoint (XD - 3, YD - 3);
                        sectionPoly.addPoint (XD - 3, YD + 3);
                        sectionPoly.addPoint (XD + 3, YD + 3);
                        sectionPoly.addPoint (XD + 3, YD - 3);

                        ls.hotAreas.addElement (sectionPoly);
                      }
                    else
                      {
                        // The icon is centred on the point, and its bounds become the hot area.
                        int x0i = XD - ls.icon.getWidth() /2;
                        int y0i = YD - ls.icon.getHeight() /2;

                        g.drawImage (ls.icon, x0i, y0i);

                        Polygon sectionPoly = new Polygon();

                        sectionPoly.addPoint (x0i, y0i);
                        sectionPoly.addPoint (x0i, y0i + ls.icon.getHeight());
                        sectionPoly.addPoint (x0i + ls.icon.getWidth(), y0i + ls.icon.getHeight());
                        sectionPoly.addPoint (x0i + ls.icon.getWidth(), y0i);

                        ls.hotAreas.addElement (sectionPoly);
                    }
                  }

                  if (ls.valueFont != null && step == 2 && (isNullValue == false && ydChartItem <=yScale.max && ydChartItem >=yScale.min))
                    {
                      g.setColor(ls.valueColor);
                      g.setFont(ls.valueFont);
                      String value = ls.formatValue (new Double (ydChartItem));
                      // Template precedence: the formatted value, then the series label template
                      // when it is not empty, then a data label for this index when one exists.
                      String valueTemplate = value;
                      if (serie.labelTemplate.length() > 0) valueTemplate = serie.labelTemplate;
						
		      if (ls.dataLabels != null && ls.dataLabels.length > j) valueTemplate = ls.dataLabels [j];
		      
                      ChartLabel label = new ChartLabel (valueTemplate, value, false, false);
                      label.initialize(g, chart);

                      // The label sits 4 pixels right of and above the point, plus the depth shift
                      // and the ribbon depth, and is lifted by its own height.
                      label.paint(g, 4 + XD + rightBorder + increment, YD - 4 - rightBorder - increment - label.height, -1, -1);

                  }

                  previousX = XD;
                  previousY = YD;
                }

              // Second step, draw lines and display labels on the points

              if (step == 0 || step == 1)
              {
                if (ls.style != null)
                  {
                    // Clipping can change the number of points, so isNull, sized to the series, is
                    // read only when fixedLimits is false and X still lines up with it index for
                    // index.
                    if (fixedLimits)  X = clipPolyline(X, yScale.max, yScale.min);

                    int coord [][] = new int [2][X[0].length];
                    for (int j = 0; j < X[0].length; j++)
                      {
                        boolean doP = true;

                        // A null point gets no screen coordinate. The next loop skips every
                        // segment touching it, so its zero coordinates are never drawn.
                        if (fixedLimits ==false && isNull[j]) doP = false;

                        if (doP)
                          {
                            coord[0][j] = xScale.getScreenCoord (X[0][j]);
                            coord[1][j] = yScale.getScreenCoord (X[1][j]);
                          }
                      }

                    for (int j = 1; j < X[0].length; j++)
                      {
                        boolean doP = true;
                        if (fixedLimits ==false && (isNull[j] ||isNull[j-1] )) doP = false;
                        if (doP)
                          {
                            boolean paint = true;
                            // clipPolyline writes boundary points at exactly max or min, so a
                            // segment with both ends equal to one limit runs along that limit and
                            // is left out.
                            if (fixedLimits && X[1][j-1] ==yScale.max && X[1][j] ==yScale.max)  paint = false;
                            if (fixedLimits && X[1][j-1] ==yScale.min && X[1][j] ==yScale.min)  paint = false;
                            // When in fixed limits, paint lines if
                            // they are not on a limiting line with the same value
                            if (paint)
                              {


                                // Corners 0 and 1 form the front edge, shifted by rightBorder.
                                // Corners 3 and 2 are the same points moved a further increment
                                // right and up, forming the back edge, and the order 0,1,2,3 walks
                                // the outline of the quad.
                                int borderX[] = new int[4];
                                int borderY[] = new int[4];

                                borderX [0] = coord[0][j-1]+rightBorder;
                                borderY [0] = coord[1][j-1]-rightBorder;

                                borderX [1] = coord[0][j]+rightBorder;
                                borderY [1] = coord[1][j]-rightBorder;

                                borderX [3] = coord[0][j-1]+rightBorder+increment;
                                borderY [3] = coord[1][j-1]-rightBorder-increment;

                                borderX [2] = coord[0][j]+rightBorder+increment;
                                borderY [2] = coord[1][j]-rightBorder-increment;

                                FillStyle currentStyle = topStyle;

                                boolean isGoingUp = false;
                                // slope is the absolute screen gradient. For equal x it is
                                // infinite, or NaN when both corners coincide, and NaN never
                                // passes the test below.
                                double slope = Math.abs ((borderY[0]-borderY[1]) / (double)  (borderX[1] - borderX[0]));

                                if (step == 0 && isGoingUp)  borderStyle.draw (g, borderX[2], borderY[2], borderX[3], borderY[3]);

                                // A segment with borderY[0] >= borderY[1] and a gradient above 1
                                // takes the darker fill, and in pass 1 its left edge is not drawn.
                                if (borderY[0] >= borderY[1] && slope > 1)
                                  {
                                    isGoingUp = true;
                                    currentStyle = fillStyle;
                                  }

                                // Pass 0 paints every face and back edge of this series first, so
                                // the front edges drawn in pass 1 lie on top of all of them.
                                if (step == 0) currentStyle.fillPolygon (g, borderX, borderY, 4);

                                if (step == 0) borderStyle.draw (g,           borderX[2], borderY[2], borderX [3], borderY [3]);

                                if (step == 1)
                                  {
                                    borderStyle.draw (g, borderX[0], borderY[0], borderX[1], borderY[1]);
                                    if  (!isGoingUp)  borderStyle.draw (g,           borderX[3], borderY[3], borderX [0], borderY [0]);
                                  }
                              } // if paint
							} // if do paint
                      } // end for each point
                  } // if style not null
                } // if step 0 or 1
            } // end for each step
        } // if lines series
    } // end method
} // end class
