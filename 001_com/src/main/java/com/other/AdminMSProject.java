package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * For configuring MS Project integration
 */

public class AdminMSProject extends AbstractRequestAction implements Action {

	private static BugStruct		sentinelStruct = null;

	public static final int SENTINEL_ID = -99;   // If this appears in "this" list, it means the item has already been output so should be ignored

	public void process(Request r) {
		if (r.mCurrent.get("export") != null) {
			sendExport(r);
			return;
		}
		if (r.mLongTerm.get("ADMIN") == null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		Hashtable 				mappingTable = (Hashtable)ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.MSPROJECT);
		if (mappingTable == null)
			mappingTable = new Hashtable();

		// Get duration hashtable & populate with any changed values
		Hashtable durationHashtable = (Hashtable) ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.MSPROJECT_DUR);
		if (durationHashtable == null) {
			durationHashtable = new Hashtable();
		}

		int contextId = ContextManager.getContextId(r);

		if ("delete".equals(r.mCurrent.get("action"))) {
			String 			key1 = (String) r.mCurrent.get("key");
			String 			key2 = (String) r.mCurrent.get("key2");

			// Setting disableConfirmDelete skips the confirmation page and deletes at once.
			boolean 		confirm = ContextManager.getGlobalProperties(r).getProperty("disableConfirmDelete") == null;

			if (!confirm || r.mCurrent.get("confirmed-delete") != null) {
				String			current = (String) mappingTable.get(key1);
				StringTokenizer	toke = new StringTokenizer (current, ",");
				boolean			any = false;
				String			newValue = "";
				// Every occurrence of key2 is dropped, and the remaining entries are rejoined
				// without empty tokens.
				while (toke.hasMoreTokens()) {
					String entry = toke.nextToken();
					if (!entry.equals(key2)) {
						if (!any) {
							any = true;
						} else {
							newValue += ",";
						}
						newValue += entry;
					}
				}

				// A key whose list becomes empty is removed, so the table never stores empty
				// values.
				if (newValue.length() > 0) {
					mappingTable.put(key1, newValue);
				} else {
					mappingTable.remove(key1);
				}

		        try {
		            ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.MSPROJECT, mappingTable);
		        } catch (Exception ex) {
			        ExceptionHandler.handleException(ex);
			        r.mCurrent.put("errorMessage", "Could not remove mapping, see Admin Menu->Advanced->Exception Log for details.");
		        }
	        } else {
	        	// Set up for confirm delete page
	        	r.mLongTerm.put("CD-forwardpage", r.mCurrent.get("page"));
	        	// The confirm page reads these keys back from the long-term session and re-posts
	        	// them.
	        	r.mLongTerm.put("CD-key", key1);
	        	r.mLongTerm.put("CD-key2", key2);
				String fieldname = AdminFieldHierarchy.getFieldName(Integer.parseInt(key1), contextId) + "->" + key2;
	        	r.mLongTerm.put("CD-fieldname", fieldname);

	        	r.mCurrent.put("page", "com.other.ConfirmDelete");
	        	HttpHandler.getInstance().processChain(r);

	        }

		}
		if (r.mCurrent.get("add") != null) {
			String			key1 = r.getAttribute("fitField");
			String			key2 = r.getAttribute("projectField");

			if (!isMappableField(key2)) {
				r.mCurrent.put("errorMessage", "Could not add mapping, unknown MS Project field.");
			} else {
				String			existingList = (String)mappingTable.get(key1);
				// The new field is appended to the comma-separated list kept for this FIT field.
				// The table is keyed by FIT field ID.
				if (existingList != null)
					existingList += "," + key2;
				else
					existingList = key2;
				mappingTable.put(key1, existingList);

		        try {
		            ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.MSPROJECT, mappingTable);
		        } catch (Exception ex) {
			        ExceptionHandler.handleException(ex);
			        r.mCurrent.put("errorMessage", "Could not add mapping, see Admin Menu->Advanced->Exception Log for details.");
		        }
			}
		}

		if (r.mCurrent.get("saveDuration") != null) {
			int durationChoice = 0;
			// An unparsable choice is saved as 0, meaning no method is selected.
			try {
				durationChoice = Integer.parseInt(r.getAttribute("durationChoice"));
			} catch (Exception e) {
			}

			String 		date1Select = r.getAttribute("date1Select");
			String 		date2Select = r.getAttribute("date2Select");

			String key = DURATION_DATE1_KEY;
			durationHashtable.put(key, date1Select);
			key = DURATION_DATE2_KEY;
			durationHashtable.put(key, date2Select);

			String numberSelect = r.getAttribute("numberSelect");
			String durationType = r.getAttribute("durationType");
			key = DURATION_NUMBER_KEY;
			durationHashtable.put(key, numberSelect);
			key = DURATION_TYPE_KEY;
			durationHashtable.put(key, durationType);

			key = DURATION_METHOD_KEY;
			durationHashtable.put(key, "" + durationChoice);

	        try {
	            ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.MSPROJECT_DUR, durationHashtable);
	        } catch (Exception ex) {
		        ExceptionHandler.handleException(ex);
		        r.mCurrent.put("errorMessage", "Could not change duration calculation method, see Admin Menu->Advanced->Exception Log for details.");
	        }
		}

		StringBuffer	existing = new StringBuffer("");
		if (mappingTable.size() > 0)
			existing.append("<tr><th colspan=3 align=left><SUB sMSProjectCurrentMappings>:</th></tr>");
		Enumeration		keys = mappingTable.keys();
		while (keys.hasMoreElements()) {
			String			key1 = (String) keys.nextElement();

			String			values = (String)mappingTable.get(key1);
			StringTokenizer	toke = new StringTokenizer(values, ",");
			while (toke.hasMoreTokens()) {
				String key2 = toke.nextToken();
	    		existing.append("<tr><td bgcolor=lightgrey>" + AdminFieldHierarchy.getFieldName(Integer.parseInt(key1), contextId) + "</td><td><SUB sMSProjectMapsTo></td><td bgcolor=lightgrey>" + key2 + "</td>");
	    		existing.append("<td> [<A HREF=\"<SUB URLADD>&page=com.other.AdminMSProject&key=" + UrlEncoder.encode(key1) + "&key2=" + UrlEncoder.encode(key2) + "&action=delete\"> <SUB sDelete> </A>]</td></tr>");
            }
		}
		r.mCurrent.put("existing", existing.toString());



		// Every MS Project field that is already mapped, under any FIT field, is left out of
		// projectList, so each one can be mapped only once through the form.
		Hashtable		usedFields = new Hashtable();
		keys = mappingTable.elements();
		while (keys.hasMoreElements()) {
			String			values = (String) keys.nextElement();
			StringTokenizer	toke = new StringTokenizer(values, ",");
			while (toke.hasMoreTokens()) {
				usedFields.put(toke.nextToken(), "1");
			}
		}

		r.mCurrent.put("fitList", AdminChart.fieldOptionsForId(r, -1, false, null));
		r.mCurrent.put("projectList", buildProjectFieldOptions(usedFields, mappableFieldNames));

		// Second bit of duration part
		Vector vec = new Vector();
		vec.addElement("5");
		Vector vec2 = new Vector();
		if (durationHashtable.get(DURATION_DATE1_KEY) != null) {
			vec2.addElement(durationHashtable.get(DURATION_DATE1_KEY));
		}
		r.mCurrent.put("dateFields1", AdminChart.buildFieldOptions(r, vec2, false, null, false, false, vec));

		vec2.removeAllElements();
		if (durationHashtable.get(DURATION_DATE2_KEY) != null) {
			vec2.addElement(durationHashtable.get(DURATION_DATE2_KEY));
		}
		r.mCurrent.put("dateFields2", AdminChart.buildFieldOptions(r, vec2, false, null, false, false, vec));

		vec.removeAllElements();
		vec.addElement("4");
		vec2.removeAllElements();
		if (durationHashtable.get(DURATION_NUMBER_KEY) != null) {
			vec2.addElement(durationHashtable.get(DURATION_NUMBER_KEY));
		}
		r.mCurrent.put("numberFields", AdminChart.buildFieldOptions(r, vec2, false, null, false, false, vec));

		// This defaults to index 1, Hours, when no type has been saved.
		int durationType = 1;
		try {
			durationType = Integer.parseInt((String)durationHashtable.get(DURATION_TYPE_KEY));
		} catch (Exception e) {
		}
		r.mCurrent.put("durationTypes", buildDurationTypeOptions(durationType));

		String durationChoice = (String) durationHashtable.get(DURATION_METHOD_KEY);
		if (durationChoice == null) {
			durationChoice = "0"; // none selected
		}
		// The template key looks like duration1checked, and only the saved method's radio button
		// is checked.
		r.mCurrent.put("duration" + durationChoice + "checked", "checked");
	}

	public static String buildDurationTypeOptions(int selectThis) {
		StringBuffer returnMe = new StringBuffer();
		// The option value is the array index, and it is what gets saved under DURATION_TYPE_KEY.
		for (int loop=0; loop<durationUnitNames.length; loop++) {
			String selectedText = "";
			if (loop == selectThis) {
				selectedText = " selected";
			}
			returnMe.append("<option value=" + loop + selectedText + ">" + durationUnitNames[loop]);
		}
		return returnMe.toString();
	}


	private static boolean isMappableField(String name) {
		for (int loop=0; loop<mappableFieldNames.length; loop++) {
			if (mappableFieldNames[loop].equals(name))
				return true;
		}
		return false;
	}

	public static String buildProjectFieldOptions(Hashtable usedFields, String [] allFields) {
		StringBuffer	buff = new StringBuffer();
		for (int loop=0; loop<allFields.length; loop++) {
			if (usedFields.get(allFields[loop]) == null)
				buff.append("\n<option value=\"" + allFields[loop] + "\">" + allFields[loop]);
		}
		return buff.toString();
	}

	public static void sendExport(Request r) {
		String			mpxText = buildMpxText(r);
		StringBuffer 	output = new StringBuffer();

		output.append(HttpHandler.HTTP_OK);
		output.append("Content-Type: application/vnd.ms-project\r\n");
		output.append("Content-Disposition: attachment; filename=FIT-Project.mpx\r\n");
  		output.append("Content-Length: " + mpxText.length() + "\r\n");
		output.append("\r\n");
		output.append(mpxText.toString());

  		r.mCurrent.put("RAW", output.toString());
	}

	/**
	 *	Builds the MPX header and field list, then calls finishMpx to add the
	 * 	task rows for the current bug list.
	 *
	 * 	@param r the Request object that initiated the task.
	 * 	@return the MPX text as a String
	 */
	public static String buildMpxText(Request r) {
		// Get these each time, in case these have changed.
		Hashtable 		mappingHashtable = ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.MSPROJECT);
		if (mappingHashtable == null)
			mappingHashtable = new Hashtable();
		DropdownHashtable 		durationhashtable = (DropdownHashtable)ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.MSPROJECT_DUR);

		StringBuffer sb = new StringBuffer();
	sb.append("MPX,Microsoft Project for Windows,4.0,ANSI\r\n");
	sb.append("10,$,1,2,\",\",.\r\n");
	sb.append("11,2,0,1,8.00,40.00,$10.00/h,$15.00/h,1,0\r\n");
	sb.append("12,0,0,480,/,:,am,pm\r\n");
	sb.append("20,Standard,0,1,1,1,1,1,0\r\n");
	sb.append("30,Project1,,,Standard,<SUB MS_PROJECT_START_DATE>,,,$0.00,$0.00,$0.00,0h,0h,0h,0%,0d,0d,0d,0%,,,,,0d,0d\r\n");
	sb.append("60,ID,Unique ID,OutlineLevel");
	// The Name column is added only when no mapping already targets Name. buildNameMapping then
	// fills it on each row. Duration is always the last column.
	boolean				addNameFieldColumn = true;
	Enumeration			elements = mappingHashtable.keys();
	while (elements.hasMoreElements()) {
		String key = (String) elements.nextElement();
		String values = (String) mappingHashtable.get(key);
		StringTokenizer	toke = new StringTokenizer(values, ",");
		while (toke.hasMoreTokens()) {
			String value = toke.nextToken();
			if (value.equals("Name"))
				addNameFieldColumn = false;
			sb.append("," + value);
		}
	}
	if (addNameFieldColumn)
		sb.append(",Name");
	sb.append(",Duration");
	sb.append("\r\n");
	// The bug list is built here and handed over to finishMpx, which overwrites its entries.
	return finishMpx(r, addNameFieldColumn, mappingHashtable, durationhashtable, sb, ContextManager.getBugManager(r).getBugList(MainMenu.getSetDefinition(r), r));

	}

	/**
	 *	Does the actual work of building the MPX text.
	 *
	 * 	@param r the Request object that initiated the task.
	 * 	@param addNameFieldColumn a boolean to indicate whether the MPX header includes
	 * 	an extra name field column.
	 * 	@param mappingHashtable a Hashtable containing IDs of FIT fields as keys and,
	 * 	as values, the comma-delimited MS Project field names mapped to each.
	 * 	@param durationhashtable a Hashtable as stored in the configInfo table (with
	 * 	table key ConfigInfo.MSPROJECT_DUR), holding the duration calculation method
	 * 	and its settings.
	 * 	@param fieldsBuffer the buffer containing the MPX header and field list; task
	 * 	rows are appended to it.
	 * 	@param allBugs a Vector of BugStruct objects to export.
	 * 	@return the MPX text as a String
	 */
	public static String finishMpx(Request r,
								   boolean addNameFieldColumn,
								   Hashtable mappingHashtable,
								   Hashtable durationhashtable,
								   StringBuffer fieldsBuffer,
								   Vector allBugs) {

		// The sentinel is created once and shared. Only its mId of SENTINEL_ID matters to
		// appendTaskRows.
		if (sentinelStruct == null) {
			sentinelStruct = new BugStruct(ContextManager.getContextId(r));
			sentinelStruct.mId = SENTINEL_ID;
		}

		Hashtable	idLookupTable = new Hashtable();
		// A one-element array lets recursive calls share and advance the same row counter.
		int[]		currentId = new int[1];
		currentId[0] = 1;

		// Depth starts at 1, the top OutlineLevel, and parent 0 selects root tasks.
		appendTaskRows(r, addNameFieldColumn, mappingHashtable, durationhashtable, fieldsBuffer, allBugs, 1, 0, idLookupTable, currentId);

		// Task references (e.g. predecessors) were written as IDMAPPING- placeholders;
		// put the unique project ID to row ID lookups into a request so they get substituted.
		Request		gen = new Request();
		Enumeration elements = idLookupTable.keys();
		while (elements.hasMoreElements()) {
			String 	key = (String) elements.nextElement();
			String 	value = (String) idLookupTable.get(key);
			gen.mCurrent.put("IDMAPPING-" + key, value);
		}

		// Now set Start Date variable to whatever the earliest field thinks it was
		Date startDate = (Date) r.mCurrent.get(START_DATE_KEY);
		if (startDate == null) {
			startDate = new Date();
		}
		UserProfile pref = ContextManager.getBugManager(r).getUserProfile(r.getAttribute("login"));
		String startDateString = formatDate(r, startDate, pref);
		gen.mCurrent.put(START_DATE_KEY, startDateString);

		Hashtable stringTable = ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.STRINGS);
		String returnValue = HttpHandler.getInstance().subst(fieldsBuffer.toString(), gen, stringTable);
		return returnValue;
	}

	/**
	 *	Appends task lines (the bit that holds bug data) to the MPX text.
	 * 	@param r the Request that started the processing.
	 * 	@param addNameFieldColumn a boolean indicating whether a name column
	 * 	is appended to each row.
	 * 	@param mappingHashtable the Hashtable containing mappings between FIT and
	 * 	MS Project fields.
	 * 	@param durationHashtable the Hashtable containing info on how the durations
	 * 	are to be generated.
	 * 	@param sb a StringBuffer holding the MPX text.
	 * 	@param v a Vector containing the BugStructs to export; output entries are
	 * 	replaced by the sentinel.
	 * 	@param depth an integer parameter to track the work breakdown structure depth.
	 * 	@param parentId the ID of the parent task, so that we can establish hierarchy.
	 * 	@param idLookupTable a Hashtable that maps unique project IDs to row IDs
	 * 	(used for predecessors etc)
	 * 	@param currentId an int array of length 1 holding the next row ID, so the
	 * 	same value persists through successive recursive calls.
	 */
	public static void appendTaskRows
		(Request r,
		 boolean addNameFieldColumn,
		 Hashtable mappingHashtable,
		 Hashtable durationHashtable,
		 StringBuffer sb,
		 Vector v,
		 int depth,
		 long parentId,
		 Hashtable idLookupTable,
		 int[] currentId) {

		UserProfile pref = ContextManager.getBugManager(r).getUserProfile(r.getAttribute("login"));

		for (int loop = 0; loop < v.size(); loop++) {
			BugStruct 	bs = (BugStruct)v.elementAt(loop);

			if (bs.mId == SENTINEL_ID) // It's been done before so ignore
				continue;

			// At the top level (parentId 0), a bug whose parent is not in the list is treated as a
			// root, so filtering out a parent never drops its children from the export.
			if (bs.mParent != parentId)
				if (!(parentId == 0 && !hasBugWithId(v, bs.mParent)))
					continue;

			sb.append("70," + currentId[0] + "," + currentId[0] + "," + depth);

			// The columns line up with the header only because both this loop and buildMpxText
			// enumerate the same, unmodified mappingHashtable. Any change to the order or to the
			// skipping here shifts every later column.
			Enumeration			elements = mappingHashtable.keys();
			while (elements.hasMoreElements()) {
				String key = (String) elements.nextElement();
				String values = (String) mappingHashtable.get(key);
				StringTokenizer toke = new StringTokenizer(values, ",");
				int fitFieldType = -1;
				try {
					fitFieldType = Integer.parseInt(key);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
					// One ERROR is still written per mapped MS Project field, so the row keeps the
					// same number of columns as the header.
					while (toke.hasMoreElements()) {
						toke.nextToken();
						sb.append(",ERROR");
					}
					continue;
				}

				Object 	value = null;
				boolean	isDate = false;
				// Types below 100 are BugStruct fields read by reflection. Types of 100 and above
				// are user fields, numbered from 0 after subtracting 100.
				if (fitFieldType < 100) {
					try {
						Field 	field = (Field)MainMenu.mFieldTable.get(new Integer(fitFieldType));
						value = field.get(bs);
						if (value == null) {
							value = "";
						} else {
							isDate = (field.getType().equals(Class.forName("java.util.Date")));
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
						while (toke.hasMoreElements()) {
							toke.nextToken();
							sb.append(",ERROR");
						}
						continue;
					}
				} else {
					value = bs.getUserField(fitFieldType - 100);
					if (value == null || value.toString().trim().length() == 0) {
						value = "";
					} else {
						// A user field of type 5 is treated as a date, and its value is held as a
						// Long of milliseconds.
						isDate = (ContextManager.getBugManager(r).getField(fitFieldType - 100).mType == 5);
						if (isDate) {
							value = new Date(((Long)value).longValue());
						}
					}
				}

				// The earliest date seen across all rows becomes the project start. It is kept as
				// a Date in r.mCurrent and formatted only at the end, in finishMpx.
				if (isDate) {
					// Update the start date to the earliest field ever returned
					Date startDate = (Date) r.mCurrent.get(START_DATE_KEY);
					if (startDate == null || startDate.after((Date) value)) {
						r.mCurrent.put(START_DATE_KEY, (Date) value);
					}
					value = formatDate(r, (Date) value, pref);
				}

				while (toke.hasMoreElements()) {
					String msProjectFieldName = (String) toke.nextToken();
					// Fields whose name contains "Duration" are written as hours. Predecessor and
					// successor lists become placeholders that are resolved after all rows exist,
					// so a task may refer to a later row.
					value = formatDurationValue(msProjectFieldName, value.toString());
					// support for predecessors
					value = mapPredecessorIds(msProjectFieldName, value.toString(), idLookupTable);
					sb.append("," + quoteCsv(value.toString()));
				}
			}
			if (addNameFieldColumn) {
				String mappedValue = buildNameMapping(r, bs, pref);
				sb.append("," + mappedValue);
			}

			sb.append("," + computeDuration(r, durationHashtable, bs, pref));
			sb.append("\r\n");
			// Every output entry is overwritten in the caller's vector, so each bug is written
			// once even though each recursive call rescans the whole list. The vector passed to
			// finishMpx is no longer usable afterwards.
			v.setElementAt(sentinelStruct, loop); // ignore in future recursive calls

			// Associate the unique project ID with the row ID, used for predecessors etc
			idLookupTable.put("" + bs.mUniqueProjectId, "" + (currentId[0]++));

			appendTaskRows(r, addNameFieldColumn, mappingHashtable, durationHashtable, sb, v, depth+1, bs.mId, idLookupTable, currentId); // recurse into the child tasks
		}
	}

	/**
	 *	Converts the string value representing duration method, to PK index.
	 * 	@param durationHashtable the configInfo Hashtable representing MS Project durations
	 * 	@return the relevant constant representing a duration calculation method,
	 * 	e.g. DURATION_METHOD_DATES etc
	 */
	public static int getDurationMethod(Hashtable durationHashtable) {
		int durationMethod = 0;
		try {
			// A missing or non-numeric setting gives DURATION_METHOD_NONE.
			durationMethod = Integer.parseInt((String)durationHashtable.get(DURATION_METHOD_KEY));
		} catch (Exception impossible) {
			// Don't care
		}
		return durationMethod;
	}

	/**
	 *	Gets a field value from the PK integer representing the field.
	 * 	@param bs the BugStruct representing the bug
	 * 	@param fitFieldType the type of field to extract. User fields are represented
	 * 	by values of 100 and above, while others are 'real', e.g. 1, 2 etc.
	 * 	@return the value contained in the field.
	 */
	public static Object getFieldValue(BugStruct bs, int fitFieldType) {
		Object		returnValue = null;
		try {
			if (fitFieldType < 100) {
				Field field = (Field)MainMenu.mFieldTable.get(new Integer(fitFieldType));
				returnValue = field.get(bs);
			} else {
				returnValue = bs.getUserField(fitFieldType - 100);
			}
		} catch (Exception impossible) {
		}
		return returnValue;
	}

	/**
	 *	Returns the duration value to report to MS Project, depending on the chosen
	 * 	calculation method.
	 * 	@param r the Request that began the processing.
	 * 	@param durationHashtable the Hashtable containing the chosen calculation method
	 * 	and any relevant parameters.
	 * 	@param bs the currently processing BugStruct
	 * 	@param pref the current user's UserProfile
	 * 	@return the duration value represented in MS Project format, e.g. 1.25d
	 */
	public static String computeDuration(Request r, Hashtable durationHashtable, BugStruct bs, UserProfile pref) {

		int durationMethod = getDurationMethod(durationHashtable);

		if (durationMethod == DURATION_METHOD_DATES) {
			// date-dates method
			try {
				int date1Field = Integer.parseInt((String)durationHashtable.get(DURATION_DATE1_KEY));
				int date2Field = Integer.parseInt((String)durationHashtable.get(DURATION_DATE2_KEY));
				Object value1 = getFieldValue(bs, date1Field);
				Object value2 = getFieldValue(bs, date2Field);
				Date date1 = null;
				Date date2 = null;
				if (value1 instanceof Date) {
					date1 = (Date) value1;
				} else {
					// Built-in date fields come back as Date, and user date fields as a Long of
					// milliseconds. Null or non-numeric values throw here and fall through to the
					// default.
					date1 = new Date(new Long("" + value1).longValue());
				}
				if (value2 instanceof Date) {
					date2 = (Date) value2;
				} else {
					date2 = new Date(new Long("" + value2).longValue());
				}
			    // Example: Monday to Wednesday gives "3d".
			    return "" + workingDaysBetween(date1, date2) + "d";

			} catch (Exception e) {
				// do nothing, cascades to default
			}
		}
		if (durationMethod == DURATION_METHOD_NUMBER) {
			// number-unit method
			try {
				int field = Integer.parseInt((String)durationHashtable.get(DURATION_NUMBER_KEY));
				int length = Integer.parseInt((String)durationHashtable.get(DURATION_TYPE_KEY));
				Object value = getFieldValue(bs, field);
				if (value != null && value.toString().length() > 0 && new Double("" + value).doubleValue() > 0) {
					// The unit index selects from durationUnitCodes. Example: 2.5 with type 1
					// gives "2.5h". Zero, negative or empty values fall through to "1d".
					return value + durationUnitCodes[length];
				}

			} catch (Exception e) {
				// do nothing, cascades to default
			}
		}

		// Default behaviour = 1d
		return "1d";
	}

	public static boolean		hasBugWithId(Vector v, long id) {
		for (int loopx = 0; loopx < v.size(); loopx++) {
			BugStruct 	bb = (BugStruct)v.elementAt(loopx);
			if (bb.mId == id)
				return true;
		}
		return false;
	}

	/**
	 * quote string value if it contains commas, quotes or line breaks
	 */
	public static String quoteCsv(String value) {
		if (value.indexOf(",") >= 0 || value.indexOf("\"") >= 0 || value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) { // string contains comma, quote or line break
			// Embedded quotes are doubled. Example: a"b,c is written as "a""b,c".
			return "\"" + RegexUtil.replaceAll(value, "\"", "\"\"") + "\"";
		}
		return value;

	}

	/**
	 * replace ID's with unique project ID placeholders for predecessors, successors etc
	 */
	public static String mapPredecessorIds(String fieldName, String value, Hashtable idLookupHash) {
		if (fieldName.equals("Predecessors") || fieldName.equals("Successors")
			|| fieldName.equals("Unique ID Predecessors") || fieldName.equals("Unique ID Successors")) {
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreElements()) {
				String oldValue = st.nextToken().trim();
				// Example: "12, 15" becomes "<SUB IDMAPPING-12>,<SUB IDMAPPING-15>". quoteCsv then
				// wraps it in quotes because of the comma, and the quotes survive substitution.
				sb.append("<SUB IDMAPPING-" + oldValue + ">");
				if (st.hasMoreElements()) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return value;
	}

	public static String formatDurationValue(String msProjectFieldName, String value) {
		if (msProjectFieldName.indexOf("Duration") != -1) {
			double number = 0;
			try {
				number = new Double(value).doubleValue();
			} catch (Exception e) {
				return "1d";
			}
			// A zero or non-numeric duration falls back to one day. Otherwise the original text is
			// kept and suffixed with h, for example 2.5 becomes "2.5h".
			if (number == 0) {
				return "1d";
			}
			return "" + value.trim() + "h"; // Duration formatted as hours
		}
		return value;
	}

	/**
	 * utility method to format date string for ms project by the given request and user
	 */
	public static String formatDate(Request r, Date date, UserProfile pref) {
		return formatDateWithPattern(r, date, pref, null);
	}

	/**
	 * utility method to format date string for ms project by the given request, user and pattern
	 */
	public static String formatDateWithPattern(Request r, Date date, UserProfile pref, String pattern) {
		// A null pattern means the format is taken from the sMSProjectDateFormat string. The time
		// zone comes from the user's profile.
		if (pattern == null) {
			pattern = HttpHandler.subst("<SUB sMSProjectDateFormat>", r, ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.STRINGS));
		}
		SimpleDateFormat df = Util.getSimpleDateFormat(pattern);
		ModifyBug.setTimeZone(df, pref);
		return(df.format(date));
	}

	public static String buildNameMapping(Request r, BugStruct bs, UserProfile pref) {
		Hashtable stringTable = ContextManager.getConfigInfo(r).getHashtable(ConfigInfo.STRINGS);
		Request r2 = new Request();
		r2.mLongTerm = r.mLongTerm;
		// mCurrent is copied so the "bs." entries from populateObject do not leak into the
		// caller's request. mLongTerm is shared.
		r2.mCurrent = (Hashtable)r.mCurrent.clone();
		HttpHandler.populateObject(r2.mCurrent, "bs.", bs, pref);
		String value = HttpHandler.subst("<SUB sMSProjectNameMapping>", r2, stringTable);
		return quoteCsv(value);
	}

	/**
	 * Method to calculate the number of working days (Monday to Friday) in the
	 * inclusive range from date1 to date2. Returns 1 if either date is null, if
	 * date1 is after date2, or if there is no working day difference.
	 *
	 * Only whole numbers of days are used - parts of days ignored. */
	public static long workingDaysBetween(Date date1, Date date2) {
		if (date1 == null || date2 == null || date1.after(date2)) {
			return 1;
		}

		// Example: Monday to Friday of the same week is 4-0=4, so 5 is returned. Friday to the
		// next Monday is 5-4=1, so 2 is returned. Saturday to Sunday is 0, so 1 is returned.
		long date1Day = workdaysSinceEpoch(date2) - workdaysSinceEpoch(date1);
		if (date1Day > 0) {
			return date1Day + 1;
		}
		return 1;
	}

	/**
	 * This method returns a number representing the count of working days
	 * (Monday to Friday) since the epoch. Saturday and Sunday are counted,
	 * but their days do not increase the number.
	 *
	 * @param date Date instance
	 * @return working day number
	 */
	private static long workdaysSinceEpoch(Date date)
	{

		// Day number since the epoch (UTC days), shifted by 3 so that Monday gives remainder 0 and
		// Sunday 6, since the epoch fell on a Thursday. Saturday and Sunday both count as 5, the
		// same as the following Monday. Example: a Monday gives 5w+0 and that week's Friday gives
		// 5w+4.
		long[] n = floorDivMod(floorDivMod(date.getTime(),86400000)[0] + 3, 7);
		return 5 * n[0] + Math.min(n[1], 5);
	}

	/**
	 * Division where the remainder is always expected to be positive.
	 * Returns an array containing the quotient and remainder (at an index of 1)
	 *
	 * @param a numerator
	 * @param b denominator
	 * @return quotient and remainder
	 */
	public static long[] floorDivMod(long a, long b)
	{
		// Java's / and % truncate toward zero, so dates before the epoch would give a negative
		// remainder. Example: floorDivMod(-1, 7) gives {-1, 6}, not {0, -1}.
		long n = a / b;
		long m = a % b;
		if (m < 0)
		{
			n--;
			m += b;
		}
		return new long[]{n, m};
	}

	public static final String START_DATE_KEY = "MS_PROJECT_START_DATE";

	public static final int DURATION_METHOD_NONE = 0;
	public static final int DURATION_METHOD_DATES = 1;
	public static final int DURATION_METHOD_NUMBER = 2;

	/** Keys of the duration settings in the MSPROJECT_DUR config hashtable. */
	public static final String DURATION_METHOD_KEY = "DurationMETHOD";
	public static final String DURATION_DATE1_KEY = "DurationDATE1";
	public static final String DURATION_DATE2_KEY = "DurationDATE2";
	public static final String DURATION_NUMBER_KEY = "DurationNUMBER";
	public static final String DURATION_TYPE_KEY = "DurationTYPE";

	/**
	 * These two arrays are indexed by the same duration type value, stored from the option values
	 * in buildDurationTypeOptions. They must stay the same length and order.
	 */
	public static final String [] durationUnitNames = {"Minutes","Hours","Days","Weeks"};
	public static final String [] durationUnitCodes = {"m","h","d","w"};

	public static final String [] mappableFieldNames = {
		"% Complete",
		"% Work Complete",
		"Actual Cost",
		"Actual Finish",
		"Actual Start",
		"Actual Work",
		"Baseline Cost",
		"Baseline Finish",
		"Baseline Start",
		"Baseline Work",
		"BCWP",
		"BCWS",
		"Confirmed",
		"Contact",
		"Cost",
		"Cost1",
		"Cost2",
		"Cost3",
		"Delay",
		"Finish",
		"Finish1",
		"Finish2",
		"Finish3",
		"Finish4",
		"Finish5",
		"Finish1",
		"Fixed",
		"Fixed Cost",
		"Flag",
		"Flag1",
		"Flag2",
		"Flag3",
		"Flag4",
		"Flag5",
		"Flag6",
		"Flag7",
		"Flag8",
		"Flag9",
		"Flag10",
		"Hide Bar",
		"Marked",
		"Milestone",
		"Notes",
		"Number1",
		"Number2",
		"Number3",
		"Number4",
		"Number5",
		"Predecessors",
		"Priority",
		"Project",
		"Remaining Cost",
		"Remaining Work",
		"Resource Initials",
		"Resource Names",
		"Resume",
		"Resume No Earlier Than",
		"Rollup",
		"Start",
		"Start1",
		"Start2",
		"Start3",
		"Start4",
		"Start5",
		"Stop",
		"Subproject File",
		"Successors",
		"Text1",
		"Text2",
		"Text3",
		"Text4",
		"Text5",
		"Text6",
		"Text7",
		"Text8",
		"Text9",
		"Text10",
		"Update Needed",
		"Work"
	};


}
