/*
 * Stores a repeating table of up to 30 rows under a custom user field, each row holding a category
 * chosen from a fixed list and a free-text description, and renders it for editing, read-only
 * views, quick HTML tables, multi-column listings and the filter form. The static TYPES array,
 * indexed by column number, chooses the behaviour of each column. Column 1 is type 2, a dropdown
 * backed by LIST_FIELDS, and column 2 is type 3, a textarea matched by substring in filters. The
 * branches for codes 5, 4, 6 and 8 handle dates, numbers, user lists and checkboxes, but the
 * current TYPES contain none of them. Row data comes from getGeneralDataRowSets as Hashtables
 * keyed by the column number as a string ("1", "2"). Filtering and the filter form share keys
 * built from mFilterName plus suffixes such as _Op, _2, _2Op and _AndOr.
 */
package selroria.custom.lobbyists;

import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.FilterStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.RegexUtil;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Columns are numbered from 1, and the same numbers index TYPES and LIST_FIELDS and key mTitles
 * and mFilterName.
 */
public class SubjectMatterCustomUserField extends CustomUserField {
	/**
	 * Column number 1; TYPES[1] is 2, so it is edited and filtered as a dropdown.
	 */
	public static Integer CATEGORIES = new Integer(1);
	
	/**
	 * Column number 2; TYPES[2] is 3, so it is edited as a textarea, spans three columns read-only
	 * and matches by substring in filters.
	 */
	public static Integer DESCRIPTION = new Integer(2);
	
	// maximum number of rows in this field
	public static int MAX_ITEMS = 30;

	/**
	 * Used by customColumnValue for number columns, e.g. 1234.5 becomes "$1,234.50".
	 */
	public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

	// column types by column index, index 0 is unused
	public static int[] TYPES = new int[]{-1, 2, 3};

	// items of the categories dropdown
	public static String[] CATEGORIES_OPTIONS = new String[]{"Policies or Program",
			"Regulation",
			"Legislative Proposal, Bill or Resolution",
			"Grant, Contribution or Other Financial Benefit "};

