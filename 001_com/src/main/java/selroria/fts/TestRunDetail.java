/*
 * Renders the detail page for one test run as HTML fragments with template placeholders, placed in
 * the request maps, and offers static helpers that other pages reuse. process loads the run and
 * builds its buttons, then calls getTestResultTable. That method first calls getTestSetDetails,
 * which walks the project, module and test case tree, counting results into a per-run totals
 * Hashtable stored in rq.mCurrent under "trTotals" plus the run id. getTestResultSummary reads
 * that Hashtable afterwards, so the counting must happen first. Activation reuses the same tree
 * walk with no output buffer to prune items created after the last activation, then stamps, stores
 * and sets the run as the session's active run.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminFieldOrder;
import com.other.BugStruct;
import com.other.ComparisonFilter;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.ViewBug;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class: TestRunDetail
 * Usage: display a test run detail form from test run struct
 */

public class TestRunDetail implements Action {

    /**
     * TOTAL and RUN are reserved keys in the totals Hashtable, next to one key per result status.
     * TOTAL counts leaf test cases seen in the test set tree, and RUN counts results of any
     * status; the summary skips both when it lists statuses.
     */
    public static final String TOTAL = "TOTAL";
    public static final String RUN = "RUN";

    /**
     * Reads the active run from the long-term session. When there is none, the banner key is set
     * to an empty string so its placeholder renders as nothing.
     */
    public static void setTestRunContext(Request rq) {
        TestRun tr = (TestRun) rq.mLongTerm.get("testrun");
        if (tr != null) {
            // Set test run context if test sets are enabled
            Hashtable globalProperties = ContextManager.getGlobalProperties(0);
            // The test set view is only enabled when the global enableTestSets property exists and
            // the run actually has a test set; otherwise both view keys are removed so a setting
            // left over from a previous run does not stay in the session.
            if (globalProperties.get("enableTestSets") != null && !tr.mTestSet.isEmpty()) {
                TestSetOptions.enableTestSetView(rq);
            } else {
                // Make sure the test set view setting is cleared
                rq.mLongTerm.remove("testrun-testset");
                rq.mLongTerm.remove("testSetShow");
            }
            TestRunDetail.setTestRunDetails(rq);
        } else {
            rq.mLongTerm.put("testRunContext", "");
        }
    }

    /**
     * Builds the active-run banner for the run in the long-term session. When there is no active
     * run nothing is written, so any earlier banner value stays.
     */
    public static void setTestRunDetails(Request rq) {
        TestRun tr = (TestRun) rq.mLongTerm.get("testrun");
        if (tr != null) {
            // Set test run context
            String options = "";
            Hashtable globalProperties = ContextManager.getGlobalProperties(0);
            if (globalProperties.get("enableTestSets") != null) {
                options = " <SUB testSetShow><SUB testSetOptions>";
            }
            // The run itself is concatenated for the link text, so its toString supplies the
            // label; the test set placeholders are only present when test sets are enabled
            // globally.
            rq.mLongTerm.put("testRunContext", "<br><b>Active <SUB sFTSTestRun></b> (<A HREF=\"<SUB URLADD>&page=selroria.fts.DeactivateTestRun\">Deactivate</A>): <A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id=" + tr.mId + "\">" + tr + "</A>" + options + "<br><br>");
        }
    }

