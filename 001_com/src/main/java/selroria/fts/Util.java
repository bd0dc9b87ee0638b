/*
 * Builds HTML fragments for moving around a hierarchy of projects, modules and test cases, with
 * every object looked up through TestCaseManager. getBread climbs from an id through parent links
 * up to the project and prepends one crumb per level. The sibling methods scan a Vector of id
 * strings and skip ids outside the active test set. expandAll renders an object and its
 * descendants recursively as table rows. Links carry <SUB ...> markers in place of final URL and
 * label text.
 */
package selroria.fts;

import com.other.ContextManager;
import com.other.Request;

import java.util.Properties;
import java.util.Vector;

public class Util{
		
	public Util(){}
	
	/**
	 * With an empty postfix, the starting item of the trail is rendered as plain text instead of a
	 * link.
	 */
	public static String getBread(int aId, Request aReq){
	  return(getBread(aId, aReq, ""));
	}
	/**
	 * Get a string that is the text representing a bread crumb trail that points
	 * from the specified id back to the top of the hirearchy.
	 * 
	 * @param aId The id of an object that is a testcase, module, or project
	 * 
	 * @return An html string that may be embedded into a page representing the
	 * bread crumb trail.
	 */
	public static String getBread(int aId, Request aReq, String aPostFix){
		TestCaseManager tcm = TestCaseManager.getInstance(aReq);
		StringBuffer crumb = new StringBuffer("");
		int currentId = aId;
		// Each pass moves up one level: a test case goes to its parent id and a module goes to its
		// project id. A project, or an id matching none of the three kinds, ends the loop. Crumbs
		// are inserted at position 0, so the result reads from the top of the hierarchy down.
		while(aId > 0){
			// An id is tried as a test case first, then as a module, then as a project, so the
			// first kind that matches decides how it is rendered.
			if(tcm.getTestCase(aId) != null){
				TestCase tc = tcm.getTestCase(aId);
				String displayDesc = tc.getTruncatedDesc(15);
				String desc = tc.getLabel();
				String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id="+
						aId+"\">";
				String postLink =  "</a>";
				// The requested item is left unlinked only when no visible postfix follows it; a
				// nonblank postfix makes it a link like the other crumbs.
				if(currentId == aId && (aPostFix == null || aPostFix.trim().length() == 0)){
					preLink = "";
					postLink = "";
				}
				crumb.insert(0,"&gt; "+preLink+desc+" "+TestCaseManager.getInstance(aReq).getPublicId(tc.mId)+": "+
						displayDesc+postLink+" ");
				aId = tc.mParentId;
			}
			else if(tcm.getModule(aId) != null){
				Module mod = tcm.getModule(aId);
				String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id="+
						aId+"\">";
				String postLink =  "</a>";
				if(currentId == aId && (aPostFix == null || aPostFix.trim().length() == 0)){
					preLink = "";
					postLink = "";
				}
				crumb.insert(0,"&gt; "+preLink+"<SUB sFTSModule> "+TestCaseManager.getInstance(aReq).getPublicId(mod.mId)+
						": "+mod.mShortDesc+postLink+" ");  
				aId = mod.mProjectId;
			}
			else if(tcm.getProject(aId) != null){
				Project proj = tcm.getProject(aId);
				String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id="+
						aId+"\">";
				String postLink =  "</a>";
				if(currentId == aId && (aPostFix == null || aPostFix.trim().length() == 0)){
					preLink = "";
					postLink = "";
				}
				crumb.insert(0,"&gt; "+preLink+"<SUB sFTSProject>: "+
						proj.mProjectName+postLink+" ");
				aId = -1; // Stop the loop, top of hierarchy
			}
			else{
				aId = -1;
			}
		}
		// The main menu link always leads the trail, even when aId is zero or negative and the
		// loop never runs.
		crumb.insert(0,"<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectList\"><SUB sFTSMainMenu></a> ");
		return(crumb.toString()+aPostFix);
	}

	/**
	 * Get the previous id in the set that has id aId from the Vector aSiblings.
	 */
	public static int getPreviousChild(Request aReq, int aId, Vector aSiblings){
		// Siblings hold ids as strings, so aId is matched by its decimal text; for example, 42
		// matches "42".
		String toMatch = ""+aId;
		String current = "";
		TestRun tr = (TestRun)aReq.mLongTerm.get("testrun");
		// The scan runs from the end to find aId, then keeps going backwards for the nearest id
		// that passes the filter. It returns -1 if aId is absent or nothing before it qualifies.
		for(int i = aSiblings.size()-1 ; i >=0 ; i--){
			current = (String)aSiblings.elementAt(i);
			if(current.equals(toMatch)){
				i--;
				for( ; i >= 0 ; i--){
					int check = Integer.parseInt((String)aSiblings.elementAt(i));
					// The filter applies only when a test run is stored in long-term state and the
					// test set view is active. Example: with siblings "3", "5", "7", aId 7, and 5
					// not in the set, the result is 3.
					if(tr == null || !TestSetOptions.isTestSetViewActive(aReq) || 
						 tr.belongsToTestSet(aReq, check)){
						return(check);
					}
				}
				return(-1);
			}
		}
		return(-1);
	}
	
