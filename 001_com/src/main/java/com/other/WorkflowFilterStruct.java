/*
 * Extends the base bug filter with two workflow conditions on the user viewing the bug: the login
 * must be one of a set of users, or a member of one of a set of groups. The static helpers build
 * such a filter from request criteria, merge two filters, and prepare the filter form and its
 * dropdowns. Around the base-class form code they briefly narrow the session's group list.
 * encodeFltInfo and toString emit the workflow fields first and then append the base-class output.
 * bugPass applies the workflow conditions before handing over to the base filter tests.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * struct which stores workflow filter attributes<br>
 * including basic filter attributes<br>
 * and workflow filter attributes
 *
 */
public class WorkflowFilterStruct extends FilterStruct {

  // workflow
  public Vector mWfLoggedIn = null;
  /**
   * Group names; the current user passes if listed as a member of any of these groups that exists.
   * A null or empty vector sets no group condition.
   */
  public Vector mWfLoggedInGroup = null;
  

   /**
    * Workflow handed to the request as WORKFLOW_RULE during bugPass when a custom class is set.
    */
   public WorkflowStruct mWf = null;

/**
 * constructor<br>
 * @param filterChecks   if <code>true</code>, problems with input dates or
 * user fields will throw an exception;  otherwise unverified input accepted
 */
 public WorkflowFilterStruct (int contextId, boolean filterChecks){
  super(contextId, filterChecks);
 }

 /**
  * make a copy of this filter
  */
  public java.lang.Object clone() throws CloneNotSupportedException {
   // The base clone copies field references; the two vectors are cloned here so changes to the
   // copy's lists do not touch this filter, though the elements stay shared.
   WorkflowFilterStruct newObj = (WorkflowFilterStruct) super.clone();
   if (mWfLoggedIn != null)
     newObj.mWfLoggedIn = (Vector) mWfLoggedIn.clone();
   if (mWfLoggedInGroup != null)
     newObj.mWfLoggedInGroup = (Vector) mWfLoggedInGroup.clone();
   return newObj;
  }

  /**
  * combine wf-specific filter fields from filList and filter into filList
  */
  public static WorkflowFilterStruct combineWfFields(WorkflowFilterStruct filList,
                                              WorkflowFilterStruct filter)
    throws Exception {
      // mWfLoggedIn and mWfLoggedInGroup are merged here, and filList is changed in place and returned.
      filList.mWfLoggedIn = WorkflowStruct.combineVectors(filList.mWfLoggedIn, filter.mWfLoggedIn);
      // filList is changed in place and also returned; the base-class merge runs after the
      // workflow vectors.
      filList.mWfLoggedInGroup = WorkflowStruct.combineVectors(filList.mWfLoggedInGroup, filter.mWfLoggedInGroup);
    FilterStruct.combineWfFields(filList, filter);
    return filList;
  } // end of combineWfFields() method

  /**
   * @return workflow-specifc filter struct
   */
  public static WorkflowFilterStruct populateWorkflowFilterStruct(Request request) {
    return populateWorkflowFilterStruct(request, false);
  }

