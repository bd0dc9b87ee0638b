/*
 * Handles a quick-search request and holds the static matching helpers that test one bug against a
 * list of search terms. process edits the filter of the current set definition, saves that
 * definition in long-term state and passes control to the main menu page. prepareSearchFields must
 * run first for a filter, because it fills the chosen-field, visible-field and history-key lists
 * that matchesSearch, matchesAnyField and matchesHistory read from it. matchesSearch chooses
 * between the chosen fields and all visible fields. matchesField turns one current field into
 * text, matchesHistory scans each history entry, and every text comparison goes through
 * matchesText.
 */
package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QuickSearch implements Action
{
	public void process(Request request)
	{
		try
		{
			BugManager bugManager = null;
			String searchText = (String) request.mCurrent.get("searchString");
			// An empty search string counts as no search. The escaped text, or an empty string
			// when there is none, goes back as lastSearch so the page can show it again.
			if ("".equals(searchText) == true)
			{
				searchText = null;
			}

			request.mCurrent.put("lastSearch", escapeHtml(searchText));

			SetDefinition sd = MainMenu.getSetDefinition(request);

			if (sd.mFilterStruct == null)
			{
				sd.mFilterStruct = new FilterStruct(ContextManager.getContextId(request));
			}
			else
			{
				try
				{
					// Later edits go to the clone returned here. If cloning fails, the exception
					// is reported and the existing filter object is edited instead.
					sd.mFilterStruct = (FilterStruct) sd.mFilterStruct.clone();
				}
				catch (CloneNotSupportedException e)
				{
					ExceptionHandler.handleException(e);
				}
			}

			if (request.mCurrent.get("mSearchField") != null)
			{
				sd.mFilterStruct.mSearchField = FilterStruct.getCriteriaVector(request, "mSearchField");
			}

			sd.mFilterStruct.mSearchString = searchText;
			sd.mFilterStruct.mClear = false;

			// A filter whose toString(null) is blank has nothing left to filter on, so it is
			// flagged as clear.
			if (sd.mFilterStruct.toString(null).trim().length() == 0)
			{
				sd.mFilterStruct.mClear = true;
			}

			sd.mFilterStruct.mFilterName = "";

			request.mLongTerm.put("SetDefinition", sd);

			long timeStamp = System.currentTimeMillis();
			// Control passes to the MainMenu page within the same request, after the edited set
			// definition is saved in long-term state.
			request.mCurrent.put("page", "com.other.MainMenu");
			HttpHandler.getInstance().processChain(request);
			long delta = System.currentTimeMillis() - timeStamp;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

	}

	/**
	 * Splits on spaces and appends each term to one of the two vectors. Quoted text becomes one
	 * term, spaces included, and a '-' at the start of a term sends it to negativeTerms. Example:
	 * the input a -b "c d" gives positive terms a and c d, and negative term b.
	 */
	public static void splitSearchTerms(String searchString, Vector positiveTerms, Vector negativeTerms)
	{
		char c = '0';
		StringBuffer sbBuffer = new StringBuffer("");
		boolean inNotOp = false; //not

		for (int i = 0; i < searchString.length(); i++)
		{
			c = searchString.charAt(i);
			if (c == '\"')
			{
				if (sbBuffer.toString().length() > 0)
				{
					if (inNotOp)
					{
						negativeTerms.addElement(sbBuffer.toString());
					}
					else
					{
						positiveTerms.addElement(sbBuffer.toString());
					}

					sbBuffer = new StringBuffer("");
					inNotOp = false;
				}

				// Skips the opening quote and collects up to the closing quote. Without a closing
				// quote, collection stops at the end of the string. A quote as the last character
				// makes charAt throw, which ends all parsing.
				i++;
				try
				{
					c = searchString.charAt(i);
					while (c != '"')
					{
						if (i < searchString.length())
						{
							sbBuffer.append(c);
							i++;
							if (i < searchString.length())
							{
								c = searchString.charAt(i);
							}
						}
						else
						{
							break;
						}
					}
				}
				catch (Exception e)
				{
					break;
				}
				if (sbBuffer.toString().length() > 0)
				{
					if (inNotOp)
					{
						negativeTerms.addElement(sbBuffer.toString());
					}
					else
					{
						positiveTerms.addElement(sbBuffer.toString());
					}
				}

				sbBuffer = new StringBuffer("");
				inNotOp = false;
			}
			else if (c == '-' && sbBuffer.toString().length() == 0) // a leading '-' marks a negative term
			{
				inNotOp = true;
			}
			else if (c == ' ')
			{
				if (sbBuffer.toString().length() > 0)
				{
					if (inNotOp)
					{
						negativeTerms.addElement(sbBuffer.toString());
					}
					else
					{
						positiveTerms.addElement(sbBuffer.toString());
					}
					sbBuffer = new StringBuffer("");
					inNotOp = false;
				}
			}
			else
			{
				sbBuffer.append(c);
			}
		}

		// Flushes the last term, since nothing after it triggers the flush inside the loop.
		if (sbBuffer.toString().length() > 0)
		{
			if (inNotOp)
			{
				negativeTerms.addElement(sbBuffer.toString());
			}
			else
			{
				positiveTerms.addElement(sbBuffer.toString());
			}
		}
	}

	/**
	 * Returns true as soon as one term consists only of digits, '.', '+' and '-', so an empty term
	 * also counts. A null or empty vector gives false.
	 */
	public static boolean isAnyNumeric(Vector terms)
	{
		if (terms != null && terms.size() > 0)
		{
			for (int i = 0; i < terms.size(); i++)
			{
				String term = (String) terms.elementAt(i);
				boolean isNumeric = true;
				for (int j = 0; j < term.length() && isNumeric; j++)
				{
					char c = term.charAt(j);
					if (!((c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-'))
					{
						isNumeric = false;
					}
				}
				if (isNumeric)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turns the field chosen by labelNumber into text and tests it with matchesText, passing
	 * isAdvanced as searchMatchAll. Priority goes through the context's priority table, dates are
	 * formatted with sdf, and descriptions need the full bug with its history. Numbers above 100
	 * are user fields. Any failure to read a field counts as no match.
	 */
	public static boolean matchesField(BugStruct bugStruct, Vector searchTerms, boolean isAdvanced, UserProfile userProfile, Integer labelNumber, SimpleDateFormat sdf, FilterStruct filterStruct)
	{
		if (labelNumber.equals(MainMenu.PRIORITY) == true)
		{
			return matchesText((String) ConfigInfo.getInstance(bugStruct.mContextId).getHashtable(ConfigInfo.PRIORITY).get("" + bugStruct.mPriority), searchTerms, isAdvanced, filterStruct);
		}
		if (labelNumber.equals(MainMenu.ELAPSEDTIME) == true)
		{
			return matchesText("" + BugManager.getElapsedTime(bugStruct), searchTerms, isAdvanced, filterStruct);
		}
		if (labelNumber.equals(MainMenu.RANK) == true)
		{
			// rank is only searched when a search term looks numeric
			if (QuickSearch.isAnyNumeric(searchTerms) == true)
			{
				return matchesText("" + bugStruct.getRank(), searchTerms, isAdvanced, filterStruct);
			}
			else
			{
				return false;
			}
		}
		if (labelNumber.equals(MainMenu.ID) == true)
		{
			return matchesText(Project.getUniqueProjectId(bugStruct), searchTerms, isAdvanced, filterStruct);
		}
		if (labelNumber.equals(MainMenu.DATELASTMODIFIED) == true
		|| labelNumber.equals(MainMenu.ENTEREDDATE) == true
		|| labelNumber.equals(MainMenu.REQUESTEDDUEDATE) == true
		|| labelNumber.equals(MainMenu.ACTUALCOMPLETIONDATE) == true)
		{
			try
			{
				// Date fields are read reflectively through the field table, and a null date never
				// matches.
				Field field = (Field) MainMenu.mFieldTable.get(labelNumber);
				Date date = (Date) field.get(bugStruct);
				if (date != null)
				{
					String sDate = sdf.format(date);
					return matchesText(sDate, searchTerms, isAdvanced, filterStruct);
				}
				return false;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return false;
		}

		if (labelNumber.equals(MainMenu.FIRSTDESCRIPTION) == true)
		{
			try
			{
				return matchesText(getFullBug(bugStruct).firstDescription(userProfile), searchTerms, isAdvanced, filterStruct);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return false;
		}
		if (labelNumber.equals(MainMenu.LASTDESCRIPTION) == true
		|| labelNumber.equals(MainMenu.DESCRIPTION) == true)
		{
			try
			{
				return matchesText(getFullBug(bugStruct).lastDescription(userProfile), searchTerms, isAdvanced, filterStruct);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return false;
		}
		if (labelNumber.equals(MainMenu.ATTACHMENTS) == true)
		{
			return matchesText(ModifyBug.getAttachText("" + bugStruct.mId, bugStruct.mContextId), searchTerms, isAdvanced, filterStruct);
		}

		// A user field's number is its id plus 100, so label 103 selects user field 3. An unknown
		// user field does not match.
		if (labelNumber.intValue() > 100)
		{
			int fieldNumber = labelNumber.intValue() - 100;
			String val = "";
			UserField uf = BugManager.getInstance(bugStruct.mContextId).getField(fieldNumber);
			Object valObj = bugStruct.getUserField(fieldNumber);
			if (uf == null)
			{
				return false;
			}
			if (uf.mType == 5)
			{
				try
				{
					// Type 5 values are millisecond timestamps held as text. A null or unparsable
					// value means no match.
					Date date = new Date(new Long(valObj.toString()).longValue());
					val = sdf.format(date);
				}
				catch (Exception e)
				{
					return false;
				}

			}
			else if (uf.mType == 9
					|| uf.mType == 10)
			{
				// Types 9 and 10 need a request, so a new one is built that carries only the
				// user's login and profile.
				Request request = new Request();
				request.mLongTerm.put("login", userProfile.mLoginId);
				request.mLongTerm.put("userProfile", userProfile);
				val = uf.getChildTrackColumnValue(request, bugStruct, userProfile, true);

			}
			else
			{
				val = "" + valObj;
			}

			return matchesText(val, searchTerms, isAdvanced, filterStruct);
		}

		// remaining built-in fields are read reflectively
		try
		{
			// Fields absent from the field table do not match.
			Field field = (Field) MainMenu.mFieldTable.get(labelNumber);
			if (field == null)
			{

				return false;
			}
			return matchesText("" + field.get(bugStruct), searchTerms, isAdvanced, filterStruct);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		return false;

	}

	/**
	 * Returns the same struct when it already has history entries. Otherwise it reloads the bug by
	 * id from its context's BugManager, so callers must use the returned object.
	 */
	public static BugStruct getFullBug(BugStruct bugStruct) throws Exception
	{
		if (bugStruct.mBugHistory == null || bugStruct.mBugHistory.size() == 0)
		{
			bugStruct = BugManager.getInstance(bugStruct.mContextId).loadBug(bugStruct.mId);
		}
		return bugStruct;
	}

	/**
	 * Fills the filter's lists used by matchesSearch, matchesAnyField and matchesHistory, so it
	 * must run before them for that filter.
	 */
	public static void prepareSearchFields(Request request, Vector searchFields, UserProfile userProfile, int contextId, FilterStruct filterStruct)
	{
		Vector searchKeys, searchFieldIds, searchFieldNames, historyKeys, fieldIds;
		// With no chosen fields all three lists stay null, which makes matchesSearch search every
		// visible field.
		if (searchFields == null || searchFields.isEmpty() == true)
		{
			searchKeys = null;
			searchFieldNames = null;
			searchFieldIds = null;
		} //end searchFields null
		else
		{
			searchKeys = (Vector) searchFields.clone();
			searchFieldNames = new Vector();
			searchFieldIds = new Vector();
			for (int i = 0; i < searchFields.size(); i++)
			{
				Object name = searchFields.elementAt(i);
				try
				{
					// Each chosen entry is either a plain field number, kept in the ids, or a
					// one-letter prefixed key such as H5. A prefixed key is kept in the names, and
					// its number after the prefix (5) is added to the ids. An unparsable number is
					// reported and left out of the ids.
					Integer nameInt = new Integer("" + name);
					searchFieldIds.addElement(nameInt);
				}
				catch (Exception e)
				{
					searchFieldNames.addElement(name);
					try
					{
						searchFieldIds.addElement(new Integer(name.toString().substring(1)));
					}
					catch (Exception e1)
					{
						ExceptionHandler.handleException(e1);
					}
				}
			}
		}

		Hashtable controlHash = ConfigInfo.getInstance(contextId).getHashtable(ConfigInfo.FIELDCONTROL);
		Vector groups = null;
		// Without a profile, groups stays null and controlVal receives null.
		if (userProfile != null)
		{
			groups = BugManager.getInstance(contextId).getGroups(userProfile.getGroups());
		}

		historyKeys = new Vector();
		fieldIds = new Vector();
		// Built-in fields are numbered 1 to 29; a field the control setting maps to
		// AdminFieldControl.STATE_HIDDEN is left out of both lists.
		for (int i = 1; i <= 29; i++)
		{
			// Description adds only its history key, and first and last description are skipped
			// entirely. None of the three is therefore searched as a current field, and
			// description is searched only through history.
			if (i == MainMenu.DESCRIPTION.intValue())
			{
				historyKeys.addElement("H" + MainMenu.DESCRIPTION);
			}
			else if (i == MainMenu.FIRSTDESCRIPTION.intValue()
					|| i == MainMenu.LASTDESCRIPTION.intValue())
			{
				continue;
			}
			else
			{
				String controlValue = NewBug.controlVal(request, i, groups, controlHash, null, false);
				if (AdminFieldControl.STATE_HIDDEN.equals(controlValue) == false)
				{
					Integer fieldInt = new Integer(i);

					fieldIds.addElement(fieldInt);

					if (MainMenu.mHistoryFieldList.get(fieldInt) != null)
					{
						historyKeys.addElement("H" + fieldInt);
					}
				}
			}
		}

		// Each active user field is added as id plus 100 without a visibility check; user field 4
		// becomes 104 and H104.
		Vector userFields = UserField.getActiveUserFields(contextId);
		for (int i = 0; i < userFields.size(); i++)
		{
			UserField userField = ((UserField) userFields.elementAt(i));
			Integer fieldInt = new Integer(userField.mId + 100);
			fieldIds.addElement(fieldInt);
			historyKeys.addElement("H" + fieldInt);
		}

		// The lists are stored on the filter, and later match calls for this filter read them from
		// it.
		filterStruct.mSearchKeys = searchKeys;
		filterStruct.mSearchFieldIds = searchFieldIds;
		filterStruct.mSearchFieldNames = searchFieldNames;
		filterStruct.mHistoryKeys = historyKeys;
		filterStruct.mFieldIds = fieldIds;
	}

	/**
	 * With no chosen fields, loads the full bug and searches every visible field through
	 * matchesAnyField. Otherwise it tests each chosen field id and then searches the history under
	 * the prefixed keys. Id 0 leads to matchesAnyField only when it is the sole chosen key;
	 * alongside other keys it is skipped.
	 */
	public static boolean matchesSearch(BugStruct bugStruct, Vector searchTerms, boolean searchMatchAll, UserProfile userProfile, SimpleDateFormat sdf, FilterStruct filterStruct, int contextId)
	{
		Vector searchKeys = filterStruct.mSearchKeys;
		Vector searchFieldIds = filterStruct.mSearchFieldIds;
		Vector searchFieldNames = filterStruct.mSearchFieldNames;
		if (searchKeys == null || searchKeys.isEmpty() == true)
		{
			try
			{
				bugStruct = getFullBug(bugStruct);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			return matchesAnyField(bugStruct, searchTerms, searchMatchAll, userProfile, sdf, filterStruct, contextId);
		}
		else
		{
			for (int i = 0; i < searchFieldIds.size(); i++)
			{
				Integer labelNumberInt = (Integer) searchFieldIds.elementAt(i);
				if (labelNumberInt.intValue() == (0))
				{
					if (searchKeys.size() == 1)
					{
						return matchesAnyField(bugStruct, searchTerms, searchMatchAll, userProfile, sdf, filterStruct, contextId);
					}
				}
				else
				{
					if (matchesField(bugStruct, searchTerms, searchMatchAll, userProfile, labelNumberInt, sdf, filterStruct))
					{
						return true;
					}
				}
			}
			if (matchesHistory(bugStruct, searchTerms, searchMatchAll, userProfile, searchFieldNames, sdf, filterStruct, contextId))
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Scans each history entry of the full bug and returns true at the first matching value. Keys
	 * above 100 after the prefix are user fields, kept without the offset (H104 as 4). The rest
	 * are built-in fields, read reflectively from BugEntry using the name in the field-name table.
	 * Any exception inside the scan, such as a name with no public field, ends it with no match.
	 */
	public static boolean matchesHistory(BugStruct bugStruct, Vector searchTerms, boolean searchMatchAll, UserProfile userProfile, Vector searchKeys, SimpleDateFormat sdf, FilterStruct filterStruct, int contextId)
	{
		Vector historyParamsInt = new Vector();
		Hashtable userFieldsHash = new Hashtable();// user field ids, keyed without the 100 offset
		for (int i = 0; i < searchKeys.size(); i++)
		{
			Object searchKey = searchKeys.elementAt(i);
			Integer historyParam = new Integer(((String) searchKey).substring(1));
			if (historyParam.intValue() > 100)
			{
				userFieldsHash.put("" + (historyParam.intValue() - 100), "1");
			}
			else
			{
				historyParamsInt.addElement(historyParam);
			}
		}

		try
		{
			bugStruct = getFullBug(bugStruct);
			for (int i = 0; i < bugStruct.mBugHistory.size(); i++)
			{
				BugEntry be = (BugEntry) bugStruct.mBugHistory.elementAt(i);
				for (int j = 0; j < historyParamsInt.size(); j++)
				{
					Integer historyParamInt = (Integer) historyParamsInt.elementAt(j);
					Field field = be.getClass().getField((String) MainMenu.mFieldNameTable.get(historyParamInt));

					// The stored priority is mapped through the context's priority table before
					// matching.
					if (MainMenu.PRIORITY.equals(historyParamInt) == true)
					{
						if (matchesText((String) ConfigInfo.getInstance(contextId).getHashtable(ConfigInfo.PRIORITY).get("" + field.get(be)), searchTerms, searchMatchAll, filterStruct))
						{
							return true;
						}
					}
					else if (MainMenu.PARENT.equals(historyParamInt) == true)
					{
						// A parent value is matched as the project-unique id built from it, and a
						// value that does not parse as a number is skipped.
						long parentId = -1;
						try
						{
							parentId = Long.parseLong("" + field.get(be));
							if (matchesText(Project.getUniqueProjectId(parentId, contextId), searchTerms, searchMatchAll, filterStruct))
							{
								return true;
							}
						}
						catch (Exception e)
						{
							// not a parent id, skip
						}
					}
					else if (MainMenu.ESTIMATEDHOURS.equals(historyParamInt) == true
							|| MainMenu.ACTUALHOURS.equals(historyParamInt) == true
							|| MainMenu.PERCENTCOMPLETE.equals(historyParamInt) == true)
					{
						if (matchesText("" + field.get(be), searchTerms, searchMatchAll, filterStruct))
						{
							return true;
						}
					}
					else if (MainMenu.ENTEREDDATE.equals(historyParamInt) == true
							|| MainMenu.ACTUALCOMPLETIONDATE.equals(historyParamInt) == true
							|| MainMenu.REQUESTEDDUEDATE.equals(historyParamInt) == true)
					{
						// Dates are compared in sdf's format, and null dates are skipped.
						if (field.get(be) != null && matchesText(sdf.format((Date) field.get(be)), searchTerms, searchMatchAll, filterStruct))
						{
							return true;
						}
					}
					else
					{
						Object obj = field.get(be);
						if (obj != null)
						{
							if (matchesText("" + field.get(be), searchTerms, searchMatchAll, filterStruct))
							{
								return true;
							}
						}

					}

				}//end historyParamsInt loop

				//user fields
				if (be.mUserFields != null)
				{
					BugManager bugManager = BugManager.getInstance(contextId);
					Enumeration fieldKeys = be.mUserFields.keys();
					while (fieldKeys.hasMoreElements())
					{
						Object key = fieldKeys.nextElement();
						// Only user fields named in the keys are tested. Keys are compared as
						// strings against the offset-free keys stored above.
						Object findField = userFieldsHash.get("" + key);
						if (findField != null)
						{
							Object valObj = be.mUserFields.get(key);
							if (valObj != null && valObj.toString().length() > 0)
							{
								UserField uf = bugManager.getField(new Integer("" + key).intValue());
								// Type 5 values are millisecond timestamps compared in sdf's
								// format, and other types are compared as their text.
								if (uf != null
								&& uf.mType == 5)
								{
									Date date = new Date(new Long(valObj.toString()).longValue());
									if (date != null)
									{
										if (matchesText(sdf.format(date), searchTerms, searchMatchAll, filterStruct))
										{
											return true;
										}
									}
								}
								else
								{
									if (matchesText(valObj.toString(), searchTerms, searchMatchAll, filterStruct))
									{
										return true;
									}
								}
							}
						}
					}
				}
			} //end bug history loop
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		return false;
	}

	/**
	 * Tests each visible field id that prepareSearchFields stored, stopping at the first hit. If
	 * none matches, it searches the history under the stored history keys.
	 */
	public static boolean matchesAnyField(BugStruct bugStruct, Vector searchTerms, boolean isAdvanced, UserProfile userProfile, SimpleDateFormat sdf, FilterStruct filterStruct, int contextId)
	{
		Vector historyKeys = filterStruct.mHistoryKeys;
		Vector fieldIds = filterStruct.mFieldIds;
		for (int i = 0; i < fieldIds.size(); i++)
		{
			Integer ob = (Integer) fieldIds.elementAt(i);
			if (matchesField(bugStruct, searchTerms, isAdvanced, userProfile, ob, sdf, filterStruct))
			{
				return true;
			}
		}

		try
		{
			bugStruct = getFullBug(bugStruct);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		if (matchesHistory(bugStruct, searchTerms, isAdvanced, userProfile, historyKeys, sdf, filterStruct, contextId))
		{
			return true;
		}
		return false;
	}

	/**
	 * Looks for each term as a substring of sText. The text is uppercased first unless the filter
	 * is case sensitive, while the terms are compared as given. One hit is enough when
	 * searchMatchAll is set, when there is a single term, or when the filter is in OR mode.
	 * Otherwise every term must be found in this text. Found terms are removed from searchTerms,
	 * so later calls only need the rest. Example: with terms A and B, a text holding A returns
	 * false and removes A, and a later text holding B returns true.
	 */
	public static boolean matchesText(String sText, Vector searchTerms, boolean searchMatchAll, FilterStruct filterStruct)
	{
		if (sText != null)
		{
			Vector duplicates = null;
			if (filterStruct.mSearchCaseSensitive == false)
			{
				sText = sText.toUpperCase();
			}
			for (int i = 0; i < searchTerms.size(); i++)
			{
				String searchTroll = (String) searchTerms.elementAt(i);
				if (sText.indexOf(searchTroll) >= 0)
				{
					if (searchMatchAll
				    || searchTerms.size() == 1
				    || filterStruct.mSearchOr)
					{
						return true;
					}
					else
					{
						if (duplicates == null)
						{
							duplicates = new Vector();
						}
						duplicates.addElement(searchTroll);
						if (searchTerms.size() == duplicates.size())
						{
							return true;
						}
					}
				}
			}
			if (duplicates != null && duplicates.isEmpty() == false)
			{
				for (int j = 0; j < duplicates.size(); j++)
				{
					searchTerms.removeElement((String) duplicates.elementAt(j));
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the double quote, < and > with entities, and returns an empty string for null.
	 */
	public static String escapeHtml(String str)
	{
		if (str == null)
		{
			return "";
		}
		else
		{
			StringBuffer sb = new StringBuffer("");
			char c;
			for (int i = 0; i < str.length(); i++)
			{
				c = str.charAt(i);
				if (c == '\"')
				{
					sb.append("&quot;");
				}
				else if (c == '<')
				{
					sb.append("&lt;");
				}
				else if (c == '>')
				{
					sb.append("&gt;");
				}
				else
				{
					sb.append(c);
				}
			}
			return sb.toString();
		}
	}
}
