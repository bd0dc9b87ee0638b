/*
 * Turns a filtered bug list into a chart image and stores it as a raw HTTP GIF response on the
 * request. process reads chart options from request.mLongTerm. It counts bugs per value of a first
 * field into hashResult and, when a second field is chosen, per second-field value into nested
 * tables in chartResult. It then turns those counts into ChartLoader parameters, paints the built
 * chart, encodes it as a GIF and puts the response under "RAW" in request.mCurrent. For date
 * fields, addPeriodBuckets seeds a bucket for every month, day or week in the requested range
 * first, so that empty periods still get a label. On failure, reportChartError puts a GIF carrying
 * the error text in the same slot. The static colorIndex is shared by every call of
 * applySeriesStyle and the pie branch, so colours carry on from one chart to the next.
 */
package com.other;

import Acme.JPM.Encoders.GifEncoder;

import com.peltanor.rchart.ChartLoader;

import java.awt.AWTError;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An Action whose entry point is process. The other public static methods are helpers that process
 * calls while it fills in the loader.
 */
public class Chart implements Action {
	/**
	 * The only action value that process acts on. For any other action, process returns without
	 * setting "RAW".
	 */
	static String drawAction = "drawImage";
	/**
	 * A rotating colour cursor shared across all requests. Most callers pre-increment it and wrap
	 * only the index they read, so the stored value itself keeps growing.
	 */
	static int colorIndex = 0;

	/**
	 * Style values handed straight to the loader. Both the colour names and the hex strings are
	 * read through a modulo of the array length, so the index always wraps within these twelve
	 * entries.
	 */
	static String[] colorNames = { "CYAN", "RED", "BLUE", "GREEN", "YELLOW", //0 - 4
			"MAGENTA", "ORANGE", "0xB00000", "0xB0B0F0", "0xB000B0", "0x00B000", "0xFF8040" }; // 5-11

	/**
	 * Indexed by Date.getMonth or Calendar.MONTH (0 to 11). The same prefixes must appear in the
	 * seeded bucket keys and in the labels built in process, or the counts will not land in the
	 * seeded buckets.
	 */
	static String[] monthNames = { "Jan.", "Feb.", "March", "April", "May", "June", "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec." };

	/**
	 * Internal period codes. The "Period" value "month" maps to periodMonth, "day" maps to
	 * periodDay, and any other value becomes periodWeek.
	 */
	static int periodMonth = 0;
	static int periodDay = 1;
	static int periodWeek = 2;

	/**
	 * These display names are compared by equals against the "ChartType" request value to pick
	 * series types, axes and the pie branch.
	 */
	static String stackChartName = "Stack Chart";
	static String stackChart3DName = "3D Stack Chart";
	static String pieChartName = "Pie Chart";
	static String pieChart3DName = "3D Pie Chart";
	static String barChartName = "Bar Chart";
	static String lineChartName = "Line Chart";
	static String barChart3DName = "3D Bar Chart";
	static String lineChart3DName = "3D Line Chart";
	static String columnChartName = "Column Chart";
	static String columnChart3DName = "3D Column Chart";

	static String[] chartTypes2D = { stackChartName, pieChartName, barChartName, lineChartName, columnChartName };

	static String[] allChartTypes = { stackChartName, stackChart3DName, pieChartName, pieChart3DName, barChartName,
			barChart3DName, lineChartName, lineChart3DName, columnChartName, columnChart3DName };

	/**
	 * Reads the first three characters of java.version, so "1.8.0" gives 1.8. A null, unparsable
	 * or too-short string leaves -1, and then only a non-null FORCEBUFFERIMAGE system property
	 * makes the result true.
	 */
	public static boolean supportsBufferedImage(){
		String jVersionString = System.getProperty("java.version");
		// Cut off the version number.
		double jVersion = -1;
		try {
			jVersion = (new Double(jVersionString.substring(0,3))).doubleValue();
		} catch (Exception nfe) { }
		if (jVersion >= 1.5 || System.getProperty("FORCEBUFFERIMAGE") != null )
			return true;
		else
			return false;
	}

	/**
	 * When the version check passes, builds a BufferedImage by reflection. The third constructor
	 * argument 1 is the value of TYPE_INT_RGB. If that fails, the error is printed and the code
	 * falls back to an offscreen image from a hidden Frame.
	 */
	public static Image createImage(int width, int height) {

		//Generate a BufferedImage if possible: 
		if (supportsBufferedImage()){
			try {
				Class bufferedImage = Class.forName("java.awt.image.BufferedImage");
				// Looks up the (int, int, int) constructor, matching the width, height and image
				// type passed below.
				Class<?>[] new_parameters = new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE };
				Constructor BIconstructor = bufferedImage.getConstructor(new_parameters);
				Object[] arguments = new Object[] { new Integer(width), new Integer(height), new Integer(1) };
				return (Image) BIconstructor.newInstance(arguments);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}
		}

