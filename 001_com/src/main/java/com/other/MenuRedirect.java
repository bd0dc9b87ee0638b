/*
 * Routes a main-menu form submission to a target page by testing request fields in a fixed order:
 * view-bug select, dashboard select, bug id, quick search string, filter set, context switch,
 * main-menu select, custom field search, and finally a plain main-menu fallback. The first branch
 * that matches wins. A branch writes a page class name into mCurrent under "page" and passes the
 * same request back to HttpHandler.processChain, so any value the branch put into mCurrent
 * beforehand is there for the target page to read. Where a bug list must be shown under a
 * temporary filter, the filter is swapped into the session's SetDefinition, the chain runs, and
 * the previous filter is put back.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MenuRedirect implements Action {

  /**
   * Values of mainMenuFunctionSelect that pick a target page in the main-menu branch of process.
   */
  public static final String editProfileOption      = "1";
  public static final String exportProjectOption    = "2";
  public static final String viewAllBugsOption      = "3";
  public static final String SHOW_SUMMARY           = "showSummary";
  public static final String DASHBOARD              = "dashboard";

  /**
   * Compared with viewBugFunctionSelect, not mainMenuFunctionSelect, even though it holds the same
   * value as viewAllBugsOption.
   */
  public static final String viewAllBugsAlias       = "3";

  public void process(Request pRequest) {
    MainMenu.setCurrentTab(pRequest, "CURRENT_MAINMENU");
    int context = ContextManager.getContextId(pRequest);
    // The bug-id branch runs only when a bugId is already present in mCurrent.
    String option = null, _id = (String) pRequest.mCurrent.get("bugId");

    if (pRequest.getAttribute("viewBugFunctionSelect").length() > 0 &&
        !pRequest.getAttribute("viewBugFunctionSelect").equals("nothing")) {

      //Redirect to corresponding options
      if (pRequest.getAttribute("viewBugFunctionSelect").equals(this.viewAllBugsAlias)) {
        //All options for this page will submit only to ViewBug.
        //use a flag to expand menu option from 'viewBugFunctionSelect'
        pRequest.mCurrent.put("page", "com.other.ViewBug");
        // Only the value "3" is dispatched here; any other non-"nothing" viewBugFunctionSelect
        // value reaches no processChain call in this method.
        pRequest.mCurrent.put("exportBugDetailsToWord", "1");
        HttpHandler.getInstance().processChain(pRequest);
      }

    } else if (pRequest.getAttribute("dashboardFunctionSelect").length() > 0 &&
      !pRequest.getAttribute("dashboardFunctionSelect").equals("nothing")) {
      //Display dashboard
      Dashboard.doMenuSelection(pRequest, pRequest.getAttribute("dashboardFunctionSelect"));
      pRequest.mCurrent.put("page", "com.other.Dashboard");
      HttpHandler.getInstance().processChain(pRequest);

    } else if (_id != null && _id.length() > 0) {

      if (_id != null)
        _id = _id.trim();

      // Maps the id the user typed to the id that the bug filter below matches on.
      String id = ModifyBug.getIdByUniqueId(_id, context);

      SetDefinition sd = MainMenu.getSetDefinition(pRequest);

      SetDefinition osd = null;

      try {
        // The lookup filter is set on this copy, so the session's own SetDefinition is unchanged
        // when one match or none is found.
        osd = (SetDefinition) sd.clone();
      } catch (Exception ee) {
        ExceptionHandler.handleException(ee);
      }

      // A fresh Request carrying only CONTEXT and mBugId, so populateFilterStruct builds a filter
      // from the id alone and not from the other fields of the user's request.
      Request rf = new Request();
      rf.mLongTerm.put("CONTEXT", new Integer(context));
      rf.mCurrent.put("mBugId", id);
      FilterStruct pre = FilterStruct.populateFilterStruct(rf);
      // Closed bugs must still match a direct id lookup.
      pre.mHideClosed = false;

      osd.mFilterStruct = pre;

      java.util.Vector lRes =
        ContextManager.getBugManager(pRequest).
        getBugList(osd, pRequest);

      // With several matches the list is shown: the id filter stays in the session definition only
      // while processChain runs, and then the user's filter is restored.
      if (lRes.size() > 1) {
        FilterStruct fs = sd.mFilterStruct;
        sd.mFilterStruct = pre;

        pRequest.mCurrent.put("page", "com.other.MainMenu");
        HttpHandler.getInstance().processChain(pRequest);

        sd.mFilterStruct = fs;
      } else {
        if (lRes.size() > 0) {
          BugStruct bugStruct = (BugStruct)lRes.elementAt(0);
          // With one match, bugId is rewritten to the matched bug's internal mId, so ViewBug opens
          // that bug.
          pRequest.mCurrent.put("bugId", "" + bugStruct.mId);
        }
        // no match: search by the id instead
        else if (ContextManager.getGlobalProperties(0).get(
          "addChildToIdPrefix") != null) {
          // With no match and addChildToIdPrefix set, the id becomes a FilterBugs search on field
          // "1" and the method returns; without that property it falls through to ViewBug with the
          // bugId as it was.
          pRequest.mCurrent.put("mSearchString", id);
          pRequest.mCurrent.put("mSearchField",  "1");
          pRequest.mCurrent.put("page", "com.other.FilterBugs");
          HttpHandler.getInstance().processChain(pRequest);
          return;
        }

        pRequest.mCurrent.put("page", "com.other.ViewBug");
        HttpHandler.getInstance().processChain(pRequest);
      }
    } else if (pRequest.mCurrent.get("searchString") != null) {
      // The named hookup is called with the request before the QuickSearch page is set and
      // processed.
      HookupManager.getInstance().callHookup("com.other.MenuRedirect.searchString", pRequest, null);

      pRequest.mCurrent.put("page", "com.other.QuickSearch");
      pRequest.mCurrent.put("CACHE", "1");
      HttpHandler.getInstance().processChain(pRequest);

    } else if (pRequest.mCurrent.get("fs") != null && pRequest.mCurrent.get("fs").toString().length() > 0) {
      String page = null;

      // FilterBugs runs first on the submitted filter set. If the user's previous request recorded
      // a fromPage, that page is then processed again, with the M_ keys that FilterBugs may have
      // stored removed first. Without a fromPage, page is set to MainMenu but no processChain call
      // follows in this method.
      pRequest.mCurrent.put("page", "com.other.FilterBugs");      //Process /FilterBugs first
      HttpHandler.getInstance().processChain(pRequest);

      UserProfile up = (UserProfile) pRequest.mLongTerm.get("userProfile");
      if (up != null && up.mLastRequest != null) {
        page = (String) up.mLastRequest.mCurrent.get("fromPage");
      }

      if (page != null) {
        pRequest.mCurrent.put("page", page);      //Process last page used before /MenuRedirect
        pRequest.mCurrent.remove("M_ALLBUGS");
        pRequest.mCurrent.remove("M_CUST");
        pRequest.mLongTerm.remove("M_FILTERDEF");

        pRequest.mCurrent.remove("M_INDEX");      //clear what may have been stored by FilterBugs

        HttpHandler.getInstance().processChain(pRequest);
      } else {
        pRequest.mCurrent.put("page", "com.other.MainMenu");
      }
    } else if (pRequest.getAttribute("contextSelect").length() > 0) {
      // The selected context is copied into mCurrent because SwitchContext.switchContext reads it from there.
      pRequest.mCurrent.put("CONTEXT", pRequest.getAttribute("contextSelect"));
      SwitchContext.switchContext(pRequest);
      pRequest.mCurrent.put("page", "com.other.MainMenu");
      HttpHandler.getInstance().processChain(pRequest);

    } else if (pRequest.getAttribute("mainMenuFunctionSelect").length() > 0 &&
               !pRequest.getAttribute("mainMenuFunctionSelect").equals("nothing")) {
      option = pRequest.getAttribute("mainMenuFunctionSelect");

      //Redirect to corresponding options
      if (option.equals(this.SHOW_SUMMARY)) {
        pRequest.mCurrent.put("page", "com.other.MainMenuSummary");
        HttpHandler.getInstance().processChain(pRequest);
      } else if (option.equals(this.editProfileOption)) {
        // The profile to edit is keyed by the login attribute, and loadColumnOrder asks
        // EditProfile to load the column order.
        pRequest.mCurrent.put("key", pRequest.getAttribute("login"));
        pRequest.mCurrent.put("loadColumnOrder", "1");
        pRequest.mCurrent.put("page", "com.other.EditProfile");
        HttpHandler.getInstance().processChain(pRequest);
      } else if (option.equals(this.exportProjectOption)) {
        pRequest.mCurrent.put("export", pRequest.getAttribute("1"));
        pRequest.mCurrent.put("page", "com.other.AdminMSProject");
        HttpHandler.getInstance().processChain(pRequest);
      } else if (option.equals(this.viewAllBugsOption)) {
        pRequest.mCurrent.put("page", "com.other.ViewAllBugs");
        HttpHandler.getInstance().processChain(pRequest);
      } else if (option.equals("editSystemDash")) {  //the admin's option of the main list (Login)
        Dashboard.doMenuSelection(pRequest, option);
        pRequest.mCurrent.put("page", "com.other.Dashboard");
        pRequest.mCurrent.remove("mainMenuFunctionSelect");
        HttpHandler.getInstance().processChain(pRequest);
      } else if (option.indexOf(DASHBOARD) == 0) {  //Starts with "dashboard"
        pRequest.mCurrent.put("page", "com.other.Dashboard");
        HttpHandler.getInstance().processChain(pRequest);
      } else {
        //Main menu options not specified correctly. Show Error.
        pRequest.mCurrent.put("page", "com.other.error");
        pRequest.mCurrent.put("errorMessage",
                              "<SUB sMainMenuOptionsError>");
        HttpHandler.getInstance().processChain(pRequest);
      }
    } else if (pRequest.mCurrent.get("cfSearchField") != null) {
      //search field/value pair and possibly create new bug
      int searchField = -1;
      // Set before the try block, so if parsing or lookup throws, the shared processChain call at
      // the end still renders MainMenu.
      pRequest.mCurrent.put("page", "com.other.MainMenu");
      try {
        searchField = Integer.parseInt((String) pRequest.mCurrent.get("cfSearchField"));
        String searchValue = (String) pRequest.mCurrent.get("cfSearchValue");
        Vector v = new Vector();
        FilterStruct fs = new FilterStruct(context);
        fs.mHideClosed = false;
        UserField uf =
            ContextManager.getBugManager(context).getField(searchField);
        v.addElement(searchValue);
        // A filter on this one field with the single searched value.
        fs.setUserField(uf, (Vector)v.clone());
        //Use the FilterStruct.filterBugs method to return the matching bugs
        Hashtable htExistingBugs =
            fs.filterBugs(ContextManager.getBugManager(context).getBugList().
                          elements(), null, null);
        //fs.filterBugs() method returns a list of bugs having at least one of the field values that was searched for
        // we must remove bugs where field does not match value exactly
        Enumeration eExistingBugs = ( (Hashtable)htExistingBugs.clone()).
            elements();
        // Iterates over a clone of the table so entries can be removed from htExistingBugs during
        // the loop; keys are the bug id as a string.
        while (eExistingBugs.hasMoreElements()) {
          BugStruct bs = (BugStruct)eExistingBugs.nextElement();
          if (!searchValue.equals(bs.getUserField(searchField)))
            htExistingBugs.remove("" + bs.mId);
        }

        if (htExistingBugs.size() == 1) {
          //go directly to bug
          BugStruct bs = (BugStruct)htExistingBugs.elements().nextElement();
          pRequest.mCurrent.put("page", "com.other.ModifyBug");
          pRequest.mCurrent.put("bugId", "" + bs.mId);

        } else if (htExistingBugs.size() == 0) {
          //create new bug
          pRequest.mCurrent.put("page", "com.other.NewBug");
          // Prefills the searched value on the new bug form under "field" plus the field id, for
          // example "field12".
          pRequest.mCurrent.put("field" + uf.mId, searchValue);
        } else {
          //show possible matches
          //temporarily set setDefinition.mFilterStruct
          SetDefinition sd = MainMenu.getSetDefinition(pRequest);
          FilterStruct fs1 = sd.mFilterStruct;
          sd.mFilterStruct = fs;
          pRequest.mCurrent.put("page", "com.other.MainMenu");
          HttpHandler.getInstance().processChain(pRequest);
          //restore filterstruct
          sd.mFilterStruct = fs1;
          return;
        }
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
      // Shared dispatch for the single-match, no-match and exception cases.
      HttpHandler.getInstance().processChain(pRequest);
    } else {
      pRequest.mCurrent.put("page", "com.other.MainMenu");
      HttpHandler.getInstance().processChain(pRequest);
    }
  }
}
