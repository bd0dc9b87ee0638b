/*
 * Serves the admin page for the "results" config table, which maps result names to colours. Static
 * helpers read the same table by context id to list the names or build one submit button per
 * result. Access requires a long-term "ADMIN" entry.
 */
package selroria.fts;

import com.other.AbstractRequestAction;
import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminResult extends AbstractRequestAction implements Action
{
	/**
	 * Scope codes for buildResultButtons: DEFAULT_SCOPE gives the "RESULT_" name prefix and
	 * BULK_SCOPE gives "bulk".
	 */
	public static final int DEFAULT_SCOPE = -1;
	public static final int BULK_SCOPE = -2;

	public void process(Request inRequest)
	{
		if(inRequest.mLongTerm.get("ADMIN") == null)
		{
			inRequest.mCurrent.put("page", "com.other.error");
			inRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		String action = (String)inRequest.getAttribute("action");
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		String listname = "results";
		ConfigInfo ci = ContextManager.getConfigInfo(inRequest);
		Hashtable lines = ci.getHashtable(listname);
		processListAction(inRequest, lines, listname);

		try
		{
			if("add".equals(action) && inRequest.mCurrent.get("add") != null)
			{
				String newLine = AbstractRequestAction.sanitizeName(inRequest.getAttribute("key"));
				String newColor = inRequest.getAttribute("color");
				// The name is trimmed before the blank check, so whitespace-only input is
				// rejected; an existing name just gets its colour replaced.
				newLine = newLine.trim();
				if(newLine.length() > 0)
				{
					lines.put(newLine, newColor);
					ci.updateHashtable(listname, lines);
				}
				else
				{
					inRequest.mCurrent.put("errorMessage", "<b>Error: Entry cannot be blank</b>");
				}
			}
			else if("edit".equals(action))
			{
				String key = inRequest.getAttribute("key");

				// A key that is not in the table gives a null colour, which escapeHtml passes
				// through as null.
				String color = (String)lines.get(key);
				inRequest.mCurrent.put("origKey", escapeHtml(key));
				inRequest.mCurrent.put("origColor", escapeHtml(color));
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		// The cast requires the results table to be a DropdownHashtable.
		DropdownHashtable dd = (DropdownHashtable)lines;
		String listHtml = AbstractRequestAction.renderListHtml(lines, listname, "selroria.fts.AdminResult&action=edit", "Edit Result");
		inRequest.mCurrent.put("existing", listHtml);

        //load menu
        String menu = dd.getDropdown("");
        inRequest.mCurrent.put("menu", menu);
        int sortOrder = dd.getSortOrder();
        // For example, sort order 2 sets "sort2checked" so the matching radio button is checked.
        inRequest.mCurrent.put("sort" + sortOrder + "checked", "checked");
	}

	public static Vector getResultKeys(int inContextId)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(inContextId);
		Hashtable h = ci.getHashtable("results");
		Vector results = new Vector();
		// Names come out in Hashtable enumeration order, not in list or sort order.
		Enumeration keys = h.keys();
		while(keys.hasMoreElements())
		{
			results.addElement(keys.nextElement());
		}
		return results;
	}


	public static String buildResultButtons(int inIndex, int inContextId)
	{
		String buttonList = "";
		ConfigInfo ci = ContextManager.getConfigInfo(inContextId);
		Hashtable h = ci.getHashtable("results");
		String id = "RESULT_";
		// A positive index gives a per-test-case prefix, such as "TC3_"; BULK_SCOPE gives "bulk";
		// zero and DEFAULT_SCOPE keep "RESULT_".
		if(inIndex > 0)
			id = "TC" + inIndex + "_";
		if(inIndex == BULK_SCOPE)
			id = "bulk";

		Enumeration keys = h.keys();
		while(keys.hasMoreElements())
		{
			// The escaped name forms both the button's name suffix and its label; for example,
			// index 3 and "Pass" give name "TC3_Pass".
			String key = escapeHtml(String.valueOf(keys.nextElement()));
			buttonList = buttonList + "<input type=\"submit\" name=\"" + id + key + "\" value=\"" + key + "\">";
		}
		return buttonList;
	}

	private static String escapeHtml(String inValue)
	{
		if(inValue == null)
			return null;
		StringBuffer out = new StringBuffer(inValue.length());
		for(int i = 0; i < inValue.length(); i++)
		{
			char c = inValue.charAt(i);
			switch(c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
