package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
 * View a bug page, used to view a bug page.
 * 
 * 
 */
public class MobileViewBug implements Action {
	
	/**
	 * calls the View a bug page
	 * 
	 * @param inRequest           Request object with data.
	 * 
	 */
	public void process(Request inRequest) {
	  inRequest.mLongTerm.put("MOBILE", "1");
	  // Dashboard counts are computed before the desktop view fills in the bug data. The mobile
	  // template then renders them together.
	  MobileDashboard.setupDashboard(inRequest);
	  
	  inRequest.mCurrent.put("page", "com.other.ViewBug");
	  HttpHandler.getInstance().processChain(inRequest);
	  
	  inRequest.mCurrent.put("page", MobileViewBug.class.getName());
	}
}
