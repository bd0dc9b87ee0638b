package com.other;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FilterStruct implements Cloneable
{
	public int mContextId = -1;
	public boolean mReadonly = false;
	
	public Hashtable mUserFields = null;	// key is String field id, value is
											// Vector in names and value
											// (ending in _Op and _2Op are ints for operator)
	
	public static Request reqGettingFilter = null;

	/**
	 * A bug passes if any one filter accepts it; a null or empty list lets every bug through. When
	 * checkReadOnly is set, a read-only filter never counts as a pass, even if it matches.
	 */
	public static boolean bugPassesFilters(Vector filters, BugStruct bug, Request requestor, 
																	boolean checkReadOnly)	{
		if (filters != null && ! filters.isEmpty())	{
			for (Enumeration ef = filters.elements(); ef.hasMoreElements(); ) {
				FilterStruct filter = (FilterStruct)ef.nextElement();
				// The requestor is stored in the shared static before each filter is evaluated, so
				// a null requestor leaves the previous one in place.
				if (requestor != null) FilterStruct.reqGettingFilter = requestor;
				if (filter.bugPass(bug, requestor) && !(filter.mReadonly && checkReadOnly)) {
					return true;
				}
			}
			
			return false;
		} else {
			return true;
		}
	}

	
	public static String opstring(int optype)
	{
		if (optype == 1) {
			return "<";
		} else if (optype == 2) {
			return "<=";
		} else if (optype == 3) {
			return "=";
		} else if (optype == 4) {
			return ">=";
		} else if (optype == 5) {
			return ">";
		} else if (optype == 6) {
			return "!=";
		} else {
			// Unknown operator codes are shown as equality.
			return "=";
		}
	}
	
	
	public static String andOrString(int optype)
	{
		if (optype == 1) {
			return "AND";
		} else if (optype == 2) {
			return "OR";
		} else {
			return "";
		}
	}

	/**
	 * The copy is shallow: both vectors hold the same elements.
	 */
	public static Vector getVectorCopy(Vector v)
	{
		Vector newvect = new Vector();
		for (int i = 0; i < v.size(); i++)
			newvect.addElement(v.elementAt(i));
		return newvect;
	}

	public String toString(UserProfile up){
		return this.toString(up,false);
	}
	public String toString(UserProfile up,boolean ignoreReadonly){
		return this.toString(up,false,true);
	}

	public String getFieldNamesList(Vector fieldIDs)
	{
		BugManager bm = ContextManager.getBugManager(mContextId);
		Vector useFields = getVectorCopy(fieldIDs);
		StringBuffer names = new StringBuffer("[");
		Enumeration efields = useFields.elements();
		while (efields.hasMoreElements())	{
			String fid = (String)efields.nextElement();
			try {
				if (names.length() > 1) names.append(", ");
				Integer fIdInt = new Integer(fid);
				// Ids below 100 are title-table keys; higher ids name user field id minus 100, so
				// "105" is field 5. A non-numeric id is appended unchanged.
				if (fIdInt.intValue() < 100)	{
					names.append(MainMenu.mTitleTable.get(fIdInt));
				} else {
					UserField field = bm.getField(fIdInt.intValue()-100);
					if (field != null) names.append(field.mName);
				}
			} catch (Exception e)	{	// fID is not an Integer(a stringbuffer name) or general error
				names.append(fid);
			}	
		}	// end iterating field titles
		names.append("]");
		return names.toString();
	}

	
	/*
	  Appends a description of the user field's filter values to tmpNames
	*/
	public boolean toStringUserField(UserProfile up, Object thisID, StringBuffer tmpNames, boolean numFieldsIncluded)
	{
		return toStringUserField(up, thisID, tmpNames, numFieldsIncluded, null);
	}
	
	public boolean toStringUserField(UserProfile up, Object thisID, StringBuffer tmpNames, boolean numFieldsIncluded, String delimiter)
	{
		Object originalID = thisID;
		Integer filterNumber = null;
		// An id such as "7.0" becomes the Integer 7. It then has no dot, so the custom-field
		// branch below does not see it.
		if (thisID.toString().endsWith(".0"))
		{
			// This is integer value
			String temp = thisID.toString().substring(0,thisID.toString().length()-2);
			thisID = new Integer( temp ); 
		}
		// An id such as "12.3" names custom user field 12 with filter number 3, and is looked up
		// as "12_CustomUF".
		if (thisID.toString().indexOf(".")>0)
		{	
			// this is a double number
			double tmpDouble = (new Double(thisID.toString())).doubleValue();
			int tmpNo = (int)tmpDouble;
			thisID = (new Integer(tmpNo)).toString() + "_CustomUF";
			String datestr = originalID.toString().substring(originalID.toString().indexOf(".")+1);
			filterNumber = new Integer(datestr);
			
		}
		Vector vlist = null;
		Object uFields = null;
		if (mUserFields != null)
			uFields = mUserFields.get(thisID);
		try {
			vlist = (Vector) uFields;
		} catch (Exception e)
		{
			vlist = null;
		}
				
		// support for CustomUserFields
		if (thisID.toString().indexOf("_CustomUF")>0)
		{
			String subThisID =  thisID.toString().substring(0,thisID.toString().indexOf("_CustomUF"));
			BugManager bm = BugManager.getInstance(up.mContextId);
			UserField fieldStruct = bm.getField((double) Double.parseDouble(subThisID));
			// Without a filter number, every filter defined on the custom field is described in
			// turn.
			if (filterNumber == null)
			{
				Enumeration e = fieldStruct.getCustomUserField().mFilterName.keys();
				while (e.hasMoreElements())
				{
					Integer tmpInt = (Integer)e.nextElement();
					numFieldsIncluded = fieldStruct.getCustomUserField().toStringUserField(tmpNames, up, uFields, tmpInt, numFieldsIncluded);
				}
			} else {
				numFieldsIncluded = fieldStruct.getCustomUserField().toStringUserField(tmpNames, up, uFields, filterNumber, numFieldsIncluded);
			}
		}

		// strip a "Group" suffix from the field id
		String altThisID = thisID.toString();
		// An id such as "5Group" is read as field 5, and its operator keys become "5_Op", "5_2Op"
		// and so on.
		if (thisID.toString().indexOf("Group")>0)			
			altThisID = thisID.toString().substring(0,thisID.toString().indexOf("Group"));
		
		if (vlist != null && ! vlist.isEmpty()) {
			BugManager bm = ContextManager.getBugManager(mContextId);
			UserField field = bm.getField((new Integer(altThisID)).intValue());
			
			if (field==null) return numFieldsIncluded;
			
			if (numFieldsIncluded) tmpNames.append(", ");
			numFieldsIncluded = true;
			Vector uFieldValues = FilterStruct.getVectorCopy((Vector)uFields);

			// The presence of an "_Op" entry marks a number or date field, whose values are
			// compared with operators instead of listed.
			if (mUserFields.get(altThisID+"_Op") != null) {
			// handle number, date fields
				int op1 = -1;
				int op2 = -1;
				int andor = -1;
				String szNumValue1 = "";
				String szNumValue2 = "";
				// The entries are read in order, so a missing second operator, AND/OR or value
				// leaves the later defaults in place. Only a missing first value ends the
				// description.
				try{
					op1 = ((Integer) mUserFields.get(altThisID+"_Op")).intValue();
					szNumValue1 = (String) uFieldValues.elementAt(0);
					op2 = ((Integer) mUserFields.get(altThisID+"_2Op")).intValue();
					andor = ((Integer) mUserFields.get(altThisID+"_AndOr")).intValue();
					szNumValue2 = (String) uFieldValues.elementAt(1);
				} catch (Exception e) {  // numeric fields may not have all these 4 entries
					if (szNumValue1.length()==0) return numFieldsIncluded; // allows first entry to be empty, but formats others
				}
				
				if (mUserFields.get(altThisID+"_RelativeDate") != null) {
					// format dates differently
					if (up==null) up = new UserProfile(bm.mContextId);
					RelativeDate d1 = null;
					RelativeDate d2 = null;
					try {
						// Each bound is parsed as a long first and, failing that, as text.
						try {
							d1 = new RelativeDate(Long.parseLong(szNumValue1));
						} catch (Exception e) {
							d1 = new RelativeDate(szNumValue1);
						}
						try {
							d2 = new RelativeDate(Long.parseLong(szNumValue2));
						} catch (Exception e) {
							d2 = new RelativeDate(szNumValue2);
						}
					} catch (Exception e) {  // date fields may not have all these 4 entries
						if (d1==null) return numFieldsIncluded; // allows first entry to be empty, but formats others
					}
					DateFormat df;
					// A time is shown only when the first date carries a same-day offset.
					if (d1.sameDayOffset() != 0) {
						df = ModifyBug.getShortDateTimeFormat(up);
					} else {
						df = ModifyBug.getShortDateFormat(up);
					}
					tmpNames.append(field.mName+" "+opstring(op1)+" "+df.format(d1.getDate()));
					if (d2!=null) 
						tmpNames.append(" "+andOrString(andor)+" "+opstring(op2)+" "+
									df.format(d2.getDate()));
				} else {
					if (field.mCurrency) {
						// Only the first bound is formatted as currency.
						szNumValue1 = UserField.formatCurrencyValue("#,###;(#,###)",szNumValue1);
					}
					tmpNames.append(field.mName+" "+opstring(op1)+" "+szNumValue1);
					if (szNumValue2.length()>0) 
						tmpNames.append(" "+andOrString(andor)+" "+opstring(op2)+" "+
									szNumValue2);
				}
			} else {
				if (uFieldValues.size()==1) {
					String value = uFieldValues.elementAt(0).toString();
					// Type 8 is treated as a checkbox, checked only for the value "on".
					if(field.mType == 8) // checkbox
					{
						String htmlFormattedStr;
						if(value.equals("on"))
							htmlFormattedStr = "<SUB sCheckboxChecked>";
						else
							htmlFormattedStr = "<SUB sCheckboxUnchecked>";
						value = HttpHandler.subst(htmlFormattedStr, null, null);
					}
					tmpNames.append(field.mName+" = "+value);
				}else {
					if(delimiter != null && delimiter.length() > 0)
					{
						tmpNames.append(field.mName+" = [");
						// Every value is followed by the delimiter, including the last, e.g.
						// "[a;b;]".
						for(int tag = 0; tag < uFieldValues.size(); tag++)
						{
							tmpNames.append((String) uFieldValues.get(tag));
							tmpNames.append(delimiter);
						}
						
						tmpNames.append("]");
					}else
						tmpNames.append(field.mName+" = "+uFieldValues);
				}
			}
		} 
		
		return numFieldsIncluded;
	}
	
	public String getElapsedTimeString(int elapsedTimeCode) {		
		if (elapsedTimeCode == 1) {
			return " Day(s)";
		} else if (elapsedTimeCode == 2) {
			return " Hour(s)";
		} else if (elapsedTimeCode == 3) {
			return " Minute(s)";
		} else {
			// Any code other than 1 to 3, including zero or a negative code, is shown in seconds.
			return " Second(s)";
		}
	}
}
