/*
 * Builds HTML reports from the bug list, as grouped tables or as summary cross-tabs, and handles
 * the report action's other requests: column preference changes, edit, delete, and forwarding to
 * email or export. process picks the branch from request parameters. renderReport then calls
 * buildSummaryReport when both a top and a left heading are set, and buildReportBody otherwise,
 * and wraps the result for normal display, Word or Excel. Report state travels in
 * request.mCurrent: the builders append hidden inputs to a shared StringBuffer so the form can
 * resubmit the same report, and they store values such as reportHeadings, ReportTotal_s texts and
 * CompleteTotals for later placeholder substitution. userProfile.mRepAttributes is replaced for
 * the run and restored near the end of renderReport.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Builds and renders reports, and handles the report column preferences.
 */
public class Report implements Action {
	// Shortcuts:
	public static Field    priorityField = (Field)MainMenu.mFieldTable.get(MainMenu.PRIORITY);
	/**
	 * These reflective fields are looked up once from MainMenu.mFieldTable and compared with
	 * equals in getFieldDisplayValue to choose special rendering; a null field there means a user
	 * field.
	 */
	public static Field    parentField = (Field)MainMenu.mFieldTable.get(MainMenu.PARENT);
	public static Field    idField = (Field)MainMenu.mFieldTable.get(MainMenu.ID);
	public static Field    elapsedTimeField = (Field)MainMenu.mFieldTable.get(MainMenu.ELAPSEDTIME);
	public static Field    rankField = (Field)MainMenu.mFieldTable.get(MainMenu.RANK);
	/**
	 * assignedTo, enteredBy and lastModifiedBy hold user ids: getFieldDisplayValue shows them as
	 * tags or as the user's group, while summaryValue reads the raw id instead.
	 */
	public static Field    assignedToField = (Field)MainMenu.mFieldTable.get(MainMenu.ASSIGNEDTO);
	public static Field    enteredByField = (Field)MainMenu.mFieldTable.get(MainMenu.ENTEREDBY);
	public static Field    lastModifiedByField = (Field)MainMenu.mFieldTable.get(MainMenu.LASTMODIFIEDBY);

	/**
	 * Appended to a heading's title in the reportHeadings line when that heading is grouped by
	 * user group.
	 */
	public static final String GROUP_SUFFIX = " (By Group)";

	/**
	 * Uses the deprecated local-time setters and leaves the milliseconds untouched, so two dates
	 * on the same day can still be up to 999 ms apart after clearing; this is why datesDiffer only
	 * reports a gap of a full second or more.
	 */
	private static void clearTimeOfDay(Date d) {
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
	}

