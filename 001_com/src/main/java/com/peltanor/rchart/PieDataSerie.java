/*
 * Holds one pie's values, and for each slice a fill style, a visibility flag and a label, in
 * vectors that line up by index with yData. It also keeps a running total that PiePlotter divides
 * each value by to get slice percentages. Both array constructors add through addPieData, so the
 * vectors and total grow together.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.util.Vector;

/**
 * A Serie of Data for a PieS chart. Represent a circle
 * 
 */

public class PieDataSerie extends DataSerie {
	/**
	 * Sum of every value passed to addPieData; each slice's percentage is its value times 100
	 * divided by this.
	 */
	double total;

	public ChartColor valueColor = ChartResources.createBitmapNamed(ChartColor.DEFAULT_FOREGROUND);
	public FontStyleSpec valueFont = ChartResources.createTextFont("Arial", FontStyleSpec.PLAIN, 10);
	/**
	 * Multiplies the radius when the plotter places a slice's label: 1.0 puts the anchor on the
	 * rim, 1.2 puts it 20% beyond.
	 */
	public double textDistanceToCenter = 1.0;
	/**
	 * When true the label shows the percentage instead of the raw value, unless the plotter's
	 * labelFormat overrides both.
	 */
	public boolean drawPercentages = true;

	// fill style of each slice
	Vector styles = new Vector(0, 2);

	// false for slices drawn apart from the center
	Vector visibilityFlags = new Vector(0, 2);

	// label text of each slice
	Vector labels = new Vector(0, 2);

	public PieDataSerie() {
		total = 0.0;
	}

	/**
	 * fillStyles needs at least ydata.length entries; a missing description becomes "" and a
	 * missing flag becomes true.
	 */
	public PieDataSerie(double ydata[], FillStyle fillStyles[], boolean visibilityFlags[],
			String dataDescriptions[]) {
		total = 0.0;
		String ddes = "";

		for (int i = 0; i < ydata.length; i++) {
			ddes = "";
			boolean vfla = true;

			if (dataDescriptions != null && dataDescriptions.length > i) {
				ddes = dataDescriptions[i];
			}
			if (visibilityFlags != null && visibilityFlags.length > i) {
				vfla = visibilityFlags[i];
			}

			this.addPieData(ydata[i], fillStyles[i], vfla, ddes);
		}
	}

	public PieDataSerie(double ydata[], FillStyle fillStyles[]) {
		total = 0.0;

		for (int i = 0; i < ydata.length; i++) {
			this.addPieData(ydata[i], fillStyles[i]);
		}
	}

	/**
	 * Adds no label, so labels can end up shorter than yData; the plotter checks the size before
	 * reading one.
	 */
	public void addPieData(double y, FillStyle fillStyle) {
		yData.addElement(new Double(y));
		total += y;
		styles.addElement(fillStyle);
		visibilityFlags.addElement(new Boolean(true));
	}

	public void addPieData(double y, FillStyle fillStyle, boolean visibilityFlag, String label) {
		yData.addElement(new Double(y));
		total += y;
		styles.addElement(fillStyle);
		visibilityFlags.addElement(new Boolean(visibilityFlag));
		if (label != null) {
			labels.addElement(label);
		}
		else {
			labels.addElement("");
		}
	}
}