 /**
	* Get the NEXT id in the set that has id aId from the Vector aSiblings.
	*/
	public static int getNextChild(Request aReq, int aId, Vector aSiblings){
		String toMatch = ""+aId;
		String current = "";
		TestRun tr = (TestRun)aReq.mLongTerm.get("testrun");
		// Mirrors getPreviousChild but scans forward, so the first occurrence of aId is used.
		for(int i = 0 ; i < aSiblings.size() ; i++){
			current = (String)aSiblings.elementAt(i);
			if(current.equals(toMatch)){
				i++;
				for( ; i < aSiblings.size() ; i++){
					int check = Integer.parseInt((String)aSiblings.elementAt(i));
					if(tr == null || !TestSetOptions.isTestSetViewActive(aReq) || 
						 tr.belongsToTestSet(aReq, check)){
						return(check);
					}
				}
				return(-1);
			}
		}
		return(-1);
	}
	
	public static String expandAll(Object aObj, boolean aVerbose){
	  return(expandAll(true, aObj, 0, aVerbose));
	}
	
	/**
	 * Renders the object and all of its descendants as html table rows.
	 */
	public static String expandAll(boolean aWithLinks, Object aObj, int aLevel, boolean aVerbose){
		// Non-verbose rows indent with one empty cell per level. Verbose rows indent with one
		// &nbsp; per level inside the first cell, so level 2 gives two of either.
		String ret = "<tr>";
		if(!aVerbose){
			for(int c = 0 ; c < aLevel ; c++){
				ret += "<td></td>";
			}
			ret += "<td colspan=2>";
		}
		else{
			ret += "<td colspan=2>";
			for(int c = 0 ; c < aLevel ; c++){
				ret += "&nbsp;";
			}		
		}
		if(aWithLinks){
			if(aObj instanceof Project){
				ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id="+
						((Project)aObj).mId+"\">"+aObj+"</A>";
			}
			else if(aObj instanceof Module){
				ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id="+
						((Module)aObj).mId+"\">"+aObj+"</A>";
			}
			else if(aObj instanceof TestCase){
				ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id="+
						((TestCase)aObj).mId+"\">";
				TestCase tc = (TestCase)aObj;
				// A verbose test case row puts its label and public id, its long description, and
				// its expected result in separate cells. The link closes after the description.
				if(aVerbose){
					 Properties props = ContextManager.getGlobalProperties(0);
					 String pre = "";
					 String post = "";
					 // When the global property disableTSFixDesc is set, both texts are wrapped in
					 // FORCE_HTML markers.
					 if(props.get("disableTSFixDesc") != null){
							pre   = "<FORCE_HTML>";
	            post  = "</FORCE_HTML>";
					 }
					ret += tc.getLabelShort()+" "+
					 TestCaseManager.getInstance(tc.mContextId).getPublicId(tc.mId)+
						"</td><td>"+pre+tc.mLongDesc+post+"</A></td><td>"+
							pre+tc.mExpectedResult+post;
				}
				else{
					ret += aObj + "</A>";
				}
			}
			else{
				ret += aObj + "</A>";
			}
		}
		else{
			ret += aObj;
		}
		ret += "</td>";
		ret += "</tr>\n";
		// Recursion descends one level at a time: test cases to their sub test cases, modules to
		// their test cases, projects to their modules. Any other object yields a single row.
		if(aObj instanceof TestCase){
			TestCase tc = (TestCase)aObj;
			Vector subs = TestCaseManager.getInstance(tc.mContextId).getTestCases(tc.mSubTestCases);
			for(int c = 0 ; c < subs.size() ; c++){
				ret += expandAll(aWithLinks, (Object)subs.elementAt(c), (aLevel+1), aVerbose);
			}
		}
		else if(aObj instanceof Module){
			Module mod = (Module)aObj;
			Vector subs = TestCaseManager.getInstance(mod.mContextId).getTestCases(mod.mSubTestCases);
			for(int c = 0 ; c < subs.size() ; c++){
				ret += expandAll(aWithLinks, (Object)subs.elementAt(c), (aLevel+1), aVerbose);
			}
		}
		else if(aObj instanceof Project){
			Project proj = (Project)aObj;
			Vector subs = TestCaseManager.getInstance(proj.mContextId).getModules(proj.mModules);
			for(int c = 0 ; c < subs.size() ; c++){
				ret += expandAll(aWithLinks, (Object)subs.elementAt(c), (aLevel+1), aVerbose);
			}
		}
		return(ret);
	}
	
}
