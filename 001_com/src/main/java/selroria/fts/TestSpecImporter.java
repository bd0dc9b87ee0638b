/*
 * Turns the rows of a tabular import into stored projects, modules and test cases, for admin users
 * only. process resets the inherited row and message buffers, checks the data connection and calls
 * getImportInfo before importRows reads mRows. It then prepends a summary to the log and hands the
 * log back as confirmString. importRows treats row 0 as headers and resolves each later row's
 * backslash path in column 0 to an existing parent by its Original ID custom field. It then copies
 * the row's cells into the request's current map and builds one new object from them. That map is
 * shared between rows, so each row overwrites or clears values left by the one before.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ImportCheck;
import com.other.ListEditor;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Imports the rows of an import file as projects, modules and test cases.
 */

public class TestSpecImporter extends ImportCheck
        implements Action {

    /**
     * Title of the column last read while building an object; importRows reassigns it before every
     * attribute lookup.
     */
    String currentHeaderName = "";
    /**
     * HTML log built during one import; process recreates it on each call and returns it through
     * confirmString.
     */
    StringBuffer importLog;
    String importMessage = null;

    public TestSpecImporter() {
    }

    /**
     *  Imports the file; admins only.
     *
     *@param  r  the current request
     */
    public void process(Request r) {
        // Only a session holding an ADMIN entry may import; others get the error page, and nothing
        // is reset or read.
        if (r.mLongTerm.get("ADMIN") == null) {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;

        }

        // Resetting these inherited buffers on each call keeps rows and messages from an earlier
        // import on the same instance out of this one.
        mRows = new Vector();
        mCheckString = new StringBuffer("");
        mErrorString = new StringBuffer("");
        importLog = new StringBuffer("");

        String fileName = (String) r.getAttribute("IMPORT_FILENAME");
        TestCaseManager tc = TestCaseManager.getInstance(r);
	
        // Stops before any row is read when storage is unreachable; confirmString is not set in
        // this case.
        if (!tc.mObjectStorageHelper.checkDataConnection())
        {
            r.mCurrent.put("errorMessage", tc
                .getDataAccessError());
            return;
        }

        // Must run before importRows, which reads the header row from mRows at index 0.
        getImportInfo(r);

        // The first failing row stops the import, but rows before it have already been stored; the
        // error text is HTML-escaped for display. An empty mRows also ends here, since
        // elementAt(0) throws on an empty Vector.
        try {
            importRows(r);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", ListEditor.escapeHtml("" + e));
        }

        // Both inserts go to position 0, so the later file-name line ends up above the counts
        // line; the summary is added even after a failure, so the partial log still shows.
        importLog.insert(0, "<SUB sConfirmLines> [" + mLineCount +
                            "] , <SUB sConfirmFields> [" + mHeaderCount + "]<BR>\n");
        importLog.insert(0, "ReadImportFile --> " + fileName + "<BR>\n");
        r.mCurrent.put("confirmString", importLog.toString());

    }

    /**
	 *  Searching through objects, find the one with the given originalId
	 *
	 *@param  objects     the objects to search
	 *@param  originalId  the value of the "Original ID" custom field
	 *@return             the matching object, or null
	 */
    public TestSpecObject findObjectByOriginalId(Request r, Vector objects, String originalId) {
        TestCaseManager tm = TestCaseManager.getInstance(r);

        // Linear scan that returns the first object whose Original ID custom field equals
        // originalId, so later duplicates are never reached; originalId must be non-null because
        // equals is called on it.
        for (int i = 0; i < objects.size(); i++) {
            TestSpecObject jO = (TestSpecObject) objects.elementAt(i);

            if (originalId.equals(jO.getCustomField(tm.getCustomField("Original ID")))) {
                return jO;
            }
        }

        return null;
    }

    /**
	 *  Gets the column title for the given mapping
	 *
	 *@param  r        the current request
	 *@param  mapping  key into ProjectList.mTitleTable
	 *@return          The ProjectTitle value
	 */
    public static String getProjectTitle(Request r, Integer mapping) {
        // The raw title is taken from ProjectList.mTitleTable by the mapping key and passed
        // through HttpHandler.subst with the request; importRows uses this resolved text as the
        // column name for each attribute.
        return HttpHandler.subst((String) ProjectList.mTitleTable.get(mapping),
                r, null);
    }

    /**
	 *  Copies the custom field values of the request into the object
	 *
	 *@param  r        the current request
	 *@param  jO       the object to fill
	 *@param  profile  the user's profile, used to read dates
	 */
    public static void setCustomFieldValues(Request r, TestSpecObject jO,
                                            UserProfile profile) throws Exception {
        // Every defined custom field is visited; a field with no entry in the current map is left
        // untouched on the object.
        Enumeration e = TestCaseManager.getInstance(r).getCustomFields().elements();

        while (e.hasMoreElements()) {
            CustomField mO =
                    (CustomField) e.nextElement();
            String value = (String) r.mCurrent.get(mO.mName);

            // date field
            if (mO.mType == 5) {
                // When the date parses, the stored value becomes its milliseconds count as text;
                // otherwise the raw string from the current map is kept.
                Date d =
                        SubmitBug.getDate(r, mO.mName, mO.mName,
                        profile, "");

                if (d != null) {
                    value = d.getTime() + "";
                }
            }

            if (value != null) {
                jO.setCustomField(mO, value);
            }
        }
    }

    /**
	 *  Imports every row after the header row
	 *
	 *@param  r             the current request
	 *@exception  Exception  if a parent in a row's path does not exist
	 */
    public void importRows(Request r)
            throws Exception {
        String newTestCase = "";
        String newDescription = "";

        // Row 0 is the header row, so data rows start at index 1, and i is the row number shown in
        // log and error messages.
        Vector headers = (Vector) mRows.elementAt(0);
        String projectPath = "";
        String moduleName = "";

        TestCaseManager tc = TestCaseManager.getInstance(r);

        UserProfile profile = (UserProfile) r.mLongTerm.get("userProfile");

        for (int i = 1; i < mRows.size(); i++) {
            Vector row = (Vector) mRows.elementAt(i);
            importLog.append("<SUB sAddingRow> [" + i + "]<BR>\n");

            // Column 0 holds a backslash-separated path of Original IDs naming the parent; an
            // empty or blank path makes the row a new project.
            projectPath = (String) row.elementAt(0);
            moduleName = (String) row.elementAt(1);

            TestSpecObject parentObject = null;
            if (projectPath.trim().length() != 0) {
                // Example: the path P1\M1\T1 finds project P1 among all projects, then module M1
                // among P1's child modules, then T1 under M1.
                StringTokenizer st = new StringTokenizer(projectPath, "\\");
                String currentProject = st.nextToken();
                parentObject = findObjectByOriginalId(r, tc.getProjects(), currentProject);
                if (parentObject == null) {
                    throw new Exception("Row " + i + ": " + "Project [" +
                            currentProject + "] does not exist?");
                }

                // The second token must be a module of the project; test cases are not searched at
                // this level.
                if (st.hasMoreTokens()) {
                    Vector projMods = tc.getModules(parentObject.getChildIds("module"));
                    String currentMod = st.nextToken();
                    parentObject = findObjectByOriginalId(r, projMods, currentMod);
                    if (parentObject == null) {
                        throw new Exception("Row " + i + ": " + "Module [" +
                                currentMod + "] does not exist?");
                    }
                }

                // Deeper tokens first look for a child module of the current parent and only then
                // for a child test case, so a module and a test case sharing an Original ID
                // resolve to the module.
                while (st.hasMoreTokens()) {
                    String currentMod = st.nextToken();

                    TestSpecObject childModule = findObjectByOriginalId(r,
                            tc.getModules(
                            parentObject.getChildIds("module")), currentMod);
                    if (childModule == null) {
                        parentObject = findObjectByOriginalId(r,
                                tc.getTestCases(
                                parentObject.getChildIds("testcase")), currentMod);
                    } else {
                        parentObject = childModule;
                    }

                    if (parentObject == null) {
                        throw new Exception("Row " + i + ": " + "Module or Test Case [" +
                                currentMod + "] does not exist?");
                    }
                }
            }

            // Column 0 is skipped because it is the path. Cells present in the row are copied into
            // the current map when their header is recognised. Headers beyond a short row remove
            // their key, so a value from the previous row is not reused. Example: with 4 headers
            // and a 3-cell row, columns 1 and 2 are copied and column 3 is removed.
            for (int x = 1; x < headers.size(); x++) {
                String key = (String) headers.elementAt(x);

                if (x < row.size()) {
                    String value = (String) row.elementAt(x);

                    if (mPossibleHeaderValues.contains(key)) {
                        r.mCurrent.put(key, value);
                    } else {
                        importLog.append("<SUB sConfirmWARNING>: [" + key +
                                "] <SUB sColumnSkipped><BR>\n");
                    }
                } else {
                    r.mCurrent.remove(key);
                }
            }

            //A row with a module name creates a module
            boolean createDefect = (r.getAttribute(getProjectTitle(r, ProjectList.MODULENAME)).length() > 0);

            //If it's a new project
            if (parentObject == null) {
                // Values are gathered on newCopy and applied to jO through update, and jO takes
                // its id from the FTSCount counter, as in the other two branches.
                Project jO =
                        new Project();
                Project newCopy =
                        new Project();

                currentHeaderName =
                        getProjectTitle(r, ProjectList.PROJECTNAME);
                newCopy.mProjectName = (String) r.getAttribute(currentHeaderName);

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDDATE);
                newCopy.mCreateDate = SubmitBug.getDate(r, currentHeaderName, profile);

                // A missing or unparseable entered date falls back to the import time, and a
                // missing entered-by value falls back to the importing user's login.
                if (newCopy.mCreateDate == null) {
                    newCopy.mCreateDate = new Date();
                }

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDBY);
                newCopy.mCreatedBy = (String) r.getAttribute(currentHeaderName);

                if (newCopy.mCreatedBy == null) {
                    newCopy.mCreatedBy =
                            (String) r.mLongTerm.get("login");
                }

                setCustomFieldValues(r, newCopy, profile);

                jO.mId = (int) TestCaseManager.getInstance(r).getGenericId("FTSCount");
                jO.update(r, newCopy);
                tc.addProject(jO);
                tc.storeObject(jO);
                importLog.append("<SUB sAddingRow> [" + i + "] -> " +
                        jO + "<BR>\n");
            } else if ((parentObject.getType().equals("project")) || (createDefect)) {
                Module jO =
                        new Module();
                Module newCopy =
                        new Module();

                currentHeaderName =
                        getProjectTitle(r, ProjectList.MODULENAME);
                newCopy.mShortDesc = (String) r.getAttribute(currentHeaderName);

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDDATE);
                newCopy.mCreateDate = SubmitBug.getDate(r, currentHeaderName, profile);

                if (newCopy.mCreateDate == null) {
                    newCopy.mCreateDate = new Date();
                }

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDBY);
                newCopy.mCreatedBy = (String) r.getAttribute(currentHeaderName);

                if (newCopy.mCreatedBy == null) {
                    newCopy.mCreatedBy =
                            (String) r.mLongTerm.get("login");
                }

                setCustomFieldValues(r, newCopy, profile);

                jO.mId = (int) TestCaseManager.getInstance(r).getGenericId("FTSCount");
                jO.update(r, newCopy);
                // mProjectId takes the direct parent's id, which is a module's id when the new
                // module is nested under a module.
                jO.mProjectId = parentObject.getId();

                // The cast to Project throws ClassCastException when the parent is a Module, and
                // the catch then attaches the new module to that module instead; the parent is
                // stored again so its child list persists.
                try {
                    Project aProject = (Project) parentObject;
                    if (aProject != null) {
                        aProject.addModule(jO);
                        tc.addModule(jO);
                        tc.storeObject(aProject);
                    }
                } catch (Exception e) {
                    // Not a project, so it must be a module
                    Module aModule = (Module) parentObject;
                    if (aModule != null) {
                        aModule.addModule(jO);
                        tc.addModule(jO);
                        tc.storeObject(aModule);
                    }
                }
                // The new module itself is stored after its parent.
                tc.storeObject(jO);

                importLog.append("<SUB sAddingRow> [" + i + "] -> " +
                        jO + "<BR>\n");
            } else {
                TestCase jO =
                        new TestCase();
                TestCase newCopy =
                        new TestCase();

                // The action and expected-result columns fill the test case's long description and
                // expected result.
                currentHeaderName =
                        getProjectTitle(r, ProjectList.TCACTION);
                newCopy.mLongDesc = (String) r.getAttribute(currentHeaderName);

                currentHeaderName =
                        getProjectTitle(r, ProjectList.TCEXPECTEDRESULT);
                newCopy.mExpectedResult = (String) r.getAttribute(currentHeaderName);

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDDATE);
                newCopy.mCreateDate = SubmitBug.getDate(r, currentHeaderName, profile);

                if (newCopy.mCreateDate == null) {
                    newCopy.mCreateDate = new Date();
                }

                currentHeaderName =
                        getProjectTitle(r, ProjectList.ENTEREDBY);
                newCopy.mCreatedBy = (String) r.getAttribute(currentHeaderName);

                if (newCopy.mCreatedBy == null) {
                    newCopy.mCreatedBy =
                            (String) r.mLongTerm.get("login");
                }

                setCustomFieldValues(r, newCopy, profile);

                jO.mId = (int) TestCaseManager.getInstance(r).getGenericId("FTSCount");
                jO.update(r, newCopy);
                // Add it to the parent
                jO.mParentId = parentObject.getId();
                tc.addTestCase(jO);

                // The parent is looked up first as a module and only then as a test case;
                // whichever is found gets the new child and is stored again.
                Module aModule = tc.getModule(parentObject.getId());
                if (aModule != null) {
                    aModule.addTestCase(jO);
                    tc.storeObject(aModule);
                } else {
                    TestCase aTestCase = tc.getTestCase(parentObject.getId());
                    if (aTestCase != null) {
                        aTestCase.addTestCase(jO);
                        tc.storeObject(aTestCase);
                    }
                }

                tc.storeObject(jO);
                // Test case log lines use getLabelAndId, while project and module lines print the
                // object itself.
                importLog.append("<SUB sAddingRow> [" + i + "] -> " +
                        jO.getLabelAndId() + "<BR>\n");
            }

        }
    }

}
