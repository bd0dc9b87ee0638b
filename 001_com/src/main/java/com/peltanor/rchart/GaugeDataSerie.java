/*
 * Builds a gauge series from parallel value and style arrays, adding one pie entry per value, with
 * a needle style and needle length applied to every entry.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartResources;

public class GaugeDataSerie extends PieDataSerie
{
		// Style of the needles 
		public LineStyle needleStyle = new LineStyle(4.0f,ChartResources.createBitmapNamed(ChartColor.FOREGROUND),1);
	
		// Length of the needles (%) 0 - 100
		public int needleLength = 80;
				
		/**
		 * stylesParam must be at least as long as valuesParam, because index i is read from both
		 * arrays.
		 */
		public  GaugeDataSerie(double []valuesParam, FillStyle [] stylesParam) { 
			for (int i=0;i<valuesParam.length;i++)
				addPieData(valuesParam[i],stylesParam[i]);						
		}
}
