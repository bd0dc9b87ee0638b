package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin page of the field hierarchies (HierarchyStruct: the values of a child field
 * allowed for each value of its parent field). It lists the hierarchies with links to
 * FieldHierarchyTable and FieldHierarchyEdit, which edit one of them, offers the parent
 * and child fields for a new one and deletes one ("action=delete&key=child field id").
 * Field ids below 100 are the built-in fields (MainMenu constants); id-100 is a user field.
 * <p>
 * Its static helpers give the values of a field that the hierarchies leave to a user's
 * groups (for the dropdowns of the filter form).
 */
public class AdminFieldHierarchy implements Action
{
	/**
	 * The display name of a field: the column title of a built-in field or the name of
	 * the user field.
	 */
	public static String getFieldName(int fieldId, int contextId)
	{
		// Ids below 100 are built-in. 103 stands for user field 3. An unknown field gives its id
		// as text.
		if (fieldId < 100)
		{
			Object title = MainMenu.mTitleTable.get(new Integer(fieldId));
			return (title == null) ? ("" + fieldId) : title.toString();
		}
		UserField uf = ContextManager.getBugManager(contextId).getField(fieldId - 100);
		return (uf == null) ? ("" + fieldId) : uf.mName;
	}

	/**
	 * The values of the field that are left to the given groups: for a child field of an
	 * active hierarchy the children of the parent values the groups may use, for the
	 * project and assigned-to fields the projects and users of the groups.
	 *
	 * @param request a standard request object
	 * @param fieldId the field (built-in id, or user field id + 100)
	 * @param userGroups the Group objects of the user
	 * @param workflow a workflow whose flow set further limits the values, or null
	 * @return the allowed values, or null when every value is allowed
	 */
	public static Vector getFieldValues(Request request, Integer fieldId, Vector userGroups, WorkflowStruct workflow)
	{
		Vector values = getHierarchyValues(request, fieldId.intValue(), userGroups, 0);
		if (workflow != null)
		{
			String key;
			// The workflow key is the built-in field's name or the user field number as text, so
			// 105 gives "5". An unknown built-in id gives no key, and then the workflow is not
			// applied.
			if (fieldId.intValue() < 100)
				key = (String) ConfigInfo.mFieldNameLookup.get(fieldId);
			else
				key = "" + (fieldId.intValue() - 100);
			if (key != null)
				values = ModifyBug.getFlowSet(request, key, workflow, values);
		}
		return values;
	}

	/**
	 * The values of a user field to offer in a filter: those the hierarchies leave to the
	 * groups, within groups (the users of the groups for a user list field).
	 *
	 * @param request a standard request object
	 * @param uf the user field
	 * @param dataGroups the Group objects of the user
	 * @param groups the values allowed so far, or null for all
	 * @return the allowed values, or null when every value is allowed
	 */
	public static Vector getFlowSetForFilter(Request request, UserField uf, Vector dataGroups, Vector groups)
	{
		Vector values = getHierarchyValues(request, uf.mId + 100, dataGroups, 0);
		// Null means every value is allowed, so a null on either side returns the other. Otherwise
		// the values allowed on both sides are returned, in the order of the hierarchy values.
		if (values == null)
			return groups;
		if (groups == null)
			return values;
		Vector both = new Vector();
		for (int i = 0; i < values.size(); i++)
		{
			if (groups.contains(values.elementAt(i)))
				both.addElement(values.elementAt(i));
		}
		return both;
	}

	private static Vector getHierarchyValues(Request request, int fieldId, Vector userGroups, int depth)
	{
		BugManager bm = ContextManager.getBugManager(request);
		HierarchyStruct hs = bm.getHierarchyStruct(fieldId);
		// a hierarchy that leads back to itself stops here
		if (hs != null && hs.mActive && depth < 10)
		{
			Vector parentValues = getHierarchyValues(request, hs.mParentId, userGroups, depth + 1);
			// If the parent field is unrestricted, so is the child.
			if (parentValues == null)
				return null;
			Vector values = new Vector();
			for (Enumeration e = hs.mFlags.keys(); e.hasMoreElements();)
			{
				String flag = (String) e.nextElement();
				for (int i = 0; i < parentValues.size(); i++)
				{
					// Flags are keyed "parent value:child value", so parent value "Web" picks
					// "Web:Login" and gives "Login". The colon keeps a parent value "We" from
					// matching it.
					String prefix = parentValues.elementAt(i) + ":";
					if (flag.startsWith(prefix))
					{
						String child = flag.substring(prefix.length());
						if (hs.mGroupBased)
						{
							// the children are groups: their users are the values
							Group g = bm.getGroup(child);
							Vector users = (g == null) ? null : bm.getUsersInGroup(g);
							for (int u = 0; users != null && u < users.size(); u++)
							{
								// A user reached through more than one group or parent value is
								// added once.
								if (!values.contains(users.elementAt(u)))
									values.addElement(users.elementAt(u));
							}
						}
						else if (!values.contains(child))
						{
							values.addElement(child);
						}
					}
				}
			}
			return values;
		}
		// Without groups, a field that is not a child of a hierarchy is unrestricted. The project
		// and assigned-to fields are limited to what the groups hold.
		if (userGroups == null)
			return null;
		if (fieldId == MainMenu.PROJECT.intValue())
			return Group.getProjectSetForGroups(userGroups);
		if (fieldId == MainMenu.ASSIGNEDTO.intValue())
			return Group.getUserSetForGroups(userGroups, request);
		return null;
	}

