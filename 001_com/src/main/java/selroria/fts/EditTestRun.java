/*
 * Creates, edits and copies test runs, each of which holds a test set and a default bug template.
 * On "save" it rejects blank or duplicate names and copies the test set from the run named by
 * origId, either whole or just its failed cases. It gathers custom fields and the bug-form values
 * through populateBugStruct, allocates an id for a new run, stores it, reads attachments and
 * chains to TestRunDetail. Without "save" it fills the request with the run's values, a project
 * row, custom field rows and a bug form set up by setupBugForm and buildFieldControl. The static
 * helpers are reused by other actions to build the same bug form and field-control table.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminFieldControl;
import com.other.AdminLanguageEditString;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EditTestRun implements Action
    {
    // request keys that are not fields of the test run
    public static String[] ignoredRequestKeys = {"page","name","save","sessionId","rand","id"};

    // maps form field numbers to bug field names
    public static Hashtable fieldIdMap = new Hashtable();

    /**
     * Runs once at class load; numbers 1 through 15 map to the bug field names from MainMenu.
     */
    static
        {
        fieldIdMap.put(new Integer(1),MainMenu.STATUS);
        fieldIdMap.put(new Integer(2),MainMenu.ASSIGNEDTO);
        fieldIdMap.put(new Integer(3),MainMenu.DESCRIPTION);
        fieldIdMap.put(new Integer(4),MainMenu.PRIORITY);
        fieldIdMap.put(new Integer(5),MainMenu.PROJECT);
        fieldIdMap.put(new Integer(6),MainMenu.AREA);
        fieldIdMap.put(new Integer(7),MainMenu.ENVIRONMENT);
        fieldIdMap.put(new Integer(8),MainMenu.VERSION);
        fieldIdMap.put(new Integer(9),MainMenu.NOTIFYLIST);
        fieldIdMap.put(new Integer(10),MainMenu.REQUESTEDDUEDATE);
        fieldIdMap.put(new Integer(11),MainMenu.ACTUALCOMPLETIONDATE);
        fieldIdMap.put(new Integer(12),MainMenu.PERCENTCOMPLETE);
        fieldIdMap.put(new Integer(13),MainMenu.ESTIMATEDHOURS);
        fieldIdMap.put(new Integer(14),MainMenu.ACTUALHOURS);
        fieldIdMap.put(new Integer(15),MainMenu.PARENT);
        }

    /**
     * Matches only names that begin with "tr.", so "tr.mName" gives true, while "xtr.mName" and
     * null give false.
     */
    public static boolean isTestRunField(String inName)
        {
        return (inName != null && inName.indexOf("tr.") == 0);
        }

    public void process(Request inRequest)
        {
        // Returns without saving or rendering when the access check reports that the user has no
        // access.
        if (TestCaseManager.checkNoAccess(inRequest,true))
            {
            return;
            }

        boolean copyTestRun = inRequest.mCurrent.get("copyTestRun") != null;
        // createFromFailed is true for any non-empty createFromFailed parameter, whatever its
        // value.
        boolean createFromFailed = inRequest.getAttribute("createFromFailed").length() != 0;
        ConfigInfo ci = ContextManager.getConfigInfo(inRequest);

        if (inRequest.mCurrent.get("save") != null)
            {
            try
                {
                // The count from the attachment-prompt check is passed to readAttachments after
                // the run is stored. If the check throws, the save is dropped with no page
                // chained.
                int unreadable = 0;
                try
                    {
                    unreadable = SubmitBug.checkAttachmentPrompts(inRequest, ContextManager.getGlobalProperties(inRequest));
                    }
                catch (Exception e)
                    {
                    // abort the save
                    return;
                    }
                
                TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
                // A fresh run is replaced by the stored one when a non-empty id is sent; the mId
                // test further down decides whether a new id is allocated.
                TestRun         tr = new TestRun();

                if (inRequest.mCurrent.get("id") != null &&
                    inRequest.mCurrent.get("id").toString().length() > 0)
                    {
                    tr = tcm.getTestRun(Integer.parseInt(inRequest.getAttribute("id")));
                    }

                String origId = inRequest.getAttribute("origId");
                // origId is put into the form when a run is rendered for copying or for re-running
                // failures.
                if (origId.length() > 0)
                    {
                    try
                        {
                        TestRun origTr = tcm.getTestRun(Integer.parseInt(origId));

                        if (createFromFailed)
                            {
                            // Only results whose status equals "Fail", ignoring case, are added;
                            // results Pass, FAIL and Fail add two test cases.
                            tr.mTestSet = new Vector();

                            for (int i=0; i < origTr.mTestResults.size(); i++)
                                {
                                TestResult tres = (TestResult)origTr.mTestResults.elementAt(i);

                                if ("Fail".equalsIgnoreCase(tres.mStatus))
                                    {
                                    tr.addToTestSet(inRequest, tres.mTestCaseId);
                                    }
                                }
                            }
                        else
                            {
                            // Plain copies receive cloned vectors, so adding or removing cases on
                            // the new run leaves the original's vectors unchanged.
                            tr.mTestSet = (Vector)origTr.mTestSet.clone();
                            tr.mExcludeFromTestSet = (Vector)origTr.mExcludeFromTestSet.clone();

                            try
                                {
                                // If the original has no activation date the clone throws, and the
                                // new run's date is left as it was.
                                tr.mLastActivationDate = (Date)origTr.mLastActivationDate.clone();
                                }
                            catch (Exception ex)
                                {
                                // do nothing
                                }
                            }
                        }
                    catch (Exception e)
                        {
                        ExceptionHandler.handleException(e);
                        }
                    }

                // Holds the values read from this request (creator, creation time, name, project),
                // which are passed with tr to the custom-field reader and to tr.update.
                TestRun oldTr = new TestRun();
                oldTr.mCreatedBy = inRequest.getAttribute("login");
                oldTr.mCreateDate = new Date();

                String trName = (String) inRequest.mCurrent.get("name");
                if (trName == null || trName.trim().length() == 0)
                    {
                    inRequest.mCurrent.put("errorMessage", "<SUB sFTSTestRunNameError>");
                    inRequest.mCurrent.put("page","com.other.error");
                    HttpHandler.getInstance().processChain(inRequest);
                    return;
                    }
                else if (!trName.equals((String) inRequest.mCurrent.get("editing")))
                    {
                    for (Enumeration runs = tcm.getTestRuns().elements(); runs.hasMoreElements(); )
                        {
                        TestRun to = (TestRun)runs.nextElement();
                        if (trName.equals(to.mName))
                            {
                            inRequest.mCurrent.put("errorMessage", "<SUB sFTSTestRunDuplicateError>");
                            inRequest.mCurrent.put("page","com.other.error");
                            HttpHandler.getInstance().processChain(inRequest);
                            return;
                            }
                        }
                    }

                oldTr.mName = trName;
                
                
                
                // The project option is read from the global properties of context 0, not the
                // request's context.
                Hashtable dprops = ContextManager.getGlobalProperties(0);
                if (dprops.get("enableTestRunProject") != null)
                    {
                    String project = inRequest.getAttribute("project");
                    // An empty project selection clears the project to null rather than storing
                    // "".
                    if (project.length() > 0)
                        {
                        oldTr.mProject = project;
                        }
                    else
                        {
                        oldTr.mProject = null;
                        }
                    }
                
                
                // The "trfield" prefix is set only for the custom-field read and then removed, so
                // later field handling in this request does not see it.
                inRequest.mCurrent.put(ConfigInfo.FIELD_PREFIX,"trfield");
                CustomField.getCustomFieldsFromRequest(inRequest,tr,oldTr);
                inRequest.mCurrent.remove(ConfigInfo.FIELD_PREFIX);

                tr.update(inRequest, oldTr);
                BugStruct    cb = new BugStruct(ci.mContextId);
                BugStruct    bs;
                // If any bug field fails to parse, its message goes to the error page and the run
                // is neither given an id nor stored.
                try
                    {
                    bs = populateBugStruct(inRequest,cb);
                    }
                catch (Exception ex)
                    {
                    inRequest.mCurrent.put("errorMessage", ex.getMessage());
                    inRequest.mCurrent.put("page","com.other.error");
                    HttpHandler.getInstance().processChain(inRequest);
                    return;
                    }

                tr.populateFields(bs);
                // A run with a negative id is new: it takes the next "FTSCount" value and is
                // registered before it is stored.
                if (tr.mId < 0)
                    {
                    tr.mId = (int) TestCaseManager.getInstance(inRequest).getGenericId("FTSCount");
                    tcm.addTestRun(tr);
                    }
                tcm.storeObject(tr);

                String location = "";
                // Attachments are read after storing because they are filed under tr.mId. On
                // failure the error page is set, but no page is chained.
                try
                    {
                    EditModule.readAttachments(inRequest, tcm, tr.mId, unreadable, location);
                    }
                catch (Exception e)
                    {
                    ExceptionHandler.handleException(e);
                    inRequest.mCurrent.put("errorMessage", e.getMessage());
                    inRequest.mCurrent.put("page","com.other.error");
                    return;
                    }

                inRequest.mCurrent.put("page","selroria.fts.TestRunDetail");
                inRequest.mCurrent.put("id", "" + tr.mId);
                HttpHandler.getInstance().processChain(inRequest);
                return;
                }
            catch (Exception e1)
                {
                ExceptionHandler.handleException(e1);
                }
            }

        // render the form
        inRequest.mCurrent.put("pageHeader", "<SUB sFTSNewTestRun>");

        BugStruct cb = null;

        TestRun        tr = new TestRun();
        // An id selects an existing run, and the copy and failed-case flags pick the header. With
        // neither flag set, it is a plain edit.
        if (inRequest.mCurrent.get("id") != null)
            {
            if (copyTestRun)
                {
                inRequest.mCurrent.put("pageHeader", "<SUB sFTSCopyTestRun>");
                }
            else if (!createFromFailed)
               {
               inRequest.mCurrent.put("pageHeader", "<SUB sFTSEditTestRun>");
               }

            int id = Integer.parseInt((String) inRequest.mCurrent.get("id"));

            tr = TestCaseManager.getInstance(inRequest).getTestRun(id);

            if (tr != null)
                {
                HttpHandler.populateObject(inRequest.mCurrent,"tr.",tr,null);
                inRequest.mCurrent.put("tr.mName", AdminLanguageEditString.escapeQuotes(tr.mName));

                // A run without stored bug fields gets a blank template; otherwise its values
                // prefill the "bs." form fields.
                if (tr.mFields == null || tr.mFields.isEmpty())
                    {
                    cb = new BugStruct(ci.mContextId);
                    }
                else
                    {
                    cb = tr.autopopulateBug(new BugStruct(ci.mContextId));
                    inRequest.mCurrent.put("NO_RANK","1");
                    HttpHandler.populateObject(inRequest.mCurrent,"bs.",cb,null);
                    }

                // Removing tr.mId makes the form save as a new run, while origId tells the save
                // branch which run to copy the test set from.
                if (copyTestRun || createFromFailed)
                    {
                    inRequest.mCurrent.remove("tr.mId");
                    inRequest.mCurrent.put("origId","" + tr.mId);
                    inRequest.mCurrent.put("tr.mName","<SUB sFTSTestRunCopyOf>" + AdminLanguageEditString.escapeQuotes(tr.mName));

                    if(createFromFailed)
                        {
                        inRequest.mCurrent.put("tr.mName", AdminLanguageEditString.escapeQuotes(tr.mName) + " (failed <SUB sFTSTestCase>s)");
                        }
                    }
                else
                    {
                    // editingTestRun carries the current name so the form can show that this is an
                    // edit.
                    inRequest.mCurrent.put("editingTestRun", AdminLanguageEditString.escapeQuotes(tr.mName));
                    }
                }
            else
                {
                // An unknown id is treated like a new run with a blank bug template.
                tr = new TestRun();
                cb = new BugStruct(ci.mContextId);
                }
            }
        else
            {
            cb = new BugStruct(ci.mContextId);
            }


        Hashtable dprops = ContextManager.getGlobalProperties(0);
        if (dprops.get("enableTestRunProject") != null)
            {
            Vector incProjValues = new Vector();
            // The run's current project is passed so the dropdown can include and preselect it.
            if (tr.mProject != null)
                {
                incProjValues.addElement(tr.mProject);
                }

            String projRow = "<tr><td class=label>"+
                             "<SUB sFTSProject>:</td>" +
                             "<td><select class=formInput name=\"project\"><option value=\"\">None"+
                             TestCaseManager.getProjectDropdown(inRequest,incProjValues)+"</td></tr>";
            inRequest.mCurrent.put("projectRow",projRow);
            }
        
        
        
        // The same "trfield" prefix is set around building the custom rows and then removed.
        inRequest.mCurrent.put(ConfigInfo.FIELD_PREFIX,"trfield");
        String customFields = CustomField.getCustomRows(inRequest, tr, false, null);
        inRequest.mCurrent.put("trCustomFields", customFields);
        inRequest.mCurrent.remove(ConfigInfo.FIELD_PREFIX);

        EditModule.renderAttachments(inRequest, tr, false);

        UserProfile userProfile = (UserProfile) inRequest.mLongTerm.get("userProfile");
        inRequest.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(userProfile).toPattern());

        // now set up a default bug form
        cb.mDateLastModified = new Date();

        inRequest.mCurrent.put(ConfigInfo.ALT_HEADER_CLASS,"ftsTitle");
        setupDefaultBugForm(inRequest,cb);

        // collect the section keys of the field order
        String fl = "";
        // Keys beginning with "SECTION" are joined as quoted, comma-separated names, so SECTION1
        // and SECTION2 give "SECTION1","SECTION2". The order follows Hashtable enumeration, not
        // configuration order.
        Enumeration e = ContextManager.getConfigInfo(inRequest).getHashtable(ConfigInfo.FIELDORDER).keys();
        while (e.hasMoreElements())
            {
            String aKey = (String) e.nextElement();
            if (aKey.indexOf("SECTION") == 0)
                {
                if (fl.length() != 0)
                    {
                    fl += ",";
                    }

                fl += "\"" + aKey + "\"";
                }
            }

        inRequest.mCurrent.put("sectionArray", fl);
        }

    /**
     * The default form is live, so its dropdowns start blank.
     */
    public static void setupDefaultBugForm(Request inRequest, BugStruct inStruct)
        {
        setupBugForm(inRequest, inStruct, true);
        }

    /**
     * Configures the shared bug-detail renderer for a template form: it uses the reduced
     * field-control table, sets the property table without three summary options, skips workflow
     * and treats the page as a new bug.
     */
    public static void setupBugForm(Request inRequest, BugStruct inStruct, boolean isLive)
        {
        inRequest.mCurrent.put("ALT_FIELD_CONTROL", buildFieldControl(inRequest, true));
        Hashtable props = ContextManager.getGlobalProperties(inRequest);
        props.remove("showRejectedCount");
        props.remove("enableFirstDesc");
        props.remove("enableLastDesc");

        inRequest.mCurrent.put(ConfigInfo.ALT_PROPS,props);
        inRequest.mCurrent.put(ConfigInfo.NO_WORKFLOW,"1");
        inRequest.mCurrent.put("FOR_PAGE","NEWBUG");

        if (isLive)
            {
            inRequest.mCurrent.put(ConfigInfo.BLANK_DROPDOWNS,"1");
            }
        else
            {
            inRequest.mCurrent.remove(ConfigInfo.BLANK_DROPDOWNS);
            }

        // temporarily remove the security filter while the bug detail table is built
        Object secFilter = inRequest.mLongTerm.remove("SECFILTER");

        ModifyBug.setupBugDetailTable(inStruct, inRequest);

        // A priority of -1 means none is set, so a separate priority dropdown with no preselected
        // value is supplied.
        if (inStruct.mPriority == -1)
            {
            String priDropdown = ContextManager.getConfigInfo(inRequest).getDropdown(inRequest, ConfigInfo.PRIORITY, "", null, ModifyBug.getFlowSet("mPriority", null, null), true);
            inRequest.mCurrent.put("priDropdown", priDropdown);
            }

        if (secFilter != null)
            {
            inRequest.mLongTerm.put("SECFILTER", secFilter);
            }
        }

    public static Hashtable getFieldControlForCopy(Request inRequest)
        {
        return buildFieldControl(inRequest, false);
        }

    /**
     * Clones the configured field-control table before changing it. For a new run, every key
     * containing "Mand" is dropped, so no field is mandatory. Each of the user's groups, or "-1"
     * when the session has no group list, gets history hidden, and attachments and description are
     * hidden too when isNew is true.
     */
    public static Hashtable buildFieldControl(Request inRequest, boolean isNew)
        {
        Hashtable fc = (Hashtable) ContextManager.getConfigInfo(inRequest).getHashtable(ConfigInfo.FIELDCONTROL).clone();
        String key;

        if (isNew)
            {
            for (Enumeration e = fc.keys(); e.hasMoreElements(); )
                {
                key = (String) e.nextElement();
                if (key.indexOf("Mand") != -1)
                    {
                    fc.remove(key);
                    }
                }
            }

        Vector SercurityGroup = (Vector) inRequest.mLongTerm.get("group");
        BugManager bm;
        if (SercurityGroup != null)
            {
            bm = ContextManager.getBugManager(inRequest);
            Group sv = null;
            for (Enumeration e = SercurityGroup.elements(); e.hasMoreElements(); )
                {
                sv = bm.getGroup((String) e.nextElement());
                if (isNew)
                    {
                    fc.put(sv.mGroupId + "-" + MainMenu.ATTACHMENTS, AdminFieldControl.STATE_HIDDEN);
                    fc.put(sv.mGroupId + "-" + MainMenu.DESCRIPTION, AdminFieldControl.STATE_HIDDEN);
                    }
                fc.put(sv.mGroupId + "-HISTORY", AdminFieldControl.STATE_HIDDEN);
                }
            }
        else
            {
            if (isNew)
                {
                fc.put("-1" + "-" + MainMenu.ATTACHMENTS, AdminFieldControl.STATE_HIDDEN);
                fc.put("-1" + "-" + MainMenu.DESCRIPTION, AdminFieldControl.STATE_HIDDEN);
                }
            fc.put("-1" + "-HISTORY", AdminFieldControl.STATE_HIDDEN);
            }

        return fc;
        }




    /**
     * Fills inBs from the bug-form parameters and adds one BugEntry holding the status, assignee,
     * description and custom field values; the same object is returned. With LOADING set, dates
     * are read as millisecond strings instead of in the user's date format.
     */
    public static BugStruct populateBugStruct(Request inRequest, BugStruct inBs) throws Exception
        {
        Date         d;
        UserProfile  up = (UserProfile) inRequest.mLongTerm.get("userProfile");

        boolean isLoading = inRequest.mCurrent.get("LOADING") != null;

        try
            {

            // Numeric fields are parsed only when sent non-empty, so blank inputs keep the
            // struct's existing values.
            if (!inRequest.getAttribute("mEstimatedHours").equals(""))
                {
                inBs.mEstimatedHours = SubmitBug.getDouble(inRequest, "mEstimatedHours");
                }
            if (!inRequest.getAttribute("mActualHours").equals(""))
                {
                inBs.mActualHours = SubmitBug.getDouble(inRequest, "mActualHours");
                }
            if (!inRequest.getAttribute("mPercentComplete").equals(""))
                {
                inBs.mPercentComplete = SubmitBug.getDouble(inRequest, "mPercentComplete");
                }
            if (!inRequest.getAttribute("mRequestedDueDate").equals(""))
                {
                if (!isLoading)
                    {
                    inBs.mRequestedDueDate = SubmitBug.getDate(inRequest, "mRequestedDueDate", up);
                    }
                else
                    {
                    inBs.mRequestedDueDate = new Date(Long.parseLong((String) inRequest.mCurrent.get("mRequestedDueDate")));
                    }
                }
            if (!inRequest.getAttribute("mActualCompletionDate").equals(""))
                {
                if (!isLoading)
                    {
                    inBs.mActualCompletionDate = SubmitBug.getDate(inRequest, "mActualCompletionDate", up);
                    }
                else
                    {
                    inBs.mActualCompletionDate = new Date(Long.parseLong((String) inRequest.mCurrent.get("mActualCompletionDate")));
                    }
                }

            if (!inRequest.getAttribute("mParent").equals(""))
                {
                inBs.mParent = SubmitBug.validateParent(inRequest);
                }

            String status       = inRequest.getAttribute("mStatus");
            String assignedTo   = inRequest.getAttribute("mAssignedTo");
            String desc         = inRequest.getAttribute("mDescription");

            inBs.mCurrentStatus = status;
            inBs.mCurrentAssignedTo = assignedTo;
            inBs.mProject = inRequest.getAttribute("mProject");
            inBs.mArea = inRequest.getAttribute("mArea");
            inBs.mEnvironment = inRequest.getAttribute("mEnvironment");
            inBs.mVersion = inRequest.getAttribute("mVersion");
            inBs.mNotifyList = BugStruct.extractNotifyElements(inRequest, inBs.mContextId, inRequest.getAttribute("mNotifyList"),"");
            inBs.mSubject = inRequest.getAttribute("mSubject");
            // A missing or non-numeric priority leaves mPriority unchanged.
            try
                {
                inBs.mPriority = Integer.parseInt(inRequest.getAttribute("mPriority"));
                }
            catch (Exception e)
                {
                // do nothing
                }

            BugEntry be = new BugEntry(inRequest.getAttribute("login"), status, assignedTo, desc);
            // Custom fields arrive as "field" plus a numeric id; for example "field12" gives field
            // 12. Keys with a non-numeric suffix throw before throwIfBad is set, so they are
            // skipped quietly.
            for (Enumeration e = inRequest.mCurrent.keys(); e.hasMoreElements(); )
                {
                boolean throwIfBad = false;
                String key = (String) e.nextElement();
                try
                    {
                    if (key.indexOf("field") != 0)
                        {
                        continue;
                        }

                    String val = (String)inRequest.mCurrent.get(key);
                    if (val.trim().equals(""))
                        {
                        continue;
                        }

                    long uid = Long.parseLong(key.substring(5));
                    int iuid = new Long(uid).intValue();

                    UserField c = ContextManager.getBugManager(inRequest).getField(new Long(uid).intValue());

                    // type 4 is a number field, type 5 a date field
                    if (c.mType == 4)
                        {
                        if (inRequest.mCurrent.get(key) == null ||
                            inRequest.mCurrent.get(key).equals(""))
                            {
                            val = "";
                            }
                        else
                            {
                            // throwIfBad is set before parsing, so a malformed number aborts the
                            // whole population instead of being skipped.
                            throwIfBad = true;
                            val =  "" + SubmitBug.getDouble(inRequest, key, c.mName);
                            }
                        }
                    else if (c.mType == 5)
                        {
                        // Date fields are strict as well, and are stored as epoch milliseconds
                        // text, or "" when no date is produced.
                        throwIfBad = true;
                        d = null;
                        if (!isLoading)
                            {
                            d = SubmitBug.getDate(inRequest, key, c.mName, up, "");
                            }
                        else
                            {
                            d = new Date(Long.parseLong((String) inRequest.mCurrent.get(key)));
                            }
                        val = "";
                        if (d != null)
                            {
                            val += d.getTime();
                            }
                        }

                    be.setUserField(c, val);
                    }
                catch (Exception ex3)
                    {
                    if (throwIfBad)
                        {
                        throw ex3;
                        }
                    }
                }
            inBs.addBugEntry(be);
            }
        catch (Exception e1)
            {
            // Any failure propagates to the caller, which shows its message on the error page.
            throw e1;
            }
            
        return inBs;
        }
    }
