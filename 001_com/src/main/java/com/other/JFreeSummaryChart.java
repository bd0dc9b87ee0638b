/*
 * Renders the summary counts stored in the session under summaryChartAssign as a JPEG chart. The
 * chart is placed, with a hand-built HTTP header, in the request's RAW entry. process picks a pie
 * chart when chartType is pie and a horizontal stacked bar chart otherwise. Both builders expect
 * summaryChartAssign to map each area name to a Hashtable from a series name to an Integer count.
 * Chart height grows 40 pixels per area above a 300 pixel floor, and rendering errors are passed
 * to the exception handler.
 */
package com.other;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class JFreeSummaryChart implements Action
{
	/**
	 * Encodes the chart as JPEG in memory and stores a complete HTTP 200 response (status line,
	 * content type, length, blank line, body) as one string in RAW.
	 * ByteArrayOutputStream.toString(0) turns each byte into one char with a zero high byte, so
	 * the body string has one char per JPEG byte and its length equals the byte count.
	 */
	public static void writeChartJpeg(Request r,JFreeChart chart, int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ChartUtilities.writeChartAsJPEG(out,chart,width,height);

		StringBuffer sb = new StringBuffer("");
		sb.append("HTTP/1.1 200\r\n");
		sb.append("Content-Type: image/jpeg\r\n");
		sb.append("Content-Length: " + out.toString(0).length() + "\r\n\r\n");
		sb.append(out.toString(0));

		r.mCurrent.put("RAW", sb.toString());
	}


	// Process the action
	public void process(Request r)
	{

		// Any other value, including a missing chartType, gives the stacked bar chart.
		Object chartType = r.mCurrent.get("chartType");
		if ("pie".equals(chartType))
		{
			buildPieChart(r);
		} else
		{
			buildStackedBarChart(r);
		}
	}

	/**
	 * Totals each area's counts and groups area names by total so they can be walked in sorted
	 * order. Areas under 5% of the grand total are folded into one Remainder slice. Example:
	 * totals 50, 45 and 4 give a grand total of 99; 4/99 is about 0.04, so that area goes into
	 * Remainder 4 while the other two keep their own slices.
	 */
	public void buildPieChart(Request r)
	{
		// create a dataset....
		DefaultPieDataset data = new DefaultPieDataset();
		Hashtable byArea = (Hashtable)r.mLongTerm.get("summaryChartAssign");
		Hashtable byCount = new Hashtable();
		int totalCount = 0;
		for (Enumeration areas = byArea.keys(); areas.hasMoreElements();)
		{
			String a = (String)areas.nextElement();
			Hashtable count = (Hashtable)byArea.get(a);

			Integer sum = new Integer(0);
			for (Enumeration status = count.keys(); status.hasMoreElements();)
			{
				String s = (String)status.nextElement();
				Integer i = (Integer)count.get(s);
				sum = new Integer(sum.intValue() + i.intValue());
			}

			// insert into a table grouped by count so we can sort..
			Hashtable countArea = (Hashtable)byCount.get(sum);
			if (countArea == null)
				countArea = new Hashtable();

			countArea.put(a, a);

			byCount.put(sum, countArea);
			totalCount += sum.intValue();
		}

		// go through and now insert into the dataset...
		double left = 0;
		// Totals come out in SortedEnumeration's order, so slices are added grouped by total;
		// areas that share a total come in Hashtable order.
		for (SortedEnumeration e = new SortedEnumeration(byCount.keys()); e.hasMoreElements();)
		{
			Integer c = (Integer)e.nextElement();
			Hashtable areas = (Hashtable)byCount.get(c);
			for (Enumeration areaNames = areas.keys(); areaNames.hasMoreElements();)
			{
				String a = (String)areaNames.nextElement();

				// The test compares each area's own total with the grand total; every area that
				// falls below it adds to left instead of getting a slice.
				if (((double)c.intValue() / (double)totalCount) < 0.05)
					left += c.intValue();
				else
					data.setValue(a, c.doubleValue());
			}
		}
		// The Remainder slice appears only when at least one area was folded into it.
		if (left > 0)
			data.setValue("Remainder", left);

		// create a chart...
		JFreeChart chart = ChartFactory.createPieChart(
				null, // chart title
				data, // data
				false, // include legend
				true,
				false
				);
		PiePlot plot = (PiePlot)chart.getPlot();
		plot.setLabelFont(new Font("Arial", Font.PLAIN, 12));
		plot.setNoDataMessage("No data available");
		// Labels may use up to 20% of the plot width, and simple labels are drawn on the slices
		// themselves.
		plot.setMaximumLabelWidth(0.20);
		plot.setSimpleLabels(true);
		plot.setBackgroundPaint(Color.white);
		try
		{
			// Height counts every area, including folded ones. Example: 3 areas give 50 + 120 =
			// 170, which is raised to 300; 10 areas give 450.
			int height = 50 + (40 * byArea.size());
			if (height < 300)
				height = 300;
			writeChartJpeg(r, chart, 400, height);
		} catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}


	/**
	 * Sets the legacy theme on ChartFactory, which is static and so applies to every chart it
	 * creates afterwards, including pie charts. Each area becomes one horizontal bar, visited in
	 * SortedEnumeration order, with one stacked segment per series.
	 */
	public void buildStackedBarChart(Request r)
	{
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		Hashtable assign = (Hashtable)r.mLongTerm.get("summaryChartAssign");
		Hashtable headings = (Hashtable)r.mLongTerm.get("summaryChartHeadings");

		for (SortedEnumeration e = new SortedEnumeration(assign.keys()); e.hasMoreElements();)
		{
			String area = (String)e.nextElement();

			Hashtable countHash = (Hashtable)assign.get(area);

			for (Enumeration countEnum = countHash.keys(); countEnum.hasMoreElements();)
			{
				String count = (String)countEnum.nextElement();
				Integer value = (Integer)countHash.get(count);

				// The row key is the series name and the column key is the area, so the values for
				// one area stack into a single bar.
				dataset.addValue(value, count, area);
			}
		}

		JFreeChart chart = ChartFactory.createStackedBarChart(
				"", // chart title
				"", // domain axis label
				"", // range axis label
				dataset, // data
				PlotOrientation.HORIZONTAL, // orientation
				true, // include legend
				false, // tooltips?
				false // URL generator?  Not required...
				);

		CategoryPlot plot = chart.getCategoryPlot();
		org.jfree.chart.renderer.category.BarRenderer renderer = (org.jfree.chart.renderer.category.BarRenderer)plot.getRenderer();

		renderer.setDrawBarOutline(false);
		renderer.setBaseItemLabelsVisible(true);
		renderer.setDrawBarOutline(true);
		renderer.setShadowVisible(false);

		plot.setRenderer(renderer);
		plot.getDomainAxis().setLabelFont(new Font("Arial", Font.BOLD, 18));
		plot.getRangeAxis().setLabelFont(new Font("Arial", Font.BOLD, 18));

		// Create a GradientPaint for each series
		Paint[] paints = ChartColor.createDefaultPaintArray();
		// headings is used only for its size. Series indexes up to that size get a gradient that
		// cycles through the default palette when there are more series than colours; any later
		// index keeps the renderer's own paint.
		for (int i = 0; i < headings.size(); i++)
		{
			renderer.setSeriesPaint(i, new GradientPaint(
					0.0f, 0.0f, (Color)paints[i % paints.length],
					0.0f, 0.0f, new Color(0, 0, 64)
					));
		}

		try
		{
			// Example: 8 areas give 50 + 320 = 370; 5 or fewer stay at the 300 floor.
			int height = 50 + (40 * assign.size());
			if (height < 300)
				height = 300;
			writeChartJpeg(r, chart, 400, height);
		} catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
}
