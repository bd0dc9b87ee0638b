/*
 * Runs the area step of setup by passing the request through the AdminOne page with category area,
 * then shows this page with step four in bold.
 */
package com.other;

public class InstallAreas implements Action
{
	// Process the action
	public void process(Request r)
	{
		r.mCurrent.put("page", "com.other.AdminOne");
		r.mCurrent.put("category", "area");
		r.mCurrent.put("configsequence","1");
		HttpHandler.getInstance().processChain(r);

		r.mCurrent.put("page", "com.other.InstallAreas");
		r.mCurrent.put("STEP4", "<b>");
		r.mCurrent.put("STEP4END", "</b>");
	}
}