	/*
	 * Return true if two dates are different.  Ignores time of day
	 */
	private static boolean datesDiffer(Object d1, Object d2) {
		// A null or non-Date value always counts as different, so for text values the caller's
		// equals test alone decides whether a group break happens.
		if ((d1 == null) || (d2 == null)) return true;
		if (!(d1 instanceof Date)) return true;
		if (!(d2 instanceof Date)) return true;
		
		// Copies are cleared so the caller's Date objects keep their time. Example: 09:00:00.250
		// and 17:30:10.900 on the same day become 00:00:00.250 and 00:00:00.900, which are 650 ms
		// apart, so no difference is reported.
		Date dd1 = new Date(((Date)d1).getTime());
		Date dd2 = new Date(((Date)d2).getTime());
		clearTimeOfDay(dd1);
		clearTimeOfDay(dd2);
		return (Math.abs(dd1.getTime() - dd2.getTime()) >= 1000);
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute. String.valueOf
	 * turns a null argument into the text "null". Example: a"b<c becomes a&quot;b&lt;c.
	 */
	private static String htmlAttr(Object o) {
		String s = String.valueOf(o);
		StringBuffer out = new StringBuffer(s.length());
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * When a key is already present, the new page is appended to the old one rather than replacing
	 * it, so report sections whose totals tie all survive the sorted output.
	 */
	private static void addPage(Hashtable pages, Object key, String page) {
		Object previous = pages.get(key);
		pages.put(key, previous == null ? page : previous + page);
	}

	/**
	 * Joins indexes[0..currentIndex] with hyphens to name one group's totals placeholder. Example:
	 * indexes {2,0,3} with currentIndex 1 gives "2-0", so the tag is ReportTotal_s2-0. A
	 * currentIndex below 0 gives "".
	 */
	public static String joinIndexPath(int indexes[],int currentIndex) {
		String s = "";
		for (int i=0;i<indexes.length;i++) {
			if (i > currentIndex) break;
			if (s.length() > 0) {
				s = s + "-";
			}
			s = s + indexes[i];
		}
		return s;
	}

	/**
	 * Creates a table only when none is passed, so callers can call it for every row and keep
	 * accumulating. Each criteria entry must parse as an integer field id and starts at 0.0;
	 * duplicate ids share one entry.
	 */
	public static Hashtable initTotals(Hashtable totals,Vector criteriaVector) {
		if (totals == null) {
			totals = new Hashtable();
			Enumeration e = criteriaVector.elements();
			while (e.hasMoreElements()) {
				totals.put(new Integer((String)e.nextElement()),new Double(0.0));
			}
		}
		return totals;
	}

	public static void accumulateTotals(Hashtable totals,BugStruct bugStruct) {
		double tinyd = 0D;
		Enumeration e = totals.keys();
		while (e.hasMoreElements()) {
			// The keys come from initTotals, so the set of totalled fields is fixed when the table
			// is created; every key gets this bug's value added.
			Integer keyInteger = (Integer)e.nextElement();
			/* Sum in thousandths */
			double newTotal = (((Double)totals.get(keyInteger)).doubleValue() * 1000 +
			   getNumericFieldValue(keyInteger,bugStruct) * 1000) / 1000D;
			totals.put(keyInteger,new Double(newTotal));
		}
	}

	/**
	 * Maps a field id to the number to total. The ID field counts 1 per bug, so its total is the
	 * row count. Ids above 100 name user field id minus 100; for example, 105 reads user field 5.
	 * A missing or non-numeric user value adds 0, and so does any other built-in id.
	 */
	public static double getNumericFieldValue(Integer key,BugStruct bugStruct) {
		double value = 0.0D;
			if (key.equals(MainMenu.ID)) {
				value = 1;
			} else if (key.equals(MainMenu.ACTUALHOURS)) {
				value = bugStruct.mActualHours;
			} else if (key.equals(MainMenu.ESTIMATEDHOURS)) {
				value = bugStruct.mEstimatedHours;
			} else if (key.equals(MainMenu.RANK)) {
				value = bugStruct.getRank();
			} else if (key.intValue() > 100) {
				Object o = bugStruct.getUserField(key.intValue() - 100);
				try {
					Double doubleValue = new Double(o.toString());
					value = doubleValue.doubleValue();
				} catch (Exception e) {
					value = 0D;
				}
			}
			return value;
	}

	/**
	 * Stores one formatted totals text per heading level, under ReportTotal_s plus that level's
	 * index path. This matches the tags written into the group header DIVs. Levels without totals
	 * are left unset.
	 */
	public static void storeTotalsRows(Request request,Hashtable[] totalsRows,Vector criteriaVector,int[] indexes,int size) {
		for (int i=0;i<size;i++) {
			if (totalsRows[i] != null) {
				request.mCurrent.put("ReportTotal_s" + joinIndexPath(indexes,i),buildTotalsText(request,totalsRows[i],criteriaVector));
			}
		}
	}

	/**
	 * Produces text like "( Label: 3, Other: 4.5 )" inside a reportTotal font tag. Ids below 100
	 * take their label from MainMenu.mTitleTable, and the ID total is shown as an integer. Other
	 * ids are looked up as user field id minus 100 and formatted with that field's decimal places.
	 * A null table shows 0.0 for every field.
	 */
	public static String buildTotalsText(Request request,Hashtable totals,Vector criteriaVector) {
		String output = "&nbsp;&nbsp;<font class=reportTotal>( ";
		Integer keyInteger;
		Double d;
		String label,value;
		BugManager bugManager;
		boolean firstTime = true;

		Enumeration e = criteriaVector.elements();
		while (e.hasMoreElements()) {
			keyInteger = new Integer((String)e.nextElement());
			d = new Double(0.0D);
			if (totals != null) {
				d = (Double)totals.get(keyInteger);
			}
			label = "";
			value = "" + d;
			if (keyInteger.intValue() < 100) {
				label = (String)MainMenu.mTitleTable.get(keyInteger);
			
				if (keyInteger.equals(MainMenu.ID)) {
					value = "" + d.intValue();
				}
		  } else {
			  bugManager = ContextManager.getBugManager(request);
			  // Lookup the user field
			  UserField uf = bugManager.getField(keyInteger.intValue() - 100);
			  if (uf != null) {
				  label = uf.mName;
				  value = ModifyBug.fixDecimalPlaces(d.toString(),uf.mDecimalPlaces);
			  }
		  }

			if (!firstTime)
				output += ", ";
			firstTime = false;
			output += label + ": " + value;
		} // END: while e

		output += " )</font>";

		return output;

	}

	/**Load the stylesheet into the request as "cssContents" and return
	 * it wrapped in a HEAD section
	*/
	public static String loadCssStyle(Request request, String filename) {
		// Looks in the ZipReader archive first and falls back to a file of that name. A failure
		// while opening or reading goes to ExceptionHandler, and the empty string is returned
		// without cssContents being set.
		String s = new String();

		try {

		InputStream is = null;
		// First, try Zip Reader:
		is = ZipReader.getInstance("").readFile(filename);
		// If zip read fails, try loading from local dir:
		if (is == null) {
			is = new FileInputStream(filename);
		}

		if (is != null)
			is = new BufferedInputStream(is);
		
		// At most 63000 bytes are read. The loop stops when read returns 0 or -1, and read returns
		// 0 once the buffer is full. The bytes become a String using the platform default charset.
		byte bybuffer[] = new byte[63000];
		int iStart = 0;
		int iTotalRead = 0;
		int iRead = iStart;

		do {
			iRead = is.read(bybuffer,iTotalRead,bybuffer.length - iTotalRead);
			if (iRead > 0) {
				iTotalRead += iRead;
			}
		} while (iRead > 0);

		// Put stylesheet contents on request, for use by print format:
		request.mCurrent.put("cssContents", new String(bybuffer,0,iTotalRead));

		// Put in a header:
		s = "<HEAD>\n<SUB COLORCODE_CSS><SUB ADDITIONAL_CSS><STYLE>\n" +
		 new String(bybuffer,0,iTotalRead) +
		 "\n</STYLE>\n</HEAD>\n";

		 is.close();

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		return s;

	}
	
	/**
	 * Renders one field of a bug as text for group headings, subtotal breaks and summary counts. A
	 * null f means d holds a user field id plus 100. Otherwise f is read reflectively from the
	 * BugStruct, with special cases for priority, parent, id, elapsed time, rank and the three
	 * user-id fields. With sortByGroup on, user ids show as the user's group instead of the tag. A
	 * null result is returned as "".
	 */
	public static String getFieldDisplayValue(Request request,BugManager bugManager,
	   UserProfile userProfile,Hashtable priorityTable,Field f,
	   double d,boolean sortByGroup,BugStruct bugStruct) {
		String v = null;

		if (f == null) {
			// User field:
			UserField uf = bugManager.getField((int)d - 100);
			// Check for user fields:
			Object o = bugStruct.getUserField((int)d - 100);
			if (o != null) {
				// Check for user field types that require formatting:
				if (uf.mType == 5) {
					try {
						v = ModifyBug.fixDate(new Date((new Long(o.toString())).longValue()), userProfile); 
					} catch (Exception e) {
						v = o.toString();
					}
				} else if (uf.mType == 6) {
					if (sortByGroup) {
						v = UserProfile.getGroupForUserId(o.toString(),bugManager.mContextId);
					} else {
						v = UserProfile.getTagString(o.toString(),bugManager.mContextId);
					}
				} else if (uf.mType == 11) {
					// For type 11, the digits after the decimal point of d pick the edit index
					// passed to customColumnValue; for example, d = 105.0 gives the text "105.0"
					// and index 0.
					try {
						String sTemp = "" + d;
						int iEdit = Integer.parseInt(sTemp.substring(sTemp.indexOf(".") + 1));
						v = uf.customColumnValue(request,o,iEdit,bugStruct);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				} else {
					v = o.toString();
				}
			} else {
				v = "";
				// With no stored value, a type 13 field takes its value from
				// getParentTrackFieldValue, and every other type shows "".
				if (uf.mType == 13) {
					try {
						v = uf.getParentTrackFieldValue(request,bugStruct,true);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				}
			}
		} else if (f.equals(priorityField)) {
			try {
				// The priority value's text is the key into priorityTable; a priority with no
				// entry yields null and therefore "".
				v = (String)priorityTable.get("" + f.get(bugStruct));
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		} else if (f.equals(parentField)) {
			// Parent ID:
			v = bugStruct.getUniqueParentId();
		} else if (f.equals(idField)) {
			// project prefix + id
			v = Project.getUniqueProjectId(bugStruct);
		} else if (f.equals(elapsedTimeField)) {
			v = "" + BugManager.getElapsedTime(bugStruct);
		} else if (f.equals(rankField)) {
			v = "" + bugStruct.getRank();
		} else if (f.equals(assignedToField)) {
			if (sortByGroup) {
				v = UserProfile.getGroupForUserId(bugStruct.mCurrentAssignedTo,bugManager.mContextId);
			} else {
				v = UserProfile.getTagString(bugStruct.mCurrentAssignedTo,bugManager.mContextId);
			}
		} else if (f.equals(enteredByField)) {
			if (sortByGroup) {
				v = UserProfile.getGroupForUserId(bugStruct.mEnteredBy,bugManager.mContextId);
			} else {
				v = UserProfile.getTagString(bugStruct.mEnteredBy,bugManager.mContextId);
			}
		} else if (f.equals(lastModifiedByField)) {
			if (sortByGroup) {
				v = UserProfile.getGroupForUserId(bugStruct.mLastModifiedBy,bugManager.mContextId);
			} else {
				v = UserProfile.getTagString(bugStruct.mLastModifiedBy,bugManager.mContextId);
			}
		} else {
			// General case:
			try {
				// General case: Date values use the user's date format, other values use toString,
				// and null shows as "".
				Object o = f.get(bugStruct);
				if (o == null) {
					v = "";
				} else {
					if (o instanceof Date) {
						v = ModifyBug.fixDate((Date)o, userProfile); 
					} else {
						v = o.toString();
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}


			if (v == null) {
				v = new String("");
			}

			return v;

	}
	/**
	 * Builds the report at sub-level 0; that level is passed on to every generateBugRow call.
	 */
	public static String buildReportBody(Request request, BugManager bugManager,
	   ConfigInfo configInfo, UserProfile userProfile, StringBuffer sb,
	   Vector criteriaVector, Hashtable cpt, SetDefinition setDefinition) {
		return buildReportBody(request,bugManager,configInfo,userProfile,sb,
		   criteriaVector,cpt,setDefinition,0);
	}

	/**
	 * Writes the grouped HTML table report for the columns in criteriaVector and returns it,
	 * appending to sb the hidden inputs that reproduce the settings. Up to three headingN columns
	 * become nested group headers. A change in a bug's heading value at level m closes the table,
	 * can write totals and page breaks, and opens headers for level m and deeper. Subtotal rows
	 * break on the first subTotals displayed columns. With sortByHeaderTotals, finished sections
	 * are stored by total and emitted in key order. criteriaVector loses its heading columns.
	 */
	public static String buildReportBody(Request request, BugManager bugManager,
	   ConfigInfo configInfo, UserProfile userProfile, StringBuffer sb,
	   Vector criteriaVector, Hashtable cpt, SetDefinition setDefinition,int subLevel) {

		StringBuffer output = new StringBuffer();

		Hashtable priorityTable;
		SimpleDateFormat shortDateTimeFormat;
		Format shortDateFormat;

		shortDateFormat = ModifyBug.getShortDateFormat(userProfile);
		shortDateTimeFormat = ModifyBug.getShortDateTimeFormat(userProfile);


		priorityTable = configInfo.getHashtable(ConfigInfo.PRIORITY);

		// Column attributes are only used when a column list was given:
		Hashtable columnAttributes = new Hashtable();
		// Without a column list, an empty list and empty attributes are passed to
		// ViewBug.getDisplayColumns; cpt is still echoed below as hidden inputs.
		if (criteriaVector != null) {
			columnAttributes = cpt;
		}
		if (criteriaVector == null) {
			criteriaVector = new Vector();
		}

		Vector visibleColumns = ViewBug.getDisplayColumns(configInfo, request, criteriaVector, columnAttributes);
		// Create a count of the number of visible columns:
		int iNumColumns = ViewBug.countVisibleRows(visibleColumns, columnAttributes);

		// Construct a column order parameter, and write columns as hidden vars:
		String drillDownParameters = "";
		String separator = ",";
		// Each selected column is echoed as CheckN=on and joined into columnOrder; for example,
		// columns "1", "5" and "104" give "1,5,104".
		for (int i=0;i<criteriaVector.size();i++) {
			String sKey = (String)criteriaVector.elementAt(i);
			sb.append("<input type=hidden name=\"Check" + htmlAttr(sKey) + "\" value=on>\n");
			if (drillDownParameters.length() > 0) {
				drillDownParameters += separator;
			}
			drillDownParameters += sKey;
		}
		sb.append("<input type=hidden name=columnOrder value=\"" + htmlAttr(drillDownParameters) + "\">\n");

			// Set the "Show children" parameter:
		if (request.getAttribute("showChildren").equals("on")) {
			sb.append("<input type=hidden name=showChildren value=on>\n");
		}
			// Set the "Show spacer" param:
		if (request.getAttribute("showSpacer").equals("on")) {
			sb.append("<input type=hidden name=showSpacer value=on>\n");
		}

		if (cpt != null && cpt.size() > 0) {
			for (Enumeration e = cpt.keys();e.hasMoreElements();) {
				String theLabel = (String)e.nextElement();
				String theValue = (String)cpt.get(theLabel);
				// Entries whose name contains "Check" after the first character are echoed with
				// value=on; all other entries keep their stored value, escaped.
				if (theLabel.indexOf("Check") > 0) {
					sb.append("<input type=hidden name=\"" + htmlAttr(theLabel) + "\" value=on>\n");
				} else {
					sb.append("<input type=hidden name=\"" + htmlAttr(theLabel) + "\" value=\"" + htmlAttr(theValue) + "\">\n");
				}
			}
		}

		// Collect the heading columns, their sort orders and group settings:
		int i;
		Vector sortColumns = new Vector();
		Vector sortOrders = new Vector();
		Vector sortByGroupVector = new Vector();
		// Five empty entries are preset so that setElementAt(i-1) for headings 1 to 3 has a slot,
		// and levels that are not grouped read "".
		for (i=0;i<5;i++) {
			sortByGroupVector.addElement("");
		}

		StringBuffer sumLine = null;
		for (i=1;i<4;i++) {
			try {
				// A missing or non-numeric headingN throws NumberFormatException, which is
				// ignored, so that heading adds no sort column and no hidden input. A heading of 0
				// is echoed but adds no group.
				Integer integer = new Integer((String) request.mCurrent.get("heading" + i));

				if (integer.intValue() > 0) {
					sortColumns.addElement(integer);
					sortOrders.addElement(request.getAttribute("sortorder" + i));
						// Add to the drilldownparameters:
					sb.append("<input type=hidden name=sortorder" + i + " value=\"" + htmlAttr(request.getAttribute("sortorder" + i)) + "\">\n");

					String sValue;
					// Ids up to the size of MainMenu.mTitleTable are treated as built-in fields;
					// larger ids are user field id plus 100. Only the three user-id fields and
					// type 6 user fields can be grouped by user group.
					if (integer.intValue() <= MainMenu.mTitleTable.size()) {
						sValue = (String)MainMenu.mTitleTable.get(integer);
						
						if (MainMenu.ASSIGNEDTO.equals(integer) ||
						 MainMenu.ENTEREDBY.equals(integer) ||
						 MainMenu.LASTMODIFIEDBY.equals(integer)) {
							sortByGroupVector.setElementAt(request.getAttribute("sortByGroup" + i),i-1);
							if ("on".equals(sortByGroupVector.elementAt(i-1))) {
								sValue += GROUP_SUFFIX;
							}
						}
					} else {
							UserField tempField = bugManager.getField(integer.intValue() - 100);
							sValue = tempField.mName;
							if (tempField.mType == 6) {
								sortByGroupVector.setElementAt(request.getAttribute("sortByGroup" + i),i-1);
								if ("on".equals(sortByGroupVector.elementAt(i-1))) {
									sValue += GROUP_SUFFIX;
								}
							} else {
								sortByGroupVector.addElement("");
							}
					}
					// Build the report headings line:
					if (sumLine == null) {
						// Titles of the active headings are joined with " / " into the
						// reportHeadings line.
						sumLine = new StringBuffer("" + sValue);
					} else {
						sumLine.append(" / " + sValue);
					}
				}
				// Unless this heading's sortByGroup is on, its column is removed from both the
				// column list and the visible columns, so the value appears only in the group
				// header.
				if (!"on".equals(sortByGroupVector.elementAt(i-1))) {
					// Unless sorting by group, the heading column is not shown in the table
					criteriaVector.removeElement("" + integer);
					visibleColumns.removeElement("" + integer);
				}

				sb.append("<input type=hidden name=heading" + i + " value=" + integer.intValue() + ">\n");
			} catch (NumberFormatException e) {
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		if (sumLine != null) {
			request.mCurrent.put("reportHeadings", sumLine.toString());
		}


			// Per-level state, indexed by heading level 0 to iCount-1: the reflective field (null
			// for user fields, whose id goes in currentUserFields), this bug's and the previous
			// bug's display values, running totals, and the group counter that forms the totals
			// tag path.
			int iCount = sortColumns.size();
			Field[] currentObjects = new Field[iCount];
			int[] currentUserFields = new int[iCount];
			Object[] currentValues = new Object[iCount];
			Object[] previousValues = new Object[iCount];
			Hashtable[] totalsRows = new Hashtable[iCount];
			int[] indexes = new int[iCount];


			int m,n;
			for (m=0;m<iCount;m++) {
					// set the object field:
				currentObjects[m] = (Field)MainMenu.mFieldTable.get(sortColumns.elementAt(m));
					// User field:
				if (currentObjects[m] == null) {
					// Get the offset
					currentUserFields[m] = ((Integer)sortColumns.elementAt(m)).intValue();
				}
				previousValues[m] = null;
				totalsRows[m] = null;
				indexes[m] = 0;
			}

			Hashtable grandTotals = null;

				// maintain sort order:
			for (i=5;i>=0;i--) {
				try {
					// sort5 down to sort0 are added as comparer keys, each reversed when
					// sortorder(i+3) is "0"; for example, sort2 uses sortorder5. Missing or bad
					// values are skipped silently, while a value of 0 is still echoed as hidden
					// inputs.
					Integer intSort = new Integer((String)request.mCurrent.get("sort" + i));

					if (intSort.intValue() > 0) {
						setDefinition.mBugComparer.addSortKey(intSort.intValue());
						setDefinition.mBugComparer.setReverse(request.getAttribute("sortorder" + (i + 3)).equals("0"));
					}
					// Add the sort settings as hidden variables:
					sb.append("<input type=hidden name=sort" + i + " value=" + intSort.intValue() + ">\n");
					sb.append("<input type=hidden name=sortorder" + (i+3) + " value=\"" + htmlAttr(request.getAttribute("sortorder" + (i+3))) + "\">\n");
				} catch (Exception e) {}
			}


		if (request.getAttribute("pageBreaks") != null) {
				sb.append("<input type=hidden name=pageBreaks value=\"" + htmlAttr(request.getAttribute("pageBreaks")) + "\">\n");
		}

			boolean disableColorCodes = false;
			if (request.getAttribute("disableColorCodes") != null && request.getAttribute("disableColorCodes").equals("on")) {
				sb.append("<input type=hidden name=disableColorCodes value=on>\n");
				disableColorCodes = true;
			}

			/* Add in the color coding styles, only if needed */
			if (!disableColorCodes &&
			 request != null &&
			 (userProfile == null || !userProfile.mDisableColorCodes)) {
				AdminColorCode.putColorCodeStyles(request);
			}


			boolean totalsOnBottom = false, totalsByHeaders = false;

			if (request.getAttribute("totalsOnBottom") != null && request.getAttribute("totalsOnBottom").equals("on")) {
				sb.append("<input type=hidden name=totalsOnBottom value=on>\n");
				totalsOnBottom = true;
			}

			if (request.getAttribute("totalsByHeader") != null && request.getAttribute("totalsByHeader").equals("on")) {
				sb.append("<input type=hidden name=totalsByHeader value=on>\n");
				totalsByHeaders = true;
			}

			/** Total by header page: causes sort by the total field */
			int iSortByTotal = -1;

			try {
				// An absent or unparseable value leaves -1, which turns section sorting off;
				// otherwise it is the id of the totalled field whose per-group total orders the
				// sections.
				iSortByTotal = Integer.parseInt(request.getAttribute("sortByHeaderTotals"));
				sb.append("<input type=hidden name=sortByHeaderTotals value=\"" + iSortByTotal + "\">\n");
			} catch (Exception e) {}

			int subRowCount = 0;

			// subRowCount is the number of leading displayed columns whose changes trigger
			// subtotal rows. They are taken from criteriaVector after the heading columns were
			// removed above.
			if(request.getAttribute("subTotals") != null && !request.getAttribute("subTotals").equals("0")) {
				subRowCount = request.getAttributeAsInt("subTotals",0);
				if (subRowCount > 0) {
					sb.append("<input type=hidden name=subTotals value=" + subRowCount + ">\n");
				}
			}

			Hashtable subRowTotal = null;
			Object[] subRowValues = new Object[subRowCount];
			Object[] subRowPreviousValues = new Object[subRowCount]; 
			Field[] subRowObjects = new Field[subRowCount];
			int[] subRowUserFields = new int[subRowCount];


			// Each subtotal column gets its reflective field. For user fields and negative ids the
			// field is null and the id is kept; negative ids are later rendered through a
			// RenderValueInterface supplied on the request.
			for (m=0;m<subRowCount;m++) {
				subRowObjects[m] = (Field)MainMenu.mFieldTable.get(new Integer((String) criteriaVector.elementAt(m)));

				 if (subRowObjects[m] == null) {
					// Get the offset
					subRowUserFields[m] = Integer.parseInt((String)criteriaVector.elementAt(m));
				}

				subRowPreviousValues[m] = null;

			}
			
			// totalFields names the field ids summed into group totals, grand totals and the
			// header totals texts.
			Vector totalHeadingValues = FilterStruct.getCriteriaVector(request, "totalFields");
			for (i=0;i<totalHeadingValues.size();i++)
			 sb.append("<input type=hidden name=totalFields value='" + htmlAttr(totalHeadingValues.elementAt(i)) + "'>");


			// Heading columns are added to the comparer after the sortN keys, last heading first,
			// each with its own direction and group flag.
			for (i=iCount-1;i>=0;i--) {
				setDefinition.mBugComparer.addSortKey(((Integer)sortColumns.elementAt(i)).intValue());
				setDefinition.mBugComparer.setReverse(((String)sortOrders.elementAt(i)).equals("0"));
				setDefinition.mBugComparer.setUseGroup("on".equals(sortByGroupVector.elementAt(i)));

			}


			String urlAppend = (String)request.mCurrent.get("urlappend");

			// With no headings, no group break ever opens a table, so the single table and its
			// header are written up front.
			if (iCount == 0) {
					// Display header:
					output.append("<table class=reports border=0 cellspacing=0>\n");
					output.append(MainMenu.generateBugHeader(request,visibleColumns,columnAttributes,
						urlAppend,setDefinition,true) + "\n");
			}
			// A Vector already stored under reportlist replaces the fetched list; getBugList still
			// runs first.
			Vector vector = bugManager.getBugList(setDefinition,request);
			if(request.mCurrent.get("reportlist") != null) 
				vector = (Vector)request.mCurrent.get("reportlist");

			Hashtable pages = new Hashtable();

			// iCounter is the row counter passed to generateBugRow and to subtotal rows, and it
			// restarts at 0 with each group header. subRowPaint counts the bug rows written since
			// the last subtotal row.
			int iCounter = 0;
			int subRowPaint = 0;
			int totalOffset = iCount - 1;


			for (i=0;i<vector.size();i++) {

					BugStruct bugStruct = (BugStruct)vector.elementAt(i);

					for (m=0;m<iCount;m++) {
						// Heading values are the displayed text, or a Date, so groups break on
						// what is shown; for example, with grouping on they break on the group
						// name rather than on the user.
						currentValues[m] = getFieldDisplayValue(request, bugManager,
						   userProfile, priorityTable, currentObjects[m],
						   currentUserFields[m], "on".equals(sortByGroupVector.elementAt(m)), bugStruct);
					}

					// look for subtotals columns and put them into subRowValues
					for (int w=0;w<subRowCount;w++) {
						if (subRowObjects[w] == null && subRowUserFields[w] < 0) {
							RenderValueInterface rwi = (RenderValueInterface)request.getAttributeOrDefaultAsObject("RenderValueInterface",null);
							if (rwi != null) {
								subRowValues[w] = rwi.renderBugField(0,request,bugStruct,iNumColumns,visibleColumns,criteriaVector,columnAttributes,
								   priorityTable,null,iCounter,false,false,
								   null,false, disableColorCodes,w);
							} else {
								subRowValues[w] = "&nbsp;";
							}
						} else {
							subRowValues[w] = getFieldDisplayValue(request, bugManager,
							   userProfile, priorityTable, subRowObjects[w],
							   subRowUserFields[w], "on".equals(sortByGroupVector.elementAt(w)), bugStruct);
						}
					}

					// Sort key of the page that is being closed:
					Double endOfPage = new Double(0.0D);

					for (m=0;m<iCount;m++) {
						// A level breaks when its value differs by equals and, for Dates, falls on
						// another day. For text, datesDiffer is always true, so equals decides.
						// Example: a previous value "Open" and a current value "Closed" at level 0
						// break level 0 and every deeper level.
						if (!currentValues[m].equals(previousValues[m]) &&
						 datesDiffer(currentValues[m],previousValues[m])) {

							String totalTag = "<SUB " + "ReportTotal_s" + joinIndexPath(indexes,m) + ">";
							// No totals or page break is written on the first bug, or where this
							// level has no earlier value. This includes deeper levels just reset
							// by a higher break, so the closing work runs once per bug.
							if (i != 0 && previousValues[m] != null) {
								// Display totals line:
								if (totalsOnBottom || totalsByHeaders) {
									// endOfPage becomes the deepest group's total of the
									// sortByHeaderTotals field; it stays 0.0 when no totals are
									// being kept.
									if (totalsRows[iCount - 1] != null) {
										endOfPage = (Double)totalsRows[iCount - 1].get(new Integer(iSortByTotal));
									}
									if (totalsRows[iCount - 1] != null && totalsOnBottom) {
										output.append(MainMenu.generateTotalRow(request,columnAttributes,visibleColumns,totalsRows[iCount - 1]) + "\n");
									}

									// storeTotalsRows runs first, so the finished groups' texts
									// are saved under their old paths. Then totals at the broken
									// level and deeper are cleared, deeper counters restart at 0
									// and this level's counter advances. Example: indexes {1,2}
									// breaking at level 0 become {2,0}; breaking at level 1 they
									// become {1,3}.
									int iStart = m;

									if (totalsByHeaders) {
										storeTotalsRows(request,totalsRows,totalHeadingValues,indexes,iCount);
									}

									for (int r=0;r<iCount;r++) {
										if (r >= iStart) {
											if (r > 0) {
												if (r > iStart) {
													indexes[r] = 0;
												}
											}
											totalsRows[r] = null;
										}
									}

									if (iStart >= 0)
										indexes[iStart]++;
									else
										indexes[iStart + 1]++;

									// The new header's tag uses the advanced path, so it names the
									// group that starts here.
									totalTag = "<SUB " + "ReportTotal_s" + joinIndexPath(indexes,m) + ">";
								}

								/* Page breaks: */
								/* End the page and start a new one */
								output.append("</table>\n");
								// An orientation of "2" selects landscape and anything else
								// portrait; the choice only names the footer's CSS class.
								String sOrientation = "portrait";
								if ("2".equals(request.getAttribute("orientation"))) {
									sOrientation = "landscape";
								}
								// In print format, pageBreaks "2" breaks at every group change and
								// "1" only when the deepest heading changes; each break adds print
								// header and footer placeholders.
								if ("on".equals(request.getAttribute("printFormat")) && 
									("2".equals(request.getAttribute("pageBreaks")) ||
									  "1".equals(request.getAttribute("pageBreaks")) && (m == (iCount - 1)))) {
									output.append("<div class=\"no-print\"><HR></div>");
									output.append("<br clear=\"all\" style=\"page-break-before: always\" />");
									output.append("<div class=\"print-header\">\n" +
									 "<SUB reportHeader>\n"+
									 "</div>\n");
									output.append("<div class=\"print-footer-" + sOrientation + "\">\n" +
									 "<SUB reportFooter>\n" +
									 "</div>\n");
								}

								/* End of page: */
								if (iSortByTotal > 0) {
									// The finished section is filed under its total and output is
									// reset below, so every section goes through pages. Without a
									// totals flag every key is 0.0, so all sections share one
									// entry in their original order.
									addPage(pages,endOfPage,output.toString());
								}
							}
							// The reset also runs at the first bug, when output is still empty
							// because no table was opened.
							if (iSortByTotal > 0) {
											// Reset output
								output = new StringBuffer();
							}
							// Clearing the deeper previous values forces every deeper level to
							// break on this same bug, so a new outer header is always followed by
							// fresh inner headers.
							previousValues[m] = currentValues[m];

							for (n=m + 1;n<iCount;n++)
								previousValues[n] = null;

							// Header DIV classes run from reportheader1 to reportheader3 by level.
							// Dates use the short date format; other values go through
							// bugManager.translate for that column.
							if (currentValues[m] instanceof Date)
								output.append("<DIV class=reportheader" + (m+1) + ">" +
								 shortDateFormat.format(currentValues[m]) + totalTag + "</DIV>\n");
							else {
								String temp = bugManager.translate(request,(Integer)sortColumns.elementAt(m),currentValues[m].toString());
								output.append("<DIV class=reportheader" + (m+1) + ">" + temp + totalTag + "</DIV>\n");
							}

							// Display header:
							if (m == iCount - 1) {
								// Only the deepest level opens a table, so rows always sit under
								// the innermost header.
								output.append("<table class=reports border=0 cellspacing=0>\n");
								output.append(MainMenu.generateBugHeader(request,visibleColumns,columnAttributes,null,setDefinition,true) + "\n"); 
							}

						  iCounter = 0;
						} // END: if (currentValues[m])
					} // END: for m

					// Check if subtotal break needed
					for (m=0;m<subRowCount;m++) {
						// Subtotal breaks use the same test as heading breaks. A change at any
						// level clears the deeper previous values, so the deepest level also
						// changes, and only the deepest level writes the row. At most one subtotal
						// row is written per bug, covering the rows before it.
						if (!subRowValues[m].equals(subRowPreviousValues[m]) &&
						 datesDiffer(subRowValues[m],subRowPreviousValues[m])) {
							subRowPreviousValues[m] = subRowValues[m];
							for (n=m + 1;n<subRowCount;n++)
								subRowPreviousValues[n] = null;
							// Don't do anything if this is the first time:
							if (i > 0 && m == subRowCount - 1) {
								output.append(MainMenu.generateSubTotalRow(request,columnAttributes,
								   visibleColumns,subRowTotal,iNumColumns,iCounter,subRowPaint) +
								   "\n");
								// iCounter advances for the subtotal row only when that row closed
								// at most one bug row.
								if (subRowPaint <= 1) {
									iCounter++;
								}
								// reset subtotal row to null:
								subRowTotal = null;
								subRowPaint = 0;
							}
						}
					}
					// Subtotals accumulate after the break check so this bug counts toward the new
					// group. initTotals parses every entry of criteriaVector as a field id.
					if (subRowCount > 0) {
						subRowTotal = initTotals(subRowTotal,criteriaVector);
						accumulateTotals(subRowTotal,bugStruct);
					}

					// iCounter++ passes the current count and advances it for the next row.
					output.append(MainMenu.generateBugRow(0,request,bugStruct,iNumColumns,
					   visibleColumns,criteriaVector,columnAttributes,priorityTable,shortDateTimeFormat,
					   iCounter++,false,true,false, "com.other.ViewBug", true /*flag for report*/,
					   disableColorCodes,subLevel));
					subRowPaint ++;


					// Subtotal row after the last entry:
					if (subRowCount > 0 && i == vector.size() - 1 && subRowTotal != null) {
						// No later break will close the last subtotal group, so its row is written
						// after the final bug.
						output.append(MainMenu.generateSubTotalRow(request,columnAttributes,
						   visibleColumns,subRowTotal,iNumColumns,iCounter,subRowPaint) +
						   "\n");
					}

					if (totalsOnBottom || totalsByHeaders) {
							// Deal with grand totals:
						grandTotals = initTotals(grandTotals,totalHeadingValues);
						// Grand totals and every level's totals take each bug after its row is
						// written, so a break sees exactly the rows of the group it closes.
						accumulateTotals(grandTotals,bugStruct);

						for (m=0;m<iCount;m++) { // processing the totals.
							totalsRows[m] = initTotals(totalsRows[m],totalHeadingValues);
							accumulateTotals(totalsRows[m],bugStruct);
						}
					}
				} // END: for i


				if (totalsOnBottom) {
					// With headings, the bottom row is the total of the last deepest group;
					// without headings, it is the grand total.
					if (iCount > 0 && totalsRows[iCount - 1] != null) {
						output.append(MainMenu.generateTotalRow(request,columnAttributes, visibleColumns,totalsRows[iCount - 1]) + "\n");
					} else if (iCount == 0 && grandTotals != null) {
						output.append(MainMenu.generateTotalRow(request,columnAttributes,visibleColumns,grandTotals) + "\n");
					}
				}


				// Give grand totals:
				if (totalsByHeaders) {
					// The final save fills the tags of the groups still open; CompleteTotals holds
					// the grand totals text.
					storeTotalsRows(request,totalsRows,totalHeadingValues,indexes,iCount);
					request.mCurrent.put("CompleteTotals", buildTotalsText(request,grandTotals,totalHeadingValues));
				}

				output.append("</table>");

				if (iSortByTotal > 0) {
					try {
						// The last section is filed under its deepest-level total. If that lookup
						// throws, for instance when there are no headings, the exception is
						// ignored and the section stays in output ahead of the sorted ones.
						addPage(pages,totalsRows[iCount - 1].get(new Integer(iSortByTotal)),output.toString());
							// Reset output
						output = new StringBuffer();


					} catch (Exception e) {
					}
				}

				if (iSortByTotal > 0) {
					// Emit the pages ordered by their totals:
					SortedEnumeration se = new SortedEnumeration(pages.keys());
					// Sections are appended in the order that SortedEnumeration returns the Double
					// keys.
					while (se.hasMoreElements()) {
						output.append((String)pages.get((Double)se.nextElement()));
					}
				}

			if(request != null)
				AdminColorCode.putColorCodeCombos(request);

			return output.toString();
	}

/**
* Replaces each value in the vector with its entry in the given table
*/
private void replaceWithTotals(Hashtable theHT, Vector vValues) {

    	// Replaces each value in place by its entry in theHT; a value with no entry becomes the
    	// text "null". buildSummaryReport uses this to turn priority criteria into the same
    	// priority text that getFieldDisplayValue produces.
    	if (vValues == null || vValues.size() == 0) return;

    	for (int i = 0 ; i < vValues.size() ; i++ ) {
    		vValues.setElementAt("" + theHT.get(vValues.elementAt(i)) , i);
    	}
    	return;
    	
    }

  /**
   * Splits one field's value for summary counting. Normally the result is just v. For a
   * multi-select user field (fieldid is the id plus 100), it is the stored Vector's elements as
   * Strings, so a bug counts once under each selected value. A non-Vector stored value is wrapped
   * as its text, and a null or empty Vector gives one empty value.
   */
  public String[] getFieldValues (Field f, String v, int fieldid, BugStruct bugStruct) {

      String values[] = {v};

      BugManager bugManager = ContextManager.getBugManager(bugStruct.mContextId);

      // Check for user fields:
      if (f == null) {
          UserField uf = bugManager.getField(fieldid - 100);
          if (uf != null && uf.mMultiSelect) {
              try { // multivalued fields hold a vector; any other value is wrapped in one
                  Object o = null;
                  Vector v2 = null;
                  try {
                   v2 = (Vector) bugStruct.getUserField(fieldid - 100);
                  } catch (Exception e) {
                     v2 = new Vector();
                     v2.addElement(bugStruct.getUserField(fieldid - 100) + "");
                  }

                  // Multivalued field
                  if (v2 == null || v2.isEmpty()) {
                      values[0] = "";
                  } else {
                      values = new String[v2.size()];
                      for (int i = 0 ; i < v2.size() ; i++) {
                          values[i] = (String) v2.elementAt(i);
                      }
                  }
              } catch (Exception e) {
                  ExceptionHandler.handleException(e);
              }
          }
      }
      return values;
  }


	/**
	 * A user goes into the summary by id, not by the shown tag: the summary's criteria are ids
	 * and MainMenu.generateSummaryTable adds the tags itself.
	 */
	private static String summaryValue(Field f, int fieldId, BugStruct bugStruct, String shown) throws Exception {
		// Type 6 user fields, like the three user-id fields, give their raw stored value; every
		// other field keeps the shown text, and null becomes "".
		Object o = shown;
		if (f != null && (f.equals(assignedToField) || f.equals(enteredByField) || f.equals(lastModifiedByField))) {
			o = f.get(bugStruct);
		} else if (f == null && bugStruct.getUserField(fieldId - 100) != null &&
		 ContextManager.getBugManager(bugStruct.mContextId).getField(fieldId - 100).mType == 6) {
			o = bugStruct.getUserField(fieldId - 100);
		}
		return (o == null) ? "" : o.toString();
	}

	/**
	 * Counts bugs into a cross-tab. firstLineTable maps each top-heading value to a count, and
	 * secondLineTable maps each left-heading value to a table of top-heading value and count.
	 * Example: a bug with top values A and B and left value X adds 1 to A and to B, and makes X
	 * map to A=1 and B=1. MainMenu.generateSummaryTable renders the result.
	 */
	public String buildSummaryReport(Request request,SetDefinition setDefinition,
	   StringBuffer sb) {
		Hashtable firstLineTable = new Hashtable();
		Hashtable secondLineTable = new Hashtable();

		Field oneField, twoField;
		Integer oneInt, twoInt;

		oneInt = request.getAttributeAsInteger("topheading");
		twoInt = request.getAttributeAsInteger("leftheading");

		oneField = (Field)MainMenu.mFieldTable.get(oneInt);
		twoField = (Field)MainMenu.mFieldTable.get(twoInt);

		String oneValue, twoValue;

	  ConfigInfo configInfo = ContextManager.getConfigInfo(request);
	  Hashtable priorityTable = configInfo.getHashtable(ConfigInfo.PRIORITY);

	  BugManager bugManager = ContextManager.getBugManager(request);


	  UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");


		Vector vector = bugManager.getBugList(setDefinition,request);

		// Both heading ids and both criteria lists are echoed so that a resubmitted form rebuilds
		// the same summary.
		sb.append("<input type=\"hidden\" name=\"topheading\" value=\"" + oneInt + "\">");
		sb.append("<input type=\"hidden\" name=\"leftheading\" value=\"" + twoInt + "\">");
		
		Vector firstValues = FilterStruct.getCriteriaVector(request, "topSummaryValues");
		int m;
		for (m=0;m<firstValues.size();m++)
		 sb.append("<input type=hidden name=topSummaryValues value='" + htmlAttr(firstValues.elementAt(m)) + "'>");

		Vector secondValues = FilterStruct.getCriteriaVector(request, "leftSummaryValues");
		for (m=0;m<secondValues.size();m++)
		 sb.append("<input type=hidden name=leftSummaryValues value='" + htmlAttr(secondValues.elementAt(m)) + "'>");

		// Priority criteria are turned into priority text because the values matched for priority
		// are the texts from priorityTable.
		if (oneInt.equals(MainMenu.PRIORITY)) {
				replaceWithTotals(priorityTable, firstValues);
		}
		if (twoInt.equals(MainMenu.PRIORITY)) {
				replaceWithTotals(priorityTable, secondValues);
		}
		for (int i = 0 ;i < vector.size() ;i++) {
		 BugStruct bugStruct = (BugStruct)vector.elementAt(i);
			// FIRST Entry:
			try {
				// Values are first rendered as text and then passed through summaryValue, which
				// puts raw ids back for user-valued fields.
				oneValue = summaryValue(oneField, oneInt.intValue(), bugStruct, getFieldDisplayValue(request, bugManager, userProfile,
				   priorityTable, oneField, oneInt.intValue(), false, bugStruct));
				// Second Field Value:
				twoValue = summaryValue(twoField, twoInt.intValue(), bugStruct, getFieldDisplayValue(request, bugManager, userProfile,
				   priorityTable, twoField, twoInt.intValue(),false,bugStruct));
				String oneValues[] = getFieldValues(oneField,oneValue,oneInt.intValue(),bugStruct);
				String twoValues[] = getFieldValues(twoField,twoValue,twoInt.intValue(),bugStruct);

				// we may have multivalued fields to worry about
				for (int j = 0 ; j < oneValues.length ; j++) {
						oneValue = oneValues[j];

				     // do we have criterias to satisfy ?
				     if (firstValues != null && firstValues.size() > 0) {
				     	// A top value missing from topSummaryValues is skipped together with all
				     	// its left values; an empty list admits every value.
				     	if (!firstValues.contains(oneValue)) continue;
				     }

						// The top count is raised even if no left value passes its filter.
						if (!firstLineTable.containsKey(oneValue)) {
								firstLineTable.put(oneValue, new Integer(1));
						} else {
								Integer isTemp = (Integer)firstLineTable.get(oneValue);
								firstLineTable.put(oneValue, new Integer(isTemp.intValue() + 1));
						}

						for (int k = 0 ; k < twoValues.length ; k++) {
								twoValue = twoValues[k];

						     // do we have criterias to satisfy ?
						     if (secondValues != null && secondValues.size() > 0) {
						     	if (!secondValues.contains(twoValue)) continue;
						     }

								// Each left value keeps its own table of top-value counts, which
								// is created on first use.
								if (secondLineTable.get(twoValue) != null) {
										Hashtable hashtable = (Hashtable)secondLineTable.get(twoValue);
										if (hashtable.containsKey(oneValue)) {
												Integer isTwiceTemp = (Integer)hashtable.get(oneValue);
												hashtable.put(oneValue, new Integer(isTwiceTemp.intValue() + 1));
										} else {
												hashtable.put(oneValue, new Integer(1));
										}
								} else {
										Hashtable hashtable = new Hashtable();
										hashtable.put(oneValue, new Integer(1));
										secondLineTable.put(twoValue, hashtable);
								}
						}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		} // end for

		request.mCurrent.put("reportHeadings","Summary Report");

		// Each heading title comes from MainMenu.mTitleTable, or else from the user field with id
		// minus 100; the caption reads as left title, backslash, top title.
		String fieldName = (String)MainMenu.mTitleTable.get(oneInt);

		if (fieldName == null) {
				UserField uf = bugManager.getField(oneInt.intValue() - 100);
				fieldName = uf.mName;
		}

		String yName = (String) MainMenu.mTitleTable.get(twoInt);
		if (yName == null) {
				UserField uf = bugManager.getField(twoInt.intValue() - 100);
				yName = uf.mName;
		}

		String xName = fieldName;


		return MainMenu.generateSummaryTable(request,yName + " \\ " + xName,configInfo,
		   oneInt.intValue(),twoInt.intValue(),firstLineTable,secondLineTable,
		   firstValues,secondValues);

	}


	/**
	 * Echoes the title, header and footer after placeholder substitution and MainMenu.fixQuotes,
	 * so a resubmitted form keeps the same text; the same sb is returned.
	 */
	public static StringBuffer addReportHiddenFields(Request request, StringBuffer sb) {

		String reportTitle = request.getAttribute("reportTitle");
		sb.append("<input type=hidden name=reportTitle value=\"" + MainMenu.fixQuotes(HttpHandler.subst(reportTitle, request, null)) + "\">\n");
		String reportHeader = request.getAttribute("reportHeader");
		sb.append("<input type=hidden name=reportHeader value=\"" + MainMenu.fixQuotes(HttpHandler.subst(reportHeader, request, null)) + "\">\n");
		String reportFooter = request.getAttribute("reportFooter");
		sb.append("<input type=hidden name=reportFooter value=\"" + MainMenu.fixQuotes(HttpHandler.subst(reportFooter, request, null)) + "\">\n");

		return sb;
	}


	/**
	 * Runs a standard or summary report and stores the result in request.mCurrent. Normal display
	 * gets BUGTABLE and ReportVariables; Word and Excel get a complete RAW HTTP response. Columns
	 * come from the given ReportStruct, or else from the column form. When reportName and a
	 * systemReport or userReport flag are present, the current settings are saved as a report
	 * first.
	 */
	public void renderReport(Request request, BugManager bugManager, ConfigInfo configInfo, UserProfile userProfile,
			 ReportStruct reportStruct) {
					String db;
			// The profile's report attributes are kept here because the ad-hoc branch overwrites
			// them and the end of the method restores them.
			Hashtable tempTable = userProfile.mRepAttributes;
			Object saveAttributesObject = null;
			Vector cols;
			Hashtable repAttributes = null;

			if (reportStruct == null) {
				// parseColumnForm is called with key set to the logged-in user.
				request.mCurrent.put("key",request.mLongTerm.get("login"));
				Hashtable columnForm = EditColumn.parseColumnForm(request,false);


				// selectedColumns and selectedAttributes already in request.mCurrent take
				// precedence over the posted column form.
				cols = (Vector)request.mCurrent.get("selectedColumns");
				if (cols == null) {
						cols = (Vector)columnForm.get("checkedVector");
				}

				repAttributes = (Hashtable)request.mCurrent.get("selectedAttributes");
				if (repAttributes == null) {
					repAttributes = (Hashtable)columnForm.get("attributes");
				}

				userProfile.mRepAttributes = repAttributes;

				SetDefinition setDefinition = MainMenu.getSetDefinition(request);

				// check if we have an event filter
				long fsid = -2;
				try {
					// For event_sys_fs, an absent or unparseable value leaves -2, and -2 or -3
					// keeps the set definition's filter. -1 installs an empty FilterStruct for the
					// context, and any other number loads that stored filter.
					fsid = Long.parseLong(request.getAttribute("event_sys_fs"));
				} catch (Exception e) {}
			  if (fsid != -2 && fsid != -3) {
						if (fsid == -1) {
								setDefinition.mFilterStruct = new FilterStruct(bugManager.mContextId);
						} else {
							try {
								setDefinition.mFilterStruct = bugManager.getFilter(fsid);
							} catch (Exception e) {
								ExceptionHandler.handleException(e);
							}
						}
			  }

			} else {
				// The clones keep the stored report's data apart from cols, which buildReportBody
				// shortens by removing heading columns.
				cols = (Vector)reportStruct.mSelectColumns.clone();
				repAttributes = (Hashtable)reportStruct.mAttributes.clone();
				SelectReport.populateSortByGroup(request,reportStruct.mSortByGroup);
			}

			String reportName = request.getAttribute("reportName");

			if (reportName != null) {
					// Commas in the name become spaces before it is used to look up the stored
					// report.
					reportName = RegexUtil.commasToSpaces(reportName);
			}

	  	try {
				if (reportName != null && reportName.length() > 0) {
						String systemReport = request.getAttribute("systemReport");
						String userReport = request.getAttribute("userReport");

						// A system report flag looks the existing report up among system reports;
						// otherwise the user's own reports are searched.
						if ((systemReport != null && systemReport.length() > 0) ||
						 (userReport != null && userReport.length() > 0)) {
							// Load reportStruct from request.
							ReportStruct tempReportStruct = ReportStruct.populateReportStruct(request);

							ReportStruct origReportStruct = null;

							// Get original ReportStruct
							if (systemReport != null && systemReport.length() > 0) {
								origReportStruct = bugManager.getSystemReport(userProfile.mLoginId,reportName);
							} else {
								origReportStruct = bugManager.getReport(userProfile.mLoginId,reportName);
							}
							// A matching existing report gives the saved struct its id and
							// filename; without a match, the struct keeps what
							// populateReportStruct set.
							if (origReportStruct != null) {
							// Copy reportId & Filename
								tempReportStruct.mReportId = origReportStruct.mReportId;
								tempReportStruct.mFilename = origReportStruct.mFilename;
							}
							// mark which were the selected columns
							tempReportStruct.mSelectColumns = (Vector)cols.clone();

							// The columns were cloned above so the saved list is unaffected when
							// buildReportBody later alters cols.
							tempReportStruct.mAttributes = repAttributes;
							// Store the report
							bugManager.storeRep(tempReportStruct);
							bugManager.addReport(tempReportStruct);
						}
				}

			  } catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			// Create a new sorted report:

			StringBuffer sb = new StringBuffer();

			try {

				SetDefinition setDefinition = MainMenu.getSetDefinition(request);

				FilterStruct filterStruct = setDefinition.mFilterStruct;

				// The filter description is stored under both M_FILTERDEF and filterDefinition.
				if (filterStruct != null) {
						// record filter def
					request.mCurrent.put("M_FILTERDEF",filterStruct.toHtmlString("NOLINK",request));
					request.mCurrent.put("filterDefinition",request.mCurrent.get("M_FILTERDEF"));
				}

				/* The print format option is only offered outside of print format */
				
				String printFormatOption = "";
				String sPageBreak = "";

				// In print format, the print option is left out of the menu, COLORCODE_CSS is
				// blanked and a rule follows the action form.
				if (request.mCurrent.get("printFormat") == null) {
					printFormatOption = "<option value=printFormat><SUB sShowReportPrintFormat></option>";
				} else {
					request.mCurrent.put("COLORCODE_CSS"," ");
					sPageBreak = "<BR clear=all>\n<HR>\n";
				}

				// The menu's choice returns to process as the display parameter.
				String Head = "<SUB HEADER1>\n<SUB HEADER2>\n" +
                        "         <TABLE align=right valign=top cellspacing=5>\n" +
                        "         <TR><TD>\n" +
                        "            <FORM target=\"_blank\" action=\"<SUB URL>\" method=\"POST\" ENCTYPE=\"multipart/form-data\">\n" +
                        "            <SUB HIDDENVAR>\n" +
                        "            <input type=hidden name=page value=com.other.Report>\n" +
												"            <input type=hidden name=staleEmailPageCheck value=\"<SUB staleEmailPageCheck>\">\n" +
                        "            <SUB ReportVariables>\n" +
                        "            <SELECT name=display>\n" +
                        "            <option value=noheader><SUB sViewReportWithoutHeader></option>\n" +
                        printFormatOption +
                        "            <option value=email><SUB sSendReportAsEmail></option>\n" +
                        "            <option value=export><SUB sExportReportAsCSV></option>\n" +
                        "            <option value=exportExcel><SUB sExportReportAsCSVForExcel></option>\n" +
                        "            <option value=excel><SUB sViewReportInExcel></option>\n" +
                        "            <option value=word><SUB sViewReportInWord></option>\n" +
                        "            </SELECT>\n" +
                        "            <input type=image src=\"<SUB REVISIONPREFIX>com/other/left_black.gif\" alt=\"go\">\n" +
                        "            </FORM>\n" +
                        "       </TD></TR>\n" +
                        "       </TABLE>\n" +
                        sPageBreak;


				// db is assigned here and reused below to pick the output format; any display
				// other than noheader keeps the full header with the action form.
				if ((db = (String)request.mCurrent.get("display")) == null || db.compareTo("noheader") != 0)
					request.mCurrent.put("MAINHEADERS", Head);
				else {
					request.mCurrent.put("sHead", " ");
					request.mCurrent.put("MAINHEADERS", "<SUB HEADER1>");
				}

				// buildReportBody adds sort keys to the comparer of the definition it receives, so
				// it is given a clone of the one from MainMenu.getSetDefinition.
				SetDefinition newSetDefinition = (SetDefinition)setDefinition.clone();

				request.mCurrent.put("reportHeadings","Reports");

				// Generate the report here:
				String temp;

				Integer isTemp = request.getAttributeAsInteger("topheading");
        Integer isTempTwo = request.getAttributeAsInteger("leftheading");

				// Non-zero topheading and leftheading select the summary cross-tab; otherwise a
				// column list is required and, without one, only a warning is set.
				if(isTemp != null && isTemp.intValue() != 0 && isTempTwo != null &&
				   isTempTwo.intValue() != 0) {
					// Summary Report
					temp = buildSummaryReport(request,newSetDefinition,sb);
				} else {
					// Standard report
					if (cols == null || cols.size() == 0) {
						request.mCurrent.put("ErrorMessage", "Warning: You have no columns selected to display!");
						return;
					} else {
							temp = buildReportBody(request,bugManager,configInfo,userProfile,
							   sb,cols,repAttributes,newSetDefinition);
					}
				}

				Date reportDate = new Date();

				DateFormat formatter  = null;
				formatter = ModifyBug.getShortDateTimeFormat(userProfile);
				request.mCurrent.put("reportDate", formatter.format(reportDate));

				String cs = null;

				Hashtable props = ContextManager.getGlobalProperties(request);
				// The stylesheet name is the styleName property normally, and in print format the
				// printCSS property, or print.css when that is unset.
				cs = (String)props.get("styleName");
				String css = (String)props.get("printCSS");
				if (css == null || css.length() == 0)
					css = "print.css";

				request.mCurrent.put("printStyleSheet", css);

				if (request.mCurrent.get("printFormat") != null) {
					request.mCurrent.put("page", "com.other.ReportPrintFormat");
					sb.append("<input type=hidden name=printFormat value=on>\n");
					cs = css;
				}

				String colorCodeStyle = new String();
				// Only Excel, Word and noheader output inline the stylesheet through loadCssStyle.
				if (db != null && (db.compareTo("excel") == 0 || db.compareTo("word") == 0 || db.compareTo("noheader") == 0))
					colorCodeStyle = loadCssStyle(request, cs);

				// reportVars is sb itself, with the report title, header and footer inputs
				// appended.
				StringBuffer reportVars = addReportHiddenFields(request,sb);

				// Word and Excel build the same HTML body and differ only in content type and file
				// name. Placeholders are substituted here with the STRINGS table, after
				// notification links are populated, because RAW holds the finished response.
				if (db != null && db.compareTo("word") == 0) {	// Word Format
						StringBuffer dummy = new StringBuffer();
						dummy.append(HttpHandler.HTTP_OK);

						dummy.append

						("Content-Type: application/msword\r\n" +
						 "Content-Disposition: attachment; filename=report.doc\r\n" +
						 "Content-Length: ");

				 StringBuffer buffer = new StringBuffer();
				 buffer.append(colorCodeStyle.toString()); 
				 buffer.append("<SUB sReportHead>");
				 buffer.append("<SUB reportTitle>");
				 buffer.append(temp);
				 buffer.append("<SUB sReportFoot>");
      
				 Hashtable stringt =
					 (Hashtable)configInfo.getHashtable(ConfigInfo.STRINGS);
			   
			 	// Populate the notification links before substitution
				MailManager.populateNotificationLinks(null,request);
				 
        buffer = new StringBuffer(HttpHandler.subst(buffer.toString(), request, stringt));
				 
        // Content-Length is the character length of the substituted body.
        dummy.append(buffer.length());
				dummy.append("\r\n\r\n");
				dummy.append(buffer.toString());
				request.mCurrent.put("RAW", dummy.toString());

				} else if (db != null && db.compareTo("excel") == 0) {	// Excel version
					StringBuffer dummy = new StringBuffer();
					dummy.append(HttpHandler.HTTP_OK);

					dummy.append
										("Content-Type: application/vnd.ms-excel\r\n" +
										"Content-Disposition: attachment; filename=report.xls\r\n" +
										"Content-Length: ");

				 StringBuffer buffer = new StringBuffer();
				 buffer.append(colorCodeStyle.toString());
				 buffer.append("<SUB sReportHead>");
				 buffer.append("<SUB reportTitle>");
				 buffer.append(temp);
				 buffer.append("<SUB sReportFoot>");

				 Hashtable stringt =
					 (Hashtable)configInfo.getHashtable(ConfigInfo.STRINGS);
			   
			 	// Populate the notification links before substitution
				MailManager.populateNotificationLinks(null,request);

				buffer = new StringBuffer(HttpHandler.subst(buffer.toString(), request, stringt));

				dummy.append(buffer.length());
				dummy.append("\r\n\r\n");
				dummy.append(buffer.toString());
				request.mCurrent.put("RAW", dummy.toString());


				} else { // Normal or report "with no headers"
					// Normal display leaves the table and the hidden inputs as values for the page
					// template.
					request.mCurrent.put("BUGTABLE",temp);
					request.mCurrent.put("ReportVariables",reportVars.toString());
				}

			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			// Restore:
			userProfile.mRepAttributes = tempTable;

			// The profile, with its report attributes restored, is put back into long-term
			// storage.
			request.mLongTerm.put("userProfile",userProfile);


	}

	/**
	 * Stores the report columns checked in the form as the user's
	 * report column preferences.
	 */
	public void saveColumnPreferences(Request request,BugManager bugManager,UserProfile userProfile) {
			// Saves the checked columns, their attributes and order, and the show-children and
			// show-spacer flags to the profile. It then stores the user and forwards to
			// SelectReport on the reportColumns tab.
			Hashtable colForm = EditColumn.parseColumnForm(request,false);
			// Report Menu:
			userProfile.mRepMenu = (Vector)colForm.get("checkedVector");
			userProfile.mRepAttributes = (Hashtable)colForm.get("attributes");
			userProfile.mRepColumnOrder = (Vector)colForm.get("columnOrder");
			if ("on".equals(request.mCurrent.get("showChildren"))) {
				userProfile.mShowReportChildren = new Boolean(true);
			} else {
				userProfile.mShowReportChildren = new Boolean(false);
			}
			if ("on".equals(request.mCurrent.get("showSpacer"))) {
				userProfile.mShowReportSpacer = new Boolean(true);
			} else {
				userProfile.mShowReportSpacer = new Boolean(false);
			}

			try {
				bugManager.storeUser(userProfile);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			request.mCurrent.put("errorMessage","<SUB sColumnPreferencesUpdated>");
			request.mCurrent.put("page", "com.other.SelectReport");
			request.mCurrent.put("initialTab","reportColumns");
			HttpHandler.getInstance().processChain(request);

	}

	/** Resets the user's report columns to the defaults
	*/
	public void resetColumnPreferences(Request request,BugManager bugManager,UserProfile userProfile) {
			// Restores the default report menu, clears the column order and turns show-children
			// on; show-spacer is left unchanged.
			userProfile.resetRepMenu();
			userProfile.mRepColumnOrder = null;
			userProfile.mShowReportChildren = new Boolean(true);
			try {
				bugManager.storeUser(userProfile);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			request.mCurrent.put("errorMessage","<SUB sColumnPreferencesDefaulted>");
			request.mCurrent.put("page", "com.other.SelectReport");
			request.mCurrent.put("initialTab","reportColumns");
			HttpHandler.getInstance().processChain(request);
	}

	public void copyDefaultColumns(Request request,BugManager bugManager,UserProfile userProfile) {
			// Copies the main list's columns and attributes into the report settings; the column
			// order and the show-children and show-spacer flags are copied only when they are set.
			userProfile.mRepMenu = (Vector)userProfile.mMenu.clone();
			userProfile.mRepAttributes = (Hashtable)userProfile.mAttributes.clone();
			if (userProfile.mColumnOrder != null) {
				userProfile.mRepColumnOrder = (Vector)userProfile.mColumnOrder.clone();
			}
			if (userProfile.mShowChildren != null) {
				userProfile.mShowReportChildren = userProfile.mShowChildren;
			}
			if (userProfile.mShowSpacer != null) {
				userProfile.mShowReportSpacer = userProfile.mShowSpacer;
			}

			try {
				bugManager.storeUser(userProfile);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			request.mCurrent.put("errorMessage","<SUB sColumnPreferencesDefaulted>");
			request.mCurrent.put("page", "com.other.SelectReport");
			request.mCurrent.put("initialTab","reportColumns");
			HttpHandler.getInstance().processChain(request);
	}


	/**
	 * Dispatches a report request. Run requests load the saved report, whose id in rs must parse
	 * as a long; otherwise the title, header and footer come from their select boxes. The display
	 * value printFormat becomes noheader with printFormat on, while email and export forward
	 * elsewhere. Then the first matching command among column changes, edit and delete decides the
	 * action; anything else renders the report.
	 */
	public void process(Request request){

			ReportStruct reportStruct = null;

			UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");

			int contextId = 0;

			// Check if bug manager already exists, if so grab hold of it
			BugManager bugManager = ContextManager.getBugManager(request);
			// grab hold of the config info so we can pass it on to BugManager
			ConfigInfo configInfo = ContextManager.getConfigInfo(request);


			if (request.mCurrent.get("run") != null || request.mCurrent.get("sys_run") != null) {
					if (request.mCurrent.get("sys_run") != null) {
						// sys_-prefixed commands act on system reports: sys_rs is copied into rs
						// so that the same code path runs.
						request.mCurrent.put("rs",request.mCurrent.get("sys_rs"));
					}
					reportStruct = bugManager.getReport(Long.parseLong((String)request.mCurrent.get("rs")));
					if (reportStruct == null) {
						request.mCurrent.put("page","com.other.error");
						request.mCurrent.put("errorMessage", "Could not select report");
						return;
					} else {
						reportStruct.populateRequest(request);
					}

			} else {
					String temp;
					// "default" uses a localized placeholder and "none" an empty string; any other
					// choice uses the submitted text passed through fixDescription with <SUB NL>.
					if ("default".equals(request.mCurrent.get("reportTitleSelect"))) {
						temp = "<SUB sRepTitleDefault>";
					} else if ("none".equals(request.mCurrent.get("reportTitleSelect"))) {
						temp = "";
					} else {
						temp = ModifyBug.fixDescription(request.getAttribute("reportTitle"), "<SUB NL>");
					}
					request.mCurrent.put("reportTitle", temp);
					
					if ("default".equals(request.mCurrent.get("reportHeaderSelect"))) {
						temp = "<SUB sRepHeaderDefault>";
					} else if ("none".equals(request.mCurrent.get("reportHeaderSelect"))) {
						temp = "";
					} else {
						temp = ModifyBug.fixDescription(request.getAttribute("reportHeader"), "<SUB NL>");
					}
					request.mCurrent.put("reportHeader", temp);
					
					if ("default".equals(request.mCurrent.get("reportFooterSelect"))) {
						temp = "<SUB sRepFooterDefault>";
					} else if ("none".equals(request.mCurrent.get("reportFooterSelect"))) {
						temp = "";
					} else {
						temp = ModifyBug.fixDescription(request.getAttribute("reportFooter"), "<SUB NL>");
					}
					request.mCurrent.put("reportFooter", temp);
			}



			/* Report options */
			String db = (String)request.mCurrent.get("display");

			// Unrecognized display values fall through to normal rendering.
			if (db != null)
				 if (db.equals("printFormat")) {
					request.mCurrent.put("printFormat","on");
					db = "noheader";
					request.mCurrent.put("display",db);
				 } else if (db.equals("email")) {
					 request.mCurrent.put("page", "com.other.EmailPageSetup");
					 HttpHandler.getInstance().processChain(request);
					 return;
				 } else if (db.startsWith("export")) {
					 // exportExcel also sets convertForExcel; both export choices request CSV with
					 // headings.
					 if(db.equals("exportExcel")) {
						 request.mCurrent.put("convertForExcel","on");
					 }
					 request.mCurrent.put("page","com.other.Export");
					 request.mCurrent.put("format","csv");
					 request.mCurrent.put("headings","on");
					 HttpHandler.getInstance().processChain(request);
					 return;
				} // end if/else

				/* End report options */
			if (request.mCurrent.get("changeReportColumns") != null ||
			 request.mCurrent.get("moveRowPos") != null) {
				// Checks run in this order, so the first matching command wins when several are
				// present.
				saveColumnPreferences(request,bugManager,userProfile);
			} else if (request.mCurrent.get("defaultReportColumns") != null) {
				resetColumnPreferences(request,bugManager,userProfile);
			} else if (request.mCurrent.get("copyMainMenuDefaults") != null) {
				copyDefaultColumns(request,bugManager,userProfile);
			} else if (request.mCurrent.get("edit") != null ||
			 request.mCurrent.get("sys_edit") != null) {
				if (request.mCurrent.get("sys_edit") != null) {
					request.mCurrent.put("rs",request.mCurrent.get("sys_rs"));
				}
				request.mCurrent.put("page","com.other.SelectReport");
				HttpHandler.getInstance().processChain(request);
				return;
			} else if (request.mCurrent.get("delete") != null ||
			 request.mCurrent.get("sys_delete") != null) {
				 if (request.mCurrent.get("sys_delete") != null) {
						request.mCurrent.put("rs",request.mCurrent.get("sys_rs"));
				 }
				 try {
					 bugManager.deleteReport(Integer.parseInt(request.getAttribute("rs")));
				 } catch (Exception e) {
					 ExceptionHandler.handleException(e);
				 }
				 request.mCurrent.put("page","com.other.SelectReport");
				 HttpHandler.getInstance().processChain(request);
				 return;
			} else {
					renderReport(request,bugManager,configInfo,userProfile,reportStruct);
			} // end if/else
	}
}
