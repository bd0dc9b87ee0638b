/*
 * Looks up a test case attachment by the request's attachment attribute and hands it to the shared
 * ViewAttachment code and page. A data access failure shows the bug manager's data access error on
 * the error page, while any other exception only reaches the exception handler, with no page set.
 */
package selroria.fts;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.ViewAttachment;

public class TestSpecViewAttachment implements Action	{
	public void process( Request request ) {
		TestCaseManager manager = TestCaseManager.getInstance( request );
		try {
			AttachmentDescriptor att = manager.getAttachment(
					(String)request.getAttribute("attachment") );

			ViewAttachment.viewAttachment( request, manager, att );
			request.mCurrent.put( "page", "com.other.ViewAttachment" );
		} catch (SelroriaDataAccessException e) {
			ExceptionHandler.handleException( e );
			BugManager bm = ContextManager.getBugManager(request);
			request.mCurrent.put( "errorMessage", bm.getDataAccessError() );
			request.mCurrent.put( "page", "com.other.error" );
		} catch (Exception e) {
			ExceptionHandler.handleException( e );
		}
	}
}
