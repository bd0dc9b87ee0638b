/*
 * Records an email response or forwarded issue on a bug and sends it out. It optionally saves the
 * user's new signature, builds the recipient list from the submitted notify field, and writes a
 * history entry that starts with the recipients, subject and body. It then stores the bug, reads
 * any attachments, reloads the bug, renders ViewBug and sends the basic mail and the standard
 * notifications. Any failure inside the main block sends the request to the error page.
 */
package com.other;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

public class EmailResponse implements Action
{
    public void process (Request request)
    {
	BugManager bm = ContextManager.getBugManager(request);
	UserProfile up = (UserProfile)request.mLongTerm.get ("userProfile");

	// get subject and body
	//
	String param = "", sendSubject = request.getAttribute ("responseSubject"),
	       sendComment = request.getAttribute ("responseComment"),
	       sendSignature = request.getAttribute ("responseSignature");

	// first, if requested, save new signature
	//	
	if (!sendSignature.equals (up.mSignature))
	{
	    // The new signature is stored only when it differs from the saved one and the
	    // saveSignature checkbox came in as "on".
	    try
	    {
		if ("on".equals (request.getAttribute ("saveSignature")))
		{
		    // store this signature
		    //
		    up.mSignature = sendSignature;
		    bm.storeUser (up);
		}
	    }
	    catch (Exception e)
	    {
		ExceptionHandler.handleException (e);
	    }
	}
	
	//   now tack signature on at the end
	//
	sendComment = sendComment + "\r\n" + sendSignature;
	
	// The notify list field depends on which submit button was pressed; if neither was, param
	// stays empty.
	if (request.mCurrent.get ("respondSubmit") != null)
	{
	    // now add user specified notifications
	    //
	    param = request.getAttribute ("mNotifyList_RS");
	}
	else if (request.mCurrent.get ("forwardSubmit") != null)
	{
	    param = request.getAttribute ("mNotifyList_FW");
	}
	
	// collect recipients and make a string out of them
	//
    	String recipients = BugStruct.extractNotifyElements (request, bm.mContextId, param, "");

	// In email-issue mode the forward subject and comment replace the response ones, so the
	// signature appended above is dropped.
	boolean formailissue = request.mCurrent.get ("forEmailIssue") != null;
	String message = "<SUB sOptionEmailResponse>: " + recipients + "\r\n--\r\n";
	if (formailissue)
	{
	    message = "<SUB sOptionEmailIssue>: " + recipients + "\r\n--\r\n";
	    sendComment = request.getAttribute ("forwardComment");
	    sendSubject = request.getAttribute ("forwardSubject");	    
	}
	message    += sendSubject + "\r\n";
	message    += sendComment + "\r\n";
	// Template tags such as the option labels are resolved before the text becomes a bug entry.
	message 	= HttpHandler.subst (message, request, null);

        Properties pro = ContextManager.getGlobalProperties(request);
	
	try 
	{
	    BugStruct bug2 = bm.loadBug( Long.parseLong (request.getAttribute ("mId")), false);

	    WorkflowStruct wf = WorkflowStruct.matchWf (request, bug2, null);

	    // The entry keeps the bug's current status and assignee, so adding it does not change
	    // either.
	    BugEntry be = new BugEntry(request.getAttribute ("login"), bug2.mCurrentStatus, bug2.mCurrentAssignedTo, message, new Date());
						       
	    // is response suppressed
	    //
	    if (request.mCurrent.get ("responseSuppress") != null)
	    {
		// When suppressed, the recipients are exposed to the page and a note is traced on the
		// entry in place of notifications.
		request.mCurrent.put ("responseRecipients", recipients);
		be.setTraceField(bug2.mContextId, MainMenu.NOTES, HttpHandler.subst ("<SUB sResponseNotificationSuppressed>", request, null));
	    }

	    bug2.addBugEntry(be);
	    bm.storeBug(bug2);

	    // take care of attachments
	    //
	    if (pro.get ("enableResponseAttachments") != null || 
		(pro.get ("enableEmailIssueAttachments") != null && formailissue))
	    {
		Hashtable globalprops = ContextManager.getGlobalProperties(0);

		String tmpdir = "", prefix="";
		// Email-issue attachment fields carry the "1_" prefix.
		if (formailissue) prefix="1_";

		int numattachments = SubmitBug.checkAttachmentPrompts ( request, pro, prefix);

		double attachmentMaxFileSize = -1.0;
		try 
		{
			// If the property is missing, get returns null, the string becomes "null" and parsing
			// fails, so the limit stays -1.0.
			attachmentMaxFileSize = (new Double(globalprops.get ("attachmentMaxFileSize") + "")).doubleValue();
		} catch (Exception e) {}
		
		boolean confirmbeforeupload = false;
		String filename = "";
		SubmitBug.readAttachments (request, bug2, tmpdir, numattachments, prefix, null, attachmentMaxFileSize, confirmbeforeupload,filename);		
	    }

	    // Reloaded so the rendered page and the mail see attachments that readAttachments stored.
	    bug2 = bm.loadBug (bug2.mId);  // make sure it has all the attachments

	    request.mCurrent.put ("bugId", "" + bug2.mId);
	    request.mCurrent.put ("page", "com.other.ViewBug");
	    
	    HttpHandler.getInstance().processChain(request);
	    
	    // The basic mail goes out only for responses; forwarded issues rely on the notifications
	    // below.
	    if (!formailissue) MailManager.sendBasicEmail (request, bug2, recipients, sendSubject, sendComment);

	    request.mCurrent.put ("basicResponseMess", "<SUB sOptionEmailResponse>: " + BugStruct.notifyListWithTags (bm.mContextId, recipients, ", ") + "<BR>");

	    if (request.mCurrent.get ("responseSuppress") == null)
		SubmitBug.sendNotifications (request, bug2, up, wf, request.getAttribute ("login"));
	} 
	catch (Exception e) 
	{
	    ExceptionHandler.handleException(e);
	    // An error message set earlier is kept; the exception text fills it only when empty.
	    if (request.getAttribute ("errorMessage").length() == 0)
		request.mCurrent.put ("errorMessage", e.toString());
	    
	    request.mCurrent.put ("page", "com.other.error");
	    
	    HttpHandler.getInstance().processChain(request);
	}
    
    }
}
