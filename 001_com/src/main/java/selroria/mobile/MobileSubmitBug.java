package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
 *  Submit the bug and map the resulting page to its mobile version.
 * 
 */
public class MobileSubmitBug implements Action {
  
  /**
   * Process the bug. And if success, go to ViewBug page.
   *
   * @param    inRequest           Request object with data.
   * 
   */
  public void process(Request inRequest) {
    inRequest.mLongTerm.put("MOBILE", "1");
    
    inRequest.mCurrent.put("page", "com.other.SubmitBug");
    HttpHandler.getInstance().processChain(inRequest);
    
    /*  Switch the resulting page to the mobile one  */
    String targetPage = (String)inRequest.mCurrent.get("page");
    if (targetPage.equals("com.other.SubmitBug")) {
    	// Stay on the submit page
    	inRequest.mCurrent.put("page", MobileSubmitBug.class.getName());
    } else if (targetPage.equals("com.other.ViewBug")) {
    	inRequest.mCurrent.put("page", MobileViewBug.class.getName());
    } else {
    	inRequest.mCurrent.put("page", MobileMainMenu.class.getName());
    	HttpHandler.getInstance().processChain(inRequest);
    }
    
  }
}
