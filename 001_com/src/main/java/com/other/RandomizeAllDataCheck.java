/*
 * Admin-only step before data randomization: non-admins get the error page, and admins get a
 * warning in the current request that every date will change.
 */
package com.other;

public class RandomizeAllDataCheck implements Action
{
	public void process(Request request)
	{
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		String html = "";
		ContextManager.getGlobalProperties(0);
		request.mCurrent.put("extraRandomizeAllDataWarning", "All dates will be changed by this operation!  As a safety precaution, you may want to first create a backup.");
	}
}
