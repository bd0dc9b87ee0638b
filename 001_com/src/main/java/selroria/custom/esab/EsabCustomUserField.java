/*
 * Stores a repeating list of actions as one custom user field, each row holding six cells: number,
 * responsible person, description, progress, due date and status. Cell numbers 1 to 6 index TYPES,
 * mTitles and mFilterName, and the TYPES value decides how a cell is edited, shown, stored and
 * filtered. Rows come from getGeneralDataRowSets as Hashtables keyed by the cell number as a
 * string. Due dates are stored as epoch milliseconds, which cellAdjustments produces on submit and
 * the display methods turn back into text. The Status dropdown in LIST_FIELDS exists only after
 * setupTitles has run, and the list code reads it.
 */
package selroria.custom.esab;

import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.FilterStruct;
import com.other.Group;
import com.other.NewBug;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class EsabCustomUserField extends CustomUserField
{

	/**
	 * Cell numbers. Each one is also the index into TYPES and LIST_FIELDS, and, turned into a
	 * string, the key of that cell in a row Hashtable.
	 */
	public static Integer ACTIONNUMBER = new Integer(1);
	public static Integer RESPONSIBLE = new Integer(2);
	public static Integer DESCRIPTION = new Integer(3);
	public static Integer PROGRESS = new Integer(4);
	public static Integer DUEDATE = new Integer(5);
	public static Integer STATUS = new Integer(6);

	/**
	 * Row limit. The constructor copies it into rowMax, and customFormatting writes it into the
	 * RowMax hidden input.
	 */
	public static int MAX_ACTIONS = 30;
	/**
	*	Fields definitions here for TYPES
	*	1 = Single line String
	*	2 = List (DropdownHashtable)
	*	3 = Multi-line String
	*	4 = Integer
	*	5 = Date
	**/
	public static int [] TYPES = {-1, 4, 1, 3, 3, 5, 2};

	/**
	 * Choices for the Status cell. buildDropdown uses each string as both key and label, and
	 * customFormatting compares the stored value with "Closed" to collapse a row.
	 */
	public static String [] STATUS_OPTIONS = {"Open", "Closed"};

	/**
	 * Has one slot per TYPES index, so slot 0 is unused. Only setupTitles writes here, filling the
	 * STATUS slot. checkForData treats a filled slot as a list cell.
	 */
	public static DropdownHashtable [] LIST_FIELDS = new DropdownHashtable[TYPES.length];

	/**
	 * Fills the inherited title and filter-name maps for cells 1 to 6. The filter names are the
	 * keys looked up in a saved filter table. They also end the form field names built in
	 * getFilterRow. The call also builds the Status dropdown, so list rendering depends on it.
	 */
	public void setupTitles() {
		mTitles.put(ACTIONNUMBER, "Action Number");
		mTitles.put(RESPONSIBLE, "Responsible Person");
		mTitles.put(DESCRIPTION, "Description");
		mTitles.put(PROGRESS, "Progress");
		mTitles.put(DUEDATE, "Due Date");
		mTitles.put(STATUS, "Status");

		mFilterName.put(ACTIONNUMBER, "ActionNumber");
		mFilterName.put(RESPONSIBLE, "ResponsiblePerson");
		mFilterName.put(DESCRIPTION, "Description");
		mFilterName.put(PROGRESS, "Progress");
		mFilterName.put(DUEDATE, "DueDate");
		mFilterName.put(STATUS, "Status");

		LIST_FIELDS[STATUS.intValue()] = buildDropdown(STATUS_OPTIONS);

	}

	/**
	 * Maps each option to itself, so the stored value equals the label shown.
	 */
	private static DropdownHashtable buildDropdown(String [] options) {
		DropdownHashtable dh = new DropdownHashtable();

		for (int i = 0; i < options.length; i++) {
			dh.put(options[i], options[i]);
		}
		dh.setSortOrder(DropdownHashtable.LOAD);
		return dh;
	}

	/**
	 * Replaces the five HTML-special characters with entities, and returns null for null. Example:
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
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
	 * Cache for innerTitles. It is static, so all instances share it, and the first caller's
	 * mTitles decides its content.
	 */
	public static Hashtable mInnerTitles = null;

	/**
	 * The wrapped field definition. Its mId names form inputs and filter rows, and builds the
	 * filter-table key used by customBugPass.
	 */
	UserField userField;

	public EsabCustomUserField(UserField uf)
	{
		// Registers under the esabAction prefix and caps the row count at MAX_ACTIONS.
		super(uf, "esabAction");
		userField = uf;
		rowMax = MAX_ACTIONS;
	}
	/**
	 * The quick view uses this field's own titles as its header row.
	 */
	public String customQuickFormat(Request req, Object RowData, UserProfile userprofile) {
		return customQuickFormat(mTitles, req, RowData, userprofile);
	}
	/**
	 * Only cell 5 (DUEDATE) has type 5. x must lie from 0 to 6, or the array lookup throws.
	 */
	public boolean isDate(int x) {
		return TYPES[x] == 5;
	}
	public int getType(Integer x) {
		return TYPES[x.intValue()];
	}
	/**
	*	If the cell is a date field, convert it to the appropriate
	*	timestamp.
	**/
	public String cellAdjustments(Request req,
	int cellNum, String val, int row) throws Exception{
	//now check specifically for dates to convert to l values
		if (isDate(cellNum) && val.length() > 0) {
			// The input name Row<row>Cell<cell> matches the one getCustomRow gives the input. For
			// row 2 the due date is read from customPrefix + "Row2Cell5", and the cell title is
			// passed along with it.
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			java.util.Date date = SubmitBug.getDate(req, customPrefix + "Row" + row + "Cell" + cellNum ,
			"" + mTitles.get(new Integer(cellNum)), up, "" );
			// If the entry cannot be parsed into a Date, the typed text is kept as the value
			// instead of a timestamp.
			if (date != null)
				//cell pointer is pointing to timestamp now
				val = "" + date.getTime();
		}
		return val;
	}
	/**
	*	Don't add entries that are not actually set
	**/
	public boolean checkForData(int field, String val) {
		// The action number alone never counts as data. A list cell such as Status returns false
		// as well, so only a non-empty text, number or date cell returns true.
		if (field == ACTIONNUMBER.intValue())
			return false;

		if (LIST_FIELDS[field] == null && val.length() > 0)
			return true;
		else
			return false;
	}
	/**
	 * Decides whether a bug's action rows satisfy this field's part of a filter. It first collects
	 * the cells the filter constrains. It then walks the rows and drops each cell once some row
	 * matches it. The bug passes when no constrained cell is left. Range cells (dates, numbers)
	 * use the saved operators. Text cells use a substring test, and list cells an exact match.
	 */
	public boolean customBugPass(Request req, Object data,
		FilterStruct currentFS,
		BugStruct currentBug) {

		// The saved filter keeps this field's criteria under <mId>_CustomUF. Keys are the
		// mFilterName names, with the suffixes _Op, _2, _2Op and _AndOr for ranges.
		Hashtable filterTable = (Hashtable)currentFS.mUserFields.get(userField.mId + "_CustomUF");
		Vector vec = CustomUserField.getGeneralDataRowSets(data);
		//AM I EVEN CONCERNED ABOUT THIS FIELD?
		Vector interested = new Vector();
		// Holds the constrained cell numbers as strings, such as "5" for the due date.
		for (int i = 1; i < TYPES.length; i++) {
			if (filterTable.get(mFilterName.get(new Integer(i))) != null)
				interested.add(i + "");
		}
		// Gathers the cells matched by the current row. They are removed from interested before
		// the next row, so a satisfied cell is not tested again. Example: row 1 matches Status and
		// row 2 matches Description, so after row 2 neither is left.
		Vector inter2= new Vector();
		//for each row...
		DateFormat df = com.other.ModifyBug.getShortDateFormat(currentFS.mUserProfile);
		// Dates are compared in the time zone of the filter owner's short date format. When there
		// is no such format, the zone comes from ModifyBug.getTimeZone(null).
		TimeZone tz = null;
		if (df != null) {
			tz = df.getTimeZone();
		} else
			tz = com.other.ModifyBug.getTimeZone(null);
		for (int i = 0; i < vec.size(); i++) {
			Hashtable row = (Hashtable)vec.elementAt(i);
			if (!inter2.isEmpty()) {
				interested.removeAll(inter2);
				inter2.clear();
			}
			//go through all of the INTERESTED values
			for (int j = 0; j < interested.size(); j++) {
				int tryThis = Integer.parseInt((String)interested.elementAt(j));
				String mFormName = (String)mFilterName.get(new Integer(tryThis));
				//IS IT A RANGE?
				if (filterTable.get(mFormName + "_Op") != null) {
					//is it a range or a single value?
					String filterA = (String)filterTable.get(mFormName),
						filterB = (String)filterTable.get(mFormName + "_2");

					// A range with no first value puts no limit on this row, but the cell stays in
					// interested.
					if (filterA == null || filterA.length() == 0)
						continue;
					if (filterB == null)
						filterB = "";

					int op1 = -1, op2 = -1, op3 = -1;
					// The second operator and the and/or choice may be missing when only one bound
					// is used. The catch skips the cell for this row only if the first operator
					// failed to parse. Values that did not parse stay at -1.
					try {
						op1 = Integer.parseInt((String)filterTable.get(mFormName + "_Op"));
						op2 = Integer.parseInt((String)filterTable.get(mFormName + "_2Op"));
						op3 = Integer.parseInt((String)filterTable.get(mFormName + "_AndOr"));
					} catch (Exception e) {
						if (op1 == -1)
							continue;
					}

					if (TYPES[tryThis] == 5) {
						//DATE!!
						RelativeDate rd1 = null, rd2 = null;
						Date rowDate = null;
						try {
							// The due date is stored as epoch milliseconds. A missing or
							// non-numeric value leaves rowDate null.
							rowDate = new java.util.Date(new Long(row.get(tryThis + "").toString()).longValue());
						} catch (Exception e) {}
						try  {
							try {
								// Each bound is first tried as a millisecond count and then given
								// to RelativeDate as text. This way both absolute and relative
								// filter values are accepted.
								rd1 = new RelativeDate(Long.parseLong(filterA));
							} catch (Exception e) {
								rd1 = new RelativeDate(filterA);
							}
							try {
								rd2 = new RelativeDate(Long.parseLong(filterB));
							} catch (Exception e) {
								rd2 = new RelativeDate(filterB);
							}
						}
						catch (Exception e)
							{
							//if rd1 didn't parse, then just leave
							if (rd1 == null)
								continue;
							}

						// A row with no due date does not match a date filter; later rows are
						// still tested.
						if (rd1 != null && rowDate == null)
							continue;

						com.other.FilterStruct.checkDate(rd1, rd2, op1, op2, op3, rowDate, tz);
						// FilterStruct.checkDate tests rowDate in zone tz against the two bounds
						// and their operators, joined by op3.
						if (com.other.FilterStruct.checkDate(rd1, rd2, op1, op2, op3, rowDate, tz))
							inter2.addElement(tryThis + "");

					} else if (TYPES[tryThis] == 4 || TYPES[tryThis] == 12) {
							//INTEGER!!
						Double d1 = null, d2 = null;
						// A missing or non-numeric cell skips the test for this row through the
						// continue below.
						double num = -1;

						try {
							num = new Double(row.get(tryThis + "").toString()).doubleValue();
						} catch (Exception e) { continue; }

						try {
							// An empty second bound fails to parse. That is tolerated because d1
							// is already set, and d2 stays null.
							d1 = new Double(filterA);
							d2 = new Double(filterB);
						} catch (Exception e) {
							if (d1 == null) continue;
						}

						if (com.other.FilterStruct.complexFieldDoublePass(num, d1, op1, d2, op2, op3))
							inter2.addElement(tryThis + "");

					}
					// Range cells never fall through to the text or list checks below.
					continue;
				}
				//NOT A RANGE
				String filter;
				Vector filters;
				//IS IT A SINGLE OR MULTI LINE TEXT FIELD?
				if (TYPES[tryThis] == 1 || TYPES[tryThis] == 3) {
					// Text cells match on a case-insensitive substring. The filter "pump" matches
					// the cell "Check PUMP seal".
					filter = "" + filterTable.get(mFormName);
					String target = (String)row.get(tryThis + "");
					if (target != null && target.toUpperCase()
					.indexOf(filter.toUpperCase()) >= 0) { //passed!
						inter2.addElement(tryThis + "");
					}

				}  //BUTTON/DROPDOWN/RELATED BUG CHECK
				else {
					filters = null;

					// Multi-select filters are stored as a Vector under INTERNALV:<name>. A single
					// value is wrapped in a one-element Vector so both cases go through the same
					// loop.
					if (filterTable.containsKey("INTERNALV:" + mFormName)) {
						filters = (Vector)filterTable.get("INTERNALV:" + mFormName);
					} else {
						filters = new Vector();
						filters.addElement(filterTable.get(mFormName + ""));
					}
					boolean success = false;
					String target = (String)row.get(tryThis + "");
					for (int k = 0; k < filters.size(); k++) {
						filter = (String)filters.elementAt(k);
						// For type 6 cells, CURRENT_USER is replaced by the login of the request
						// that builds the filter. If there is none, the current request's login is
						// used.
						if (TYPES[tryThis] == 6 && filter.equals("CURRENT_USER")) {
							if (com.other.FilterStruct.reqGettingFilter != null) {
								filter = com.other.FilterStruct.reqGettingFilter.getAttribute("login");
							} else if (req != null) {
								filter = req.getAttribute("login");
							}
						}
						// List cells need an exact, case-sensitive match with one of the selected
						// values.
						if (target != null && target.equals(filter)) {
							success = true;
							break;
						}
					}
					if (success)
						inter2.addElement(tryThis + "");
				}

			}
		}
		// Flushes the matches of the last row, which the removal at the top of the loop never
		// reaches.
		if (!inter2.isEmpty()) {
			interested.removeAll(inter2);
			inter2.clear();
		}

		// Passes when each constrained cell was matched by some row, even if different rows
		// matched different cells. A filter that constrains none of the cells passes every bug.
		if (interested.isEmpty())
			return true;
		else
			return false;
	}

	public String customColumnHeading(UserProfile userprofile,
	int cellNumber) {
		return (String)mTitles.get(new Integer(cellNumber));
	}
	public String customColumnValue(Request request, Object data, int
	cellNumber, BugStruct bugStruct) {
		// Builds one HTML line per row for a single column. Each line is prefixed by the action
		// number in brackets, or by the 1-based row position when no number is stored. Example: a
		// row numbered "7" followed by an unnumbered row gives "[7] a<br>[2] b<br>". The
		// ACTIONNUMBER column itself has no prefix.
		Vector vec = CustomUserField.getGeneralDataRowSets(data);
		StringBuffer sb = new StringBuffer();
		Hashtable row = null;
		//DATE CELLS COME BACK AS A DATE, EVERYTHING ELSE AS A STRING
		Integer cn = new Integer(cellNumber);
		for (int i = 1; i <= vec.size(); i++) {
		//for each row...
			row = (Hashtable)vec.elementAt(i - 1);
			String actionNum = (String)getActionValue(row, ACTIONNUMBER);
			if (actionNum == null)
				actionNum = "" + i;
			Object colValue = getActionValue(row, cn);
			// A date cell that getActionValue returns as "" is escaped like text. Any other date
			// value is cast to Date and formatted for the user's profile.
			if (isDate(cellNumber) && !"".equals(colValue)) {
				UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
				colValue = com.other.ModifyBug.fixDate((java.util.Date)colValue, up);
			} else {
				colValue = escapeHtml("" + colValue);
			}
			String prefix = "[" + escapeHtml(actionNum) + "] ";
			if (cn.equals(ACTIONNUMBER))
				prefix = "";
			sb.append(prefix + colValue + "<br>");
		}
		return sb.toString();
	}

	/**
	 * innerTitles uses this, so "Due Date" becomes "Due_Date".
	 */
	public String convertSpaces(String orig) {
		return com.other.RegexUtil.replaceAll(orig,  " ", "_");
	}
	/**
	 * Appends one filter table row for cell x. The row holds a blank/non-blank/changed selector,
	 * the label with icons, and an input that fits the cell's type. Saved values in data reach the
	 * page through req.mCurrent, under keys built from valueField.
	 */
	public void getFilterRow(Request req, StringBuffer linebuf,
		Integer x, Object data) {
		linebuf.append("\n<tr id=\"customRow" + userField.mId + "." + x + "\">");
			//has to be one of: single line, multi line, date, list or number.
		int fieldType = getType(x);
		String formField = (String)mFilterName.get(x); //internal filter name
		Hashtable hFR = null;
		// If data is not a Hashtable, hFR stays null and the row is drawn with default values.
		try {
			hFR = (Hashtable)data;
		} catch (Exception e) {}
		StringBuffer inputField = new StringBuffer();
		StringBuffer iconString = new StringBuffer();
		// Gives names such as mCustomUF12_DueDate for field 12. The suffixes _2, _Op, _2Op and
		// _AndOr name the other inputs.
		String valueField = "mCustomUF" + userField.mId + "_" + mFilterName.get(x);
		// Marks the saved operator as selected by mapping valueField_Op<n> to "selected". When
		// nothing is saved, operator 3 is marked for both bounds.
		if (hFR != null && hFR.get(formField + "_Op") != null) {
			req.mCurrent.put(valueField + "_Op" + hFR.get(formField + "_Op"), "selected");
		} else {
			req.mCurrent.put(valueField + "_Op" + 3, "selected");
		}
		if (hFR != null && hFR.get(formField + "_2Op") != null) {
			req.mCurrent.put(valueField + "_2Op" + hFR.get(formField + "_2Op"), "selected");
		} else {
			req.mCurrent.put(valueField + "_2Op" + 3, "selected");
		}
		if (hFR != null && hFR.get(formField + "_AndOr") != null) {
			req.mCurrent.put(valueField + "_AndOr" + hFR.get(formField + "_AndOr"), "selected");
		}
		//end OPERATOR/RANGE situations

		if ((fieldType == 1) || (fieldType == 3)) {
			//single/multi line
			String tempValue = "";

			if (hFR != null && hFR.get(formField) != null) {
				tempValue = (String)hFR.get(formField);
			}
			iconString.append("<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>");
			inputField.append("<td class=input valign=top><input name=\"" + valueField + "\" value=\"" + escapeHtml(tempValue) + "\"></td>");
		} else if (fieldType == 5) {
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			if (hFR != null && hFR.get(formField) != null) {
				if (up == null)
					up = new UserProfile(mContextId);
				RelativeDate rd1 = null, rd2 = null;

				try {
					try {
						// Uses the same millisecond-then-text parsing as customBugPass. A missing
						// _2 value throws out to the outer catch, which leaves rd2 null and keeps
						// rd1.
						rd1 = new RelativeDate(Long.parseLong(hFR.get(formField).toString()));
					} catch (Exception e) {
						rd1 = new RelativeDate(hFR.get(formField).toString());
					}
					try {
						rd2 = new RelativeDate(Long.parseLong(hFR.get(formField + "_2").toString()));
					} catch (Exception e) {
						rd2 = new RelativeDate(hFR.get(formField + "_2").toString());
					}
				} catch (Exception e) {}

				String newF = "";
				DateFormat df = com.other.ModifyBug.getDateFormatInput(up);
				// A relative bound is shown as its formula, and an absolute one in the user's
				// input date format.
				String val1 = (rd1 == null) ? "" : (rd1.relFormula != null) ? rd1.relFormula : df.format(rd1.getDate());
				String val2 = "";
				if (rd2 != null)
					val2 = (rd2.relFormula != null) ? rd2.relFormula : df.format(rd2.getDate());

				req.mCurrent.put(valueField, val1);
				if (rd2 != null) req.mCurrent.put(valueField + "_2", val2);

			}
			String relStr = "";
			iconString.append("<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + valueField + "','<SUB calendarDateFormat>');\">");
			relStr = "<input type=hidden name=\"" + valueField + "_RelativeDate\" value=\"true\">";
			String iconString2 = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + valueField + "_2','<SUB calendarDateFormat>');\">";
			// getFilterOps draws the operator selects and both inputs. It is given the date-check
			// handlers, the calendar icon for the second bound and the hidden _RelativeDate flag.
			inputField.append(UserField.getFilterOps(valueField, " onblur=\"javascript:checkDate(event,this);\"", " onblur=\"javascript:checkDate(event,this);\"", iconString2, relStr) + "</SELECT>");

		} else if (fieldType == 4) {
			if (hFR != null && hFR.get(formField) != null) {
				req.mCurrent.put(valueField, hFR.get(formField));
			}
			if (hFR != null && hFR.get(formField + "_2") != null) {
				req.mCurrent.put(valueField + "_2", hFR.get(formField + "_2"));
			}
			inputField.append(UserField.getFilterOps(valueField, "", "", "", "") + "</tr>");
		} else if (fieldType == 2) {
			iconString.append("<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>");
			// vec holds the selected values so the dropdown can mark them. It stays null when
			// there is no saved filter.
			DropdownHashtable mDes = LIST_FIELDS[x.intValue()];
			String tempValue = "";
			Vector vec = null;
			if (hFR != null) {
				if (hFR.containsKey("INTERNALV:" + formField)) {
					vec = (Vector)hFR.get("INTERNALV:" + formField);
				} else {
					vec = new Vector();
					vec.addElement(hFR.get(formField + ""));
				}
			}

			inputField.append("<td class=input valign=top><SELECT class=formInput NAME=\"" + valueField + "\" MULTIPLE SIZE=4>"
			+ mDes.getDropdown("", vec, null)
			+ "</SELECT></td>");
		} else if (fieldType == 8) {
			//check box
		String custValWithBug = "";
		String unchecked = "";
		String checked = "";
		String tempValue = "";
		if (custValWithBug != null && !custValWithBug.equals("")) {
			if (custValWithBug.equals("on")) {
				checked = "SELECTED";
			}
			else {
					tempValue = "SELECTED";
			}
		}
		else {
			unchecked = "SELECTED";
		}
			inputField.append("<TD><select name=\"" + valueField + "\">" +
					"<option value=\"\" " + unchecked + "></option>" +
					"<option value=on " + checked + "><SUB sCheckboxChecked>" +
					"<option value=off " + tempValue + "><SUB sCheckboxUnchecked>" +
					"</select></TD></TR>");
		}
		String tmp = "<td id=field" + mId + "Icons>" + iconString + "</td>";
		String icon2 = "<table align=right cellpadding=0 cellspacing=0><tr>" + tmp + "</tr></table>";
		// The special-value selector is named from mId plus 100, such as mSp-field112 for field
		// 12.
		linebuf.append("<td valign=top width=\"10%\">" +
		"<select name=mSp-field" + (userField.mId + 100) + ">" +
		"<option value=\"\">" +
		"<option value=\"Null\" >Blank Value" +
		"<option value=\"NotNull\" >Non Blank Value" +
		"<option value=\"FieldChanged\" >Field Changed" +
		"<option value=\"FieldUnchanged\" >Field Unchanged" +
		"</select></td>" +
		"<TD class=label>" + icon2 + mTitles.get(x) + ":</TD>" + inputField.toString());
		linebuf.append("</tr>");
	}
	public void customForFilter(Request request, boolean changed, boolean isBug,
		Object RowData, int counter, String colName,
		UserProfile userprofile, String mode, WorkflowStruct impactArea,
		StringBuffer wholeSb, StringBuffer wholeSb2) {
		// Draws one filter row per cell, in cell order 1 to 6.
		getFilterRow(request, wholeSb, ACTIONNUMBER, RowData);
		getFilterRow(request, wholeSb, RESPONSIBLE, RowData);
		getFilterRow(request, wholeSb, DESCRIPTION, RowData);
		getFilterRow(request, wholeSb, PROGRESS, RowData);
		getFilterRow(request, wholeSb, DUEDATE, RowData);
		getFilterRow(request, wholeSb, STATUS, RowData);
	}

	public void customSetupFilterValues(Request request,
		Hashtable currentFilterUserFields) {
		//nothing to set up here; getFilterRow reads the filter values itself
		for (int i = 1; i < TYPES.length; i++) {
			if (currentFilterUserFields.get(i + "") != null) {}
		}
	}
	public void customSetupFilterOps(Request request, Hashtable hNew) {
	}
	public String getFilterLabel(Request req, Integer x) {
		return (String)mTitles.get(x);
	}

	/**
	 * Returns a label cell and an input cell for one cell of one row in the edit form. The input
	 * is named <customPrefix>Row<row>Cell<cell>, the name cellAdjustments reads back on submit.
	 * Multi-line text gets a textarea spanning three columns, and list cells get a select.
	 */
	public String getCustomRow(Request request, BugStruct customValues,
		Integer cellNumber, int row, String curValue, boolean isBug, boolean readonly) {
		StringBuffer sb = new StringBuffer();

		int cellType = getType(cellNumber);
		int colLength = 1;
		if (cellType == 3)
			colLength = 3;
		String tempValue = curValue;
		if (curValue == null)
			curValue = "";
		String htmlValue = escapeHtml(curValue);
		//if it's a date, text is different than curValue
		if (cellType == 5 && curValue.length() > 0) {
			UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
			// curValue must be a millisecond count here. Any other text makes the Long constructor
			// throw a NumberFormatException.
			java.util.Date date = new java.util.Date(new Long(curValue.toString()).longValue());
			// Replaces the escaped text with the date in the user's input format.
			curValue = com.other.ModifyBug.fixDateInput(date, up) + "&nbsp;";
			htmlValue = curValue;
		}

		String inputValue = customPrefix + "Row" + row + "Cell" + cellNumber;
		String winOpener = "<INPUT class=formInput value=\"" + htmlValue + "\"" +
				"NAME=\"" + inputValue + "\" ID=\"" + inputValue + "\">";
		String dispIcon = "<table align=right id=" + inputValue + "Icons cellpadding=0 cellspacing=0><tr><td>";
		if (cellType == 3) {
			dispIcon += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('" + inputValue + "');\" " +
			"onclick=\"expColTA(event,'" + inputValue + "');\">";
			winOpener = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\"" + inputValue + "\" " +
				"ID=\"" + inputValue + "\">" + htmlValue + "</textarea>";
		}

		if (cellType == 8) {
			String checked = "";
			if ("on".equals(curValue)) {
				checked = "checked";
			}
			winOpener = "<input type=checkbox  NAME=\"" + inputValue + "\" " +
				"ID=\"" + inputValue + "\" " + checked + ">";
		}

		if (cellType == 5) {
			dispIcon += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + inputValue + "','<SUB calendarDateFormat>');\">";
		}

		dispIcon += "</td></tr></table>";
		if (cellType == 2 || cellType == 6) {
			DropdownHashtable dh = null;
			if (cellType == 6) {
				// Type 6 draws its choices from the configured user-tag dropdown, and other list
				// cells from LIST_FIELDS.
				dh = ContextManager.getConfigInfo(request).mUserTagsDropdownHashtable;
			} else {
				dh = LIST_FIELDS[cellNumber.intValue()];
			}
			Vector groups = (Vector)request.mLongTerm.get("group");
			groups = ContextManager.getBugManager(request).getGroups(groups);
			Vector users = null;
			boolean tagFirst = false;
			if (mType == 6) {  //user tags
				users = Group.getUserSetForGroups(groups, request);
				tagFirst = (ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null);
			}
			winOpener = "<SELECT class=formInput NAME=\"" + inputValue + "\" ID=\"" + inputValue + "\">" + dh.getDropdown(curValue, null, users, true, tagFirst);
			winOpener += "</SELECT>";
		}

		sb.append("<TD class=label>" + dispIcon +  mTitles.get(cellNumber) + ":</TD>"
			+ "<TD valign=top class=input colspan=" + colLength + ">" +  winOpener + "</TD>");
		return sb.toString();
	}

	/**
	 * Uses the same layout as getCustomRow, but shows the value as text in a DIV with the same
	 * Row/Cell id. A millisecond string has no characters to escape, so the date branch still
	 * parses it after escaping.
	 */
	public String getCustomRowReadonly(Request request, BugStruct currentImportantBug,
		Integer cellNumber, int row, String curValue, boolean isBug) {
		StringBuffer sb = new StringBuffer();

		int cellType = getType(cellNumber);
		int colLength = 1;
		if (cellType == 3)
			colLength = 3;
		String tempValue = curValue;
		if (curValue == null)
			curValue = "";
		curValue = escapeHtml(curValue);
		//if it's a date, text is different than curValue
		if (cellType == 5 && curValue.length() > 0) {
			UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
			curValue = com.other.ModifyBug.fixDate(new java.util.Date(new Long(curValue.toString()).longValue()), up);
		}

		if (cellType == 8) {
			//Check box
			String newValue = "<SUB sCheckboxUnchecked>";
			if ("on".equals(curValue)) {
				newValue = "<SUB sCheckboxChecked>";
			}
			curValue = newValue;
		}


		String inputValue = customPrefix + "Row" + row + "Cell" + cellNumber;
		// The CSS class depends on the column span: 3 for multi-line text, 1 otherwise.
		String winOpener = NewBug.getFieldCSSClass(colLength, "in");

		sb.append("");
		sb.append("<TD class=label>" + mTitles.get(cellNumber) + ":</TD>"
			+ "<TD valign=top class=" + winOpener + " colspan=" + colLength + ">" +
			"<DIV name=" + inputValue + " id=" + inputValue + " class=in>" + curValue + "&nbsp;</DIV></TD>");
		return sb.toString();
	}
	/**
	 * Renders all rows as a bordered HTML table inside FORCE_HTML markers. The header comes from
	 * hMine keys 1 to its size, and appears only when there is at least one row. Body cells come
	 * from mTitles keys 1 to its size. Both maps therefore need consecutive Integer keys starting
	 * at 1.
	 */
	public String customQuickFormat(Hashtable hMine, Request req, Object RowData, UserProfile up) {
		StringBuffer sb = new StringBuffer();
		Vector vec = CustomUserField.getGeneralDataRowSets(RowData);
		Hashtable dataRow = null;
		sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		if (hMine != null && vec.size() > 0) {
			sb.append("<tr>");
			for (int i = 1; i <= hMine.size(); i++) {
				sb.append("<th>" + hMine.get(new Integer(i)) + "</th>");
			}
			sb.append("</tr>");
		}
		//for each row...
		for (int i = 1; i <= vec.size(); i++) {
			dataRow = (Hashtable)vec.elementAt(i - 1);
			sb.append("<tr>");
			for (int j = 1; j <= mTitles.size(); j++) {
				// A missing cell prints as an empty table cell, and a non-empty due date is
				// printed in the user's input format.
				String val = (dataRow.get(j + "") == null) ? "" : (String)dataRow.get(j + "");
				val = escapeHtml(val);
				if (isDate(j) && val.length() > 0) {
					java.util.Date date = new java.util.Date(new Long(val.toString()).longValue());
					val = com.other.ModifyBug.fixDateInput(date, up) + "&nbsp;";
				}
				sb.append("<td>" + val + "</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table></FORCE_HTML>");
		return sb.toString();
	}

	/**
	 * Reads cell cn from a row. It returns "" when the cell is absent, and a Date for the due date
	 * cell, or null if the stored text is not a number. Otherwise it returns the stored String.
	 * Example: "86400000" in cell 5 gives the Date one day after the epoch.
	 */
	public Object getActionValue(Hashtable currentTable, Integer cn) {
		String val = (String)currentTable.get(cn + "");
		if (val == null)
			return "";
		if (isDate(cn)) {
			try {
				return new java.util.Date(new Long(val.toString()).longValue());
			} catch (Exception e) {
				return null;
			}
		} else {
			return val;
		}
	}

	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
	/**
	 * Draws the detail or edit view, with one collapsible block per stored row followed by hidden
	 * blank blocks. All blocks share the id pattern <customPrefix>__<project id>Row<i>. In
	 * read-only mode every cell is plain text. Otherwise the cells are inputs, except the action
	 * number.
	 */
	public void customFormatting(Request req, BugStruct currentBug, boolean readPermOnly,
		boolean customCurrentBugReadonly, boolean isAdmin,
		boolean viewingHtmlBug, Object RowData, int counter, String colName,
		UserProfile userprofile, String mode, WorkflowStruct impactArea,
		StringBuffer wholeSb, StringBuffer wholeSb2) {

		wholeSb.append("<TD colspan=4>\n");//starting a new row here.
		Vector vec = CustomUserField.getGeneralDataRowSets(RowData);
		Hashtable currentTable = null;
		int previressToolbar = 1;
		int lastShown = 1;
		boolean magicWord = req.mCurrent.get("exportBugDetailsToWord") != null;
		// With n stored rows this makes n visible blocks and 15 hidden ones. With no rows it makes
		// a visible blank block 1 and hidden blocks 2 to 15.
		for (int i = 1; i <= vec.size() + 15; i++) {
			//this is a row.
			currentTable = null;
			if (vec != null && !vec.isEmpty()) {
				try {
					// Reading past the end throws, and the catch leaves currentTable null. Rows
					// beyond the data then get an empty Hashtable.
					currentTable = (Hashtable)vec.elementAt(i - 1);
				} catch (Exception e) {}
			}
			if (currentTable == null) {
				currentTable = new Hashtable();
			}
			boolean isWhite = false;
			boolean hideEverything = false;
			// Row 1 is always visible, even with no data. Later blank rows are hidden, and Word
			// export stops at the first of them.
			if (i > 1 && i > vec.size()) {
				if (magicWord)
					break;
				wholeSb.append("<div id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "Row" + i+ " style=\"display: none;\">");
				isWhite = true;
			} else {
				wholeSb.append("<div id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "Row" + i+ ">");
				// Records the last visible row for the RowCount input.
				lastShown = i;
				// Closed actions start collapsed, with a plus icon and a hidden inner table,
				// except in Word export.
				if (!magicWord && "Closed".equals(getActionValue(currentTable, STATUS))) {
					hideEverything = true; //closed actions start collapsed
				}
			}

			String detailsFooter = "";
			// The clear-row icon appears only in the editable view, and only when ADMIN is set in
			// the long-term session.
			if (!customCurrentBugReadonly && req.mLongTerm.get("ADMIN") != null) {
				detailsFooter = "<td align=right><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:bill139ClearCustomRow('" + customPrefix + "__" + currentBug.mUniqueProjectId + "'," + mTitles.size() + "," + i + "," + mName + ");\"></td>";
			}

			String minus = "minus";

			String hiddenWord = "";
			if (hideEverything) {
				minus = "plus";
				hiddenWord = "display: none; ";
			}

			// Falls back to the 1-based position, the same rule customColumnValue uses.
			String actionNum = (String)currentTable.get(ACTIONNUMBER + "");
			if (actionNum == null)
				actionNum = i + "";

			//HEADER TABLE
			wholeSb.append("<div style=\"margin: 10px 0px 0px;\"><table style=\"background-color: #606060; border: 1px solid black; width: 100%\"><tr><td align=left style=\"color: #ffffff;\">");
			//ICON, SECTION NUMBER, VALUE
			if (!magicWord) {
				wholeSb.append("<IMG id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "Row" + i + "_toggle src=\"<SUB REVISIONPREFIX>com/other/" + minus + "_black.gif\" onclick=\"toggleBill139InnerSection('" + customPrefix + "__" + currentBug.mUniqueProjectId + "Row" + i + "');\">");
			}

			wholeSb.append(" <b>Action " + escapeHtml(actionNum) + "</b></td>" + detailsFooter + "</tr></table></div>");
			//actual inner info table (may be hidden)
			wholeSb.append("<table id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "Row" + i + "_INNER border=0 width=100% style=\""
			 + hiddenWord + "border-bottom: 1px solid black; border-right: 1px solid black; border-left: 1px solid black; width: 100%;\">\n<tr>\n");


			if (customCurrentBugReadonly) { //readonly
				wholeSb.append(getCustomRowReadonly(req, currentBug, ACTIONNUMBER, i, actionNum, isWhite));
				wholeSb.append(getCustomRowReadonly(req, currentBug, RESPONSIBLE, i, (String)currentTable.get(RESPONSIBLE + ""),
				isWhite));

				wholeSb.append("\n</tr><tr>\n");
				wholeSb.append(getCustomRowReadonly(req, currentBug, DESCRIPTION, i, (String)currentTable.get(DESCRIPTION + ""),
				isWhite));

				wholeSb.append("\n</tr><tr>\n");
				wholeSb.append(getCustomRowReadonly(req, currentBug, PROGRESS, i, (String)currentTable.get(PROGRESS + ""),
				isWhite));

				wholeSb.append("\n</tr><tr>\n");

				wholeSb.append(getCustomRowReadonly(req, currentBug, DUEDATE, i, (String)currentTable.get(DUEDATE + ""),
				isWhite));
				wholeSb.append(getCustomRowReadonly(req, currentBug, STATUS, i, (String)currentTable.get(STATUS + ""),
				isWhite));

				wholeSb.append("\n</tr><tr>\n");

				wholeSb.append("\n</tr>");
				wholeSb.append("</table></div>");
			} else {
				// The action number stays read-only in edit mode. A hidden input sends it back
				// under the Row<i>Cell1 name so it is resubmitted.
				wholeSb.append(getCustomRowReadonly(req, currentBug, ACTIONNUMBER, i, actionNum, isWhite));
				wholeSb.append("<input type=hidden name=" + customPrefix + "Row" + i + "Cell" + ACTIONNUMBER + " value=\"" + escapeHtml(actionNum) + "\">");

				wholeSb.append(getCustomRow(req, currentBug, RESPONSIBLE, i, (String)currentTable.get(RESPONSIBLE + ""), isAdmin, isWhite));

				wholeSb.append("\n</tr><tr>\n");
				wholeSb.append(getCustomRow(req, currentBug, DESCRIPTION, i, (String)currentTable.get(DESCRIPTION + ""), isAdmin, isWhite));

				wholeSb.append("\n</tr><tr>\n");
				wholeSb.append(getCustomRow(req, currentBug, PROGRESS, i, (String)currentTable.get(PROGRESS + ""), isAdmin, isWhite));

				wholeSb.append("\n</tr><tr>\n");

				wholeSb.append(getCustomRow(req, currentBug, DUEDATE, i, (String)currentTable.get(DUEDATE + ""), isAdmin, isWhite));
				wholeSb.append(getCustomRow(req, currentBug, STATUS, i, (String)currentTable.get(STATUS + ""), isAdmin, isWhite));

				wholeSb.append("\n</tr><tr>\n");

				wholeSb.append("\n</tr>");
				wholeSb.append("</table></div>");
			}
		}
		wholeSb.append("<input type=hidden name=field" + userField.mId + " value=3>");
		// RowCount holds lastShown and RowMax holds MAX_ACTIONS. Both ids are built from
		// customPrefix and the bug's mUniqueProjectId.
		wholeSb.append("<input type=hidden id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "RowCount value=" + lastShown + ">");
		wholeSb.append("<input type=hidden id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "RowMax value=" + MAX_ACTIONS + ">");

		String addImg = "";
		// The Add Action icon appears only when the view is editable.
		if (!customCurrentBugReadonly) {
			addImg = "<img id=" + customPrefix + "__" + currentBug.mUniqueProjectId + "AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" onclick=\"javascript:bill139AddCustomRow('" + customPrefix + "__" + currentBug.mUniqueProjectId + "');\"><nobr> Add Action";
		}
		wholeSb.append(addImg + "\n</TD>\n</TR>");
	}
	/**
	 * Returns the titles with spaces turned into underscores, keyed 1 to mTitles.size(). The first
	 * call caches the map in the static field, and it is never rebuilt.
	 */
	public Hashtable innerTitles() {
		if (mInnerTitles !=null)
			return mInnerTitles;

		mInnerTitles = new Hashtable();
		for (int i = 1; i <= mTitles.size(); i++) {
			Integer key = new Integer(i);
			mInnerTitles.put(key, convertSpaces("" + mTitles.get(key)));
		}
		return mInnerTitles;
	}

}
