/*
 * Reads and writes the anonymous-access settings kept in the configuration's ANON hashtable.
 * process first checks the session's ADMIN flag. On Submit it copies the entry form's checkboxes,
 * mandatory column list, notify list and auto-populate field into the hashtable and saves it.
 * Either way it then calls populateEntrySettings, which turns the stored strings back into the
 * values the page uses: checkbox states, column id vectors, a column attribute map, a project
 * dropdown and a field select. AdminAnonQuery calls populateEntrySettings as well, so one
 * hashtable and one renderer serve both the entry and the query pages.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminAnonEntry implements Action {
   /** Builds the list of settings for Anonymous Entry.
    */
   public static void populateEntrySettings(Request request, Hashtable hashtable) {
      // Collects per-column attribute entries from several stored keys and is published once as
      // anonAttr; ATTRIBUTES pairs are added last, so they overwrite an earlier entry with the
      // same key.
      Hashtable w = new Hashtable();

      // Checkbox state for anonymous bug entry
      if (hashtable.get("ENABLEBUGENTRY") != null)
         request.mCurrent.put("mEnableBugEntryChecked", "CHECKED");
      else
         request.mCurrent.put("mEnableBugEntryChecked", ""); 

      // Copied only when stored, so a redirect value already in mCurrent is left as it was when
      // the hashtable has none.
      if (hashtable.get("redirect") != null)
         request.mCurrent.put("redirect", hashtable.get("redirect"));

      if (hashtable.get("entrypassword") != null)
         request.mCurrent.put("entrypassword", hashtable.get("entrypassword"));

      // Checkbox state for anonymous bug query
      if (hashtable.get("ENABLEBUGQUERY") != null)
        request.mCurrent.put("mEnableBugQueryChecked", "CHECKED");
      else
        request.mCurrent.put("mEnableBugQueryChecked", ""); 

      if (hashtable.get("DISABLECOLORCODES") != null)
        request.mCurrent.put("mDisableColorCodesChecked", "CHECKED");
      else
        request.mCurrent.put("mDisableColorCodesChecked", ""); 

      // The stored restriction name becomes a key prefix, e.g. "emailAddressOnly" sets
      // emailAddressOnlyChecked; with nothing stored, the same default that AdminAnonQuery saves
      // is checked.
      if (hashtable.get("QUERYRESTRICTION") != null)
        request.mCurrent.put(hashtable.get("QUERYRESTRICTION") + "Checked", "CHECKED");
      else 
        request.mCurrent.put("emailAddressOnlyChecked", "CHECKED");

      // AdminAnonQuery stores "1" or "0" here, so only the exact string "1" checks the box.
      if ("1".equals(hashtable.get("QUERYSHOWDETAILHISTORY")))
        request.mCurrent.put("QUERYSHOWDETAILHISTORYCHECKED", "CHECKED");
      else
        request.mCurrent.put("QUERYSHOWDETAILHISTORYCHECKED", "" ); 

      // The list is saved space-separated with a trailing space, e.g. "3 7 "; StringTokenizer
      // skips empty tokens and gives ["3","7"], while an empty string still puts an empty vector.
      if (hashtable.get("MANDATORYLIST") != null) {
         String cols = (String) hashtable.get("MANDATORYLIST").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         Vector colIds = new Vector();
         StringTokenizer strtok = new StringTokenizer( cols, " ");
         while (strtok.hasMoreTokens()) 
            colIds.addElement( strtok.nextToken() );
   
         request.mCurrent.put("anonMMenu", colIds);
      }

      if (hashtable.get("RESULTSETLIST") != null) {
         String cols = (String) hashtable.get("RESULTSETLIST").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         Vector colIds = new Vector();
         StringTokenizer strtok = new StringTokenizer( cols, " ");
         while (strtok.hasMoreTokens()) 
            colIds.addElement( strtok.nextToken() );
   
         request.mCurrent.put("anonRMenu", colIds);
      }

      // Length limits are keyed by "ml-R" plus the field id so they sit with the other per-column
      // attributes in w.
      if (hashtable.get("MAXSUBJECTLENGTH") != null)
         w.put("ml-R" + MainMenu.SUBJECT, (String) hashtable.get("MAXSUBJECTLENGTH") );

      if (hashtable.get("MAXDESCLENGTH") != null)
         w.put("ml-R" + MainMenu.DESCRIPTION, (String) hashtable.get("MAXDESCLENGTH") );

      // Default whitespace delimiters; each id maps to itself, e.g. "12" gives RowCheckR12 = "12".
      if (hashtable.get("RowRESULTSETLIST") != null) {
         String rowCols = (String) hashtable.get("RowRESULTSETLIST").toString();
   
         // Next we extract our attributes in rowCols and populate mCurrent
         StringTokenizer wrapStrtok = new StringTokenizer( rowCols);
         while (wrapStrtok.hasMoreElements()) {
            String cur = wrapStrtok.nextElement().toString();
            w.put( "RowCheckR" + cur, cur);
         }
      }

      // Only the key's presence counts: every column id from 1 to 200 gets a WrapCheckR entry,
      // e.g. WrapCheckR7 = "7".
      if (hashtable.get("WRAP") != null) {
         for (int i = 1; i <= 200; i++) {
            w.put("WrapCheckR" + i, "" + i);
         }
      }

      ConfigInfo config = ContextManager.getConfigInfo(request);
      Vector projectNames = new Vector();
      try {
        // Names are stored as PROJECTLIST0 up to PROJECTLENGTH-1; with no PROJECTLENGTH,
        // parseInt(null) throws and the catch leaves projectNames empty.
        int projectCount = Integer.parseInt((String)hashtable.get("PROJECTLENGTH"));
        for (int i = 0;i < projectCount;i++) {
          projectNames.addElement(hashtable.get("PROJECTLIST" + i));
        }
      }
      catch (Exception e) {} //no anon projects

      // The stored project names are handed to getDropdown together with the PROJECT list from the
      // same context's config.
      request.mCurrent.put("mProjectQueryList",config.getDropdown(request, ConfigInfo.PROJECT,null,
      projectNames,null,true));

      if (hashtable.get("RESULTSETLIST") != null) {
         String cols = (String) hashtable.get("RESULTSETLIST").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         Vector colIds = new Vector();
         StringTokenizer strtok = new StringTokenizer( cols, " ");
         while (strtok.hasMoreTokens()) 
            colIds.addElement( strtok.nextToken() );
   
         request.mCurrent.put("anonRMenu", colIds);
      }
      // Each space-separated token is split at its first '=', e.g. "a=b=c" stores key "a" with
      // value "b=c".
      if (hashtable.get("ATTRIBUTES") != null) {
         String cols = (String) hashtable.get("ATTRIBUTES").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         for (StringTokenizer strtok = new StringTokenizer(cols, " "); strtok.hasMoreElements();) {
            String cur = strtok.nextToken();
            int equal = cur.indexOf("=");
            w.put(cur.substring(0,equal), cur.substring(equal+1));
         }
      }
      // Put after every source above has been merged into w, so the page sees the complete map.
      request.mCurrent.put("anonAttr", w);

      if (hashtable.get("COLUMNORDER") != null) {
         String cols = (String) hashtable.get("COLUMNORDER").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         Vector colIds = new Vector();
         StringTokenizer strtok = new StringTokenizer( cols, " ");
         while (strtok.hasMoreTokens()) 
            colIds.addElement( strtok.nextToken() );
   
         request.mCurrent.put("anonColumnOrder", colIds);
      }

      if (hashtable.get("DETAILLIST") != null) {
         String cols = (String) hashtable.get("DETAILLIST").toString();
   
         // Next we extract our attributes in cols and populate mCurrent
         Vector colIds = new Vector();
         StringTokenizer strtok = new StringTokenizer( cols, " ");
         while (strtok.hasMoreTokens()) 
            colIds.addElement( strtok.nextToken() );
   
         request.mCurrent.put("anonDMenu", colIds);
      }

      // Only overwritten when stored, like redirect above.
      if (hashtable.get("autoPopulateHeader") != null)
        request.mCurrent.put("autoPopulateHeader", hashtable.get("autoPopulateHeader"));

      // A stored field is passed as a one-element list to the option builder, and an empty first
      // option lets the admin choose no field.
      String autoPopulateField = (String)hashtable.get("autoPopulateField");
      Vector vec = new Vector();
      Vector autoField = new Vector();
      if (autoPopulateField != null) autoField.addElement(autoPopulateField);
      String fieldList = "<select name=autoPopulateField><option value=\"\">"+
                       AdminChart.fieldOptionsForListWithTitles(request,autoField,false,vec,false,true)+"</select>";
      request.mCurrent.put("autoPopulateFieldList",fieldList);
   }

   /** Presents the anonymous entry options.
    */
   public void process (Request request) {
      try {
         // The ADMIN key in the long-term session gates the page; without it the error page is
         // shown and nothing is read or saved.
         if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
         }
         AdminMenu.buildBreadcrumbs(request); 

         // This is the same hashtable object that is changed below, saved, and then rendered.
         Hashtable props = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.ANON);

   		if (request.mCurrent.get("Submit") != null) {
            // Handle any enables or disables of this page
            if (request.mCurrent.get("mEnableBugEntry") != null)
               props.put("ENABLEBUGENTRY", "1");
            else
               props.remove("ENABLEBUGENTRY");

            // Overwritten only when the field was submitted, so a missing parameter keeps the
            // previously stored redirect.
            if (request.mCurrent.get("redirect") != null)
               props.put("redirect", request.mCurrent.get("redirect") );

            if (request.mCurrent.get("entrypassword") != null)
               props.put("entrypassword", request.mCurrent.get("entrypassword") );

            // Reads the mandatory ("M") column form; checkedVector holds the ids of the ticked
            // columns.
            Hashtable sVector = EditColumn.parseColumnFormFor(request, false, "M");
            Vector checkedVector = (Vector) sVector.get("checkedVector");
   
            StringBuffer anonMMenu = new StringBuffer();
            // Joins the ids with a trailing space, e.g. ["3","7"] gives "3 7 ", the format
            // populateEntrySettings tokenizes.
            for (int k = 0; k < checkedVector.size(); k++) 
               anonMMenu.append(checkedVector.elementAt(k).toString() + " ");
            props.put("MANDATORYLIST", anonMMenu.toString() );

            props.put("ENTRYADDRESSLIST", BugStruct.
                extractNotifyElements(request, ContextManager.getContextId(request),
                                      request.getAttribute("mNotifyList"), ""));

           if (request.mCurrent.get("autoPopulateHeader") != null)
              props.put("autoPopulateHeader", request.mCurrent.get("autoPopulateHeader"));

           if (request.mCurrent.get("autoPopulateField") != null) {
              props.put("autoPopulateField", request.mCurrent.get("autoPopulateField"));
           }
           // Persists the edited hashtable before it is rendered, so the page shows what was
           // saved.
           ContextManager.getConfigInfo(request).updateHashtable( ConfigInfo.ANON, props);
        }

        // Runs on every visit, not just after Submit, so the form always reflects the stored
        // settings.
        populateEntrySettings(request, props); 

        EditColumn.buildColumnTableFor( request, false, false, "M");

        // Defaults to an empty string when no address list is stored, so the template value is
        // never null.
        String notifyUserList = "";
        if( props.get( "ENTRYADDRESSLIST" ) != null ) 
           notifyUserList = BugStruct.notifyListWithTags(ContextManager.getContextId(request),
                                                         (String) props.get( "ENTRYADDRESSLIST" ), "\n");
        request.mCurrent.put("notifyUserList", notifyUserList );

        request.mCurrent.put("builtin"+MainMenu.NOTIFYLIST ,
           NewBug.getNotifyList(request, "<SUB notifyUserList>", null, "", true));

         // Page-load script that opens the settings sub-tab.
         request.mCurrent.put( "FBTONLOAD",
   		   "function fbtOnLoad() \n{ \n" +
   		   "  selectSubTab('settings'); \n" +
   	      "} \n");
  	  } catch (Exception e) {
         // Any failure is logged and only an error message is set; settings already saved stay
         // saved.
         ExceptionHandler.handleException(e);
         request.mCurrent.put("errorMessage", "Error Editing Properties");
      }
   }
}
