/*
 * Admin action that edits the flow filter of one named workflow and refuses users without ADMIN.
 * On the first visit it makes sure wfFlow exists, fills the filter form and its dropdowns from it,
 * and builds the priority-flow select row. On submit it rebuilds wfFlow from the request, stores
 * the workflow and re-dispatches to the AdminWorkflow edit page.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AdminWorkflowFlow implements Action {
	public void process(Request req) {

	if(req.mLongTerm.get("ADMIN") == null) {
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		return;
	}

	AdminMenu.buildBreadcrumbs(req);

	BugManager bm = ContextManager.getBugManager(req);
	String wfName = (String)req.getAttribute("wfName");
	WorkflowStruct wf = bm.getWorkflow(wfName);
	// An unknown workflow name ends on the error page, which names it.
	if(wf == null) {
      		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "No such workflow : " + wfName);
		return;
	}

	if(req.mCurrent.get("topSaveFlow") == null
		&& req.mCurrent.get("bottomSaveFlow") == null) { // first time through.

		UserProfile uProfile = (UserProfile)req.mLongTerm.get("userProfile");
		// An empty filter lets the form calls below run on a workflow that never had a flow; it is
		// not stored on this pass.
		if(wf.wfFlow == null)  // prevent null pointer exceptions
			wf.wfFlow = new FilterStruct(bm.mContextId, false);
        	// These markers put HTML comment tags around whatever template section uses them,
        	// hiding it on this page.
        	req.mCurrent.put("adminCommentStart", "<!--");
        	req.mCurrent.put("adminCommentEnd",  "-->");
		Filter.populateFilterForm(req, wf.wfFlow, uProfile);
		Filter.setFilterDropdowns(req, wf.wfFlow, uProfile, true);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
	        req.mCurrent.put("priFlowDropdown",
        		ci.getDropdown(req, "pri", "", wf.wfFlow.mPriorityFlow, null, true));
		addPriorityFlowRow(req, "MULTIPLE SIZE=4 class=formInput", 
				"<SUB sMultipleSelectNotes>");
	} else {
		// The whole flow filter is replaced by what was submitted, not merged with the old one.
		wf.wfFlow = FilterStruct.populateFilterStruct(req, false);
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

/**
 * Builds the priority-flow row and stores it under "builtin6". No row is built when priority's
 * field control is hidden for the user's groups. The select holds the <SUB priFlowDropdown>
 * placeholder, so the caller must put priFlowDropdown into mCurrent first. Non-empty notes add an
 * info icon whose tooltip shows them.
 */
public static void addPriorityFlowRow(Request req, String extra, String notes) {
	final int PRIORITY = 6;
	ConfigInfo info = ContextManager.getConfigInfo(req);
	Hashtable mFieldControl = info.getHashtable(info.FIELDCONTROL);	
	Vector mGroups = (Vector)req.mLongTerm.get("group");
	BugManager bu = ContextManager.getBugManager(req);
	Vector gv = bu.getGroups(mGroups);

	String control = NewBug.controlVal(req, PRIORITY, gv, mFieldControl, null, false);
	if(AdminFieldControl.STATE_HIDDEN.equals(control)) // dont show
		return;

	String priority = "<tr>"+ Filter.getSpecialValueSelect("6") + "<td class=label>"; 
	if(notes.length() > 0) {
		priority +=  "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
		"<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + notes + "\" " +
		"alt=\"" + notes + "\" border=0>" +
		"</td></tr></table>";
	}

	int colspan = 1;

	ContextManager.getGlobalProperties(0);
	priority +=  MainMenu.mTitleTable.get(MainMenu.PRIORITY)
        	+ ": </td>"
        	+ "<td class=input colspan=" + colspan + ">"
        	+ "<select name=\"mPriorityFlow\" " + extra + ">"
        	+ "<SUB priFlowDropdown>"
        	+ "</select></td></tr>";
	req.mCurrent.put("builtin" + PRIORITY, priority);
}
}