  /**
   * populates vWfFilterStruct
   * @param filterChecks   if true, unverifiable date or user dropdowns<br>
   * will throw an exception;
   * if false, unverifiable date or user dropdowns are accepted<br>
   * @return workflow-specifc filter struct
   */
  public static WorkflowFilterStruct populateWorkflowFilterStruct(Request request, boolean filterChecks) {
    WorkflowFilterStruct vWfFilterStruct = new WorkflowFilterStruct(ContextManager.getContextId(request),
                                                       filterChecks);

    // Base fields are filled first; the workflow vectors come from request criteria named after
    // the fields.
    FilterStruct.populateFilterStruct(vWfFilterStruct, request);

    vWfFilterStruct.mWfLoggedIn = getCriteriaVector(request, "mWfLoggedIn");
    vWfFilterStruct.mWfLoggedInGroup = getCriteriaVector(request, "mWfLoggedInGroup");

     
    return vWfFilterStruct;
  }

/**
 * display filter info to a String
 */
  public String toString(UserProfile userProfile) {
    boolean hasOne = false;
    StringBuffer sb = new StringBuffer();
    Vector filterVector = null;
    if (mWfLoggedIn != null && mWfLoggedIn.size() > 0) {
      filterVector = getVectorCopy(mWfLoggedIn);
     // hasOne puts a comma before every entry but the first and is passed on to the base toString
     // along with the rest of the filter.
     if (hasOne) sb.append(", ");
     hasOne = true;
     sb.append("<SUB sWfLoggedIn> = " + filterVector);
    }
    if (mWfLoggedInGroup != null && mWfLoggedInGroup.size() > 0) {
      filterVector = getVectorCopy(mWfLoggedInGroup);
     if (hasOne) sb.append(", ");
     hasOne = true;
     sb.append("<SUB sWfLoggedIn> = " + filterVector);
    }
    sb.append(super.toString(userProfile, hasOne, false));
    return sb.toString();
  }


    public static void setupFilterValues(Request request,
                                  WorkflowFilterStruct filter,
                                  UserProfile userProfile) {
    Vector groupVector = new Vector();
    // Long-term "group" is replaced by a list holding only Group.NOGROUP while the base form code
    // runs, then restored; exceptions are printed and swallowed so the restore always happens.
    groupVector.addElement(Group.NOGROUP);
    Vector savedGroup = (Vector) request.mLongTerm.get("group");
    request.mLongTerm.put("group", groupVector);
    try {
      Filter.populateFilterForm(request, filter, userProfile);
    } catch (Exception e) {
      e.printStackTrace();
    }
    request.mLongTerm.put("group", savedGroup);

    // spNull, spNotNull
    if (filter != null && filter.mSpNull != null && filter.mSpNull.contains("LoggedIn"))
          request.mCurrent.put("spNull-LoggedInSelected", "selected");
    if (filter != null && filter.mSpNotNull != null && filter.mSpNotNull.contains("LoggedIn"))
          request.mCurrent.put("spNotNull-LoggedInSelected", "selected");
} // end of setupFilterValues() method

   public static void getDualDropdown(Request req,
                             String label,
                             String suffix,
                             String userFieldName,
                             String groupFieldName,
                             String sUserField,
                             String sGroupField,
                             String sFormInput,
                             String disabled,
                             String disabledSpecial,
                             String toolTip) {
      // Builds one table row: the LoggedIn special-value select, a label cell with an optional
      // info icon, and two selects whose options come from the sUserField and sGroupField
      // substitutions. For example, suffix WfLoggedIn stores the row under builtinWfLoggedIn.
      // toolTip must not be null.
      String html = "<tr>" +
        Filter.getSpecialValueSelect("LoggedIn") +
        "<td class=label>";
        if (toolTip.length() > 0) {
          html += "<table align=right cellpadding=0 cellspacing=0><tr><td><img " +
          "src=\"<SUB REVISIONPREFIX>com/other/info.gif\" " +
          "title=\"" + toolTip + "\" alt=\"" + toolTip + "\" border=0></td></tr></table>";
        }
        html += label + ": </td>" +
        "<td class=input>" +
        "<select name=\"" + userFieldName + "\" " +
        sFormInput +
        "><SUB " + sUserField + ">" +
        disabled +
        "</select></td>" +
        "<td class=input>" +
        "<select name=\"" + groupFieldName + "\" " +
        sFormInput +
        "><SUB " + sGroupField + ">" +
        disabledSpecial +
        "</select></td>" +
        "</tr>";
      req.mCurrent.put("builtin" + suffix, html);
    } // end of getDualDropdown() method
    
