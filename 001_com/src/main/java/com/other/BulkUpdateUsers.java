/*
 * For admins only, applies notification settings in bulk to every user listed in the configured
 * user table. The work happens only when the request carries update. Each user's profile is
 * fetched, then changed only for settings whose set parameter is present, then stored and re-added
 * through the bug manager. Users with no profile are skipped, and the number of profiles stored is
 * reported in errorString.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class BulkUpdateUsers extends AbstractRequestAction
implements Action
{
public void process(Request request)
{
	if (request.mLongTerm.get("ADMIN") == null)
	{
		request.mCurrent.put("page", "com.other.error");
		request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		return;
	}

	ConfigInfo config = ContextManager.getConfigInfo(request);
	BugManager bugMan = ContextManager.getBugManager(request);
	Hashtable users = config.getHashtable(ConfigInfo.USERS);
	
	if (request.mCurrent.get("update") != null)
	{
		int updated = 0;
		
		for (Enumeration e = users.keys(); e.hasMoreElements();)
		{
			String username = (String)e.nextElement();
			UserProfile profile = bugMan.getUserProfile(username);

			// if we don't have a profile object here, just ignore
			if (profile != null)
			{
				// Each setting comes as a pair of parameters. The set parameter decides whether to
				// touch the setting at all, and the presence of the value parameter decides its
				// new value. Settings without a set parameter keep each user's current value.
				if (request.mCurrent.get("setPlaintext") != null)
				{
					// Type becomes 2 when plaintext is present and 1 when it is absent; es2
					// follows the same rule with the parameters ending in 2.
					if (request.mCurrent.get("plaintext") != null)
						profile.es1.type = 2;
					else 
						profile.es1.type = 1;
				}
				
				if (request.mCurrent.get("setPlaintext2") != null)
				{
					if (request.mCurrent.get("plaintext2") != null)
						profile.es2.type = 2;
					else
						profile.es2.type = 1;
				}
				
				if (request.mCurrent.get("setDisableNotificationHeader") != null)
					profile.es1.showHeader = (request.mCurrent.get("disableNotificationHeader") == null);
				
				if (request.mCurrent.get("setDisableNotificationHeader2") != null)
					profile.es2.showHeader = (request.mCurrent.get("disableNotificationHeader2") == null);

				if (request.mCurrent.get("setDisableNotificationLinks") != null)
					profile.es1.showLinks = (request.mCurrent.get("disableNotificationLinks") == null);
				
				if (request.mCurrent.get("setDisableNotificationLinks2") != null)
					profile.es2.showLinks = (request.mCurrent.get("disableNotificationLinks2") == null);
					
				if (request.mCurrent.get("setDisableNotificationDetails") != null)
					profile.es1.showDetails = (request.mCurrent.get("disableNotificationDetails") == null);
				
				if (request.mCurrent.get("setDisableNotificationDetails2") != null)
					profile.es2.showDetails = (request.mCurrent.get("disableNotificationDetails2") == null);
					
				if (request.mCurrent.get("setDisableNotificationHistory") != null)
					profile.es1.showHistory = (request.mCurrent.get("disableNotificationHistory") == null);
				
				if (request.mCurrent.get("setDisableNotificationHistory2") != null)
					profile.es2.showHistory = (request.mCurrent.get("disableNotificationHistory2") == null);
				
				if (request.mCurrent.get("setDisableSkipSubmitter") != null)
					profile.mDisableSkipSubmitter = (request.mCurrent.get("disableSkipSubmitter") != null);
				
				if (request.mCurrent.get("setDisableSkipSubmitter2") != null)
					profile.mDisableSkipSubmitter2 = (request.mCurrent.get("disableSkipSubmitter2") != null);
				
				// now we just store the user data back in the database and cache
				try
				{
					bugMan.storeUser(profile);
					bugMan.addUserProfile(profile);
                                        // Counts only users whose store and re-add both finished;
                                        // a failure goes to ExceptionHandler, and the loop
                                        // continues with the next user.
                                        updated++;
				}
				catch (Exception ee) { ExceptionHandler.handleException(ee); }
			}
		}
                request.mCurrent.put("errorString", "<br><br><span style=\"color: red;\">Updated " + updated + " User Profile(s)</span><br><br>");

	}
	
	
}
}
