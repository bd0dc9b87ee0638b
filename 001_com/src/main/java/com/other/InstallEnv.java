/*
 * Runs the environment step of setup by passing the request through the AdminOne page with
 * category env, then shows this page with step five in bold.
 */
package com.other;

public class InstallEnv implements Action
{
	// Process the action
	public void process(Request r)
	{
		r.mCurrent.put("page", "com.other.AdminOne");
		r.mCurrent.put("category", "env");
		r.mCurrent.put("configsequence","1");
		HttpHandler.getInstance().processChain(r);

		r.mCurrent.put("page", "com.other.InstallEnv");
		r.mCurrent.put("STEP5", "<b>");
		r.mCurrent.put("STEP5END", "</b>");
	}
}
