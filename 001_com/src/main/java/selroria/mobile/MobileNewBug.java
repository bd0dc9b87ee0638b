/*
 * Runs the desktop new-bug action with the MOBILE marker set, then names its own class as the page
 * to render.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class MobileNewBug implements Action {
	public void process(Request inRequest) {
		inRequest.mLongTerm.put("MOBILE", "1");
		inRequest.mCurrent.put("page", "com.other.NewBug");
		
		HttpHandler.getInstance().processChain(inRequest);
		inRequest.mCurrent.put("page", MobileNewBug.class.getName());
	}

}