    /**
     * Builds one link per bug id on the result, using the bug's unique project id as link text and
     * striking it through when its status matches the closed comparison. Ids that do not parse as
     * a long, or lookups that throw, are printed and skipped, so the remaining ids still render.
     * Ids whose bug is not found are left out. A null or empty list gives an empty string.
     */
    public static String getBugList(TestResult tr) {
        StringBuffer row = new StringBuffer();
        if (tr.mBugIds != null && tr.mBugIds.size() > 0) {
            for (int i = 0; i < tr.mBugIds.size(); i++) {
                String bugId = (String) tr.mBugIds.elementAt(i);
                try {
                    long bugNo = Long.parseLong(bugId);
                    BugStruct bug = ContextManager.getBugManager(tr.mContextId).getBug(bugNo);
                    if (bug != null) {
                        boolean isClosed = false;
                        isClosed = ComparisonFilter.matchesClosedComparison(
                                bug.mCurrentStatus, null, bug.mContextId);
                        if (isClosed) {
                            row.append("<s>");
                        }
                        row.append("<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bugId + "\">" + bug.mUniqueProjectId + "</A> ");
                        if (isClosed) {
                            row.append("</s>");
                        }

                        // Clear memory
                        bug.clearBugEntries();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return row.toString();
    }

    /**
     * Emits a project row and then recurses into each child module in the test set. rowNum is a
     * one-element array so the stripe counter is shared by reference across the whole recursion.
     * For example, with rowNum[0] at 3 the row gets menurow2 ((3 % 2) + 1) and the counter becomes
     * 4. A null sb walks the tree without rendering anything.
     */
    public static void getProjectForTestSet(Request rq, int[] rowNum, StringBuffer sb, TestRun tr, Project p, boolean clear) {
        if (sb != null) {
            sb.append("<tr class=menurow" + (((rowNum[0]++)%2) + 1) + ">");
            sb.append("<td><A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id=" + p.mId + "\">" + p + "</A></td>");
            sb.append("<td colspan=5></td></tr>");
        }
        Vector v = p.getModules();
        // The test case manager is only fetched once a child actually belongs to the test set, and
        // is then reused for the remaining children.
        TestCaseManager tm = null;
        for (int i = 0; i < v.size(); i++) {
            String mId = (String) v.elementAt(i);
            // Child ids are held as strings, so each is parsed to an int for the membership check;
            // a non-numeric id would throw NumberFormatException here.
            if (tr.belongsToTestSet(rq, Integer.parseInt(mId))) {
                if (tm==null) {
                    tm = TestCaseManager.getInstance(tr.mContextId);
                }
                Module module = tm.getModule(Integer.parseInt(mId));

                // Populate tree unless the module was added after the last activation of the test run
                if (tr.mLastActivationDate == null || !module.mCreateDate.after(tr.mLastActivationDate)
                        || tr.addedWhileActive(rq, Integer.parseInt(mId))) {
                    // A module is kept when the run was never activated, when its creation time is
                    // not strictly after the activation time (an equal time is kept), or when it
                    // was recorded as added while the run was active. Project level children start
                    // at indent 1.
                    TestRunDetail.getModuleForTestSet(rq, rowNum, sb, 1, tr, module, clear);

                // Remove modules added after the last activation of the test run
                } else if (clear) {
                    // Only the pruning pass (clear true) changes the run. During display a late
                    // module is skipped, but it stays in the test set.
                    tr.excludeFromTestSet(rq, module.mId);
                }
            }
        }
    }

    /**
     * Same inclusion rule as at project level, one level deeper: child modules are handled first
     * and then the module's own test cases, so submodule rows appear above the module's test
     * cases. indent grows by one per level and is turned into spacing by ProjectList.getTabs.
     */
    public static void getModuleForTestSet(Request rq, int[] rowNum, StringBuffer sb, int indent, TestRun tr, Module mod, boolean clear) {
        if (sb != null) {
            sb.append("<tr class=menurow" + (((rowNum[0]++)%2) + 1) + "><td>");
            sb.append(ProjectList.getTabs(indent)).append("<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + mod.mId + "\">" + mod + "</A></td>");
            sb.append("<td colspan=5></td></tr>");
        }

        // Iterate through child modules
        Vector v2 = mod.getModules();
        // One lazily fetched manager serves both the module loop and the test case loop.
        TestCaseManager tm = null;
        for (int i = 0; i < v2.size(); i++) {
            String mId = (String) v2.elementAt(i);
            if (tr.belongsToTestSet(rq, Integer.parseInt(mId))) {
                if (tm==null) {
                    tm = TestCaseManager.getInstance(tr.mContextId);
                }
                Module module = tm.getModule(Integer.parseInt(mId));

                // Populate tree unless the module was added after the last activation of the test run
                if (tr.mLastActivationDate == null || !module.mCreateDate.after(tr.mLastActivationDate)
                        || tr.addedWhileActive(rq, Integer.parseInt(mId))) {
                    TestRunDetail.getModuleForTestSet(rq, rowNum, sb, indent + 1, tr, module, clear);

                // Remove modules added after the last activation of the test run
                } else if (clear) {
                    tr.excludeFromTestSet(rq, module.mId);
                }
            }
        }

        // Iterate through test cases for module
        v2 = mod.getTestCases();
        // v2 is reused for the module's test case ids, and each passes the same membership and
        // activation-date checks as the modules above.
        for (int i = 0; i < v2.size(); i++) {
            String tcId = (String) v2.elementAt(i);
            if (tr.belongsToTestSet(rq, Integer.parseInt(tcId))) {
                if (tm==null) {
                    tm = TestCaseManager.getInstance(tr.mContextId);
                }
                TestCase testCase = tm.getTestCase(Integer.parseInt(tcId));

                // Populate tree unless the test case was added after the last activation of the test run
                if (tr.mLastActivationDate == null || !testCase.mCreateDate.after(tr.mLastActivationDate)
                        || tr.addedWhileActive(rq, Integer.parseInt(tcId))) {
                    TestRunDetail.getTestCaseForTestSet(rq, rowNum, sb, indent + 1, tr, testCase, clear);

                // Remove test cases added after the last activation of the test run
                } else if (clear) {
                    tr.excludeFromTestSet(rq, testCase.mId);
                }
            }
        }
    }

    /**
     * Non-leaf test cases render as group rows and recurse into their children. Leaf test cases
     * render a result row and update the totals, but only when sb is not null. The pruning pass
     * therefore never touches the totals, while rendering requires "trTotals" plus the run id to
     * already hold a Hashtable in rq.mCurrent.
     */
    public static void getTestCaseForTestSet(Request rq, int[] rowNum, StringBuffer sb, int indent, TestRun tr, TestCase tc, boolean clear) {
        if (!tc.isLeaf()) {
            if (sb != null) {
                sb.append("<tr class=menurow" + (((rowNum[0]++)%2) + 1) + "><td>");
                // The row shows the public id from the manager followed by the description
                // truncated to 30 characters.
                sb.append(ProjectList.getTabs(indent)).append("<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">").append(
                        TestCaseManager.getInstance(tr.mContextId).getPublicId(tc.mId)).append(": ").append(tc.getTruncatedDesc(30)).append("</A></td>");
                sb.append("<td colspan=5></td></tr>");
            }

            // Iterate through child test cases
            TestCaseManager tm = null;
            Vector v3 = tc.getTestCases();
            for (int i = 0; i < v3.size(); i++) {
                String curId = (String) v3.elementAt(i);
                if (tr.belongsToTestSet(rq, Integer.parseInt(curId))) {
                    if (tm==null) {
                        tm = TestCaseManager.getInstance(tr.mContextId);
                    }
                    TestCase testCase = tm.getTestCase(Integer.parseInt(curId));

                    // Populate tree unless the test case was added after the last activation of the test run
                    if (tr.mLastActivationDate == null || !testCase.mCreateDate.after(tr.mLastActivationDate)
                            || tr.addedWhileActive(rq, Integer.parseInt(curId))) {
                        TestRunDetail.getTestCaseForTestSet(rq, rowNum, sb, indent + 1, tr, testCase, clear);

                    // Remove test cases added after the last activation of the test run
                    } else if (clear) {
                        tr.excludeFromTestSet(rq, testCase.mId);
                    }
                }
            }

        // If test case is a leaf, show its result row
        } else if (sb != null) {
            // Find corresponding test result for the test case
            TestResult tr2 = tr.getTestResult(tc.mId);
            // TOTAL is counted for every leaf in the set, whether or not it has a result, so TOTAL
            // minus RUN is the number of tests still to run.
            Hashtable ht = (Hashtable) rq.mCurrent.get("trTotals" + tr.mId);
            TestRunDetail.incrementTestRunTotal(ht, TOTAL);

            // A leaf without a result renders as incomplete across the five result columns; it
            // adds to TOTAL but not to RUN.
            if (tr2 == null) {
                sb.append("<tr class=menurow" + (((rowNum[0]++)%2) + 1) + "><td>");
                sb.append(ProjectList.getTabs(indent)).append("<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">").append(
                        TestCaseManager.getInstance(tr.mContextId).getPublicId(tc.mId)).append(": ").append(tc.getTruncatedDesc(30)).append("</A></td>");
                sb.append("<td colspan=5><SUB sFTSIncomplete></td></tr>");

            } else {
                // Adds one to the result's status and, through incrementTestRunTotal, to RUN as
                // well.
                TestRunDetail.incrementTestRunTotal(ht, tr2.mStatus);

                // Check for last modified date of test case
                TestCase executedTestCase = TestRunDetail.getExecutedTestCase(tc, tr2);
                // The row shows the test case as it was when the result was recorded, so the
                // description and link point to that version rather than to later edits.
                String testcaseLink = TestRunDetail.getExecutedTestCaseLink(executedTestCase, tc);
                sb.append("<tr class=menurow" + (((rowNum[0]++)%2) + 1) + "><td>");
                sb.append(ProjectList.getTabs(indent)).append(testcaseLink).append(
                        TestCaseManager.getInstance(tr.mContextId).getPublicId(tr2.mTestCaseId)).append(": ").append(
                        executedTestCase.getTruncatedDesc(30)).append("</A></td>");
                sb.append("<td>"+tr2.mStatus+"</td>");
                sb.append("<td>");
                sb.append(TestRunDetail.getBugList(tr2));
                sb.append("</td><td>");
                UserProfile up = (UserProfile) rq.mLongTerm.get("userProfile");
                // The result's creation date is formatted for the current user's profile.
                String fixdate = ModifyBug.fixHistoryDate(tr2.mCreateDate, up);
                // Comments go through fixDescription, while the status and the creator are
                // appended as they are.
                sb.append(ModifyBug.fixDescription(tr2.mComments)+"</td><td>"+tr2.mCreatedBy+"</td><td>"+fixdate+"</td></tr>");
            }
        }
    }

    /**
     * Finds the version of the test case that was current when the result was created. Only when
     * the test case was modified after the result does it scan mHistory from the last entry
     * backwards, taking the first entry not created after the result. Example: result at 10:00,
     * test case modified at 11:00, history entries created at 08:00, 09:30 and 10:30; 10:30 is
     * skipped and 09:30 is returned. If no entry qualifies, the current test case is returned.
     */
    public static TestCase getExecutedTestCase(TestCase tc, TestResult tr2) {
        // Check for last modified date of test case
        TestCase executedTestCase = tc;
        if (tc.mLastModifiedDate.after(tr2.mCreateDate)) {
            // Find legitimate historic test case
            for (int i = tc.mHistory.size() - 1; i >= 0; i--) {
                TestCase tmp = (TestCase) tc.mHistory.elementAt(i);
                if (!tmp.mCreateDate.after(tr2.mCreateDate)) {
                    executedTestCase = tmp;
                    // The chosen history entry is given the current test case's id, so links and
                    // public id lookups built from it refer to the live test case.
                    executedTestCase.mId = tc.mId;
                    break;
                }
            }
        }
        return executedTestCase;
    }

    /**
     * Returns only the opening anchor tag, and the caller appends the text and the closing tag.
     * When the executed version has no last-modified date, its creation time in milliseconds is
     * added as the entry parameter; the id is always the current test case's.
     */
    public static String getExecutedTestCaseLink(TestCase executedTestCase, TestCase tc) {
        String entry = "";
        // Check for last modified date of test case
        if (executedTestCase.mLastModifiedDate == null) {
            entry = "&entry=" + executedTestCase.mCreateDate.getTime();
        }
        String testcaseLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + entry + "\">";
        return testcaseLink;
    }

    /**
     * Builds the test set tree, a placeholder for the summary, and a flat table of all results the
     * user's groups can see. If getTestSetDetails already stored a totals map for this run, recalc
     * is false and the flat list does not count again, so the tree's counts stand. Otherwise this
     * method stores a new map and counts each listed result.
     */
    public static String getTestResultTable(Request rq, TestRun tr) {
        TestCaseManager tm = TestCaseManager.getInstance(tr.mContextId);
        StringBuffer sb = new StringBuffer();
        boolean firstpass = true;
        Hashtable ht = new Hashtable();
        Hashtable globalProps = ContextManager.getGlobalProperties(0);
        Vector currGroups = Group.getGroupsFromGroupNames(rq, (Vector) rq.mLongTerm.get("group"));
        sb.append(getTestSetDetails(rq, tr, false));
        // The button markup keeps its placeholders for later substitution; the READONLY test spec
        // type gets no button.
        String createString = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&createFromFailed=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCreateTestRunFromFailed>\">";
        if ("READONLY".equals(TestCaseManager.getTestSpecType(rq, null))) {
            createString = "";
        }
        // The summary is inserted through a placeholder ahead of the tables because it can only be
        // computed after the loop below has finished counting.
        sb.append("<SUB testResultSummary>");
        boolean recalc = rq.mCurrent.get("trTotals" + tr.mId) == null;
        if (recalc) {
            rq.mCurrent.put("trTotals" + tr.mId, ht);
        }
        Vector v = tr.getTestResults();
        // With no results at all, only the test set part and the placeholder are returned, and
        // testResultSummary is never set.
        if (v.size()==0) {
            return sb.toString();
        }
        for (int i = 0; i < v.size(); i++) {
            TestResult tr2 = (TestResult) v.elementAt(i);
            // Results whose test case cannot be loaded are skipped, and a test case whose project
            // denies the user's groups is hidden.
            TestCase tc = tm.getTestCase(tr2.mTestCaseId);
            if (tc!=null) {
                Project proj = tc.getProject();
                if (tc == null || proj == null || proj.groupHasAccess(currGroups)) {
                    if (firstpass) {
                        firstpass = false;
                        // createFromFailed is only set when test sets are enabled and the test set
                        // header has not already placed its own createFromFailedTestSet button, so
                        // only one of the two headers carries the button.
                        if (globalProps.get("enableTestSets") != null && rq.mCurrent.get("createFromFailedTestSet") == null) {
                            rq.mCurrent.put("createFromFailed", createString);
                        }
                        // Both header tables are emitted once, when the first visible result is
                        // reached.
                        sb.append("""

                            <table class=menu style="border-bottom: 0px;"><tr class=ftsTitle><th><SUB sFTSTestResultList></th><td align=right><div align=right><SUB createFromFailed></div></td></tr></table>
                            <table class=info cellpadding=0 cellspacing=0 width=100%>""");
                        sb.append("""

                            <tr class=ftsHeader style='text-align: left; white-space:nowrap;'><th><SUB sFTSTestCase></th><th><SUB sFTSTestResultStatus></th><th><SUB sFTSBugIds></th><th><SUB sFTSTestResultComment></th><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th></tr>""");
                    }
                    // Counting only happens when this method created the totals map; otherwise the
                    // test set walk already counted.
                    if (recalc) {
                        incrementTestRunTotal(ht, tr2.mStatus);
                    }

                    // Check for last modified date of test case
                    TestCase executedTestCase = getExecutedTestCase(tc, tr2);
                    String testcaseLink = getExecutedTestCaseLink(executedTestCase, tc);
                    // The stripe class comes from the result's index in the full list, not from a
                    // count of rows actually shown.
                    sb.append("<tr class=menurow" + (((i)%2) + 1) + "><td>");
                    sb.append(testcaseLink).append(TestCaseManager.getInstance(tr.mContextId).getPublicId(tr2.mTestCaseId)).append(": ").append(executedTestCase.getTruncatedDesc(30)).append("</A></td>");
                    sb.append("<td>"+tr2.mStatus+"</td>");
                    sb.append("<td>");
                    sb.append(TestRunDetail.getBugList(tr2));
                    sb.append("</td><td>");
                    UserProfile up = (UserProfile) rq.mLongTerm.get("userProfile");
                    String fixdate = ModifyBug.fixHistoryDate(tr2.mCreateDate, up);
                    sb.append(ModifyBug.fixDescription(tr2.mComments)+"</td><td>"+tr2.mCreatedBy+"</td><td>"+fixdate+"</td></tr>");
                }
            }
        }

        sb.append("</table>");
        // Computed after the loop so that the summary reads the finished totals.
        rq.mCurrent.put("testResultSummary", TestRunDetail.getTestResultSummary(rq, tr));
        return sb.toString();
    }

    /**
     * Returns an empty string when test sets are disabled globally or the run has no test set, and
     * in that case stores no totals map. Otherwise it always stores a new map, replacing any
     * earlier one, then renders every accessible project in the set. showName adds the escaped run
     * name to the title and drops the create button.
     */
    public static String getTestSetDetails(Request rq, TestRun tr, boolean showName) {
        TestCaseManager tm = TestCaseManager.getInstance(tr.mContextId);

        StringBuffer sb = new StringBuffer();
        boolean firstpass = true;
        Hashtable ht = new Hashtable();
        Hashtable globalProps = ContextManager.getGlobalProperties(0);
        Vector currGroups = Group.getGroupsFromGroupNames(rq, (Vector) rq.mLongTerm.get("group"));

        String createString = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&createFromFailed=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCreateTestRunFromFailed>\">";

        if (showName || "READONLY".equals(TestCaseManager.getTestSpecType(rq, null))) {
            createString = "";
        }

        if (globalProps.get("enableTestSets") == null || tr.mTestSet.isEmpty()) {
            return sb.toString();
        }

        rq.mCurrent.put("trTotals" + tr.mId, ht);

        Vector v = tm.getProjects();
        // A single counter array keeps row striping continuous across all projects.
        int[] rowNum = { 0 };
        for (int i = 0; i < v.size(); i++) {
            Project p = (Project) v.elementAt(i);
            if (!p.groupHasAccess(currGroups)) {
                continue;
            }

            // Populate tree unless the project has been excluded from the test set
            if (tr.belongsToTestSet(rq, p.mId)) {
                if (firstpass) {
                    firstpass = false;
                    // Setting this key tells getTestResultTable that the test set header already
                    // carries a create button.
                    rq.mCurrent.put("createFromFailedTestSet", createString);
                    sb.append("""

                        <table class=menu style="border-bottom: 0px;"><tr class=ftsTitle><th><SUB sFTSTestSet>"""
                        + (showName ? " - " + ModifyBug.escapeHTML(tr.mName, rq, false) : "") + """
				</th><td align=right><div align=right><SUB createFromFailedTestSet></div></td></tr></table>"""
                        + """

                        <table class=info cellpadding=0 cellspacing=0 width=100%>""");
                    sb.append("""

                        <tr class=ftsHeader style='text-align: left'><th>&nbsp;</th><th><SUB sFTSTestResultStatus></th><th><SUB sFTSBugIds></th><th><SUB sFTSTestResultComment></th><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th></tr>""");
                }
                // The display walk passes clear false, so nothing is removed from the run here.
                TestRunDetail.getProjectForTestSet(rq, rowNum, sb, tr, p, false);
            }
        }
        // The table is only closed when at least one project opened it.
        if (!firstpass) {
            sb.append("</table>");
        }
        return sb.toString();
    }

    public static String getTestResultSummary(Request rq, TestRun tr) {
        return getTestResultSummary(rq, tr, false);
    }

    /**
     * Returns an empty string when the run has no results. Otherwise it reads the totals map for
     * this run from rq.mCurrent, which getTestSetDetails or getTestResultTable must have stored
     * first. With an active test set it shows total, remaining and complete counts plus
     * percentages of the total; otherwise it shows only the number of tests run.
     */
    public static String getTestResultSummary(Request rq, TestRun tr, boolean showTestRunName) {
        if (tr.mTestResults.isEmpty()) {
            return "";
        }
        TestCaseManager.getInstance(tr.mContextId);
        StringBuffer sb = new StringBuffer();

        String name = showTestRunName ? " - " + tr.mName : "";
        sb.append("""

                <table class=menu><tr class=ftsTitle><th>Test Result Summary"""
                + name + "</th></tr></table>"
                + """

                <table class=info cellpadding=0 cellspacing=0 width=100%>""");

        sb.append("""

                <tr><td><table cellpadding=10>""");

        boolean allComplete = true;
        Hashtable globalProps = ContextManager.getGlobalProperties(0);
        if (globalProps.get("enableTestSets") != null && !tr.mTestSet.isEmpty()) {
            sb.append("<tr><td width=50%><u><b>Test Set Completion Status</b></u></td>");
            sb.append("<td width=50%><u><b>Test Result Totals</b></u></th></tr>");
        }

        sb.append("<tr>");

        Hashtable ht = (Hashtable) rq.mCurrent.get("trTotals" + tr.mId);
        int total = getTestRunTotal(ht, TOTAL);
        int completed = getTestRunTotal(ht, RUN);
        // Example: total 20 and completed 15 give remaining 5, Complete 75.00% and Remaining
        // 25.00%.
        int remaining = total - completed;

        sb.append("<tr><td valign=top><table cellpadding=3 cellspacing=0>");

        NumberFormat nf = new DecimalFormat("0.00");
        if (globalProps.get("enableTestSets") != null && !tr.mTestSet.isEmpty()) {
            // When total is zero the percentage is forced to 0, so both Remaining and Complete
            // show finite values.
            double percentage = (completed*100.0) / total;
            if (total == 0) {
                percentage = 0;
            }
            sb.append("<tr><td><b>").append(" Total Tests:").append("</b></td><td>").append(total).append("</td></tr>");
            sb.append("<tr><td><b>").append(" Remaining: ").append("</b></td><td>").append(remaining).append(" ( ").append(nf.format(100.0-percentage)).append("% )</td></tr>");
            sb.append("<tr><td><b>").append(" Complete:").append("</b></td><td>").append(completed).append(" ( ").append(nf.format(percentage)).append("% )</td></tr>");
        } else {
            sb.append("<tr><td><b>").append(" Tests Run:").append("</b></td><td>").append(completed).append("</td></tr>");
        }

        sb.append("</table></td>");

        // True only when test sets are enabled and every counted test in the set has a result.
        allComplete = globalProps.get("enableTestSets") != null && total == completed;

        sb.append("<td valign=top><table style='border-bottom: 1px solid black; border-right: 1px solid black; border-left: 1px solid black;' cellpadding=0 cellspacing=0>");
        sb.append("\n<tr class=ftsHeader style='text-align: left'><th>Result</th><th>Count</th>");
        // The "% of Tests Run" column is redundant once every test in the set has been run
        if (tr.mTestSet.isEmpty() || !allComplete) {
            sb.append("<th>% of Tests Run</th>");
        }
        if (globalProps.get("enableTestSets") != null && !tr.mTestSet.isEmpty()) {
            sb.append("<th>% of Total Tests</th>");
        }
        sb.append("</tr>");

        // Loop through possible test result types
        Hashtable statuses = (Hashtable) ContextManager.getConfigInfo(tr.mContextId).getHashtable("results").clone();
        Enumeration results = ht.keys();
        while (results.hasMoreElements()) {
            String status = (String) results.nextElement();
            if (status.equals(TOTAL) || status.equals(RUN)) {
                continue;
            }
            if (statuses.get(status) == null) {
                statuses.put(status, "1");
            }
        }

        int rowNum = 0;
        results = statuses.keys();
        while (results.hasMoreElements()) {
            String status = (String) results.nextElement();

            // Display the counts for current result type
            int subtotal = getTestRunTotal(ht, status);
            sb.append("<tr class=menurow" + (((rowNum++)%2) + 1) + "><td>").append(status).append("</td><td>").append(subtotal).append("</td>");
            if (tr.mTestSet.isEmpty() || !allComplete) {
                // Share of results run, e.g. subtotal 3 of completed 12 gives 25.00%.
                sb.append("<td>").append(nf.format((subtotal*100.0)/completed)).append("%</td>");
            }
            if (globalProps.get("enableTestSets") != null && !tr.mTestSet.isEmpty()) {
                // Share of all tests in the set, forced to 0 when the set counted no tests.
                double percentage = (subtotal*100.0)/total;
                if (total == 0) {
                    percentage = 0;
                }
                sb.append("<td>").append(nf.format(percentage)).append("%</td></tr>");
            }
        }

        // Close the table
        sb.append("</table></td></tr></td></tr></table>");
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Order matters: pruning runs before the new timestamp is set, so it compares against the
     * previous activation date. A failed store is passed to ExceptionHandler, and the run still
     * becomes active in the session, after which the banner and test set view are refreshed.
     */
    public static void activateTestRun(Request rq, TestRun tr) {
        // Exclude any test cases added after the last activation
        TestRunDetail.excludeTestCasesAddedAfterLastActivation(rq, tr);

        tr.mLastActivationDate = new Date();
        try {
            TestCaseManager.getInstance(rq).storeObject(tr);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        rq.mLongTerm.put("testrun", tr);
        setTestRunContext(rq);
    }

    /**
     * Walks every project in the test set with no output buffer and clear set to true, so modules
     * and test cases created after the last activation, and not recorded as added while active,
     * are removed from the set. Unlike the display walk it does not filter projects by group
     * access. A run never activated has a null date, so nothing is removed.
     */
    public static void excludeTestCasesAddedAfterLastActivation(Request rq, TestRun tr) {
        Vector v = TestCaseManager.getInstance(rq).getProjects();
        int[] rowNum = { 0 };
        for (int i = 0; i < v.size(); i++) {
            Project p = (Project) v.elementAt(i);
            if (tr.belongsToTestSet(rq, p.mId)) {
                TestRunDetail.getProjectForTestSet(rq, rowNum, null, tr, p, true);
            }
        }
    }

    /**
     * Adds one to the status count. Any status other than TOTAL or RUN also adds one to RUN
     * through a single recursive call, which stops there. Example: starting from an empty map,
     * "Passed" gives {Passed=1, RUN=1}, and TOTAL then adds TOTAL=1. status must not be null.
     */
    public static void incrementTestRunTotal(Hashtable ht, String status) {
        Integer curr = (Integer) ht.get(status);
        if (curr == null) {
            ht.put(status, new Integer(1));
        } else {
            ht.put(status, new Integer(curr.intValue() + 1));
        }
        if (!status.equals(TOTAL) && !status.equals(RUN)) {
            incrementTestRunTotal(ht, RUN);
        }
    }

    /**
     * A status that was never counted reads as 0.
     */
    public static int getTestRunTotal(Hashtable ht, String status) {
        Integer i = (Integer) ht.get(status);
        if (i == null) {
            return 0;
        } else {
            return i.intValue();
        }
    }

    /**
     * Loads the run named by the id parameter, which must be numeric or parseInt throws. The run's
     * fields are copied into rq.mCurrent with the "tr." prefix, and buttons are offered by spec
     * type: delete only for ADMIN, and copy, edit and activate for anything but READONLY. With
     * activate set, the run is activated and control passes to the project list; otherwise a
     * read-only new-bug form prefilled from the run is built.
     */
    public void process(Request rq) {
        if (TestCaseManager.checkNoAccess(rq)) return;

        // Check id field
        int id = Integer.parseInt((String) rq.mCurrent.get("id"));

        // Load test run for given test run id
        TestRun tr = TestCaseManager.getInstance(rq).getTestRun(id);
        HttpHandler.populateObject(rq.mCurrent, "tr.", tr, null);
        // Replaces the copied name with an HTML-escaped one, since the name is placed into the
        // page markup.
        rq.mCurrent.put("tr.mName", ModifyBug.escapeHTML(tr.mName, rq, false));

        String testSpecType = TestCaseManager.getTestSpecType(rq);
        if ("ADMIN".equals(testSpecType)) {
            rq.mCurrent.put("deleteButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=<SUB tr.mId>&type=testrun'\" value=\"<SUB sFTSDeleteTestRun>\">");
        }
        if (!"READONLY".equals(testSpecType)) {
            rq.mCurrent.put("copyButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&copyTestRun=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCopyTestRun>\">");
            rq.mCurrent.put("editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&id=<SUB tr.mId>'\" value=\"<SUB sFTSEditTestRun>\">");
            rq.mCurrent.put("activateButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.TestRunDetail&id=<SUB tr.mId>&activate=1'\" value=\"<SUB sFTSActivateTestRun>\">");
        }

        if (tr.mTestSet != null && !tr.mTestSet.isEmpty()) {
            rq.mCurrent.put("documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=<SUB tr.mId>&type=testrun'\" value=\"<SUB sFTSGenerateDocument>\">");
        }

        if (ContextManager.getGlobalProperties(0).get("enableTestRunProject") != null) {
            rq.mCurrent.put("projectRow", "<tr><td class=label><SUB sFTSProject>:</td><td class=input><DIV class=in><SUB tr.mProject>&nbsp;</DIV></td></tr>");
        }

        // Add custom fields
        rq.mCurrent.put(ConfigInfo.FIELD_PREFIX, "trfield");
        // FIELD_PREFIX is only present while the run's custom rows are built, and it is removed
        // right after so later rendering does not pick it up.
        rq.mCurrent.put("trCustomFields", CustomField.getCustomRows(rq, tr, true, null));
        rq.mCurrent.remove(ConfigInfo.FIELD_PREFIX);

        // Generate bread crumb trail
        rq.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(id, rq));
        // The result table is built before the activate check, so it also runs on activation
        // requests.
        rq.mCurrent.put("testResultTable", getTestResultTable(rq, tr));

        // The same READONLY rule that hides the activate button also blocks activation requested
        // directly through the parameter.
        if (rq.mCurrent.get("activate") != null && !"READONLY".equals(testSpecType)) {
            activateTestRun(rq, tr);
            rq.mCurrent.put("page", "selroria.fts.ProjectList");
            // page is switched first so that processChain renders the project list within this
            // same request.
            HttpHandler.getInstance().processChain(rq);
            return;
        }
        ConfigInfo ci = ContextManager.getConfigInfo(rq);
        // The run fills a fresh bug struct for its context, which then drives the new-bug form
        // below.
        BugStruct bs = tr.autopopulateBug(new BugStruct(ci.mContextId));
        Hashtable fc = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        Vector groupSet = (Vector) rq.mLongTerm.get("group");
        Vector group = ContextManager.getBugManager(rq).getGroups(groupSet);

        UserProfile up = (UserProfile) rq.mLongTerm.get("userProfile");

        // Populate BugStruct properties into the new bug form
        HttpHandler.populateObject(rq.mCurrent, "bs.", bs, up);

        // Render dropdowns
        rq.mCurrent.put("areaDropdown", ci.getDropdown(rq, "area", bs.mArea));
        rq.mCurrent.put("projectDropdown", ci.getDropdown(rq, "project", bs.mProject));
        rq.mCurrent.put("userDropdown", ci.getDropdown(rq, "users", bs.mCurrentAssignedTo));
        rq.mCurrent.put("envDropdown", ci.getDropdown(rq, "env", bs.mEnvironment));
        // Priority is stored as an int, so it is turned into a string to select the matching
        // dropdown entry.
        rq.mCurrent.put("priDropdown", ci.getDropdown(rq, "pri", Integer.toString(bs.mPriority)));
        // The status dropdown is rendered with no preselected value.
        rq.mCurrent.put("statusDropdown", ci.getDropdown(rq, "status", ""));
        rq.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bs.mSubject, rq, false));
        rq.mCurrent.put("bs.mVersion", ModifyBug.escapeHTML(bs.mVersion, rq, false));
        rq.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, ", "));

        // Render form fields, if not disabled by the configuration
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "bs.mCurrentAssignedTo", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.PROJECT, "sColumnProject", "bs.mProject", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.STATUS, "sColumnStatus", "bs.mCurrentStatus", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.PRIORITY, "sColumnPriority", "bs.mPriority", fc, null);
        try {
            // Looks up the display text for the priority number; a missing entry gives an empty
            // string, and exceptions are handled so the page still renders.
            String priText = (String) ci.getHashtable(ConfigInfo.PRIORITY).get(Integer.toString(bs.mPriority));
            if (priText==null) {
                priText = new String("");
            }
            rq.mCurrent.put("bs.mPriorityText", priText);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", 3, fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.ENVIRONMENT, "sColumnEnvironment", "bs.mEnvironment", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.VERSION, "sColumnVersion", "bs.mVersion", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.AREA, "sColumnArea", "bs.mArea", fc, null);
        ViewBug.addNotifyListRow(rq, group, fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "bs.mRequestedDueDate", fc, null);

        // Zero values are replaced by a space so the form shows a blank instead of 0. This is done
        // after the "bs." keys were filled and before the field row is built.
        if (bs.mEstimatedHours == 0) {
            rq.mCurrent.put("bs.mEstimatedHours", " ");
        }
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "bs.mEstimatedHours", fc, null);
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "bs.mActualCompletionDate", fc, null);

        if (bs.mActualHours == 0) {
            rq.mCurrent.put("bs.mActualHours", " ");
        }
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.ACTUALHOURS, "sColumnActualHours", "bs.mActualHours", fc, null);

        if (bs.mPercentComplete == 0) {
            rq.mCurrent.put("bs.mPercentComplete", " ");
        }
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", fc, null);
        if (bs.mParent == 0) {
            rq.mCurrent.put("bs.mParent", " ");
        }
        NewBug.builtinFieldReadOnly(bs, rq, MainMenu.PARENT, "sColumnParent", "bs.mParent", fc, null);
        // Adds the bug custom field rows for the prefilled struct, using the user's profile.
        rq.mCurrent.put("customFields", UserField.getCustomRows(false, rq, bs, true, false, false, false, up, false, null));

        // Render attachments list, if any
        EditModule.renderAttachments(rq,tr,true);
        rq.mCurrent.put(ConfigInfo.ALT_HEADER_CLASS, "ftsTitle");
        // Lays the fields out with the NEWBUG field order for the prefilled struct.
        rq.mCurrent.put("FIELDORDER", AdminFieldOrder.buildFieldLayout(rq, bs, "NEWBUG", null));
    }
}
