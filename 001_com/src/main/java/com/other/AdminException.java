/*
 * Shows administrators the stack traces held by ExceptionHandler, clearing them first when the
 * clear parameter is present.
 */
package com.other;

public class AdminException implements Action {

	public void process(Request request) {
		
		if (request.mLongTerm.get("ADMIN") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		AdminMenu.buildBreadcrumbs(request);
		
		if (request.mCurrent.get("clear") != null) {
			ExceptionHandler.getInstance().clear();
		}
		
		request.mCurrent.put("exceptions", ExceptionHandler.getInstance().getStackTrace());
	}
	
}
