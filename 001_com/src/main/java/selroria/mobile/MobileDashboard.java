/*
 * Builds the mobile dashboard: priority-filtered bug counts for the current user, the current
 * group and overall, a linked list of the user's bugs, and a per-assignee status summary of the
 * active filter's bugs. setupDashboard swaps the request's filter for a priority filter and runs
 * three queries on one FilterStruct. It stores the counts in mLongTerm and then puts the user's
 * filter back. process runs the restored filter again to build SUMMARYTABLE, then sets
 * filterString and the page name. Other mobile actions call setupDashboard as well.
 */
package selroria.mobile;

import com.other.Action;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MobileDashboard implements Action {
	/**
	 * Renders one row per bug: a marker image when mPriority is 1, then a link to the mobile bug
	 * view with the HTML-escaped subject. <SUB URLADD> is left in the HTML as a placeholder.
	 */
	private static String buildBugRows(Vector inBugList, Request inRequest) {
		StringBuffer retStr = new StringBuffer();
		
		retStr.append("<table>");
		for (int i = 0; i < inBugList.size(); i++) {
			BugStruct bs = (BugStruct)inBugList.elementAt(i);
			
			retStr.append("<tr>");
			
			if (bs.mPriority == 1) {
				retStr.append("<td><IMG SRC=\"selroria/mobile/crit.png\" height=\"11\" width=\"11\" /></td>");
			} else {
				retStr.append("<td></td>");
			}
			
			retStr.append("<td>");
			
			retStr.append("<A HREF=\"<SUB URLADD>&page=selroria.mobile.MobileViewBug"
						+ "&bugId=" + bs.mId + "\">" 
						+ escapeHtml(bs.mSubject)
						+ "</A>");
			retStr.append("</td></tr>");
		}
		retStr.append("</table>");
		
		return(retStr.toString());
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; null stays null.
	 */
	private static String escapeHtml(String inText) {
		if (inText == null) {
			return(null);
		}
		StringBuffer out = new StringBuffer(inText.length());
		for (int i = 0; i < inText.length(); i++) {
			char c = inText.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return(out.toString());
	}
	
	
	/**
	 * The first pass counts bugs per status and per assignee and status. The second pass writes
	 * one column per status, one row per assignee and a totals row. Hashtable rejects null keys,
	 * so a bug with a null status or assignee throws NullPointerException.
	 */
	private void buildSummaryTable(Vector inBugList, Request inRequest) {
		ConfigInfo configInfo = ContextManager.getConfigInfo(inRequest);
		StringBuffer ret = new StringBuffer();
		Hashtable statuses = new Hashtable();
		Hashtable users = new Hashtable();
		int bugCnt = 0;
		Enumeration tmpEnum;
		for (int i = 0; i < inBugList.size(); i++) {
			BugStruct tmp = (BugStruct)inBugList.elementAt(i);
			Integer intTmp = (Integer)statuses.get(tmp.mCurrentStatus);
			if (intTmp == null) {
				statuses.put(tmp.mCurrentStatus, new Integer(1));
			} else {
				statuses.put(tmp.mCurrentStatus, new Integer(intTmp.intValue() + 1));
			}
			
			// users maps each assignee to its own status-to-count table, created on that
			// assignee's first bug.
			if (users.get(tmp.mCurrentAssignedTo) != null) {
				// Hashtable containing status and count
				Hashtable assignedUser = (Hashtable)users.get(tmp.mCurrentAssignedTo);
				Integer intTmpTwo = (Integer)assignedUser.get(tmp.mCurrentStatus);
				if (intTmpTwo == null) {
					assignedUser.put(tmp.mCurrentStatus, new Integer(1));
				} else {
					assignedUser.put(tmp.mCurrentStatus, new Integer(intTmpTwo.intValue() + 1));
				}
			} else {
				Hashtable assignedUser = new Hashtable();
				assignedUser.put(tmp.mCurrentStatus, new Integer(1));
				users.put(tmp.mCurrentAssignedTo, assignedUser);
			}
			
			
			bugCnt++;
		}
		
		ret.append("<table class=summary border=0 cellspacing=0>\n");

		ret.append("<tr class=summaryheader><th>");
		// Each header label is passed through MainMenu.checkLength with a limit of 6.
		ret.append(MainMenu.checkLength(HttpHandler.subst("<SUB sColumnAssignedTo>", inRequest, configInfo.getHashtable(ConfigInfo.STRINGS)), 6));
		ret.append("</th>");
		
		// Output status headers
		tmpEnum = statuses.keys();
		// The header and every row enumerate statuses.keys() on a table that no longer changes,
		// which gives the same order each time, so each cell lines up under its header.
		while (tmpEnum.hasMoreElements()) {
			String tmpStr = (String)tmpEnum.nextElement();
			ret.append("<th>" + MainMenu.checkLength(tmpStr, 6) + "</th>");
		}
		
		// Make the Total column header
		ret.append("<th><SUB sTotal></th></tr>\n");
		
		int rowCnt = 0;
		tmpEnum = users.keys();
		while (tmpEnum.hasMoreElements()) {
			String user = (String)tmpEnum.nextElement();
			Hashtable assignedUser = (Hashtable)users.get(user);
			
			int uTotal = 0;
			// Rows alternate between summaryrow1 and summaryrow2 by the parity of rowCnt, and the
			// totals row continues the pattern; after two assignee rows it gets summaryrow1.
			if (rowCnt % 2 == 0) {
				ret.append("<tr class=summaryrow1>");
			} else {
				ret.append("<tr class=summaryrow2>");
			}
			
			ret.append("<th align=left>" + MainMenu.checkLength(UserProfile.getTagString(user, configInfo.mContextId), 6) + "</th>");
			Enumeration statusEnum = statuses.keys();
			while (statusEnum.hasMoreElements()) {
				String statusVal = (String)statusEnum.nextElement();
				Integer intStatus = (Integer)assignedUser.get(statusVal);
				
				// A status in which the assignee has no bugs prints 0 and adds nothing to the row
				// total.
				if (intStatus == null) {
					ret.append("<td align=center>0</td>");
				} else {
					ret.append("<td align=center>" + intStatus + "</td>");
					uTotal += intStatus.intValue();
				}
			}
			
			// Now for user Total
			ret.append("<td align=center><b>" + uTotal + "</b></td></tr>\n");
			rowCnt++;
		}
		
		int total = 0;
		if (rowCnt % 2 == 0) {
			ret.append("<tr class=summaryrow1>");
		} else {
			ret.append("<tr class=summaryrow2>");
		}
		ret.append("<th><SUB sTotal>:</th>");
		tmpEnum = statuses.keys();
		while (tmpEnum.hasMoreElements()) {
			String tmpStr = (String)tmpEnum.nextElement();
			Integer intTmp = (Integer)statuses.get(tmpStr);
			ret.append("<td align=center><b>" + intTmp + "</b></td>");
			// The grand total is summed from the status counts, so it equals bugCnt, the number of
			// bugs in the list.
			total += intTmp.intValue();
		}
		ret.append("<td align=center><b>" + total + "</b></td></tr>\n");
		ret.append("</table></center><BR>\n");
		// The HTML reaches the page through mCurrent under SUMMARYTABLE and still contains <SUB
		// sTotal> placeholders.
		inRequest.mCurrent.put("SUMMARYTABLE", ret.toString());
	}
	
	
	public static void setupDashboard(Request inRequest) {
		SetDefinition setDef = MainMenu.getSetDefinition(inRequest);
		// The user's filter is kept in tmp and restored at the end, so these queries leave
		// setDef's filter as they found it.
		FilterStruct tmp = setDef.mFilterStruct;
		
		int contextID = ContextManager.getContextId(inRequest);
		FilterStruct fs = new FilterStruct(contextID);
		
		// First case is to show the user
		fs.mAssignedTo = new Vector();
		fs.mAssignedTo.addElement("CURRENT_USER");
		fs.mPriority = 1;
		fs.mPriorityOp = 3;
		
		setDef.mFilterStruct = fs;
		Vector bugList = ContextManager.getBugManager(inRequest).getBugList(setDef, inRequest);
		// Counts go to mLongTerm as strings under icon1, icon2 and icon3. Only the first query
		// renders DASHTABLE, and an empty result leaves any earlier DASHTABLE in place.
		inRequest.mLongTerm.put("icon1", "" + bugList.size());
		
		
		if (bugList != null && bugList.size() != 0) {
			inRequest.mCurrent.put("DASHTABLE", buildBugRows(bugList, inRequest));
		} 
		
		// Second case, show group
		fs.mAssignedTo.clear();
		fs.mAssignedToGroup = new Vector();
		fs.mAssignedToGroup.addElement("CURRENT_GROUP");
		
		bugList = ContextManager.getBugManager(inRequest).getBugList(setDef, inRequest);
		inRequest.mLongTerm.put("icon2", "" + bugList.size());
		
		// Third case, no assignment filter
		fs.mAssignedToGroup.clear();
		bugList = ContextManager.getBugManager(inRequest).getBugList(setDef, inRequest);
		inRequest.mLongTerm.put("icon3", "" + bugList.size());
		
		setDef.mFilterStruct = tmp;
	}
	
	public void process(Request inRequest) {
		inRequest.mLongTerm.put("MOBILE", "1");
		
		
		// Show the dashboard
		setupDashboard(inRequest);
		
		// Show a summary table
		SetDefinition setDef = MainMenu.getSetDefinition(inRequest);
		// setupDashboard has already restored the user's filter, so this query runs that filter
		// unchanged.
		Vector bugs = ContextManager.getBugManager(inRequest).getBugList(setDef, inRequest);
		buildSummaryTable(bugs, inRequest);
		
		// With no filter name the page gets an empty filterString; otherwise getFilterName(null)
		// supplies it.
		if (setDef == null || setDef.mFilterStruct == null || setDef.mFilterStruct.mFilterName == null) {
			inRequest.mCurrent.put("filterString", "");
		} else {
			inRequest.mCurrent.put("filterString", setDef.mFilterStruct.getFilterName(null));
		}
		
		inRequest.mCurrent.put("page", "selroria.mobile.MobileDashboard");
	}
}
