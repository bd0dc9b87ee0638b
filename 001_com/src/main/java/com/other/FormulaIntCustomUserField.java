/*
 * Displays the number from the inherited evaluateFormula as plain decimal text, optionally
 * currency formatted. Evaluation, comparison and filtering are inherited from
 * FormulaCustomUserField.
 */
package com.other;

import java.math.BigDecimal;

public class FormulaIntCustomUserField extends FormulaCustomUserField {

	public FormulaIntCustomUserField(UserField userField) {
		super(userField);
	}

	public String customColumnValue(Request request, Object filterOps, int cellType, BugStruct bug) {
		String ret = "";
		// The result's text is parsed as a BigDecimal, and toPlainString avoids exponent notation,
		// e.g. 1E+3 becomes "1000".
		BigDecimal d1 = new BigDecimal(evaluateFormula(bug).toString());
		if (d1 != null) {
			ret = d1.toPlainString();
			if (userField.mCurrency) ret = UserField.formatCurrencyValue(request, ret);
			// The check runs after currency formatting, so "12.0" becomes "12".
			if (ret.endsWith(".0")) ret = ret.substring(0, ret.length() - 2);
		}
		return ret;
	}
	
	public void customFormatting(Request request, BugStruct bug, boolean valueOnly, boolean forPrint, boolean calendarOutput, boolean list, Object resetJS, int workflowId, String prefix, UserProfile up, String cols, WorkflowStruct filterWorkflow, StringBuffer out, StringBuffer error) {
		Object value = null;
		String v1 = "";
		if (bug != null) {
			v1 = new BigDecimal(evaluateFormula(bug).toString()).toPlainString();
			if (userField.mCurrency) v1 = UserField.formatCurrencyValue(request, v1);
			// Only the field named "# QA Fail" has a trailing ".0" removed here.
			if (userField.mName.equals("# QA Fail") && v1.endsWith(".0")) v1 = v1.substring(0, v1.length() - 2);
		}
		out.append("<td class=label>" + UserField.getNameTranslation(request, userField) + "</td><td colspan=1 class=in><DIV class=in>" + v1 + "</DIV></td>");
	}
}
