/*
 * Lets administrators control the per-context event scheduling log. A submit turns logging on or
 * off from the enable checkbox, and clear empties the log. The page then gets the checkbox state
 * and the current event queue followed by the log text.
 */
package com.other;

public class AdminEventSchedulingLog implements Action {

	public void process(Request request) {
		
		if (request.mLongTerm.get("ADMIN") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		AdminMenu.buildBreadcrumbs(request);
		int ctx = ContextManager.getContextId(request);
		
		if (request.mCurrent.get("submit") != null) {
			boolean enable = request.getCheckboxValue("enable");
			ContextLogger.getInstance(ctx).setEnabled(enable);
		}
		
		if (request.mCurrent.get("clear") != null) {
			ContextLogger.getInstance(ctx).clear();
		}
		
		if (ContextLogger.getInstance(ctx).isEnabled()) {
			request.mCurrent.put("enableChecked", "CHECKED");
		}
		
		request.mCurrent.put("exceptions", "Current Queue:" + EventQueue.getInstance(ctx).printCurrentQueue() + "\n\nLog:\n" + ContextLogger.getInstance(ctx).getLog());
	}
	
}
