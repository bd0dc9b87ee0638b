/*
 * A UserField that also records which object types it applies to. Static helpers render the fields
 * for an object as table rows, read submitted field values into a TestSpecObject, and merge value
 * tables keyed by field id.
 */
package selroria.fts;

import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CustomField extends UserField
{
	/**
	 * AdminCustomField checks these entries against "project", "module", "testcase" and "testrun",
	 * and getCustomRows checks them against the parent's getType().
	 */
	public Vector mAppliesTo = new Vector();

	public CustomField()
	{
		super(0);
	}

	public CustomField(int inContextId)
	{
		super(inContextId);
	}



	public static String getCustomRows(Request inRequest, TestSpecObject inParent, boolean inInsertMode, UserProfile inUser)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(inRequest);
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		Hashtable lines = ci.getHashtable("customfield");
		Hashtable userFields = TestCaseManager.getInstance(inRequest).getCustomFields();
		StringBuffer rows = new StringBuffer("");
		int columns[] = new int[]{0};
		Enumeration enumer;
		if(lines == null || userFields == null)
		{
			// With no configured list or no field table, no rows at all are produced.
			return "";
		}
		else
		{
			int col = 0;
			enumer = lines.keys();
			while(enumer.hasMoreElements())
			{
				CustomField customField = (CustomField)userFields.get((String)enumer.nextElement());
				if(customField != null)
				{
					// A null parent shows every field; otherwise only fields that apply to the
					// parent's type are shown.
					if(inParent == null || customField.mAppliesTo.contains(inParent.getType()))
					{

						boolean fullLine = customField.mFullLine;
						// The layout is two fields per row, and a full-line field takes a row of
						// its own. With fields normal, full, normal: normal fills column 0, full
						// pads the empty second cell and starts a new row without advancing col,
						// and the last normal closes that row.
						if(col%2 == 1 && fullLine)
						{
							rows.append("\n<td class=label></td><td class=input></td>");
							col++;
						}
						if(col%2 == 0)
						{
							if(col > 0)
								rows.append("\n</tr>\n<tr>");
							else
								rows.append("\n<tr>");
						}

						if(inParent == null)
						{
							rows.append(customField.getRow(false, inRequest, null, null, inInsertMode, columns, false, false, false, null, inUser, null));
						}
						else
						{
							rows.append(customField.getRow(false, inRequest, inParent.getCustomField(customField), null, inInsertMode, columns, false, false, false, null, inUser, null));
						}
						if(!fullLine)
							col++;
					}
				}
			}
			rows.append("\n</tr>");
			return rows.toString();
		}
	}

	//get fields from inRequest except for unchanged fields of inOrigAttr
	public static void getCustomFieldsFromRequest(Request inRequest, TestSpecObject inOrigAttr, TestSpecObject inNewAttr) throws Exception
	{
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		String fieldPrefix = "field";
		// A FIELD_PREFIX value in the request replaces the default "field" prefix.
		if(inRequest.mCurrent.get(ConfigInfo.FIELD_PREFIX) != null)
		{
			fieldPrefix = (String)inRequest.mCurrent.get(ConfigInfo.FIELD_PREFIX);
		}
		Enumeration enum1 = inRequest.mCurrent.keys();
		while(enum1.hasMoreElements())
		{
			String key = (String)enum1.nextElement();
			boolean throwException = false;
			try
			{
				if(key.indexOf(fieldPrefix) == 0)
				{
					// The rest of the key is the field id, e.g. "field12" gives 12; a non-numeric
					// rest throws while throwException is false, so keys such as "fieldName" are
					// silently skipped.
					String longNumberAsString = key.substring(fieldPrefix.length());
					long longNumber = Long.parseLong(longNumberAsString);
					int customFieldId = new Long(longNumber).intValue();
					UserField userField = tcm.getCustomField(new Long(longNumber).intValue());
					String fieldVal = null;

					if(userField.mType == 4)
					{
						if(inRequest.mCurrent.get(key) != null && !inRequest.mCurrent.get(key).equals(""))
						{
							// The flag is set before parsing, so a bad number or date is rethrown
							// to the caller instead of being ignored.
							throwException = true;
							fieldVal = "" + SubmitBug.getDouble(inRequest, key, userField.mName);
						}
						else
						{
							fieldVal = "";
						}
					}
					else if(userField.mType == 5)
					{
						throwException = true;
						UserProfile user = (UserProfile)inRequest.mLongTerm.get("userProfile");
						Date date = SubmitBug.getDate(inRequest, key, userField.mName, user, "");
						fieldVal = "";
						// Dates are stored as epoch milliseconds; an empty date gives "".
						if(date != null)
							fieldVal += date.getTime();
					}
					else
					{
						fieldVal = (String)inRequest.mCurrent.get(key);
					}

					//only set this custom field if its value changed
					Object origField = inOrigAttr.getCustomField(customFieldId);
					// Values are compared by toString, and only new or changed ones are written to
					// inNewAttr.
					if(origField == null || !fieldVal.equals(origField.toString()))
					{
						inNewAttr.setCustomField((CustomField)userField, fieldVal);
					}
				}
			}
			catch(Exception e)
			{
				if(throwException)
					throw e;
			}
		}
	}



	public static void updateCustomFields(Request inRequest, Hashtable inCurrent, Hashtable inAdd)
	{
		if(inAdd != null && inAdd.size() > 0)
		{
			if(inCurrent == null)
				inCurrent = new Hashtable();
			TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
			Enumeration enumer = inAdd.keys();
			while(enumer.hasMoreElements())
			{
				Object key = enumer.nextElement();
				Object newField = inAdd.get(key);

				//add only keys that resolve to a custom field id
				try
				{
					// The lookup works as a filter: a key that does not parse as an integer
					// throws, is logged, and is not copied.
					tcm.getCustomField(Integer.parseInt("" + key));
					inCurrent.put(key, newField);
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}

			}
		}
	}
}
