/*
 * A custom user field whose value is computed by evaluating the field's OGNL formula against a
 * bug. evaluateFormula supplies every value: sorting compares its results, filtering tests them
 * against an amount range stored under <id>_CustomUF in the filter, and the list column and bug
 * view show them as plain decimals. Those decimals are formatted as currency when the field is
 * marked for it. The filter form fields are named mCustomUF<id>_Amount, with _Op, _2, _2Op and
 * _AndOr suffixes.
 */
package com.other;

import java.math.BigDecimal;
import java.util.Hashtable;

import ognl.Ognl;

public class FormulaCustomUserField extends CustomUserField {
	
	public static Integer titleKey = new Integer(1);
	public static Integer filterNameKey = new Integer(1);

	public void setupTitles(){
		mTitles.put(titleKey,"Amount");
		mFilterName.put(filterNameKey,"Amount");
	}

	UserField userField;
	public FormulaCustomUserField(UserField uf) {
		super(uf,"Formula");
		userField=uf;
	}

	public String customQuickFormat(Request req, Object Bug, UserProfile u) {
		return customQuickFormat(mTitles, req, Bug, u);
	}

	public Object evaluateFormula(BugStruct bs) {
		Object result=null;
		try {
			result = Ognl.getValue(userField.mCustomClassFormula, bs);
		} catch (Exception ex) {
			ExceptionHandler.addMessage("Problem with custom formula (C:" + userField.mContextId + " F:" + userField.mId + " ["+ userField.mCustomClassFormula +"]");
			ExceptionHandler.addMessage(ex.toString());
			return null;
		}
		// Long and Integer results become Double so that customCompare can cast both sides to
		// Double; for example, 5 becomes 5.0.
		if (result instanceof Long || result instanceof Integer) {//compare is work only with doubles
			result = (new Double(result.toString()));
		}

		// A string result is logged and replaced by -1.0, so text formulas sort and filter as -1.
		if (result instanceof String) {
			ExceptionHandler.addMessage("FormulaCustomUserField convertion value to -1 : " + result);
			result = new Double(-1d);
		}
		return result;
	}
	public int customCompare(BugStruct a, BugStruct b, double sgn) {
		int result=0;
		try {
			// If either formula yields null or a non-Double such as a BigDecimal, the exception is
			// swallowed and the two bugs compare as equal (0).
			result = ((Double)evaluateFormula(a)).compareTo((Double)evaluateFormula(b));
		} catch (NumberFormatException ex) {
		} catch (NullPointerException ex) {
		} catch (ClassCastException ex) {
		}
		return result;
	}

	public boolean customBugPass(Request req, Object ctx, FilterStruct fs, BugStruct bs) {
		Hashtable ff = (Hashtable) fs.mUserFields.get(userField.mId + "_CustomUF");

		Object value=evaluateFormula(bs);
		// Bugs whose formula gives no number always pass; only numeric results are checked against
		// the range.
		Double result=value instanceof Number ? new Double(((Number)value).doubleValue()) : null;
		if (result!=null) {
			if (!checkComplexNum(ff,(String)mFilterName.get(filterNameKey), result))
				return false;
		}
		return true;
	}



	public String customColumnHeading(UserProfile userProfile, int x) {
		return UserField.getNameTranslation(userProfile, userField);
	}

	public String customColumnValue(Request r, Object ctx, int x, BugStruct bs) {
		String rs="0";
		try{
			Object result=evaluateFormula(bs);
			if(result!=null) {
				// BigDecimal turns a Double such as 1.0E7 into the plain text 10000000 rather than
				// scientific notation.
				BigDecimal lp = new BigDecimal(result.toString());
				if (lp!=null){
					rs =  lp.toPlainString();
					if (userField.mCurrency)
						rs = UserField.formatCurrencyValue(r, rs );
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return rs;
	}

	public void customForFilter(Request req, boolean fColumn, boolean fModify, Object ctx, int wCount, String Field, UserProfile u,
			String Class, WorkflowStruct ws, StringBuffer Buffer, StringBuffer Static) {
		Buffer.append("<tr id=\"customRow"+ userField.mId +".1\">");
		Buffer.append("<td class=label><!-- options --></td>");
		Buffer.append("<td class=label>" + userField.mName + ":</td>");
		Buffer.append(UserField.getFilterOps("mCustomUF" + userField.mId + "_" + (String)mFilterName.get(filterNameKey)));
		Buffer.append("</tr>");
	}

	public void customSetupFilterValues(Request req, FilterStruct filter, UserProfile u) {

		Hashtable ff = (Hashtable) filter.mUserFields.get(userField.mId + "_CustomUF");

		String name = "mCustomUF" + userField.mId;
		String fName = (String)mFilterName.get(filterNameKey);

		// Fills the form from a saved filter: the value goes back, and a selected marker is set on
		// the key ending in the stored operator. The second value, its operator and the and/or
		// choice are restored only when a second value was saved.
		if(ff.get(fName)!=null) {
			req.mCurrent.put(name + "_" + fName, ff.get(fName));
			req.mCurrent.put(name + "_" + fName + "_Op" + ff.get(fName+"_Op"), "selected");
			String val = (String)ff.get( fName + "_2");
			if( val != null && val.length() > 0) {
				req.mCurrent.put(name + "_" + fName+"_AndOr" + ff.get(fName+"_AndOr"), "selected");
				req.mCurrent.put(name + "_" + fName+"_2", ff.get(fName+"_2"));
				req.mCurrent.put(name + "_" + fName+"_2Op" + ff.get(fName+"_2Op"), "selected");
			}
		}
	}

	public void customSetUserFieldOps(Request req, FilterStruct fs) {

		String name = "mCustomUF" + userField.mId;
		String fName = (String)mFilterName.get(filterNameKey);
		// Default selections are operator 3 for both values and and/or option 1.
		req.mCurrent.put(name + "_" + fName + "_Op" + 3, "selected");
		req.mCurrent.put(name + "_" + fName +"_2Op" + 3, "selected");
		req.mCurrent.put(name + "_" + fName + "_AndOr" + 1, "selected");
	}


	public void customFormatting(Request req, BugStruct b, boolean newBugCreation, boolean fModify, boolean fPrint,
			boolean fWorkflow, Object ctx, int wCount, String Field, UserProfile u, String Class, WorkflowStruct ws, StringBuffer Buffer, StringBuffer Static) {

		Object result = null;
		// This placeholder is shown when there is no bug or the formula yields nothing.
		String rs="&nbsp;";
		if(b!=null) {
			try {
				result = evaluateFormula(b);
				if (result != null){
					BigDecimal lp=new BigDecimal(result.toString());
					if (lp!= null){
						rs= lp.toPlainString();
						if (userField.mCurrency)  {
							rs = UserField.formatCurrencyValue(req, rs );
						}
   					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		Buffer.append("<td class=label>" + UserField.getNameTranslation(req, userField) + "</td><td colspan=1 class=in><DIV class=in>" + rs + "</DIV></td>");
	}

}
