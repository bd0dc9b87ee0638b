package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
 * Modify bug.
 * 
 * 
 */
public class MobileModifyBug implements Action {
  
  /**
   * Process the modify bug request.
   *
   * @param    inRequest           Request object with data.
   * 
   */
  public void process(Request inRequest) {
    inRequest.mLongTerm.put("MOBILE", "1");
    // Fills the dashboard counts before the desktop action runs. The mobile page then renders the
    // shared request data.
    MobileDashboard.setupDashboard(inRequest);
    
    inRequest.mCurrent.put("page", "com.other.ModifyBug");
    HttpHandler.getInstance().processChain(inRequest);
    
    /*  Show the result with the mobile page */
    inRequest.mCurrent.put("page", MobileModifyBug.class.getName());
  }
}
