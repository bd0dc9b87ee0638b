/*
 * Sets a page flag when the disableRowHighlight global property exists, whatever its value.
 */
package com.other;

public class FitJavaScript implements Action, SecurityOverride {
	public void process(Request req) {
		if (ContextManager.getGlobalProperties(req).getProperty("disableRowHighlight") != null) {
			req.mCurrent.put("DISABLEROWHIGHLIGHT", "_TRUE");
		}
	}
}
