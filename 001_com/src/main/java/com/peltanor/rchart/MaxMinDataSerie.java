/*
 * Holds open, high, low and close values for each point. The close values go into the inherited
 * line series data, while high, low and open values are kept in three vectors meant to share
 * indices with them. The array constructors and addOHLCData fill all four together. addMaxMinData
 * and setMaxMinValues append only highs and lows, so mixing the two kinds of call lets the vectors
 * drift out of step with the close values. The public fields hold drawing options such as bubble
 * mode, colours for positive and negative values, and the open-close width.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartResources;

import java.util.Vector;

public class MaxMinDataSerie extends LineDataSerie
{

  /**
   * These vectors start empty and grow by 5 elements at a time.
   */
  Vector highValues = new Vector (0, 5);
  Vector lowValues = new Vector (0, 5);


  Vector openValues = new Vector (0, 5);

  public MaxMinDataSerie(LineStyle Id) {super (Id);}
  public MaxMinDataSerie(double [] X, double [] Y, LineStyle Id) {super (X, Y, Id);}

  public MaxMinDataSerie(double [] X, LineStyle Id)
    {
      super (X, Id);
    }


  public MaxMinDataSerie(Double [] X, LineStyle Id)
    {
      super (X, Id);
    }


  /**
   * open, max and min must be at least as long as close, or an index error is thrown.
   */
  public MaxMinDataSerie(double [] close, double [] open, double [] max, double [] min, LineStyle id)
    {
      super (close, id);
      for (int i = 0; i < close.length; i++)
        {
          highValues.addElement (new Double(max[i]));
          lowValues.addElement (new Double(min[i]));
          openValues.addElement (new Double(open[i]));
        }
    }

  public MaxMinDataSerie(Double [] close, double [] open, double [] max, double [] min, LineStyle id)
    {
      super (close, id);
      for (int i = 0; i < close.length; i++)
        {
          highValues.addElement (new Double(max[i]));
          lowValues.addElement (new Double(min[i]));
          openValues.addElement (new Double(open[i]));
        }
    }

  public boolean drawLineEnd = true;
  public LineStyle maxminStyle = new LineStyle (0.2f, ChartResources.createBitmapNamed(ChartColor.MAXMIN_LINE), 1);
  public boolean bubbleChart = false;
  public boolean fillBubble = true;

  public ChartColor positiveValueColor = ChartResources.createBitmapNamed(ChartColor.POSITIVE_VALUE);
  public ChartColor negativeValueColor =  ChartResources.createBitmapNamed(ChartColor.NEGATIVE_VALUE);

  public void addOHLCData (Object close, Object open, Object max, Object min)
    {

      highValues.addElement (max);
      lowValues.addElement (min);

      openValues.addElement (open);
      // The x value is yData.size() + 1, read before adding. For example, it is 4 when yData holds 3
      // entries.
      addData (new Double(yData.size() + 1), close);

    }

  public void addMaxMinData (Object max, Object min)
    {

      highValues.addElement (max);
      lowValues.addElement (min);
    }

  /**
   * The length of max sets the count. A null min appends null lows, and a non-null min must be at
   * least as long as max.
   */
  public void setMaxMinValues(double [] max, double [] min)
    {
      for (int i = 0; i < max.length; i++)
        if (min != null) addMaxMinData(new Double(max[i]), new Double(min[i]));
        else addMaxMinData(new Double(max[i]), null);
    }

  public int openCloseWidth = 7;
}
