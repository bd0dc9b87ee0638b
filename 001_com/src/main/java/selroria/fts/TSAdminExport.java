/*
 * Builds an admin-only CSV export of the project, module and test-case tree. process checks the
 * ADMIN flag and runs exportCsv when the export parameter is present. It then still fills the
 * form's project options, apply-to options and column checkboxes. exportCsv writes HTTP headers
 * and a header row, then walks each selected project depth-first through exportProject,
 * exportModule and exportTestCase. At each level a row may be written by writeRowFields while a
 * backslash-separated path grows. Header and rows read the same "c" + column-id checkboxes, with
 * custom fields named by their id plus 100. The finished text goes into the RAW request attribute.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.Export;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains code for exporting the FTS database.
 */
public class TSAdminExport extends Export implements Action {
    
    public void process(Request request) {
        // Without an ADMIN entry in long-term state, the error page is shown and nothing is
        // exported or built.
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        // After exporting, the method still goes on to build the form data below in the same
        // request.
        if (request.mCurrent.get("export") != null)
            exportCsv(request);
        Vector prjList= TestCaseManager.getInstance(request).getProjects();
        request.mCurrent.put("projects", buildProjectOptions(prjList));
        AdminCustomField.buildApplyToOptions(request, null, false);
        buildFieldList(request);
    }
    
