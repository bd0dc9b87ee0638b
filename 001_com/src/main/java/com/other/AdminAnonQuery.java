/*
 * Handles the anonymous query settings page and shares the ANON hashtable and its renderer with
 * AdminAnonEntry. After the ADMIN check, a Submit or a movePos image-button click parses the
 * result ("R") and detail ("D") column forms into space-separated strings, copies the query
 * checkboxes, password, project selection and auto-search field, drops the older length, wrap and
 * row keys, and saves the hashtable. A defaultColumns request instead empties the column lists and
 * drops the same keys. Each path then calls AdminAnonEntry.populateEntrySettings and builds the
 * two column tables and the auto-search select from the stored values.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminAnonQuery implements Action {
    public void process (Request request) {
      ConfigInfo config = ContextManager.getConfigInfo(request);
   	try {
        if (request.mLongTerm.get("ADMIN") == null) {
           request.mCurrent.put("page", "com.other.error");
           request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
           return;
        }
        AdminMenu.buildBreadcrumbs(request); 
  
        Hashtable props = config.getHashtable(ConfigInfo.ANON);

        // An HTML image submit named movePos sends movePos.x, so moving a column goes through the
        // same parse-and-save path as Submit.
        if ((request.mCurrent.get("Submit") != null)||(request.mCurrent.get("movePos.x") != null)) {
          // Parse boxes
          Hashtable vector = EditColumn.parseColumnFormFor(request, false, "R");
          Vector checkedVector = (Vector)vector.get("checkedVector");
          java.util.Hashtable attributes = (java.util.Hashtable)vector.get("attributes");
          Vector columnOrder = (Vector)vector.get("columnOrder");
    
          // Serialized as "id id ... " with a trailing space, the format populateEntrySettings
          // splits back into anonRMenu.
          StringBuffer anonRMenu = new StringBuffer();
          for (int k = 0; k < checkedVector.size(); k++) 
            anonRMenu.append(checkedVector.elementAt(k).toString() + " ");
          props.put("RESULTSETLIST", anonRMenu.toString() );
    
          StringBuffer anonAttr = new StringBuffer();
          // Each pair is written as "key=value " and split back at the first '='; the pair order
          // follows Hashtable enumeration.
          for (Enumeration enu = attributes.keys(); enu.hasMoreElements();) {
             String cur = (String)enu.nextElement();
             String rep = (String)attributes.get(cur);
             anonAttr.append(cur+"="+rep+" ");
          }
          props.put("ATTRIBUTES", anonAttr.toString() );
   
          StringBuffer colOrder = new StringBuffer();
          for (int k = 0; k < columnOrder.size(); k++) 
            colOrder.append(columnOrder.elementAt(k).toString() + " ");
          props.put("COLUMNORDER", colOrder.toString() );

          Hashtable sVector = EditColumn.parseColumnFormFor(request, false, "D");
          checkedVector = (Vector) sVector.get("checkedVector");
     
          StringBuffer anonMenu = new StringBuffer();
          for (int k = 0; k < checkedVector.size(); k++) 
            anonMenu.append(checkedVector.elementAt(k).toString() + " ");
          props.put("DETAILLIST", anonMenu.toString() );

          // Saves "0" instead of removing the key; the renderer checks only for "1".
          if (request.mCurrent.get("queryShowDetailHistory") != null)
            props.put("QUERYSHOWDETAILHISTORY", "1");
          else
            props.put("QUERYSHOWDETAILHISTORY", "0"); 

          if (request.mCurrent.get("mEnableBugQuery") != null)
            props.put("ENABLEBUGQUERY", "1");
          else
            props.remove("ENABLEBUGQUERY");

          // Falls back to emailAddressOnly, the same default the renderer checks when the key is
          // missing.
          if (request.mCurrent.get("mQueryRestriction") != null)
            props.put("QUERYRESTRICTION", request.mCurrent.get("mQueryRestriction")  );
          else
            props.put("QUERYRESTRICTION", "emailAddressOnly");

          if (request.mCurrent.get("mDisableColorCodes") != null)
            props.put("DISABLECOLORCODES", "1");
           else
            props.remove("DISABLECOLORCODES"); 

         if (request.mCurrent.get("querypassword") != null)
           props.put("querypassword", request.mCurrent.get("querypassword") );

         // A multi-valued parameter stores a count plus indexed names, e.g. ["A","B"] gives
         // PROJECTLENGTH "2", PROJECTLIST0 "A", PROJECTLIST1 "B".
         if (request.getAttributes("mProjects") != null) {
           String[] projectList = request.getAttributes("mProjects");
           props.put("PROJECTLENGTH", ""+projectList.length);
           for (int i = 0;i < projectList.length;i++)
             props.put("PROJECTLIST" + i, projectList[i]);
         }
         else {
           // Without PROJECTLENGTH the renderer's parse fails and it shows no selected projects.
           props.remove("PROJECTLENGTH");
           props.remove("PROJECTLIST");
         }

          if (request.mCurrent.get("autoSearchHeader") != null)
            props.put("autoSearchHeader", request.mCurrent.get("autoSearchHeader"));

          if (request.mCurrent.get("autoSearchField") != null)
            props.put("autoSearchField", request.mCurrent.get("autoSearchField"));

          // With these keys gone, populateEntrySettings adds no length, wrap or row entries, so
          // anonAttr comes only from the ATTRIBUTES string just saved.
          props.remove("WRAP");
          props.remove("MAXSUBJECTLENGTH");
          props.remove("MAXDESCLENGTH");
          props.remove("RowRESULTSETLIST");
          config.updateHashtable( ConfigInfo.ANON, props);    
      }
      else if (request.mCurrent.get("defaultColumns") != null) {
          // Reset the column settings to their defaults
          props.put("RESULTSETLIST", "");
          // Empty strings rather than removal, so the renderer puts empty vectors and an empty
          // attribute map.
          props.put("ATTRIBUTES", "");
          props.remove("COLUMNORDER");
          props.put("DETAILLIST", "");
          props.remove("WRAP");
          props.remove("MAXSUBJECTLENGTH");
          props.remove("MAXDESCLENGTH");
          props.remove("RowRESULTSETLIST");
          config.updateHashtable( ConfigInfo.ANON, props);
      }
      
      // Renders from props after any save, so the page shows the stored state.
      AdminAnonEntry.populateEntrySettings(request, props); 

      // The first argument differs between the two calls: true for the result columns and false
      // for the detail columns.
      EditColumn.buildColumnTableFor(request, true, false, "R");

      EditColumn.buildColumnTableFor(request, false, false, "D");

      if (props.get("querypassword") != null)
          request.mCurrent.put("querypassword", props.get("querypassword") );

      request.mCurrent.put( "FBTONLOAD", "function fbtOnLoad() \n{ \n" +
        "  selectSubTab('settings'); \n" +
          "} \n");

      if (props.get("autoSearchHeader") != null)
        request.mCurrent.put("autoSearchHeader", props.get("autoSearchHeader"));

      // A stored field is passed as a one-element list, and an empty first option allows choosing
      // no field.
      String autoSearchField = (String)props.get("autoSearchField");
      Vector vec = new Vector();
      Vector autoField = new Vector();
      if (autoSearchField != null) 
      autoField.addElement(autoSearchField);

      String psfieldList = "<select name=autoSearchField><option value=\"\">"+
                           AdminChart.fieldOptionsForListWithTitles(request,autoField,false,vec,false,true)+"</select>";
      request.mCurrent.put("autoSearchFieldList",psfieldList);
  	   } catch (Exception e) {
         // Errors are logged and only a message is set; anything already saved stays saved.
         ExceptionHandler.handleException(e);
         request.mCurrent.put("errorMessage", "Error Editing Properties");
      }
   }
}
