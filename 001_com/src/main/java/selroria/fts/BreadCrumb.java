package selroria.fts;

import com.other.ContextManager;
import com.other.Request;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the navigation trail for a test spec object, finds the neighbouring id in a stored id
 * list, and renders an object and its children as table rows.
 */
public class BreadCrumb {

    /**
	 *@param  id  id of the current test spec object
	 *@param  r   the current request
	 */
    static public String buildBreadCrumb(int id, Request r) {
        // Passes an empty suffix, so the starting object is shown as plain text without a link.
        return buildBreadCrumb(id, r, "");
    }

    /**
	 * NOTE: Id's > 0 mean that the first Id would be a Test Spec object, NOT the
	 * Main Menu.
	 *
	 * @param  id            id of the current test spec object
	 * @param  r             the current request
	 * @param  lastString    text appended after the bread crumb
	 * @return               the bread crumb HTML
	 */
    static public String buildBreadCrumb(int id, Request r, String lastString) {
        TestCaseManager tc = TestCaseManager.getInstance(r);
        StringBuffer breadCrumb = new StringBuffer("");
        int startId = id;
        // Walks from the given object up towards its project. Each level is inserted at the front,
        // so the finished trail reads from the root down. An id of 0 or less gives only the Main
        // Menu link.
        while (id > 0) {
            if (tc.getTestCase(id) != null) {
                // then it's a testcase
                TestCase aTestCase = tc.getTestCase(id);
                String fixDesc = aTestCase.getTruncatedDesc(15);
                String visualPrefix = aTestCase.getLabel();
                String href = "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id="+id+"\">";
                String href2 = "</a>";
                // Only the starting object loses its link, and only when nothing follows it. With
                // a suffix, the starting object is not the current page and stays linked.
                if (startId == id && (lastString == null || lastString.trim().length() == 0)) { // then we shouldn't have a link, because this IS
                    // the current page
                    href = "";
                    href2 = "";
                }
                breadCrumb.insert(0, "&gt; "+href+visualPrefix+" "+TestCaseManager.getInstance(r).getPublicId(aTestCase.mId)+": "+fixDesc+href2+" ");
                // A test case's parent may be another test case or a module; the next pass of the
                // loop tells which.
                id = aTestCase.mParentId;
            } else if (tc.getModule(id) != null) {
                Module aModule = tc.getModule(id);
                String href = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id="+id+"\">";
                String href2 = "</a>";
                if (startId == id && (lastString == null || lastString.trim().length() == 0)) { // then we shouldn't have a link, because this IS
                    // the current page
                    href = "";
                    href2 = "";
                }
                breadCrumb.insert(0, "&gt; "+href+"<SUB sFTSModule> "+TestCaseManager.getInstance(r).getPublicId(aModule.mId)+": "+aModule.mShortDesc+href2+" ");
                // Moves up to whatever id the module keeps in mProjectId; the next pass decides
                // whether that is a project or a module.
                id = aModule.mProjectId;
            } else if (tc.getProject(id) != null) {
                Project aProject = tc.getProject(id);
                String href = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id="+id+"\">";
                String href2 = "</a>";
                if (startId == id && (lastString == null || lastString.trim().length() == 0)) { // then we shouldn't have a link, because this IS
                    // the current page
                    href = "";
                    href2 = "";
                }
                breadCrumb.insert(0, "&gt; "+href+"<SUB sFTSProject>: "+aProject.mProjectName+href2+" ");
                id = -1;
            } else {
                // An id that matches no object ends the walk, keeping whatever levels were already
                // built.
                id = -1;
            }

        }

        // The Main Menu link always comes first, even when nothing else was found.
        breadCrumb.insert(0, "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectList\"><SUB sFTSMainMenu></a> ");
        return breadCrumb.toString()+lastString;
    }

