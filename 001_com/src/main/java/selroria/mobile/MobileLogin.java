/*
 * Runs the desktop login action, then shows the mobile dashboard if login left VALIDSESSION in
 * mLongTerm, or the mobile default page if it did not.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;
import com.other.SecurityOverride;

public class MobileLogin implements Action, SecurityOverride {
	/*
	 * (non-Javadoc)
	 * @see com.other.Action#process(com.other.Request)
	 */
	public void process(Request inRequest) {
		inRequest.mCurrent.put("page", "com.other.Login");
		HttpHandler.getInstance().processChain(inRequest);
		
		Object obj = inRequest.mLongTerm.get("VALIDSESSION");
		if (obj != null) {
			inRequest.mCurrent.put("page", "selroria.mobile.MobileDashboard");
			HttpHandler.getInstance().processChain(inRequest);
		} else {
			inRequest.mCurrent.put("page", "selroria.mobile.Default");
		}
	}
}
