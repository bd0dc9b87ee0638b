/*
 * Draws a GIF bar chart for one of six summary or punch reports and stores it, behind a raw HTTP
 * header, in the request. process chooses a table builder from MerckSeronoReport or
 * MerckSeronoPunchReport by the "report" attribute, casts its result to a ChartLoader and passes
 * it to renderChart. buildChartLoader turns a table that maps x-axis labels to counts into chart
 * parameters: a title and axis label from "report" and "type", one pipe-separated data string per
 * series, and a y scale rounded up from the largest plotted value. renderChart paints the chart at
 * 800 by 500 pixels and stores the encoded image under "RAW".
 */
package com.other;

import Acme.JPM.Encoders.GifEncoder;

import com.peltanor.rchart.ChartLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class MerckSeronoChart extends Chart implements Action {

  /**
   * Report ids, matched against the "report" request attribute.
   */
  public final static int REPORT_SYSTEM_PHASE = 0;
  public final static int REPORT_SYSTEM_PRIORITY = 1;
  public final static int REPORT_SYSTEM_COMBINED = 2;
  public final static int REPORT_PUNCH_MONTH = 3;
  public final static int REPORT_PUNCH_PHASE = 4;
  public final static int REPORT_PUNCH_AREA = 5;

  /**
   * Value kinds, matched against the "type" request attribute.
   */
  public final static int TYPE_CURRENT_COUNT = 0;
  public final static int TYPE_TOTAL_PERCENT = 1;
  public final static int TYPE_ALTERNATE = 2;
  public final static int TYPE_TOTAL_COUNT = 3;

  public MerckSeronoChart() {
  }

  public void process(Request pRequest) {

    // Only requests flagged with DRAWCHART draw anything; any other request returns with nothing
    // written.
    if (pRequest.mCurrent.get("DRAWCHART") == null)
      return;

    try {
      int report = Integer.parseInt(pRequest.getAttribute("report"));
      //depending of report type, need to build a different chart loader
      ChartLoader cl = null;
      switch (report) {
        case REPORT_SYSTEM_PHASE:
          cl = (ChartLoader)MerckSeronoReport.buildSummaryTable(pRequest,
              MerckSeronoReport.PROJECT_AREA_FIELD_ID,
              false, true);
          break;
        case REPORT_SYSTEM_PRIORITY:
          cl = (ChartLoader)MerckSeronoReport.buildSummaryTable(pRequest,
              MerckSeronoReport.HANDOVER_FIELD_ID,
              false, true);
          break;
        case REPORT_SYSTEM_COMBINED:
          cl = (ChartLoader)MerckSeronoReport.buildHandoverReport(pRequest,
              MerckSeronoReport.
              PROJECT_AREA_FIELD_ID,
              MerckSeronoReport.
              HANDOVER_FIELD_ID,
              false, true);
          break;
        case REPORT_PUNCH_MONTH:
          cl = (ChartLoader)MerckSeronoPunchReport.buildMonthlyTable(pRequest,
              false, true);
          break;
        case REPORT_PUNCH_PHASE:
          cl = (ChartLoader)MerckSeronoPunchReport.buildGroupedTable(pRequest,
              MerckSeronoPunchReport.phaseReportType, false, true);
          break;
        case REPORT_PUNCH_AREA:
          cl = (ChartLoader)MerckSeronoPunchReport.buildGroupedTable(pRequest,
              MerckSeronoPunchReport.areaReportType, false, true);
          break;
      }
      // Exceptions from parsing, building or rendering go to ExceptionHandler, and RAW is then
      // left unset.
      renderChart(pRequest, cl);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * data maps each x label to an int[] of counts. For types other than TYPE_CURRENT_COUNT, index 0
   * holds the total and the series values start at index 1. The combined report stores a Hashtable
   * per label instead.
   */
  public static ChartLoader buildChartLoader(Request pRequest, Hashtable data,
                                             String[] xLabels, int reportCount,
                                             String[] reportLabels) {
    ChartLoader cl = new ChartLoader(null);
    // Chart.colorIndex is static and shared by all charts; it is reset here before
    // applySeriesStyle is called for each series.
    Chart.colorIndex = 0;

    cl.setParameter("LEGEND", "TRUE");
    cl.setParameter("CHART_FILL", "WHITE");
    cl.setParameter("CHART_BORDER", "0.2|BLACK|LINE");
    cl.setParameter("LEGEND_BORDER", "0.2|BLACK|LINE");
    cl.setParameter("LEGEND_FILL", "WHITE");
    StringBuffer sb = new StringBuffer();

    String axisLabel = "XLABEL";

    // Both attributes are parsed here, so a non-numeric value throws NumberFormatException to the
    // caller.
    int t_type = Integer.parseInt(pRequest.getAttribute("type"));
    int t_report = Integer.parseInt(pRequest.getAttribute("report"));

    switch (t_report) {
      case REPORT_SYSTEM_PHASE:
      case REPORT_SYSTEM_PRIORITY:
        cl.setParameter("TITLECHART", "System/Subsystem Report - Phase");
        break;
      case REPORT_SYSTEM_COMBINED:
        cl.setParameter("TITLECHART",
                        "System/Subsystem Report - Handover Priorty Group");
        break;
      case REPORT_PUNCH_MONTH:
      case REPORT_PUNCH_PHASE:
      case REPORT_PUNCH_AREA:
        cl.setParameter("TITLECHART", "Punch Report");
        break;
    }

    // TYPE_CURRENT_COUNT and TYPE_ALTERNATE both keep this default suffix.
    String typeString = " (Current Nb.)";
    if (t_type == MerckSeronoChart.TYPE_TOTAL_PERCENT)
      typeString = " (Total %)";
    else if (t_type == MerckSeronoChart.TYPE_TOTAL_COUNT)
      typeString = " (Total Nb.)";

    switch (t_report) {
      case REPORT_SYSTEM_PHASE:
        cl.setParameter(axisLabel, "Project Area" + typeString);
        break;
      case REPORT_SYSTEM_PRIORITY:
        cl.setParameter(axisLabel,
                        "Handover Priority Group" + typeString);
        break;
      case REPORT_SYSTEM_COMBINED:
        cl.setParameter(axisLabel, "Project Area" + typeString);
        break;
      case REPORT_PUNCH_MONTH:
        cl.setParameter(axisLabel, "Month");
        break;
      case REPORT_PUNCH_PHASE:
        cl.setParameter(axisLabel, "Phase");
        break;
      case REPORT_PUNCH_AREA:
        cl.setParameter(axisLabel, "Project Area");
        break;
    }

    // Joins the labels with pipes, for example {"A","B","C"} becomes "A|B|C".
    for (int i = 0; i < xLabels.length; i++) {
      if (sb.length() != 0)
        sb.append("|");
      sb.append(xLabels[i]);
    }
    cl.setParameter("XAXIS_LABELS", sb.toString());
    cl.setParameter("XSCALE_MIN", "" + (0));
    // Leaves half a slot after the last bar; for example, 3 labels give "3.5".
    cl.setParameter("XSCALE_MAX", "" + (xLabels.length + 0.5));
    cl.setParameter("YSCALE_MIN", "0");
    cl.setParameter("BIG_TICK_INTERVALX", "1");


    String[] reportSeries = new String[reportLabels.length];
    int max = 0;
    for (int i = 0; i < xLabels.length; i++) {
      String key = xLabels[i];
      int[] nums = null;
      // For the combined report the value is a Hashtable, so this cast throws and is ignored,
      // leaving nums null. The zero array built below then only sets how many series positions the
      // loop visits.
      try {
        nums = (int[])data.get(key);
      } catch (Exception e) {}

      // A label missing from data plots as zeros; the extra slot stands in for the total at index
      // 0.
      if (nums == null) {
        if (t_type == TYPE_CURRENT_COUNT)
          nums = new int[reportLabels.length];
        else
          nums = new int[reportLabels.length + 1];
      }
      Hashtable entries = null;
      if (t_report == REPORT_SYSTEM_COMBINED)
        entries = (Hashtable)data.get(key);
      double total = nums[0];
      for (int j = 0; j < nums.length; j++) {
        // The total slot is skipped and the series index shifts down by one: nums {20,5,15} gives
        // series 0 the value 5 and series 1 the value 15.
        if (j == 0 && t_type != TYPE_CURRENT_COUNT)
          continue;

        int rI = j;
        if (t_type != TYPE_CURRENT_COUNT)
          rI -= 1;

        // Each series string gains one value per x label, joined by "|", for example "5|8".
        if (reportSeries[rI] == null)
          reportSeries[rI] = "";
        else
          reportSeries[rI] += "|";

        if (t_type == TYPE_TOTAL_PERCENT) {

          double d = nums[j];
          String percentage = "0";
          if (d != 0) {
            // For example, 5 out of a total of 20 gives 25. A zero count writes "0" without
            // dividing, which also covers a total of 0.
            int percent = (int)Math.round((d / total) * 100);
            if (percent > max)
              max = percent;
            percentage = "" + percent;
          }
          reportSeries[rI] += ("" + percentage);
        } else {
          if (t_report == REPORT_SYSTEM_COMBINED) {
            int num = 0;
            if (t_type == TYPE_TOTAL_COUNT) {
              //include the total, not the current count
              num = MerckSeronoReport.getCount(entries,
                  reportLabels[rI] + "-total");
              reportSeries[rI] += (num);
            } else {
              num = MerckSeronoReport.getCount(entries, reportLabels[rI]);
              reportSeries[rI] += (num);
            }
            if (num > max) {
              max = num;
            }

          } else {
            reportSeries[rI] += ("" + nums[j]);
            if (nums[j] > max)
              max = nums[j];
          }
        }
      }
    }

    try {
      for (int i = 0; i < reportSeries.length; i++) {
        // Series parameters are numbered from 1: SERIE_1, SERIE_DATA_1, and so on.
        cl.setParameter("SERIE_" + (i + 1), reportLabels[i]);
        cl.setParameter("SERIE_DATA_" + (i + 1), reportSeries[i]);
        Chart.applySeriesStyle(i + 1, cl, Chart.columnChart3DName,
                               new Request());
      }
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }

    int tickI = 1;
    int bigTickI = 5;
    int mult = 10;
    // The y axis always reaches at least 5.
    if (max < 5)
      max = 5;

    // round up to the next multiple of 10
    int diff = 10 - (max % 10);

    // Above 60, mult grows by 10 until max/mult is at most 10. For 137, mult stops at 20, so tickI
    // is 10, bigTickI is 2 and the top becomes 140.
    if (max > 60) {
      while ( (max / mult) > 10) {
        mult += 10;
      }
      tickI = mult / 2;
      bigTickI = 2;
    }

    // A maximum of exactly 5 stays 5 with ticks of 1.
    if (max > 5) {
      max += diff;
    }

    // Percent charts whose top reaches 10 use a fixed 0 to 100 scale with ticks of 5.
    if (t_type == TYPE_TOTAL_PERCENT) {
      if (max >= 10) {
        max = 100;
        tickI = 5;
        bigTickI = 2;
      }
    }
    cl.setParameter("BARCHART3D_FULL_DEPTH", "TRUE");
    cl.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
    cl.setParameter("TICK_INTERVALY", "" + (tickI));
    cl.setParameter("BIG_TICK_INTERVALY", "" + (bigTickI));
    cl.setParameter("YSCALE_MAX", "" + (max));
    return cl;

  }

  public static void renderChart(Request pRequest, ChartLoader cl) throws
      Exception {
    int width = 800;
    int height = 500;
    com.peltanor.rchart.Chart ch = cl.build(false, false);
    ch.setSize(width, height);
    ByteArrayOutputStream baosEncode = new ByteArrayOutputStream();
    BufferedImage chartImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // The chart is painted onto an in-memory RGB image and not onto a screen.
    com.peltanor.rchart.drawing.ChartGraphics chartGraphics = com.peltanor.rchart.drawing.ChartResources.createPainter(chartImage.createGraphics());

    ch.paint(chartGraphics);

    // Drawing is ended before the image buffer is encoded.
    chartGraphics.endDrawing();
    GifEncoder ge = new GifEncoder(chartImage, baosEncode);
    ge.encode();
    StringBuffer sb = new StringBuffer("");
    sb.append("HTTP/1.1 200\r\nContent-Type: image/gif\r\n\r\n");
    // toString(0) maps each byte to a char with a zero high byte, so every GIF byte appears in the
    // string as a char from 0 to 255.
    sb.append(baosEncode.toString(0));
    // The whole response, status line and header included, is kept as one string under "RAW".
    pRequest.mCurrent.put("RAW", sb.toString());
  }
}
