/*
 * Evaluates the field's OGNL formula against a bug and treats the result as a Date for sorting,
 * filtering, list columns and detail rows. Every path goes through evaluateFormula, which logs a
 * failure and returns null. Filter choices live in a Hashtable stored in fs.mUserFields under the
 * field id plus "_CustomUF", keyed by the filter name "RelativeDate" and suffixes _Op, _2, _2Op
 * and _AndOr. customSetupFilterValues and customSetUserFieldOps copy those choices or defaults
 * into request.mCurrent for the form that customForFilter writes. Filter-name lookups rely on
 * setupTitles having filled mFilterName.
 */
package com.other;

import java.util.Date;
import java.util.Hashtable;

import ognl.Ognl;

public class FormulaDateCustomUserField extends CustomUserField {

	public FormulaDateCustomUserField(UserField userField) {
		super(userField, "FormulaDate");
		this.userField = userField;
	}
	
	UserField userField;
	public static Integer relativeDateKey = new Integer(1);
	public static Integer filterNameKey = new Integer(1);
	
	public void setupTitles() {
		mTitles.put(relativeDateKey, "RelativeDate");
		mFilterName.put(filterNameKey, "RelativeDate");
	}
	
	public String customQuickFormat(Request request, Object filterOps, UserProfile up) {
		return customQuickFormat(mTitles, request, filterOps, up);
	}
	
	public Object evaluateFormula(BugStruct bug) {
		Object ret = null;
		try {
			// The bug is the OGNL root object, so names in the formula resolve against BugStruct.
			ret = Ognl.getValue(userField.mCustomClassFormula,bug);
		} catch (Exception e) {
			// After logging, ret stays null, so callers show an empty cell or "&nbsp;" and pass
			// null to date comparison and filtering.
			ExceptionHandler.addMessage("Problem with custom formula (C:" + userField.mContextId + " F:" + userField.mId + " [" + userField.mCustomClassFormula + "]");
			ExceptionHandler.addMessage(e.toString());
		}
		return ret;
	}
	public int customCompare(BugStruct bug1, BugStruct bug2, double woff) {
		int ret = 0;
		try {
			Date v1 = (Date)evaluateFormula(bug1);
			Date v2 = (Date)evaluateFormula(bug2);
			// Ordering, including any null result, is left to BugComparer.compareDates.
			ret = BugComparer.compareDates(v1, v2);
		} catch (NumberFormatException e) {
			// Do nothing
		}
		return ret;
	}
	
	public boolean customBugPass(Request request, Object filterOps, FilterStruct fs, BugStruct bs) {
		// For field id 7 the table is stored under "7_CustomUF".
		Hashtable customUserFieldFilter = (Hashtable)fs.mUserFields.get(userField.mId + "_CustomUF");
		Date v1 = (Date)evaluateFormula(bs);
		
		// A bug passes only when checkComplexDate accepts its date against the stored
		// "RelativeDate" filter entries.
		if (!checkComplexDate(request, customUserFieldFilter, (String)mFilterName.get(filterNameKey), v1)) {
			return false;
		}
		return true;
	}
	
	public String customColumnHeading(UserProfile up, int cellType) {
		return UserField.getNameTranslation(up, userField);
	}
	
	public String customColumnValue(Request request, Object filterOps, int cellType, BugStruct bug) {
		String ret = "";
		Date v1 = (Date)evaluateFormula(bug);
		// The format comes from the profile in request.mLongTerm, so a null request yields an
		// empty string.
		if (request != null && v1 != null) ret = ModifyBug.getShortDateTimeFormat((UserProfile)request.mLongTerm.get("userProfile")).format(v1);
		return ret;
	}
	
