/*
 * Builds the page data for an empty new-issue entry form: process() checks permission, then fills
 * request.mCurrent with HTML fragments (dropdowns, labels, text fields, notify list, attachment
 * inputs), mostly under keys "builtin" plus a field id. Each field's state comes from controlVal
 * or controlValSpecial, which take a non-empty workflow entry first and otherwise fall back to
 * getFieldControl's scan of the user's groups in the field-control table. The builtin* helpers
 * turn that state into editable, read-only or omitted markup. getLabel also appends to the
 * "mandFields" and "mandFieldLabels" lists in request.mCurrent, so the order of label calls
 * decides the order in those lists. The markup carries <SUB name> placeholders of the same form
 * that HttpHandler.subst resolves.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class NewBug provides processing for gathering the page data to bring up
 * the empty fields for a new bug entry.
 */
public class NewBug
    implements Action
{

  /**
   * Column span for the project field; getDropdown always uses it for "mProject", while
   * builtinFieldReadOnly applies it only when it is above 1. It is a mutable static shared by
   * every request.
   */
  public static int projectColSpan = 1;

  // maximum line length when splitting long text for notifications
  final static int MAX_LINE_LENGTH = 970;

  /**
   * controlVal() is a "helper" method to factor out the indirect determination
   * of whether a particular field is on, off, or mandatory.
   */
  public static String controlVal(Request request,
                                  Integer field,
                                  Vector groupSet,
                                  Hashtable fieldControl,
                                  WorkflowStruct wfStruct,
                                  boolean mand)
  {
    // Unboxes the field id and delegates, so a null Integer throws NullPointerException here.
    return controlVal(request,
                      field.intValue(),
                      groupSet,
                      fieldControl,
                      wfStruct,
                      mand);
  }

  /**
   * Looks up "mandatory-<fid>" in wfMandatory when mand is true, otherwise "control-<fid>" in
   * wfControl, and returns that value when it is non-empty. Example: fid 5, mand true, wfMandatory
   * holding "mandatory-5" -> "1" gives "1" without consulting the groups. A missing, null or empty
   * entry falls through to getFieldControl.
   */
  public static String controlVal(Request request,
                                  int fid,
                                  Vector groupSet,
                                  Hashtable fieldControl,
                                  WorkflowStruct wfStruct,
                                  boolean mand)
  {
    String ret;
    ret = "";
    Object val = null;
    if (wfStruct != null)
    {
      if (mand)
      {
        // The size check skips the lookup for an empty map; the result is then the same as a miss.
        if (wfStruct.wfMandatory != null &&
            wfStruct.wfMandatory.size() > 0)
        {
          String key = "mandatory-" + fid;
          val = wfStruct.wfMandatory.get(key);
        }
      }
      else
      {
        if (wfStruct.wfControl != null &&
            wfStruct.wfControl.size() > 0)
        {
          String key = "control-" + fid;
          val = wfStruct.wfControl.get(key);
        }
      }
      // An empty workflow value counts as "not set", so the group-based field control still
      // decides.
      if (val != null && val.toString().length() > 0)
      {
        return val.toString();
      }
    }
    // The id is turned into its decimal string because the field-control keys are built from
    // strings, e.g. "7-12".
    return getFieldControl(request, "" + fid, mand, groupSet, fieldControl);
  }

  /**
   * Under PASSIT, field control is evaluated against the Master Group only,
   * except on the field control admin page where the user's groups are kept.
   */
  public static Vector passitGroupFix(Request request, Vector userGroups)
  {
    // Returns either the caller's vector unchanged or a new one-element vector, so the caller's
    // group list is never modified here.
    Vector v;
    v = new Vector();
    // The user's own groups are kept only when the current page marker names the field control
    // admin page; a null request always gets the master group.
    if (request != null && "com.other.AdminFieldControl".equals(
        request.mCurrent.get("pageForPassitGroupFix")))
    {
      return userGroups;
    }
    // Every other page evaluates field control as if the user belonged to the master group alone.
    v.addElement(Group.getMasterGroup());
    return v;
  }

  /**
   * Scans the field controls for the user's groups and returns the
   * control value of the field, or null if a group has no entry for it.
   * <p>
   * If the user belongs to more than one group, the lowest control
   * value is used.
   * <p>
   * There is a special case: if cloneBugSetup is set, a control value
   * of AdminFieldControl.STATE_ACCESSIBLE is treated as AdminFieldControl.STATE_NONE_VALUE.
   */
  public static String getFieldControl(Request request,
                                       String fieldId,
                                       boolean isMandatory,
                                       Vector userGroups,
                                       Hashtable fieldControl)
  {
    // Looks up keys of the form "<groupId>-<fieldId>", with "Mand" appended for the mandatory
    // setting, e.g. group 7, field 12, mandatory -> "7-12Mand". The result is null when there are
    // no groups, when any group has no entry or when no value parses as a number; otherwise it is
    // the lowest parsed value as a decimal string. Callers in this class treat null as an
    // editable, non-mandatory field.
    String val;
    // -1 means "no value chosen yet"; it also marks an unparseable value below.
    int now = -1;
    int candidate;
    boolean mandPresent = false;
    // The PASSIT group substitution happens before the null check, so it can replace a null group
    // list.
    if (ServerConstants.PASSIT)
    {
      userGroups = passitGroupFix(request, userGroups);
    }

    // Also reached when passitGroupFix returns a null userGroups unchanged on the admin page.
    if (userGroups == null)
    {
      // if no group membership, show nothing
      return null;
    }
    Enumeration flist = userGroups.elements();
    while (flist.hasMoreElements())
    {
      Group fgrp = (Group) flist.nextElement();
      StringBuffer sb = new StringBuffer();
      // Checked before the key lookup, so this group wins as soon as the scan reaches it; a group
      // earlier in the vector with no entry still returns null first.
      if (fgrp.mGroupId == Group.WFSHOWID)
      {
        // this user group overrides everything
        return AdminFieldControl.STATE_NONE_VALUE;
      }
      // Ordinary groups use their numeric id as the key prefix, e.g. "7-12".
      if (fgrp.mGroupId != Group.DEFAULTID)
      {
        sb.append(fgrp.mGroupId);
        sb.append("-");
        sb.append(fieldId);
      }
      else
      {
        // The default group is stored under the prefix "-1", giving keys such as "-1-12" or
        // "-1-12Mand".
        sb.append("-1" + "-");
        sb.append(fieldId);
      }
      if (isMandatory)
      {
        sb.append("Mand");
      }
      String key = sb.toString();
      val = (String) fieldControl.get(key);
      // A single group without an entry ends the scan with null, discarding any values already
      // collected from earlier groups.
      if (val == null)
      {
        return null;
      }
      // Applies only while cloneBugSetup is present in the page data, before the value is parsed.
      if (AdminFieldControl.STATE_ACCESSIBLE.equals(val) &&
          request != null &&
          request.mCurrent.get("cloneBugSetup") != null)
      {
        // treat I as K while setting up a clone
        val = AdminFieldControl.STATE_NONE_VALUE;
      }
      // Reset for every group so a failed parse cannot keep the previous group's number.
      candidate = -1;
      try
      {
        // Parse failures are swallowed and leave -1.
        candidate = Integer.parseInt(val);
      }
      catch (Exception e)
      {}
      // Compares the parsed number's decimal form, so a stored value with leading zeros or spaces
      // would not match.
      if (AdminFieldControl.STATE_ACCESSIBLE.equals("" + candidate))
      {
        mandPresent = true;
      }
      // Lowest value wins: groups holding "2" and "1" give 1. A -1 from an unparseable value is
      // also lower than any valid value, so it resets the choice and the next group's value takes
      // over.
      if (now == -1 || candidate < now)
      {
        now = candidate;
      }
    }
    // Happens when the last value seen did not parse, for example when the only group holds
    // non-numeric text.
    if (now == -1)
    {
      return null;
    }

    // an I setting in any group takes precedence over F or J
    if (mandPresent &&
        (AdminFieldControl.STATE_HIDDEN.equals("" + now) ||
         AdminFieldControl.STATE_READ_ONLY.equals("" + now)))
    {
      // Example: one group holds the accessible value and another holds the hidden value; the
      // lowest value would be hidden, but the accessible value is returned.
      return AdminFieldControl.STATE_ACCESSIBLE;
    }
    // Returned as a string because callers compare it with string constants and literals such as
    // "0" and "1".
    return "" + now;
  }


  /**
   * Like controlVal(), but takes the field id as a string.
   * <p>
   * If the workflow struct has a non-blank value for this fieldId,
   * it overrides the stored value; otherwise {@link #getFieldControl}
   * decides from the user's groups.
   */
  public static String controlValSpecial(Request request,
                                         String fieldId,
                                         Vector userGroups,
                                         Hashtable fieldControl,
                                         WorkflowStruct wfStruct,
                                         boolean isMandatory)
  {
    // Unlike controlVal, the result may be null, because getFieldControl's null is passed through
    // unchanged.
    String ret;
    ret = "";
    Object val = null;
    if (wfStruct != null)
    {
      if (isMandatory)
      {
        if (wfStruct.wfMandatory != null &&
            wfStruct.wfMandatory.size() > 0)
        {
          String key = "mandatory-" + fieldId;
          val = wfStruct.wfMandatory.get(key);
        }
      }
      else
      {
        if (wfStruct.wfControl != null &&
            wfStruct.wfControl.size() > 0)
        {
          String key = "control-" + fieldId;
          val = wfStruct.wfControl.get(key);
        }
      }
      // A non-null workflow value is taken as its string form; an empty one is replaced by the
      // group lookup below.
      if (val != null)
      {
        ret = val.toString();
      }
    }
    // Covers both "no workflow struct" and "workflow entry missing or blank".
    if ("".equals(ret))
    {
      ret = getFieldControl(request, fieldId, isMandatory, userGroups, fieldControl);
    }
    return ret;
  }

  /* setUnselectAllSubtabs populates into request.mCurrent a
     property called "unselectAllSubTabs" with a value that
     is line(s) of Javascript code to reset to their initial
     state all the tabs and subtabs.
   */
  public static void setUnselectAllSubtabs(Request request)
  {
    // Exceptions, such as a non-numeric NUMTABS or a missing FIELDORDER table, are passed to
    // ExceptionHandler and leave "unselectAllSubTabs" unset.
    try
    {
      Hashtable tabDefinition;
      int numTab;
      tabDefinition = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.FIELDORDER);
      // Without a tab count no script is produced and the page keeps whatever value was already
      // there.
      if (tabDefinition.get("NUMTABS") == null)
        return;
      numTab = Integer.parseInt((String)tabDefinition.get("NUMTABS"));
      StringBuffer jsCode = new StringBuffer();
      // The bound is inclusive: NUMTABS "3" emits four calls, for TAB0 through TAB3.
      for (int i = 0; i <= numTab; i++)
      {
        jsCode.append("  unSelectSubTab('TAB" + i + "');\n");
      }
      request.mCurrent.put("unselectAllSubTabs", jsCode.toString());
    }
    catch(Exception e)
    {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Runs the new-entry page: refuses read-only sessions, checks that the user's groups may create
   * issues, builds a provisional BugStruct from request data, matches the new-entry workflow
   * against it, and then renders each built-in field from its field control. The later helpers
   * read request.mCurrent keys set earlier, so the order of steps matters.
   */
  public void process(Request request)
  {

        String readonly;
        readonly = request.getAttribute("READONLY");

        // Only the exact value "1" blocks entry; processing stops here with the error page set.
        if (readonly != null && readonly.equals("1"))
        {
          request.mCurrent.put("page", "com.other.error");
          String prompt = "<SUB sErrorNoPermission>";
          if (ServerConstants.PASSIT)
          {
            prompt += "<br>You can not modify data unless you are looking at current data.   Make sure you are looking at today's data.";
          }
          request.mCurrent.put("errorMessage", prompt);

          return;
        }

        // Progress markers A through K show in the debug log how far a request got.
        Debug.println(request.mLongTerm.get("login") + ": process New Bug A");

        String suppressChecked = "";
        MainMenu.setCurrentTab(request,"CURRENT_NEWBUG");
        // Entry needs both no long-term READONLY flag and group permission to create; otherwise
        // the error branch at the end runs.
        if (request.mLongTerm.get("READONLY") == null &&
            Group.groupsCanCreateNewIssues(request,
                                           (Vector) request.mLongTerm.get("group")))
        {
          ConfigInfo cinfo = ContextManager.getConfigInfo(request);
          boolean mobile = false;
          if (request.mLongTerm.get("MOBILE") != null)
            mobile = true;

          // Runs whatever hookup is registered under this name, passing the request as both
          // arguments, before any field is built.
          HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride",
                                                 request, request);

          //SingleSubmit Checking
          request.mCurrent.put("singleSubmitCheck", "" + System.currentTimeMillis());

          // The <SUB suppressChecked> placeholder in both checkboxes is filled from the
          // "suppressChecked" key set later in this method.
          request.mCurrent.put("suppressionCheckbox",
          "<input id=\"suppress\" name=\"suppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");

          request.mCurrent.put("suppressionBottomCheckbox",
          "<input id=\"bottomSuppress\" name=\"bottomSuppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");

          // Both submit buttons call controlSubmits, which works together with the
          // singleSubmitCheck timestamp above.
          request.mCurrent.put("topSubmitButton", "<input type=\"submit\" name=\"topSave\" id=\"topSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSubmitBug>\">");
          request.mCurrent.put("bottomSubmitButton", "<input style=\"margin: 5\" type=\"submit\" name=\"bottomSave\" id=\"bottomSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSubmitBug>\">");

          Hashtable strings = cinfo.getHashtable(ConfigInfo.STRINGS);
          request.mCurrent.put("CACHE", "1");
          Vector rawUserGroups = (Vector) request.mLongTerm.get("group");
          // Raw group entries from the session are resolved into Group objects; this resolved list
          // drives all field control lookups below.
          Vector userGroups = ContextManager.getBugManager(request).getGroups(rawUserGroups);
          Hashtable fieldControl = cinfo.getHashtable(ConfigInfo.FIELDCONTROL);
          Debug.println(request.mLongTerm.get("login") + ": process New Bug B");
          // A fresh struct for this context, filled from request attributes so that workflow
          // matching and defaults can see values the request already carries.
          BugStruct bs = new BugStruct(cinfo.mContextId);
          UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
          String defaultBug = HttpHandler.subst("<SUB sDefaultStatus>", request, (Hashtable)null);
          boolean bStat = false;
          try
          {
            // Any failure is swallowed, leaving the struct partly filled; the form is still
            // rendered.
            SubmitBug.populateBugStruct(bs, request, defaultBug, bStat, null, null);
          }
          catch (Exception e)
          {}
          Debug.println(request.mLongTerm.get("login") + ": process New Bug C");
          // Set before workflow matching so the matched workflow can depend on the creator.
          bs.mEnteredBy = (String)request.getAttribute("login");
          WorkflowStruct wfStruct = WorkflowStruct.matchNewEntryWf(request, bs, null, true);
          Debug.println(request.mLongTerm.get("login") + ": process New Bug D");

          // Each dropdown gets its default from WorkflowStruct.getDefault and its allowed values
          // from getFlowSet; project and assigned-to sets are further narrowed to those of the
          // user's groups.
          request.mCurrent.put("areaDropdown",
                               cinfo.getDropdown(request, ConfigInfo.AREA,
                                                 WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.AREA),
                                                 null,
                                                 ModifyBug.getFlowSet("mArea", wfStruct, null), true));

          request.mCurrent.put("projectDropdown",
                               cinfo.getDropdown(request, ConfigInfo.PROJECT,
                                                 WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.PROJECT),
                                                 null,
                                                 ModifyBug.getFlowSet("mProject", wfStruct, Group.getProjectSetForGroups(userGroups)),
                                                 true));

          request.mCurrent.put("userDropdown",
                               cinfo.getDropdown(request, ConfigInfo.USERS,
                                                 WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.ASSIGNEDTO),
                                                 null,
                                                 ModifyBug.getFlowSet(request, "mAssignedTo", wfStruct, Group.getUserSetForGroups(userGroups, request)),
                                                 true));

          request.mCurrent.put("envDropdown",
                               cinfo.getDropdown(request, ConfigInfo.ENV,
                                                 WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.ENVIRONMENT),
                                                 null,
                                                 ModifyBug.getFlowSet("mEnvironment", wfStruct, null),
                                                 true));

          // Priority counts as mandatory when the mandatory control is any value other than "0" or
          // null.
          String displaycontrolchk = controlVal(request, MainMenu.PRIORITY, userGroups, fieldControl, wfStruct, true);
          boolean mand2;
          mand2 = (displaycontrolchk != null && !displaycontrolchk.equals("0"));

          //get default priority
          DropdownHashtable pri = (DropdownHashtable)cinfo.getHashtable(ConfigInfo.PRIORITY);
          // Starts from the configured default priority string.
          String defPriority = HttpHandler.subst("<SUB sDefaultPriority>", request, strings);

          // When priority is optional and the priority table is sorted by key, the configured
          // default priority string is kept instead of the workflow default, unless the request
          // brings one (bs.mPriority, e.g. a test run's priority).
          if (!mand2)
          {
            // For an optional priority the workflow default is used unless the table is sorted by
            // key and the request brings no bs.mPriority. Example: key-sorted table and empty
            // bs.mPriority -> the configured default stays.
            if (pri.getSortOrder() != DropdownHashtable.KEY || request.getAttribute("bs.mPriority").length() > 0)
            {
              defPriority = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.PRIORITY);
            }
          }
          else
          {
            // A mandatory priority always takes the workflow default.
            defPriority = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.PRIORITY);
          }

          // The dropdown is stored under "priDropdown", the name later passed to builtinDropdown
          // for the priority field.
          request.mCurrent.put("priDropdown",
               cinfo.getDropdown(request,
                                                  ConfigInfo.PRIORITY,
                                                  defPriority,
                                                  null,
                                                  ModifyBug.getFlowSet("mPriority", wfStruct, null),
                                                  true));


          //demo license limit reached for this context
          if (LicenseManager.getInstance().checkContextLimit(ContextManager.getBugManager(request).
              mContextId))
          {
      // The error page is set, but processing continues, so the remaining field keys are still
      // filled.
      request.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
      request.mCurrent.put("page", "com.other.error");
          }
          Debug.println(request.mLongTerm.get("login") + ": process New Bug E");

          // Start Customized User Fields
          Properties prop = ContextManager.getGlobalProperties(request);
          // Custom user fields are rendered as one block of rows with the same workflow struct.
          String customRows = UserField.getCustomRows(true, request, bs, false, false, false, true, up, false, wfStruct);
          request.mCurrent.put("customFields", customRows);

          // date pattern for the calendar subsystem
          request.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());

          //setup script-based hierarchies in priority/version/area/etc tables
          String initvar =
              FieldHierarchyTable.buildAllHierarchyScripts(request, userGroups, bs, wfStruct);
          // Hierarchy scripts for the dropdown tables are built from the user's groups, the
          // provisional struct and the workflow.
          request.mCurrent.put("jsInitVar", initvar);

          Debug.println(request.mLongTerm.get("login") + ": process New Bug F");

          /*************************************************************************************

           Subject Field

           *************************************************************************************/

          Integer fid = MainMenu.SUBJECT;
          // Two lookups per field: the display state and the mandatory state.
          String fCtl = controlVal(request, fid, userGroups, fieldControl, wfStruct, false);
          String fCtlM = controlVal(request, fid, userGroups, fieldControl, wfStruct, true);
          boolean  mandS = (fCtlM != null && !fCtlM.equals("0"));
          String defVal = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.SUBJECT);
          // Null, the none value and the accessible value all give an editable subject.
          if (fCtl == null || fCtl.equals(AdminFieldControl.STATE_NONE_VALUE) || fCtl.equals(AdminFieldControl.STATE_ACCESSIBLE))
          {
            String fName = "mSubject";
            // Full-width text field: colspan 3, size 80, CSS class fullLine, prefilled with the
            // workflow default.
            String builtin2 = getLabel(request, fName, "sColumnSubject", false, mandS, false, null)
            + getTextField(fName, 3, 80, "fullLine", false, defVal);
            request.mCurrent.put("builtin2", builtin2);
          }
          else if (fCtl.equals("1"))
          {
            // Read-only "1" shows the escaped default; any other value, such as "2", leaves
            // "builtin2" unset so the subject is not shown.
            request.mCurrent.put("builtin2", getLabel(request, "mSubject", "sColumnSubject", true, mandS, false, null) +
                                 getTextFieldReadOnly(escapeHtml(defVal), 3));
          }
          /*************************************************************************************

           Status Field

           *************************************************************************************/

          Debug.println(request.mLongTerm.get("login") + ": process New Bug G");

          // Status is rendered for any control value except "2", including null.
          Integer fid2 = MainMenu.STATUS;
          String fCtl2 = controlVal(request, fid2, userGroups, fieldControl, wfStruct, false);
          String fCtl2M = controlVal(request, fid2, userGroups, fieldControl, wfStruct, true);
          boolean  mandSta = (fCtl2M != null && !fCtl2M.equals("0"));

          if (fCtl2 == null || !"2".equals(fCtl2))
          {
            // A non-empty workflow default replaces the configured default status.
            String statusToSend = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.STATUS);
            if (statusToSend.length() > 0)
            {
              defaultBug = statusToSend;
            }

            //Procedure included to edit status
            if(ServerConstants.PASSIT || prop.getProperty("allowEditingOfNewBugStatus") != null)
            {
              // Name of the mCurrent key that holds the chosen status; builtinDropdown gets this
              // name so a read-only status can show it.
              String currentDefaultStatusKey = "modifiedDefaultStatus";
              // A mandatory, non-read-only status starts blank so the user has to choose one.
              if (mandSta && !AdminFieldControl.STATE_READ_ONLY.equals(fCtl2))
              {
                defaultBug = "";
              }
              // see if any workflow actions have targeted the Status field
              Vector targetStates = ModifyBug.getFlowSet("mStatus", wfStruct, null);
              // When the workflow limits the allowed states, the default must be one of them.
              // Example: default "" with allowed states [Open, New] becomes "Open".
              if (targetStates != null && !targetStates.isEmpty())
              {
                // there is an implicit set
                // if state removed, put in first allowable state
                if (!targetStates.contains(defaultBug))
                {
                  defaultBug = (String)targetStates.elementAt(0);
                }
              }
              // now display suitably restricted state list
              request.mCurrent.put(currentDefaultStatusKey, defaultBug);
              // The status dropdown offers only targetStates when the workflow gives them.
              request.mCurrent.put("statusDropdown",
                                   cinfo.getDropdown(request,
                                                     "status",
                                                     defaultBug,
                                                     null,
                                                     targetStates,
                                                     true));
              String field_ = "statusDropdown";
              // The key name, not the status value, is passed as the default; a read-only path
              // then renders it as <SUB modifiedDefaultStatus>, so the value must already be in
              // mCurrent.
              builtinDropdown(bs, true, request, MainMenu.STATUS, "sColumnStatus", "mStatus", field_, currentDefaultStatusKey, fieldControl, wfStruct);

            } else
            {
              // Without status editing the default is fixed: a hidden mStatus input carries it and
              // the same escaped text is displayed.
              request.mCurrent.put("builtin" + MainMenu.STATUS,
                                   "<td class=label><SUB sColumnStatus>:</td>"
                                   + "<input type=hidden name=mStatus value=\""
                                   + escapeHtml(defaultBug) + "\">"
                                   + "<td valign=top class=in><DIV class=in>"
                                   + escapeHtml(defaultBug) + "</DIV></td>");

            }
          }

          // These dropdowns pass a null default, so a read-only case has builtinDropdown pick the
          // value itself.
          String fieldX = "userDropdown";
          builtinDropdown(bs, true, request, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", fieldX, null, fieldControl, wfStruct);


          String fieldY = "projectDropdown";
          builtinDropdown(bs, true, request, MainMenu.PROJECT, "sColumnProject", "mProject", fieldY, null, fieldControl, wfStruct);

          String fieldZ = "priDropdown";
          builtinDropdown(bs, true, request, MainMenu.PRIORITY, "sColumnPriority", "mPriority", fieldZ, null, fieldControl, wfStruct);


          String fieldA = "envDropdown";
          builtinDropdown(bs, true, request, MainMenu.ENVIRONMENT, "sColumnEnvironment", "mEnvironment", fieldA, null, fieldControl, wfStruct);


          String fieldB = "areaDropdown";
          builtinDropdown(bs, true, request, MainMenu.AREA, "sColumnArea", "mArea", fieldB, null, fieldControl, wfStruct);

          /*************************************************************************************

           Description Field

           *************************************************************************************/

          String fCtl3 = controlVal(request, MainMenu.DESCRIPTION, userGroups, fieldControl, wfStruct, false);
          // Same display rules as the subject: null, the none value or accessible -> editable, "1"
          // -> read-only, anything else -> omitted.
          String fCtl3M = controlVal(request, MainMenu.DESCRIPTION, userGroups, fieldControl, wfStruct, true);
          boolean mandD = (fCtl3M != null && !fCtl3M.equals("0"));
          String fName2 = "mDescription";
          if (fCtl3 == null || fCtl3.equals(AdminFieldControl.STATE_NONE_VALUE) || fCtl3.equals(AdminFieldControl.STATE_ACCESSIBLE))
          {
            String defVal2 = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.DESCRIPTION);
            // The description text area is prefilled with the workflow default.
            request.mCurrent.put("builtin" + MainMenu.DESCRIPTION, getLabel(request, fName2, "sDescription", false, mandD, false, null) + getTextArea(request, fName2, defVal2));
          }
          else if ("1".equals(fCtl3))
          {
            // A read-only description shows an empty cell, not the workflow default.
            request.mCurrent.put("builtin" + MainMenu.DESCRIPTION, getLabel(request, fName2, "sDescription", true, mandD, false, null) + getTextAreaReadOnly(""));
          }

          Debug.println(request.mLongTerm.get("login") + ": process New Bug H");

          String field;
          field = "mVersion";
          // Each text field takes its workflow default; the date fields pass isDate true to get
          // the calendar icon and the checkDate handler.
          builtinTextField(bs, true, request, MainMenu.VERSION, "sColumnVersion", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.VERSION), 1, 20, false, fieldControl, wfStruct);

          field = "mRequestedDueDate";
          builtinTextField(bs, true, request, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.REQUESTEDDUEDATE), 1, 20, true, fieldControl, wfStruct);

          field = "mEstimatedHours";
          builtinTextField(bs, true, request, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.ESTIMATEDHOURS), 1, 20, false, fieldControl, wfStruct);

          field = "mActualCompletionDate";
          builtinTextField(bs, true, request, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.ACTUALCOMPLETIONDATE), 1, 20, true, fieldControl, wfStruct);

          field = "mActualHours";
          builtinTextField(bs, true, request, MainMenu.ACTUALHOURS, "sColumnActualHours", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.ACTUALHOURS), 1, 20, false, fieldControl, wfStruct);

          field = "mPercentComplete";
          builtinTextField(bs, true, request, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", field, WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.PERCENTCOMPLETE), 1, 20, false, fieldControl, wfStruct);

          field = "mParent";
          //default parent id
          String defParent = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.PARENT);
          // With no workflow default the value becomes the name "bs.mParent"; getTextField writes
          // names starting "bs." as <SUB bs.mParent>.
          if (defParent == null || defParent.length() == 0)
          {
            defParent = "bs.mParent";
          }
          // builtinTextField first replaces bs.mParent in mCurrent with the parent's
          // project-unique id when it can resolve it.
          builtinTextField(bs, true, request, MainMenu.PARENT, "sColumnParent", field, defParent, 1, 20, false, fieldControl, wfStruct);




          /*************************************************************************************

           Notify List

           *************************************************************************************/

          String fCtl4 = controlVal(request, MainMenu.NOTIFYLIST, userGroups, fieldControl, wfStruct, false);
          String fCtl4M = controlVal(request, MainMenu.NOTIFYLIST, userGroups, fieldControl, wfStruct, true);
          boolean mandNL = (fCtl4M != null && !fCtl4M.equals("0"));
          // Null, the none value and accessible give the editable notify list.
          if (fCtl4 == null || fCtl4.equals(AdminFieldControl.STATE_NONE_VALUE) || fCtl4.equals(AdminFieldControl.STATE_ACCESSIBLE))
          {
            String defVal3 = WorkflowStruct.getDefault(request, up, wfStruct, MainMenu.NOTIFYLIST);
            // With addCreatorToNL the creator's login is appended, comma-separated. Example:
            // default "userA" -> "userA,<creator>"; an empty default gets the creator alone.
            if (prop.getProperty("addCreatorToNL") != null && up != null && up.mLoginId != null)
            {
              String creator = up.mLoginId;
              // With showUserTagsFirst the creator is written in inverted tag form.
              if (prop.getProperty("showUserTagsFirst") != null)
                creator = cinfo.getInvertedUserTag(creator);

              if (defVal3.length() > 0)
              {
                defVal3 = defVal3 + ",";
              }
              defVal3 = defVal3 + creator;
            }
            request.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, getNotifyList(request, defVal3, "<SUB sColumnNotifyList>:", ""));
          }
          else if (fCtl4.equals("1"))
          {
            // Read-only shows an empty cell, not the default list.
            request.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, getLabel(request, "mNotifyList", "sColumnNotifyList", true, mandNL, false, null) + getTextFieldReadOnly("", 3));
          }

          // automatic suppression of notifications
          if (prop.get("defaultSuppression") != null)
          {
            // The defaultSuppression property makes both suppression checkboxes start checked.
            suppressChecked = "CHECKED";
          }
          request.mCurrent.put("suppressChecked", suppressChecked);

          Debug.println(request.mLongTerm.get("login") + ": process New Bug I");
          // Number of attachment input prompts to render.
          int cnt = ModifyBug.getAttachmentPrompts(request, prop);
          String fCtl5 = controlVal(request, MainMenu.ATTACHMENTS, userGroups, fieldControl, wfStruct, false);
          if (fCtl5 == null || fCtl5.equals(AdminFieldControl.STATE_NONE_VALUE) || fCtl5.equals(AdminFieldControl.STATE_ACCESSIBLE))
          {
            // The attachment table for the unsaved struct's id, followed by mobile or desktop
            // input fields.
            String updateHTML = ModifyBug.getAttachTable(request, "" + bs.mId, cinfo.mContextId, true, up);
            if (mobile)
              request.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, "<td colspan=4>" + updateHTML + "</td>" + ModifyBug.getAttachmentInputsMobile(cnt));
            else
              request.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, "<td colspan=4>" + updateHTML + "</td>" + ModifyBug.getAttachmentInputs(ContextManager.getBugManager(request), bs.mId, cnt));
          }
          else if (fCtl5.equals("1"))
          {
            // Read-only attachments show a label and an empty cell.
            request.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, getLabel(request, "", "sAddAttachment", false, false, false, null) + getTextFieldReadOnly("", 3));
          }

          Debug.println(request.mLongTerm.get("login") + ": process New Bug J");
          // Lays out the field fragments above for the NEWBUG page, so it must run after every
          // "builtin" key is set.
          request.mCurrent.put("FIELDORDER", AdminFieldOrder.buildFieldLayout(request, bs, "NEWBUG", wfStruct));
          setUnselectAllSubtabs(request);
          Debug.println(request.mLongTerm.get("login") + ": process New Bug K");
        }
        else
        {
          // Reached for a READONLY session or when the user's groups may not create issues.
          request.mCurrent.put("page", "com.other.error");
          request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        }
  }

  public static String getNotifyList(Request req, String currentList,
                                     String jsLabel, String sIdSuffix)
  {
    // Desktop/mobile layout without the modal variant.
    return getNotifyList(req, currentList, jsLabel, sIdSuffix, false);
  }
  /**
   * Returns one table row (label cell plus notify list widget), followed on desktop by a script
   * that declares the group array and fills the selection menu. sIdSuffix is appended to every
   * element name and id so several lists can share one page.
   */
  public static String getNotifyList(Request req,
                                     String currentList,
                                     String jsLabel,
                                     String sIdSuffix,
                                     boolean modalVersion)
  {
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    Vector vAllUserGroups = (Vector) req.mLongTerm.get("group");
    Vector vUserGroups = ContextManager.getBugManager(req).getGroups(
        vAllUserGroups);

    String szOptions = "";
    // Most callers pass the tag <SUB notifyUserList>, which must reach the page as a tag, not as text.
    String listText = currentList.startsWith("<SUB ") ? currentList : escapeHtml(currentList);
    Hashtable notifyL = ci.getHashtable(ConfigInfo.NOTIFY_LIST);
    // The configured recipient text is split on commas; each token becomes an option whose value
    // and text are the token itself.
    String currentNLList = (String) notifyL.get("notifyListText");
    if (currentNLList != null)
    {
      StringTokenizer st = new StringTokenizer(currentNLList, ",");
      while (st.hasMoreTokens())
      {
        String recip = st.nextToken();
        szOptions += "<option value=\"" + recip + "\">" + recip + "</option>";
      }
    }

    String inverted = "";
    // Options for the users visible to the user's groups, shown by tag.
    inverted = getInvertedTagDropdown(Group.getUserSetForGroups(vUserGroups, req), ci.mContextId);
    Vector groupSet = Group.getGroupSetForGroups(vUserGroups);
    // A null group set means no restriction: every configured group flagged for notify lists is
    // offered.
    if (groupSet == null)
    {
      groupSet = new Vector();
      Enumeration enu = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.GROUPS).keys();
      while (enu.hasMoreElements())
      {
        String groupName = (String) enu.nextElement();

        Group g = ContextManager.getBugManager(req).getGroup(groupName);
        if (g != null && g.mShowGroupInNotifyList)
        {
          groupSet.addElement(groupName);
        }

      }
    }
    else
    {
      // keep only the groups that still resolve and are shown in notify lists
      Vector resultSet = ContextManager.getBugManager(req).getGroups(groupSet);
      // Cleared only after getGroups has read it; the same vector is then refilled with names of
      // groups flagged for notify lists.
      groupSet.clear();
      for (int n = 0; n < resultSet.size(); n++)
      {
        Group investigate = (Group) resultSet.elementAt(n);
        if (investigate.mShowGroupInNotifyList)
          groupSet.addElement(investigate.mGroupName);
      }
    }
    // The group dropdown is limited to the filtered names.
    String groupDropdown = ci.getDropdown(req, ConfigInfo.GROUPS, "", null, groupSet, true);

    // Example: suffix "2" and groups [Dev, QA] give notifyGroupArray2=['Dev','QA']; each name is
    // escaped for JavaScript.
    StringBuffer arrayDeclaration = new StringBuffer("notifyGroupArray");
    arrayDeclaration.append(sIdSuffix).append("=[");
    for (int n = 0; n < groupSet.size(); n++)
    {
      if (n > 0)
        arrayDeclaration.append(",");
      arrayDeclaration.append("'");
      arrayDeclaration.append(ModifyBug.escapeForJavascript( (String)
                                                            groupSet.
                                                            elementAt(n)));
      arrayDeclaration.append("'");
    }
    arrayDeclaration.append("];");
    String s = (String) notifyL.get("showUsersInNL");
    // Default or "usersAtTopNL": groups, then users, then configured recipients.
    // "usersAtBottomNL": configured recipients, then groups, then users. Any other value leaves
    // only the configured recipients.
    if (s == null ||
        "usersAtTopNL".equals(s))
    {
      szOptions = groupDropdown + inverted + szOptions;
    }
    else if ("usersAtBottomNL".equals(s))
    {
      szOptions += groupDropdown;
      szOptions += inverted;
    }

    // tagsFirst mirrors showUserTagsFirst (the text "null" when unset); updateMenu fills the
    // select once the page has loaded.
    String szJScript =
        "tagsFirst = \"" + ContextManager.getGlobalProperties(req).get(
        "showUserTagsFirst") + "\";\n" +
        "if (document.createElement) {  // unit test cases fail without this \n" +
        "  updateMenu('" + sIdSuffix + "',document.getElementById('notifySelect" + sIdSuffix +
        "'),helperArray,document.getElementById('notifySearch" + sIdSuffix + "'),document.getElementById('notifySelectEmpty" + sIdSuffix + "'));\n}" +
        " \n";

    String result = "<tr>";
    // A null label gives a row without a label cell.
    if (jsLabel != null)
    {
      Hashtable prop = ContextManager.getGlobalProperties(req);
      if (!modalVersion)
      {
        //Add the accessibility feature
        String accessImg = "";
        // With makeAccessible set the expand/collapse image is left out.
        if (prop.get("makeAccessible") == null)
        {//no expand/collapse image when the accessibility setting is present
          accessImg += "<table align=right cellpadding=0 cellspacing=0 name=\"dynamicMand\"><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" border=0 onclick=\"expColNotify(true,'" +
              sIdSuffix + "');\"></td>"
              +
              "</tr></table>";
        }
        result += " <td class=label colspan=" + 1 + ">" + accessImg + jsLabel +
            "</td>";
      }
      else
      {
        // The modal form puts the label in the second of two cells.
        result += "<td></td><td>" + jsLabel + "</td>";
      }
    }

    String notifyOnce =
        "         <option value=\"notifyOnce\"><SUB sNotifyOnce></option>";
    // These pages do not get the "notify once" option.
    if ("com.other.ViewBug".equals(req.getAttribute("page"))
        || "com.other.AdminEvent".equals(req.getAttribute("page"))
        || "com.other.EmailPageSetup".equals(req.getAttribute("page"))
        || "com.other.AdminWorkflowAction".equals(req.getAttribute("page")))
      notifyOnce = "";

    // Mobile browsers get a plain three-row text area and no selection widget or script.
    if (req.mLongTerm.get("MOBILE") != null) //modal notify list for mobile browsers
      result += "<td><textarea class=notifyList name=\"mNotifyList" +
          sIdSuffix + "\" rows=\"3\"" +
          " width=\"100%\" wrap=soft>" + listText + "</textarea></td>" +
          "</tr>";
    else //modeless notify list for desktop browsers
    {
     // The remainder cell spans 1 column on the bulk modify page and 3 otherwise; this check reads
     // the page from mCurrent, not from the request attributes.
     String MandSpan;
     MandSpan="3";
     if("com.other.BulkModifyBug".equals(req.mCurrent.get("page"))){
       MandSpan="1";
     }else{
       MandSpan="3";
     }
      result +=
          " <td class=remainder colspan="+MandSpan+">\n" +
          "   <div onmousedown=\"javascript:expColNotify(false," +
          "'" +
          sIdSuffix + "');\">\n" +
          "   <table border=0 style=\"background: #aaaaaa; border: 1px solid black\" cellpadding=0 cellspacing=0 width=100%>" +
          "   <tr>\n" +
          "     <td width=\"36%\" style=\"padding-right: 6px;\">\n" +
          "       <textarea class=formInput name=\"mNotifyList" + sIdSuffix +
          "\" rows=5 cols=40 wrap=soft>" +
          listText + "</textarea>\n" +
          "     </td>\n" +
          "     <td width=\"28%\" valign=top align=center style=\"border-left: 1px solid black; border-right: 1px solid black;\">\n" +
          "       <br><br>\n" +
          "       <img src=\"<SUB REVISIONPREFIX>com/other/peteLeft20.gif\" onclick=\"addNotify('" +
          sIdSuffix +
          "');\" vspace=1 title=\"Add To Notify List\" style=\"vertical-align: bottom\" >\n" +
          "       <select style=\"vertical-align: bottom\" name=notifyOperation" + sIdSuffix +
          ">" +
          "         <option value=\"notifyAlways\"><SUB sNotifyAdd></option>" + notifyOnce +
          "         <option value=\"notifyClear\"><SUB sNotifyClearAll></option>" +
          "       </select>" +
          "     </td>\n"
          + "     <td align=right>\n" +
          "       <table border=0 cellpadding=0 cellspacing=4 width=100%" +
          " style=\"background: #cccccc;\">" +
          "       <tr>" +
          "         <td width=\"10\" valign=\"top\">" +
          "           <img src=\"com/other/view3.gif\" title=Search>" +
          "         </td>" +
          "         <td width=\"50%\" valign=\"top\">\n" +
          "           <input class=formInput name=notifySearch" + sIdSuffix +
          " autocomplete=off id=notifySearch" + sIdSuffix + " onkeyup=\"updateMenu('" + sIdSuffix + "',this.form.notifySelect" + sIdSuffix +
          ",helperArray,this,document.getElementById('notifySelectEmpty" + sIdSuffix + "'));\"> " +
          "         </td>" +
          "         <td width=50% valign=\"top\">" +
          "         <select class=formInput name=notifyFilter" + sIdSuffix + " id=notifyFilter" + sIdSuffix + " onchange=\"updateMenu('" + sIdSuffix + "',this.form.notifySelect" + sIdSuffix +
          ",helperArray,this.form.notifySearch" + sIdSuffix + ",document.getElementById('notifySelectEmpty" + sIdSuffix + "'));\">" +
          "           <option value=\"showAll\"><SUB sNotifyShowAll></option>" +
          "           <option value=\"showGroups\"><SUB sNotifyShowGroups></option>" +
          "          <option value=\"showUsers\" SELECTED><SUB sNotifyShowUsers></option>" +
          "         </select>" +
          "         </td>" +
          "       </tr>" +
          "       <tr>" +
          "         <td colspan=3 valign=\"top\">" +
          "         <div id=\"notifySelectEmpty" + sIdSuffix +
          "\" style=\"display:none\"><SUB sNotifySelectEmpty></div> " +
          "         </td>" +
          "       </tr>  " +
          "       <tr>" +
          "         <td colspan=3 valign=\"top\">" +
          "         <select class=formInput size=3 multiple name=notifySelect" + sIdSuffix + " id=notifySelect" + sIdSuffix + " ondblclick=\"addNotify('" + sIdSuffix + "');\">" +
          szOptions + "         </select> " +
          "         </td>" +
          "       </tr></table>  " +
          "     </td>\n" +
          "   </tr>  </table>  </div> </td></tr>\n" +
          "<SCRIPT language=\"JavaScript\">\n" + arrayDeclaration +
          "\n" +
          szJScript + "</script>\n";
    }
    // Desktop output ends with the script block, so callers must place it where a script is
    // allowed.
    return result;
  }

  /**
   * Editable when the control value is null, the none value, or accessible with defaultToRW;
   * hidden renders nothing; any other value renders read-only when defVal is non-null. The result
   * goes to mCurrent under "builtin" plus id.
   */
  public static void builtinTextField(BugStruct bs,
                                      boolean defaultToRW,
                                      Request request,
                                      Integer id,
                                      String labelName,
                                      String field,
                                      String defVal,
                                      int colspan,
                                      int size,
                                      boolean isDate,
                                      Hashtable fieldControl,
                                      WorkflowStruct wfStruct)
  {

    String htmlInput = null;
    Vector vAllUserGroups = (Vector) request.mLongTerm.get("group");
    Vector vUserGroups = ContextManager.getBugManager(request).getGroups(
        vAllUserGroups);

    ConfigInfo ci = ContextManager.getConfigInfo(request);

    String fCtl = controlVal(request, id, vUserGroups, fieldControl, wfStruct, false);
    String fCtlM = controlVal(request, id, vUserGroups, fieldControl, wfStruct, true);
    boolean mand2 = (fCtlM != null && !fCtlM.equals("0"));

    /*
     * field is editable
     */
    if (fCtl == null ||
        fCtl.equals(AdminFieldControl.STATE_NONE_VALUE) ||
        (defaultToRW &&
         fCtl.equals(AdminFieldControl.STATE_ACCESSIBLE)))
    {
      // Turns the parent's numeric id into its project-unique id and stores it as bs.mParent, so
      // the <SUB bs.mParent> default shows that form.
      if (id.equals(MainMenu.PARENT))
      {
        String defVal1 = HttpHandler.subst("<SUB bs.mParent>", request, ci.getHashtable(ConfigInfo.STRINGS));
        try
        {
          // A blank or non-numeric parent id, or a failed lookup, throws and is ignored, leaving
          // bs.mParent as it was.
          BugStruct parentb = ContextManager.getBugManager(request).getBugFromBugTable(new Long(defVal1).longValue());
          String parentbs = Project.getUniqueProjectId(parentb);
          request.mCurrent.put("bs.mParent", parentbs);
        }
        catch (Exception e)
        {}
      }

      // The label also registers the field in the mandatory lists when mand2 is true.
      htmlInput =
          getLabel(request, field, labelName, false, mand2, isDate, null) + getTextField(field, colspan, size, "formInput", isDate, defVal);
      request.mCurrent.put("builtin" + id, htmlInput);
    }
    /*
     * field is hidden
     */
    else if (AdminFieldControl.STATE_HIDDEN.equals(fCtl))
    {

    }
    else if (defVal != null)
    {
      // For read-only, value is a substitution name: builtinFieldReadOnly writes it as <SUB
      // defVal>.
      builtinFieldReadOnly(bs, request, id, labelName, defVal, fieldControl, wfStruct);
    }
  }

  public static void builtinFieldReadOnly(BugStruct bs,
                                          Request request,
                                          Integer id,
                                          String labelName,
                                          String value,
                                          Hashtable fieldControl,
                                          WorkflowStruct wfStruct)
  {
    // Uses an empty row ending and continues through the overload chain.
    builtinFieldReadOnly(bs, request, id, labelName, value, "", fieldControl, wfStruct);
  }

  public static void builtinFieldReadOnly(BugStruct bs,
                                          Request request,
                                          Integer id,
                                          String labelName,
                                          String value,
                                          String endRow,
                                          Hashtable fieldControl,
                                          WorkflowStruct wfStruct)
  {
    // Uses a column span of 1.
    builtinFieldReadOnly(bs, request, id, labelName, value, endRow, 1, fieldControl, wfStruct);
  }

  public static void builtinFieldReadOnly(BugStruct bs,
                                          Request request,
                                          Integer id,
                                          String labelName,
                                          String value,
                                          String endRow,
                                          int colspan,
                                          Hashtable fieldControl,
                                          WorkflowStruct wfStruct)
  {
    // Uses the request's page attribute as the item identifier, which decides whether hidden
    // inputs are written.
    builtinFieldReadOnly(bs, request, id, labelName, value, endRow, colspan, fieldControl, wfStruct, request.getAttribute("page"));
  }

  /**
   * Writes two keys: "builtin" plus id holds the HTML cell and "textOnlyBuiltin" plus id a plain
   * "label: value" line. value is normally a substitution name rendered as <SUB value>. No hidden
   * input is written when itemIdentifier is "com.other.ViewBug".
   */
  public static void builtinFieldReadOnly(BugStruct bs,
                                          Request request,
                                          Integer id,
                                          String labelName,
                                          String value,
                                          String endRow,
                                          int colspan,
                                          Hashtable fieldControl,
                                          WorkflowStruct wfStruct,
                                          String itemIdentifier)
  {

    String field = "";
    String field2 = "";
    String htmlInput = null;
    String htmlInput2 = null;
    Vector vAllUserGroups = (Vector) request.mLongTerm.get("group");
    Vector vUserGroups = null;
    ConfigInfo ci = ContextManager.getConfigInfo(request);
    vUserGroups = ContextManager.getBugManager(request).getGroups(
        vAllUserGroups);
    boolean mand2 = false;
    // Field control is consulted only when groups resolved or the user is in the master group;
    // otherwise the field is shown and not mandatory.
    if ( (vUserGroups != null) || vAllUserGroups.contains(Group.MASTERGROUP))
    {
      String fCtl = controlVal(request, id, vUserGroups, fieldControl, wfStruct, false);
      String fCtlM = controlVal(request, id, vUserGroups, fieldControl, wfStruct, true);
      mand2 = (fCtlM != null && !fCtlM.equals("0"));
      //do not display field if field is set to Hidden
      if (AdminFieldControl.STATE_HIDDEN.equals(fCtl))
        return;
    }
    // The priority name is shown through its "Text" companion, e.g. value "bs.mPriority" shows
    // <SUB bs.mPriorityText>, while the hidden input carries <SUB bs.mPriority>.
    if (id.equals(MainMenu.PRIORITY))
    {
      String dd = "";
      if (!itemIdentifier.equals("com.other.ViewBug"))
      {
        dd = "<input type=hidden name=mPriority value=\"<SUB "
            + value
            + ">\">";
      }
      htmlInput = getLabel(request, null, labelName, true, mand2, false, null) +
          "<td valign=top class=in colspan=" + colspan + ">" +
          dd +
          "<DIV name=mPriority id=mPriority class=in><SUB " + value + "Text>&nbsp;" + endRow + "</DIV></td>";
      request.mCurrent.put("builtin" + id, htmlInput);
      // Plain-text form of the same line for text-only output.
      htmlInput2 = "<SUB " + labelName + ">: <SUB " + value + "Text>\n";
      request.mCurrent.put("textOnlyBuiltin" + id, htmlInput2);
    }
    else if (id.equals(MainMenu.PARENT))
    {
      // Resolves the parent id from request data to show its project-unique id inside a link to
      // the parent.
      String defVal1 = HttpHandler.subst("<SUB bs.mParent>", request, ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.STRINGS));
      String anlink = "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB " + "bs.mParent" + ">\">";
      String anlinkend = "</A>";
      try
      {
        BugStruct parentb = ContextManager.getBugManager(request).getBugFromBugTable(new Long(defVal1).longValue());
        String parentbs = Project.getUniqueProjectId(parentb);
        htmlInput = getLabel(request, null, labelName, true, mand2, false, null) +
            "<td valign=top class=in colspan=" + colspan + ">" +
            "<DIV name=mParent id=mParent class=in>" + anlink + parentbs + anlinkend + "&nbsp;" + endRow + "</DIV></td>";

        request.mCurrent.put("builtin" + id, htmlInput);
        htmlInput2 = "<SUB " + labelName + ">: " + parentbs + "\n";
        request.mCurrent.put("textOnlyBuiltin" + id, htmlInput2);
      }
      catch (Exception e)
      {
        // If the parent cannot be resolved, the link shows the raw <SUB value> text instead.
        htmlInput = getLabel(request, null, labelName, true, mand2, false, null) +
            "<td valign=top class=in colspan=" + colspan + ">" +
            "<DIV name=mParent id=mParent class=in>" + anlink +
            "<SUB " + value + ">" + anlinkend + "&nbsp;" + endRow + "</DIV></td>";
        request.mCurrent.put("builtin" + id, htmlInput);
        htmlInput2 = "<SUB " + labelName + ">: <SUB " + value + ">\n";
        request.mCurrent.put("textOnlyBuiltin" + id, htmlInput2);
      }
    }
    else
    {
      /* Get <input type=hidden> compatible name for field */
      if (id.equals(MainMenu.ASSIGNEDTO)) {
        // field2 names the hidden input and stays empty for fields without one; the description
        // fields set only field.
        field2 = field = "mAssignedTo";
      } else if (id.equals(MainMenu.STATUS)) {
        field2 = field = "mStatus";
      } else if (id.equals(MainMenu.PRIORITY)) {
        field2 = field = "mPriority";
      } else if (id.equals(MainMenu.PROJECT)) {
        field2 = field = "mProject";
        // Widens the project cell only when projectColSpan has been raised above 1.
        if (projectColSpan > 1)
          colspan = projectColSpan;
      } else if (id.equals(MainMenu.AREA)) {
        field2 = field = "mArea";
        Properties prop1 = ContextManager.getGlobalProperties(0);
        // extendAreaField makes the area cell span 3 columns, which also selects the "remainder"
        // CSS class below.
        if (id.equals(MainMenu.AREA) && prop1.get("extendAreaField") != null) {
          colspan = 3;
        }
      } else if (id.equals(MainMenu.ENVIRONMENT)) {
        field2 = field = "mEnvironment";
      } else if (id.equals(MainMenu.FIRSTDESCRIPTION)) {
        field = "firstDesc";
      } else if (id.equals(MainMenu.LASTDESCRIPTION)) {
        field = "lastDesc";
      }

      String inputTag = "";
      // The hidden input carries the request attribute whose name is value, with quotes fixed; an
      // empty value gives no input.
      if (! value.equals("")) {
        if (! itemIdentifier.equals("com.other.ViewBug")) {
          inputTag = "<input type=hidden name=\"" + field2 + "\" value=\"" +
              ModifyBug.fixQuotes(request.getAttribute(value)) + "\">";
        }
      }

      String valueString = "<SUB " + value + ">";

      // User fields show the user's tag form instead of the substitution placeholder.
      if (id.equals(MainMenu.ASSIGNEDTO) && bs != null) {
        valueString = UserProfile.getTagString(bs.mCurrentAssignedTo,
                                               ci.mContextId);
      } else if (id.equals(MainMenu.ENTEREDBY) && bs != null) {
        valueString = UserProfile.getTagString(bs.mEnteredBy, ci.mContextId);
      } else if (id.equals(MainMenu.LASTMODIFIEDBY) && bs != null) {
        valueString = UserProfile.getTagString(bs.mLastModifiedBy, ci.mContextId);
      }

      String text_item = "";
      String helpKey = "";
      String urlSuffix = "";
      if (id.equals(MainMenu.FIRSTDESCRIPTION)) {
        // The first description is the first history entry's text; with no history it stays empty.
        if (bs.mBugHistory != null && bs.mBugHistory.size() > 0) {
          BugEntry be = (BugEntry) bs.mBugHistory.firstElement();
          text_item = be.mDescription;
        }
        helpKey = "TF_DEFAULT20";
        urlSuffix = "&dBugId=" + bs.mId + "&dBugEntry=1";

        // Description fields never write a hidden input.
        inputTag = "";
      } else if (id.equals(MainMenu.LASTDESCRIPTION)) {
        if (bs.mBugHistory != null && bs.mBugHistory.size() > 0) {
          BugEntry be = (BugEntry) bs.mBugHistory.lastElement();
          text_item = be.mDescription;
        }
        helpKey = "TF_DEFAULT21";
        // The entry number is the history size, i.e. the last entry, e.g. 4 entries ->
        // "&dBugEntry=4".
        urlSuffix = "&dBugId=" + bs.mId + "&dBugEntry=" + bs.mBugHistory.size();

        inputTag = "";
      }

      if (text_item.length() > 0) {
        // Format links are added only when the text contains both a closing-tag marker "</" and a
        // '>'.
        if (text_item.indexOf("</") >= 0 && text_item.indexOf('>') >= 0) {
          ModifyBug.addTextFormatLinks(request, 22, helpKey, urlSuffix);
        }
      }
      // Colspan 3 gives "remainder", anything else "in".
      String cssClass = getFieldCSSClass(colspan, "in");
      // The DIV's name and id come from the field-name table entry for this id.
      String domName = (String) MainMenu.mFieldNameTable.get(id);
      htmlInput = getLabel(request, null, labelName, true, mand2, false, helpKey) +
          "<td valign=top colspan=" + colspan + " class=" + cssClass + ">" + inputTag +
          "<DIV name=\"" + domName + "\" id=\"" + domName + "\" class=in>" + valueString +
          "&nbsp;" + endRow + "</DIV></td>";
      request.mCurrent.put("builtin" + id, htmlInput);
      htmlInput2 = "<SUB " + labelName + ">: " + valueString + "\n";
      request.mCurrent.put("textOnlyBuiltin" + id, htmlInput2);
    }
  }

  /**
   * Example: getFieldCSSClass(3, "input") -> "remainder"; getFieldCSSClass(1, "input") -> "input".
   */
  public static String getFieldCSSClass(int colspan, String defaultValue) {
    if (colspan == 3)
      return "remainder";
    else
      return defaultValue;
  }

  /**
   * Renders the dropdown placeholder when editable; for a read-only or, when defaultToRW is false,
   * accessible field, renders a read-only value. With a non-null defVal the value is delegated to
   * builtinFieldReadOnly; with a null defVal it is chosen here for assigned-to, priority, project,
   * area and environment.
   */
  public static void builtinDropdown(BugStruct bs,
                                     boolean defaultToRW,
                                     Request request,
                                     Integer id,
                                     String labelName,
                                     String field,
                                     String dropName,
                                     String defVal,
                                     Hashtable fieldControl,
                                     WorkflowStruct wfStruct)
  {

    Vector vAllUserGroups = (Vector) request.mLongTerm.get("group");
    Vector vUserGroups = ContextManager.getBugManager(request).getGroups(
        vAllUserGroups);
    String fCtl = controlVal(request, id, vUserGroups, fieldControl, wfStruct, false);
    String fCtlM = controlVal(request, id, vUserGroups, fieldControl, wfStruct, true);
    boolean mand2 = (fCtlM != null && !fCtlM.equals("0"));
    // Set by the page data; adds a blank first option to the dropdown.
    boolean blankDrops = (request.mCurrent.get(ConfigInfo.BLANK_DROPDOWNS) != null);

    BugManager bmgr = (BugManager) ContextManager.getBugManager(request);
    ConfigInfo cinfo = ContextManager.getConfigInfo(request);

    if ( (fCtl == null ||
          fCtl.equals(AdminFieldControl.STATE_NONE_VALUE) ||
          (defaultToRW &&
           fCtl.equals(AdminFieldControl.STATE_ACCESSIBLE))))
    {
      // The dropdown refers to the option markup via <SUB dropName>, so dropName must be an
      // mCurrent key set beforehand.
      request.mCurrent.put("builtin" + id, getLabel(request, field, labelName, false, mand2, false, null) + getDropdown(field, dropName, mand2, blankDrops));
    }
    else if (AdminFieldControl.STATE_READ_ONLY.equals(fCtl) ||
             AdminFieldControl.STATE_ACCESSIBLE.equals(fCtl))
    {
      if (defVal != null)
      {
        // Used by the status field, where defVal names the mCurrent key holding the chosen status.
        builtinFieldReadOnly(bs, request, id, labelName, defVal, fieldControl, wfStruct);
      }
      else
      {
        String tableName = "";
        String hiddenField = "";
        Vector restrictSet = null;

        if (id.equals(MainMenu.ASSIGNEDTO))
        {
          tableName = ConfigInfo.USERS;

          // first, get an initial working set
          Vector vUsers = bmgr.getUsersForGroups(vUserGroups);

          hiddenField = "mAssignedTo";
          if (wfStruct != null)
          {
            Vector targetStates = ModifyBug.getFlowSet(hiddenField, wfStruct, null);
            if (targetStates != null && !targetStates.isEmpty())
            {
              // there is an implicit set
              // replace the previous working set w/ workflow's set
              vUsers = targetStates;
            }
          }

          try
          {
            // Takes the first user; a null or empty set throws and falls back to "Unassigned".
            defVal = (String) vUsers.elementAt(0);
          }
          catch (Exception e)
          {
            defVal ="Unassigned";
          }

          // non-master group users are restricted to the users of their groups
          if (vUserGroups != null &&
              !vAllUserGroups.contains(Group.MASTERGROUP))
          {
            restrictSet = Group.getUserSetForGroups(vUserGroups, request);
          }
        }
        else if (id.equals(MainMenu.PRIORITY))
        {
          tableName = ConfigInfo.PRIORITY;
          hiddenField = "mPriority";
          // The configured default priority string is looked up in the priority table; a missing
          // entry gives null, and the null check below then takes the first listed value.
          defVal = HttpHandler.subst("<SUB sDefaultPriority>", request, cinfo.getHashtable(ConfigInfo.STRINGS));
          String field__ = "<input type=hidden name=mPriority value=\"" + defVal + "\">";
          Hashtable pri = cinfo.getHashtable(ConfigInfo.PRIORITY);
          try
          {
            defVal = (String)pri.get(defVal);
          }
          catch (Exception e) {}
        }
        else if (id.equals(MainMenu.PROJECT))
        {
          tableName = ConfigInfo.PROJECT;
          hiddenField = "mProject";
          // Outside the master group, the projects offered are limited to those of the user's
          // groups.
          if (vUserGroups != null &&
              !vAllUserGroups.contains(Group.MASTERGROUP))
          {
            restrictSet = Group.getProjectSetForGroups(vUserGroups);
          }
        }
        else if (id.equals(MainMenu.AREA))
        {
          tableName = ConfigInfo.AREA;
          hiddenField = "mArea";
        }
        else if (id.equals(MainMenu.ENVIRONMENT))
        {
          tableName = ConfigInfo.ENV;
          hiddenField = "mEnvironment";
        }

        // Allowed values for the hidden field from the workflow, narrowed by restrictSet when one
        // was set.
        Vector flowSet = ModifyBug.getFlowSet(hiddenField, wfStruct, restrictSet);

        // a workflow default overrides the value chosen above
        boolean override = true;
        if (override)
        {
          // A non-empty workflow default replaces the value chosen above, including "Unassigned"
          // and the priority lookup.
          String wfDefault = WorkflowStruct.getDefault(request,
              (UserProfile) request.mLongTerm.get("userProfile"), wfStruct, id);
          if (wfDefault != null && wfDefault.length() > 0)
          {
            defVal = wfDefault;
          }
        }

        // Ids not handled above leave tableName empty, so nothing is written for them.
        if (! tableName.equals(""))
        {
          DropdownHashtable h = (DropdownHashtable)
              cinfo.getHashtable(tableName);
          if (defVal == null)
          {
            defVal = "";
            try
            {
              // Takes the first value the table lists for the flow set; a failure leaves "".
              defVal = (String)h.getList(flowSet).nextElement();
            }
            catch (Exception e)
            {}
          }
          String defValString = defVal;
          // Assigned-to is shown as the user's tag while the hidden input keeps the raw login.
          if (id.equals(MainMenu.ASSIGNEDTO))
          {
            defValString = UserProfile.getTagString(defVal,
                ContextManager.getContextId(request));
          }
          // The hidden input keeps the field submitted with the form even though it is not
          // editable.
          String inputTag = "<input type=hidden name=\"" + hiddenField + "\" value=\"" + escapeHtml(defVal) + "\">";
          request.mCurrent.put("builtin" + id,
              getLabel(request, null, labelName, true, false, false, null) +
              "<td class=in colspan=" + 1 + ">" + inputTag +
              "<DIV class=in>" + defValString + "&nbsp;" + "</DIV></td>" + "\n");
        }
      }
    }
  }

  public static String getLabel(Request request, String ttlField, String labelName)
  {
    // Plain label: editable, not mandatory, not a date, no help key.
    return getLabel(request, ttlField, labelName, false, false, false, null);
  }

  /**
   * Returns the label cell. When mand is true and ttlField is non-null it also appends to two
   * comma lists in mCurrent, e.g. after subject and description "mandFields" is
   * "\"mSubject\",\"mDescription\"" and "mandFieldLabels" holds the matching <SUB label> entries.
   */
  public static String getLabel(Request request, String ttlField, String labelName, boolean RO, boolean mand, boolean isDate, String helpKey)
  {
    boolean mob = false;
    if (request.mLongTerm.get("MOBILE") != null)
      mob = true;
    // Read-only callers pass a null ttlField, so read-only fields never join the mandatory lists.
    if (mand && ttlField != null)
    {
      String mandS = (String)request.mCurrent.get("mandFields");
      if (mandS == null)
        mandS = "";
      if (mandS.length() > 0)
        mandS += ",";
      mandS += "\"" + ttlField + "\"";
      request.mCurrent.put("mandFields", mandS);
      mandS = (String)request.mCurrent.get("mandFieldLabels");
      if (mandS == null)
        mandS = "";
      if (mandS.length() > 0)
        mandS += ",";
      mandS += "\"<SUB " + labelName + ">\"";
      request.mCurrent.put("mandFieldLabels", mandS);
    }
    String lab = "<td class=label>";

    // A help key is inserted only for read-only labels.
    if (RO)
      if (helpKey != null && helpKey.length() > 0)
      {
        lab += "<SUB " + helpKey + ">";
      }

    // On desktop an icon table is added for date, mandatory or description fields; ttlField must
    // be non-null here, which the RO checks and callers' arguments ensure.
    if (!RO && mob==false && (isDate || mand || ttlField.equals("mDescription")))
    {
      lab += "<table align=right cellpadding=0 cellspacing=0 name=\"dynamicMand\"><tr>";
      String calImg = "";
      if (mand)
      {
          calImg += "<td><img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" title=\"<SUB sMandatoryField>\" alt=\"<SUB sMandatoryField>\" border=0></td>";
      }
      if (isDate)
      {
        calImg += "<td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + ttlField + "','<SUB calendarDateFormat>');\">" + "</td>";
      }
      if (ttlField.equals("mDescription"))
      {
        String imgWYSIWYG = "";
        // makeAccessible leaves out the expand/collapse icon and the RTF setting controls the
        // editor toggle, independently of each other.
        Properties prop = ContextManager.getGlobalProperties(0);
        if (prop.get("makeAccessible") == null)
          imgWYSIWYG += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('" + ttlField + "');\" onclick=\"expColTA(event,'" + ttlField + "');\">";
        if (!BugTrack.disableAllRtf(prop))
          imgWYSIWYG += "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0 onclick=\"toggleEditor('" + ttlField + "');\">";
        calImg += "<td>" + imgWYSIWYG + "</td>";
      }
      lab += calImg;
      lab += "</tr></table>";
    }
    lab += "<SUB " + labelName + ">";
    // The status label also carries the rejectedCount placeholder.
    if ("sColumnStatus".equals(labelName))
    {
      lab += "<SUB rejectedCount>";
    }
    // Mobile labels show the mandatory icon inline after the text instead.
    if (RO == false && mob==true && mand){
      lab += "<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" title=\"<SUB sMandatoryField>\" alt=\"<SUB sMandatoryField>\" border=0>";
    }
    // Mobile labels have no trailing colon.
    if(mob==false){
      lab += ":";
    }
    lab += "</td>";
    return lab;
  }

  public static String getDropdown(String field, String dropName, boolean mand)
  {
    // Same as the four-argument form without a blank option.
    return getDropdown(field, dropName, mand, false);
  }

  /**
   * Returns a select cell whose options come from the <SUB dropName> placeholder. A mandatory
   * field gets an empty "select" prompt option first; blankDrops adds another empty option, so
   * both may appear.
   */
  public static String getDropdown(String field, String dropName, boolean mand, boolean blankDrops)
  {
    int colspan = 1;
    // mProject uses projectColSpan and mArea spans 3 with extendAreaField; every other field spans
    // 1.
    if (field.equals("mProject"))
      colspan = projectColSpan;
    Properties prop1 = ContextManager.getGlobalProperties(0);
    if (field.equals("mArea") &&
        prop1.get("extendAreaField") != null)
    {
      colspan = 3;
    }

    String dd = "<td valign=top class=input colspan=" + colspan + ">"
        + "<select class=formInput name=\"" + field + "\" onChange=\"javascript:changeField(this);\">";
    if(mand)
    {
      dd += "<option value=\"\"><SUB sSelectMandatory>";
    }
    if(blankDrops)
    {
        dd += "<option value=\"\"> ";
    }

    dd += "<SUB " + dropName + ">"
        + "</select></td>";

    return dd;
  }

  /**
   * The value is inserted as given; callers escape it first when needed.
   */
  public static String getTextFieldReadOnly(String value, int colspan)
  {
    return "<td class=remainder colspan=" + colspan + " align=center><DIV class=in>&nbsp;" + value + "</DIV></td>";
  }

  public static String getTextField(String field, int colspan, int size, boolean isDate)
  {
    // Uses the formInput class and no value.
    return getTextField(field, colspan, size, "formInput", isDate, null);
  }

  /**
   * Builds an input cell; colspan 3 selects the "remainder" cell class. isDate adds the checkDate
   * blur handler. A value starting "bs." becomes a <SUB value> placeholder; any other value is
   * HTML-escaped.
   */
  public static String getTextField(String field,
                                    int colspan,
                                    int size,
                                    String clazz,
                                    boolean isDate,
                                    String value)
  {
    StringBuffer szTable = new StringBuffer("");
    String cssClass = getFieldCSSClass(colspan, "input");
    szTable.append("<td class=" + cssClass + " style=\"padding-right: 6px;\" colspan=" + colspan + ">");
    szTable.append("<input name=\"" + field + "\" size=" + size + " ");
    if (isDate)
    {
      szTable.append(" onblur=\"javascript:checkDate(event,this);\"");
    }

    // The CSS class is applied when there is no value, or when the value
    // is shorter than 40 characters and a class is given.

    if (value == null ||
        value.length() < 40 && clazz != null && clazz.length() > 0)
    {
      szTable.append("class=" + clazz);
    }

    if (value != null) {

    if(value.startsWith("bs.")) {
    szTable.append(" value=\"<SUB " + value + ">\" ");
    } else {
    szTable.append(" value=\"" + escapeHtml(value) + "\" ");
    }
    }

    szTable.append(">");

    szTable.append("</td>");

    return szTable.toString();
  }

  /**
   * Fixed three-column cell; the value is inserted as given.
   */
  public static String getTextAreaReadOnly(String value)
  {
    return "<td class=remainder colspan=3 align=center><DIV class=in>&nbsp;" + value + "</DIV></td>";
  }

  public static String getTextAreaReadOnly(String value, String style)
  {
    // A blank or null style falls back to the unstyled form.
    if (style != null && style.length() > 0)
    {
      return "<td class=remainder colspan=3 align=center><DIV class=in style=\""
          + style
          + "\">"
          + value
          + "</DIV></td>";

    }
    return getTextAreaReadOnly(value);
  }


  /* While a notification is being populated, breaks lines longer than
     MAX_LINE_LENGTH, preferably after the last space within the limit.
  */
  public static String separateTextForNotifications(Request request,
                                                    String szTxt)
  {
    // Runs only while a notification is being populated and the whole text is at least 970
    // characters; otherwise the text is returned unchanged.
    if (request.mCurrent.get("populatingNotification") != null &&
        szTxt.length() >= MAX_LINE_LENGTH)
    {
      //prints word by word
      StringBuffer sb = new StringBuffer();
      // Tokenizing on CR and LF returns the line breaks as tokens, so they are kept in the output.
      StringTokenizer st = new StringTokenizer(szTxt, "\r\n", true);
      // Each line and each CR or LF separator is a token, so only the lines themselves are split.
      while (st.hasMoreTokens())
      {
        String szLine = st.nextToken();
        while (szLine.length() > MAX_LINE_LENGTH)
        {
          String szTmp = szLine.substring(0, MAX_LINE_LENGTH);
          // Breaks after the last space within the limit; the space stays at the end of the first
          // part.
          int pos = szTmp.lastIndexOf(' ');
          if (pos != -1)
          {
            sb.append(szTmp.substring(0, pos + 1));
            sb.append('\n');
            szLine = szLine.substring(pos + 1);
          }
          else
          {
            //case where only characters exist
            sb.append(szTmp);
            sb.append('\n');
            szLine = szLine.substring(MAX_LINE_LENGTH);
          }
        }
        sb.append(szLine);
      }
      szTxt = sb.toString();
    }
    return szTxt;
  }

  public static String getTextArea(Request request, String field,
                                   String message)
  {
    // Splitting happens before escaping, so the 970 limit counts unescaped characters.
    message = separateTextForNotifications(request, message);
    return "<td class=remainder style=\"padding-right: 6px;\" colspan=3 align=center><textarea class=fullLine id=\""
        + field
        + "\" name=\""
        + field
        + "\" rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" wrap=\"soft\">"
        + escapeHtml(message) + "</textarea></td>";
  }

  /**
   * Null is returned as null; &, <, >, double quote and single quote become entities, e.g. a<b
   * becomes a&lt;b.
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
      return s;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Builds option markup for the user-tag table, limited to filter when it is non-null. Entries
   * whose value differs from the key are rendered from the value, and that value is appended to
   * filter, so the caller's vector grows.
   */
  public static String getInvertedTagDropdown(Vector filter, int contextId)
  {
    StringBuffer sb = new StringBuffer("");
    ConfigInfo c = ContextManager.getConfigInfo(contextId);
    DropdownHashtable h = (DropdownHashtable) c.mUserTagsDropdownHashtable;
    // LOAD order follows the table's load order; any other order sorts the values and finds each
    // value's first matching key.
    if (h.getSortOrder() == DropdownHashtable.LOAD)
    {
      Vector loadOrder = h.getLoadOrder();
      Enumeration e = loadOrder.elements();
      while (e.hasMoreElements())
      {
        Object key = e.nextElement();
        Object val = h.get(key);
        if (val.equals(key))
        {
          if (filter == null || filter.contains(key))
            sb.append(h.getString(key, key, "", null, filter));
        }
        else
        {
          if (filter == null || filter.contains(key))
          {
            if (filter != null)
              filter.addElement(val);
            sb.append(h.getString(val, val, "", null, filter));
          }
        }
      }
    }
    else
    {
      Enumeration enumeration = h.elements();
      Enumeration elements = new SortedEnumeration(enumeration);
      while (elements.hasMoreElements())
      {
        Object val = elements.nextElement();
        Object key = null;
        Enumeration keys = h.keys();
        // Linear search for the key mapping to this value, so this path grows with the square of
        // the table size.
        while (keys.hasMoreElements())
        {
          Object keyObj = keys.nextElement();
          if (h.get(keyObj).equals(val))
          {
            key = keyObj;
            break;
          }
        }
        if (val.equals(key))
        {
          if (filter == null || filter.contains(key))
            sb.append(h.getString(key, key, "", null, filter));
        }
        else
        {
          if (filter == null || filter.contains(key))
          {
            if (filter != null)
              filter.addElement(val);
            sb.append(h.getString(val, val, "", null, filter));
          }
        }
      }
    }
    return sb.toString();
  }


}
