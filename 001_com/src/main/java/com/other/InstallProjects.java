/*
 * Runs the project step of setup, but only once at least one user profile has the admin user type.
 * Otherwise it sends the request back to the users page with an error. On success it passes the
 * request through AdminOne with category project, then shows this page with step three in bold.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class InstallProjects implements Action
{
	// Process the action
	public void process(Request r)
	{

		BugManager bm = ContextManager.getBugManager(r);

		// make sure admin user exists
		Hashtable uphash = bm.getUserProfileList();

		boolean adminFound = false;
		Enumeration e = uphash.elements();
		while(e.hasMoreElements())
		{
			UserProfile up = (UserProfile)e.nextElement();
			// Null entries in the profile table are skipped.
			if(up != null)
			{
				if("admin".equals(Login.getUserType(r, up.mLoginId,bm.mContextId)))
				{
					adminFound = true;
					break;
				}
			}
		}
		if(!adminFound)
		{
			r.mCurrent.put("page", "com.other.InstallUsers");
			r.mCurrent.put("errorString", "<SUB sNoAdminUsersError>");
			HttpHandler.getInstance().processChain(r);
			// Returning here keeps the users page as the chosen page instead of overwriting it
			// below.
			return;
		}

		r.mCurrent.put("page", "com.other.AdminOne");
		r.mCurrent.put("category", "project");
		r.mCurrent.put("configsequence","1");
		HttpHandler.getInstance().processChain(r);

		r.mCurrent.put("page", "com.other.InstallProjects");
		r.mCurrent.put("STEP3", "<b>");
		r.mCurrent.put("STEP3END", "</b>");
	}
}
