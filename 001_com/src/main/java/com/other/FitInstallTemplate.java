/*
 * Stores the chosen template and the selected modules in long-term request data, with the modules
 * joined by trailing spaces (for example "a b "), then moves on to the user step.
 */
package com.other;

public class FitInstallTemplate implements SecurityOverride, Action {
	public void process(Request req) {
		String templateName = req.getAttribute("template");

		req.mLongTerm.put("installTemplate", templateName);
		String[] mActiveModules = req.getAttributes("module");

		if (mActiveModules != null && mActiveModules.length > 0) {
			String activeModules = "";
			for (int i = 0; i < mActiveModules.length; i++) {
				activeModules += mActiveModules[i] + " ";
			}
			req.mLongTerm.put("activeModules", activeModules);
		}
		req.mCurrent.put("page", "com.other.FitInstallUsers");

	}
}
