package com.other;

import java.util.Hashtable;

/**
 * Action that sets the users current context.
 */
public class SwitchContext implements Action {
	
	/**
	 *	Switch Context - switch a user's context.  When the user is not currently logged in to this
	 *					 context we display an error message.
	 */
	public static void switchContext(Request aRequest) {
				
		try {
			String strContext = (String)aRequest.mCurrent.get("CONTEXT");
			
			// If the context or the table is missing, the request is left unchanged.
			if ((strContext == null) || (aRequest.mLongTerm == null) || (aRequest.mLongTerm.get("longTermTable") == null)) {
				return;
			}
			
			// A non-numeric CONTEXT throws here, and the catch below handles it.
			Integer contextId = Integer.valueOf(strContext);
			Hashtable contextHash = (Hashtable)((Hashtable)aRequest.mLongTerm.get("longTermTable")).get(contextId);
		
			if (contextHash == null) {
				// The user is attempting to access a context that they do not have permission to access,
				// so we log out the user and display the default Error page
			
				SessionTable.logout(aRequest);
				aRequest.mCurrent.put("page", "com.other.error");
				aRequest.mCurrent.put("errorMessage", "Unauthorized Track Access [CONTEXT " + strContext + "] : logging out");
				
			}
			else {
				// From here on, mLongTerm is the per-context table. Storing CONTEXT lets later
				// code read the current context id from it.
				aRequest.mLongTerm = contextHash;
				aRequest.mLongTerm.put("CONTEXT", contextId);
			}	
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	
	public void process(Request aRequest) {
		switchContext(aRequest);
		
		aRequest.mCurrent.put("page", "com.other.MainMenu");
							
		HttpHandler.getInstance().processChain(aRequest);
	}			
}
