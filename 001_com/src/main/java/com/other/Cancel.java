package com.other;

public class Cancel implements Action 
{
	/**
	 * Returns the user to the page they came from before the cancelled action.
	 */
	public void process(Request request)
	{
		UserProfile profile = (UserProfile)request.mLongTerm.get("userProfile");
		String lastPage = "";
		String bugId = "";
		
		// if the profile isn't null, they have a last request
		//  and we proceed to go back to the last request minus
		// the action they just performed.
		if (profile != null)
		{
			// Reads the previous request's page and bugId; both stay empty when there is no
			// profile.
			lastPage = (String)profile.mLastRequest.mCurrent.get("page");
			bugId = (String)profile.mLastRequest.mCurrent.get("bugId");
		}
		
		// Cancelling a new issue goes back to the main menu, or to the Welcome page when
		// ServerConstants.PASSIT is set.
		if ("com.other.NewBug".equals(lastPage))
		{
			request.mCurrent.put("page", "com.other.MainMenu");
			if (ServerConstants.PASSIT)
				request.mCurrent.put("page", "selroria.mod.passit.Welcome");

			HttpHandler.getInstance().processChain(request);
			return;
		}
		
		// Cancelling an edit reopens that issue; a cancelType that starts with "simple" chooses
		// the simple view.
		if (("com.other.ModifyBug".equals(lastPage) || "com.other.SimpleModifyBug".equals(lastPage)) && bugId != null && bugId.length() > 0)
		{
			if (request.getAttribute("cancelType").indexOf("simple") == 0)
				request.mCurrent.put("page", "com.other.SimpleViewBug");
			else
				request.mCurrent.put("page", "com.other.ViewBug");
			
			request.mCurrent.put("bugId", bugId);

			HttpHandler.getInstance().processChain(request);
			return;
		}
		
		// default path
		request.mCurrent.put("page", ServerConstants.MAINPAGE);
		
		HttpHandler.getInstance().processChain(request);
	}
}
