/*
 * Offers two field dropdowns to an admin and, on submit, updates every bug in the current set
 * definition. Each bug is fully loaded, and its history is scanned from the last entry back for
 * one whose check field equals the given value. That entry's time is written into the target field
 * of both the entry and the bug, the bug is stored, and its id is logged. At most one history
 * entry per bug is used.
 */
package com.other;

import java.util.Vector;

/** Copies the time of the latest history entry whose checked field matches a given value
 * into a chosen user field of each bug.
 */
public class AdminChangeHistoricalEntries implements Action {
	public void process (Request request) {
      if (request.mLongTerm.get("ADMIN") == null) {
         request.mCurrent.put("page", "com.other.error");
         request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }
      // These vectors are passed as the last argument of buildFieldOptions, one for each dropdown.
      Vector exclude = new Vector();
      exclude.addElement("5");
      exclude.addElement("1001");
      Vector only = new Vector();
      only.addElement("1000");
      
      request.mCurrent.put("targetDropdown", AdminChart.buildFieldOptions(request, null, false, null, false, false, exclude));
      request.mCurrent.put("checkDropdown", AdminChart.buildFieldOptions(request, null, false, null, false, false, only));
      if (request.mCurrent.get("submit") != null) {
         int dateId = Integer.parseInt(request.getAttribute("targetField"));
         int checkId = Integer.parseInt(request.getAttribute("checkField"));
         String checkVal = request.getAttribute("checkValue");
         // An empty check value is rejected before any bug is read or changed.
         if (checkVal.length() == 0) {
           request.mCurrent.put("LOG", "You must enter a value to check against.");
           return;
         }
         SetDefinition setDef = MainMenu.getSetDefinition(request);
      	Vector bugList = ContextManager.getBugManager(request).getBugList(setDef, request);
      	StringBuffer sb = new StringBuffer();
      	for (int i = 0; i < bugList.size(); i++) {
      		BugStruct bug = (BugStruct)bugList.elementAt(i);
      		try {
      			// If loading the full bug fails, the error is logged and the bug from the list is
      			// used as is.
      			bug = QuickSearch.getFullBug(bug);
      		}
      		catch (Exception e) {
               ExceptionHandler.handleException(e);
      		}
      		if (bug.mBugHistory != null) {
      			// Scanning from the end means the match nearest the end of the history wins, and
      			// the break below stops after the first one.
      			for (int k = bug.mBugHistory.size() - 1; k >= 0; k--) {
      				BugEntry entry = (BugEntry)bug.mBugHistory.elementAt(k);
      				Object matchDate = null;
      				// Field ids above 100 map to user field index id - 100, e.g. target 105 writes
      				// user field 5; a target of 100 or less never matches, so nothing is written.
      				if (checkVal.equals(entry.getUserField(bug, checkId - 100)) && (dateId > 100)) {
      					// Stores the entry time as epoch milliseconds in text, on both the history
      					// entry and the bug, so the two agree.
      					entry.setUserField(new Integer(dateId - 100), "" + entry.mWhen.getTime(), bug.mContextId);
      					bug.setUserField(new Integer(dateId - 100), "" + entry.mWhen.getTime());
      					try {
      						ContextManager.getBugManager(request).storeBug(bug);
      						sb.append("<br>" + bug.mUniqueProjectId + " updated");
      					}
      					catch (Exception e) {
                        ExceptionHandler.handleException(e);
      					}
      					break;
      				}
      			}
      		}
      	}
         // Lists the updated bug ids, or stays empty when no bug matched.
         request.mCurrent.put("LOG", sb.toString());
      }
	}
}