	// dropdown items by column index, null for columns without a list
	public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];

	/**
	 * Static cache filled by innerTitles on first use and then returned to every instance without
	 * being rebuilt.
	 */
	public static Hashtable mInnerTitles=null; 
	
	/**
	 * Titles and filter names are the same text, and the filter name becomes the key prefix for
	 * submitted filter values. Only slot 1 of the shared static LIST_FIELDS is filled, so slots 0
	 * and 2 stay null, which checkForData relies on.
	 */
	public void setupTitles() {
		mTitles.put(CATEGORIES, "Categories");
		mTitles.put(DESCRIPTION, "Description");
		
		mFilterName.put(CATEGORIES, "Categories");
		mFilterName.put(DESCRIPTION, "Description");
		
		// set list items
		LIST_FIELDS[CATEGORIES.intValue()] = buildDropdown(CATEGORIES_OPTIONS);
	}

	/**
	 * Each option is stored as both key and value, so a saved category equals the option text
	 * exactly, including the trailing space on the last option.
	 */
	private static DropdownHashtable buildDropdown(String[] options) {
		DropdownHashtable d = new DropdownHashtable();
		for (int i = 0; i < options.length; i++) {
			d.put(options[i], options[i]);
		}
		d.setSortOrder(DropdownHashtable.LOAD);

		return d;
	}

	// our own reference to the parent user field structure
	UserField parentUserField;

	// standard constructor
	public SubjectMatterCustomUserField(UserField user) {
		super(user, "subjectMatter");
		parentUserField = user;
		// Caps the table at 30 rows, the same limit customFormatting loops to and publishes as the
		// RowMax hidden input.
		rowMax = MAX_ITEMS;
	}

	// if you put extra data in your custom user field, you can get it this way
	public String customQuickFormat(Request req, Object obj, UserProfile userProfile) {
		// Passing mTitles as the header map gives the quick table a header row of column titles.
		return customQuickFormat(mTitles, req, obj, userProfile);
	}

	public boolean isDate(int column) {
		// Column must be 0 to 2 or the array lookup throws; with the current TYPES this is false
		// for both data columns.
		return TYPES[column] == 5;
	}


	public boolean isNumber(int column) {
		return TYPES[column] == 4;
	}

	// getType - get the type of a column
	public int getType(Integer column) {
		// Same index range as isDate; returns the raw type code that the rendering and filtering
		// branches switch on.
		return TYPES[column.intValue()];
	}


	// if you want to take action on a field's value, override it
	// here (like converting a date into millisec long for storage)
	public String cellAdjustments(Request req, int column, String columnValue, int row) throws Exception {
		// For date columns the submitted text is parsed again via SubmitBug.getDate, using the
		// same field name getCustomRow gives the input, and stored as epoch milliseconds in text.
		// If parsing yields null the raw text is kept; other columns pass through unchanged.
		if (isDate(column) && columnValue.length() > 0) {
			Date d = null;
			UserProfile userProfile = (UserProfile) req.mLongTerm.get("userProfile");
			d = SubmitBug.getDate(req, customPrefix + "Row" + row + "Cell" + column, "" + mTitles.get(new Integer(column)), userProfile, "");
			if (d != null) {
				columnValue = "" + d.getTime();
			}
		}
		return columnValue; 
	}

	// To avoid having entries that are entirely a bunch of blank rows,
	// force us to pay attention to fields with data
	public boolean checkForData(int column, String columnValue) {
		// Only columns without a dropdown count as data. A row with a category chosen but a blank
		// description is treated as empty: column 1 always gives false, column 2 with "abc" gives
		// true.
		if (LIST_FIELDS[column] == null && columnValue.length() > 0) {
			return true;
		}
		return false;
	}

	// Test for matching filter in local data
	public boolean customBugPass(Request req, Object obj, FilterStruct filter, BugStruct bug) {
		// Holds this field's submitted filter values, keyed by filter name plus suffixes, stored
		// under the parent id plus "_CustomUF".
		Hashtable rowHt = (Hashtable) filter.mUserFields.get(parentUserField.mId + "_CustomUF");

		// get possibly multiple sets of data
		Vector rowSets = this.getGeneralDataRowSets(obj);
		// to start, set all columns as unmatched (didn't match), and keep a list of columns to care about
		Vector<String> unmatchingColumns = new Vector<String>();
		// to further track progress, also keep a list of newly matched columns
		Vector<String> newlyMatchedColumns = new Vector<String>();

		// Queues as strings only the columns that carry a filter value, so columns left blank in
		// the filter never stop a bug from passing.
		for (int i = 1; i < TYPES.length; i++) {
			// is there filter data for this column?
			if (rowHt.get(mFilterName.get(new Integer(i))) != null) {
				unmatchingColumns.add(i+"");
			}
		}

		// if this bug passes the filter, all column numbers in
		//   unmatchingColumns would be removed because of 0 rows matching
		DateFormat df = ModifyBug.getShortDateFormat(filter.mUserProfile);
		// The time zone comes from the user's short date format when there is one, else from
		// ModifyBug.getTimeZone(null); only date comparisons use it.
		TimeZone tz = null;
		if (df != null) {
			tz = df.getTimeZone();
		}
		else {
			tz = ModifyBug.getTimeZone(null);
		}
		// check all rowSets individually, finding any match (for each column)
		for (int curRowSet = 0; curRowSet < rowSets.size(); curRowSet++) {
			// Each row set is one table row, and a column is satisfied once any row matches it,
			// even if different rows satisfy different columns. Example: filter
			// Categories=Regulation and Description "tax"; row 1 is Regulation/"water", row 2 is
			// Policies/"tax law"; row 1 matches column 1, row 2 matches column 2, so the bug
			// passes.
			Hashtable rowSet = (Hashtable) rowSets.elementAt(curRowSet);
			// remove all matched from the unmatched list (unmatched.removeAll(matched))
			// clear matched for this next row
			if (!newlyMatchedColumns.isEmpty()) {
				// Removal waits until the next row so unmatchingColumns is not changed while the
				// inner loop walks it by index. Columns already matched are then not rechecked on
				// later rows.
				unmatchingColumns.removeAll(newlyMatchedColumns);
				newlyMatchedColumns.clear();
			}

			for (int i = 0; i < unmatchingColumns.size(); i++) {
				int actualColumn = Integer.parseInt((String) unmatchingColumns.elementAt(i));
				String key = (String) mFilterName.get(new Integer(actualColumn));

				// If op is set
				if (rowHt.get(key + "_Op") != null) {
					// The operator branch compares ranges with up to two bounds joined by AndOr.
					String userInput = (String) rowHt.get(key);
					String userInput2 = (String) rowHt.get(key + "_2");
					// With an operator but no first value, the column is left unmatched for this
					// row.
					if (userInput == null || userInput.length() == 0) {
						continue;
					}
					if (userInput2 == null) {
						userInput2 = "";
					}
					// The -1 values mark operators that were not supplied.
					int opVal1 = -1, opVal2 = -1, AndOr = -1;
					try {
						opVal1 = Integer.parseInt((String) rowHt.get(key + "_Op"));
						opVal2 = Integer.parseInt((String) rowHt.get(key + "_2Op"));
						AndOr = Integer.parseInt((String) rowHt.get(key + "_AndOr"));
					}
					catch (Exception e) {
						// Only a bad first operator skips the column. If _2Op or _AndOr is
						// missing, parseInt throws, and the values already parsed are kept. E.g.
						// _Op "3" with no _2Op gives opVal1=3, opVal2=-1, AndOr=-1.
						if (opVal1 == -1) {
							continue;
						}
					}

					if (TYPES[actualColumn] == 5) {

						RelativeDate d1 = null;
						RelativeDate d2 = null;
						Date parserValueDate = null;

						try {
							// Stored dates are epoch millisecond text as written by
							// cellAdjustments. A missing or unparseable value leaves
							// parserValueDate null.
							parserValueDate = new Date(new Long(rowSet.get(actualColumn + "").toString()).longValue());
						}
						catch (Exception e) {
							// could not handle the raw input
						}

						try {
							try {
								// A filter date may be saved as milliseconds or as text for
								// RelativeDate, so the numeric form is tried first. The second
								// bound is built the same way.
								d1 = new RelativeDate(Long.parseLong(userInput));
							}
							catch (Exception e) {
								d1 = new RelativeDate(userInput);
							}
							try {
								d2 = new RelativeDate(Long.parseLong(userInput2));
							}
							catch (Exception e) {
								d2 = new RelativeDate(userInput2);
							}
						}
						catch (Exception e) {
							// If only the second bound fails, d1 is kept and d2 stays null.
							if (d1 == null) {
								continue;
							}
						}


						// allows the date to be relative to "now", so 7 days ago is always 1 week before today
						if (d1 != null && parserValueDate == null) {
							// no match, null value in date field so false
							return false;
						}
						FilterStruct.checkDate(d1, d2, opVal1, opVal2, AndOr, parserValueDate, tz);

						// The column matches when FilterStruct.checkDate accepts the stored date
						// against the bounds, using the time zone picked above.
						if (FilterStruct.checkDate(d1, d2, opVal1, opVal2, AndOr, parserValueDate, tz)) {
							newlyMatchedColumns.addElement(actualColumn + "");
						}
					}
					else if (TYPES[actualColumn] == 4
							|| (TYPES[actualColumn] == 12)) {
						// Numeric filtering covers type codes 4 and 12. A stored value that is
						// missing or not a number skips the column for this row.
						double tableDoubleValue = -1.0;
						Double d1 = null;
						Double d2 = null;
						boolean passesComplexFieldTest;
						try {

							tableDoubleValue = new Double(rowSet.get(actualColumn + "").toString()).doubleValue();
						}
						catch (Exception e) {
							continue;
						}
						try {
							// An empty second input makes new Double("") throw after d1 is set, so
							// d2 stays null and the test uses a single bound.
							d1 = new Double(userInput);
							d2 = new Double(userInput2);
						}
						catch (Exception e) {
							if (d1 == null) {
								continue;
							}
						}
						passesComplexFieldTest = FilterStruct.complexFieldDoublePass(
								tableDoubleValue, d1, opVal1, d2, opVal2, AndOr);
						if (passesComplexFieldTest) {
							newlyMatchedColumns.addElement(actualColumn + "");
						}
					}
				}
				// list values are matched exactly
				else if ((TYPES[actualColumn] != 1)
						&& (TYPES[actualColumn] != 3)) {
					// Without an operator, list columns must match exactly and case-sensitively. A
					// multi-select filter keeps its choices as a Vector under "INTERNALV:" plus
					// the key; otherwise the single value is wrapped in a Vector. Any one equal
					// choice is enough.
					Vector filterValues = null;

					if (rowHt.containsKey("INTERNALV:" + key)) {
						filterValues = (Vector) rowHt.get("INTERNALV:" + key);
					}
					else {
						filterValues = new Vector();
						filterValues.addElement(rowHt.get(key + ""));
					}
					boolean pass = false;
					String rowValue = (String) rowSet.get(actualColumn + "");

					for (int j = 0; j < filterValues.size(); j++) {
						String fieldValue = (String) filterValues.elementAt(j);
						// For type 6 the literal "CURRENT_USER" is replaced by a login, taken
						// first from the request stored on FilterStruct and otherwise from req.
						if (TYPES[actualColumn] == 6 && fieldValue.equals("CURRENT_USER")) {
							if (FilterStruct.reqGettingFilter != null) {
								fieldValue = FilterStruct.reqGettingFilter.getAttribute("login");
							}
							else if (req != null) {
								fieldValue = req.getAttribute("login");
							}
						}
						if (rowValue != null && rowValue.equals(fieldValue)) {
							pass = true;
							break;
						}
					}
					if (pass) {
						newlyMatchedColumns.addElement(actualColumn + "");
					}
				}
				// text values match on a case insensitive substring
				else {
					// The value is non-null here because only columns with filter data were
					// queued. Matching is a case-insensitive contains, so "TAX" matches "Tax law",
					// and an empty filter matches any stored value.
					String value = rowHt.get(key) + "";
					String parserValue = (String) rowSet.get(actualColumn + "");
					if (parserValue != null && parserValue.toUpperCase().indexOf(value.toUpperCase()) >= 0) {
						newlyMatchedColumns.addElement(actualColumn + "");
					}
				}
			}
		}
		// Flushes the matches from the last row, which the in-loop removal never reaches.
		if (!newlyMatchedColumns.isEmpty()) {
			unmatchingColumns.removeAll(newlyMatchedColumns);
			newlyMatchedColumns.clear();
		}
		// if all entries were matched up, there's nothing left in the list
		if (unmatchingColumns.isEmpty()) {
			return true;
		}
		return false;
	}

	// for the column headings that appear when showing multiple columns
	public String customColumnHeading(UserProfile up, int column) {
		return (String) mTitles.get(new Integer(column));
	}

	// For the field's show multiple columns shown that need a copy of the data
	public String customColumnValue(Request req, Object obj, int column, BugStruct bug) {
		// Builds one line per row, in row order, joined with <br> and escaped. Date columns are
		// formatted with the user's profile, and number columns are shown as currency.
		Vector dataSets = this.getGeneralDataRowSets(obj);
		StringBuffer value = new StringBuffer();
		Integer colInt = new Integer(column);
		for (int i = 1; i <= dataSets.size(); i++) {
			Hashtable row = (Hashtable) dataSets.elementAt(i - 1);
			String label = i + "";
			Object aVal = getActionValue(row, colInt);
			if (this.isDate(column)) {
				UserProfile userProfile = (UserProfile) req.mLongTerm.get("userProfile");
				aVal = ModifyBug.fixDate((Date) aVal, userProfile);
			}
			// Format currency in the table as currency
			if (this.isNumber(column)) {
				double dbl = 0;
				try {
					// A value that does not parse leaves dbl at 0, so it shows as "$0.00".
					dbl = Double.parseDouble((String) aVal);
				}
				catch (Exception e) {
				}
				aVal = CURRENCY_FORMAT.format(dbl);
			}
			label = "[" + label + "] ";
			value.append(escapeHtml(aVal + "") + "<br>");
		}
		return value.toString();
	}

	public String convertSpaces(String val) {
		// E.g. "Legislative Proposal" becomes "Legislative_Proposal".
		return RegexUtil.replaceAll(val, " ", "_");
	}

	/**
	 * Escapes the five HTML-special characters; null gives "". Applied to stored values before
	 * they go into markup or attribute values.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends one filter-form row for a column: a special-value select, a label cell with icons,
	 * then a type-specific input. obj should be the Hashtable of saved filter values; anything
	 * else fails the cast and is treated as no saved values.
	 */
	public void getFilterRow(Request req, StringBuffer form, Integer column, Object obj) {
		form.append("\n<tr id=\"customRow" + parentUserField.mId + "." + column + "\">");
		int type = getType(column);

		String filterName = (String) mFilterName.get(column);
		Hashtable dataHt = null;
		try {
			dataHt = (Hashtable) obj;
		}
		catch (Exception e) {
		}

		String middleCol = "";

		// E.g. parent id 7 and column Categories give "mCustomUF7_Categories"; the operator,
		// second-value and AndOr controls use this name plus suffixes.
		String controlName = "mCustomUF" + (parentUserField.mId) + "_" + mFilterName.get(column);

		String endCol = "";

		// Support Default operands
		if ((dataHt != null) && (dataHt.get(filterName + "_Op") != null)) {
			// An option is preselected by putting controlName + "_Op" + value = "selected" into
			// req.mCurrent. Operator 3 is used when nothing is saved, and the second operator is
			// handled the same way.
			req.mCurrent.put(controlName + "_Op" + (dataHt.get(filterName + "_Op")), "selected");
		}
		else {
			req.mCurrent.put(controlName + "_Op" + 3, "selected");
		}
		if ((dataHt != null) && (dataHt.get(filterName + "_2Op") != null)) {
			req.mCurrent.put(controlName + "_2Op" + (dataHt.get(filterName + "_2Op")), "selected");
		}
		else {
			req.mCurrent.put(controlName + "_2Op" + 3, "selected");
		}

		// Support default AndOr
		if ((dataHt != null) && (dataHt.get(filterName + "_AndOr") != null)) {
			req.mCurrent.put(controlName + "_AndOr" + (dataHt.get(filterName + "_AndOr")), "selected");
		}

		// Support Default string fields
		if (type == 3 || type == 1) {
			String val = "";
			if ((dataHt != null) && (dataHt.get(filterName) != null)) {
				val = (String) dataHt.get(filterName);
			}

			middleCol = middleCol + "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
			endCol = "<td class=input valign=top><input name=\"" + controlName + "\" value=\"" + escapeHtml(val) + "\"></td>";
		}
		// Support Default Date fields
		else if (type == 5) {
			UserProfile userProfile = (UserProfile) req.mLongTerm.get("userProfile");
			if ((dataHt != null) && (dataHt.get(filterName) != null)) {
				if (userProfile == null) {
					userProfile = new UserProfile(mContextId);
				}

				RelativeDate d1 = null;
				RelativeDate d2 = null;
				try {
					try {
						d1 = new RelativeDate(Long.parseLong(dataHt.get(filterName).toString()));
					}
					catch (Exception e) {
						d1 = new RelativeDate(dataHt.get(filterName).toString());
					}
					try {
						d2 = new RelativeDate(Long.parseLong(dataHt.get(filterName + "_2").toString()));
					}
					catch (Exception e) {
						d2 = new RelativeDate(dataHt.get(filterName + "_2").toString());
					}
				}
				catch (Exception e) {
				}
				DateFormat sdf = ModifyBug.getDateFormatInput(userProfile);
				String d1Value = "";
				if (d1.relFormula!=null) {
					d1Value = d1.relFormula;
				}
				else {
					d1Value = sdf.format(d1.getDate());
				}
				req.mCurrent.put(controlName, d1Value);
				if (d2 != null) {
					String d2Value="";
					if (d2.relFormula!=null) {
						d2Value = d2.relFormula;
					}
					else {
						d2Value = sdf.format(d2.getDate());
					}
					req.mCurrent.put(controlName + "_2", d2Value);
				}
			}

			// ugly icons hack column

			middleCol = middleCol + "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + controlName + "','<SUB calendarDateFormat>');\">";

			String relativeDateInput = "<input type=hidden name=\"" + controlName + "_RelativeDate\" value=\"true\">";
			String endCol2 = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + controlName + "_2','<SUB calendarDateFormat>');\">";

			endCol = UserField.getFilterOps(controlName, " onblur=\"javascript:checkDate(event,this);\"", " onblur=\"javascript:checkDate(event,this);\"", endCol2, relativeDateInput) + "</SELECT>";
		}
		// Support Default Currency Fields
		else if (type == 4) {
			// Number bounds are copied into req.mCurrent under the control names so getFilterOps
			// can prefill them.
			if ((dataHt != null) && (dataHt.get(filterName) != null)) {
				req.mCurrent.put(controlName, dataHt.get(filterName));
			}
			if ((dataHt != null) && (dataHt.get(filterName + "_2") != null)) {
				req.mCurrent.put(controlName + "_2", dataHt.get(filterName + "_2"));
			}
			endCol = UserField.getFilterOps(controlName, "", "", "", "") + "</tr>";
		}
		// Support Selection Fields 
		else if (type == 2) {
			// Dropdown columns become a four-line multi-select of the LIST_FIELDS entries. Saved
			// choices come from the "INTERNALV:" Vector or the single saved value.
			middleCol = middleCol + "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";

			DropdownHashtable listValues = LIST_FIELDS[column.intValue()];
			Vector selectedItems = null;
			if (dataHt != null) {			
				if (dataHt.containsKey("INTERNALV:" + filterName)) {
					selectedItems = (Vector)dataHt.get("INTERNALV:" + filterName);
				}
				else {
					selectedItems = new Vector();
					selectedItems.addElement(dataHt.get(filterName+""));
				}
			}
			endCol = "<td class=input valign=top><SELECT class=formInput NAME=\"" + controlName + "\" MULTIPLE SIZE=4>" + listValues.getDropdown("", selectedItems, null) + "</SELECT></td>";
		}
		else if (type == 8) {
			String valStrUntouched = "";
			String blankSelected = "";
			String checkedSelected = "";
			String uncheckedSelected = "";
			if (valStrUntouched == null || valStrUntouched.equals("")) {
				blankSelected = "SELECTED";
			}
			else {
				if (valStrUntouched.equals("on")) {
					checkedSelected = "SELECTED";
				}
				else {
					uncheckedSelected = "SELECTED";
				}
			}

			// Checkbox columns get a select offering blank, checked and unchecked.
			endCol = "<TD>" +
					"<select name=\"" + controlName + "\">" +
					"<option value=\"\" " + blankSelected + "></option>" +
					"<option value=on " + checkedSelected + "><SUB sCheckboxChecked>" +
					"<option value=off " + uncheckedSelected + "><SUB sCheckboxUnchecked>" +
					"</select></TD></TR>";
		}


		// The icons sit in a small right-aligned table inside the label cell.
		middleCol = "<td id=field" + this.mId + "Icons>" + middleCol + "</td>";
		middleCol = "<table align=right cellpadding=0 cellspacing=0><tr>" + middleCol + "</tr></table>";

		// The special-value select is named from the parent id plus 100, e.g. id 7 gives
		// "mSp-field107". It offers blank, non-blank, changed and unchanged tests.
		form.append("<td valign=top width=\"10%\"><select name=mSp-field" + (parentUserField.mId + 100) + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td>" + "<TD class=label>" + middleCol + mTitles.get(column) + ":</TD>" + endCol);

		form.append("</tr>");

	}


	public void customForFilter(Request req, boolean bugPrint, boolean readOnly, Object obj, int column, String columnValue, UserProfile userProfile, String columnLabel, WorkflowStruct wfConfig, StringBuffer jsFill, StringBuffer jsFillValsOnly) {
		// Both filter rows are written into jsFill in column order.
		getFilterRow(req, jsFill, CATEGORIES, obj);
		getFilterRow(req, jsFill, DESCRIPTION, obj);
	}

	public void customSetupFilterValues(Request req, Hashtable filterHash) {

		for (int i = 1; i < TYPES.length; i++) {
			// is there filter data for this column?
			if (filterHash.get(i+"") != null) {
			}
		}
	}

	public void customSetupFilterOps(Request req, Hashtable savedHT) {
	}

	// returns a pretty label for a filter column
	public String getFilterLabel(Request req, Integer column) {
		// The filter label is the same text as the column title.
		return (String) mTitles.get(column);
	}

	// Returns a row of custom fields for edit or view
	public String getCustomRow(Request req, BugStruct bug, Integer column, int row, String columnValue, boolean showBugPref, boolean printForm) {
		StringBuffer rowButtons = new StringBuffer();
		int type = getType(column);
		// view fix
		if (columnValue == null) {
			columnValue = "";
		}
		// Escaped before it goes into the value attribute; the raw columnValue is still used for
		// dropdown selection below.
		String inputValue = escapeHtml(columnValue);
		// date fix
		if (type == 5 && columnValue.length() > 0) {
			UserProfile userProfile = (UserProfile) req.mLongTerm.get("userProfile");
			Date d = new Date(new Long(columnValue.toString()).longValue());

			columnValue = ModifyBug.fixDateInput(d, userProfile) + "&nbsp;";
			inputValue = columnValue;
		}

		// the name used on the variables
		String fieldName = customPrefix + "Row" + row + "Cell" + column;

		String rowNames = "<INPUT class=fullLine value=\"" + inputValue +
				"\"NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">";
		String middleCol = "<table align=left id=" + fieldName + "Icons cellpadding=0 cellspacing=0><tr><td>";
		String customWidth = "";
		// The description column gets a 60% wide textarea with an expand/collapse icon instead of
		// the one-line input.
		if (type == 3) {
			customWidth = " width=60%";
			middleCol = middleCol + "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('" + fieldName + "');\" " + "onclick=\"expColTA(event,'" + fieldName + "');\">";
			rowNames = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\"" + fieldName + "\" " + "ID=\"" + fieldName + "\">" + inputValue + "</textarea>";

		}

		middleCol += "</td></tr></table>";

		// dropdowns replace the input control
		if (type == 2 || type == 6) {
			DropdownHashtable listValues = null;
			if (type == 6) {
				listValues = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
			}
			else {
				listValues = (DropdownHashtable) LIST_FIELDS[column.intValue()];
			}

			// restrict to a group if it is the auto complete
			Vector groups = (Vector) req.mLongTerm.get("group");
			groups = ContextManager.getBugManager(req).getGroups(groups);

			Vector restrictToUsers = null;
			boolean highlight = false;
			if (mType == 6) {
				// get authorized users
				restrictToUsers = Group.getUserSetForGroups(groups, req);
				// tags first
				highlight = (ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null);
			}

			// Passing the stored value lets the dropdown preselect the row's current category.
			rowNames = "<SELECT class=formInput NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">" + listValues.getDropdown(columnValue, null, restrictToUsers, true, highlight);
			rowNames = rowNames + "</SELECT>";
		}
		rowButtons.append("<TD" + customWidth + " valign=top class=input>" + middleCol + rowNames + "</TD>");
		return rowButtons.toString();

	}

	/**
	 * Returns a label cell and a value cell for display. The text column spans three cells, values
	 * are escaped, dates are formatted, and checkbox values become checked or unchecked labels.
	 */
	public String getCustomRowReadonly(Request req, BugStruct bugStruct, Integer column, int row, String columnValue, boolean flag) {
		StringBuffer rowButtons = new StringBuffer();
		int type = getType(column);

		int colspan = 1;
		if (type == 3) {
			colspan = 3;
		}
		String columnValueBeforeBlank = columnValue;
		if (columnValue == null) {
			columnValue = "";
		}
		columnValue = escapeHtml(columnValue);

		// datefix
		if (type == 5 && columnValue.length() > 0) {
			UserProfile userProfile = (UserProfile) req.mLongTerm.get("userProfile");
			// Escaping leaves millisecond text unchanged, so it still parses as a number here.
			Date d = new Date(new Long(columnValue.toString()).longValue());
			columnValue = ModifyBug.fixDate(d, userProfile);
		}

		// checkboxes
		if (type == 8) {
			String tmpVal = "<SUB sCheckboxUnchecked>";
			if ("on".equals(columnValue)) {
				tmpVal = "<SUB sCheckboxChecked>";
			}
			columnValue = tmpVal;
		}

		String fieldName = customPrefix + "Row" + row + "Cell" + column;


		rowButtons.append("");
		rowButtons.append("<TD class=label>" + mTitles.get(column) + ":</TD><TD valign=top " + "class=" + NewBug.getFieldCSSClass(colspan, "in") + " colspan=" + colspan + ">" + "<DIV name=" + fieldName + " id=" + fieldName + " " + "class=in>" +
				columnValue + "&nbsp;</DIV></TD>");
		return rowButtons.toString();
	}

	// Construct an HTML table of all rows of this field
	public String customQuickFormat(Hashtable userFieldTypes, Request req, Object obj, UserProfile userProfile) {
		StringBuffer htmlTable = new StringBuffer();
		Vector dataSets = this.getGeneralDataRowSets(obj);
		htmlTable.append("<FORCE_HTML>");

		htmlTable.append("<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		// Table headers, if provided
		if (userFieldTypes != null && dataSets.size() > 0) {
			htmlTable.append("<tr>");
			for (int i = 1; i <= userFieldTypes.size(); i++) {
				htmlTable.append("<th>" + userFieldTypes.get(new Integer(i)) + "</th>");
			}
			htmlTable.append("</tr>");
		}
		Hashtable dataRow;
		for (int i = 1; i <= dataSets.size(); i++) {
			// grab the Hashtable mapping column number to value for this dataRow
			dataRow = (Hashtable) dataSets.elementAt(i - 1);

			htmlTable.append("<tr>");
			for (int j = 1; j <= mTitles.size(); j++) {
				String fomattedValue = (dataRow.get(j + "") == null ? "" : escapeHtml((String) dataRow.get(j + "")));
				// datefix
				if (isDate(j) && fomattedValue.length() > 0) {
					Date d = new Date(new Long(fomattedValue.toString()).longValue());
					fomattedValue = ModifyBug.fixDateInput(d, userProfile) + "&nbsp;";
				}

				htmlTable.append("<td>" + fomattedValue + "</td>");
			}
			htmlTable.append("</tr>");
		}


		htmlTable.append("</table>");



		htmlTable.append("</FORCE_HTML>");
		return htmlTable.toString();

	}

	/**
	 * Missing values give "". Date columns give a Date, or null when the text is not a number, and
	 * other columns give the raw string.
	 */
	public Object getActionValue(Hashtable dataRow, Integer column) {
		String actionValue = (String) dataRow.get(column + "");
		if (actionValue == null) {
			return "";
		}
		// check object type if you need casting
		if (isDate(column)) {
			try {
				// milliseconds -> Date
				return new Date(new Long(actionValue.toString()).longValue());
			}
			catch (Exception e) {
			}
			return null;
		}

		return actionValue;
	}

	/**
	 * A null row or a missing key gives "". Callers pass string keys such as "1", matching how row
	 * values are stored.
	 */
	public String getValOrBlank(Hashtable row, Object column) {
		if (row == null) {
			return "";
		}
		Object value = row.get(column);
		if (value == null) {
			return "";
		}
		return (String) value;
	}


	/**
	 * Writes the full table of MAX_ITEMS rows into outKeeper. hasSecurityChange selects the
	 * read-only print layout; otherwise editable cells, a clear icon per row and an Add control
	 * are written.
	 */
	public void customFormatting(Request req, BugStruct bugStruct, boolean basicMode, boolean hasSecurityChange, boolean newField, boolean convert, Object obj, int column, String columnValue, UserProfile userProfile, String columnLabel, WorkflowStruct wfConfig, StringBuffer outKeeper, StringBuffer unfilled) {

		StringBuffer bodyContent = new StringBuffer();

		bodyContent.append("<TD colspan=4><P>\n");
		bodyContent.append("<style type=\"text/css\">\ntable.subjectMatter th { text-decoration: underline; text-align: left; white-space: nowrap;}\ntable.subjectMatter td {text-align: left;}\n</style>");
		bodyContent.append("<table class=subjectMatter border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");

		bodyContent.append("<tr><th width=50></th><th>" + mTitles.get(CATEGORIES) + "</th><th width=60%>"
				+ mTitles.get(DESCRIPTION) + "</th><th>" + "</tr>");
		Vector dataRowSets = this.getGeneralDataRowSets(obj);
		Hashtable dataRow = null;
		int itemCount = 1;
		boolean printView = hasSecurityChange;
		
		boolean isExport = (req.mCurrent.get("exportBugDetailsToWord")!=null);

		// how many rows were added
		bodyContent.append("<input type=hidden name=field" + parentUserField.mId + " value=" + dataRowSets.size() + ">");
		// used for add button...
		bodyContent.append("<input type=hidden id=" + this.customPrefix + "RowCount" + " value=" + (dataRowSets.size() == 0 ? 1 : dataRowSets.size()) + ">");
		bodyContent.append("<input type=hidden id=" + this.customPrefix + "RowMax" + " value=" + this.MAX_ITEMS + ">");

		boolean empty = true;
		// All 30 rows are always written, and rows not shown are hidden so addCustomRow can reveal
		// them without a server round trip.
		for (int i = 1; i <= MAX_ITEMS; i++) {
			dataRow = null;
			// we could be a the new entry page
			if (dataRowSets != null && !dataRowSets.isEmpty()) {
				try {
					// Hashtable of values this index
					dataRow = (Hashtable) dataRowSets.elementAt(i - 1);
				}
				catch (Exception e) {
				}
			}

			if (dataRow == null) {
				dataRow = new Hashtable();
			}

			// rows with data are shown, and the first row while editing; all others are hidden
			if ((i <= 1 && !printView) || !dataRow.isEmpty()) {
				empty = false;

				String rs ="";
				if (printView) {
					// Alternates row classes: i=1 gives (2%2)+1 = menurow1 and i=2 gives (3%2)+1 =
					// menurow2.
					rs = " class=menurow"+((i+1)%2+1);
				}
				bodyContent.append("<tr"+rs+" id=" + this.customPrefix + "Row" + i + ">");
			}
			else {
				bodyContent.append("<tr id=" + this.customPrefix + "Row" + i + " style=\"display: none;\">");
			}
			if (printView) {
				bodyContent.append("<td>&nbsp;</td>");
				// In print view the category is escaped and the description is passed through
				// ModifyBug.fixDescription.
				bodyContent.append("<td valign=top><DIV name=" + this.customPrefix + "Row" + i + "Cell" + "" + CATEGORIES + ">" + escapeHtml(getValOrBlank(dataRow, CATEGORIES + "")) + "</DIV></td>\n");
				bodyContent.append("<td width=60%><DIV name=" + this.customPrefix + "Row" + i + "Cell" + "" + DESCRIPTION + ">" + ModifyBug.fixDescription(getValOrBlank(dataRow, DESCRIPTION + "")) + "</DIV></td>\n");
			}
			else {
				// The clear icon passes the column count, mTitles.size() which is 2, so the script
				// can blank each cell of row i.
				bodyContent.append("<td valign=top><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('" + this.customPrefix + "'," + (this.mTitles.size()) + "," + i + ");\"></td>\n");
				bodyContent.append(getCustomRow(req, bugStruct, SubjectMatterCustomUserField.CATEGORIES, i, (String) dataRow.get(CATEGORIES + ""), newField, false));
				bodyContent.append(getCustomRow(req, bugStruct, SubjectMatterCustomUserField.DESCRIPTION, i, (String) dataRow.get(DESCRIPTION + ""), newField, false));
			}
			bodyContent.append("</tr>");

		}

		// decide if we need to put in addition of select field names
		if (!printView) {
			String addText = "";
			if (!printView) {
				addText = addText + "<img style=\"cursor: pointer;\" id=" + this.customPrefix + "AddImage" + " src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('" + this.customPrefix + "');\"> Add";
			}
			// text at the end
			bodyContent.append("<tr><td colspan=9><HR width=100%></td></tr>");
			bodyContent.append("<tr id=" + this.customPrefix + "Totals><td>" + addText + "</td><td colspan=2>&nbsp;&nbsp;</td></tr>");
		}

		bodyContent.append("</TABLE>\n");
		bodyContent.append("</TD>\n");
		// While editing, row 1 is always visible, so output is suppressed only in print view with
		// no data rows.
		if (!empty) {
			outKeeper.append(bodyContent.toString());
		}
	}
	
	
	/**
	 * Maps each column number to its title with spaces turned into underscores. Built from the
	 * first caller's mTitles and then reused from the static cache.
	 */
	public Hashtable innerTitles() {
		if (mInnerTitles!=null) { return mInnerTitles; }
		
		mInnerTitles = new Hashtable();
		Integer intVal = null;
		for (int i=1;i<=mTitles.size();i++) {
			intVal = new Integer(i);			
			mInnerTitles.put(intVal, convertSpaces(mTitles.get(intVal)+""));
		}
		return mInnerTitles;
	}
	   
	 
	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
	      	
}
