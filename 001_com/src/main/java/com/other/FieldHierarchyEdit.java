/*
 * Admin page action for editing a parent-to-child field hierarchy. It resolves each field id to a
 * list: ids below 100 are built-in fields, and higher ids are custom field id minus 100, with type
 * 6 using the user list. It loads the child's HierarchyStruct, or starts a new one, and on quick
 * update or save records allowed pairs as "parent:child" flag keys and stores it. It then builds
 * the HTML selects, dropdowns and onload script into the request. isAccessible separately decides
 * whether a bug row's field value is allowed for the given groups and projects.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FieldHierarchyEdit implements Action {
  
 /**
  * The value checked is values.elementAt(bugTableIndex); any field id other than assigned-to, a
  * type 6 custom field, or project gives false.
  */
 public boolean isAccessible(int bugTableIndex, Integer fieldId, Vector values,
      Vector projects, Vector groups, int contextId)
  {
    boolean retVal = false;

    BugManager bm = ContextManager.getBugManager(contextId);
    UserField uf = bm.getField(fieldId.intValue() - 100);

    // Look up the group based hierarchies for user name based fields
    if( fieldId.equals(MainMenu.ASSIGNEDTO) ||
        (uf != null && uf.mType == 6) )
    {
      // True as soon as the value is a member of any existing group named in groups; unknown group
      // names are skipped.
      boolean continueSearch = true;
      
      for (Enumeration grpNames = groups.elements(); 
            grpNames.hasMoreElements() && continueSearch; ) 
      {
        Group group = bm.getGroup((String)grpNames.nextElement());

        if (group != null) {
          Vector members = bm.getUsersInGroup(group); 
          
          if( members.contains(values.elementAt(bugTableIndex)) )
          {
            continueSearch = false;
            retVal = true; 
          }
        }
      }
    }
    // For project hierarchies, we must make sure that the user belongs to ALL
    // the projects this user selected
    else if( fieldId.equals(MainMenu.PROJECT) )
    {
      // Each project name that is also a group is checked; if its project list holds the value,
      // the name must also be in groups, otherwise the method returns false at once.
      for( Enumeration e = projects.elements(); e.hasMoreElements();)
      {
        String curName = (String)e.nextElement();
        Group userGroup = bm.getGroup(curName);
        
        if(userGroup != null)
        {
          Vector userProjects = userGroup.mProjectList;
          
          if(userProjects.contains(values.elementAt(bugTableIndex)))
          {
            // If found in user's selected project, make sure this project 
            // belongs to user's groups
            if( groups.contains(curName) )
              retVal = true;
            else
              return false;
          }
        }
      }
    }
    
    return retVal;
  }
  
  public void process(Request request) {
    if(request.mLongTerm.get("ADMIN") == null)
    {
      request.mCurrent.put("page","com.other.error");    
      request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      
      return;
    }
    
    ConfigInfo ci = ContextManager.getConfigInfo(request);
    BugManager bm = ContextManager.getBugManager(request);    
    
    try
    {
      Integer parentInt;
      Integer childInt;
      
      // A missing or non-numeric child or parent throws here and ends in the catch that shows
      // "Invalid Parameters".
      childInt = new Integer((String)request.mCurrent.get("child"));
      parentInt = new Integer((String)request.mCurrent.get("parent"));
      
      // Cannot edit with the same child as parent
      if(childInt.equals(parentInt))
      {
        request.mCurrent.put("page","com.other.error");
        request.mCurrent.put("errorMessage","Cannot select parent and child " + 
                             "with the same fields.  Press back and select " +
                             "new values.");
        return;        
      }

      // Get the list information
      UserField parentUf = null;
      String parentFieldName = "", parentPlainName = "", parentTitle = "";
      
      Hashtable parentTable;

      if(parentInt.intValue() < 100) {
        parentFieldName = (String)ConfigInfo.mFieldLookup.get(parentInt);
        parentTable = ci.getHashtable(parentFieldName);
        parentPlainName = (String)ConfigInfo.mFieldNameLookup.get(parentInt);
        parentTitle = (String)MainMenu.mTitleTable.get(parentInt);
      }
      else 
      {
        // Custom field ids are offset by 100, so id 103 reads custom field 3; a type 6 field lists
        // users, and any other type uses its own list with an empty field name.
        parentUf = bm.getField(parentInt.intValue() - 100);
        if(parentUf.mType == 6)
        {
          parentTable = ci.getHashtable(ConfigInfo.USERS);
          parentFieldName = ConfigInfo.USERS;
        }
        else
          parentTable = parentUf.mList;

        // Plain names of custom fields take the form "field" plus the field id and are used as
        // select element names below.
        parentPlainName = "field" + parentUf.mId;
        parentTitle = parentUf.mName;
      }   

      request.mCurrent.put("parentName",parentTitle);

      String childFieldName = "", childPlainName = "", childTitle = "";
      Hashtable childTable;
      UserField childUf = null;
      if(childInt.intValue() < 100) {
        childFieldName = (String)ConfigInfo.mFieldLookup.get(childInt);
        childTable = ci.getHashtable(childFieldName);
        childPlainName = (String)ConfigInfo.mFieldNameLookup.get(childInt);
        childTitle = (String)MainMenu.mTitleTable.get(childInt);
      }
      else 
      {
        childUf = bm.getField(childInt.intValue() - 100);
        if(childUf.mType == 6)
        {
          childTable = ci.getHashtable(ConfigInfo.USERS);
          childFieldName = ConfigInfo.USERS;
        }
        else  
          childTable = childUf.mList;

        childPlainName = "field" + childUf.mId;
        childTitle = childUf.mName;
      }
            
      request.mCurrent.put("childName",childTitle);

      // Grab the hierarchy entry from the db
      HierarchyStruct hs = bm.getHierarchyStruct(childInt);
      boolean addNew = false;
      
      // If the hierarchy is group based, the code uses groups as the child
      if ((hs != null && hs.mGroupBased) ||
          ("on".equals(request.mCurrent.get("groupBased"))))
      {
        // In group-based mode, groups take the place of the child field's values, and the two
        // request values carry the mode into later form posts.
        childTable = bm.getGroupList();
        childFieldName = ConfigInfo.GROUPS;
        request.mCurrent.put("GroupBased", "&groupBased=on");
        request.mCurrent.put("groupBasedHiddenVal", "on");
      }

      // A stored hierarchy with a different parent is not reused; for example, if child 5 is
      // stored with parent 3 and the request names parent 4, an empty struct starts, so saving it
      // replaces the old pairs.
      if(hs == null || parentInt.intValue() != hs.mParentId)
      {
        hs = new HierarchyStruct(childInt.intValue(), parentInt.intValue());

        if(request.mCurrent.get("update") == null)
          addNew = true;
      }
          
      Vector parents = new Vector(), parentKeys = new Vector();
      Enumeration pki = ci.getKeysForList(parentTable, parentFieldName, null);
      while(pki.hasMoreElements())
        parentKeys.addElement(pki.nextElement());

      Enumeration dbi = ci.getList(parentTable,parentFieldName,null);
      while(dbi.hasMoreElements())
        parents.addElement(dbi.nextElement());      
      
      Vector children = new Vector(), childKeys = new Vector();
      // Child keys and child display values come from two calls, and later code pairs them by
      // index, so both calls must list entries in the same order.
      Enumeration ipki = ci.getKeysForList(childTable, childFieldName, null);
      while(ipki.hasMoreElements())
        childKeys.addElement(ipki.nextElement());
      
      Enumeration ipdbi = ci.getList(childTable, childFieldName, null);
      while(ipdbi.hasMoreElements())
        children.addElement(ipdbi.nextElement());

      String selPa = "",selCh = "";

      // If not quick update or save, then the user is trying to select a 
      // new field to edit
      if (request.mCurrent.get("quickUpdate") == null && 
          request.mCurrent.get("quickSave") == null) 
      {
        // When no quick action is given, one item is loaded for viewing, and loadParent takes
        // priority over loadChild.
        if (request.mCurrent.get("loadParent") != null && 
            request.mCurrent.get("loadParent").toString().length() > 0)
          selPa = request.getAttribute("loadParent");
        else if (request.mCurrent.get("loadChild") != null && 
            request.mCurrent.get("loadChild").toString().length() > 0)
          selCh = request.getAttribute("loadChild");
      }
      // Else if the user clicked on quick update or save
      else 
      {
        String[] parentArray = request.getAttributes("selectedParents");
        String[] childArray = request.getAttributes("selectedChildren");

        // For each parent item, searching through child items
        for(int i = 0; parentArray != null && i < parentArray.length; ++i)
        {
          // If save, then erase list of checked children
          if (request.mCurrent.get("quickSave") != null)
          {
            // Save first clears every pair for each selected parent, while update only adds; for
            // example, with flags A:x and A:y, saving with child y leaves only A:y, but updating
            // with y keeps both.
            for(int cc = 0; cc < childKeys.size(); ++cc)
            {
              String childTag = (String)childKeys.elementAt(cc);
              hs.mFlags.remove(parentArray[i] + ":" + childTag);
            }
          }
          
          // Add/Overwrite wanted children
          for(int k = 0; childArray != null && k < childArray.length; ++k)
            hs.mFlags.put(parentArray[i] + ":" + childArray[k], "1");
        }

        // If disable, don't re-enable
        String disabled = (String) request.getAttribute("disable");
        // Any non-empty disable value makes the hierarchy inactive, and its absence re-activates
        // it on every quick action.
        if(disabled != null && disabled.length() > 0)
          hs.mActive = false;
        else
          hs.mActive = true;

        // If group based, set group based
        if("on".equals(request.getAttribute("groupBased")))
          hs.mGroupBased = true;
            
        // The group-based flag is only ever set to true here and is never cleared by this page.
        bm.storeHs(hs);
      }

      String opts = new String("<SELECT class=input name=loadParent><OPTION value=\"\">");
      String opts2 = new String("<SELECT class=input name=loadChild><OPTION value=\"\">");
      
      String selParentOpts = new String("<SELECT MULTIPLE name=selectedParents size=15>");
            
      for(int n = 0; n < parentKeys.size(); ++n) {
        String node = (String) parentKeys.elementAt(n);
        String selected = "";
        
        if(selPa.equals(node))
          selected = "SELECTED";
        
        // When a child is loaded, each parent already paired with it is preselected; with no child
        // loaded, only keys of the form "node:" can match.
        if(hs.mFlags.get(node + ":" + selCh) != null)
          selected = "SELECTED";

        selParentOpts += "<OPTION value=\"" + node + "\" " + selected + ">" + node + "\n"; 
        opts += "<OPTION value=\"" + node + "\">" + node + "\n";
      }
            
      selParentOpts += "</SELECT>";
      opts += "</SELECT>";

      String selChildOpts = new String("<SELECT MULTIPLE name=selectedChildren size=15>");
            
      for(int n = 0; n < childKeys.size(); ++n) {
        String node = (String) childKeys.elementAt(n);
        String selected = "";
        
        if(selCh.equals(node))
          selected = "SELECTED";
                
        // A child is preselected if its key or its display value is paired with the loaded parent.
        if(hs.mFlags.get(selPa + ":" + node) != null || 
          hs.mFlags.get(selPa + ":" + children.elementAt(n)) != null)
          selected = "SELECTED";
            
        selChildOpts += "<OPTION value=\"" + node + "\" " + selected + ">" + node + "\n"; 
        opts2 += "<OPTION value=\"" + node + "\">" + node + "\n";
      }
            
      selChildOpts += "</SELECT>";
      opts2 += "</SELECT>";
      
      request.mCurrent.put("LoadParent", opts);
      request.mCurrent.put("LoadChild",opts2);
      
      request.mCurrent.put("SelectedParents", selParentOpts);      
      request.mCurrent.put("SelectedChildren",selChildOpts);

      if(hs.mActive == false)
        request.mCurrent.put("disableChecked", "CHECKED");

      // Set the parent to non-editable by making it actually a drop down
      if(parentInt.intValue() < 100)
      {
        String parentValue = ci.getDropdown(request, 
            (String) ConfigInfo.mFieldLookup.get(parentInt), "");
        // Only the parent select calls changeField on change; the child select below has no
        // handler.
        request.mCurrent.put("parentDropdown", "<SELECT name=\"" + 
                parentPlainName + "\" onChange=\"javascript:changeField(this);\">" +
                parentValue + "</select>");
      }
      // Handle assign to or custom list
      else
      {
        DropdownHashtable dropdownHT;
        
        // Custom fields of type 2 provide their own dropdown list, and any other custom type falls
        // back to the user tags dropdown.
        if(parentUf.mType == 2)
          dropdownHT = (DropdownHashtable)parentUf.mList;
        else
          dropdownHT = ci.mUserTagsDropdownHashtable;
        String parentValue = dropdownHT.getDropdown("", null, null);
        request.mCurrent.put("parentDropdown", "<SELECT name=\"" + 
                parentPlainName + "\" onChange=\"javascript:changeField(this);\">" +
                parentValue + "</select>");
      }

      if(childInt.intValue() < 100)
      {
        String childValue = ci.getDropdown(request, 
            (String) ConfigInfo.mFieldLookup.get(childInt), "");

        request.mCurrent.put("childDropdown", "<SELECT name=\"" + 
              childPlainName + "\">" + childValue + "</select>");
      }
      // Handle assign to or custom list
      else
      {
        DropdownHashtable dropdownHT;
        
        if(childUf.mType == 2)
          dropdownHT = (DropdownHashtable)childUf.mList;
        else
          dropdownHT = ci.mUserTagsDropdownHashtable;
        String childValue = dropdownHT.getDropdown("", null, null);
        request.mCurrent.put("childDropdown", "<SELECT name=\"" + 
                childPlainName + "\">" + childValue + "</select>");
      }

      Vector permGroups = (Vector)request.mLongTerm.get("group");
      Vector userGroups = bm.getGroups(permGroups);
      // FBTONLOAD is emptied before building the script so that only what is left in it after the
      // call gets wrapped into fbtOnLoad.
      request.mCurrent.put("FBTONLOAD", "");
      
      request.mCurrent.put("jsInitVar", 
                         FieldHierarchyTable.buildHierarchyScript(request,
                         userGroups, null, hs, null));
      
      String tmp = (String)request.mCurrent.get("FBTONLOAD");
      tmp = "function fbtOnLoad() { \n" + tmp + 
            "  definedonLoadDefaultsDone = true;\n} \n";
      request.mCurrent.put("FBTONLOAD",tmp);
            
    }
    catch(Exception e)
    {
      // Any failure above is logged and shown as a generic error page, whatever its cause.
      ExceptionHandler.handleException(e);

      request.mCurrent.put("page","com.other.error");      
      request.mCurrent.put("errorMessage","Invalid Parameters");      
    }
  }
}
