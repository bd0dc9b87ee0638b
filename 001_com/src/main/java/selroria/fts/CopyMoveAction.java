package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;

public class CopyMoveAction implements Action	{

	public static final String COPY_TO = "copyTo";

	public void process(Request request)	{
		if (TestCaseManager.checkNoAccess(request, true)) return;

		collectCheckedValues(request);
		if (request.mLongTerm.get("COPY_CHECKED_VALUES")==null)
		{
			request.mCurrent.put("page", "selroria.fts.CopySource");
			request.mCurrent.put("parentId", request.mLongTerm.get("copyParentId"));
			request.mCurrent.put("errorMessage", "<SUB sFTSCopySelectError><p>");
			HttpHandler.getInstance().processChain( request );
		}

		if (request.mCurrent.get("copy")!=null)
			request.mLongTerm.put("copyOperation", "<SUB sFTSCopy>");
		if (request.mCurrent.get("move")!=null)
			request.mLongTerm.put("copyOperation", "<SUB sFTSMove>");

		if (request.mCurrent.get("copyTo")!=null)	{
			Hashtable checked = (Hashtable)request.mLongTerm.get("COPY_CHECKED_VALUES");
			int targetId = Integer.parseInt((String)request.mCurrent.get("copyTo"));
			int baseId = Integer.parseInt((String)request.mLongTerm.get("copyParentId"));

			// a move into one of the source's own children is refused
			if( "<SUB sFTSMove>".equals(request.mLongTerm.get("copyOperation")) &&
						TestCaseManager.getInstance(request).isChildOf(targetId, baseId) )
			{
				request.mCurrent.remove("copyTo");
				request.mCurrent.put("page", "com.other.error");
				request.mCurrent.put( "errorMessage",
								  "<b>Cannot move source object to one of its children.<br>"+
								  "Use copy instead, or press the BACK button "+
								  "and choose a different destination.</b><br><br>");
				return;
			}

			try	{
				TestCaseManager.getInstance(request).copyOrMoveObjects(checked, baseId, targetId,
					 (String)request.mLongTerm.get("copyOperation"), (String)request.mLongTerm.get("copyType") );
			}
			catch (Exception e)	{
				ExceptionHandler.handleException(e);
				request.mCurrent.put( "errorMessage", "Error: Copy operation failed.  See Exception Log for details." );
				request.mCurrent.put("page", "com.other.error" );
				return;
			}
			if (request.mLongTerm.get("copyOperation").equals("<SUB sFTSMove>"))	{
				request.mCurrent.put( "page", "selroria.fts.DetailRedirector" );
				request.mCurrent.put( "id", ""+targetId );
				request.mCurrent.put( "errorMessage", "<center><b><SUB sFTSCopySuccessful></b></center><br>" );
				HttpHandler.getInstance().processChain( request );
				return;
			}
			request.mCurrent.remove("copyTo");
			request.mCurrent.put( "errorMessage", "<b><SUB sFTSCopySuccessful> <SUB sFTSCopyChooseAnother>:</b>" +
					"<br><br>" );
		}

		try {
			Expander.handleExpandCollapse(request, "TS_COPY_FROM");
		}
		catch ( Exception e )	{
			ExceptionHandler.handleException( e );
			request.mCurrent.put( "errorMessage", "Error: Invalid id or function.  See Exception Log for details." );
			request.mCurrent.put("page", "com.other.error" );
			return;
		}

		ProjectList.generateProjectList(
				request,
				Expander.getExpanded(request, "TS_COPY_FROM"),
				Expander.getHtmlFunction(request),
				"");

		String parent = (String)request.getAttribute("copyParentId");

		request.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(Integer.parseInt(parent), request,
				" > <SUB sFTSCopy> <SUB copyTypeString>"));
	}

	public static void collectCheckedValues(Request request)	{
		Hashtable h = new Hashtable();
		Enumeration e = request.mCurrent.keys();
		while (e.hasMoreElements())	{
			Object k = e.nextElement();
			if (k.toString().indexOf("check")==0)
				h.put(k, "1");
		}
		if (!h.isEmpty())
			request.mLongTerm.put("COPY_CHECKED_VALUES", h);
	}
}
