/*
 * Builds two HTML tables for an admin-only summary page, one for groups and one for users, and
 * stores them in the request's current map as groupSummary and userSummary. A non-admin request is
 * sent to the error page before anything is looked up. Each row pairs a label image with a hidden
 * DIV of details, and the two are tied together by an id prefix that is passed to
 * toggleInnerSection. Group rows read settings from BugManager groups, and user rows read
 * UserProfile data and the login type. Names and values are passed through escapeHtml before
 * output, and link keys through UrlEncoder.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class AdminSummary implements Action
{
	public void process(Request req)
	{
		// if non admin user hits this screen then return immediately
		if (req.mLongTerm.get("ADMIN")==null)
		{
			req.mCurrent.put("page","com.other.error");
			req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(req);

		StringBuffer sb = new StringBuffer();

		ConfigInfo infoObj = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);

		Enumeration order = bm.getGroupList().keys();
		DropdownHashtable groupDropdown = (DropdownHashtable)infoObj.getHashtable(infoObj.GROUPS);

		Group group = null;

		sb.append("<table class=summary>\n");

		group = null;
		// Groups are listed in the order the GROUPS dropdown returns them, and each name is
		// resolved to its Group through BugManager.
		Enumeration it = groupDropdown.getList(null);
		while(it.hasMoreElements())
		{
			group = bm.getGroup((String)it.nextElement());
			// The image id G<id>_IMG and the DIV id G<id>_INNER share the prefix G<id>, which is
			// the argument given to toggleInnerSection, so the detail block stays hidden until the
			// label image is clicked.
			sb.append("<tr>\n<td class=summaryLabel><IMG id=\"G");
			sb.append(group.mGroupId);
			sb.append("_IMG\" SRC=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" border=0 ");
			sb.append(" onclick=\"toggleInnerSection('G");
			sb.append(group.mGroupId);
			sb.append("');\">&nbsp;&nbsp;<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key=");
			sb.append(UrlEncoder.encode(group.mGroupName));
			sb.append("\">");
			sb.append(escapeHtml(group.mGroupName));
			sb.append("</a></td>\n");

			sb.append("<td>\n<DIV id=\"G");
			sb.append(group.mGroupId);
			sb.append("_INNER\" style=\"display: none;\"><table>");

			// These two rows appear only when the flag is off and report the hidden state; a group
			// with both flags on gets neither row.
			if(!group.mCanSeeInternal)
			{
				sb.append("<tr><td class=summaryLabel>Group members: </td><td class=summaryInfo>hidden");
				sb.append("</td></tr>\n");
			}
			if(!group.mShowGroupInNotifyList)
			{
				sb.append("<tr><td class=summaryLabel>Shown in Notify List: </td><td class=summaryInfo>hidden");
				sb.append("</td></tr>\n");
			}

			// A group with a security filter shows the filter's name instead of its project list.
			if (group.mFilter==null)
			{
				String projectsVisible = "";
				// An empty project list is shown as All; otherwise each project is escaped and put
				// on its own line.
				if (group.mProjectList.size()>0)
				{
					Enumeration projects = group.mProjectList.elements();
					while (projects.hasMoreElements())
					{
						projectsVisible += escapeHtml(projects.nextElement().toString()) + "<br>";
					}
				}
				else
				{
					projectsVisible = "All";
				}
				sb.append("<tr><td class=summaryLabel>Projects Visible: </td><td  class=summaryInfo>");
				sb.append(projectsVisible);
				sb.append("</td></tr>\n");
			}
			else
			{
				sb.append("<tr><td class=summaryLabel>Security Filter: </td><td  class=summaryInfo>");
				sb.append(escapeHtml(group.mFilter.mFilterName));
				sb.append("</td></tr>\n");
			}

			String permissions = "";
			// Every flag that is set is listed, in this order. If assigned-to and entered-by are
			// both set, "Assigned To" and "Entered By" both appear.
			if (group.mSecurityBypassAssignedTo)
			{
				permissions = permissions + "Assigned To<BR>";
			}
			if (group.mSecurityBypassEnteredBy)
			{
				permissions = permissions + "Entered By<BR>";
			}
			if (group.mSecurityBypassAssignedToGroup)
			{
				permissions = permissions + "Assigned To Group<BR>";
			}
			if (group.mSecurityBypassEnteredByGroup)
			{
				permissions = permissions + "Entered By Group<BR>";
			}
			if (group.mSecurityBypassNotifyList)
			{
				permissions = permissions + "Notify List<BR>";
			}
			// The row is written only if at least one bypass flag is set.
			if (permissions.length()>0)
			{
				sb.append("<tr><td class=summaryLabel>Additional Permissions: </td><td  class=summaryInfo>");
				sb.append(permissions);
				sb.append("</td></tr>\n");
			}

			String menuControls = "";
			// Because of the else, Bulk Update Access is listed only when creation is not denied,
			// so a group with both flags set shows just Create Denied.
			if (group.mCannotCreateNew)
			{
				menuControls = menuControls + "Create Denied<BR>";
			}
			else if (group.mNormalBulkUpdate)
			{
				menuControls = menuControls + "Bulk Update Access<BR>";
			}
			if (menuControls.length()>0)
			{
				sb.append("<tr><td class=summaryLabel>Menu Controls: </td><td  class=summaryInfo>");
				sb.append(menuControls);
				sb.append("</td></tr>\n");
			}

			String usersVisible = "";
			// Members come from BugManager.getUsersInGroup, each linked to its EditProfile page by
			// URL-encoded name; the Users row is written even when the list is empty.
			Enumeration userList = bm.getUsersInGroup(group).elements();
			while (userList.hasMoreElements())
			{
				String user = userList.nextElement().toString();
				usersVisible += "<a href=\"<SUB URLADD>&page=com.other.EditProfile&category=users&key=" + UrlEncoder.encode(user) + "\">" + escapeHtml(user) + "</a><br>";
			}
			sb.append("<tr><td class=summaryLabel>Users: </td><td  class=summaryInfo>");
			sb.append(usersVisible);
			sb.append("</td></tr>\n");

			String groupsVisible = "";
			Enumeration groupList = group.mGroupList.elements();
			while (groupList.hasMoreElements())
			{
				// Names in the group's visible-group list that do not resolve to a Group are left
				// out.
				Group group2 = bm.getGroup((String)groupList.nextElement());
				if (group2!=null)
				{
					groupsVisible += "<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key=" + UrlEncoder.encode(group2.mGroupName) + "\">" + escapeHtml(group2.mGroupName) + "</a><br>";
				}
			}
			sb.append("<tr><td class=summaryLabel>Groups Visible: </td><td  class=summaryInfo>");
			sb.append(groupsVisible);
			sb.append("</td></tr>\n");

			sb.append("<tr><td>&nbsp;</td></tr>\n");
			sb.append("</table></DIV></td></tr>\n");
		}
		sb.append("</table>\n");

		// The group table is complete here and is stored before the user table is built in a
		// separate buffer.
		req.mCurrent.put("groupSummary",sb.toString());

		StringBuffer usersSB = new StringBuffer();

		usersSB.append("<table class=summary>");
		Hashtable users = infoObj.getHashtable(infoObj.USERS);
		// Keys of the USERS hashtable are walked through SortedEnumeration, and each key is looked
		// up as a UserProfile.
		Enumeration userOrderEnum = new SortedEnumeration(users.keys());
		while(userOrderEnum.hasMoreElements())
		{
			String userOrder = userOrderEnum.nextElement().toString();
			UserProfile user = bm.getUserProfile(userOrder);
			// A key with no profile gets a single Unknown User row with no expandable block, and
			// the loop moves on to the next key.
			if (user==null)
			{
				usersSB.append("<tr><td class=summaryLabel>Unknown User: </td><td class=summaryInfo>");
				usersSB.append(escapeHtml(userOrder));
				usersSB.append("</td></tr>\n");
				continue;
			}
			String tag = "";
			String flags = "";
			String type = "";
			String value = "";
			// The tag is shown in brackets only when it is non-empty, e.g. staff becomes [staff];
			// the brackets are added before escaping.
			if (user.mUserTag != null && user.mUserTag.length() > 0)
			{
				tag = "[" + user.mUserTag + "]";
			}
			if(user.es1!=null && user.es1.recipient!=null)
			{
				value += user.es1.recipient;
			}

			if(user.es2!=null && user.es2.recipient!=null)
			{
				if (value.length()>0)
				{
					value += " / ";
				}
				value += user.es2.recipient;
			}

			type = Login.getUserType(req, user.mLoginId, bm.mContextId);
			// An empty type from Login.getUserType is shown as normal.
			if ("".equals(type))
			{
				type = "normal";
			}

			// User rows use the prefix U plus mUid in the same way group rows use G, which keeps
			// user and group element ids from clashing when both tables appear together.
			usersSB.append("<tr>\n<td class=summaryLabel><IMG id=\"U");
			usersSB.append(user.mUid);
			usersSB.append("_IMG\" SRC=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" border=0 ");
			usersSB.append(" onclick=\"toggleInnerSection('U");
			usersSB.append(user.mUid);
			usersSB.append("');\">&nbsp;&nbsp;<a href=\"<SUB URLADD>&page=com.other.EditProfile&category=users&key=");
			usersSB.append(UrlEncoder.encode(user.mLoginId));
			usersSB.append("\">");
			usersSB.append(escapeHtml(user.mLoginId));
			usersSB.append("</a></td>\n");

			usersSB.append("<td>\n<DIV id=\"U");
			usersSB.append(user.mUid);
			usersSB.append("_INNER\" style=\"display: none;\"><table>");

			usersSB.append("<tr><td class=summaryLabel>Tag: </td><td class=summaryInfo>");
			usersSB.append(escapeHtml(tag));
			usersSB.append("</td></tr>\n");

			usersSB.append("<tr><td class=summaryLabel>Type: </td><td class=summaryInfo>");
			usersSB.append(escapeHtml(type));
			usersSB.append("</td></tr>");

			usersSB.append("<tr><td class=summaryLabel>Email: </td><td class=summaryInfo>");
			usersSB.append(escapeHtml(value));
			usersSB.append("</td></tr>");

			String userGroups = "";
			// Group names come from the profile's own group list, each linked to its AdminGroup
			// edit page.
			Enumeration userGroupList = user.getGroups().elements();
			while(userGroupList.hasMoreElements())
			{
				String userGroup = (String)userGroupList.nextElement();
				userGroups += "<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key=" + UrlEncoder.encode(userGroup) + "\">" + escapeHtml(userGroup) + "</a><br>";
			}
			usersSB.append("<tr><td class=summaryLabel>Groups : </td><td class=summaryInfo>");
			usersSB.append(userGroups);
			usersSB.append("</td></tr>");

			usersSB.append("<tr><td>&nbsp;</td></tr>");
			usersSB.append("</table></DIV></td></tr>\n");
		}
		usersSB.append("</table>");

		req.mCurrent.put("userSummary",usersSB.toString());

	}

	/**
	 * Returns null for null input. Otherwise each of the five HTML-special characters is replaced,
	 * e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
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
