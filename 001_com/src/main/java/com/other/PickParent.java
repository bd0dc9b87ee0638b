/*
 * Answers an AJAX request for a parent picker: it builds the parent/child display HTML for the
 * chosen value and returns it as a JavaScript setParentDisplay call placed in request.mCurrent
 * under AJAXRESPONSE. When PASSIT is set, the context is not 29, and the field points at track 25
 * or 26, a hidden div with the selected record's current assignee is added.
 */
package com.other;

public class PickParent implements Action {

    public void process(Request request){
      String parentStr = request.getAttribute("selected");
      String temp =request.getAttribute("displayDiv");
      // Characters from index 13 onward are parsed as the field id, so a 15-character value ending
      // in "57" gives field 57.
      int fieldId = Integer.parseInt(temp.substring(13,temp.length()));
      BugManager mBugManager = ContextManager.getBugManager(request);
      int contextId =ContextManager.getContextId(request);
      UserField aField = mBugManager.getField(fieldId);
      String lovDisplayString = aField.getParentChildTrackTable(request,parentStr,false,contextId,false);

      if(ServerConstants.PASSIT && mBugManager.mContextId != 29) {
        if(aField.mOtherTrack==25 || aField.mOtherTrack==26) {
          try {
            // Any failure, such as a non-numeric selection or a missing record, is ignored, so the
            // picker still renders without the hidden div.
            long oTrackId=Long.parseLong(parentStr);
            BugStruct childStruct=ContextManager.getBugManager(aField.mOtherTrack).getBug(oTrackId);
            lovDisplayString += "<div id=\"pickerLoanOfficer"+aField.mId+"\" style=\"display:none;\">"+escapeHtml(String.valueOf(childStruct.mCurrentAssignedTo))+"</div>";
          } catch (Exception e) {
          }
        }
      }

      lovDisplayString += " <A onclick=\"pickParent('parentPicker" + aField.mId + "');\" id=\"parentPickerLink"+aField.mId+"\"><SUB sParentPickerLink></A></DIV>";
      // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
      // not doubled again. Line breaks are removed so the HTML fits in one single-quoted
      // JavaScript string.
      request.mCurrent.put("AJAXRESPONSE", "setParentDisplay(\'"+ aField.mId + "\',\'" + lovDisplayString.toString().replace("\\","\\\\").replace("'","\\'").replace("\n","").replace("\r","") + "\',true);");
     }

    /**
     * Replaces the five HTML-special characters with entities so the assignee text shows as plain
     * text inside the div.
     */
    private static String escapeHtml(String text) {
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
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
}
