/*
 * Defines the callbacks a chart uses to report numbered events, given by the constants below, and
 * to hand a listener the chart with its ChartGraphics for extra painting.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;

public interface ChartListener {

	public static final int EVENT_BEFORE_UPDATE = 0;
	public static final int EVENT_AFTER_UPDATE = 1;
	public static final int EVENT_ENTER_POINT = 2;
	public static final int EVENT_LEAVE_POINT = 3;
	public static final int EVENT_TIP_UPDATE = 4;
	public static final int EVENT_POINT_CLICKED = 5;
	public static final int EVENT_CHART_CLICKED = 6;

	public void chartEvent(Chart chart, int event);

	public void paintUserExit(Chart aChart, ChartGraphics g);

}
