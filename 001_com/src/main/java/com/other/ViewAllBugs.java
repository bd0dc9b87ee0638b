/*
 * Renders one page of the current bug set as a series of full bug views, plus an index that links
 * to the other pages. process takes the page offset from the request or the long-term session
 * store and clamps it to the list. It builds the index HTML into VAB_INDEX. It then runs the
 * ViewBug page chain once per bug on the page, fills the shared template, and joins the results
 * into BUGDETAILS, stopping with a reduce-grouping message if the text would pass two million
 * characters. For a Word export it finally wraps the raw output in a download response.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class ViewAllBugs implements Action {
 /**
    * Executes this Action
    */
  public void process(Request req) {
    SetDefinition currentSet = MainMenu.getSetDefinition(req);
    UserProfile userProfile = (UserProfile)req.mLongTerm.get("userProfile");
    BugManager bm = ContextManager.getBugManager(req);
    Vector bugList = bm.getBugList(currentSet, req);
    String template = getTemplate();
    StringBuffer vabdetails = new StringBuffer();
    String vabindex = "";
    int offset = 0;
    int pageTo;
    int groupSize = 100;
    int size = bugList.size();
    int BUGSLENGTH_WARNING = 2000000;
    Hashtable globalProperties = ContextManager.getGlobalProperties(req);
    // A configured viewAllGroupSize replaces the default of 100 only when it parses to a positive
    // integer; malformed or non-positive values are ignored.
    if (globalProperties.get("viewAllGroupSize") != null) {
      try {
        int tmpGroupSize = Integer.parseInt((String)globalProperties.get("viewAllGroupSize"));
        if (tmpGroupSize>0) groupSize = tmpGroupSize;
      } catch (Exception e) {}
    }

    // param passed in the URL query string
    String vaboffset = (String)req.mCurrent.get("vaboffset");
    // A new offset from the query string is saved in the long-term store first, so later requests
    // without vaboffset reopen the same page; a missing or unparsable stored value falls back to
    // 0.
    if (vaboffset != null) {
      req.mLongTerm.put("VABOFFSET", vaboffset);
    }
    // param stored in the logged-in user context
    try {
      vaboffset = (String)req.mLongTerm.get("VABOFFSET");
      offset = Integer.parseInt(vaboffset);
    } catch (Exception e) {
      offset = 0;
    }
    // Clamping example: with 250 bugs, page size 100 and stored offset 300, offset becomes 150 and
    // the page shows 151-250; with 50 bugs it becomes -50, then 0.
    if (offset >= size) offset = size - groupSize;    
    if (offset < 0) offset = 0;
      pageTo = Math.min(offset + groupSize, size);
      req.mLongTerm.put("VABOFFSET", "" + offset);

      String result;
      result = vabindex;
      result += "<table cellspacing=0 cellpadding=0><tr><td>";
      String currentPageName = "ViewAllBugs";
    int i =0;
    // Index example: 450 bugs, page size 100 and offset 200 give links "1-" and "101-", the bold
    // text "201-300 of 450", then links "301-" and "401-".
    if (offset > 0) 
      for(i=0; i<offset; i+=groupSize)
        result += " <A HREF=\"<SUB URLADD>" + "&page=com.other." + currentPageName
                  + "&vaboffset=" + i + "\">" + (i+1) + "-</a>";
    result += " <b>" + (offset+1) + "-" + pageTo + " of " + bugList.size() + "</b> ";
    if (pageTo < size)
      for(i=offset+groupSize; i<size; i+=groupSize)
        result += " <A HREF=\"<SUB URLADD>" + "&page=com.other." + currentPageName
                  + "&vaboffset=" + i + "\">" + (i+1) + "-</a>";
    result += "</td></tr></table>\n";
    req.mCurrent.put("VAB_INDEX", result);
    
    if (req.mCurrent.get("exportAllDetailsToWord") != null)
      req.mCurrent.put("exportBugDetailsToWord", "1");
    for (i=offset; i<pageTo; i++) {
      BugStruct bug = (BugStruct)bugList.elementAt(i);
      req.mCurrent.put("bugId", "" + bug.mId);
      // put all non-override fields of current bug
      req.mCurrent.put("page", "com.other.ViewBug");
      // ViewBug is run for each bugId to fill the per-bug substitution variables, and page is set
      // back afterwards so the later steps see this page again.
      HttpHandler.getInstance().processChain(req);
      req.mCurrent.put("page", "com.other.ViewAllBugs");
      HttpHandler.getInstance().populateObject(req.mCurrent, "bs.", bug, userProfile);
      HttpHandler.getInstance().setBuiltInVariables(req);
      result = HttpHandler.getInstance().subst(template, req, ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS));
      // The check runs before appending, so the reply never holds the bug that would cross the
      // limit; the index is cleared and only the message is shown.
      if (result.length() + vabdetails.length() > BUGSLENGTH_WARNING) {
        // could exceed maximum RAM used by FastBugTRack
        req.mCurrent.put("VAB_INDEX", "");
        req.mCurrent.put("BUGDETAILS", "<SUB sViewAllBugsReduceGrouping>");
        return;
      }
      vabdetails.append(result);
    }
    req.mCurrent.put("BUGDETAILS", vabdetails);
    // The style sheet is substituted and put before the existing RAW output, which is then
    // replaced by a complete HTTP response that downloads as ViewAll.doc.
    if (req.mCurrent.get("exportBugDetailsToWord") != null) {
      String css = Report.loadCssStyle(req, (String)globalProperties.get("styleName"));
      css = HttpHandler.subst(css, req, ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS));
      StringBuffer html = new StringBuffer(css);
      html.append((String)req.mCurrent.get("RAW"));
      String str = HttpHandler.HTTP_OK
        + "Content-Type: application/msword\r\n"
        + "Content-Disposition: attachment; filename=ViewAll.doc\r\n"
        + "Content-Length: " + html.length() + "\r\n"
        + "\r\n"
        + html.toString();
      req.mCurrent.put("RAW", str.toString());
    }
  } // end of process() method

  public static String getTemplate() {
    String template =
      "<html>" +
      "<head>" +
      "  <STYLE>" +
      "    <SUB cssContents>" +
      "  </STYLE>" +
      "</head>" +
      "<body>" +
      "  <p>  <SUB viewString> <SUB editString> " +
      "  <p><center>" +
           "<SUB FIELDORDER>" +
           "<SUB bugHistory>" +
           "<P><SUB viewString> <SUB editString>" + // duplicate buttons at bottom
      "</center>" +
      "</body>" +
      "</html>";
    return template;
  } // end of getTemplate() routine

} // end of ViewAllBugs class
