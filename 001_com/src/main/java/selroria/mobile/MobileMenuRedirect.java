/*
 * Runs the desktop redirect action, then maps the page request attribute to a mobile page and runs
 * it. The main menu and bug filter go to MobileMainMenu, bug view goes to MobileViewBug, and
 * anything else passes through unchanged.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class MobileMenuRedirect implements Action {

	/* (non-Javadoc)
	 * @see com.other.Action#process(com.other.Request)
	 */
	public void process(Request inRequest) {
		
		inRequest.mCurrent.put("page", "com.other.MenuRedirect");
		HttpHandler.getInstance().processChain(inRequest);
		
		// Redirected page
		String targetPage = inRequest.getAttribute("page");
		if (targetPage.equals("com.other.MainMenu") || 
				targetPage.equals("com.other.FilterBugs")) {
			targetPage = MobileMainMenu.class.getName();
		} else if (targetPage.equals("com.other.ViewBug")) {
			targetPage = MobileViewBug.class.getName();
		}
		
		inRequest.mCurrent.put("page", targetPage);
		HttpHandler.getInstance().processChain(inRequest);
	}
}