	public void customForFilter(Request request, boolean qf, boolean topLine, Object filterOps, int filterOpsNum, String blankSelection, UserProfile up, String cols, WorkflowStruct ws, StringBuffer out, StringBuffer ignore) {
		// For field id 7 this gives "mCustomUF7_RelativeDate", the same name
		// customSetupFilterValues uses as its request.mCurrent key.
		String prefix = "mCustomUF" + userField.mId + "_" + (String)mFilterName.get(filterNameKey);
		String hidden = "<input type=hidden name=\"" + prefix + "_RelativeDate\" value=\"true\">";
		// The <SUB ...> tags are written literally; the popup fills the second date input,
		// entry_form.<prefix>_2.
		String longCalendar = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + prefix + "_2','<SUB calendarDateFormat>');\">";
		// This copy points the popup at the first date input by dropping the "_2" suffix from the
		// target.
		String calendar = Util.replaceString(longCalendar, prefix + "_2", prefix);
		String and = " onblur=\"javascript:checkDate(event,this);\"";
		String end = " onblur=\"javascript:checkDate(event,this);\"";
		out.append("<tr id=\"customRow" + userField.mId + ".1" + "\">");
		out.append("<td class=label><!-- options --></td>");
		// The icon cell id is built from the inherited mId rather than userField.mId.
		String quick = "<table align=right cellpadding=0 cellspacing=0><tr><td id=field" + mId + "Icons>" + calendar + "</td></tr></table>";
		out.append("<td class=label>" + quick + userField.mName + ":</td>");
		out.append(UserField.getFilterOps(prefix, and, end, longCalendar, hidden));
		out.append("</tr>");
	}
	
	public void customSetupFilterValues(Request request, FilterStruct fs, UserProfile up) {
		Hashtable customUserFieldFilter = (Hashtable)fs.mUserFields.get(userField.mId + "_CustomUF");
		String prefix = "mCustomUF" + userField.mId;
		String name = (String)mFilterName.get(filterNameKey);
		if (customUserFieldFilter.get(name) != null) {
			Object req = null;
			Object resp = null;
			try {
				RelativeDate rd1 = null;
				RelativeDate rd2 = null;
				try {
					// A stored value may be a number or relative-date text: a numeric parse is
					// tried first, and any failure falls back to the String constructor.
					rd1 = new RelativeDate(Long.parseLong(customUserFieldFilter.get(name).toString()));
				} catch (Exception e) {
					rd1 = new RelativeDate(customUserFieldFilter.get(name).toString());
				}
				request.mCurrent.put(prefix + "_" + name, rd1.fixDateInput(up));
				// Marks the saved operator option, e.g. key "mCustomUF7_RelativeDate_Op3" set to
				// "selected".
				request.mCurrent.put(prefix + "_" + name + "_Op" + customUserFieldFilter.get(name + "_Op"), "selected");
				String d2 = (String)customUserFieldFilter.get(name + "_2");
				// The second date, with its And/Or and second operator, is restored only when a
				// non-empty "_2" value was saved.
				if (d2 != null && d2.length() > 0) {
					try {
						rd2 = new RelativeDate(Long.parseLong(customUserFieldFilter.get(name + "_2").toString()));
					} catch (Exception e) {
						rd2 = new RelativeDate(customUserFieldFilter.get(name + "_2").toString());
					}
					request.mCurrent.put(prefix + "_" + name + "_2", rd2.fixDateInput(up));
					request.mCurrent.put(prefix + "_" + name + "_AndOr" + customUserFieldFilter.get(name + "_AndOr"), "selected");
					request.mCurrent.put(prefix + "_" + name + "_2Op" + customUserFieldFilter.get(name + "_2Op"), "selected");
				}
			} catch (Exception e) {
				// A failure here is reported, and the entries already put into request.mCurrent
				// remain.
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	public void customSetUserFieldOps(Request request, FilterStruct fs) {
		String prefix = "mCustomUF" + userField.mId;
		String name = (String)mFilterName.get(filterNameKey);
		// Default selections: option 3 for both operators and option 1 for And/Or.
		request.mCurrent.put(prefix + "_" + name + "_Op" + 3, "selected");
		request.mCurrent.put(prefix + "_" + name + "_2Op" + 3, "selected");
		request.mCurrent.put(prefix + "_" + name + "_AndOr" + 1, "selected");
	}
	
	public void customFormatting(Request request, BugStruct bug, boolean valueOnly, boolean forPrint, boolean calendarOutput, boolean list, Object resetJS, int workflowId, String prefix, UserProfile up, String cols, WorkflowStruct filterWorkflow, StringBuffer out, StringBuffer error) {
		Object value = null;
		String v1 = "&nbsp;";
		if (bug != null) {
			Date ret = (Date)evaluateFormula(bug);
			// Unlike customColumnValue, this uses the profile passed in, so it does not need a
			// request.
			if (ret != null) v1 = ModifyBug.getShortDateTimeFormat(up).format(ret);
		}
		out.append("<td class=label>" + UserField.getNameTranslation(request, userField) + "</td><td colspan=1 class=in><DIV class=in>" + v1 + "</DIV></td>");
	}

}
