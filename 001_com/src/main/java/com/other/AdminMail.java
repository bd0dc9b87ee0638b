/*
 * Runs the admin page for mail rules. A session without an ADMIN entry is sent to the error page.
 * Otherwise list actions are applied to the RULES table, and then a submitted rule is saved or an
 * existing rule is loaded for editing. A saved rule is built from request attributes, stored
 * through the bug manager, and its name is added to the RULES table in config. After that, a rule
 * loaded by an edit request, or no rule at all, decides what each dropdown, the notify list and
 * the update-by-field options show in r.mCurrent for the page template.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AdminMail extends AbstractRequestAction implements Action
{   
   @Override
public void process(Request r)
   {
      // Only sessions with an ADMIN entry in long-term state may use this page; all others get the
      // error page with a no-permission message and nothing else is built.
      if (r.mLongTerm.get("ADMIN") == null)
      {
         r.mCurrent.put("page", "com.other.error");
         r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }
      
      AdminMenu.buildBreadcrumbs(r);
      
      ConfigInfo config = ContextManager.getConfigInfo(r);
      BugManager bugdb = ContextManager.getBugManager(r);
      Hashtable properties = ContextManager.getGlobalProperties(r);
      Hashtable hash = null;
      MailRule line = null;
      String key;
      String operation = r.getAttribute("action");
      
      // A single entry "1", passed to every buildFieldOptions call below as its default list.
      Vector defaultUpdateByFieldList = new Vector();
      defaultUpdateByFieldList.addElement("1");
      
      key = ConfigInfo.RULES;
      hash = config.getHashtable(key);
  
      // List actions on the RULES table run before add or edit, so their changes are already in
      // hash when the existing-rule list is rendered; hash is later cast to DropdownHashtable, so
      // the stored table must be of that type.
      processListAction(r, hash, key);
      
      try
      {
         // Saving needs both action=add and an "add" entry in mCurrent; action=add alone falls
         // through to building an empty form.
         if (("add".equals(operation)) && (r.mCurrent.get("add") != null)) //add new mail rule
         {
            // A rule with the submitted name is reused and overwritten; otherwise a new rule is
            // created for this context.
            line = bugdb.getMailRule(r.getAttribute("key"));
            if (line == null)
               line = new MailRule(config.mContextId);
  
            if (line != null)
            {
               line.mRuleName = r.getAttribute("key");
               line.mExpression = r.getAttribute("exp");
               line.mIgnore = (r.mCurrent.get("ignore") != null);
  
               // Each single-choice select contributes only its first value, and a select that was
               // not submitted leaves the rule's previous value unchanged.
               String[] values = r.getAttributes("projectList");
               if (values != null)
                  line.mProject = values[0];
               
               values = r.getAttributes("areaList");
               if (values != null)
                  line.mArea = values[0];
  
               values = r.getAttributes("envList");
               if (values != null)
                  line.mEnvironment = values[0];
               
               values = r.getAttributes("priorityList");
               // A non-numeric priority throws to the outer catch, which skips the store and the
               // table update below.
               if (values != null)
                  line.mPriority = Integer.parseInt(values[0]);
  
               values = r.getAttributes("RMessageList");
               if (values != null)
                  line.mReturnMessage = values[0];
  
               line.mNotifyList = BugStruct.extractNotifyElements(r, bugdb.mContextId, r.getAttribute("mNotifyList"), "");
                  
               //now extract assigned users and assignType, depending on complexity level
               values = r.getAttributes("complexity");
               String selectName;
               String assignName;
               // The complexity choice decides which pair of user and assign-type selects is read;
               // any value other than "Simple" selects the complex pair.
               if (values[0].equals("Simple"))
               {
                  selectName = "userSimpleList";
                  assignName = "assignSimpleList";
               }
               else
               {
                  selectName = "userComplexList";
                  assignName = "assignComplexList";
               }
  
               //retrieve elements from correct select list.
               values = r.getAttributes(selectName);
               if (values != null)
               {
                  // The assigned users are replaced, not merged, by every selected value in
                  // submitted order, and only when the select was present.
                  line.mAssignedTo = new Vector();
  
                  for (int i=0; i < values.length; i++)
                  {
                     String s = values[i];
                     line.mAssignedTo.addElement(s);
                  }
               }
  
               values = r.getAttributes(assignName);
               if (values != null)
                  line.mAssignType = values[0];
  
               try
               {
                  // A missing or non-numeric updateField becomes 0.
                  line.mUpdateByFieldValue = Integer.parseInt((String)r.mCurrent.get("updateField"));
               }
               catch (Exception e)
               {
                  line.mUpdateByFieldValue = 0;
               }
  
               // The rule is stored and added through the bug manager, and its name is put into
               // the RULES table as both key and value before the table is written back to config.
               bugdb.storeMailRule(line);
               bugdb.addMailRule(line);
               hash.put(line.mRuleName, line.mRuleName);
               config.updateHashtable(ConfigInfo.RULES, hash);
            }
            // Clearing line after a save makes the form below render empty instead of showing the
            // rule just saved.
            line = null;
         }
         else
            if ("edit".equals(operation)) //get existing mail line, stuff it into edit fields
            {
               // Edit reads the key from mCurrent and keeps line set so the code below pre-fills
               // the form; an unknown key leaves line null, and the form renders empty.
               key = (String)r.mCurrent.get("key");
               line = bugdb.getMailRule(key);
               
               if (line != null)
               {
                  r.mCurrent.put("origKey", line.mRuleName);
                  r.mCurrent.put("origExp", line.mExpression);
  
                  if (line.mIgnore)
                     r.mCurrent.put("ignoreChecked", "checked");
               }
            }
      }
      catch (Exception e)
      {
         // A failure in add or edit is handled here, and the page is still built from whatever
         // line holds.
         ExceptionHandler.handleException(e);
      }
  
      String assignComplex = "";
      String assignSimple = "";
      Vector userComplexList = null;
      Vector userSimpleList = null;
      Vector projectList = null;
      Vector areaList = null;
      Vector envList = null;
      Vector priorityList = null;
      Vector RMessageList = null;
      Vector assignSimpleList = new Vector();
      Vector assignComplexList = new Vector();
      
      if (line != null)
      {
         String complexity = "";
         try
         {
            // The assign-type class is loaded by name, and its getComplexity result decides
            // whether the assigned users pre-select the simple or the complex user list; if
            // loading fails, complexity stays "" and the complex branches are used.
            AssignAlgorithm alg = (AssignAlgorithm)ZipReader.getInstance().loadClass(line.mAssignType).newInstance();
            complexity = alg.getComplexity();
            if (complexity.equals("simple"))
               userSimpleList = line.mAssignedTo;
            else
               userComplexList = line.mAssignedTo;
         }
         catch (Exception e)
         {
            ExceptionHandler.handleException(e);
         }
  
         projectList = new Vector();
         projectList.addElement(line.mProject);
         areaList = new Vector();
         areaList.addElement(line.mArea);
         envList = new Vector();
         envList.addElement(line.mEnvironment);
         priorityList = new Vector();
         // Dropdown selections are strings, so the int priority is converted, e.g. 3 becomes "3".
         priorityList.addElement(new Integer(line.mPriority).toString());
         RMessageList = new Vector();
         RMessageList.addElement(line.mReturnMessage);
  
         if (complexity.equals("simple"))
         {
            assignSimpleList.addElement(line.mAssignType);
            assignSimple = "checked";
         }
         else
         {
            assignComplexList.addElement(line.mAssignType);
            assignComplex = "checked";
         }
  
         // The stored notify list is comma-separated and is shown one entry per line, e.g. "a,b"
         // becomes "a" and "b" on separate lines.
         String notifyList = new String();
         for (int j = 0; j < line.mNotifyList.length(); j++)
         {
            char c = line.mNotifyList.charAt(j);
            if (c == ',')
               notifyList += '\n';
            else
               notifyList += c;
         }
         r.mCurrent.put("notifyUserList", notifyList);
   
         Vector currentList = new Vector();
         // The rule's update-by-field value, as a string, marks its option as current.
         currentList.addElement(line.mUpdateByFieldValue+"");
         r.mCurrent.put("updateFieldList", AdminChart.buildFieldOptions(r, currentList, true, null, false, false, defaultUpdateByFieldList));
      }
      else
      {
         // With no rule loaded, the simple assignment choice is checked by default.
         assignSimple = "checked";
         r.mCurrent.put("updateFieldList", AdminChart.buildFieldOptions(r, new Vector(), true, null, false, false, defaultUpdateByFieldList));
      }
  
      // Each dropdown takes its options from the named config table and its current selection from
      // the vector built above; these vectors stay null when no rule is loaded.
      r.mCurrent.put("projectList", config.getDropdown(r, ConfigInfo.PROJECT, null, projectList, null, true));
      r.mCurrent.put("userSimpleList", config.getDropdown(r, ConfigInfo.USERS, null, userSimpleList, null, true));
      r.mCurrent.put("userComplexList", config.getDropdown(r, ConfigInfo.USERS, null, userComplexList, null, true));
      r.mCurrent.put("areaList", config.getDropdown(r, ConfigInfo.AREA, null, areaList, null, true));
      r.mCurrent.put("envList", config.getDropdown(r, ConfigInfo.ENV, null, envList, null, true));
      r.mCurrent.put("priorityList", config.getDropdown(r, ConfigInfo.PRIORITY, null, priorityList, null, true));
      r.mCurrent.put("RMessageList", config.getDropdown(r, ConfigInfo.RETURN_MESSAGES, null, RMessageList, null, true));
      r.mCurrent.put("assignSimpleList", config.getDropdown(r, ConfigInfo.ASSIGN_SIMPLE, null, assignSimpleList, null, true));
      r.mCurrent.put("assignComplexList", config.getDropdown(r, ConfigInfo.ASSIGN_COMPLEX, null, assignComplexList, null, true));
      r.mCurrent.put("simpleSelected", assignSimple);
      r.mCurrent.put("complexSelected", assignComplex);
  
      DropdownHashtable table = (DropdownHashtable)hash;
      // Existing rules are listed with links back to this action using action=edit.
      String s = renderListHtml(hash, ConfigInfo.RULES, "com.other.AdminMail&action=edit", "<SUB sEditMailRule>");
      r.mCurrent.put("existing", s);
      r.mCurrent.put("menu", table.getDropdown(""));
  
      int sortType = table.getSortOrder();
      // The sort order number forms the key, e.g. order 2 sets "sort2checked", which marks the
      // matching sort choice.
      r.mCurrent.put("sort" + sortType + "checked", "checked");
  
      // The update-by-field section is added only when the global property mrUpdateByFieldValue is
      // set; it embeds the updateFieldList placeholder filled above.
      if (properties.get("mrUpdateByFieldValue") != null)
         r.mCurrent.put("updateByFieldValueSection", "\n<tr height=15></tr><tr><td colspan=2>\n<table bgcolor=lightgrey width=100%>\n<tr><td valign=top colspan=4><b>Note:</b> Using this setting will override the above settings for creating a new <sBug>.The <sBug> that matches the field below and the value determined by the regular expression will be updated instead.</td></tr>\n<tr><td valign=top class=label><b>Update <SUB sBug> with matching value for field:</b></td><td class=input><SELECT class=formInput NAME=\"updateField\" ><SUB updateFieldList></SELECT></td><td></td><td></td></tr>\n</table>");
   }
}
