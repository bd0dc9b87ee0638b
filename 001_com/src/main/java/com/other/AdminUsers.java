package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin page of the users of a track (the USERS list: login -> stored password, with
 * "||admin" or "||readonly" after it for those user types). It adds users, and through the
 * list actions deletes and orders them; a user's profile is edited on EditProfile.
 */
public class AdminUsers extends AbstractRequestAction implements Action
{
	/**
	 * Stored as the password of a user added without one. Login lets such a user in and
	 * makes them set a password; typed as a password it counts as an empty one.
	 */
	public static final String NOPASSWORD = "*NOPASSWORD*";

	public void process(Request request)
	{
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(request);

		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bm = ContextManager.getBugManager(request);
		String category = ConfigInfo.USERS;
		Hashtable users = config.getHashtable(category);

		// List actions run before the add. A delete that needs confirmation has already run
		// ConfirmDelete here, yet this page still renders afterwards.
		processListAction(request, users, category);

		try
		{
			String action = request.getAttribute("action");
			// An add needs both action=add and the add button value.
			if ("add".equals(action) && request.mCurrent.get("add") != null)
			{
				// The key is cleaned before it is trimmed, and a missing key becomes blank.
				String key = sanitizeName(request.getAttribute("key"));
				key = (key == null) ? "" : key.trim();
				String password = request.getAttribute("password");
				String retype = request.getAttribute("retype");
				if (key.length() == 0)
				{
					request.mCurrent.put("errorMessage", "<b>Error: User name cannot be blank</b>");
				}
				else if (users.get(key) != null)
				{
					request.mCurrent.put("errorMessage", "<b>Error: User " + ListEditor.escapeHtml(key) + " already exists</b>");
				}
				else if (password != null && retype != null && !password.equals(retype))
				{
					request.mCurrent.put("errorMessage", "<b><SUB sError>: <SUB sNoPasswordsMatch></b>");
				}
				else
				{
					addUser(request, users, key, password, request.getAttribute("userTag"),
							request.getAttribute("emailAddress"), request.getAttribute("userType"),
							request.getAttributes("groupList"), request.getAttribute("testSpecType"), bm);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		request.mCurrent.put("existing", renderListHtml(users, category, "com.other.EditProfile", "<SUB sEdit>"));
		request.mCurrent.put("groupList", config.getDropdown(request, ConfigInfo.GROUPS, null, null, null, true));
		request.mCurrent.put("menu", config.getDropdown(request, category, ""));
		if (users instanceof DropdownHashtable)
		{
			request.mCurrent.put("sort" + ((DropdownHashtable) users).getSortOrder() + "checked", "checked");
		}
	}

	/**
	 * Adds (or replaces) a user in bm's track: the entry of the USERS list and the profile.
	 *
	 * @param request a standard request object
	 * @param users the USERS list of the track
	 * @param login the login name
	 * @param password the password in clear; null or empty stores NOPASSWORD
	 * @param usertag the short name shown for the user, or null
	 * @param email the notification address, or null
	 * @param userType "admin", "readonly" or anything else for a normal user
	 * @param groups the groups of the user; null or none gives the master group
	 * @param testSpecType the test specification type of the user (selroria.fts), or null
	 * @param bm the BugManager of the track
	 */
	public void addUser(Request request, Hashtable users, String login, String password, String usertag,
			String email, String userType, String[] groups, String testSpecType, BugManager bm)
	{
		try
		{
			String stored;
			// A password of null or empty stores NOPASSWORD, whatever enforceDiffChars says.
			if (password == null || password.length() == 0)
			{
				stored = NOPASSWORD;
			}
			else if (ContextManager.getGlobalProperties(0).get("enforceDiffChars") == null)
			{
				// When enforceDiffChars is set, the password is stored as given instead.
				stored = Login.getEncryptedPassword(password);
			}
			else
			{
				stored = password;
			}
			if ("admin".equals(userType))
			{
				// The type follows the stored password, so a new admin with no password stores
				// "*NOPASSWORD*||admin".
				stored += "||admin";
			}
			else if ("readonly".equals(userType))
			{
				stored += "||readonly";
			}

			// An existing profile is reused. Only the non-empty usertag, email and testSpecType
			// overwrite it, but its groups are always replaced.
			UserProfile profile = (UserProfile) bm.getUserProfileList().get(login);
			if (profile == null)
			{
				profile = new UserProfile(bm.mContextId);
				profile.init(login);
			}
			if (usertag != null && usertag.length() > 0)
			{
				profile.mUserTag = usertag;
			}
			if (email != null && email.length() > 0)
			{
				profile.es1.recipient = email;
			}
			Vector groupVector = new Vector();
			for (int i = 0; groups != null && i < groups.length; i++)
			{
				if (groups[i] != null && groups[i].length() > 0 && !groupVector.contains(groups[i]))
					groupVector.addElement(groups[i]);
			}
			// Blank and repeated group names are dropped first, so a list of only blanks also
			// gives the master group.
			if (groupVector.isEmpty())
			{
				groupVector.addElement(Group.MASTERGROUP);
			}
			profile.setGroups(groupVector);
			if (testSpecType != null && testSpecType.length() > 0)
			{
				profile.mTestSpecType = testSpecType;
			}
			// The profile is stored before the USERS entry. If storeUser throws, the list is left
			// unchanged.
			bm.storeUser(profile);

			// storing the list also rebuilds the user tags from the profiles
			users.put(login, stored);
			ConfigInfo.getInstance(bm.mContextId).updateHashtable(ConfigInfo.USERS, users);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			// A null request is allowed. Then the failure is only logged.
			if (request != null)
			{
				request.mCurrent.put("errorMessage", "<SUB sErrorSeeExceptionLog>");
			}
		}
	}
}
