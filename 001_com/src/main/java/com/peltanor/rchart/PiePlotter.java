/*
 * Paints a PieDataSerie as a pie, optionally flattened with a 3D side wall, and fills each slice's
 * hot-area polygon and value label. paintSeries turns values into whole-degree start and arc
 * angles summing to 360, then orders slices by how high and low their arcs reach. It then makes
 * three passes: pass 0 paints the parts of slices between 0 and 180 degrees, pass 1 the parts
 * between 180 and 360, and pass 2 borders, hot areas and labels. Labels go through drawLabel,
 * which moves each one below any overlapping label kept in placedLabels, a list emptied at the
 * start of every paintSeries call.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.Polygon;
import com.peltanor.rchart.drawing.Rectangle;

import java.util.Vector;

/**
 * A plotter for Pie charts
 * 
 */
public class PiePlotter extends Plotter {

	/**
	 * Leader line from each label to its slice; null draws no leader lines.
	 */
	public LineStyle labelLine = null;
	/**
	 * Scales the pie diameter taken from the smaller side of the plot area.
	 */
	public double radiusModifier = 1.0;
	public LineStyle border = new LineStyle(0.2f, ChartResources.createBitmapNamed(ChartColor.DEFAULT_FOREGROUND), 1);
	/**
	 * Draws a line from the centre to each slice's end angle, only when effect3D is off.
	 */
	public boolean drawRadius = false;
	public boolean effect3D = false;

	/**
	 * Template with #PERCENTAGE#, #VALUE# and #LABEL# tokens; empty keeps the plain value or
	 * percentage.
	 */
	public String labelFormat = "";

	/**
	 * Pixels a slice with a false visibility flag is pushed out along its middle angle.
	 */
	public int space = 20;

	/**
	 * Rectangles of the labels already drawn in the current paintSeries call, used to avoid
	 * overlaps.
	 */
	private Vector placedLabels = new Vector(10);

	public PiePlotter() {
		usesAxis = false;
		depth = 0;
	}

	/**
	 * Replaces only the first occurrence: ("#VALUE# of #VALUE#", "#VALUE#", "5") gives "5 of
	 * #VALUE#"; with no match s comes back unchanged.
	 */
	private String replaceFirstToken(String s, String token, String value) {
		int pos;
		pos = s.indexOf(token);
		if (pos >= 0) {
			s = s.substring(0, pos) + value + s.substring(pos + (token.length()), s.length());
		}
		return s;
	}

	private boolean overlaps(Rectangle first, Rectangle second) {
		return first.intersects(second);
	}

	/**
	 * Width of the widest piece after splitLines, used to centre lines and to shift left-side
	 * labels.
	 */
	private int maxLineWidth(ChartGraphics g, String label) {
		String lines[] = splitLines(label);
		int max = 0;
		int act = 0;
		for (int i = 0; i < lines.length; i++) {
			act = g.getTextWidth(lines[i]);
			if (act > max) {
				max = act;
			}
		}
		return max;
	}

