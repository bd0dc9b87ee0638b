/*
 * Renders the bulk-update page for issues. process turns away users who are neither admins nor in
 * a group allowed to bulk update by choosing the error page. Otherwise it marks the current tab
 * and fetches the issue list for the current set definition. It then puts the issue table, the
 * archive button, the field form and, when allowed, the clone options into request.mCurrent under
 * the names the page markup refers to. buildBulkFormFields seeds a blank BugStruct with default
 * priority and status, fills the dropdown placeholders through ModifyBug.populateDropdowns, then
 * emits rows only for fields the user's groups may edit.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class BulkModifyBug
  implements Action
{
  public void process(Request request)
  {
    Vector groups = (Vector)request.mLongTerm.get("group");
    // Any non-null ADMIN entry skips the group check. Everyone else needs a group that allows
    // normal bulk updates; otherwise the error page is chosen and nothing below runs.
    if ((request.mLongTerm.get("ADMIN") == null) && (!Group.groupsNormalBulkUpdate(request, groups)))
    {
      request
        .mCurrent.put("page", 
        "com.other.error");
      request.mCurrent.put("errorMessage", 
        "<SUB sErrorNoPermission>");
      return;
    }
    MainMenu.setCurrentTab(request, "CURRENT_BULKUPDATE");
    // Stored before the set definition and issue list are fetched, so it is already in the request
    // those calls receive.
    request.mCurrent.put("BULK", "BULK");
    SetDefinition s = MainMenu.getSetDefinition(request);
    Vector bugs = ContextManager.getBugManager(request).getBugList(s, request);
    // An offset sent with this request is copied into long-term state so later requests reuse it;
    // without one, the previously stored OFFSET is left as it was.
    if (request.mCurrent.get("offset") != null)
      request.mLongTerm.put("OFFSET", request.mCurrent.get("offset"));
    request.mCurrent.put("BUGTABLE", 
      MainMenu.generateBugTable(0, bugs, 
      "com.other.BulkModifyBug", request));
    request.mCurrent.put("ARCHIVEBUTTON", 
      "<input type=\"submit\" name=\"ARCHIVE\" value=\"<SUB sArchive>\">");

    String checklist = buildBulkFormFields(request);
    request.mCurrent.put("CHECKLIST", checklist);
    // Clone options appear only when NO_CLONE is absent from the request and the groups, re-read
    // from long-term state here, may create new issues.
    if ((request.mCurrent.get(ConfigInfo.NO_CLONE) == null) && (Group.groupsCanCreateNewIssues(request, (Vector)request.mLongTerm.get("group"))))
    {
      request
        .mCurrent.put("cloneTable", 
        "\n<TD>\n<TABLE border=1 cellspacing=0 cellpadding=10 align=right>\n<TR>\n<TD>\n<!-- names are capital so that select All/None do not interfere --><input type=checkbox name=cloneBugFlag><SUB sCloneSelectedBugs><BR>- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=clearOriginalHistory CHECKED><SUB sClearOriginalHistory><BR>- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=recordCloningHistory><SUB sRecordCloningHistory></TD>");
    }
  }

  /**
   * Builds the table rows of the bulk form as HTML. A field gets a row only when its field control
   * is null or equals AdminFieldControl.STATE_NONE_VALUE for the user's groups. Each row has a checkbox named
   * "check" plus the field constant, so only ticked fields are applied. Returns an empty string
   * when no field qualifies.
   */
  public static String buildBulkFormFields(Request request) {
    UserProfile profile = (UserProfile)request.mLongTerm.get("userProfile");

    Vector groups = (Vector)request.mLongTerm.get("group");
    // The raw session group vector is passed through getGroups, and the returned vector is the one
    // every controlVal and populateDropdowns call below uses.
    groups = ContextManager.getBugManager(request).getGroups(groups);
    ConfigInfo config = ContextManager.getConfigInfo(request);
    // A blank issue for the current context serves as a template, so populateDropdowns receives
    // the configured default priority and status rather than the struct's initial values.
    BugStruct b = new BugStruct(config.mContextId);
    Hashtable restrictions = config.getHashtable(ConfigInfo.FIELDCONTROL);
    Hashtable gProps = ContextManager.getGlobalProperties(request);

    request.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(profile).toPattern());

    String retVal = "";

    Hashtable strings = config.getHashtable(ConfigInfo.STRINGS);
    // The default priority is a localized string resolved through subst. A resolved "3" sets
    // mPriority to 3, while text that does not parse leaves the value the constructor gave it.
    String defaultPriority = HttpHandler.subst("<SUB sDefaultPriority>", request, strings);
    try {
      b.mPriority = Integer.parseInt(defaultPriority);
    }
    catch (Exception ignored)
    {
      // keep the struct's priority when the default is not a number
    }
    b.mCurrentStatus = HttpHandler.subst("<SUB sDefaultStatus>", request, strings);
    // Must follow the default assignments above, since it receives b; it uses the same groups and
    // restrictions as the per-field checks below.
    ModifyBug.populateDropdowns(request, groups, b, restrictions, null);

    // Bulk notification suppression starts ticked unless the global property
    // noBulkDefaultSuppression exists. The empty or CHECKED value is stored as suppressChecked,
    // which the suppression markup pulls in through its SUB tag.
    String suppressChecked = "";
    if (gProps.get("noBulkDefaultSuppression") == null) {
      suppressChecked = "CHECKED";
    }
    request.mCurrent.put("suppressChecked", suppressChecked);
    request.mCurrent.put("suppression", "<input id=\"suppress\" name=\"bulkSuppress\" type=\"checkbox\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");

    // Every field below uses the same test. controlVal gives the field's control state for these
    // groups, and any value other than null or STATE_NONE_VALUE leaves the row out.
    String statusControl = NewBug.controlVal(request, MainMenu.STATUS, groups, restrictions, null, false);
    if ((statusControl == null) || (statusControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "\n<tr>";

      retVal = retVal + "<td class=label><INPUT NAME=\"check" + MainMenu.STATUS + "\" type=checkbox>";

      retVal = retVal + "<SUB sColumnStatus>:</td>";

      retVal = retVal + "<td><select class=formInput name=\"mNewStatus\"><SUB statusDropdown></select></td>";
      retVal = retVal + "</tr>\n";
    }

    String assignedControl = NewBug.controlVal(request, MainMenu.ASSIGNEDTO, groups, restrictions, null, false);
    if ((assignedControl == null) || (assignedControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "<tr>";
      retVal = retVal + "<td class=label><INPUT NAME=\"check" + MainMenu.ASSIGNEDTO + "\" type=checkbox><SUB sColumnAssignedTo>:</td>";
      retVal = retVal + "<td><select class=formInput name=\"mAssignedTo\"><SUB userDropdown></select></td>";
      retVal = retVal + "</tr>";
    }

    // The description row gets an expand/collapse icon unless makeAccessible is set, and a
    // rich-text toggle unless disableAllRtf says so. These properties come from
    // getGlobalProperties(0), not from the request-based gProps, and both icons act on the
    // textarea with id mDescription.
    String descControl = NewBug.controlVal(request, MainMenu.DESCRIPTION, groups, restrictions, null, false);
    if ((descControl == null) || (descControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "<tr>\n";
      String editIcon = "";
      Properties props = ContextManager.getGlobalProperties(0);
      if (props.get("makeAccessible") == null)
        editIcon = editIcon + "<img id=taImg src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('mDescription');\" onclick=\"expColTA(event,'mDescription');\">";
      if (!BugTrack.disableAllRtf(props))
        editIcon = editIcon + "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0 onclick=\"toggleEditor('mDescription');\">";
      retVal = retVal + "<td class=label><table align=right cellpadding=0 cellspacing=0><tr><td>" + editIcon + "</td></tr></table><INPUT NAME=\"check" + MainMenu.DESCRIPTION + "\" type=checkbox><SUB sDescription>:</td>";
      retVal = retVal + "<td><textarea class=fullLine id=\"mDescription\" name=\"mDescription\" rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"60\" wrap=\"soft\"><SUB tr.mDescription></TEXTAREA></td>";
      retVal = retVal + "</tr><tr>\n";
    }

    String priControl = NewBug.controlVal(request, MainMenu.PRIORITY, groups, restrictions, null, false);
    if ((priControl == null) || (priControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "<tr>\n";
      retVal = retVal + "<td class=label><INPUT NAME=\"check" + MainMenu.PRIORITY + "\" type=checkbox><SUB sColumnPriority>:</td>";
      retVal = retVal + "<td><select class=formInput name=\"mPriority\"><SUB priDropdown></select></td>";
      retVal = retVal + "</tr>";
    }

    String prodControl = NewBug.controlVal(request, MainMenu.PROJECT, groups, restrictions, null, false);
    if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "<tr>\n";
      retVal = retVal + "<td class=label><INPUT NAME=\"check" + MainMenu.PROJECT + "\" type=checkbox><SUB sColumnProject>:</td>";
      retVal = retVal + "<td><select class=formInput name=\"mProject\"><SUB projectDropdown></select></td>";
      retVal = retVal + "</tr>\n";
    }

    // Environment and version rows are skipped entirely when disableVer exists, before their
    // controls are checked. From here on, prodControl and descControl are reused as scratch
    // holders for each field's control value.
    if (gProps.get("disableVer") == null) {
      prodControl = NewBug.controlVal(request, MainMenu.ENVIRONMENT, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.ENVIRONMENT + "\" type=checkbox><SUB sColumnEnvironment>:</td><td><select class=formInput name=\"mEnvironment\"><SUB envDropdown></select></td></tr>";
      }

      prodControl = NewBug.controlVal(request, MainMenu.VERSION, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.VERSION + "\" type=checkbox><SUB sColumnVersion>:</td><td><input class=formInput name=\"mVersion\" value=\"\" size=20></td></tr>";
      }

    }

    // The area row follows the same pattern, gated by the disableArea global property.
    if (gProps.get("disableArea") == null) {
      prodControl = NewBug.controlVal(request, MainMenu.AREA, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.AREA + "\" type=checkbox><SUB sColumnArea>:</td><td><select class=formInput name=\"mArea\"><SUB areaDropdown></select></td></tr>";
      }

    }

    // NewBug.getNotifyList builds this row, receiving the checkbox and label markup as its label
    // argument.
    String notifyControl = NewBug.controlVal(request, MainMenu.NOTIFYLIST, groups, restrictions, null, false);
    if ((notifyControl == null) || (notifyControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
      retVal = retVal + "\n" + 
        NewBug.getNotifyList(request, 
        "<SUB notifyUserList>", 
        "<INPUT NAME=\"check" + MainMenu.NOTIFYLIST + "\" type=checkbox><SUB sColumnNotifyList>:", "");
    }

    // Custom field rows are appended whatever the control results, with b and the profile passed
    // in, and always sit between the standard fields and the project-management fields.
    retVal = retVal + UserField.getCustomRows(false, request, b, false, false, true, false, profile, false, null);

    // Dates, percent complete, hours and parent all require disablepm to be unset. Each date row's
    // calendar icon calls cal_show on that field in the form named BulkForm, using the
    // calendarDateFormat pattern stored above, and its input runs checkDate on blur.
    if (gProps.get("disablepm") == null) {
      descControl = NewBug.controlVal(request, MainMenu.REQUESTEDDUEDATE, groups, restrictions, null, false);
      if ((descControl == null) || (descControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'" + 
          "BulkForm" + "." + "mRequestedDueDate" + "','<SUB calendarDateFormat>');" + "\"></td></tr></table><INPUT NAME=\"check" + MainMenu.REQUESTEDDUEDATE + "\" type=checkbox><SUB sColumnRequestedDueDate>:&nbsp;&nbsp;&nbsp;&nbsp;</td>";

        retVal = retVal + "<td><input class=formInput name=\"" + "mRequestedDueDate" + "\" size=20 " + " onblur=\"javascript:checkDate(event,this);\"></td></tr>";
      }

      descControl = NewBug.controlVal(request, MainMenu.ACTUALCOMPLETIONDATE, groups, restrictions, null, false);
      if ((descControl == null) || (descControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'" + 
          "BulkForm" + "." + "mActualCompletionDate" + "','<SUB calendarDateFormat>');" + "\"></td></tr></table><INPUT NAME=\"check" + MainMenu.ACTUALCOMPLETIONDATE + "\" type=checkbox><SUB sColumnActualCompletionDate>:&nbsp;&nbsp;&nbsp;&nbsp;</td>";

        retVal = retVal + "<td><input class=formInput name=\"" + "mActualCompletionDate" + "\" size=20 " + " onblur=\"javascript:checkDate(event,this);\"></td></tr>";
      }

      prodControl = NewBug.controlVal(request, MainMenu.PERCENTCOMPLETE, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.PERCENTCOMPLETE + "\" type=checkbox><SUB sColumnPercentComplete>:</td><td><input class=formInput name=\"mPercentComplete\" value=\"\" size=20></td></tr>";
      }

      prodControl = NewBug.controlVal(request, MainMenu.ESTIMATEDHOURS, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.ESTIMATEDHOURS + "\" type=checkbox><SUB sColumnEstimatedHours>:</td><td><input class=formInput name=\"mEstimatedHours\" value=\"\" size=20></td></tr>";
      }

      prodControl = NewBug.controlVal(request, MainMenu.ACTUALHOURS, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.ACTUALHOURS + "\" type=checkbox><SUB sColumnActualHours>:</td><td><input class=formInput name=\"mActualHours\" value=\"\" size=20></td></tr>";
      }

      prodControl = NewBug.controlVal(request, MainMenu.PARENT, groups, restrictions, null, false);
      if ((prodControl == null) || (prodControl.equals(AdminFieldControl.STATE_NONE_VALUE))) {
        retVal = retVal + "\n<tr><td class=label><INPUT NAME=\"check" + MainMenu.PARENT + "\" type=checkbox><SUB sColumnParent>:</td><td><input class=formInput name=\"mParent\" value=\"\" size=20></td></tr>";
      }

    }

    // Rows come out in a fixed order: status, assigned to, description, priority, project,
    // environment, version, area, notify list, custom fields, then the project-management fields.
    return retVal;
  }
}
