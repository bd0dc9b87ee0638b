/*
 * Runs the users step of setup by running AdminUsers with the master group stored in the session
 * as the selected group, then shows this page with step two in bold.
 */
package com.other;

import java.util.Vector;

public class InstallUsers implements Action
{
	// Process the action
	public void process(Request r)
	{
		AdminUsers au = new AdminUsers();

		Vector v = new Vector();
		v.addElement(Group.MASTERGROUP);
		r.mLongTerm.put("group",v);
		r.mCurrent.put("configsequence","1");
		au.process(r);

		r.mCurrent.put("page", "com.other.InstallUsers");
		r.mCurrent.put("STEP2", "<b>");
		r.mCurrent.put("STEP2END", "</b>");
}
}