	public void process(Request request)
	{
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(request);

		BugManager bm = ContextManager.getBugManager(request);
		int contextId = bm.mContextId;
		String action = request.getAttribute("action");
		String key = request.getAttribute("key");

		if ("delete".equals(action) && key != null && key.length() > 0)
		{
			if ((ContextManager.getGlobalProperties(request).getProperty("disableConfirmDelete") != null)
					|| (request.mCurrent.get("confirmed-delete") != null))
			{
				try
				{
					// A key that is not a number is only logged.
					bm.removeHierarchyStruct(new Integer(key));
				}
				catch (NumberFormatException e)
				{
					ExceptionHandler.handleException(e);
				}
			}
			else
			{
				// Set up for confirm delete page
				HierarchyStruct hs = null;
				try
				{
					// A key that is not a number still goes to the confirmation, just without
					// CD-fieldname.
					hs = bm.getHierarchyStruct(Integer.parseInt(key));
				}
				catch (NumberFormatException e)
				{
				}
				request.mLongTerm.put("CD-forwardpage", request.mCurrent.get("page"));
				request.mLongTerm.put("CD-key", key);
				if (hs != null)
				{
					request.mLongTerm.put("CD-fieldname", getFieldName(hs.mParentId, contextId) + "->" + getFieldName(hs.mChildId, contextId));
				}
				request.mCurrent.put("page", "com.other.ConfirmDelete");
				HttpHandler.getInstance().processChain(request);
				return;
			}
		}

		// the existing hierarchies
		StringBuffer existing = new StringBuffer("");
		Hashtable table = bm.getHierarchyStructTable();
		for (Enumeration e = table.elements(); e.hasMoreElements();)
		{
			HierarchyStruct hs = (HierarchyStruct) e.nextElement();
			String params = "&child=" + hs.mChildId + "&parent=" + hs.mParentId;
			existing.append("<tr><td bgcolor=lightgrey>" + getFieldName(hs.mParentId, contextId) + "</td>");
			existing.append("<td bgcolor=lightgrey>" + getFieldName(hs.mChildId, contextId) + "</td>");
			existing.append("<td>" + (hs.mActive ? "" : "<SUB sDisabled>") + "</td>");
			existing.append("<td><NOBR> [<A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyTable" + params + "\"> <SUB sEdit> </A>]");
			existing.append(" [<A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyEdit" + params + "\"> <SUB sFieldHierarchyEdit> </A>]");
			// The delete link passes the child field id as the key that removeHierarchyStruct is
			// given.
			existing.append(" [<A HREF=\"<SUB URLADD>&page=com.other.AdminFieldHierarchy&action=delete&key=" + hs.mChildId + "\"> <SUB sDelete> </A>]</NOBR></td></tr>\n");
		}
		request.mCurrent.put("existing", existing.toString());

		// the fields that can be parent or child: the built-in lists, user dropdowns and user lists
		StringBuffer options = new StringBuffer("");
		Integer[] builtin = new Integer[] {MainMenu.PROJECT, MainMenu.AREA, MainMenu.ENVIRONMENT, MainMenu.STATUS, MainMenu.PRIORITY, MainMenu.ASSIGNEDTO};
		for (int i = 0; i < builtin.length; i++)
		{
			options.append("<option value=\"" + builtin[i] + "\">" + getFieldName(builtin[i].intValue(), contextId) + "\n");
		}
		Vector fields = UserField.getActiveUserFields(contextId);
		for (int i = 0; fields != null && i < fields.size(); i++)
		{
			UserField uf = (UserField) fields.elementAt(i);
			// Only list and user list fields can take part, offered as id + 100 as getFieldName
			// expects.
			if (uf.mType == UserField.LIST_TYPE || uf.mType == UserField.USER_LIST_TYPE)
			{
				options.append("<option value=\"" + (uf.mId + 100) + "\">" + ListEditor.escapeHtml(uf.mName) + "\n");
			}
		}
		request.mCurrent.put("parentOptions", options.toString());
		// Parent and child are offered the same fields. Nothing here stops a field from being its
		// own parent.
		request.mCurrent.put("childOptions", options.toString());
	}
}