    /**
	 * Finds the id before the given one in the bread crumb list, skipping ids
	 * outside the active test set.
	 *
	 * @param  r             the current request
	 * @param  id            the current id
	 * @param  breadCrumb    list of ids as strings
	 * @return               the previous id, or -1 if there is none
	 */
    static public int findPreviousId(Request r, int id, Vector breadCrumb) {
        // Ids are compared as text, so an entry such as "07" never matches id 7.
        String strId = id+"";
        String strCurrentId = "";
        TestRun testRun = (TestRun) r.mLongTerm.get("testrun");
        // Go backwards
        for (int i = breadCrumb.size()-1; i >= 0; i--) {
            strCurrentId = (String) breadCrumb.elementAt(i);
            if (strCurrentId.equals(strId)) {
                // go backwards from here...
                for (i = i-1; i >= 0; i--) {
                    // Throws NumberFormatException if an entry is not numeric.
                    id = Integer.parseInt((String) breadCrumb.elementAt(i));
                    // Every id is accepted unless a test run is stored and the test set view is
                    // on; then ids outside the set are skipped.
                    if (testRun == null || !TestSetOptions.isTestSetViewActive(r) || testRun.belongsToTestSet(r, id)) {
                        return id;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
	 * Finds the id after the given one in the bread crumb list, skipping ids
	 * outside the active test set.
	 *
	 * @param  r             the current request
	 * @param  id            the current id
	 * @param  breadCrumb    list of ids as strings
	 * @return               the next id, or -1 if there is none
	 */
    static public int findNextId(Request r, int id, Vector breadCrumb) {
        String strId = id+"";
        String strCurrentId = "";
        TestRun testRun = (TestRun) r.mLongTerm.get("testrun");
        // Go forwards
        for (int i = 0; i < breadCrumb.size(); i++) {
            strCurrentId = (String) breadCrumb.elementAt(i);
            if (strCurrentId.equals(strId)) {
                // go forwards from here...
                for (i = i+1; i < breadCrumb.size(); i++) {
                    id = Integer.parseInt((String) breadCrumb.elementAt(i));
                    if (testRun == null || !TestSetOptions.isTestSetViewActive(r) || testRun.belongsToTestSet(r, id)) {
                        return id;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
	 * Builds the table rows for the given object and its children.
	 *
	 * @param  o       the project, module or test case
	 * @param  linkOn  passed on as the last argument of buildRowTree
	 * @return         the rows' HTML
	 */
    public static String buildRow(Object o, boolean linkOn) {
        return buildRowTree(true, o, 0, linkOn);
    }

    /**
	 * Builds a table row for the given object, followed by the rows of its
	 * children at the next indent level.
	 *
	 * @param  includeDesc  whether the row gets a link
	 * @param  o            the project, module or test case
	 * @param  indent       the indent level
	 * @param  linkOn       whether test case rows show their description and
	 *                      expected result, and how the indent is drawn
	 * @return              the rows' HTML
	 */
    public static String buildRowTree(boolean includeDesc, Object o, int indent, boolean linkOn) {
        String output = "<tr>";
        String suffix = "";
        // Indent style depends on linkOn. For indent 2, false gives two empty leading cells, and
        // true gives "&nbsp;&nbsp;" inside the cell.
        if (!linkOn) {
            for (int x = 0; x < indent; x++) {
                output += "<td></td>";
            }
            suffix += "<td colspan=2>";
        } else {
            suffix += "<td colspan=2>";
            for (int x = 0; x < indent; x++) {
                suffix += "&nbsp;";
            }
        }
        if (includeDesc) {
            if (o instanceof Project) {
                Project p = (Project) o;
                suffix += "<A HREF=\"<SUB URLADD>&page=selroria.fts."+"ProjectDetail&id="+p.mId+"\">"+o+"</A>";
            } else if (o instanceof Module) {
                Module m = (Module) o;
                suffix += "<A HREF=\"<SUB URLADD>&page=selroria.fts."+"ModuleDetail&id="+m.mId+"\">"+o+"</A>";
            } else if (o instanceof TestCase) {
                // The prefix keeps the cell opening and indent built so far, so the test case
                // branches below can replace suffix outright.
                String prefix = suffix + "<A HREF=\"<SUB URLADD>&page=selroria.fts." +
                    "TestCaseDetail&id="+((TestCase) o).mId + "\">";
                TestCase tc = (TestCase) o;
                if (linkOn) {
                    Hashtable stringTable = ContextManager.getGlobalProperties(0);
                    String descPrefix = "";
                    String descSuffix = "";
                    // If the disableTSFixDesc global is set, the description and expected result
                    // are wrapped in FORCE_HTML tags.
                    if (stringTable.get("disableTSFixDesc") != null) {
                        descPrefix = "<FORCE_HTML>";
                        descSuffix = "</FORCE_HTML>";
                    }
                    // With linkOn, a test case row uses three cells: label and public id,
                    // description (the link closes here), and expected result.
                    suffix = prefix +
                        tc.getLabelShort() + " "+
                        TestCaseManager.getInstance(tc.mContextId).getPublicId(tc.mId)+"</td><td>" + descPrefix +
                        tc.mLongDesc + descSuffix +
                        "</A></td><td>" + descPrefix + tc.mExpectedResult + descSuffix;
                } else {
                    suffix = prefix + o + "</A>";
                }
            } else {
                suffix = suffix + o + "</A>";
            }
        } else {
            suffix = suffix + o;
        }
        suffix += "</td>";
        output += suffix;
        output += "</tr>\n";

        // Children get indent + 1. Test cases and modules list their sub test cases, and projects
        // list their modules, so a row's depth follows the nesting depth.
        if (o instanceof TestCase) {
            TestCase tc = (TestCase) o;

            Vector tcv = TestCaseManager.getInstance(tc.mContextId).getTestCases(tc.mSubTestCases);
            for (int i = 0; i < tcv.size(); i++) {
                output += buildRowTree(includeDesc, tcv.elementAt(i), indent + 1, linkOn);
            }
        } else if (o instanceof Module) {
            Module m = (Module) o;
            Vector tcv = TestCaseManager.getInstance(m.mContextId).getTestCases(m.mSubTestCases);
            for (int i = 0; i < tcv.size(); i++) {
                output += buildRowTree(includeDesc, tcv.elementAt(i), indent + 1, linkOn);
            }
        } else if (o instanceof Project) {
            Project p = (Project) o;
            Vector mv = TestCaseManager.getInstance(p.mContextId).getModules(p.mModules);
            for (int i = 0; i < mv.size(); i++) {
                output += buildRowTree(includeDesc, mv.elementAt(i), indent + 1, linkOn);
            }
        }
        return output;
    }
}
