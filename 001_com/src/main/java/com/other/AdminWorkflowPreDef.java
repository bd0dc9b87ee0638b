/*
 * Admin action that edits a workflow's wfPreDef filter and refuses users without ADMIN or with an
 * unknown workflow name. The first visit fills the filter form and dropdowns from it. A submit
 * rebuilds wfPreDef from the request, stores the workflow and returns to the AdminWorkflow edit
 * page.
 */
package com.other;

public class AdminWorkflowPreDef implements Action {
	public void process(Request req) {

	if(req.mLongTerm.get("ADMIN") == null) {
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		return;
	}

	AdminMenu.buildBreadcrumbs(req);

	String wfName = (String)req.getAttribute("wfName");
	BugManager bm = ContextManager.getBugManager(req);
	WorkflowStruct wf = bm.getWorkflow(wfName);
	if(wf == null) {
      		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "No such workflow : " + wfName);
		return;
	}

	if(req.mCurrent.get("topSavePreDef") == null
			&& req.mCurrent.get("bottomSavePreDef") == null) { // first time through.

		// An empty filter keeps the setup calls from receiving null; it is not stored on this
		// pass.
		if(wf.wfPreDef == null) // prevent null pointer exceptions
			wf.wfPreDef = new WorkflowFilterStruct(bm.mContextId, false);
		UserProfile uProfile = (UserProfile)req.mLongTerm.get("userProfile");
		WorkflowFilterStruct.setupFilterValues(req, wf.wfPreDef, uProfile);
		WorkflowFilterStruct.setupFilterDropdowns(req, wf.wfPreDef, uProfile, false);
	} else { // time to save
		// The submitted form fully replaces the old wfPreDef filter.
		wf.wfPreDef = WorkflowFilterStruct.populateWorkflowFilterStruct(req, false);
		try {
			bm.storeWf(wf);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
		}

		// show the WF page now
      		req.mCurrent.put("page", "com.other.AdminWorkflow");
		req.mCurrent.put("key", wf.wfName);
		req.mCurrent.put("action", "edit");
		HttpHandler.getInstance().processChain(req);
	}
}
}
