/*
 * Logs the session out, resets to the default page and login form, and expires any Login cookie.
 * If the alternateLogin global property is set, it then swaps in a raw 303 redirect to that
 * address.
 */
package com.other;

public  class   Logout implements Action 
{
	public  void    process(Request request) 
	{
		SessionTable.logout(request);
		request.mCurrent.put("page", HttpHandler.getInstance().mDefault);
		Login.setUpLoginPage(request);
		if (request.mCookies.get("Login") != null)
		{
			// An empty, past-dated value makes the browser discard the cookie.
			request.mHttpHeaders.addElement("Set-Cookie: " + "Login" + "=; Path=/; Version=1; Expires=Mon, 01-Jan-2001 01:01:01 GMT");
		}
		// note that if successful this calls an http redirect
		redirectToAlternateLogin ((String) ContextManager.getGlobalProperties(request).get("alternateLogin"), request);
	}
	
	
	public static boolean             redirectToAlternateLogin(String redirectURL, Request request) 
	{
		if (redirectURL != null && redirectURL.length() > 0) {
			if (!(redirectURL.startsWith("http://") || redirectURL.startsWith("https://")))
				redirectURL = "http://" + redirectURL;
			request.mCurrent.put("RAW", "HTTP/1.1 303\r\nLocation: " + redirectURL + "\r\n\r\n");
			return true;
		}
		return false;
	}
}
