/*
 * Lets an administrator set, for one workflow, per-field access and mandatory settings and a
 * status for each section. process needs an ADMIN entry in the long-term session and looks up the
 * workflow named by the wfName attribute. If no save button was submitted, or the workflow is
 * missing, it renders an HTML table into permTable. Otherwise it copies the submitted select
 * values into the workflow's wfControl and wfMandatory tables, stores the workflow and forwards to
 * the workflow edit page. Both branches use the same keys: control-<id>, mandatory-<id> and
 * section-<key>, where user field ids are offset by 100.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminWorkflowControl implements Action {
   /**
    * Access codes: buildCellHtml writes them as option values and the save branch checks against
    * them. An empty submitted value means the workflow sets no override for that field.
    */
   public static String readWriteValue = "0";
   public static String readOnlyValue = "1";
   public static String hiddenPermissionValue = "2";
   public static String actionControlValue = "3";

   //Status Control Values
   public static String openStatusValue = "0";
   /**
    * With openStatusValue above, these match the option values 0, 1 and 2 (Open, Closed, Hidden)
    * of the entry-limit select built in buildCellHtml.
    */
   public static String closedStatusValue = "1";
   public static String hiddenStatusValue = "2";

   /**
    * Decides whether a field is hidden from the R/W and AC options and the mandatory select. For
    * example, 150 gives false, the ENTEREDBY or ENTEREDDATE id gives true, and an id below 100
    * gives true when it has no name in mFieldNameTable and false when it has one.
    */
   public static boolean isBuiltInField(int pId) {
      // ids of 100 and above are user defined fields
      if (pId >= 100)
         return false;
      Integer id = new Integer(pId);
      if (id.equals(MainMenu.ENTEREDBY) ||
          id.equals(MainMenu.ENTEREDDATE))
         return true;

      // Ids below 100 with no entry in the name table are treated as built-in too.
      if (MainMenu.mFieldNameTable.get(id) == null)
         return true;

      return false;
   }
   
   public void process(Request pRequest) {      
 
      // Without the ADMIN marker the request is sent to the error page, and nothing is drawn or
      // saved.
      if (pRequest.mLongTerm.get("ADMIN") == null) {
         pRequest.mCurrent.put("page","com.other.error");
         pRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }

      AdminMenu.buildBreadcrumbs(pRequest);

      ConfigInfo config = ContextManager.getConfigInfo(pRequest);

      BugManager manager = ContextManager.getBugManager(pRequest);

      // userfields, from the configuration, decides which user fields the save branch visits.
      // allUserFields maps those same keys to their UserField records.
      Hashtable userfields = config.getHashtable(ConfigInfo.FIELDS);
      Hashtable allUserFields = manager.getFieldTable();

      // wf may be null when no workflow has that name. The form branch checks for this, and the
      // save branch is only taken when wf is set.
      WorkflowStruct wf = manager.getWorkflow(pRequest.getAttribute("wfName"));

      Hashtable fieldOrder = config.getHashtable(ConfigInfo.FIELDORDER);

      // Collects the SECTION entries of the field order. Only the save branch uses them, and it
      // sorts them first.
      Hashtable sections = new Hashtable();
      Enumeration keys = fieldOrder.keys();
      while (keys.hasMoreElements()) {
         String key2 = (String)keys.nextElement();
         String value = (String)fieldOrder.get(key2);
         if (key2.startsWith("SECTION")) {
            sections.put(key2, value);
         }
      }

      // Neither save button was pressed, or there is no workflow, so the form is drawn; pressing
      // either one for an existing workflow takes the save branch instead.
      if (wf == null ||
          (pRequest.mCurrent.get("topSaveControl") == null &&
          pRequest.mCurrent.get("bottomSaveControl") == null))
      { // draw form.

         StringBuffer htmlCode = new StringBuffer("<table border=1 cellpadding=2 cellspacing=0>");

      // Show Permissions Header
      htmlCode.append("<tr><td></td>");
      htmlCode.append("<td class=fieldControl bgcolor=lightgrey>");
      htmlCode.append("Field Attributes");
      htmlCode.append("</td>");

      htmlCode.append("</tr>");

      Properties props = ContextManager.getGlobalProperties(pRequest);

      // Built-in field ids left out of the form when the global properties disable versions, areas
      // or the project-management fields.
      Vector hideList = new Vector();
      if (props.get("disableVer") != null) {
         hideList.addElement(MainMenu.VERSION);
         hideList.addElement(MainMenu.ENVIRONMENT);
      }
      if (props.get("disableArea") != null) {
         hideList.addElement(MainMenu.AREA);
      }
      if (props.get("disablepm") != null) {
         hideList.addElement(MainMenu.REQUESTEDDUEDATE);
         hideList.addElement(MainMenu.ACTUALCOMPLETIONDATE);
         hideList.addElement(MainMenu.ESTIMATEDHOURS);
         hideList.addElement(MainMenu.ACTUALHOURS);
         hideList.addElement(MainMenu.PERCENTCOMPLETE);
         hideList.addElement(MainMenu.PARENT);
      }

      String accessName = "";
      String accessValue = "";
      String mandatoryName = "";
      String mandatoryValue = "";
      String statusControl = "";
      config.getHashtable(ConfigInfo.FIELDCONTROL);
      props = ContextManager.getGlobalProperties(pRequest);
      keys = fieldOrder.keys();
      // Rows come out in the Hashtable's key enumeration order.
      while (keys.hasMoreElements()) {
         String key2 = (String)keys.nextElement();
         String value = (String)fieldOrder.get(key2);
         String key = key2.toString();

         // These keys are bookkeeping entries in the field order and do not stand for rows.
         if ("SORTORDER".equals(key) || "NUMSECTIONS".equals(key) || "NUMBLANKS".equals(key))
            continue;

         // Section header row with its status selection
         if (key2.indexOf("SECTION") >= 0) {
            // The SECTION4 header is dropped whenever the requested-due-date field is hidden.
            if (key2.equals("SECTION4")) {
               if (AdminFieldOrder.isFieldHidden(props, MainMenu.REQUESTEDDUEDATE))
                  continue;
            }
            statusControl = "section-" + key2;
            String statusValue = "";
            if (wf != null && wf.wfControl != null) {

               if (wf.wfControl.containsKey(statusControl)) {
                  statusValue = (String)wf.wfControl.get(statusControl);
               }
            }
            htmlCode.append("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">" + value + "</td>");
            
            // The status control is passed in the entry-limit slot and the access and mandatory
            // names are null. The cell therefore holds only the Open/Closed/Hidden select, named
            // section-<key>.
            htmlCode.append(buildSectionCell(key2, null, null, null, null, statusControl, statusValue));

            htmlCode.append("</tr>\n");

            continue;
         }

         // Layout placeholders in the field order get no permission row.
         if (key2.indexOf("CUSTOM") >= 0 ||
             key2.indexOf("BLANK") >= 0 ||
             key2.indexOf("TAB") >= 0 ||
             key2.equals("CB")) {
            continue;
         }
         try {
            // A non-numeric key throws NumberFormatException. The catch below reports it and goes
            // on to the next key.
            Integer intKey2 = new Integer(key2);
            if (AdminFieldOrder.isFieldHidden(props, intKey2)) {
               continue;
            }
            // User fields sit in the field order as 100 plus their id. For example, key "105"
            // loads manager.getField(5) and names the selects control-105 and mandatory-105. Key
            // "100" itself takes the built-in branch.
            if (intKey2.intValue() > 100) {
               int id = intKey2.intValue() - 100;

               UserField currentInfo = manager.getField(id);

               // A key whose field no longer exists produces no row.
               if (currentInfo != null) {
                  int fieldType = currentInfo.mType;
                  accessName = "control-" + (currentInfo.mId + 100);
                  mandatoryName = "mandatory-" + (currentInfo.mId + 100);

                  accessValue = "";
                  mandatoryValue = "";

                  if (wf != null && wf.wfControl != null) {
                     if (wf.wfControl.containsKey(accessName)) {
                        accessValue = (String)wf.wfControl.get(accessName);
                     }
                  }

                  if (wf != null && wf.wfMandatory != null) {
                     if (wf.wfMandatory.containsKey(mandatoryName)) {
                        mandatoryValue = (String)wf.wfMandatory.get(mandatoryName);
                     }
                  }
                  htmlCode.append("<tr><td class=fieldControl>" + currentInfo.mName + "</td>");
                  boolean builtIn = false;
                  if (isBuiltInField(currentInfo.mId + 100))
                     builtIn = true;
                  
                  // The real field type is passed here, so a type-8 field gets no mandatory
                  // select.
                  htmlCode.append(buildCellHtml(accessName, accessValue, mandatoryName, mandatoryValue, null, null, fieldType, builtIn));

                  htmlCode.append("</tr>\n");
               }
               continue;
            }
            else {
               if (hideList.contains(intKey2)) {
                  continue;
               }

               if (intKey2.equals(MainMenu.NOTES)) {
                  continue;
               }

               if (intKey2.equals(MainMenu.SEARCHSTRING)) {
                  continue;
               }
               
               accessName = "control-" + key2;
               mandatoryName = "mandatory-" + key2;
               accessValue = "";
               mandatoryValue = "";
               
               htmlCode.append("<tr><td class=fieldControl>" + MainMenu.mTitleTable.get(intKey2) + "</td>");

               // The ID row gets an empty cell, so no access or mandatory setting can be made for
               // it.
               if (intKey2.equals(MainMenu.ID)) {

                  htmlCode.append("<td class=fieldControl>&nbsp;</td>");
               }
               else {
                  if (wf != null && wf.wfControl != null) {
                     if (wf.wfControl.containsKey(accessName)) {
                        accessValue = (String)wf.wfControl.get(accessName);
                     }
                  }

                  if (wf != null && wf.wfMandatory != null) {
                     if (wf.wfMandatory.containsKey(mandatoryName)) {
                        mandatoryValue = (String)wf.wfMandatory.get(mandatoryName);
                     }
                  }
                  
                  // buildFieldCell passes type -1, so for built-in rows only isBuiltInField
                  // decides which options appear.
                  htmlCode.append(buildFieldCell(intKey2.intValue(), accessName, accessValue, mandatoryName, mandatoryValue, null, null));
               }

               htmlCode.append("</tr>\n");

            }
         }
         catch (Exception ex) {
            ExceptionHandler.handleException(ex);
         }
      }

      htmlCode.append("<tr><td>&nbsp;<!-- spacer --></td></tr>\n");
      htmlCode.append("<tr><td bgcolor=gray style=\"border:solid 1px black; color: white\"><SUB sHistory></td>");
      // Put History at bottom
      String accessName2 = "control-" + "HISTORY";
      String accessName3 = "section-" + "HISTORY";
      String accessValue2 = "";
      if (wf != null && wf.wfControl != null) {
         if (wf.wfControl.containsKey(accessName2)) {
            accessValue2 = (String)wf.wfControl.get(accessName2);
         }
         if (wf.wfControl.containsKey(accessName3)) {
            accessValue2 = (String)wf.wfControl.get(accessName3);
         }
      }

      htmlCode.append(buildSectionCell("HISTORY", null, null, null, null, accessName3, accessValue2));
      htmlCode.append("</tr>\n");

      htmlCode.append("</table>");

      // The page template picks up the finished table from mCurrent under permTable.
      pRequest.mCurrent.put("permTable", htmlCode.toString());
      }
      else { // Save the data
         // wf is non-null here. Every submitted value follows one rule: a non-empty value is
         // stored, and an empty or absent one removes the key so the default applies again. The
         // tables are created lazily on the first put.
         String accessName = "";
         String mandatoryName = "";
         String mandatoryValue = "";

         // SortedEnumeration visits the sections in sorted key order, matching the section-<key>
         // names the form produced.
         Enumeration keys2 = new SortedEnumeration(sections.keys());
         while (keys2.hasMoreElements()) {
            String key2 = (String)keys2.nextElement();
            accessName = "section-" + key2;
            String accessValue = (String)pRequest.mCurrent.get(accessName);
            
            if (accessValue != null && accessValue.length() > 0) {
               if (wf.wfControl == null) {
                  wf.wfControl = new Hashtable();
               }
               wf.wfControl.put(accessName,accessValue);
            }
            else {
               if (wf.wfControl != null) {
                  wf.wfControl.remove(accessName);
               }
            }
         }
         accessName = "section-" + "HISTORY";
         // accessValue declared here is reused for the built-in and user-field loops below.
         String accessValue = (String)pRequest.mCurrent.get(accessName);

         if (accessValue != null && accessValue.length() > 0) {// differs from default
            if (wf.wfControl == null) {
               wf.wfControl = new Hashtable();
            }
            wf.wfControl.put(accessName,accessValue);
         }
         else {
            if (wf.wfControl != null) {
               wf.wfControl.remove(accessName);
            }
         }

         // Only built-in ids 0 through 29 are read back from the request. A row drawn for a
         // built-in id outside that range is not saved by this loop.
         for (int ii = 0; ii <= 29; ii++) {
            accessName = "control-" + ii;
            accessValue = (String)pRequest.mCurrent.get(accessName);
            if (accessValue != null && accessValue.length() > 0) {
               // R/W is kept only for non-built-in ids, and any value outside the four codes is
               // removed. For example, control-3 = "0" with isBuiltInField(3) true removes
               // control-3.
               if (accessValue.equals(readOnlyValue) ||
                   (accessValue.equals(readWriteValue) && !isBuiltInField(ii)) ||
                   accessValue.equals(hiddenPermissionValue) ||
                    accessValue.equals(actionControlValue)) {
                  if (wf.wfControl == null) {
                     wf.wfControl = new Hashtable();
                  }
                  wf.wfControl.put(accessName,accessValue);
               }
               else {
                  if (wf.wfControl != null) {
                     wf.wfControl.remove(accessName);
                  }
               }
            }
            else {
               if (wf.wfControl != null) {
                  wf.wfControl.remove(accessName);
               }
            }

            // Mandatory values are stored as submitted for every id in the range, with no check
            // against built-in status.
            mandatoryName = "mandatory-" + ii;
            mandatoryValue = (String)pRequest.mCurrent.get(mandatoryName);

            if (mandatoryValue != null && mandatoryValue.length() > 0) { // differs from default
               if (wf.wfMandatory == null) {
                  wf.wfMandatory = new Hashtable();
               }
               wf.wfMandatory.put(mandatoryName,mandatoryValue);
            }
            else {
               if (wf.wfMandatory != null) {
                  wf.wfMandatory.remove(mandatoryName);
               }
            }

         }

         // The keys come from the configuration's field table. Each key must also appear in the
         // manager's table, or it is skipped.
         keys2 = userfields.keys();
         while (keys2.hasMoreElements()) {
            UserField currentInfo = (UserField)allUserFields.get((String)keys2.nextElement());
            if (currentInfo == null)
               continue;

            accessName = "control-" + (currentInfo.mId + 100);
            accessValue = (String)pRequest.mCurrent.get(accessName);
            // Unlike the built-in loop, user-field access values are stored without checking them
            // against the access codes.
            if (accessValue != null && accessValue.length() > 0) {// differs from default
               if (wf.wfControl == null) {
                  wf.wfControl = new Hashtable();
               }
               wf.wfControl.put(accessName,accessValue);
            }
            else {
               if (wf.wfControl != null) {
                  wf.wfControl.remove(accessName);
               }
            }

            mandatoryName = "mandatory-" + (currentInfo.mId + 100);
            mandatoryValue = (String)pRequest.mCurrent.get(mandatoryName);

            if (mandatoryValue != null && mandatoryValue.length() > 0) { // differs from default
               if (wf.wfMandatory == null) {
                  wf.wfMandatory = new Hashtable();
               }
               wf.wfMandatory.put(mandatoryName,mandatoryValue);
            }
            else {
               if (wf.wfMandatory != null) {
                  wf.wfMandatory.remove(mandatoryName);
               }
            }

         }
         
         try {
            // A storage failure is only reported, and the request still goes on to the edit page.
            manager.storeWf(wf);
         }
         catch (Exception ex) {
            ExceptionHandler.handleException(ex);
         }

         // Re-runs the handler chain as the AdminWorkflow edit action for the same workflow, so
         // the admin returns to that workflow's page.
         pRequest.mCurrent.put("page", "com.other.AdminWorkflow");
         pRequest.mCurrent.put("key", wf.wfName);
         pRequest.mCurrent.put("action", "edit");
         HttpHandler.getInstance().processChain(pRequest);
         
      }
   }

   /**
    * Built-in status comes from the id, and type -1 means the type-8 rule never suppresses the
    * mandatory select.
    */
   private String buildFieldCell(int pId, String accessName, String accessValue, String mandatoryName, String mandatoryValue,
                             String entryLimitName, String entryLimitValue) {
      return buildCellHtml(accessName, accessValue, mandatoryName, mandatoryValue, entryLimitName, entryLimitValue, -1, isBuiltInField(pId));
   }

   /**
    * Passing builtIn true removes the R/W and AC options and the mandatory select. Callers pass
    * null names, so the cell holds only the entry-limit select.
    */
   private String buildSectionCell(String pKey, String accessName, String accessValue, String mandatoryName, String mandatoryValue,
                                   String entryLimitName, String entryLimitValue) {
      return buildCellHtml(accessName, accessValue, mandatoryName, mandatoryValue, entryLimitName, entryLimitValue, -1, true);
   }

   /**
    * Builds one table cell with up to three selects, each drawn only when its name is non-null.
    * Each select starts with an empty option meaning no override, and marks the option equal to
    * the current value as SELECTED.
    */
   private String buildCellHtml(String accessName, String accessValue, String mandatoryName, String mandatoryValue,
                             String entryLimitName, String entryLimitValue, int fieldType, boolean builtIn) {
      StringBuffer htmlCode = new StringBuffer("");

      htmlCode.append("<td class=fieldControl align=right>");

      if (accessName != null) {
         htmlCode.append("<select name=\"" + accessName + "\">");

         htmlCode.append("<option value=\"\">");

         // R/W and AC are offered only for non-built-in fields, which keeps them consistent with
         // the save branch dropping R/W on built-in ids.
         if (builtIn == false) {
            htmlCode.append("<option value=\"0\"");
            if (accessValue != null && accessValue.equals(readWriteValue))  {
               htmlCode.append(" SELECTED ");
            }
            htmlCode.append(">R/W");
         }

         htmlCode.append("<option value=\"1\"");
         if (accessValue != null && accessValue.equals(readOnlyValue))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">RO");

         if (builtIn == false) {
            htmlCode.append("<option value=\"3\"");
            if (accessValue != null && accessValue.equals(actionControlValue))  {
               htmlCode.append(" SELECTED ");
            }
            htmlCode.append(">AC");
         }

         htmlCode.append("<option value=\"2\"");
         if (accessValue != null && accessValue.equals(hiddenPermissionValue))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">H");

         htmlCode.append("</select>");
      }

      // Mandatory
      if (mandatoryName != null && 
          builtIn == false && 
          fieldType != 8) {
         
         htmlCode.append("<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" border=0 valign=absmiddle>");
         htmlCode.append("<select name=\"" + mandatoryName + "\">");

         htmlCode.append("<option value=\"\">");
      
         htmlCode.append("<option value=\"0\"");
         if ("0".equals(mandatoryValue))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">N");

         htmlCode.append("<option value=\"1\"");
         if ("1".equals(mandatoryValue))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">Y");

         htmlCode.append("<option value=\"2\"");
         if ("2".equals(mandatoryValue))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">A");
         
         htmlCode.append("</select>\n");
      }

      // The status select for sections and History. Its values are the status codes declared at
      // the top of the class.
      if (entryLimitName != null) {
         htmlCode.append("<select name=\"" + entryLimitName + "\">");

         htmlCode.append("<option value=\"\">");
 
         htmlCode.append("<option value=\"0\"");
         if (entryLimitValue != null && (openStatusValue.equals(entryLimitValue))) {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">Open");

         htmlCode.append("<option value=\"1\"");
         if (entryLimitValue != null && (closedStatusValue.equals(entryLimitValue)))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">Closed");

         htmlCode.append("<option value=\"2\"");
         if (entryLimitValue != null && (hiddenStatusValue.equals(entryLimitValue)))  {
            htmlCode.append(" SELECTED ");
         }
         htmlCode.append(">Hidden");

      }

      htmlCode.append("</td>");

      return htmlCode.toString();
   }

}
