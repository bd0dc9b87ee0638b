/*
 * Evaluates the field's OGNL formula against a bug and treats the result as text. evaluateFormula
 * never returns null: a failure or a null result becomes "", so callers can call toString safely.
 * Filtering is a case-insensitive substring match against the text stored under "Amount" in the
 * field's filter table. customForFilter writes a text input named "mCustomUF<id>_Amount" prefilled
 * from filterOps. The form value and the detail cell are HTML-escaped with escapeHtml; the list
 * column value is not.
 */
package com.other;

import java.util.Hashtable;

import ognl.Ognl;

public class FormulaStringCustomUserField extends CustomUserField {

	public FormulaStringCustomUserField(UserField userField) {
		super(userField, "Formula");
		this.userField = userField;
	}
	
	UserField userField;
	public static Integer titleKey = new Integer(1);
	public static Integer filterNameKey = new Integer(1);
	
	public void setupTitles() {
		mTitles.put(titleKey, "Amount");
		mFilterName.put(filterNameKey, "Amount");
	}
	
	public String customQuickFormat(Request request, Object filterOps, UserProfile up) {
		return customQuickFormat(mTitles, request, filterOps, up);
	}
	
	public Object evaluateFormula(BugStruct bug) {
		Object ret = null;
		try {
			ret = Ognl.getValue(userField.mCustomClassFormula,bug);
		} catch (Exception e) {
			ExceptionHandler.addMessage("Problem with custom formula (C:" + userField.mContextId + " F:" + userField.mId + " [" + userField.mCustomClassFormula + "]");
			ExceptionHandler.addMessage(e.toString());
			// Returning "" keeps the toString calls in callers free of null results.
			return "";
		}
		if (ret == null) ret = "";
		return ret;
	}
	public int customCompare(BugStruct bug1, BugStruct bug2, double woff) {
		int ret = 0;
		try {
			String v1 = evaluateFormula(bug1).toString();
			String v2 = evaluateFormula(bug2).toString();
			// Sorting uses the formula's text, not any numeric value.
			ret = BugComparer.compareStrings(v1, v2);
		} catch (NumberFormatException e) {}
		return ret;
	}
	
	public boolean customBugPass(Request request, Object filterOps, FilterStruct fs, BugStruct bs) {
		Hashtable customUserFieldFilter = (Hashtable)fs.mUserFields.get(userField.mId + "_CustomUF");
		String v1 = (String)customUserFieldFilter.get(mFilterName.get(filterNameKey));
		// With no filter text stored, every bug passes.
		if (v1 == null) return true;
		
		try {	
			String s = evaluateFormula(bs).toString();
			// Both sides are lower-cased, so filter "abc" matches "xABCy".
			if (s.toLowerCase().indexOf(v1.toLowerCase()) < 0) return false;
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		// Reached only after an exception, which excludes the bug.
		return false;
	}
	
	public String customColumnHeading(UserProfile up, int cellType) {
		return UserField.getNameTranslation(up, userField);
	}
	
	
	public String customColumnValue(Request request, Object filterOps, int cellType, BugStruct bug) {
		String ret = "";
		try {	
			ret = evaluateFormula(bug).toString();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return ret;
	}
	
	public void customForFilter(Request request, boolean qf, boolean topLine, Object filterOps, int filterOpsNum, String blankSelection, UserProfile up, String cols, WorkflowStruct ws, StringBuffer out, StringBuffer ignore) {
		out.append("<tr id=\"customRow" + userField.mId + ".1" + "\">");
		out.append("<td class=label><!-- options --></td>");
		out.append("<td class=label>" + userField.mName + ":</td>");
		Object o = filterOps;
		// filterOps is read as a Hashtable keyed by filter name; when it is null, o stays null and
		// the input starts empty.
		if (filterOps != null) o = ((Hashtable)filterOps).get(mFilterName.get(filterNameKey));
		out.append("<td><input name=\"" + "mCustomUF" + userField.mId + "_" + (String)mFilterName.get(filterNameKey) + "\" value=\"" + (o == null ? "" : escapeHtml(o.toString())) + "\"></td>");
		out.append("</tr>");
	}
	
	public void customFormatting(Request request, BugStruct bug, boolean valueOnly, boolean forPrint, boolean calendarOutput, boolean list, Object resetJS, int workflowId, String prefix, UserProfile up, String cols, WorkflowStruct filterWorkflow, StringBuffer out, StringBuffer error) {
		String v1 = "&nbsp;";
		if (bug != null) {
			try {	
				v1 = escapeHtml(evaluateFormula(bug).toString());
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		out.append("<td class=label>" + UserField.getNameTranslation(request, userField) + "</td><td colspan=1 class=in><DIV class=in>" + v1 + "</DIV></td>");
	}
	
	/**
	 * Replaces the five characters & < > " ' with entities, e.g. a<b becomes a&lt;b, and leaves
	 * every other character unchanged.
	 */
	private static String escapeHtml(String s) {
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
}
