/*
 * Lets a user change the comment of a test case attachment or delete it, then shows the shared
 * attachment edit page. The attachment comes from TestCaseManager by the request's attId, and if
 * none is found the error page is sent through the handler chain and nothing else runs. A submit
 * field saves the comment, a delete field removes the attachment, and the outcome of either is
 * reported in errorMessage.
 */
package selroria.fts;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

public class TestSpecEditAttachment implements Action	{
	public void process( Request request )	{
		TestCaseManager manager = TestCaseManager.getInstance( request );
		AttachmentDescriptor att = manager.getAttachment( (String)request.getAttribute("attId") );

		if ( att==null )	{
			request.mCurrent.put( "page", "com.other.error" );
			request.mCurrent.put( "HEADER1", "" );
			request.mCurrent.put( "HEADER2", "" );
			request.mCurrent.put( "FOOTER", "" );
			request.mCurrent.put( "errorMessage", "The attachment you are trying to access has been deleted." );
			HttpHandler.getInstance().processChain( request );
			return;
		}

		// save comment
		if ( request.mCurrent.get( "submit" ) != null )
			try	{
				att.mComment = request.getAttribute( "comment" );
				manager.updateAttachment( att );
				request.mCurrent.put( "errorMessage", "<SUB sCommentUpdated>" );
			}	catch ( Exception e )	{
				ExceptionHandler.handleException( e );
				request.mCurrent.put( "errorMessage", "<SUB ErrorSavingAttachment>" );
		}
		// delete attachment
		else if ( request.mCurrent.get( "delete" ) != null )
		{
			try
			{
				// The message takes the original filename from the descriptor before
				// deleteAttachment runs.
				String msg = "<SUB sDetachNote> " + att.mOriginalFilename;
				manager.deleteAttachment( att );
				request.mCurrent.put( "errorMessage", msg );
				request.mCurrent.put( "targetPage", "selroria.fts.TestSpecEditAttachment" );
				request.mCurrent.put( "page", "com.other.EditAttachment" );
				// Returning here skips the COMMENT and filename fields, so the page carries
				// nothing of the deleted attachment beyond the message.
				return;
			} catch (SelroriaDataAccessException e) {
				ExceptionHandler.handleException( e );
				request.mCurrent.put( "errorMessage", manager.getDataAccessError() );
				request.mCurrent.put( "page", "com.other.error" );
			} catch ( Exception e )	{
				ExceptionHandler.handleException( e );
				request.mCurrent.put( "errorMessage", "<SUB ErrorDeletingAttachment>" );
			}
		}


		if ( att!=null && att.mComment!=null )
			request.mCurrent.put( "COMMENT", att.mComment );

		if ( att!=null && att.mOriginalFilename!=null )
			request.mCurrent.put( "filename", att.mOriginalFilename );

		request.mCurrent.put( "targetPage", "selroria.fts.TestSpecEditAttachment" );
		request.mCurrent.put( "page", "com.other.EditAttachment" );
	}
}
