/*
 * Lets an admin view the SOAP log of the current context. A submit sets logging on or off from the
 * "enable" checkbox, and "clear" empties the log. The page then shows the checkbox state and the
 * HTML-escaped log text.
 */
package com.other;

/**
 * AdminSoapLog:  an action class to let one view FIT's SOAP log.
 *
 */
public class AdminSoapLog implements Action {

    public void process( Request request ) {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.buildBreadcrumbs(request);


	    int context = ContextManager.getContextId(request);

        // Submit and clear are checked independently. A request carrying both applies the enable
        // setting first, then clears the log.
        if (request.mCurrent.get("submit") != null){
	        boolean enabled = request.getCheckboxValue("enable");
            SoapLogger.getInstance(context).setLoggingEnabled(enabled);
        }

		if (request.mCurrent.get("clear") != null){
			SoapLogger.getInstance(context).clearLog();
		}

		if (SoapLogger.getInstance(context).isLoggingEnabled()){
        	request.mCurrent.put("enableChecked", "CHECKED");
		}

		// The log text is escaped through ModifyBug.escapeHTML before being put on the page.
		request.mCurrent.put("exceptions", ("\n\nLog:\n" +
                ModifyBug.escapeHTML(SoapLogger.getInstance(context).getLog(), request, true)));
    }
}
