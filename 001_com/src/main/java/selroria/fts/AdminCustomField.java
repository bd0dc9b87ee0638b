/*
 * Serves the admin page where custom fields are defined and kept in the "customfield" config
 * table. The page checks admin rights, applies generic list actions, then handles the action. An
 * "edit" request loads a field into the form and stores it under long-term "editing". A later
 * "add" request saves the form into that stored field, or into a new or reused one.
 * buildApplyToOptions and buildCustomFieldList supply the apply-to menu and the per-line
 * descriptions for the rendered list.
 */
package selroria.fts;

import com.other.AbstractRequestAction;
import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminCustomField extends AbstractRequestAction implements Action
{
	public void process(Request inRequest)
	{
		// Only a test-spec type of "ADMIN" may continue; anything else gets the error page and no
		// table is touched.
		if(!"ADMIN".equals(TestCaseManager.getTestSpecType(inRequest)))
		{
            inRequest.mCurrent.put("page", "com.other.error");
            inRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		String action = (String)inRequest.getAttribute("action");
		CustomField field = null;
		TestCaseManager manager = TestCaseManager.getInstance(inRequest);
		String listname = "customfield";
		ConfigInfo ci = ContextManager.getConfigInfo(inRequest);
		Hashtable lines = ci.getHashtable(listname);
		// Runs before the add/edit branches, so they and the final list rendering all work on the
		// same lines table afterwards.
		processListAction(inRequest, lines, listname);
		// These are the defaults for a blank form (type 1 checked, one decimal place); the edit
		// branch overrides them.
		inRequest.mCurrent.put("TYPE1SELECTED", "CHECKED");
		inRequest.mCurrent.put("mDecimalPlaces", "1");

		try
		{
			// Both the action value and the "add" submit parameter must be present before anything
			// is saved.
			if("add".equals(action) && inRequest.mCurrent.get("add") != null)
			{
				String key = AbstractRequestAction.sanitizeName(inRequest.getAttribute("key"));
				String origKey = "";
				// A long-term "editing" entry left by an earlier edit request turns this add into
				// an update of that field.
				boolean isEditing = inRequest.mLongTerm.get("editing") != null;
				boolean isAdding = false;
				if(isEditing)
				{
					field = (CustomField)inRequest.mLongTerm.get("editing");
					origKey = field.mName;
				}
				// The name is accepted when it is unchanged or not yet listed; renaming field "A"
				// to an existing "B" falls to sCustomFieldExists instead.
				if(origKey.equals(key) || lines.get(key) == null)
				{
					CustomField newField = new CustomField(ci.mContextId);
					if(isEditing)
					{
						// When editing, the stored object itself is changed, so the manager's
						// existing instance is updated in place.
						newField = (CustomField)inRequest.mLongTerm.get("editing");
						origKey = newField.mName;
					}
					else
					{//reuse an existing field with this name
						// A field the manager already knows under this name is reused, which keeps
						// its existing id.
						if(tcm.getCustomField(key) != null)
							newField = tcm.getCustomField(key);
					}

					newField.mName = key;
					// A non-numeric type throws here and is caught by the outer handler, leaving
					// the field partly unchanged.
					newField.mType = Integer.parseInt((String)inRequest.getAttribute("type"));
					newField.mHistory = false;
					newField.mHistoryOnly = false;
					newField.mCommentField = false;
					newField.mCumulative = false;
					if(inRequest.getAttribute("fullLine").equals("on"))
						newField.mFullLine = true;
					else
						newField.mFullLine = false;

					try {
						// An empty or unparsable value is ignored and the previous decimal places
						// stay.
						newField.mDecimalPlaces = Integer.parseInt((String)inRequest.getAttribute("decimalplaces"));
					} catch (Exception e) {}//Ignore

					String list = (String)inRequest.mCurrent.get("list");

					// Type 2 is a dropdown whose options come from the textarea, one per line;
					// StringTokenizer drops blank lines, and each line is both key and value.
					if(newField.mType == 2 && list != null)
					{
						DropdownHashtable dd = new DropdownHashtable();
						if(inRequest.mCurrent.get("alphabetical") != null)
						{
							newField.mAlphabetical = true;
							dd.setSortOrder(DropdownHashtable.KEY);
						}
						else
						{
							newField.mAlphabetical = false;
							dd.setSortOrder(DropdownHashtable.LOAD);
						}

						StringTokenizer tokens = new StringTokenizer(list, "\r\n");
						while(tokens.hasMoreElements())
						{
							String key2 = (String)tokens.nextElement();
							dd.put(key2, key2);
						}
						newField.mList = dd;
					}

					newField.mAppliesTo = FilterStruct.getCriteriaVector(inRequest, "applyTo");

					// An id of -1 means none assigned yet, so the next value of the "TsCfCount"
					// counter is taken.
					if(newField.mId == -1)
						newField.mId = (int)TestCaseManager.getInstance(inRequest).getGenericId("TsCfCount");

					tcm.storeCustomField(newField);

					manager.addCustomField(newField);

					// The name is listed for a new field, where origKey is "", or after a rename.
					if(origKey.equals("") || !origKey.equals(newField.mName))
						lines.put(newField.mName, newField.mName);
					// On a rename the old key leaves both the list and the manager; for a new
					// field this removes the "" key.
					if(!origKey.equals(newField.mName))
					{
						lines.remove(origKey);
						manager.removeCustomField(origKey);
					}

					ci.updateHashtable("customfield", lines);
					// Clearing field makes buildApplyToOptions below mark every target as
					// selected.
					field = null;
				}
				else
				{
					inRequest.mCurrent.put("errorMessage", "<SUB sCustomFieldExists>");
				}
			}
			else if("edit".equals(action))
			{
				field = tcm.getCustomField((String) inRequest.mCurrent.get("key"));
				if(field != null)
				{
					inRequest.mCurrent.put("EditMessage", "<B><SUB sFieldEditing>: " + escapeHtml(field.mName) + "</B>");
					// The field is kept across requests so the following add request updates it
					// rather than creating a new one.
					inRequest.mLongTerm.put("editing", field);

					inRequest.mCurrent.remove("TYPE1SELECTED");
					inRequest.mCurrent.remove("noHistorySelected");
					int type = 1;
					type = field.mType;
					// For example, a field of type 3 sets "TYPE3SELECTED" so that radio button is
					// checked.
					inRequest.mCurrent.put("TYPE" + type + "SELECTED", "CHECKED");

					inRequest.mCurrent.put("origKey", escapeHtml(field.mName));
					inRequest.mCurrent.put("mDecimalPlaces", "" + field.mDecimalPlaces);

					if(field.mFullLine)
					{
						inRequest.mCurrent.put("fullLineChecked", "CHECKED");
					}

					if(field.mType == 2 && field.mList != null && field.mList.size() > 0)
					{
						StringBuffer ddLog = new StringBuffer("");
						// The textarea is refilled with one escaped option key per line, the same
						// shape the add branch parses.
						Enumeration listKeys = field.mList.keys();
						while(listKeys.hasMoreElements())
						{
							ddLog.append(escapeHtml((String)listKeys.nextElement()) + "\n");
						}
						inRequest.mCurrent.put("mList", ddLog.toString());
					}

					if(field.mAlphabetical)
						inRequest.mCurrent.put("alphabeticalChecked", "CHECKED");
				}
			}
			else if("delete".equals(action))
			{
			}
			buildApplyToOptions(inRequest, field, true);
			// Any action other than edit resets the option textarea to two placeholder lines and
			// drops the editing state, so an edit only lasts until the next non-edit request.
			if(!"edit".equals(action))
			{
				StringBuffer ddLog = new StringBuffer("");
				ddLog.append("[-a-]\n");
				ddLog.append("[-b-]\n");
				inRequest.mCurrent.put("mList", ddLog.toString());
				inRequest.mLongTerm.remove("editing");
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		// Rendering runs even after an error, so the existing list is always shown.
		String listHtml = AbstractRequestAction.renderListHtml(lines, listname, "selroria.fts.AdminCustomField&action=edit", "<SUB sFTSEditCustomField>", false, buildCustomFieldList(lines, manager));
		inRequest.mCurrent.put("existing", listHtml);
	}

	public static Vector buildCustomFieldList(Hashtable inLines, TestCaseManager inManager)
	{
		// Produces one description per listed name, in the order getKeysForList(null) gives, and
		// assumes the lines table is a DropdownHashtable.
		Vector outList = new Vector();
		DropdownHashtable dd = (DropdownHashtable)inLines;
		Enumeration keys = dd.getKeysForList(null);
		while(keys.hasMoreElements())
		{
			String name = (String)keys.nextElement();
			UserField field = inManager.getCustomField(name);
			if(field != null)
				outList.addElement("[<SUB sCustomFieldId>: " + field.mId + ", Type: " + UserField.TYPES[field.mType] + "]");
			else
				outList.addElement("[<SUB sCustomFieldId>: Unknown, " + name + " field does not exist?]");
		}
		return outList;
	}

	public static void buildApplyToOptions(Request inRequest, CustomField inField, boolean inBulk)
	{
		// The two arrays are parallel, matching each target value to its translation key.
		String[] apply = new String[]{"project", "module", "testcase", "testrun"};
		String[] applyTranslated = new String[]{"sFTSProject", "sFTSModule", "sFTSTestCase", "sFTSTestRun"};
		StringBuffer options = new StringBuffer();
		for(int i = 0; i < apply.length; i++)
		{
			// With inBulk false the "testrun" target is left out of the menu.
			if(inBulk || apply[i] != "testrun")
			{
				String selected = "";
				// With no field, every target is preselected; otherwise only those in the field's
				// mAppliesTo.
				if(inField == null)
					selected = "selected";
				else if(inField.mAppliesTo.contains(apply[i]))
					selected = "selected";
				options.append("\n<option value=\"" + apply[i] + "\" " + selected + "><SUB " + applyTranslated[i] + ">");
			}
		}
		inRequest.mCurrent.put("applyToOptions", options.toString());
	}

	private static String escapeHtml(String inValue)
	{
		// Replaces the five HTML-special characters with entities and returns null for null; "a<b"
		// becomes "a&lt;b".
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
