package com.other;

/**

	This action prompts the User to reset their password.

**/

public class ResetPassword implements Action {

    public void process(Request req) {
        // A missing login gives an empty string rather than null.
        String uname = req.getAttribute("login");
        req.mCurrent.put("key", uname);
        
        // HTML-escaped login name for display.
        req.mCurrent.put("htmlConvertedKey", 
                ListEditor.escapeHtml(uname));

		EditProfile.putChangePasswordSection(
	    				req, 
	    				false,
	    				false);
		
		// This runs after putChangePasswordSection, so M_CUST is absent afterwards even if that
		// call set it.
		req.mCurrent.remove("M_CUST");
		
		String msg = "You Must Reset Your Password";
		if(req.mCurrent.get("errorMessage") != null) {
		    // keep an existing error message in front
		    msg = req.mCurrent.get("errorMessage") + "<BR><BR>" + msg;
		}
		
		req.mCurrent.put("errorMessage", msg);
    }
}