		//Otherwise, just use createImage:
		Frame hframe = new Frame();
		hframe.setSize(200, 200);
		// addNotify creates the frame's native peer. Component.createImage returns null for a
		// component without a peer.
		hframe.addNotify();
		return hframe.createImage(width, height);
	}

	/** 
	 * Builds the chart selected by the request parameters, encodes it as a GIF
	 * and stores the raw HTTP response under "RAW" in the request.
	 * 
	 * @param request the current request
	 */
	public void process(Request request) {

		String action;
		try {

			// Only the "drawImage" action builds a chart. Every other value falls through to the
			// final return.
			action = request.getAttribute("action");

			if (drawAction.equals(action)) {

				// These defaults remain when parsing fails. If choice1 parses but choice2 does
				// not, FieldID keeps the parsed value and OtherFieldID stays 0, which means no
				// second field.
				Integer FieldID = new Integer(3);
				Integer OtherFieldID = new Integer(0);

				String choice1 = (String) request.mLongTerm.get("choice1");
				String choice2 = (String) request.mLongTerm.get("choice2");

				try {
					FieldID = new Integer(Integer.parseInt(choice1));
					OtherFieldID = new Integer(Integer.parseInt(choice2));
				} catch (Exception e) {
				}

				// Choosing the same field twice is turned into a single-field chart.
				if (OtherFieldID.intValue() == FieldID.intValue())
					OtherFieldID = new Integer(0);

				Field otherField = null;

				// A null lookup means the ID is not a built-in field. It is then treated as a user
				// field at index ID minus 100, so ID 105 becomes user field 5.
				Field field = (Field) MainMenu.mFieldTable.get(FieldID);

				if (OtherFieldID.intValue() != 0)
					otherField = (Field) MainMenu.mFieldTable.get(OtherFieldID);

				String chartType = stackChartName;

				// A missing ChartType leaves chartType null. Every name comparison is then false,
				// so the non-pie path runs and applySeriesStyle sets no series type.
				chartType = (String) request.mLongTerm.get("ChartType");

				// Both dimensions keep 500 pixels when cWidth or cHeight is missing or not
				// numeric.
				int sizeY = 500;
				int sizeX = 500;

				try {
					sizeX = Integer.parseInt((String) request.mLongTerm.get("cWidth"));
				} catch (Exception e) {
				} // if can't parse it, leave as is

				try {
					sizeY = Integer.parseInt((String) request.mLongTerm.get("cHeight"));
				} catch (Exception e) {
				} // if can't parse it, leave as is

				try {
					ChartLoader loader = new ChartLoader(null);

					// hashResult maps each first-field label to an Integer bug count. chartResult
					// maps each second-field label to a table of first-field label to count, which
					// gives one series per second value.
					DropdownHashtable chartResult = new DropdownHashtable();

					DropdownHashtable hashResult = new DropdownHashtable();

					SetDefinition setDef = (SetDefinition) MainMenu.getSetDefinition(request).clone();

					// Adds the chart field as a reversed sort key before the bug list is fetched,
					// so the list arrives ordered by that field.
					setDef.mBugComparer.addSortKey(FieldID.intValue());

					setDef.mBugComparer.setReverse(true);

					BugManager manager = ContextManager.getBugManager(request);

					// first add up all the buginfos by setting the bugcomparer
					Enumeration buglistEnum = manager.getBugList(setDef, request).elements();

					// These built-in Field objects are compared with equals below to pick the
					// special ways of reading priority, parent, elapsed time, rank, ID and the
					// four date fields.
					Field id = (Field) MainMenu.mFieldTable.get(MainMenu.ID);
					Field priority = (Field) MainMenu.mFieldTable.get(MainMenu.PRIORITY);
					Field parent = (Field) MainMenu.mFieldTable.get(MainMenu.PARENT);
					Field elapsedTime = (Field) MainMenu.mFieldTable.get(MainMenu.ELAPSEDTIME);
					Field rankField = (Field) MainMenu.mFieldTable.get(MainMenu.RANK);
					Field modDate = (Field) MainMenu.mFieldTable.get(MainMenu.DATELASTMODIFIED);
					Field enteredDate = (Field) MainMenu.mFieldTable.get(MainMenu.ENTEREDDATE);
					Field dueDate = (Field) MainMenu.mFieldTable.get(MainMenu.REQUESTEDDUEDATE);
					Field compDate = (Field) MainMenu.mFieldTable.get(MainMenu.ACTUALCOMPLETIONDATE);

					ConfigInfo info = ContextManager.getConfigInfo(request);

					// priorityHash turns a priority id, keyed by its string form, into its name.
					// strhash supplies the <SUB> text substitutions.
					Hashtable priorityHash = info.getHashtable(ConfigInfo.PRIORITY);
					Hashtable strhash = info.getHashtable(ConfigInfo.STRINGS);

					// The six date parts must be Integers in mLongTerm. A missing one throws, and
					// the outer catch then shows the general charting error. The month is 0-based,
					// as Date(year - 1900, month, day) expects.
					int month1 = ((Integer) (Integer) request.mLongTerm.get("SD1month")).intValue();
					int day1 = ((Integer) (Integer) request.mLongTerm.get("SD1day")).intValue();
					int year1 = ((Integer) (Integer) request.mLongTerm.get("SD1year")).intValue();

					int edmonth1 = ((Integer) (Integer) request.mLongTerm.get("ED1month")).intValue();
					int edday1 = ((Integer) (Integer) request.mLongTerm.get("ED1day")).intValue();
					int edyear1 = ((Integer) (Integer) request.mLongTerm.get("ED1year")).intValue();

					Date beginDate = new Date(year1 - 1900, month1, day1);
					// Setting the end to 23:59:59 makes the whole last day part of the range.
					Date endDate = new Date(edyear1 - 1900, edmonth1, edday1, 23, 59, 59);

					String period = (String) request.mLongTerm.get("Period");
					String firstDay = (String) request.mLongTerm.get("firstDay");

					String periodText = "";
					String periodText2 = "";
					int periodInt = 0;
					if (period.equals("month"))
						periodInt = Chart.periodMonth;
					else if (period.equals("day"))
						periodInt = Chart.periodDay;
					else
						periodInt = Chart.periodWeek;

					// Any firstDay value other than "Sunday" makes weeks start on Monday.
					int firstDayInt = Calendar.SUNDAY;
					if (firstDay.equals("Sunday")) {
						firstDayInt = Calendar.SUNDAY; // 1
					} else {
						firstDayInt = Calendar.MONDAY; // 2
					}

					boolean isDate1 = false;
					boolean isDate2 = false;

					boolean field1IsDate = false;

					if (field == null) {
						UserField uf = manager.getField(FieldID.intValue() - 100);
						field1IsDate = uf != null && uf.mType == 5; // date user field
					}

					// For a date field, a zero bucket is seeded for every period label in the
					// range so gaps still appear on the axis. A begin date after the end date
					// produces the date-range error image instead.
					if (field1IsDate || (field != null && (field.equals(modDate) || field.equals(dueDate) || field.equals(compDate) || field
							.equals(enteredDate)))) {
						isDate1 = true;
						if (beginDate.after(endDate) == false) {

							// With intBucket true the seeds are Integer(0), so the counting step
							// below finds a non-null count and adds to it.
							hashResult = addPeriodBuckets(hashResult, beginDate, endDate, periodInt, firstDayInt, request, true);
							periodText = periodSuffix(request, periodInt);
						} else {
							reportChartError("<SUB sChartingDateError>", request);
							return;
						}
					}

					boolean field2IsDate = false;

					if (otherField == null) {
						UserField uf = manager.getField(OtherFieldID.intValue() - 100);

						field2IsDate = uf != null && uf.mType == 5; // date user field
					}

					if (field2IsDate
							|| (otherField != null && (otherField.equals(modDate) || otherField.equals(dueDate) || otherField.equals(compDate) || otherField
									.equals(enteredDate)))) {
						isDate2 = true;
						if (beginDate.after(endDate) == false) {
							// For the second field the seeds are empty tables, so each period
							// becomes a series even if no bug falls in it.
							chartResult = addPeriodBuckets(chartResult, beginDate, endDate, periodInt, firstDayInt, request, false);
							periodText2 = periodSuffix(request, periodInt);
						} else {
							reportChartError("<SUB sChartingDateError>", request);
							return;
						}
					}

					Object value;
					Object value2 = null;
					String valueString;
					String valueString2;
					StringBuffer totalDataString = new StringBuffer();
					StringBuffer legDataString = new StringBuffer();

					String title1 = null;
					String title2 = null;

					String xAxisLabel = HttpHandler.getInstance().subst("<SUB sDefaultChartAxis>",request, strhash);
					Hashtable totalHash = new Hashtable();

					// A single pass over the sorted bug list fills hashResult, chartResult and
					// totalHash together.
					while (buglistEnum.hasMoreElements()) {

						BugStruct bug = (BugStruct) buglistEnum.nextElement();

						// Type 13 reads the value through the tracking field's parent. A date user
						// field is stored as a Long of milliseconds, and any other shape gives a
						// null value.
						if (field == null) {
							UserField uf = manager.getField(FieldID.intValue() - 100);
							if (uf.mType == 13) // tracking user field
								value = uf.getParentTrackFieldValue(request, bug);
							else if (uf.mType == 5) { // date user field
								try {
									Object fieldValue = bug.getUserField(FieldID.intValue() - 100);
									value = new Date(((Long) fieldValue).longValue());

								} catch (Exception e) {
									value = null;
								}
							} else
								value = bug.getUserField(FieldID.intValue() - 100);
							// A user field's title is taken from its definition once. Built-in
							// fields get their title later from mTitleTable.
							if (title1 == null)
								title1 = manager.getField(FieldID.intValue() - 100).mName;
						} else if (field.equals(priority)) {
							value = priorityHash.get("" + field.get(bug)); // put in the name, not the id
						} else if (field.equals(parent)) {
							value = bug.getUniqueParentId();
						} else if (field.equals(elapsedTime)) {
							value = "" + BugManager.getElapsedTime(bug);
						} else if (field.equals(rankField)) {
							value = "" + bug.getRank();
						} else if (field.equals(id)) {
							// For the ID field, the project-qualified ID is used when Project
							// returns a non-empty one, and the raw field value otherwise.
							if (Project.getUniqueProjectId(bug).length() > 0)
								value = Project.getUniqueProjectId(bug);
							else
								value = field.get(bug);
						} else {
							value = field.get(bug);
						}

						if (value == null) {
							// "###None###" marks a missing or out-of-range value. It is never
							// counted in hashResult and never becomes an axis label.
							valueString = "###None###";
						} else if (isDate1) {

							Date dateValue = (Date) value;

							// Month and day labels only count dates strictly after beginDate and
							// strictly before endDate. getYear() + 1900 gives four digits, and
							// substring(2, 4) keeps the last two, so month index 2 gives "March"
							// followed by those two digits.
							if (periodInt == periodMonth) {
								if (dateValue.after(beginDate) == false || dateValue.before(endDate) == false)
									valueString = "###None###";
								else {

									String year = new StringBuffer().append((dateValue.getYear() + 1900)).append("").toString().substring(2, 4);

									valueString = new StringBuffer().append(monthNames[dateValue.getMonth()]).append(" ").append(year).toString();

								}
							} else if (periodInt == periodDay) {
								if (dateValue.after(beginDate) == false || dateValue.before(endDate) == false)
									valueString = "###None###";
								else {
									String year = new StringBuffer().append((dateValue.getYear() + 1900)).append("").toString().substring(2, 4);
									// Builds a day/month/two-digit-year label with a 1-based month
									// and no zero padding. Day 5 of month index 0 becomes "5/1/"
									// followed by the year digits, which matches the keys made in
									// addPeriodBuckets.
									valueString = new StringBuffer().append(dateValue.getDate()).append("/").append(dateValue.getMonth() + 1).append(
											"/").append(year).toString();
								}
							} else {
								// The week label applies its own inclusive range test and snaps
								// the date to the start of its week.
								valueString = formatWeekLabel(dateValue, beginDate, endDate, firstDayInt, request);
							}
						} else {
							valueString = value.toString();
						}

						// A label seen for the first time is stored with count 1 and added to the
						// pipe-joined totalDataString. Seeded date buckets already hold 0, so they
						// take the increment branch and are never added to that string.
						Integer count = (Integer) hashResult.get(valueString);
						if (count == null && !valueString.equals("###None###")) { // first occurrence of this value
							hashResult.put(valueString, new Integer(1));
							if (!totalDataString.toString().equals("")) // append the pipe before unless it's the first
								totalDataString.append("|");
							totalDataString.append(valueString);
						} else {
							if (!valueString.equals("###None###")) {
								hashResult.put(valueString, new Integer(count.intValue() + 1));
							}
						}

						// Pie charts show only the first field, so the second value is skipped for
						// them.
						if (!pieChartName.equals(chartType) && !pieChart3DName.equals(chartType)) {

							// Second value
							if (OtherFieldID.intValue() != 0) {

								if (otherField == null) {
									UserField uf = manager.getField(OtherFieldID.intValue() - 100);

									if (uf.mType == 5) { // date user field
										try {
											Object fieldValue = bug.getUserField(OtherFieldID.intValue() - 100);
											value2 = new Date(((Long) fieldValue).longValue());
										} catch (Exception e) {
											value2 = null;
										}
									} else {
										value2 = bug.getUserField(OtherFieldID.intValue() - 100);
									}

									if (title2 == null)
										title2 = manager.getField(OtherFieldID.intValue() - 100).mName;
								} else if (otherField.equals(priority)) {
									value2 = priorityHash.get("" + otherField.get(bug)); // put in the name, not the id
								} else if (otherField.equals(elapsedTime)) {
									value2 = "" + BugManager.getElapsedTime(bug);
								} else if (otherField.equals(rankField)) {
									value2 = "" + bug.getRank();
								} else if (otherField.equals(id)) {
									if (Project.getUniqueProjectId(bug).length() > 0)
										value2 = Project.getUniqueProjectId(bug);
									else
										value2 = otherField.get(bug);
								} else {
									value2 = otherField.get(bug);
								}

								// Unlike the first field, an empty string also counts as no value
								// here.
								if (value2 == null || value2.toString().equals("")) {
									valueString2 = "###None###";
								} else {
									if (isDate2) {
										Date dateValue = (Date) value2;

										// Month and day labels for the second field are built
										// without the begin/end test that the first field uses.
										// Only the week path checks the range.
										if (periodInt == periodMonth) {
											String year = new StringBuffer().append((dateValue.getYear() + 1900)).append("").toString().substring(2, 4);
											valueString2 = new StringBuffer().append(monthNames[dateValue.getMonth()]).append(" ").append(year)
													.toString();
										} else if (periodInt == periodDay) {
											String year = new StringBuffer().append((dateValue.getYear() + 1900)).append("").toString().substring(2, 4);
											valueString2 = new StringBuffer().append(dateValue.getDate()).append("/").append(dateValue.getMonth() + 1)
													.append("/").append(year).toString();
										} else {
											valueString2 = formatWeekLabel(dateValue, beginDate, endDate, firstDayInt, request);
										}
									} else {
										valueString2 = value2.toString();
									}
								}

								// A second-field label with no table yet starts one holding this
								// bug's first label at 1. totalHash adds one per bug under its
								// first-field label, with the none sentinel included, which gives
								// the stacked height that stack charts use as their scale.
								if (valueString2 == null || (DropdownHashtable) chartResult.get(valueString2) == null) {
									if (!valueString2.equals("###None###")) {
										DropdownHashtable temphash = new DropdownHashtable();
										temphash.put(valueString, new Integer(1));

										chartResult.put(valueString2, temphash);

										Integer tempTotal = (Integer) totalHash.get(valueString);

										if (tempTotal == null) {
											totalHash.put(valueString, new Integer(1));
										} else {
											totalHash.put(valueString, new Integer(tempTotal.intValue() + 1));
										}
									}
								} else {
									// The existing series table, whether seeded empty for a date
									// period or created earlier, gets this first label's count
									// incremented.
									DropdownHashtable temphash = (DropdownHashtable) chartResult.get(valueString2);

									Integer count2 = (Integer) temphash.get(valueString);

									if (count2 == null && !valueString.equals("###None###")) {
										temphash.put(valueString, new Integer(1));
									} else {
										if (!valueString.equals("###None###")) {
											temphash.put(valueString, new Integer(count2.intValue() + 1));
										}
									}

									Integer tempTotal = (Integer) totalHash.get(valueString);

									if (tempTotal != null) {
										totalHash.put(valueString, new Integer(tempTotal.intValue() + 1));
									} else {
										totalHash.put(valueString, new Integer(1));
									}
								}

							}
						}

					}

					// Walks each month or day label from begin to end and puts back any label
					// already present with its own value. It adds no keys, and it does nothing for
					// weeks.
					if (isDate1) {
						hashResult = fillMissingPeriods(hashResult, beginDate, endDate, periodInt);
					}

					// Common defaults go in first. The branches below then set some of the same
					// keys again, such as LEGEND and the pie margins.
					applyChartDefaults(loader, request);

					if (field != null)
						title1 = HttpHandler.subst((String) MainMenu.mTitleTable.get(FieldID),null, strhash);
					if (otherField != null)
						title2 = HttpHandler.subst(((String) MainMenu.mTitleTable.get(OtherFieldID)), null, strhash);

					// At 1000 or more distinct first-field labels, the limit error image is shown
					// instead of a chart.
					if (hashResult.size() >= 1000) {
						reportChartError("<SUB sChartingLimitError>", request);
						return;
					}

					if (!pieChartName.equals(chartType) && !pieChart3DName.equals(chartType)) {

						// Single-series layout: the legend is turned off and the counts form one
						// series named "Data".
						if (OtherFieldID.intValue() == 0) {
							loader.setParameter("LEGEND", "false");

							if (field != null) {
								loader.setParameter("TITLECHART", title1 + periodText);
								loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");
							}

							// Bar charts are horizontal, with counts along X and labels on Y. All
							// other types put the labels on X and the counts on Y.
							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {
								loader.setParameter("XLABEL", xAxisLabel);
							} else {
								loader.setParameter("YLABEL", xAxisLabel);
								loader.setParameter("XLABEL", title1);
							}

							if (lineChartName.equals(chartType) | lineChart3DName.equals(chartType)) {
								loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|DASHED");
								loader.setParameter("XAXIS_TICKATBASE", "true");
							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {
								loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|LINE");
							} else {
								loader.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
							}

							StringBuffer labelBuffer = new StringBuffer();
							StringBuffer labelSpaces = new StringBuffer();
							StringBuffer seriesBuff = new StringBuffer();
							int tempmax2 = 0;

							int xAxisCount = 0;

							// Labels and counts are appended in the same key order of hashResult,
							// so each value in SERIE_DATA_1 lines up with its label. On non-bar
							// charts, a literal backslash-n follows the separator after the 1st,
							// 3rd, 5th label and so on.
							for (Enumeration labels2 = hashResult.keys(); labels2.hasMoreElements();) {
								String labelString = (String) labels2.nextElement();
								labelBuffer.append(labelString);
								labelSpaces.append(labelString);

								xAxisCount++;

								if (labels2.hasMoreElements()) {
									if (((xAxisCount + 1) % 2 == 0) && !barChartName.equals(chartType) && !barChart3DName.equals(chartType)) {
										labelBuffer.append("|\\n");
									} else
										labelBuffer.append("|");
								}
								Integer count2 = (Integer) hashResult.get(labelString);

								if (count2 != null) {

									seriesBuff.append(count2);

									if (count2.intValue() > tempmax2)
										tempmax2 = count2.intValue();

								} else {

									seriesBuff.append("0");
								}

								if (labels2.hasMoreElements()) {
									seriesBuff.append("|");
									labelSpaces.append("|");
								}
							}

							loader.setParameter("SERIE_1", "Data");
							loader.setParameter("SERIE_DATA_1", seriesBuff.toString());
							applySeriesStyle(1, loader, chartType, request);

							// The count maximum is first raised to 5. Above 100, the step grows by
							// 10 until the maximum divided by it is at most 10. With a maximum of
							// 250 the steps are 10, 20 and then 30 (250 / 30 = 8), which gives a
							// minor tick of 15 and a big-tick value of 2. Otherwise the minor tick
							// is 1 and the big tick is 5.
							int CYinterval1 = 10;
							int CYinterval2 = 0;

							if (tempmax2 < 5)
								tempmax2 = 5;

							if (tempmax2 / 10d > 10) {

								while (tempmax2 / CYinterval1 > 10) {
									CYinterval1 += 10;
								}

								CYinterval2 = CYinterval1 / 2;

								CYinterval1 = 2;
							} else {
								CYinterval1 = 5;
								CYinterval2 = 1;
							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {

								loader.setParameter("BIG_TICK_INTERVALY", "1");

								loader.setParameter("TICK_INTERVALX", "" + CYinterval2);
								loader.setParameter("BIG_TICK_INTERVALX", "" + CYinterval1);

								loader.setParameter("XSCALE_MAX", "" + tempmax2);
							} else {
								loader.setParameter("BIG_TICK_INTERVALX", "1");

								loader.setParameter("TICK_INTERVALY", "" + CYinterval2);
								loader.setParameter("BIG_TICK_INTERVALY", "" + CYinterval1);

								loader.setParameter("YSCALE_MAX", "" + tempmax2);
							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {

								loader.setParameter("YAXIS_LABELS", labelBuffer.toString());
								loader.setParameter("YSCALE_MIN", "0");
								// The label axis runs from 0 to the label count plus 0.9 for bars,
								// plus 0.5 for columns and stacks, and to the count minus 1 for
								// lines, whose points start at 0.
								loader.setParameter("YSCALE_MAX", "" + (xAxisCount + 0.9));

								loader.setParameter("XSCALE_MIN", "0");
							} else {
								loader.setParameter("XAXIS_LABELS", labelBuffer.toString());
								loader.setParameter("XSCALE_MIN", "0");

								if (lineChartName.equals(chartType) | lineChart3DName.equals(chartType))
									loader.setParameter("XSCALE_MAX", "" + (xAxisCount - 1));
								else
									loader.setParameter("XSCALE_MAX", "" + (xAxisCount + 0.5));

								loader.setParameter("YSCALE_MIN", "0");
							}

						}

						else {

							if (FieldID.equals(OtherFieldID))
								loader.setParameter("TITLECHART", title1 + periodText);
							else
								loader.setParameter("TITLECHART", title1 + periodText + " vs. " + title2 + periodText2);
							loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {
								loader.setParameter("XLABEL", xAxisLabel);
							} else {
								loader.setParameter("YLABEL", xAxisLabel);
								loader.setParameter("XLABEL", title1);
							}

							if (lineChartName.equals(chartType) | lineChart3DName.equals(chartType)) {
								loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|DASHED");
								loader.setParameter("XAXIS_TICKATBASE", "true");
							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {
								loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|LINE");
							} else {
								loader.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
							}

							// Same label order and backslash-n rule as the single-series branch,
							// so each series' values match these labels position by position.
							StringBuffer labelBuffer = new StringBuffer();
							int xAxisCount = 0;
							for (Enumeration labels2 = hashResult.keys(); labels2.hasMoreElements();) {
								labelBuffer.append((String) labels2.nextElement());

								xAxisCount++;

								if (labels2.hasMoreElements()) {
									if (((xAxisCount + 1) % 2 == 0) && !barChartName.equals(chartType) && !barChart3DName.equals(chartType)) {
										labelBuffer.append("|\\n");
									} else
										labelBuffer.append("|");
								}

							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {
								loader.setParameter("YAXIS_LABELS", labelBuffer.toString());
								loader.setParameter("YSCALE_MIN", "0");
								loader.setParameter("YSCALE_MAX", "" + (xAxisCount + 0.9));

								loader.setParameter("XSCALE_MIN", "0");
							} else {
								loader.setParameter("XAXIS_LABELS", labelBuffer.toString());
								loader.setParameter("XSCALE_MIN", "0");

								if (lineChartName.equals(chartType) | lineChart3DName.equals(chartType))
									loader.setParameter("XSCALE_MAX", "" + (xAxisCount - 1));
								else
									loader.setParameter("XSCALE_MAX", "" + (xAxisCount + 0.5));

								loader.setParameter("YSCALE_MIN", "0");
							}

							StringBuffer seriesBuff = new StringBuffer();

							int series = 1;
							int tempmax2 = 0;

							// Each second-field label becomes one series. It holds one value per
							// first-field label in hashResult order, with 0 where that pair never
							// occurred.
							for (Enumeration chartResultKeys = chartResult.keys(); chartResultKeys.hasMoreElements();) {
								String currentKey = (String) chartResultKeys.nextElement();
								Hashtable currentHash = (Hashtable) chartResult.get(currentKey);

								for (Enumeration labels2 = hashResult.keys(); labels2.hasMoreElements();) {

									String labelString = (String) labels2.nextElement();

									Integer count2 = (Integer) currentHash.get(labelString);

									if (count2 != null) {

										seriesBuff.append(count2);

										if (count2.intValue() > tempmax2)
											tempmax2 = count2.intValue();

									} else {

										seriesBuff.append("0");
									}

									if (labels2.hasMoreElements())
										seriesBuff.append("|");
								}

								try {
									loader.setParameter("SERIE_" + series, currentKey);
									loader.setParameter("SERIE_DATA_" + (series), seriesBuff.toString());
								} catch (Exception e) {
									// A failure to set a series parameter is reported as the limit
									// error rather than the general one.
									reportChartError("<SUB sChartingLimitError>", request);
									return;
								}

								// Series are numbered from 1. The post-increment moves to the next
								// number after styling this one.
								applySeriesStyle(series++, loader, chartType, request);

								seriesBuff = new StringBuffer();

							}

							int CYinterval1 = 10;
							int CYinterval2 = 0;
							int tempmax3 = 0;
							int tempmax4 = 0;

							if (tempmax2 < 5)
								tempmax2 = 5;

							double tempMaxTemp = tempmax2;

							// For stack charts, the scale maximum is the tallest stack from
							// totalHash rather than the tallest single count. This value is not
							// raised to 5, so an empty totalHash leaves it at 0.
							if (stackChartName.equals(chartType) || stackChart3DName.equals(chartType)) { // figure out max from
								// totalHash
								for (Enumeration e = totalHash.elements(); e.hasMoreElements();) {
									Integer count = (Integer) e.nextElement();
									if (count.intValue() > tempmax4) {
										tempmax4 = count.intValue();
									}
								}

								tempMaxTemp = tempmax4;
								tempmax2 = tempmax4;
							}

							// Here the threshold is 60 rather than 100. A maximum of 70 gives 70 /
							// 10 = 7, so the step stays 10, the minor tick becomes 5 and the
							// big-tick value becomes 2.
							if (tempMaxTemp > 60) {

								while (tempmax2 / CYinterval1 > 10) {
									CYinterval1 += 10;
								}

								CYinterval2 = CYinterval1 / 2;

								CYinterval1 = 2;
							} else {
								CYinterval1 = 5;
								CYinterval2 = 1;
							}

							if (barChartName.equals(chartType) | barChart3DName.equals(chartType)) {

								loader.setParameter("BIG_TICK_INTERVALY", "1");

								loader.setParameter("TICK_INTERVALX", "" + CYinterval2);
								loader.setParameter("BIG_TICK_INTERVALX", "" + CYinterval1);

								loader.setParameter("XSCALE_MAX", "" + tempmax2);
							} else {
								loader.setParameter("BIG_TICK_INTERVALX", "1");

								loader.setParameter("TICK_INTERVALY", "" + CYinterval2);
								loader.setParameter("BIG_TICK_INTERVALY", "" + CYinterval1);

								if (stackChartName.equals(chartType) || stackChart3DName.equals(chartType))
									loader.setParameter("YSCALE_MAX", "" + tempmax4);
								else
									loader.setParameter("YSCALE_MAX", "" + tempmax2);
							}

						}
					} // end if

					// Pie chart

					else {

						// Pie branch: only counts other than zero become slices, so seeded empty
						// periods leave no empty wedges. Each slice gets a 1-based PIE_NAME and
						// the next colour.
						if (field != null) {
							loader.setParameter("TITLECHART", title1 + periodText);
							loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");
						}

						StringBuffer myPie = new StringBuffer();
						StringBuffer pieLabels = new StringBuffer();
						int pieName = 0;

						loader.setParameter("SERIE_1", "Pie");
						loader.setParameter("SERIE_TYPE_1", "PIE");

						loader.setParameter("PIE_LABEL_FORMAT", "#LABEL# (#VALUE# = #PERCENTAGE#)");

						loader.setParameter("SERIE_FONT_1", "ARIAL|BOLD|12");
						loader.setParameter("PIECHART_RADIUS", "0.6");

						loader.setParameter("LEFT_MARGIN", "0.05");
						loader.setParameter("RIGHT_MARGIN", "0.05");
						loader.setParameter("BOTTOM_MARGIN", "0.05");
						loader.setParameter("TOP_MARGIN", "0.05");

						loader.setParameter("SERIE_DISTCENTER_1", "1.25");

						loader.setParameter("LEGEND_MARGIN", "0");
						loader.setParameter("LEGEND", "FALSE");

						for (Enumeration labels = hashResult.keys(); labels.hasMoreElements();) {

							String labelString = (String) labels.nextElement();

							Integer count = (Integer) hashResult.get(labelString);

							if (count.intValue() != 0) {

								if (myPie.length() > 0) {
									myPie.append("|");
									pieLabels.append("|");
								}

								myPie.append(count);
								pieLabels.append(labelString);

								pieName++;

								loader.setParameter("PIE_NAME_" + pieName, labelString);
								loader.setParameter("PIE_STYLE_" + pieName, colorNames[(++colorIndex % colorNames.length)]);

							}

						}

						loader.setParameter("SERIE_DATA_1", myPie.toString());

						loader.setParameter("SERIE_LABELS_1", pieLabels.toString());

						if (pieChart3DName.equals(chartType))
							loader.setParameter("PIECHART_3D", "true");

					}

					// Builds the chart from the collected parameters and paints it onto an RGB
					// image of the requested size. endDrawing runs before GIF encoding.
					com.peltanor.rchart.Chart myChart = loader.build(false, false);

					myChart.setSize(sizeX, sizeY);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					BufferedImage chartImage = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_RGB);

					com.peltanor.rchart.drawing.ChartGraphics chartGraphics = com.peltanor.rchart.drawing.ChartResources.createPainter(chartImage.createGraphics());

					myChart.paint(chartGraphics);

					chartGraphics.endDrawing();

					GifEncoder encoder = new GifEncoder(chartImage, baos);

					encoder.encode();

					StringBuffer buffer = new StringBuffer("");

					// Header

					buffer.append("HTTP/1.1 200\r\nContent-Type: image/gif\r\n");

					// toString(0) maps each byte to one char with a zero high byte, so the string
					// length equals the byte count of the GIF.
					buffer.append("Content-Length: " + baos.toString(0).length() + "\r\n\r\n");

					buffer.append(baos.toString(0));

					// The full status line, headers and body are stored as one string under "RAW",
					// which is the only result this method produces.
					request.mCurrent.put("RAW", buffer.toString());
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
					reportChartError("<SUB sChartingError>", request);
					return;
				}

			}

		} catch (InternalError err) {

			// InternalError and AWTError are Errors, so the inner catch of Exception does not take
			// them. They show the internal-error image instead.
			ExceptionHandler.handleException(err);
			reportChartError("<SUB sChartingInternalError>", request);
			return;
		} catch (AWTError err) {

			ExceptionHandler.handleException(err);
			reportChartError("<SUB sChartingInternalError>", request);
			return;
		}

		return;
	}

	/**
	 * Sets legend, border, fill and margin parameters. Legend code "0" or absent gives RIGHT, "1"
	 * gives TOP and "2" gives BOTTOM; any other string is passed through unchanged. Each margin
	 * defaults to the string "0.2" and is passed on without checking.
	 */
	public static void applyChartDefaults(ChartLoader loader, Request request) {
		loader.setParameter("LEGEND", "TRUE");
		loader.setParameter("CHART_FILL", "WHITE");
		loader.setParameter("CHART_BORDER", "0.2|BLACK|LINE");

		loader.setParameter("LEGEND_BORDER", "0.2|BLACK|LINE");
		loader.setParameter("LEGEND_FILL", "WHITE");
		loader.setParameter("BARCHART3D_FULL_DEPTH", "TRUE");

		String pos = (String) request.mLongTerm.get("legend");
		if (pos == null)
			pos = "0";

		if (pos.equals("0"))
			pos = "RIGHT";

		if (pos.equals("1"))
			pos = "TOP";

		if (pos.equals("2"))
			pos = "BOTTOM";

		loader.setParameter("LEGEND_POSITION", pos);

		String lMargin = (String) request.mLongTerm.get("lMargin");
		if (lMargin == null)
			lMargin = "0.2";

		loader.setParameter("LEFT_MARGIN", lMargin);

		String rMargin = (String) request.mLongTerm.get("rMargin");
		if (rMargin == null)
			rMargin = "0.2";

		loader.setParameter("RIGHT_MARGIN", rMargin);

		String tMargin = (String) request.mLongTerm.get("tMargin");
		if (tMargin == null)
			tMargin = "0.2";

		loader.setParameter("TOP_MARGIN", tMargin);

		String bMargin = (String) request.mLongTerm.get("bMargin");
		if (bMargin == null)
			bMargin = "0.2";

		loader.setParameter("BOTTOM_MARGIN", bMargin);
	}

	/**
	 * Styles series number i, which is 1-based, by chart type and advances the shared colour
	 * cursor. Chart-wide flags such as cumulative bars or the horizontal layout are set only when
	 * i is 1, so they are set once per chart.
	 */
	public static void applySeriesStyle(int i, ChartLoader loader, String chartType, Request request) {
		if (stackChartName.equals(chartType)) {

			loader.setParameter("SERIE_BORDER_TYPE_" + i, "RAISED");
			loader.setParameter("SERIE_TYPE_" + i, "BAR");
			loader.setParameter("SERIE_STYLE_" + i, colorNames[(++colorIndex % colorNames.length)]);

			if (i == 1)
				loader.setParameter("BARCHART_CUMULATIVE", "true");
		}

		if (stackChart3DName.equals(chartType)) {

			loader.setParameter("SERIE_STYLE_" + i, colorNames[(++colorIndex % colorNames.length)]);
			loader.setParameter("SERIE_TYPE_" + i, "BAR3D");

			if (i == 1)
				loader.setParameter("BARCHART_CUMULATIVE", "true");
		}

		// Bar and column charts share bar styling. Only the bar name turns off BARCHART_VERTICAL,
		// which makes those bars horizontal.
		if (barChartName.equals(chartType) | columnChartName.equals(chartType)) {

			loader.setParameter("SERIE_BORDER_TYPE_" + i, "RAISED");
			loader.setParameter("SERIE_TYPE_" + i, "BAR");
			loader.setParameter("SERIE_STYLE_" + i, colorNames[(++colorIndex % colorNames.length)]);

			if (i == 1 && barChartName.equals(chartType))
				loader.setParameter("BARCHART_VERTICAL", "false");
		}

		if (barChart3DName.equals(chartType) | columnChart3DName.equals(chartType)) {

			loader.setParameter("SERIE_STYLE_" + i, colorNames[(++colorIndex % colorNames.length)]);
			loader.setParameter("SERIE_TYPE_" + i, "BAR3D");
			if (i == 1 && barChart3DName.equals(chartType))
				loader.setParameter("BARCHART_VERTICAL", "false");
		}

		if (lineChartName.equals(chartType)) {

			// Unlike the other branches, the line branch wraps the stored cursor itself. It skips
			// YELLOW by moving from index 4 to 5, so no line is drawn in yellow.
			colorIndex = (++colorIndex % colorNames.length);

			if (colorNames[colorIndex].equals("YELLOW"))
				colorIndex++;

			loader.setParameter("SERIE_STYLE_" + i, "0.5|" + colorNames[(colorIndex % colorNames.length)] + "|LINE");

			loader.setParameter("SERIE_POINT_COLOR_" + i, colorNames[(colorIndex % colorNames.length)]);
			loader.setParameter("SERIE_POINT_" + i, "true");

			loader.setParameter("SERIE_COLOR_" + i, colorNames[(colorIndex % colorNames.length)]);
			loader.setParameter("SERIE_TYPE_" + i, "LINE");

			if (i == 1)
				loader.setParameter("XAXIS_TICKATBASE", "true");
		}

		if (lineChart3DName.equals(chartType)) {

			loader.setParameter("SERIE_TYPE_" + i, "LINE3D");
			loader.setParameter("SERIE_STYLE_" + i, "0.2|" + colorNames[(++colorIndex % colorNames.length)] + "|LINE");

			loader.setParameter("SERIE_COLOR_" + i, colorNames[(colorIndex % colorNames.length)]);

			if (i == 1) {
				// Only the first 3D line series gets a fill, depth and border, and these are set
				// on SERIE_FILL_1 and the chart-wide keys.
				loader.setParameter("SERIE_FILL_1", colorNames[(colorIndex % colorNames.length)]);
				loader.setParameter("LINECHART3D_DEPTH", "20");
				loader.setParameter("LINECHART3D_BORDER", "0.2|BLACK|LINE");
				loader.setParameter("XAXIS_TICKATBASE", "true");
			}
		}

		String showValues = (String) request.mLongTerm.get("showValues");

		// When showValues is absent or "0", the fonts of series 1 and 2 are set to "NULL" whatever
		// i is. Otherwise only this series gets a small value font.
		if (showValues == null || showValues.equals("0")) {
			loader.setParameter("SERIE_FONT_2", "NULL");
			loader.setParameter("SERIE_FONT_1", "NULL");
		} else
			loader.setParameter("SERIE_FONT_" + i, "Arial|PLAIN|8");
	}

	/**
	 * Dates outside the inclusive begin/end range give the none sentinel. Other dates step back
	 * one day at a time in the user's time zone until they reach firstDayInt. With a Sunday start,
	 * a Wednesday steps back three days. The label is the month and day of that week start.
	 */
	private String formatWeekLabel(Date value, Date beginDate, Date endDate, int firstDayInt, Request request) {
		String valueString;
		if (value.before(beginDate) || value.after(endDate)) {
			valueString = "###None###";
		} else {
			Calendar calendar = createCalendar(request);
			calendar.setTime(value);
			while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayInt) {
				calendar.add(Calendar.DATE, -1);
			}
			valueString = monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DATE);
		}
		return valueString;
	}

	/**
	 * Seeds all twelve month names with a zero count.
	 */
	private DropdownHashtable initMonthCounts(DropdownHashtable list) {
		for (int i = 0; i < 12; i++) {
			list.put(monthNames[i], new Integer(0));
		}
		return list;
	}

	/**
	 * Seeds all twelve month names with an empty table each.
	 */
	private DropdownHashtable initMonthTables(DropdownHashtable list) {
		for (int i = 0; i < 12; i++) {
			DropdownHashtable table = new DropdownHashtable();
			list.put(monthNames[i], table);
		}
		return list;
	}

	private DropdownHashtable fillMissingPeriods(DropdownHashtable outer, Date beginDate, Date endDate, int periodInt) {
		boolean done = false;
		int year;
		int month;

		// The year and month advance together. done is set on reaching the end month of the end
		// year, which stops both loops after that label.
		if (periodInt == periodMonth) {

			year = beginDate.getYear();

			month = beginDate.getMonth();

			while (year <= endDate.getYear() && done == false) {

				while (month < 12 && done == false) {

					if (month == endDate.getMonth() && year == endDate.getYear())
						done = true;

					String year2 = new StringBuffer().append((year + 1900)).append("").toString().substring(2, 4);

					if (outer.get(new StringBuffer().append("").append(monthNames[month]).append(" ").append(year2).toString()) != null) {
						outer.put(new StringBuffer().append("").append(monthNames[month]).append(" ").append(year2).toString(), outer.get(new StringBuffer().append(
								"").append(
										monthNames[month]).append(" ").append(year2).toString()));
					}
					month++;
				}
				year++;
				month = 0;
			}
		}

		if (periodInt == periodDay) {

			year = beginDate.getYear();
			month = beginDate.getMonth();
			int day = beginDate.getDate();

			while (year <= endDate.getYear() && done == false) {

				while (month < 12 && done == false) {

					while (day <= 31 && done == false) {

						// A day counts as valid if it is at most 28, at most 30 for month indexes
						// 3, 5, 8 and 10, or any day up to 31 in a 31-day month. February
						// therefore never gets days 29 to 31.
						if (day <= 28
								|| (day <= 30 && (month == 3 || month == 5 || month == 8 || month == 10))
								|| (month == Calendar.JANUARY || month == Calendar.MARCH || month == Calendar.MAY || month == Calendar.JULY
										|| month == Calendar.AUGUST || month == Calendar.OCTOBER || month == Calendar.DECEMBER)) {

							if (day == endDate.getDate() && month == endDate.getMonth() && year == endDate.getYear())
								done = true;

							String year2 = new StringBuffer().append((year + 1900)).append("").toString().substring(2, 4);

							if (outer.get(new StringBuffer().append("").append(day).append("/").append(month + 1).append("/").append(year2).toString()) != null) {
								outer.put(new StringBuffer().append("").append(day).append("/").append(month + 1).append("/").append(year2).toString(),
										outer.get(new StringBuffer().append("").append(day).append("/").append(month + 1).append("/").append(year2)
												.toString()));
							}

						}

						day++;
					}

					month++;
					day = 1;
				}
				year++;
				month = 0;
			}
		}

		return outer;
	}

	/**
	 * Seeds a bucket for every month, day or week label from beginDate to endDate, in the same
	 * label formats that process builds. intBucket picks Integer(0) for counts or a fresh table
	 * for series. A seed with a label that already exists replaces that entry.
	 */
	private DropdownHashtable addPeriodBuckets(DropdownHashtable chartResult, Date beginDate, Date endDate, int periodInt, int firstDayInt,
			Request request, boolean intBucket) {

		boolean done = false;
		int year;
		int month;
		Object bucket = null;
		if (periodInt == periodMonth) {

			year = beginDate.getYear();
			month = beginDate.getMonth();
			while (year <= endDate.getYear() && done == false) {

				while (month < 12 && done == false) {

					// The labels run from the begin month through the end month across year
					// boundaries. Starting at month index 10, they go Nov., Dec., then Jan. of the
					// next year, and on to the end month.
					if (month == endDate.getMonth() && year == endDate.getYear())
						done = true;

					String year2 = new StringBuffer().append((year + 1900)).append("").toString().substring(2, 4);
					if (intBucket) {
						bucket = new Integer(0);
					} else {
						bucket = new DropdownHashtable();
					}
					chartResult.put(new StringBuffer().append("").append(monthNames[month]).append(" ").append(year2).toString(), bucket);
					month++;

				}
				year++;
				month = 0;
			}
		}

		if (periodInt == periodDay) {

			year = beginDate.getYear();
			month = beginDate.getMonth();
			int day = beginDate.getDate();
			while (year <= endDate.getYear() && done == false) {
				while (month < 12 && done == false) {
					while (day <= 31 && done == false) {
						if (day <= 28
								|| (day <= 30 && (month == 3 || month == 5 || month == 8 || month == 10))
								|| (month == Calendar.JANUARY || month == Calendar.MARCH || month == Calendar.MAY || month == Calendar.JULY
										|| month == Calendar.AUGUST || month == Calendar.OCTOBER || month == Calendar.DECEMBER)) {

							if (day == endDate.getDate() && month == endDate.getMonth() && year == endDate.getYear())
								done = true;

							String year2 = new StringBuffer().append((year + 1900)).append("").toString().substring(2, 4);
							if (intBucket) {
								bucket = new Integer(0);
							} else {
								bucket = new DropdownHashtable();
							}
							chartResult.put(new StringBuffer().append("").append(day).append("/").append(month + 1).append("/").append(year2).toString(), bucket);
						} // if

						day++;
					}
					month++;
					day = 1;
				}
				year++;
				month = 0;
			}
		}
		if (periodInt == periodWeek) {
			Calendar calendar = createCalendar(request);
			calendar.setTime(beginDate);

			// Steps seven days at a time from beginDate while still before endDate.
			// formatWeekLabel snaps each step back to the week start, so a begin on a Wednesday
			// seeds the label of the Sunday or Monday before it.
			while (calendar.getTime().before(endDate)) {
				if (intBucket) {
					bucket = new Integer(0);
				} else {
					bucket = new DropdownHashtable();
				}
				chartResult.put(formatWeekLabel(calendar.getTime(), beginDate, endDate, firstDayInt, request), bucket);
				calendar.add(Calendar.DATE, 7);
			}
		}
		return chartResult;
	}

	/**
	 * Builds a calendar in the requesting user's time zone. ModifyBug sets the zone on a formatter
	 * from the user's profile, and the calendar copies that zone.
	 */
	private Calendar createCalendar(Request request) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = Util.getSimpleDateFormat("MMM dd yyyy");
		String login = request.getAttribute("login");
		ModifyBug.setTimeZone(sdf, ContextManager.getBugManager(request).getUserProfile(login));
		cal.setTimeZone(sdf.getTimeZone());
		return cal;
	}

	/**
	 * Returns the localized period suffix, in parentheses with a leading space, that is appended
	 * to chart titles.
	 */
	private String periodSuffix(Request request, int periodInt) {

		ConfigInfo info = ContextManager.getConfigInfo(request);
		Hashtable strings = info.getHashtable(ConfigInfo.STRINGS);
		if (periodInt == periodDay) {
			return HttpHandler.getInstance().subst(" (<SUB sChartDaily>)", request, strings);
		} else if (periodInt == periodMonth) {
			return HttpHandler.getInstance().subst(" (<SUB sChartMonthly>)", request, strings);
		} else {
			return HttpHandler.getInstance().subst(" (<SUB sChartWeekly>)", request, strings);
		}

	}

	/**
	 * Logs the localized message and draws it in white on a 400 by 400 image, which starts black.
	 * Each "<br>" becomes a new line, starting at y = 40 and moving down 20 pixels per line. The
	 * image is stored under "RAW" as a GIF. If this itself fails, the error is only logged and
	 * "RAW" is not set here.
	 */
	public void reportChartError(String messageCode, Request request) {
		try {
			ConfigInfo info = ContextManager.getConfigInfo(request);
			String message = HttpHandler.subst(messageCode,null, info.getHashtable(ConfigInfo.STRINGS));
			ExceptionHandler.handleException(new Exception(message));
			BufferedImage chartImage = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
			com.peltanor.rchart.drawing.ChartGraphics chartGraphics = com.peltanor.rchart.drawing.ChartResources.createPainter(chartImage.createGraphics());

			chartGraphics.setColor(com.peltanor.rchart.drawing.ChartResources.createBitmapNamed(com.peltanor.rchart.drawing.ChartColor.WHITE));

			message = RegexUtil.replaceAll(message, "<br>", "\n");
			StringTokenizer tokens = new StringTokenizer(message, "\n");
			int y = 40;
			while (tokens.hasMoreTokens()) {
				String line = tokens.nextToken();
				chartGraphics.drawString(line, 20, y);
				y += 20;
			}
			chartGraphics.endDrawing();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GifEncoder encoder = new GifEncoder(chartImage, baos);
			encoder.encode();

			// Content-Length uses the same one-char-per-byte toString(0) mapping as the main chart
			// response.
			String response =

			HttpHandler.HTTP_OK + "Content-Type: text\r\n" + "Content-Length: " + baos.toString(0).length() + "\r\n\r\n";

			request.mCurrent.put("RAW", response + baos.toString(0));

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

	}

}
