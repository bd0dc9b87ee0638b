/*
 * Sends a request whose test-spec type is not "ADMIN" to the error page with a no-permission
 * message.
 */
package selroria.fts;

import com.other.Action;
import com.other.Request;

public class TestSpecAdminCheck implements Action {
	public void process(Request request)
	{
		String sAccess = TestCaseManager.getTestSpecType(request);
		// A null type also fails this check.
		if( !"ADMIN".equals(sAccess) )
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
	}
}
