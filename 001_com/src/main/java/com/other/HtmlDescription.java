/*
 * Turns one text field of a bug, or of one or all of its history entries, into HTML and puts the
 * result in the request under descriptionText. process loads the bug through the request's
 * BugManager, picks the field by the dFieldId number and runs each chosen text through
 * formatDescription, which either escapes plain text or keeps its original markup. When dBugEntry
 * is -1, every history entry is joined under a bold separator carrying the view links from
 * buildViewLinks. The entries appear in history order, or reversed when the reverse value is set.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

public class HtmlDescription implements Action {


  public static String fitTinyMarker = "<!-- FIT_TINY -->";


  /**
   * Returns an empty string when dBugId is empty. Otherwise it links back to this page in HTML and
   * plain modes, and adds a diff link to DetailedEntryInfo only when all entries (dBugEntry -1)
   * are shown.
   */
  public static String buildViewLinks (Request inRequest) {
    String returnLinks = "";
    if (inRequest.getAttribute("dBugId").length()>0) {
      String lURLAdd = "<SUB URLADD>" + "&page=com.other.HtmlDescription"
        + "&dBugId=" + inRequest.getAttribute("dBugId")
        + "&dBugEntry="+ inRequest.getAttribute("dBugEntry")
        + "&dFieldId=" + inRequest.getAttribute("dFieldId");
      returnLinks = "&nbsp;&nbsp;" + "<a href=\""+lURLAdd+"&dHTML=true\">"
        + "[" + "<SUB sViewHTML>" + "]" + "</a>"
        + "&nbsp;&nbsp;" + "<a href=\""+lURLAdd+"\">" 
        + "[" + "<SUB sViewPlain>" + "]" + "</a>";
      if ("-1".equals(inRequest.getAttribute("dBugEntry"))) {
        returnLinks += "&nbsp;&nbsp;"
          + "<a href=\""+ Util.replaceString(lURLAdd,"HtmlDescription","DetailedEntryInfo") 
          + "&diff=true\">"
          + "[" + "<SUB sViewDiff>" + "]" + "</a>";
      }
    }
    return returnLinks;
  }

  
  public static String wrapBold (String inString) {
    return "<span style='font-weight: bold'>"+inString+"</span>";
  }


  /**
   * Plain text that contains the marker has the marker removed, is escaped and skips
   * fixDescription, so its original layout is kept. Other plain text is escaped and then fixed.
   * HTML input is never escaped but is always fixed.
   */
  public static String formatDescription (Request inRequest, String desc, boolean isHTML) {
    boolean originalFormat = false;
    if (!isHTML) {
      if (desc.indexOf(fitTinyMarker) >= 0) {
        originalFormat = true;
        desc = Util.replaceString (desc, fitTinyMarker,"");
      }
      desc = ModifyBug.escapeHTML(desc,inRequest,true);
    }
    if (!originalFormat) {
      desc = ModifyBug.fixDescription (desc);
    }
    return desc;
  }


  public void process (Request inRequest) {
    long bugId = Long.parseLong (inRequest.getAttribute("dBugId"));
    String bugEntryId = inRequest.getAttribute("dBugEntry");
    String fieldId = inRequest.getAttribute("dFieldId");
    BugManager lBugManager = ContextManager.getBugManager (inRequest);
    boolean isHTML = ( inRequest.getAttribute("dHTML") == null || !inRequest.getAttribute("dHTML").equals("true") ) ? false : true; 
    boolean isLargeEntry = (inRequest.getAttribute("showLargeEntry") == null || !inRequest.getAttribute("showLargeEntry").equals("true")) ? false : true;; 
    String descriptionField = null;
    
    StringBuffer fullReverseText = new StringBuffer ();
    
    try {
      if (isLargeEntry == true) {
        // The flag is cleared around the getBug call only when showLargeEntry is true, and it is
        // set back to true right after.
        BugFileHelper.initialized = false;
      }
      BugStruct bug = lBugManager.getBug(bugId);
      BugFileHelper.initialized = true;
      
      if (bugEntryId != null && bugEntryId.length() > 0) {
    
        // obtain associated bugEntry
        long desiredEntry = Long.parseLong (bugEntryId);
       
        int entryCount = 0;
        Enumeration en;
        SimpleDateFormat df = ModifyBug.getShortDateTimeFormat((UserProfile)inRequest.mLongTerm.get("userProfile"));
  
        en = bug.mBugHistory.elements();
        while (en.hasMoreElements()) {
          BugEntry nBugEntry = (BugEntry) en.nextElement();
          // An entry matches when dBugEntry is its 1-based position (entry 3 has entryCount 2),
          // when dBugEntry is negative, or when dBugEntry equals the entry's time in milliseconds.
          if (desiredEntry -1 == entryCount  || desiredEntry <0 || nBugEntry.mWhen.getTime() == desiredEntry ) {
            if (fieldId.length() > 0) {
              try {
                Integer fieldIdNum = new Integer (fieldId);
                // Numbers above 100 name user fields, so 105 reads user field 5. Lower numbers are
                // looked up in MainMenu.mFieldNameTable and read as a public field by reflection,
                // and any failure leaves the text null.
                if (fieldIdNum.intValue () > 100 ) {
                  descriptionField = nBugEntry.getUserField (bug,fieldIdNum.intValue () - 100).toString();
                }
                else {
                  String fieldName = (String) MainMenu.mFieldNameTable.get(fieldIdNum); 
                  descriptionField = nBugEntry.getClass ().getField((String) MainMenu.mFieldNameTable.get(fieldIdNum)).get(nBugEntry).toString();
                }
              }catch (Exception e) { descriptionField = null; }
            }
            else {
              descriptionField = nBugEntry.mDescription;
            }
          }
          
          if (descriptionField != null) {
            boolean originalFormat = false;
            if (!isHTML && descriptionField.indexOf(fitTinyMarker) >= 0) {
              originalFormat = true;
            }
  
            // The separator shows the entry's 1-based position, with [RTF] added when marked text
            // is shown in plain view, for example [2][RTF].
            String newSeparator = "[" + (entryCount+1) + "]";
            String HTMLbreak = "<br>";
            if (originalFormat == true) { 
              newSeparator = newSeparator + "[RTF] ";
            }
  
            // set up separator line and description
            String separatorLine = wrapBold (newSeparator +
                                           MainMenu.getDescSep(df,nBugEntry,buildViewLinks (inRequest) + HTMLbreak)
                                        );
            descriptionField = formatDescription (inRequest,descriptionField,isHTML);
          

            // In all-entries mode each non-empty entry is appended, or prepended when the reverse
            // value is present. An entry whose formatted text is empty drops out of the joined
            // text.
            if ("-1".equals(bugEntryId) && descriptionField.length() > 0) {
              descriptionField = separatorLine + descriptionField + HTMLbreak;
              if (inRequest.mCurrent.get("reverse") == null) {
                fullReverseText.append (descriptionField);
              }
              else {
                fullReverseText.insert (0, descriptionField);
              }
            }
            else
              if (descriptionField != null) {
                descriptionField = separatorLine + descriptionField;
                // For a single entry the loop stops at the first match, so later entries cannot
                // replace it.
                if (bugEntryId == null || !bugEntryId.equals("-1")) break;
              }
          }
          entryCount++;
        }
      }

      else {
        // Without dBugEntry the field is read from the bug itself. User fields come from
        // mUserFields keyed by the number minus 100, and no separator is added.
        Integer fieldIdNum = new Integer (fieldId);
        if (fieldIdNum.intValue () > 100 ) {
          Integer userFieldNum = new Integer (fieldIdNum.intValue () - 100);
          descriptionField = (String) bug.mUserFields.get(userFieldNum);
        }
        else {
          String fieldName = (String) MainMenu.mFieldNameTable.get(fieldIdNum); 
          descriptionField = bug.getClass ().getField(fieldName).get(bug).toString(); 
        }
        descriptionField = formatDescription (inRequest,descriptionField,isHTML);
      } 
    } catch (SelroriaDataAccessException daerr) {
      ExceptionHandler.handleException (daerr);
      inRequest.mCurrent.put ("errorMessage",lBugManager.getDataAccessError());
      inRequest.mCurrent.put ("page","com.other.error");
    } catch (Exception e) {
      ExceptionHandler.handleException (e);
    }
 
    // In all-entries mode the result is the joined text, which may be empty but is never null, so
    // the No description fallback is not used.
    if ("-1".equals(bugEntryId)) {
      descriptionField = fullReverseText.toString();
    }
    if (descriptionField != null) {
      if (isHTML) {
        descriptionField = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td class=fitTinyText>\n"
          + descriptionField + "\n</td></tr></table>";
      }
      inRequest.mCurrent.put ("descriptionText",descriptionField);
    }
    else 

      inRequest.mCurrent.put ("descriptionText","No description.");
  }
}