	/**
	 * A label containing "@" is laid out by ChartLabel, which measures its own size; otherwise the
	 * text is drawn line by line. Either way the box is tested against earlier labels before
	 * painting.
	 */
	private void drawLabel(ChartGraphics g, String label, String labelTemplate, int x, int y) {
		if (label.indexOf("@") >= 0) {
			ChartLabel txt = new ChartLabel(label, labelTemplate, false, true);
			txt.initialize(g, chart);

			Rectangle currentLocation = new Rectangle(x, y, txt.width, txt.height);
			Rectangle previousLocation;

			for (int i = 0; i < placedLabels.size(); i++) {
				previousLocation = (Rectangle) placedLabels.elementAt(i);
				// On overlap the box moves to just under the overlapping label, and i is reset so
				// the scan continues with the moved box.
				if (overlaps(previousLocation, currentLocation)) {
					currentLocation = new Rectangle(currentLocation.x, previousLocation.y
							+ previousLocation.height, txt.width, txt.height);
					i = 0;
				}
			}
			placedLabels.addElement(currentLocation);
			txt.paint(g, currentLocation.x, currentLocation.y, txt.width, txt.height);

		}
		else {

			// Each line is centred inside the widest one and stacked at font-height steps: with a
			// widest line of 60 and a line of 40, px is x + 10.
			String lines[] = splitLines(label);
			int maxLineWidth = maxLineWidth(g, label);
			int intHeight = g.getDefaultFontHeight();
			int labelHeight = intHeight * lines.length;
			int labelWidth = maxLineWidth;

			Rectangle currentLocation = new Rectangle(x, y, labelWidth, labelHeight);
			Rectangle previousLocation;

			for (int i = 0; i < placedLabels.size(); i++) {
				previousLocation = (Rectangle) placedLabels.elementAt(i);
				if (overlaps(previousLocation, currentLocation)) {
					currentLocation = new Rectangle(currentLocation.x, previousLocation.y
							+ previousLocation.height, labelWidth, labelHeight);
					i = 0;
				}
			}

			placedLabels.addElement(currentLocation);

			int px = currentLocation.x, py = 0;

			px += (maxLineWidth / 2) - (g.getTextWidth(lines[0]) / 2);
			py = currentLocation.y;

			g.drawString(lines[0], px, py);

			for (int i = 1; i < lines.length; i++) {
				px = currentLocation.x + (maxLineWidth / 2) - (g.getTextWidth(lines[i]) / 2);
				py = currentLocation.y + (intHeight * i);
				g.drawString(lines[i], px, py);
			}
		}
	}

	/**
	 * Splits on the two-character sequence backslash then n, not on a newline character: "a",
	 * backslash-n, "b" gives {"a", "b"}; text without it gives a one-element array.
	 */
	private String[] splitLines(String s) {
		String lines[] = new String[100];
		int lastLine = 0;

		while (s.indexOf("\\n") > -1) {
			lines[lastLine] = s.substring(0, s.indexOf("\\n"));
			s = s.substring(s.indexOf("\\n") + 2, s.length());
			lastLine++;
			if (lastLine >= lines.length) {
				break;
			}
		}
		lines[lastLine] = s;

		String result[] = new String[lastLine + 1];

		for (int i = 0; i <= lastLine; i++) {
			result[i] = lines[i];
		}

		return result;
	}

