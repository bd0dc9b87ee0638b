/*
 * Builds the module detail page. process loads the module named by the "id" parameter and fills
 * request.mCurrent with values for the page: the child module table, the test case table, action
 * buttons and previous/next links. It also stores a breadcrumb in the long-term session.
 * getTestCaseTable renders each test case as a group of rows. When the long-term session holds a
 * test run and copy mode is off, those rows are wrapped in a form that posts to SetTestResults and
 * carries result controls for each case. All output is HTML containing <SUB ...> placeholders
 * rather than final text.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ModuleDetail implements Action
{
	/**
	 * Builds four links to ReorderData (TOP, UP, DOWN, BOTTOM) for one child under one parent.
	 * Each link ends in #newPos so the page scrolls to the anchor that getTestCaseTable puts on
	 * the REORDER_FROM row. For example, parentId 5 and childId 9 give
	 * "...&parentId=5&childId=9&action=UP#newPos".
	 */
	public static String getReorderString(int parentId, int childId)
	{
		return "<NOBR><A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + parentId + "&childId=" + childId
			+ "&action=TOP#newPos\"><img src=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" alt=\"top\" border=0></A> "
			+"<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + parentId + "&childId=" + childId
			+ "&action=UP#newPos\"><img src=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" alt=\"up\" border=0></A> "
			+"<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + parentId + "&childId=" + childId
			+ "&action=DOWN#newPos\"><img src=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" alt=\"down\" border=0></A> "
			+"<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + parentId + "&childId=" + childId
			+ "&action=BOTTOM#newPos\"><img src=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" alt =\"bottom\" border=0></A> </NOBR>";
	}

	/**
	 * The box is pre-checked only when the long-term COPY_CHECKED_VALUES table has a key
	 * "check"+id. A missing table leaves every box unchecked.
	 */
	public static String getCheckString(Request request, int id)
	{
		String checked = "";
		Hashtable checkedHash = (Hashtable) request.mLongTerm.get("COPY_CHECKED_VALUES");
		if (checkedHash != null && checkedHash.get("check" + id) != null)
		{
			checked = " checked";
		}
		return "<input type=checkbox name=check" + id + checked + ">";
	}

	public static String getTestCaseTable(Request request, int parentId, Vector testCases)
	{
		// Defaults to the module empty-list message with copy mode off.
		return getTestCaseTable(request, parentId, testCases, true, false);
	}

	/**
	 * Renders test case rows for one parent. The retest flag only chooses which empty-list message
	 * is shown. The result form is opened only outside copy mode when a test run is in the
	 * long-term session, and it is closed under the same condition.
	 */
	public static String getTestCaseTable(Request request, int parentId, Vector testCases, boolean retest, boolean isCopyMode)
	{
		int contextId = ContextManager.getContextId(request);
		// An empty list returns only the message table, so no form is opened and none needs
		// closing.
		if (testCases.size() == 0)
		{
			if (retest)
				return ProjectDetail.getEmptyDetailTable("<SUB sFTSNoTestCasesForModule>");
			else
				return ProjectDetail.getEmptyDetailTable("<SUB sFTSNoTestCasesForTestCase>");
		}
		else
		{
			StringBuffer out = new StringBuffer();
			StringBuffer rows = new StringBuffer();
			// The form and the result controls exist only while a test run is stored under
			// "testrun" in the long-term session.
			TestRun testRun = (TestRun) request.mLongTerm.get("testrun");
			// Becomes true once any leaf case without a result in this run gets input controls;
			// the bulk-update panel below depends on it.
			boolean updateSelected = false;
			out.append("<table class=info border=0 cellspacing=0>");
			if(!isCopyMode && testRun != null)
				out.append("<form name=entry_form action=\"<SUB URL>\" method=\"POST\" ENCTYPE=\"multipart/form-data\">" +
					"<SUB HIDDENVAR>" +
					"<input type=\"hidden\" name=\"page\" value=\"selroria.fts.SetTestResults\">" +
					"<input type=\"hidden\" name=\"fromId\" value=\"" + parentId + "\">");

			// REORDER_FROM is compared as text against the loop index i to decide which row gets
			// the newPos anchor.
			String newPos = request.getAttribute("REORDER_FROM");
			for (int i = 0; i < testCases.size(); i++)
			{
				TestCase tc = (TestCase) testCases.elementAt(i);
				// In test-set view, cases outside the set are skipped. The index i still advances
				// for them, so REORDER_FROM matches a position in testCases, not a displayed row
				// number.
				if (testRun != null && TestSetOptions.isTestSetViewActive(request))
				{
					if (!testRun.belongsToTestSet(request, tc.mId))
						continue;
				}
				String tcType = "Case";
				if (tc.isTestStep())
				{
					tcType = "Step";
				}
				String aHREF = " <A HREF=\"<SUB URLADD>&page=selroria.fts.EditTestCase&id=" + tc.mId + "\"><SUB sFTSEditTest" + tcType + "></a>";
				String accessLevel = TestCaseManager.getTestSpecType(request);
				// READONLY and TESTER access levels get no edit link.
				if ("READONLY".equals(accessLevel) || "TESTER".equals(accessLevel))
					aHREF = "";

				String dashEditLinks = "";
				String statusData = "";
				String linkToRun = "";
				String resultActions = "";
				String topPadding = "";
				String updateCheckBox = "";
				// Exactly one of three branches runs. A leaf with no result in this run shows its
				// history and input controls. A case with a result in this run shows that result.
				// A non-leaf without a result shows a summary of its children.
				if(!isCopyMode && testRun != null)
				{
					TestResult testResult = testRun.getTestResult(tc.mId);
					if(testResult == null && tc.isLeaf())
					{
						TestCaseManager tcm = TestCaseManager.getInstance(request);
						Vector results = tcm.getTestResultsForTestCase(tc.mId);
						if(results != null && results.size() > 0)
						{
							// The first element of the history is reported as the "Last Run",
							// together with the total count. For example, 3 results give "3
							// Run(s), Last Run: ...".
							TestResult testResult1 = (TestResult) results.elementAt(0);
							Date modifyDate = testResult1.mModifyDate;
							String modifyUser = testResult1.mModifiedBy;
							String format = null;
							// A result that was never modified falls back to its creation date and
							// creator.
							if (modifyDate == null)
							{
								modifyDate = testResult1.mCreateDate;
								modifyUser = testResult1.mCreatedBy;
							}
							format = ModifyBug.getShortDateTimeFormat((UserProfile) request.mLongTerm.get("userProfile")).format(modifyDate);
							statusData += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Info:</b></NOBR></td><td colspan=0>";
							statusData += results.size() + " Run(s), Last Run: " + testResult1.mStatus + " by "+modifyUser+", "+format + "</td></tr>";
							
							if(testResult1.mComments.trim().length() != 0)
								statusData += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Last Comment:</b></NOBR></td><td colspan=0><div class=in>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(testResult1.mComments.trim(), request, false)) + "</div></td></tr>";
						
							// Bug lists from every past result are concatenated into linkToRun for
							// the bugs column.
							for(int testLoop=0;testLoop<results.size();testLoop++)
							{
								TestResult trLoop = (TestResult) results.elementAt(testLoop);
								String bugHTML = TestRunDetail.getBugList(trLoop);
								linkToRun += bugHTML;
							}
						}
						// Whether any bugs are linked is passed to getStatusButtons.
						boolean hasBugs = false;
						if (linkToRun.length() > 0)
						{
							hasBugs = true;
						}
						
						// The comment textarea and the buttons are keyed by the case id, so
						// several cases can share one form without their fields colliding.
						resultActions += "\n<tr class=menurow1><td colspan=2><b><SUB sFTSTestResultComment>: </b></td><td colspan=0><textarea style=\"width: 98%;\" name=\"comment" + tc.mId + "\" cols=80 rows=3></textarea></td></tr>" +
							"<tr class=menurow1><td colspan=2><b><SUB sFTSTestResultAction>: </b></td>" +
							"<td colspan=0><table border=0 cellspacing=0><tr><td>" + SetTestResults.getStatusButtons(""+tc.mId, hasBugs) + "</td>" +
							"<td width=20></td>" +
							"<td>" + AdminResult.buildResultButtons(tc.mId, contextId) +
							"</td></tr></table></td></tr>";
						// This checkbox selects the case for the bulk update panel rendered after
						// the table.
						updateCheckBox = "<input type=checkbox name=check" + tc.mId + ">";
						updateSelected = true;
					}
					else if (testResult != null)
					{
						// The edit link for the result is addressed by the test case id.
						dashEditLinks = " [<A HREF=\"<SUB URLADD>&page=selroria.fts.EditTestResult&id=" + testResult.mTestCaseId + "\"><SUB sFTSEditTestResult></a>]";
						Date modifyDate = testResult.mModifyDate;
						String modifyUser = testResult.mModifiedBy;
						String format = null;
						if (modifyDate == null)
						{
							modifyDate = testResult.mCreateDate;
							modifyUser = testResult.mCreatedBy;
						}
						format = ModifyBug.getShortDateTimeFormat((UserProfile) request.mLongTerm.get("userProfile")).format(modifyDate);
	
						statusData += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Result:</b></NOBR></td><td colspan=0>"
							+ "<b>"+testResult.mStatus+"</b> by "+modifyUser+", "+format+dashEditLinks+"</td></tr>";
						if(testResult.mComments.trim().length() != 0)
							statusData += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Comment:</b></NOBR></td><td colspan=0><div class=in>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(testResult.mComments.trim(), request, false))+"</div></td></tr>";
						
						TestCaseManager tcm = TestCaseManager.getInstance(request);
						Vector results = tcm.getTestResultsForTestCase(tc.mId);
						if(results != null && results.size() > 0)
						{
							for(int testLoop=0;testLoop<results.size();testLoop++)
							{
								TestResult trLoop = (TestResult) results.elementAt(testLoop);
								String bugHTML = TestRunDetail.getBugList(trLoop);
								linkToRun += bugHTML;
							}
						}
					}
					else if(!tc.isLeaf())
					{
						statusData += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Child Results:</b></NOBR></td><td colspan=0>"
							+ tc.getTestResultString(testRun, contextId)+"</td></tr>";
					}
				}
				String checkRE = "";
				// Copy mode swaps the reorder links for selection checkboxes that keep their state
				// from the session.
				if (isCopyMode)
				{
					checkRE = getCheckString(request, tc.mId);
				}
				else
					checkRE = getReorderString(parentId, tc.mId);
				
				String reorderLabel = "";
				// Only the row whose index equals REORDER_FROM gets the anchor that the reorder
				// links jump to.
				if (newPos.equals(""+i))
				{
					reorderLabel = " name=\"newPos\"";
				}
				rows.append("\n<tr class=menurow2><td width=1%>"+checkRE+"</td>"+
					"<td width=1% style='text-align: right; padding: 0'>" + updateCheckBox + "</td>" +
					"<td colspan=2> <b><SUB sFTSId>: </b> <A" + reorderLabel + " HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">" + TestCaseManager.getInstance(request).getPublicId(tc.mId) + "</A>" + aHREF);
				
				// The bugs cell spans two columns, or an empty cell spans three, so every row
				// fills the same width.
				if (linkToRun.length() > 0)
				{
					rows.append("</td><td colspan=2><b><SUB sFTSAssociatedBugs>:</b> " + linkToRun);
				}
				else
				{
					rows.append("</td><td colspan=3></td>");
				}
				rows.append("</td></tr>");
				rows.append("\n<tr class=menurow1><td width=1% colspan=2><NOBR><b><SUB sFTSAction>:</b></NOBR></td>"
					+ "<td colspan=5 width=80%>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(tc.mLongDesc, request, false))
					+ "</td></tr>");
				// The expected-result row is left out when that text is blank.
				if (tc.mExpectedResult.trim().length() > 0)
				{
					rows.append("\n<tr class=menurow1>"
						+ "<td width=1% colspan=2><NOBR><b><SUB sFTSExpectedResult>:</b></NOBR></td>"
						+ "<td colspan=5 width=80%>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(tc.mExpectedResult, request, false)) + "</td></tr>");
				}
				if (statusData.length() > 0)
				{
					rows.append("\n"+statusData);
				}
				if (resultActions.length() > 0)
					rows.append(resultActions);
	
				// A blank spacer row separates one case from the next.
				rows.append("<tr class=menurow1><td colspan=7><br></td></tr>");
			}
			out.append(rows.toString() + "</table>");
			if(updateSelected)
			{
				// The bulk panel passes -2 instead of a case id to buildResultButtons and supplies
				// one shared bulkComment field.
				out.append("<table class=ftsTitle ><tr><td><SUB sFTSUpdateSelected></td></tr></table><table class=menu width=100%><tr class=menurow1><td><input type=button value=\"<SUB sSelectAll>\" onclick=\"return SelectAll();\"><input type=button value=\"<SUB sClearAll>\" onclick=\"return ClearAll();\"></td><td><b><SUB sFTSTestResultComment>:</b></td><td><textarea style=\"width: 98%;\" cols=80 rows=3 name=bulkComment></textarea></td></tr><tr><td colspan=2></td><td>" + AdminResult.buildResultButtons(-2, contextId) + "</td></tr></table>");
			}
			// The form is closed under the same condition that opened it, so the tags stay
			// balanced.
			if (!isCopyMode && testRun != null)
			{
				out.append("</form>");
			}
			return out.toString();
		}
	}

	public void process(Request request)
	{
		// The method returns early and sets nothing when access is denied.
		if(TestCaseManager.checkNoAccess(request))
			return;

		Vector subModules;
		String id = (String) request.mCurrent.get("id");
		try
		{
			// A missing or non-numeric id throws here. The outer catch then routes the request to
			// the error page with the bad id in the message.
			int moduleId = Integer.parseInt(id);
			Module module = TestCaseManager.getInstance(request).getModule(moduleId);
			// Copies the module's fields into mCurrent under the "tp." prefix, which the <SUB
			// tp.mId> placeholders below rely on.
			HttpHandler.populateObject(request.mCurrent, "tp.", module, null);
			TestRun.populateTestSetOptions(request, moduleId, "sFTSModule");
			Vector testCases = TestCaseManager.getInstance(request).getTestCases(module.mSubTestCases);
			Vector modules = TestCaseManager.getInstance(request).getModules(module.mModules);
			if (modules.size() > 0)
				request.mCurrent.put("modTable", ProjectDetail.getModTable(request, moduleId, modules));
			else
				request.mCurrent.put("modTable", ProjectDetail.getEmptyDetailTable("<SUB sFTSNoChildModules>"));
			populateChildModuleList(request, modules);
			request.mCurrent.put("testCaseTable", getTestCaseTable(request, moduleId, testCases));
			request.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(moduleId, request));
			// The document button appears only when the module has test cases or child modules.
			if ((module.mSubTestCases != null && module.mSubTestCases.size() > 0) || (module.mModules != null && module.mModules.size() > 0))
			{
				request.mCurrent.put("documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + module.mId + "&type=module'\" value=\"<SUB sFTSGenerateDocument>\">");
			}
			String accessLevel = TestCaseManager.getTestSpecType(request);
			if ("ADMIN".equals(accessLevel))
				request.mCurrent.put("deleteButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=" + module.mId + "&type=module'\" value=\"<SUB sFTSDeleteModule>\">");
			// Only access levels other than TESTER and READONLY get the create, copy, import and
			// edit buttons.
			if(!"TESTER".equals(accessLevel) && !"READONLY".equals(accessLevel))
			{
				// The disableModulesAsChildren property suppresses the new-module and copy-module
				// buttons.
				if (ContextManager.getGlobalProperties(request).get("disableModulesAsChildren") == null)
				{
					request.mCurrent.put("newModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&projectId=<SUB tp.mId>'\" value=\"<SUB sFTSNewChildModule>\">");
					if (!module.mModules.isEmpty())
						request.mCurrent.put("copyModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB tp.mId>&copyModule=1'\" value=\"<SUB sFTSCopyModules>\">");
				}
				String copyTC = "";
				if(!module.mSubTestCases.isEmpty())
					copyTC = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB tp.mId>&copyTestCase=1'\" value=\"<SUB sFTSCopyTestCases>\">";
				request.mCurrent.put("newTestCaseButtons", "<input type=submit value=\"<SUB sFTSNewTestCases>\">" 
					+ copyTC + "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.AutoImport&parentId=<SUB id>'\" value=\"<SUB sFTSAutoImportTestCases>\">");
				request.mCurrent.put("editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&id=<SUB tp.mId>'\" value=\"<SUB sFTSEditModule>\">");
			}
			request.mCurrent.put("customFields", CustomField.getCustomRows(request, module, true, null));
			EditModule.renderAttachments(request, module, true);
			// Navigation failures are handled in an inner catch, so a missing sibling list only
			// drops the prev/next links and keeps the page.
			try
			{
				TestCaseManager mgr = TestCaseManager.getInstance(request);
				// the parent is either a project or another module
				try
				{
					// The parent is first looked up as a project; if that throws, the same id is
					// retried as a module.
					subModules = mgr.getProject(module.mProjectId).getModules();
				}
				catch (Exception e)
				{
					subModules = mgr.getModule(module.mProjectId).getModules();
				}
				int prevId = BreadCrumb.findPreviousId(request, module.mId, subModules);
				int nextId = BreadCrumb.findNextId(request, module.mId, subModules);
				// A value of -1 means there is no neighbour in that direction, so no link is
				// added.
				if (prevId != -1)
					request.mCurrent.put("prevLink", "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id="+prevId+"\"><SUB sFTSPreviousModule></a>");
				if (nextId != -1)
					request.mCurrent.put("nextLink", "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id="+nextId+"\"><SUB sFTSNextModule></a>");
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			request.mCurrent.put("errorMessage", "Error finding id: "+id);
			request.mCurrent.put("page", "com.other.error");
		}
	}
	
	public static void populateChildModuleList(Request request, Vector modules)
	{
		// The section is skipped only when child modules are disabled and none exist. Existing
		// child modules are still listed when the property is set.
		if (ContextManager.getGlobalProperties(request).get("disableModulesAsChildren") != null && modules.size() == 0)
			return;
		request.mCurrent.put("moduleSection", "<table class=ftsTitle cellspacing=0 style='border-bottom: 0px;'><tr><td><SUB sFTSModuleList></td><td align=right><SUB newModuleButton><SUB copyModuleButton></td></tr></table><SUB modTable>");
	}
}
