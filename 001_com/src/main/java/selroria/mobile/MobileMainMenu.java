/*
 * Fills the dashboard counts and runs the desktop main menu when BUGTABLE is absent. It then
 * replaces BUGTABLE with a table of the current filter's bugs, whose links open the mobile bug
 * view. It finishes by setting filterString and naming its own page for rendering.
 */
package selroria.mobile;

import com.other.Action;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Project;
import com.other.Request;
import com.other.SetDefinition;

import java.util.Vector;

public class MobileMainMenu implements Action {
	/**
	 * Builds one row per bug with the project ID, the numeric priority and the escaped subject.
	 */
	private String buildBugTable(Vector inBugList, Request inRequest) {
		StringBuffer retStr = new StringBuffer();
		
		retStr.append("<table>");
		for (int i = 0; i < inBugList.size(); i++) {
			BugStruct bug = (BugStruct)inBugList.elementAt(i);
			
			retStr.append("<tr><td>");
			// Add the Unique ID of the bug
			retStr.append(Project.getUniqueProjectId(bug));
			retStr.append("</td>");
			
			// Add the Priority
			retStr.append("<td>");
			retStr.append(bug.mPriority);
			retStr.append("</td>");
			
			// Add the subject
			retStr.append("<td>");
			retStr.append(escapeHtml(bug.mSubject));
			retStr.append("</td>");
			
			retStr.append("</tr>");
		}
		
		retStr.append("</table>");
		
		return(retStr.toString());
	}
	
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
	
	public void process(Request inRequest) {
		inRequest.mLongTerm.put("MOBILE", "1");
		MobileDashboard.setupDashboard(inRequest);
		
		// The desktop MainMenu chain sets its own page along with its data; the page is reset at
		// the end, so only the data it leaves behind is used.
		if (inRequest.mCurrent.get("BUGTABLE") == null) {
			inRequest.mCurrent.put("page", MainMenu.class.getName());
			HttpHandler.getInstance().processChain(inRequest);
		}
		
		SetDefinition setDef = MainMenu.getSetDefinition(inRequest);
		Vector bugs = ContextManager.getBugManager(inRequest).getBugList(setDef, inRequest);
		// A null or empty list leaves whatever BUGTABLE is already in mCurrent.
		if (bugs == null || bugs.size() == 0) {
			// No bugs
		} else {
			// generateBugTable is given this class as the current page and MobileViewBug as the
			// link target.
			inRequest.mCurrent.put("BUGTABLE", MainMenu.generateBugTable(0, bugs, "selroria.mobile.MobileMainMenu", inRequest, "selroria.mobile.MobileViewBug", true));
		}
		
		if (setDef == null || setDef.mFilterStruct == null || setDef.mFilterStruct.mFilterName == null) {
			inRequest.mCurrent.put("filterString", "");
		} else {
			inRequest.mCurrent.put("filterString", setDef.mFilterStruct.getFilterName(null));
		}
		
		inRequest.mCurrent.put("page", "selroria.mobile.MobileMainMenu");
	}
}
