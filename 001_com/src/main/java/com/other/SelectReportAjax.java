/*
 * Builds a multi-select HTML list for a chosen report field. process sends that list back as a
 * JavaScript statement that replaces the inner HTML of the element whose id was requested.
 * buildSelectHtml picks where the options come from by field number: zero gives a placeholder
 * substitution, numbers above 100 map to a user field, and smaller numbers go through
 * ConfigInfo.mFieldLookup. The two private escapers keep the name and markup intact inside an HTML
 * attribute and a single-quoted JavaScript string.
 */
package com.other;

import java.util.Vector;

public class SelectReportAjax implements Action
{

	public static String buildSelectHtml(Request request, String name, Integer val, Vector defaultValue)
	{
		BugManager bm = ContextManager.getBugManager(request);
		ConfigInfo config = ContextManager.getConfigInfo(request);
		String newHtml = "";
		DropdownHashtable list = null;

		// Zero means no field is chosen, so a substitution tag is returned instead of a list.
		if (val.intValue() == 0)
		{
			newHtml = "<SUB sNoheadingSelected>";
		} else
		{

			if (val.intValue() > 100)
			{
				// Numbers above 100 stand for user fields offset by 100; for example, 103 reads
				// user field 3.
				UserField uf = bm.getField(val.intValue() - 100);

				// type 6 is a user list field
				if (uf.mType == 6)
				{
					list = (DropdownHashtable) config.getHashtable(ConfigInfo.USERS);
				} else
				{
					list = (DropdownHashtable) uf.mList;
				}

				newHtml = "<SELECT MULTIPLE NAME=\"" + htmlAttribute(name) + "\" SIZE=\"4\">"
							+ list.getDropdown("", defaultValue, null) + "</SELECT>";
			} else
			{
				// Entered-by and last-modified-by use the same option list as assigned-to.
				if (val.equals(MainMenu.ENTEREDBY) || val.equals(MainMenu.LASTMODIFIEDBY))
				{
					val = MainMenu.ASSIGNEDTO;
				}

				String configFieldType = (String) ConfigInfo.mFieldLookup.get(val);

				// A field number with no lookup entry leaves newHtml as the empty string.
				if (configFieldType != null)
				{
					newHtml = "<SELECT MULTIPLE NAME=\"" + htmlAttribute(name) + "\" SIZE=\"4\">"
								+ config.getDropdown(request, configFieldType, "", defaultValue, null, true)
								+ "</SELECT>";
				}
			}
		}
		return newHtml;
	}

	private static String htmlAttribute(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
					.replace("'", "&#39;");
	}

	private static String jsString(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Backslashes are escaped first so the ones added for quotes are not doubled. "<" becomes
		// \x3C so no closing tag can appear in the string, and line breaks are dropped.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("<", "\\x3C")
					.replace("\n", "").replace("\r", "");
	}

	public void process(Request request)
	{
		String name = request.getAttribute("id");
		String newHtml = buildSelectHtml(request, name, request.getAttributeAsInteger("value"), null);
		request.mCurrent.put("AJAXRESPONSE", "document.getElementById('" + jsString(name) + "').innerHTML='"
							+ jsString(newHtml.toString()) + "';");
		request.mCurrent.put("page", "com.other.DashboardAjax");
	}
}
