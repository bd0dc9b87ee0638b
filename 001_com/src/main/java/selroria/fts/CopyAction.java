/*
 * Prepares the page for choosing items to copy or move under a parent project, module or test
 * case. It checks access, clears earlier copy state and reads the numeric parent id. It then
 * settles the copy type, using the request first and long-term state second, and builds an HTML
 * table of the parent's children. The table goes into the current request, while the parent id and
 * a bread crumb trail go into long-term state for later requests.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.Request;

public class CopyAction implements Action {

    public final static String COPY_CHECKED_VALUES = "COPY_CHECKED_VALUES";
    public final static String COPY_OPERATION = "copyOperation";
    public final static String COPY_STEPS = "COPY_STEPS";

    public final static String COPY_LABEL = "<SUB sFTSCopy>";
    public final static String MOVE_LABEL = "<SUB sFTSMove>";

    public void process(Request r) 
    {
	if (TestCaseManager.checkNoAccess(r, true))
	    return;
        // The checked values survive only when the request carries "cancel", so a cancelled copy
        // keeps its earlier selection.
        if (r.mCurrent.get("cancel") == null) {
            r.mLongTerm.remove(COPY_CHECKED_VALUES);
        }
        r.mLongTerm.remove("TS_COPY_FROM");
        int id = -1;
        // A missing parentId passes null to parseInt, which throws NumberFormatException, so this
        // path and a non-numeric id both end on the error page.
        try {
            id = Integer.parseInt((String) r.mCurrent.get("parentId"));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", "Error: Invalid id.  See Exception Log for details.");
            r.mCurrent.put("page", "com.other.error");
            return;
        }


	// The dest value only chooses the label for a test case copy; module copies always use the
	// "module" label.
	String dest = "testcase";
	if(r.mCurrent.get("step") != null)
	    dest = "teststep";

        // When the request names no type, the type saved by an earlier request is reused. If
        // nothing was saved, neither flag is set and no type string is stored below.
        if (r.mCurrent.get("copyModule") == null && r.mCurrent.get("copyTestCase") == null) {
            String initCopyType = (String) r.mLongTerm.get("copyType");
            if ("module".equals(initCopyType))
                r.mCurrent.put("copyModule", "1");
            else if ("testcase".equals(initCopyType))
                r.mCurrent.put("copyTestCase", "1");
        }

	String list = "";
        if (r.mCurrent.get("copyModule") != null) {
            r.mLongTerm.put("copyType", "module");
            r.mLongTerm.put("copyTypeString", "<SUB " + TestCaseManager.getStringForObjectType("module") + ">");
        } else if (r.mCurrent.get("copyTestCase") != null) {
            r.mLongTerm.put("copyType", "testcase");
            r.mLongTerm.put("copyTypeString", "<SUB " + TestCaseManager.getStringForObjectType(dest) + ">");

	    list += "<table class=ftsTitle><tr><td><SUB sFTSTestCaseList></td></tr></table>";
        }

        TestCaseManager tc = TestCaseManager.getInstance(r);
        Project aProject = tc.getProject(id);
        // The id is tried as a project first, then as a module, then as a test case.
        if (aProject != null) {
            list += ProjectDetail.getModTable(r, id,
                    tc.getModules(((Project) aProject).getModules()),
                    true);
        } else {
            Module aModule = tc.getModule(id);
            if (aModule != null) { //if the id is for a module
                if ("module".equals((String) r.mLongTerm.get("copyType"))) {
                    //Then show the modules
                    list += ProjectDetail.getModTable(r, id,
                            tc.getModules(((Module) aModule).getModules()),
                            true);

                } else {
                    list += ModuleDetail.getTestCaseTable(r,
                            id,
                            tc.getTestCases(((Module) aModule).mSubTestCases),
                            true,
                            true);
                }
            } else {
                // If the id matches none of the three kinds, aTestCase is null and reading its sub
                // test cases throws, which the catch below reports as an invalid id.
                TestCase aTestCase = tc.getTestCase(id);
                try {
                    list += ModuleDetail.getTestCaseTable(r, id,
                            tc.getTestCases(((TestCase) aTestCase).mSubTestCases),
                            false, true);

                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                    r.mCurrent.put("errorMessage", "Error: Invalid id.  See Exception Log for details.");
                    r.mCurrent.put("page", "com.other.error");
                    return;
                }
            }
        }

        r.mCurrent.put("list", list);
        r.mLongTerm.put("copyParentId", "" + id);
        // The appended text is non-empty, so buildBreadCrumb links the parent item too instead of
        // showing it as the current page.
        r.mLongTerm.put("breadCrumb",
                BreadCrumb.buildBreadCrumb(id, r, " > " + COPY_LABEL + " <SUB copyTypeString>"));
    }
}
