/*
 * Wipes all bug and attachment data after an admin confirms, otherwise returns to the data import
 * page.
 */
package com.other;

import java.util.Enumeration;

public class EmptyDataConfirm implements Action
{
    public void process( Request request )
    {
	if(request.mLongTerm.get("ADMIN") == null)
	{
	    request.mCurrent.put("page","com.other.error");
	    request.mCurrent.put("errorMessage",  "<SUB sErrorNoPermission>");
	    return;
	}

	BugManager bm = ContextManager.getBugManager (request);

	// Only the ok parameter triggers the deletion; any other submission leaves the data alone.
	if (request.mCurrent.get ("ok") != null)
	{
	    try
	    {
		// Stored data is deleted first, then the in-memory list is reset to match.
		bm.getStorageHelper().deleteBugData();
		bm.resetBugList();

		// fix the projects
		//
		Enumeration eaml = bm.getProjectList().elements();
		while (eaml.hasMoreElements())
		{
		    Project p = (Project) eaml.nextElement();
		    // Projects that had issued numbers have their counter set back to 1; projects at 0 are
		    // left unchanged.
		    if (p.mCount > 0)
		    {
			p.mCount = 1;
			p.storeProject();
		    }
		}

		bm.getAttachmentStorageHelper().deleteAttachmentData();
		bm.resetAttachmentList();
	    
		request.mCurrent.put("page","com.other.info");
		request.mCurrent.put("infoMessage", "done");
	    }
	    catch (Exception e)
	    {
		// A failure is logged and no info page is set, so the done message appears only when every
		// step succeeds.
		ExceptionHandler.handleException (e);
	    }
	}
	else
	{
	    request.mCurrent.put("page","com.other.AdminDataImport");
	    HttpHandler.getInstance().processChain(request);
	}
    }
}
