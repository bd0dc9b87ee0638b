package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnonViewBug implements Action, SecurityOverride {

	public AnonViewBug() {
	    super();
	}

	public void process(Request request) {

		// We must display the proper fields which are configured in the
		// properties as well as make sure the security settings are
		// configured
		BugManager bugManager = ContextManager.getBugManager(request);

		ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		Hashtable anonProps = configInfo.getHashtable(ConfigInfo.ANON);

		// Ensure functionality is enabled
		if (anonProps.get("ENABLEBUGQUERY") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		// Page title for the anonymous detail view
		request.mCurrent.put("AnonPageTitle", "<SUB sAnonBugDetails>");
		
		// Create a set for filtering the displayed records
		SetDefinition set = new SetDefinition();
		FilterStruct secFilter = AnonQuery.buildProjectFilter(configInfo);

		// Without a project filter, the set's filter vector is left as it was, and
		// bugPassesFilters receives it unchanged.
		if (secFilter != null) {
			set.mSecFilterVector = new Vector();
			set.mSecFilterVector.addElement(secFilter);
		}

		// Get properties for displayed fields
		String ENDFIELD = (String) anonProps.get("DETAILLIST"); // required

		String bugId = null;
		try {
			// Look up the requested record and show it through ViewBug
			bugId = (String) request.getAttribute("bugId");
			if (bugId == null || "".equals(bugId)) {
				request.mCurrent.put("errorMessage", "Must specify id");
				request.mCurrent.put("page", "com.other.error");
				return;
			} else {
				// A non-numeric id throws NumberFormatException. It is reported below as an
				// invalid id, with the value HTML-escaped because it is echoed into the page.
				BugStruct bug = bugManager.getBug(Long.parseLong(bugId));
				if (FilterStruct.bugPassesFilters(set.mSecFilterVector, bug)) {
					// Break list of fields into a vector and set it into the request
					StringTokenizer tokenizer = new StringTokenizer(ENDFIELD);
					Vector vector = new Vector();

					while (tokenizer.hasMoreElements()) {
						String element = tokenizer.nextElement().toString();
						// A non-numeric DETAILLIST entry also throws NumberFormatException, so it
						// too is reported as an invalid id. A missing DETAILLIST falls to the
						// generic catch.
						vector.addElement(new Integer(element));
					}

					request.mCurrent.put("ANONFIELDS", vector);
					request.mCurrent.put("page", "com.other.ViewBug");
					request.mCurrent.put("HideLinks", "true"); // hide header links
					request.mCurrent.put("AnonLinks", "true");

					// call the real ViewBug, and remove history if need to
					HttpHandler.getInstance().processChain(request, true);
					// History is cleared when QUERYSHOWDETAILHISTORY is unset and the description
					// is not among the shown fields, or when it is exactly "0". Any other value
					// keeps the history.
					if (((anonProps.get("QUERYSHOWDETAILHISTORY") == null) && !(vector.contains(MainMenu.DESCRIPTION)))
						|| ("0".equals(anonProps.get("QUERYSHOWDETAILHISTORY")))) {
						request.mCurrent.put("bugHistory", "");
						
					}
					// The page is set back after the chain, so the request ends on this action
					// rather than on ViewBug.
					request.mCurrent.put("page", "com.other.AnonViewBug");
					
				} else {
					request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
					request.mCurrent.put("page", "com.other.error");
				}
			}
		} catch (NumberFormatException exception) {
			request.mCurrent.put("errorMessage", "Invalid id: " + ListEditor.escapeHtml(request.getAttribute("bugId")));
			request.mCurrent.put("page", "com.other.error");

		} catch (SelroriaDataAccessException exception) {
			ExceptionHandler.handleException(exception);
			request.mCurrent.put("errorMessage", bugManager.getDataAccessError());
			request.mCurrent.put("page", "com.other.error");
		} catch (Exception exception) {
			ExceptionHandler.handleException(exception);
			request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugId);
			request.mCurrent.put("page", "com.other.error");
		}

	}

}
