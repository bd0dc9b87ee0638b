/*
 * Renders the main test-spec page as two HTML tables, a project tree and a test run list, and
 * stores them in the request's current map with the <SUB ...> placeholders left in. process checks
 * access, applies any expand or collapse command, then calls generateProjectList, which walks the
 * projects in ProjectDateComparer order and hands each visible one to Expander or Util. The static
 * getHtmlFor* methods each build one table row for a project, module or test case. They share
 * getHtmlForButtons for the tree controls, getColumnValue for the configurable custom-field
 * columns and getTabs for indentation. The static tables map field numbers to title placeholders
 * and to member-name strings, and list five of the fields in mHistoryFields.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ProjectList implements Action
{
    public ProjectList() { }

    /**
     * Indent levels for getTabs, where each level adds two non-breaking spaces, so PROJ_TABS gives
     * project rows no indentation.
     */
    public static final int PROJ_TABS = 0;
    public static final int MOD_TABS = 1;
    public static final int TC_TABS = 2;
    public static final int TS_TAB_INCREMENT = 1;

    public static final int NUM_FIELDS = 11;

    /**
     * Field numbers 1 to 12 act as keys into the tables below, and Hashtable lookups use equals,
     * so any Integer of the same value finds the same entry.
     */
    public static Integer ID = new Integer(1);
    public static Integer ENTEREDDATE = new Integer(2);
    public static Integer ENTEREDBY = new Integer(3);
    public static Integer DATELASTMODIFIED = new Integer(4);
    public static Integer LASTMODIFIEDBY = new Integer(5);
    public static Integer PROJECTNAME = new Integer(6);
    public static Integer MODULENAME = new Integer(7);
    public static Integer TCACTION = new Integer(8);
    public static Integer TCEXPECTEDRESULT = new Integer(9);
    public static Integer ATTACHMENTS = new Integer(10);
    public static Integer TYPE = new Integer(11);
	public static Integer TESTRUNNAME = new Integer(12);

    /**
     * ID has a title but no field-name entry, and ATTACHMENTS is in neither table, so lookups for
     * those keys return null.
     */
    public static Hashtable mTitleTable = new Hashtable();
    public static Hashtable mFieldNameTable = new Hashtable();
    public static Vector mHistoryFields = new Vector();
    static
    {
	mTitleTable.put(ID, "<SUB sColumnBugId>");
	mTitleTable.put(DATELASTMODIFIED, "<SUB sColumnDateLastModified>");
	mTitleTable.put(ENTEREDDATE, "<SUB sColumnDateEntered>");
	mTitleTable.put(ENTEREDBY, "<SUB sColumnEnteredBy>");
	mTitleTable.put(LASTMODIFIEDBY, "<SUB sColumnLastModifiedBy>");

	mTitleTable.put(PROJECTNAME, "<SUB sFTSProjectName>");
	mTitleTable.put(MODULENAME, "<SUB sFTSModuleName>");
	mTitleTable.put(TCACTION, "<SUB sFTSAction>");
	mTitleTable.put(TCEXPECTEDRESULT, "<SUB sFTSExpectedResult>");
	mTitleTable.put(TYPE, "Type");
	mTitleTable.put(TESTRUNNAME, "<SUB sFTSTestRunName>");

	mFieldNameTable.put(ENTEREDDATE, "mCreateDate");
	mFieldNameTable.put(ENTEREDBY, "mCreatedBy");
	mFieldNameTable.put(DATELASTMODIFIED, "mLastModifiedDate");
	mFieldNameTable.put(LASTMODIFIEDBY, "mLastModifiedBy");
	mFieldNameTable.put(PROJECTNAME, "mProjectName");
	mFieldNameTable.put(MODULENAME, "mShortDesc");
	mFieldNameTable.put(TCACTION, "mLongDesc");
	mFieldNameTable.put(TCEXPECTEDRESULT, "mExpectedResult");
	mFieldNameTable.put(TESTRUNNAME, "mName");

	// The Vector keeps insertion order, so anything iterating it sees project, module, test run
	// name, action, then expected result.
	mHistoryFields.addElement(PROJECTNAME);
	mHistoryFields.addElement(MODULENAME);
	mHistoryFields.addElement(TESTRUNNAME);
	mHistoryFields.addElement(TCACTION);
	mHistoryFields.addElement(TCEXPECTEDRESULT);
    }

    public void process(Request req)
    {
	// On no access the method returns without putting either table into the request.
	if (TestCaseManager.checkNoAccess(req))
	    return;
	String type = TestCaseManager.getTestSpecType(req);
	String newProjectButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.NewProject'\" value=\"<SUB sFTSNewProject>\">";
	// Testers and read-only users lose the new-project button, but only read-only users lose the
	// new-test-run button below.
	if (type.equals("TESTER")||type.equals("READONLY"))
	{
	    newProjectButton = "";
	}
	try
	{
	    // The expand or collapse command is applied before the expanded state is read, so the tree
	    // rendered below already reflects it.
	    Expander.handleExpandCollapse(req, "PROJECT_LIST");
	}
	catch(Exception ex)
	{
	    ExceptionHandler.handleException(ex);
	    // A failed command sends the request to the error page, and neither table is built.
	    req.mCurrent.put("errorMessage", "Error: Invalid id or function.  See Exception Log for details.");
	    req.mCurrent.put("page", "com.other.error");
	    return;
	}
	Hashtable expanded = Expander.getExpanded(req, "PROJECT_LIST");
	generateProjectList(req, expanded, "html", newProjectButton);
	Vector runList = TestCaseManager.getInstance(req).getTestRuns();
	String newTestRunButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun'\" value=\"<SUB sFTSNewTestRun>\">";
	if (type.equals("READONLY"))
	    newTestRunButton = "";
	StringBuffer runTable = new StringBuffer("<table class=menu border=0 cellspacing=0 width=100%>");
	runTable.append("<tr class=ftsTitle><th><SUB sFTSTestRunList></th><th></th><th width=70%><div align=right>" + newTestRunButton + "</div></th></tr>");
	// The empty message appears only when no runs exist at all; if every run is filtered out by
	// access, the table holds just its header row.
	if (runList.isEmpty())
	    runTable.append("<TR class=menurow1><TD colspan=3>Test Run List is currenty empty.  Use <b>\"Create New Test Run\"</b> button to add a Test Run.</TD></TR>");
	else
	{
	    Vector groupNames  = (Vector)req.mLongTerm.get("group");
	    Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
	    Hashtable projectNames = TestCaseManager.getInstance(req).getProjectHash();
	    SortedEnumeration se = new SortedEnumeration(runList.elements(), new TestRunDateComparer());
	    // c counts only rows actually shown, so the row classes keep alternating when runs are
	    // skipped: c=0 gives menurow1, c=1 gives menurow2, c=2 menurow1 again.
	    int c = 0;
	    while (se.hasMoreElements())
	    {
		TestRun run = (TestRun)se.nextElement();
		if( !TestCaseManager.getInstance(req).canAccessTestRun(req, projectNames, groups, run))
		    continue;
		// The run name goes through escapeText before being placed between the link tags.
		runTable.append("<tr class=menurow" + (c%2+1) + "><td><A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id=" + run.mId + "\">" + escapeText(run.mName) + "</A></td><td>" + run.getTestRunSummary() + "</td><td>" + run.getAutoPopulationSummary(req) + "</td></tr>");
		c++;
	    }
	}
	runTable.append("</table>");
	req.mCurrent.put("testRunTable", runTable.toString());
	req.mLongTerm.put("breadCrumb", "Main Menu");
    }

    /**
     * Builds the tree controls for one node: links for expand-all, collapse-all, and expand or
     * collapse depending on the current state, each pointing back at the current page with the
     * node's id and a function parameter.
     */
    public static String getHtmlForButtons(Request req, String id, boolean expanded, boolean disabled)
    {
	String no = "";
	String page = (String)req.mCurrent.get("page");
	// Without a current page the links fall back to this action.
	if (page == null || page.length() == 0)
	    page = "selroria.fts.ProjectList";
	// A node with no children gets three placeholder images instead of links, keeping its label
	// aligned with rows that show three buttons.
	if (disabled)
	    return "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom><IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom><IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom> ";
	String expandCollapse;
	if (expanded)
	{
	    expandCollapse = "<A href=\"<SUB URLADD>&page=" + page + "&function=collapse&id="+ id + "\">";
	    expandCollapse += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/collapse.gif\" border=0 align=absbottom title='Collapse' alt='Collapse'>";
	    expandCollapse += "</A>";
	}
	else
	{
	    expandCollapse = "<A href=\"<SUB URLADD>&page=" + page + "&function=expand&id=" + id + "\">";
	    expandCollapse += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/expand.gif\" border=0 align=absbottom title='Expand' alt='Expand'>";
	    expandCollapse += "</A>";
	}
	String ret = "";
	ret += "<A href=\"<SUB URLADD>&page=" + page + "&function=expandAll&id=" + id + "\">";
	ret += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/expand-all.gif\" border=0 align=absbottom title='Expand All' alt='Expand All'>";
	ret += "</A><A href=\"<SUB URLADD>&page=" + page + "&function=collapseAll&id=" + id + "\">";
	ret += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/collapse-all.gif\" border=0 align=absbottom title='Collapse All' alt='Collapse All'>";
	ret += "</A>";
	ret += expandCollapse + " ";
	return ret;
    }

    public static String getHtmlForProject(Request req, Project p, String function, boolean expanded)
    {
	// When a test set filter is active, a project outside the run's set yields an empty string;
	// this needs "testrun" in the long-term map too.
	if (req.mLongTerm.get("testrun-testset") != null)
	{
	    TestRun tr = (TestRun)req.mLongTerm.get("testrun");
	    if (!tr.belongsToTestSet(req, p.mId))
		return "";
	}
	String pageString = "selroria.fts.ProjectDetail&id=";
	String preLink = "<A HREF=\"<SUB URLADD>&page=";
	String preLink2 = p.mId + "\">";
	String postLink = "</A>";

	
	// The function picks the label link: "html" links to the detail page, "html_change_dates"
	// calls submitForm with the id, "html_copy_mod" links to CopyDestination with copyTo, and
	// anything else renders plain text. For example, id 7 with "html" gives <A HREF="<SUB
	// URLADD>&page=selroria.fts.ProjectDetail&id=7">label</A>.
	if (!"html".equals(function))
	{
	    if ("html_change_dates".equals(function))
	    {
		pageString = "";
		preLink = "<A HREF=\"javascript: submitForm(" + p.mId + ")\">";
		preLink2 = "";
	    }
	    else if ("html_copy_mod".equals(function))
	    {
		pageString = "selroria.fts.CopyDestination&copyTo=";
	    }
	    else
	    {
		pageString = "";
		preLink = "";
		preLink2 = "";
		postLink = "";
	    }
	}
	// The controls are disabled when the project has no modules.
	String buttons = getHtmlForButtons(req, "" + p.mId, expanded, p.mModules.isEmpty());
	Properties baseProps = ContextManager.getGlobalProperties(0);
	// The two extra columns show the custom fields named by the testspecProjectCol1 and
	// testspecProjectCol2 global properties.
	return "\n<TR class=projectList><TD>" + getTabs(PROJ_TABS) +  buttons + preLink + pageString + preLink2  + p.getLabelShort() + postLink+"</td><td style='border-left: 1px dashed gray;' width=30%>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    getColumnValue(req, baseProps, "testspecProjectCol1", p) + "</div></td>" +
	    "<td style='border-left: 1px dashed gray;' width=30%>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    getColumnValue(req, baseProps, "testspecProjectCol2", p) + "</div></td></tr>";
    }

    public static String getHtmlForModule(Request req, Module m, String function, int tabCount, boolean expanded)
    {
	if (req.mLongTerm.get("testrun-testset") != null)
	{
	    TestRun tr = (TestRun)req.mLongTerm.get("testrun");
	    if (!tr.belongsToTestSet(req, m.mId))
		return "";
	}
	String pageString = "selroria.fts.ModuleDetail&id=";
	String preLink = "<A HREF=\"<SUB URLADD>&page=";
	String preLink2 = m.mId + "\">";
	String postLink = "</A>";
	
	// This differs from projects and test cases: under "html_copy_mod" the label becomes plain
	// text when disableModulesAsChildren is set, and any other non-html function links to
	// CopyDestination rather than rendering plain text.
	if (!"html".equals(function))
	{
	    if ("html_change_dates".equals(function))
	    {
		pageString = "";
		preLink = "<A HREF=\"javascript: submitForm(" + m.mId + ")\">";
		preLink2 = "";
	    }
	    else if ("html_copy_mod".equals(function))
	    {
		if (ContextManager.getGlobalProperties(req).get("disableModulesAsChildren") != null)
		{
		    pageString = "";
		    preLink = "";
		    preLink2 = "";
		    postLink = "";
		}
		else
		{
		    pageString = "selroria.fts.CopyDestination&copyTo=";
		} 
	    }
	    else
	    {
		pageString = "selroria.fts.CopyDestination&copyTo=";
	    }
	}
	Properties props = ContextManager.getGlobalProperties(0);
	String pre = "";
	String post = "";
	if (props.get("disableTSFixDesc") != null)
	{
	    pre = "<FORCE_HTML>";
	    post = "</FORCE_HTML>";
	}
	// The controls are disabled only when the module has neither sub test cases nor child modules.
	String buttons = getHtmlForButtons(req, "" + m.mId, expanded, m.mSubTestCases.isEmpty() && m.mModules.isEmpty());
	Properties baseProps = ContextManager.getGlobalProperties(0);
	return "\n<TR class=projectList><TD>" + getTabs(tabCount) + buttons + preLink + pageString + preLink2 + m.getLabelShort() + postLink+
	    "</td><td style='border-left: 1px dashed gray;' width=30%>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    getColumnValue(req, baseProps, "testspecModuleCol1", m) + "</div></td>"+
	    "<td style='border-left: 1px dashed gray;' width=30%>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    getColumnValue(req, baseProps, "testspecModuleCol2", m) + "</div></td></tr>";
    }

    /**
     * Reads the property as a custom field number. If the property is missing or not numeric,
     * colField stays -1 and an empty string is returned; for example, a value of "3" shows custom
     * field 3 of the object.
     */
    public static String getColumnValue(Request req, Properties props, String key, TestSpecObject tco)
    {
	int colField = -1;
	try
	{
	    colField = Integer.parseInt((String)props.get(key));
	}
	catch (Exception ex) { }
	if (colField == -1)
	    return "";
	CustomField cf = TestCaseManager.getInstance(ContextManager.getContextId(req)).getCustomField(colField);
	if (cf == null)
	    return "";
	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
	Properties baseProps = ContextManager.getGlobalProperties(0);
	String pre = "";
	String post = "";
	if (baseProps.get("disableTSFixDesc") != null)
	{
	    pre = "<FORCE_HTML>";
	    post = "</FORCE_HTML>";
	}
	// The stored value is escaped and run through fixDescription, wrapped in FORCE_HTML tags when
	// disableTSFixDesc is set; a missing value becomes an empty string.
	Object val = tco.getCustomField(colField);
	if(val != null)
	{
	    val = ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + val + post,req,false));
	}
	else val = "";
	// date field: value is stored as milliseconds
	if (((UserField)cf).mType == 5)
	{
	    try
	    {
		Date date = new Date(Long.parseLong(val.toString()));
		val = ModifyBug.fixDate(date, up);
	    }
	    catch(Exception e)
	    {
	    }
	}
	// tag field
	if (((UserField)cf).mType == 6)
	{
	    // The tag-field value is replaced by the tag string built from it for the request's
	    // context.
	    val = UserProfile.getTagString(val.toString(), ContextManager.getContextId(req));
	}
	return val.toString();
    }

    public static String getHtmlForTestCase(Request req, TestCase tc, String function, int tabCount, boolean expanded)
    {
	// This applies the same test set filter as for projects and modules.
	if (req.mLongTerm.get("testrun-testset") != null)
	{
	    TestRun tr = (TestRun)req.mLongTerm.get("testrun");
	    if (!tr.belongsToTestSet(req, tc.mId))
		return "";
	}

	String pageString = "selroria.fts.TestCaseDetail&id=";
	String preLink = "<A HREF=\"<SUB URLADD>&page=";
	String preLink2 = tc.mId + "\">";
	String postLink = "</A>";
	
	// The copy action here is "html_copy_tc" rather than "html_copy_mod"; other functions behave
	// as they do for projects.
	if (!"html".equals(function))
	{
	    if ("html_change_dates".equals(function))
	    {
		pageString = "";
		preLink = "<A HREF=\"javascript: submitForm(" + tc.mId + ")\">";
		preLink2 = "";
	    }
	    else if ("html_copy_tc".equals(function))
	    {
		pageString = "selroria.fts.CopyDestination&copyTo=";
	    }
	    else
	    {
		pageString = "";
		preLink = "";
		preLink2 = "";
		postLink = "";
	    }
	}
	Properties props = ContextManager.getGlobalProperties(0);
	String pre = "";
	String post = "";
	if (props.get("disableTSFixDesc") != null)
	{
	    pre = "<FORCE_HTML>";
	    post = "</FORCE_HTML>";
	}
	// The controls are disabled when the test case is a leaf.
	String buttons = getHtmlForButtons(req,  "" + tc.mId, expanded, tc.isLeaf());

	// The label is followed by the public id, and the two columns show the action and the expected
	// result, each escaped and passed through fixDescription.
	return "\n<TR class=projectList><TD valign=top>" + getTabs(tabCount) + buttons + preLink + pageString + preLink2 + tc.getLabelShort() + " " + TestCaseManager.getInstance(tc.mContextId).getPublicId(tc.mId) + postLink+
	    "</td><td valign=top width=30%  style='border-left: 1px dashed gray;'>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mLongDesc + post, req, false)) + "</div></td>" +
	    "<td valign=top width=30% style='border-left: 1px dashed gray;'>" +
	    "<div style='margin-left: 10px; margin-right: 10px;'>" +
	    ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mExpectedResult + post, req, false)) + "</div></td></tr>";
    }

    /**
     * Returns an empty string for null and replaces the five HTML-special characters with
     * entities; for example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeText(String s)
    {
	if (s == null)
	    return "";
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++)
	{
	    char ch = s.charAt(i);
	    if (ch == '<') sb.append("&lt;");
	    else if (ch == '>') sb.append("&gt;");
	    else if (ch == '&') sb.append("&amp;");
	    else if (ch == '"') sb.append("&quot;");
	    else if (ch == '\'') sb.append("&#39;");
	    else sb.append(ch);
	}
	return sb.toString();
    }

    /**
     * Returns an empty string for zero or negative n; n=2 gives four &nbsp; entities.
     */
    public static String getTabs(int n)
    {
	String ret = "";
	while (n > 0)
	{
	    ret += "&nbsp;&nbsp;";
	    n--;
	}
	return ret;
    }

    public static void generateProjectList(Request req, Hashtable expanded, String function, String newProjectButton)
    {
	Vector projectList = TestCaseManager.getInstance(req).getProjects();
	StringBuffer projectTable = new StringBuffer("<table class=menu border=0 cellspacing=0 width=100%>");

	projectTable.append("<tr class=ftsTitle><th colspan=1><SUB sFTSProjectList></th><td colspan=2 align=right><div align=right>" + newProjectButton + "</div></td></tr>"); 
	Vector groupNames  = (Vector)req.mLongTerm.get("group");
	Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
	// Projects are visited in ProjectDateComparer order.
	SortedEnumeration e = new SortedEnumeration(projectList.elements(), new ProjectDateComparer());
	while (e.hasMoreElements())
	{
	    Project proj = (Project)e.nextElement();
	    // Projects the user's groups cannot access are skipped and produce no row.
	    if (!proj.groupHasAccess(groups))
		continue;
	    // An expandAll entry in the current map renders the whole project expanded and ignores the
	    // stored expanded state.
	    if (req.mCurrent.get("expandAll") != null)
	    {
		projectTable.append(Util.expandAll(proj, true));
	    }
	    else
	    {
		projectTable.append("" + Expander.toggleProject(expanded, proj, function, true,req)+ "");
	    }
		
	}
	// The empty message depends on the full list, so it does not appear when projects exist but
	// all of them are hidden by group access.
	if (projectList.size() == 0)
	    projectTable.append("<TR><TD>Project List is currenty empty.  Use <b>\"Create New Project\"</b> button to add a Project.</TD></TR>");
	projectTable.append("</table>");
	req.mCurrent.put("projectTable", projectTable.toString());
    }

}
