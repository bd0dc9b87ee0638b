/*
 * Handles the edit-attachment page for the attachment named by the request's attId: it shows an
 * error page when the attachment is missing, saves a new comment on submit, or deletes the
 * attachment on delete. A deletion first adds a detach note to the owning bug's history and stores
 * the bug. The chosen outcome is written into req.mCurrent as page, message and form fields.
 */
package com.other;

import java.util.Hashtable;

/**
 *	The action invoked when the 'edit attachment' page is submitted
 */
public class EditAttachment implements Action {

	public void process(Request req) {

		BugManager mgr = ContextManager.getBugManager(req);

		AttachmentDescriptor descr = mgr.getAttachment(req.getAttribute("attId"));

		//an edit attachment associated with this id could not be found
		if (descr == null) {

			// A missing attachment goes straight to the error page through processChain and
			// returns, so the form fields below are never filled.
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("HEADER1", "");
			req.mCurrent.put("HEADER2", "");
			req.mCurrent.put("FOOTER", "");
			req.mCurrent.put("errorMessage", "The attachment you are trying to access has been deleted.");
			HttpHandler.getInstance().processChain(req);
			return;
		}

		//user submitted a comment
		else if (req.mCurrent.get("submit")!=null) {
			try {
				descr.mComment = req.getAttribute("comment");
				mgr.updateAttachment(descr);
				req.mCurrent.put("errorMessage", "<SUB sCommentUpdated>");

			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				req.mCurrent.put("errorMessage", "<SUB ErrorSavingAttachment>");
			}

		} else if (req.mCurrent.get("delete")!=null) {

			try {

				//create bug trace entry
				BugStruct bug = mgr.loadBug(descr.mBugId);
				Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
				// The history entry reuses the bug's current status and assignee, so the only
				// thing it records is the detachment.
				BugEntry traceEntry = new BugEntry(req.getAttribute("login"), bug.mCurrentStatus, bug.mCurrentAssignedTo, "");
				// The note is substituted once here, so the history entry and the shown message
				// hold the same text.
				String resultMsg = HttpHandler.subst("<SUB sDetachNote> " + descr.mOriginalFilename, null, strings);
				traceEntry.setTraceField(bug.mContextId, MainMenu.ATTACHMENTS, resultMsg);
				bug.addBugEntry(traceEntry);
				mgr.storeBug(bug);

				//delete
				mgr.deleteAttachment(descr);
				req.mCurrent.put("errorMessage", resultMsg);
				req.mCurrent.put("targetPage", "com.other.EditAttachment");
				req.mCurrent.put("bugId", "" + descr.mBugId);
				// Returning here leaves out the COMMENT and filename fields of the deleted
				// attachment.
				return;

			} catch (SelroriaDataAccessException e) {
				ExceptionHandler.handleException(e);
				req.mCurrent.put("errorMessage", mgr.getDataAccessError());
				// Only data-access failures switch to the error page; other failures stay on this
				// page with a message.
				req.mCurrent.put("page", "com.other.error");

			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				req.mCurrent.put("errorMessage", "<SUB ErrorDeletingAttachment>");
			}
		}

		if (descr != null && descr.mComment != null) {
			req.mCurrent.put("COMMENT", descr.mComment);
		}
		if (descr != null && descr.mOriginalFilename != null) {
			req.mCurrent.put("filename", descr.mOriginalFilename);
		}
		req.mCurrent.put("bugId", new StringBuffer().append("").append(descr.mBugId).toString());
		req.mCurrent.put("targetPage", "com.other.EditAttachment");
	}
}