    /**
     * Builds an HTML list of all columns than can be exported
     */
    public static void buildFieldList(Request request) {
        StringBuffer s= new StringBuffer();
        s.append("<table>");
        // Each built-in column gets a checkbox named "c" plus its column constant, checked by
        // default. buildCsvHeader and writeRowFields test these same names.
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.PROJECTNAME + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.PROJECTNAME) + "</td></tr>");
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.MODULENAME + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.MODULENAME) + "</td></tr>");
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.TCACTION + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.TCACTION) + "</td></tr>");
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.TCEXPECTEDRESULT + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.TCEXPECTEDRESULT) + "</td></tr>");
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.ENTEREDDATE + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.ENTEREDDATE) + "</td></tr>");
        s.append("<tr><td><input type=checkbox checked name=c" + ProjectList.ENTEREDBY + "></td"
        		+ "><td>" + ProjectList.mTitleTable.get(ProjectList.ENTEREDBY) + "</td></tr>");
        TestCaseManager mgr= TestCaseManager.getInstance(request);
        Hashtable allFields= ContextManager.getConfigInfo(request).getHashtable("customfield");
        // Custom fields are walked in sorted key order here, in buildCsvHeader and in
        // writeRowFields. That shared order keeps header titles and row cells in the same column
        // positions.
        for (Enumeration cf= new SortedEnumeration(allFields.keys()); cf.hasMoreElements(); ) {
            String fieldId= (String) cf.nextElement();
            UserField field= mgr.getCustomField(fieldId);
            // Checkbox names for custom fields add 100 to the field id, so field id 3 becomes
            // checkbox c103.
            s.append("<tr><td><input type=checkbox checked name=c" + (field.mId + 100)
            		+ "></td" + "><td>" + field.mName + "</td></tr>");
        }
        s.append("</table>");
        request.mCurrent.put("fields", s.toString());
    }
    
    /**
     * Builds an HTML OPTION list including every project, with every project selected.
     */
    public static String buildProjectOptions(Vector prjList) {
        StringBuffer s= new StringBuffer();
        // Every option is marked selected, so all projects are exported unless the user deselects
        // some.
        for (int ii= 0; ii < prjList.size(); ++ii) {
            Project prj= (Project) prjList.elementAt(ii);
            s.append("\n<option value=\"" + prj.mId + "\" "
            		+ "selected"
            		+ ">" + prj.mProjectName);
        }
        return s.toString();
    }
    
    /**
     * Builds the header row, the column titles based on what the user chose to export.
     */
    public static void buildCsvHeader(StringBuffer out, Request request) {
        StringBuffer s= new StringBuffer();
        // The first two columns are always present and match the path and label cells that
        // writeRowFields puts first. The built-in titles below must stay in the same order as the
        // checks there.
        s.append("Location,Original ID");
        if (request.mCurrent.get("c" + ProjectList.PROJECTNAME) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.PROJECTNAME));
        if (request.mCurrent.get("c" + ProjectList.MODULENAME) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.MODULENAME));
        if (request.mCurrent.get("c" + ProjectList.TCACTION) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.TCACTION));
        if (request.mCurrent.get("c" + ProjectList.TCEXPECTEDRESULT) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.TCEXPECTEDRESULT));
        if (request.mCurrent.get("c" + ProjectList.ENTEREDDATE) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.ENTEREDDATE));
        if (request.mCurrent.get("c" + ProjectList.ENTEREDBY) != null)
            s.append("," + ProjectList.mTitleTable.get(ProjectList.ENTEREDBY));
        TestCaseManager mgr= TestCaseManager.getInstance(request);
        Hashtable allFields= ContextManager.getConfigInfo(request).getHashtable("customfield");
        for (Enumeration cf= new SortedEnumeration(allFields.keys()); cf.hasMoreElements(); ) {
            String fieldId= (String) cf.nextElement();
            UserField field= mgr.getCustomField(fieldId);
            // Only custom field names are quoted with quoteCell. Built-in titles are appended
            // unquoted.
            if (request.mCurrent.get("c" + (field.mId + 100)) != null)
                s.append("," + quoteCell(request, field.mName));
        }
        s.append("\n");
        out.append(HttpHandler.subst(s.toString(), request, null));
    }
    
    /**
     * Runs the export based on form parameters.
     */
    public static void exportCsv(Request request) {
        // All three come back as vectors of form strings. projects holds project ids, and applyTo
        // holds level names such as "project", "module" or "testcase".
        Vector projects= request.getAttributesAsVector("projects");
        Vector applyTo= request.getAttributesAsVector("applyTo");
        Vector customFields= request.getAttributesAsVector("fields");
        StringBuffer out= new StringBuffer();
        // The response is built as raw text, starting with the status line and headers. The empty
        // line after Content-Disposition ends the header block before the CSV body.
        out.append(HttpHandler.HTTP_OK + "Content-Type: text/x-csv\r\n" + "Content-Disposition: filename=file.csv\r\n\r\n");
        buildCsvHeader(out, request);
        Vector prjList= TestCaseManager.getInstance(request).getProjects();
        for (int ii= 0; ii < prjList.size(); ++ii) {
            Project prj= (Project) prjList.elementAt(ii);
            // Project ids are compared as strings because the form values are strings, so "" +
            // prj.mId turns, say, 7 into "7".
            if (projects.contains("" + prj.mId))
                exportProject(request, out, "", prj, projects, applyTo, customFields);
        }
        // The whole response, headers included, is stored under RAW rather than written here.
        request.mCurrent.put("RAW", out.toString());
    }
    
    private static void exportProject(Request request, StringBuffer out, String path, Project prj,
    		Vector projects, Vector applyTo, Vector customFields) {
        if (!projects.contains("" + prj.mId))
            return;
        String curPart= prj.mProjectName;
        // A project row is written only when "project" is in applyTo. Its modules are walked
        // either way, so a test-case-only export still reaches every selected project.
        if (applyTo.contains("project")) {
            writeRowFields(request, out, customFields, path, curPart, prj);
            out.append("\n");
        }
        // Project rows get an empty path, and their children get the project name. For example,
        // project "Web" with module "M1 Login" puts that module's test-case rows under the path
        // "Web\M1 Login".
        path+= prj.mProjectName;
        for (int ii= 0; ii < prj.mModules.size(); ++ii) {
            // Child ids are turned into text and then parsed as ints. An element that is not a
            // number throws NumberFormatException, which aborts the export.
            Integer modId= Integer.parseInt("" + (prj.mModules.elementAt(ii)));
            Module mod= TestCaseManager.getInstance(request).getModule(modId.intValue());
            exportModule(request, out, path, mod, projects, applyTo, customFields);
        }
    }
    
    /**
     * Wraps the escaped value in double quotes. The Excel conversion flag is true only when
     * convertForExcel is exactly "on".
     */
    public static String quoteCell(Request request, String cell) {
        boolean convert= false;
        if ("on".equals(request.mCurrent.get("convertForExcel")))
            convert= true;
        return "\"" + Export.escapeCsvField(request, cell, convert) + "\"";
    }
    
    private static void writeRowFields(Request request, StringBuffer out, Vector customFields, String path,
    		String curPart, TestSpecObject obj) {
        // The first two cells are the parent path and this node's own label, matching the Location
        // and Original ID header columns.
        out.append(quoteCell(request, path) + "," + quoteCell(request, curPart));
        String tmp= null;
        if (request.mCurrent.get("c" + ProjectList.PROJECTNAME) != null) {
            tmp= obj.getDefaultField(ProjectList.PROJECTNAME);
            // A missing value becomes an empty cell, so every row keeps the same column count as
            // the header.
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        if (request.mCurrent.get("c" + ProjectList.MODULENAME) != null) {
            tmp= obj.getDefaultField(ProjectList.MODULENAME);
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        if (request.mCurrent.get("c" + ProjectList.TCACTION) != null) {
            tmp= obj.getDefaultField(ProjectList.TCACTION);
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        if (request.mCurrent.get("c" + ProjectList.TCEXPECTEDRESULT) != null) {
            tmp= obj.getDefaultField(ProjectList.TCEXPECTEDRESULT);
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        if (request.mCurrent.get("c" + ProjectList.ENTEREDDATE) != null) {
            tmp= obj.getDefaultField(ProjectList.ENTEREDDATE);
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        if (request.mCurrent.get("c" + ProjectList.ENTEREDBY) != null) {
            tmp= obj.getDefaultField(ProjectList.ENTEREDBY);
            if (tmp == null)
                tmp= "";
            out.append("," + quoteCell(request, tmp));
        }
        TestCaseManager mgr= TestCaseManager.getInstance(request);
        Hashtable allFields= ContextManager.getConfigInfo(request).getHashtable("customfield");
        for (Enumeration cf= new SortedEnumeration(allFields.keys()); cf.hasMoreElements(); ) {
            String fieldId= (String) cf.nextElement();
            CustomField field= mgr.getCustomField(fieldId);
            if (request.mCurrent.get("c" + (field.mId + 100)) != null) {
                // A custom field with no value on this object becomes an empty cell.
                Object obj2= obj.getCustomField(field);
                if (obj2 == null)
                    tmp= "";
                else {
                    // type 5 values are stored as milliseconds and written as dates
                    if (field.mType == 5) {
                        try {
                            // The stored value is read as text and parsed as a long. For example,
                            // "0" gives the epoch, formatted in the input date pattern. Any parse
                            // or format failure yields an empty cell instead of aborting the
                            // export.
                            Date dt= new Date((new Long("" + obj2)).longValue());
                            tmp= ModifyBug.getDateFormatInput(null).format(dt);
                        } catch (Exception pe) {
                            tmp= "";
                        }
                    } else
                        tmp= (String) obj2;
                }
                out.append("," + quoteCell(request, tmp));
            }
        }
    }
    
    private static void exportModule(Request request, StringBuffer out, String path, Module mod,
    		Vector projects, Vector applyTo, Vector customFields) {
        // A null module is skipped together with its whole subtree.
        if (mod == null)
            return;
        // A module's label is its public id, a space, and its short description.
        String curPart= TestCaseManager.getInstance(request).getPublicId(mod.mId) + " " + mod.mShortDesc;
        if (applyTo.contains("module")) {
            writeRowFields(request, out, customFields, path, curPart, mod);
            out.append("\n");
        }
        path+= "\\" + curPart;
        // Child modules are exported before the module's own test cases. So within one module, the
        // rows of nested modules come first.
        for (int ii= 0; ii < mod.mModules.size(); ++ii) {
            Integer modId= Integer.parseInt("" + (mod.mModules.elementAt(ii)));
            Module child= TestCaseManager.getInstance(request).getModule(modId.intValue());
            exportModule(request, out, path, child, projects, applyTo, customFields);
        }
        for (int ii= 0; ii < mod.mSubTestCases.size(); ++ii) {
            Integer tcId= Integer.parseInt("" + (mod.mSubTestCases.elementAt(ii)));
            TestCase tc= TestCaseManager.getInstance(request).getTestCase(tcId.intValue());
            exportTestCase(request, out, path, tc, projects, applyTo, customFields);
        }
    }
    
    private static void exportTestCase(Request request, StringBuffer out, String path, TestCase tc,
    		Vector projects, Vector applyTo, Vector customFields) {
        if (tc == null)
            return;
        // A test case's label is its public id alone, with no description.
        String curPart= TestCaseManager.getInstance(request).getPublicId(tc.mId);
        if (applyTo.contains("testcase")) {
            writeRowFields(request, out, customFields, path, curPart, tc);
            out.append("\n");
        }
        path+= "\\" + curPart;
        // Nested test cases recurse with the path extended by this test case's id, so each level
        // adds one backslash segment.
        for (int ii= 0; ii < tc.mSubTestCases.size(); ++ii) {
            Integer tcId= Integer.parseInt("" + (tc.mSubTestCases.elementAt(ii)));
            TestCase child= TestCaseManager.getInstance(request).getTestCase(tcId.intValue());
            exportTestCase(request, out, path, child, projects, applyTo, customFields);
        }
    }
    
}
