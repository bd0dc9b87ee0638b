/*
 * Admin action that edits which users and groups a workflow allows (wfAccess, wfAccessGroup) and
 * denies (wfDeny, wfDenyGroup). The first visit builds two sets of dropdowns for each list: plain
 * ones under the field names, and user and group ones, the group one built with "gdhOverride",
 * which getDualDropdown combines into a labelled control. A submit reads all four lists, checks
 * that every user name resolves to a profile, stores the workflow and returns to the AdminWorkflow
 * edit page.
 */
package com.other;

import java.util.Enumeration;

public class AdminWorkflowRestriction implements Action {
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

	if(req.mCurrent.get("topSaveRestriction") == null 
		&& req.mCurrent.get("bottomSaveRestriction") == null) { // first time through.

		ConfigInfo info = ContextManager.getConfigInfo(req);
		// Each dropdown is pre-selected with the workflow's current access or deny entries.
		req.mCurrent.put("wfAccess",
			info.getDropdown(req, "users", "", wf.wfAccess, null, true));
		req.mCurrent.put("wfAccessGroup",
			info.getDropdown(req, "group", "", wf.wfAccessGroup, null, true));

		req.mCurrent.put("userDropdownAccess",
			info.getDropdown(req, "users", "", wf.wfAccess, null, true));
		req.mCurrent.put("groupDropdownAccess",
			info.getDropdown(req, "group", "gdhOverride", wf.wfAccessGroup, null, true));
		WorkflowFilterStruct.getDualDropdown(req, "<SUB sWfAccess>", "WfAccess", "wfAccess",
			"wfAccessGroup", "userDropdownAccess", "groupDropdownAccess",
			"MULTIPLE SIZE=4 class=formInput", "", "", "<SUB sMultipleSelectNotes>");

		req.mCurrent.put("wfDeny",
			info.getDropdown(req, "users", "", wf.wfDeny, null, true));
		req.mCurrent.put("wfDenyGroup",
			info.getDropdown(req, "group", "", wf.wfDenyGroup, null, true));

		req.mCurrent.put("userDropdownDeny",
			info.getDropdown(req, "users", "", wf.wfDeny, null, true));
		req.mCurrent.put("groupDropdownDeny",
			info.getDropdown(req, "group", "gdhOverride", wf.wfDenyGroup, null, true));
		WorkflowFilterStruct.getDualDropdown(req, "<SUB sWfDeny>", "WfDeny", "wfDeny",
			"wfDenyGroup", "userDropdownDeny", "groupDropdownDeny",
			"MULTIPLE SIZE=4 class=formInput", "", "", "<SUB sMultipleSelectNotes>");
	} else { // save
                try {
			// The first user name without a profile ends on the error page, which names it, and
			// the workflow is not stored; group names are not checked.
			wf.wfAccess = FilterStruct.getCriteriaVector(req, "wfAccess");
			for(Enumeration e = wf.wfAccess.elements(); e.hasMoreElements();) {
				String user = (String)e.nextElement();
				UserProfile profile = bm.getUserProfile(user);
				if(profile == null) {
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "invalid username : " + user);
					return;
				}
			}
			wf.wfAccessGroup = FilterStruct.getCriteriaVector(req, "wfAccessGroup");

			wf.wfDeny = FilterStruct.getCriteriaVector(req, "wfDeny");
			for(Enumeration e = wf.wfDeny.elements(); e.hasMoreElements();) {
				String user = (String)e.nextElement();
				UserProfile profile = bm.getUserProfile(user);
				if(profile == null) {
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "invalid username : " + user);
					return;
				}
			}
			wf.wfDenyGroup = FilterStruct.getCriteriaVector(req, "wfDenyGroup");

			// save to db
			bm.storeWf(wf);
                } catch(Exception e) {
                        // Any exception, including a failed store, is only logged, and the
                        // redirect below still runs.
                        ExceptionHandler.handleException(e);
                }

        	// show the WF page now
                req.mCurrent.put("page", "com.other.AdminWorkflow");
        	// Re-dispatching with key and action "edit" shows the AdminWorkflow editor for this
        	// workflow in the same request.
        	req.mCurrent.put("key", wf.wfName);
        	req.mCurrent.put("action", "edit");
        	HttpHandler.getInstance().processChain(req);
	}
}
}