   public static void setupFilterDropdowns(Request req, WorkflowFilterStruct filter,
                                    UserProfile userProfile, boolean getShallowOnly) {
    ConfigInfo config = ContextManager.getConfigInfo(req);
    // The dropdowns preselect the filter's current users and groups; without a filter nothing is
    // preselected.
    if (filter != null) {
      req.mCurrent.put("userDropdownLoggedIn", config.getDropdown(req, "users", "",
                      filter.mWfLoggedIn, null, true));
      req.mCurrent.put("groupDropdownLoggedIn", config.getDropdown(req, "group", "gdhOverride",
                      filter.mWfLoggedInGroup, null, true));
    } else {
      req.mCurrent.put("userDropdownLoggedIn", config.getDropdown(req, "users", "",   
                      null, null, true));
      req.mCurrent.put("groupDropdownLoggedIn", config.getDropdown(req, "group", "gdhOverride",
                      null, null, true));
    }
    getDualDropdown(req, "<SUB sWfLoggedIn>", "WfLoggedIn", "mWfLoggedIn", "mWfLoggedInGroup",
                                             "userDropdownLoggedIn", "groupDropdownLoggedIn",
                                             "MULTIPLE SIZE=4 class=formInput", "", "",
                                             "<SUB sMultipleSelectNotes>");

    // The same group swap as in setupFilterValues is made around the base dropdown setup.
    Vector groupVector = new Vector();
    groupVector.addElement(Group.NOGROUP);
    
    Vector savedGroup = (Vector) req.mLongTerm.get("group");
    req.mLongTerm.put("group", groupVector);
    try {
      Filter.setFilterDropdowns(req, filter, userProfile, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    req.mLongTerm.put("group", savedGroup);

  } // end of setupFilterDropdowns() method

  /**
   * encodes filter info to string
   */
  public String encodeFltInfo() {
    StringBuffer sb = new StringBuffer();
    // Each value gets its own line: users ann and bob give "WfLoggedIn:ann" and "WfLoggedIn:bob",
    // each ended by CR LF, before the base-class encoding.
    if (mWfLoggedIn != null)
      for (int i = 0; i < mWfLoggedIn.size(); i++)
        sb.append("WfLoggedIn:" + mWfLoggedIn.elementAt(i) + "\r\n");
    if (mWfLoggedInGroup != null)
      for (int i = 0; i < mWfLoggedInGroup.size(); i++)
        sb.append("WfLoggedInGroup:" + mWfLoggedInGroup.elementAt(i) + "\r\n");
    sb.append(super.encodeFltInfo());
    return sb.toString();
  }

    /// tells if a given BugStruct passes the filters in this FilterStruct
  public boolean bugPass(BugStruct bug, Request req) {
    // Both workflow conditions must hold when set: the current login must be in the user list and
    // must belong to at least one listed group. Groups that cannot be found are skipped.
    if (mWfLoggedIn != null && mWfLoggedIn.size() > 0) {
      String loggedInUser = (String) req.getAttribute("login");
      if (!mWfLoggedIn.contains(loggedInUser)) return false;
    }
    if (mWfLoggedInGroup != null && mWfLoggedInGroup.size() > 0) {
      boolean loggedInGroupFound = false;
      String loggedInUser = (String) req.getAttribute("login");
      BugManager bm = ContextManager.getBugManager(req);
      for (int i = 0; i < mWfLoggedInGroup.size(); i++) {
        Group group = bm.getGroup((String)mWfLoggedInGroup.elementAt(i));
        if (group != null) {
          Vector members = group.getUsers();
          for (int j = 0; j < members.size(); j++) {
            if (members.elementAt(j).equals(loggedInUser)) {
              loggedInGroupFound = true;
              break;
            }
          }
        }
        // Stops scanning groups once a membership is found.
        if (loggedInGroupFound) break;
      }
      if (!loggedInGroupFound) return false;
    }
    SimpleDateFormat userDateFormat = ModifyBug.getDateFormatInput(null);
    // Search fields are prepared and the search words upper-cased on the request before the base
    // filter tests run with the input date format.
    if (mCustomClass != null) req.mCurrent.put("WORKFLOW_RULE", mWf);
    QuickSearch.prepareSearchFields(req, mSearchField, null, mContextId, this);
    super.upperCaseSearchWords(req);
    return super.bugPass(bug, req, userDateFormat);
  }

} // end of WorkflowFilterStruct class