	@Override
	protected void paintSeries(ChartGraphics g, DataSerie serie, int serieNumber) {
		int x = 0;
		int y = 0;
		int threeDfactor = 1;
		int w = 0;
		int h = 0;
		double valor;
		double porcentaje;

		double startAngle, nextStartAngle, arcAngle = 0;
		double minSin[], maxSin[];
		int favorDistanceToCenter = 1;

		double percentages[], percentagesFirst[], perval, startAngles[], angles[];
		int i, j;

		int maxOrder[], minOrder[];

		boolean visibility = true;
		// Both lists are rebuilt on every paint; hotAreas gets one new polygon per slice below,
		// filled with points in pass 2.
		placedLabels.removeAllElements();
		serie.hotAreas.removeAllElements();

		// A serie of any other type paints nothing.
		if (serie instanceof PieDataSerie) {
			PieDataSerie dserie = (PieDataSerie) serie;

			percentages = new double[dserie.yData.size()];
			startAngles = new double[dserie.yData.size()];
			angles = new double[dserie.yData.size()];
			percentagesFirst = new double[dserie.yData.size()];
			maxSin = new double[dserie.yData.size()];
			minSin = new double[dserie.yData.size()];
			maxOrder = new int[dserie.yData.size()];
			minOrder = new int[dserie.yData.size()];

			nextStartAngle = 0;
			perval = 0;
			for (i = 0; i < percentages.length; i++) {
				valor = ((Double) dserie.getElementY(i)).doubleValue();
				porcentaje = (valor * 100) / dserie.total;

				// The cumulative end angle is rounded and the start subtracted, so each slice
				// starts on a whole degree. With seven equal values each share is about 51.43
				// degrees, and the ends round to 51, 102, 153, 204, 255 and 306. The last slice
				// then gets 54.
				arcAngle = nextStartAngle + 3.6 * porcentaje;
				arcAngle = Math.round(arcAngle);
				arcAngle -= nextStartAngle;

				// If the last one force it to end in the right position
				if (i == percentages.length - 1) {
					arcAngle = 360.0 - nextStartAngle;
				}

				percentages[i] = porcentaje;
				angles[i] = arcAngle;
				percentagesFirst[i] = perval;
				startAngles[i] = nextStartAngle;
				nextStartAngle += arcAngle;

				// minSin and maxSin hold the lowest and highest sine over the slice's arc: the two
				// end values, widened to -1 if the arc spans 270 and to 1 if it spans 90.
				minSin[i] = Math.sin(0.01745277777777778 * startAngles[i]) * favorDistanceToCenter;
				maxSin[i] = minSin[i];
				startAngle = startAngles[i] + angles[i];
				valor = Math.sin(0.01745277777777778 * startAngle) * favorDistanceToCenter;
				if (valor > maxSin[i]) {
					maxSin[i] = valor;
				}
				if (valor < minSin[i]) {
					minSin[i] = valor;
				}
				if (startAngles[i] <= 270 && startAngle >= 270) {
					minSin[i] = -1;
				}
				if (startAngles[i] <= 90 && startAngle >= 90) {
					maxSin[i] = 1;
				}

				perval += porcentaje;

				// Index i of hotAreas belongs to slice i; pass 2 looks polygons up by that index.
				Polygon poly = new Polygon();
				serie.hotAreas.addElement(poly);

			}

			// Order from the biggest sin to the smallest
			double max = -2;
			int ind = 0;
			double min = -2;
			int mnind = 0;
			for (i = 0; i < maxSin.length; i++) {
				max = -2;
				min = -2;
				ind = 0;
				mnind = 0;
				for (j = 0; j < maxSin.length; j++) {
					if (maxSin[j] > max) {
						max = maxSin[j];
						ind = j;
					}
					if (minSin[j] > min) {
						min = minSin[j];
						mnind = j;
					}
				}
				maxOrder[i] = ind;
				minOrder[i] = mnind;
				minSin[mnind] = -2;
				maxSin[ind] = -2;
			}

			// Get original radius
			x = 0;
			y = 0;
			w = 0;
			h = 0;
			threeDfactor = 1;
			int ppx = 0, ppy = 0;

			// Diameter is the smaller side times radiusModifier, centred in the area: width 400,
			// height 300 and modifier 0.8 give w 240, x 80, y 30.
			if (width < height) {
				w = width;
			}
			else {
				w = height;
			}
			w = (int) (w * radiusModifier);
			h = w;
			x = (width - w) / 2;
			y = (height - h) / 2;

			// In 3D the ellipse is half as tall, the side wall is 15% of w deep, and the pie moves
			// down by h/2: w 240 gives h 120, wall 36, y plus 60.
			if (effect3D) {
				h = (int) (w * 0.5);
				threeDfactor = (int) (w * 0.15);
				y += h / 2;
			}

			FillStyle fs = null;
			LineStyle ls;

			// centy uses w/2, so it is the ellipse centre only without 3D; the 3D paths below use
			// this.y + y + h/2 instead.
			int centx = this.x + x + (w / 2);
			int centy = this.y + y + (w / 2);

			// Layers go from the deepest (vdex threeDfactor-1, drawn vdex pixels lower) up to vdex
			// 0, so the top face is painted last. Pass 2 runs only once, on the first layer;
			// without 3D there is a single layer.
			for (int vued = 0; vued < 3; vued++) {
				for (int vdex = threeDfactor - 1; vdex >= 0; vdex--) {
					if (vued != 2 || vdex == threeDfactor - 1) {
						int vdesp = vdex * 1;
						for (j = 0; j < percentages.length; j++) {
							startAngle = 0;
							arcAngle = 0;
							int i2 = 0;
							if (vued == 0) {
								i2 = maxOrder[j];
							}
							else {
								i2 = minOrder[j];
							}

							// This local copy hides the field; it is set to null for a pushed-out
							// slice so no outline is drawn for it.
							LineStyle border = this.border;
							visibility = true;
							if (dserie.visibilityFlags.size() > i2) {
								visibility = ((Boolean) dserie.visibilityFlags.elementAt(i2)).booleanValue();
							}

							if (visibility == false) {
								border = null;
							}

							ppx = 0;
							ppy = 0;

							valor = ((Double) dserie.getElementY(i2)).doubleValue();

							fs = (FillStyle) dserie.styles.elementAt(i2);
							if (fs == null) {
								fs = new FillStyle(ChartResources.createBitmapNamed(ChartColor.DEFAULT_FILL));
							}

							// Outline in a darker shade of the fill, traced on the side layers
							// (vdex > 0) to mark the wall.
							ls = new LineStyle(0.2f, fs.color.darker(), 1);

							// Layers deeper than 2 use a doubly darkened fill, shading the side
							// wall.
							if (vdex > 2) {
								fs = new FillStyle(fs.color.darker().darker());
							}
							// Pushes the slice out by space pixels along its middle angle,
							// negating y because screen y grows downward and halving it in 3D:
							// middle angle 90 with space 20 gives ppy -20, or -10 in 3D.
							if (!visibility) {
								double angle = 0.01745277777777778 * (startAngles[i2] + (angles[i2] / 2));
								double sinus = Math.sin(angle);
								double cosin = Math.cos(angle);

								int shiftY = (int) (sinus * (space));
								int shiftX = (int) (cosin * (space));

								shiftY *= -1;
								if (effect3D) {
									shiftY /= 2;
								}

								ppx = shiftX;
								ppy = shiftY;
							}
							// Splits slices at 180 degrees: a slice inside 0..180 paints in pass
							// 0, one inside 180..360 in pass 1, and one crossing 180 paints in
							// both. For example, a slice starting at 150 with arc 60 paints 150
							// for 30 in pass 0 and 180 for 30 in pass 1.
							if (vued == 0 || vued == 1) {
								boolean paint = false;
								startAngle = startAngles[i2];
								arcAngle = angles[i2];
								if (vued == 0 && startAngles[i2] + angles[i2] <= 180) {
									arcAngle = angles[i2];
									paint = true;
								}
								if (vued == 1 && startAngles[i2] >= 180
										&& startAngles[i2] + angles[i2] >= 180) {
									arcAngle = angles[i2];
									paint = true;
								}
								if (vued == 1 && startAngles[i2] <= 180
										&& startAngles[i2] + angles[i2] >= 180) {
									arcAngle = angles[i2] - (180 - startAngles[i2]);
									startAngle = 180;
									paint = true;
								}
								if (vued == 0 && startAngles[i2] < 180 && startAngles[i2] + angles[i2] > 180) {
									arcAngle = (180 - startAngles[i2]);
									paint = true;
								}

								if (paint) {
									fs.fillArc((ChartGraphics) g, this.x + x + ppx, this.y + ppy + y
											+ vdesp, w, h, (int) startAngle, (int) arcAngle);
									if (vdex > 0) {
										ls.drawArc(g, this.x + x + ppx, this.y + ppy + y + vdesp, w, h,
												(int) startAngle, (int) arcAngle);
									}
								}
							}
							// Outlines are drawn at the slice's unmoved position; in 3D each
							// visible slice also traces the lower rim of the base and the two
							// vertical side edges at the left and right ends.
							if (border != null && vued == 2) {
								border.drawArc((ChartGraphics) g, this.x + x, this.y + y, w, h,
										(int) startAngles[i2], (int) angles[i2]);

								if (effect3D) {
									border.drawArc((ChartGraphics) g, this.x + x, this.y + y
											+ (threeDfactor - 1), w, h, 180, 180);
									border.draw((ChartGraphics) g, this.x + x, this.y + y
											+ (int) (h / 2), this.x + x, this.y + y + (int) (h / 2)
											+ threeDfactor);
									border.draw((ChartGraphics) g, this.x + x + w, this.y + y
											+ (int) (h / 2), this.x + x + w, this.y + y + (int) (h / 2)
											+ threeDfactor);
								}
								double angle = 0.01745277777777778 * (startAngles[i2] + angles[i2]);

								double sinus = Math.sin(angle);
								double cosin = Math.cos(angle);

								int bb2 = (int) (sinus * (w / 2)) * -1;
								int aa2 = (int) (cosin * (w / 2));
								int centy2 = centy;
								int centx2 = centx;

								// Limited to the flat pie because centy matches the ellipse centre
								// only then.
								if (drawRadius && !effect3D) {
									border.draw((ChartGraphics) g, centx2, centy2, centx2 + aa2, centy2
											+ bb2);
								}
							}

							// The hot area approximates the wedge with five points: the centre,
							// then rim points at the end angle, two thirds, one third and the
							// start. All are moved by the push-out offset and use h/2 so they
							// follow the 3D ellipse.
							if (vued == 2) {
								Polygon poly = null;
								vdex = threeDfactor - 1;
								poly = (Polygon) serie.hotAreas.elementAt(i2);
								poly.addPoint(centx + ppx, this.y + y + (int) (h / 2) + ppy);

								double angle = 0.01745277777777778 * (startAngles[i2] + angles[i2]);
								double sinus = Math.sin(angle);
								double cosin = Math.cos(angle);
								int xSign = 1, ySign = -1;
								int bb2 = (int) (sinus * (h / 2)) * ySign;
								int aa2 = ((int) (cosin * (w / 2))) * xSign;
								int centx2 = centx;
								int centy2 = this.y + y + (int) (h / 2);
								poly.addPoint(centx2 + aa2 + ppx, centy2 + bb2 + ppy);

								angle = 0.01745277777777778
										* (startAngles[i2] + (angles[i2] * 2.0 / 3.0));
								sinus = Math.sin(angle);
								cosin = Math.cos(angle);
								bb2 = (int) (sinus * (h / 2)) * ySign;
								aa2 = ((int) (cosin * (w / 2))) * xSign;
								centx2 = centx;
								centy2 = this.y + y + (int) (h / 2);
								poly.addPoint(centx2 + aa2 + ppx, centy2 + bb2 + ppy);

								angle = 0.01745277777777778 * (startAngles[i2] + (angles[i2] / 3));
								sinus = Math.sin(angle);
								cosin = Math.cos(angle);
								bb2 = (int) (sinus * (h / 2)) * ySign;
								aa2 = ((int) (cosin * (w / 2))) * xSign;
								centx2 = centx;
								centy2 = this.y + y + (int) (h / 2);
								poly.addPoint(centx2 + aa2 + ppx, centy2 + bb2 + ppy);

								angle = 0.01745277777777778 * (startAngles[i2]);
								sinus = Math.sin(angle);
								cosin = Math.cos(angle);
								bb2 = (int) (sinus * (h / 2)) * ySign;
								aa2 = ((int) (cosin * (w / 2))) * xSign;
								centx2 = centx;
								centy2 = this.y + y + (int) (h / 2);
								poly.addPoint(centx2 + aa2 + ppx, centy2 + bb2 + ppy);
							}

							// Labels are drawn only in pass 2 and only when the serie has a value
							// font.
							if (dserie.valueFont != null && vued == 2) {
								g.setColor(dserie.valueColor);
								g.setFont(dserie.valueFont);

								String valueString = "";
								String percentageString = "";

								percentageString = dserie.formatValue(new Double(percentages[i2]));
								// An empty formatted value is shown as "0", and the percentage
								// always gets a " %" suffix.
								if (percentageString.compareTo("") == 0) {
									percentageString = "0";
								}
								percentageString += " %";
								valueString = dserie.formatValue(new Double(valor));
								if (valueString.compareTo("") == 0) {
									valueString = "0";
								}
								String finalString = valueString;
								if (dserie.drawPercentages) {
									finalString = percentageString;
								}
								// Each token is replaced once; #LABEL# is left as written when the
								// slice has no label. "#LABEL#: #PERCENTAGE#" with label "Rent"
								// and a formatted percentage of "25" gives "Rent: 25 %".
								if (labelFormat.length() > 0) {

									finalString = labelFormat;
									finalString = replaceFirstToken(finalString, "#PERCENTAGE#",
											percentageString);
									finalString = replaceFirstToken(finalString, "#VALUE#", valueString);
									if (dserie.labels.size() > i2) {
										finalString = replaceFirstToken(finalString, "#LABEL#",
												(String) dserie.labels.elementAt(i2));
									}
								}

								// origString keeps the built text for drawLabel's template
								// argument, while templateString, which the serie's labelTemplate
								// or the slice's dataLabels entry can replace, becomes the text
								// that is measured and drawn.
								String origString = finalString;
								String templateString = finalString;

								if (dserie.labelTemplate.length() > 0) {
									templateString = dserie.labelTemplate;
								}

								if (dserie.dataLabels != null && dserie.dataLabels.length > i2) {
									templateString = dserie.dataLabels[i2];
								}

								// Label anchor sits on the ellipse at the slice's middle angle,
								// scaled by textDistanceToCenter, with y negated for screen
								// coordinates.
								double angle = 0.01745277777777778 * (startAngles[i2] + (angles[i2] / 2.0));
								double sinus = Math.sin(angle);
								double cosin = Math.cos(angle);
								double bb2 = (sinus * (h / 2)) * dserie.textDistanceToCenter;
								double aa2 = (cosin * (w / 2)) * dserie.textDistanceToCenter;
								int xSign = 1, ySign = -1;
								int offsetY = (int) bb2 * ySign;
								int offsetX = ((int) aa2) * xSign;

								int cposx = 0, cposy = 0;

								int cposx2 = centx;
								int cposy2 = centy;

								// In 3D the anchor is measured from the flattened ellipse centre
								// and moved with the pushed-out slice; the flat pie uses centx and
								// centy unmoved.
								if (effect3D) {
									cposy2 = this.y + y + (int) (h / 2) + ppy;
									cposx2 = centx + ppx;
								}

								finalString = templateString;
								int dx = maxLineWidth(g, finalString);

								// On the left half the text ends 5 px left of the anchor,
								// otherwise it starts 5 px right; in the upper half it moves up 5,
								// otherwise down by font height plus 5.
								if (cosin < 0) {
									cposx = dx + 5;
									cposx *= -1;
								}
								else {
									cposx = 5;
								}

								cposy = g.getDefaultFontHeight() + 5;
								if (sinus > 0) {
									cposy = -5;
								}

								cposx2 += offsetX + cposx;
								cposy2 += offsetY + cposy;

								// Point on the slice border where the label line ends
								double midAngle = startAngles[i2] + (angles[i2] / 2.0);
								double angle2 = 0.01745277777777778 * midAngle;
								double sinus2 = Math.sin(angle2);
								double cosine2 = Math.cos(angle2);
								// Uses h/2 and the push-out offset so the leader reaches the same
								// rim point the slice was painted at.
								int b2_2 = (int) (sinus2 * (h / 2)) * -1;
								int a2_2 = ((int) (cosine2 * (w / 2))) * xSign;
								int lineEndX = centx + a2_2 + ppx;
								int lineEndY = this.y + y + (int) (h / 2) + b2_2 + ppy;

								int ax = cposx2, ay = cposy2, bx = cposx2, by = cposy2;

								if (labelLine != null) {
									int textWidth = g.getTextWidth(finalString);
									int defaultFontHeight = g.getDefaultFontHeight();

									// The middle angle picks which side of the text gets a short
									// stub from ax,ay to bx,by: left, below, right or above. At
									// shared bounds such as 45 the later test wins, so 45 gets the
									// stub below the text. The leader then runs from ax,ay to the
									// rim.
									if (midAngle <= 45 || midAngle >= 315) {
										ax = cposx2 - 10;
										ay = cposy2;
										bx = cposx2 - 1;
										by = cposy2;
									}
									if (midAngle >= 45 && midAngle <= 135) {
										ax = cposx2 + (textWidth / 2);
										ay = cposy2 + 10;
										bx = cposx2 + (textWidth / 2);
										by = cposy2 + 2;
									}
									if (midAngle <= 225 && midAngle >= 135) {
										ax = cposx2 + textWidth + 10;
										ay = cposy2;
										bx = cposx2 + textWidth;
										by = cposy2;
									}
									if (midAngle >= 225 && midAngle <= 315) {
										ax = cposx2 + (textWidth / 2);
										ay = cposy2 - defaultFontHeight - 10;
										bx = cposx2 + (textWidth / 2);
										by = cposy2 - defaultFontHeight - 2;
									}
									labelLine.draw((ChartGraphics) g, ax, ay, lineEndX, lineEndY);
									labelLine.draw((ChartGraphics) g, ax, ay, bx, by);
								}
								drawLabel(g, finalString, origString, cposx2, cposy2);
							}
						}
					}
				}
			}

		}

	}
}
