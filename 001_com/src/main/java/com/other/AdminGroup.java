/*
 * Handles the admin page for user groups: it creates, edits and deletes groups and changes which
 * users belong to them. `process` first checks the session's ADMIN flag and applies list actions.
 * On "add" it calls `saveGroup` for the current context or for each chosen context; on "edit" it
 * loads a group. It then fills `request.mCurrent` with checkbox states, dropdowns, user options
 * and a filter select for the page template. `saveGroup` copies form values into a `Group` and
 * updates other groups' `mGroupList` entries for it, then applies add, move and remove user lists
 * through `updateUsersInGroup`. Deletion arrives through `deleteConfirmationCallback`, which
 * removes the group from storage and from the manager's group list.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminGroup extends AbstractRequestAction implements Action, DeleteConfirmationCallback
{
  /**
   * Operation codes for updateUsersInGroup; any value other than MOVE_USERS or ADD_USERS is
   * treated as a removal.
   */
  public static final int ADD_USERS  = 0;
  public static final int MOVE_USERS = 1;
  public static final int REMOVE_USERS = 2;
  
  public void deleteConfirmationCallback(Request request, String value) 
  {    
    BugManager bm = ContextManager.getBugManager(request);
    try 
    {
      // value is the group name; an unknown name leaves group null, and the resulting exception
      // goes to ExceptionHandler rather than out of the callback.
      Group group = bm.getGroup(value);
      // Storage is cleared first, then the in-memory list keyed by group name, so the name stays
      // listed if the storage delete throws.
      bm.mGroupStorageHelper.deleteGroup(group.mGroupId);
      bm.getGroupList().remove(group.mGroupName);      
    }
    catch(Exception e) 
    {
      ExceptionHandler.handleException(e);
    }
  }
  
  
  public void saveGroup(Request request, BugManager bm, Hashtable groupTable, Vector movedUsers)
  {
    try 
    {
      // The "key" attribute both finds an existing group and becomes the saved name; no match
      // means a new group, while the master group yields null so its settings are never rewritten
      // and only the user lists below are applied to it.
      Group group = bm.getGroup(request.getAttribute("key"));
      if (group == null) 
      {
        group = new Group();
      }
      else if (Group.MASTERGROUP.equals(group.mGroupName))
      {
        group = null;
      }
      
      if (group != null)
      {
        group.mContextId = bm.mContextId;
        group.mGroupName = sanitizeName((request.getAttribute("key")));
        String[] tmp = request.getAttributes("projectList");
        String[] groups = request.getAttributes("groupList");
        // An empty selection submits no values at all, so a null array means "none chosen" and the
        // list is replaced with an empty Vector; otherwise the existing Vector is cleared in place
        // and refilled.
        if (tmp != null)
        {
          group.mProjectList.setSize(0);
          for (int i = 0; i < tmp.length; i++)
          {
            group.mProjectList.addElement(tmp[i]);
          }      
        }        
        else
        {
          group.mProjectList = new Vector();
        }
        
        if (groups != null)
        {
          group.mGroupList.setSize(0);
          for (int i = 0; i < groups.length; i++)
          {
            group.mGroupList.addElement(groups[i]);
          }
        }        
        else
        {
          group.mGroupList = new Vector();
        }
        // Returns an empty list when the TestSpec hookup is absent, so saving then clears any
        // earlier TestSpec projects.
        group.mTestSpecProjectList = getTestSpecProjects(request, group);
        
        // Inverted checkbox: ticking "canSeeInternalFalse" stores mCanSeeInternal as false.
        group.mCanSeeInternal = !request.getCheckboxValue("canSeeInternalFalse");
        
        group.mShowGroupInNotifyList = request.getCheckboxValue("showGroupInNotifyList");
        
        group.mCannotCreateNew = request.getCheckboxValue("cannotCreateNew");
        group.mNormalBulkUpdate = request.getCheckboxValue("normalBulkUpdate");
        group.mReadonly = request.getCheckboxValue("readonly");
        
        group.mSecurityFilterUsesProjectsVisible = request.getCheckboxValue("securityFilterUsesProjectsVisible");
        
        group.mSecurityBypassAssignedTo = request.getCheckboxValue("securityBypassAssignedTo");
        group.mSecurityBypassEnteredBy = request.getCheckboxValue("securityBypassEnteredBy");
        group.mSecurityBypassNotifyList = request.getCheckboxValue("securityBypassNotifyList");
        
        group.mSecurityBypassAssignedToGroup = request.getCheckboxValue("securityBypassAssignedToGroup");
        group.mSecurityBypassEnteredByGroup = request.getCheckboxValue("securityBypassEnteredByGroup");
        
        group.mDisableUserInfo = request.getCheckboxValue("disableUserInfo");
        group.mDisableEmailPrefs = request.getCheckboxValue("disableEmailPrefs");
        group.mDisableUserPrefs = request.getCheckboxValue("disableUserPrefs");
        group.mDisableColPrefs = request.getCheckboxValue("disableColPrefs");
        boolean profileSettingsToAllSpecified = request.getCheckboxValue("applyProfileSettingsToAll");
        
        Hashtable allGroups = bm.getGroupList();
        // Names of groups whose mGroupList should contain this group; null means none were chosen,
        // so the loop removes this group from every other list.
        Vector inGroup = request.getAttributesAsVector("addToGroupList");
        if (inGroup == null)
        {
          inGroup = new Vector();
        }
        
        // Walks every group in the context. It copies the four profile flags when "apply to all"
        // is ticked and adds or removes this group's name to match addToGroupList. A group is
        // stored only when one of these steps changed it.
        Enumeration egl = allGroups.elements();
        while (egl.hasMoreElements()) 
        {
          boolean needToSaveGroup = false;         
          Group g2 = (Group) egl.nextElement();
          if (profileSettingsToAllSpecified)
          {
            // We just deal with the profile settings here.
            g2.mDisableColPrefs = group.mDisableColPrefs;
            g2.mDisableEmailPrefs = group.mDisableEmailPrefs;
            g2.mDisableUserInfo = group.mDisableUserInfo;
            g2.mDisableUserPrefs = group.mDisableUserPrefs;
            needToSaveGroup = true;
          }
          
          if (inGroup.contains(g2.mGroupName))
          {
            // Guards groups that were loaded without a list, so addElement does not fail.
            if(g2.mGroupList==null) g2.mGroupList = new Vector();
            if (!g2.mGroupList.contains(group.mGroupName))
            {
              // Add group if necessary
              g2.mGroupList.addElement(group.mGroupName);
              needToSaveGroup = true;
            }
          } 
          else
          {
            // Remove if necessary
            if ((g2.mGroupList!=null) && (!g2.mGroupList.isEmpty()) && g2.mGroupList.contains(group.mGroupName))
            {
              g2.mGroupList.removeElement(group.mGroupName);
              needToSaveGroup = true;
            }
          }
          
          if (needToSaveGroup)
          {
            bm.storeGroup(g2);
          }
        }
        
        // A missing or non-numeric "event_sys_fs" fails to parse and leaves -1, which clears the
        // filter; -4 leaves mFilter untouched; any other number is looked up, so an unknown id may
        // set mFilter to whatever getFilter returns.
        long filterId = -1;
        try
        {
          filterId = Long.parseLong(request.getAttribute("event_sys_fs"));
        }
        catch(Exception e) 
        {
          
        }
        if (filterId == -1)
        {
          group.mFilter = null;
        }
        else if (filterId != -4) // -4 keeps the current filter
        {
          group.mFilter = bm.getFilter(filterId);          
        }
        
        // After storing, the name is put into groupTable as both key and value, and the whole
        // table is written back to the context's GROUPS config.
        bm.storeGroup(group);
        groupTable.put(group.mGroupName, group.mGroupName);
        ContextManager.getConfigInfo(bm.mContextId).updateHashtable(ConfigInfo.GROUPS, groupTable);
        
        // Copies field-control settings from the group named in "groupFrom" onto this group only.
        AdminFieldControl.copyFieldSettings(request, (String) request.mCurrent.get("groupFrom"), 
                     new String[]{ group.mGroupName });
      }
      
      // These run even when group is null (master group), in the order add, move, remove; the
      // Vectors of skipped users they return are not kept here.
      updateUsersInGroup(request, bm, group, request.getAttributes("addUserList"), ADD_USERS);
      updateUsersInGroup(request, bm, group, request.getAttributes("moveUserList"), MOVE_USERS);
      updateUsersInGroup(request, bm, group, request.getAttributes("removeUserList"), REMOVE_USERS);      
      
    }
    catch(Exception e) 
    {
      // The context id is added to the message first, so a failure during a multi-context add
      // shows which context it came from.
      ExceptionHandler.addMessage("Context: "+bm.mContextId);
      ExceptionHandler.handleException(e);
    }
  }
  
  
  
  public void process(Request request)
  {
    // Without an ADMIN entry in the long-term session the error page is chosen and nothing else
    // runs.
    if (request.mLongTerm.get("ADMIN")==null) 
    {
      request.mCurrent.put("page", "com.other.error");
      request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;    
    }
    else
    {
      AdminMenu.buildBreadcrumbs(request);
    }
    
    ConfigInfo configInfo = ContextManager.getConfigInfo(request);
    BugManager bm = ContextManager.getBugManager(request);
    
    String groupCfg = ConfigInfo.GROUPS;
    Hashtable groupTable = configInfo.getHashtable(groupCfg);
        
    Group group = null;
    String action = request.getAttribute("action");
    Vector notAddedUsers = null;
    
    // A delete request for the key "Master List" has its action in mCurrent blanked before
    // processListAction runs.
    if ("delete".equals(action) && "Master List".equals(request.getAttribute("key")))
    {
      // can't delete master group
      request.mCurrent.put("action", "");
    }

    processListAction(request, groupTable, groupCfg);
    
    try 
    {
      // Saving needs both action "add" and an "add" entry in mCurrent. With no target contexts,
      // only the current context is saved. Otherwise each listed context id is saved in its own
      // try, so a bad id such as "x" fails alone. The current context is saved only if its own id
      // is listed.
      if ("add".equals(action) && (request.mCurrent.get("add") != null))
      {
        String[] contexts = request.getAttributes("contextsToAddTo");        
        if ((contexts==null) || (contexts.length==0))
        {
          saveGroup(request, bm, groupTable, notAddedUsers);
        }
        else
        {          
          for (int i=0; i<contexts.length; i++)
          {
            String contextId = contexts[i];
            try
            {              
              int mContextId = Integer.parseInt(contextId);
              ConfigInfo conf = ContextManager.getConfigInfo(mContextId);
              BugManager newContexts = ContextManager.getBugManager(mContextId);
              Hashtable groupList = conf.getHashtable(groupCfg);
              saveGroup(request, newContexts, groupList, notAddedUsers);
            }
            catch(Exception e)
            {
              ExceptionHandler.handleException(e);
            }
          }
          // Reread after the saves, since saveGroup writes a new table into the config for each
          // context.
          groupTable = configInfo.getHashtable(groupCfg);
        }
        // Leaving group null makes the page below render an empty form after a save.
        group = null;
      }          
      else if ("edit".equals(action))
      {
        // The edited group keeps its name in "origKey"; the master group is given DEFAULTID on the
        // loaded object.
        group = bm.getGroup((String) request.mCurrent.get("key"));
        if (group != null) request.mCurrent.put("origKey", group.mGroupName);
        if ((group != null) && (group.mGroupName.equals(Group.MASTERGROUP)))
        {
          group.mGroupId = Group.DEFAULTID;
        }
        request.mCurrent.put("editingGroup", "<b>Currently editing: <SUB origKey><p></b>");
      }
    }
    catch(Exception e) 
    {
      ExceptionHandler.handleException(e);
    }
    
    
    
    String groupId = (String) request.mCurrent.get("groupId");
    Vector members = null;
    Vector projectList = null;
    Vector groupList = null;
    
    
    if (group != null) 
    {
      members = group.getUsers();
      projectList = group.mProjectList;
 
      groupList = group.mGroupList;
      // These names are appended to the group's own mGroupList Vector, so the master group and the
      // group itself appear selected in the groupList dropdown.
      groupList.addElement(Group.MASTERGROUP);
      groupList.addElement(group.mGroupName);
      
      // Each flag that is set puts "checked" under a matching key for the template; canSeeInternal
      // is inverted as when saving, and the projects-visible flag uses the shorter key
      // "secGroupUsesProjVisibleChecked".
      if (!group.mCanSeeInternal) 
      {
        request.mCurrent.put("canSeeInternalFalseChecked", "checked");
      }
      
      if (group.mShowGroupInNotifyList)
      {
        request.mCurrent.put("showGroupInNotifyListChecked", "checked");
      }
      
      if (group.mCannotCreateNew)
      {
        request.mCurrent.put("cannotCreateNewChecked", "checked");
      }
      
      if (group.mNormalBulkUpdate)
      {
        request.mCurrent.put("normalBulkUpdateChecked", "checked");
      }
      
      if (group.mReadonly)
      {
        request.mCurrent.put("readonlyChecked", "checked");
      }      
      
      if (group.mSecurityFilterUsesProjectsVisible)
      {
        request.mCurrent.put("secGroupUsesProjVisibleChecked", "checked");
      }
      
      if (group.mSecurityBypassAssignedTo)
      {
        request.mCurrent.put("securityBypassAssignedToChecked", "checked");
      }
      
      if (group.mSecurityBypassEnteredBy)
      {
        request.mCurrent.put("securityBypassEnteredByChecked", "checked");
      }
      
      if (group.mSecurityBypassNotifyList)
      {
        request.mCurrent.put("securityBypassNotifyListChecked", "checked");
      }
      
      if (group.mSecurityBypassAssignedToGroup)
      {
        request.mCurrent.put("securityBypassAssignedToGroupChecked", "checked");
      }
      
      if (group.mSecurityBypassEnteredByGroup)
      {
        request.mCurrent.put("securityBypassEnteredByGroupChecked", "checked");
      }
      
      if (group.mDisableUserInfo)
      {
        request.mCurrent.put("disableUserInfoChecked", "checked");
      }
      
      if (group.mDisableEmailPrefs)
      {
        request.mCurrent.put("disableEmailPrefsChecked", "checked");
      }
      
      if (group.mDisableUserPrefs)
      {
        request.mCurrent.put("disableUserPrefsChecked", "checked");
      }
      
      if (group.mDisableColPrefs)
      {
        request.mCurrent.put("disableColPrefsChecked", "checked");
      }
    }
    else
    {
      // So far, we only do the default settings for security filter uses projects visible
      request.mCurrent.put("secGroupUsesProjVisibleChecked", "checked");
    }
    Vector visibleTo = null;
    
    if (group != null)
    {
      // Groups that list this group, sorted, become the preselected entries of addToGroupList; a
      // new group has none and instead starts with the notify-list option ticked.
      Vector groups = bm.groupIsVisibleTo(group.mGroupName);
      SortedEnumeration groupsSorted = new SortedEnumeration(groups.elements(), new ReverseStringComparer());
      visibleTo = groupsSorted.getAsVector();
    } 
    else
    {
      request.mCurrent.put("showGroupInNotifyListChecked", "checked");
    }
    
    request.mCurrent.put("addToGroupList", configInfo.getDropdown(request, ConfigInfo.GROUPS, null, visibleTo, null, true));
    
    
    // members is null for a new group, so the available list is built from
    // getUsersNotInGroup(null); both lists are sorted with ReverseStringComparer before rendering.
    Vector allUsers = bm.getUsersNotInGroup(members);
    SortedEnumeration sortedAllUsers = new SortedEnumeration(allUsers.elements(), new ReverseStringComparer());
    allUsers = sortedAllUsers.getAsVector();
    
    request.mCurrent.put("userList", buildUserOptions(request, allUsers));
    
    if (members != null)
    {
      SortedEnumeration sortedmembers = new SortedEnumeration(members.elements(), new ReverseStringComparer());
      members = sortedmembers.getAsVector();
      request.mCurrent.put("removeUserList", buildUserOptions(request, members));
    }
    
    request.mCurrent.put("projectList", configInfo.getDropdown(request, ConfigInfo.PROJECT, null, projectList, null, true));
    request.mCurrent.put("groupList", configInfo.getDropdown(request, ConfigInfo.GROUPS, null, groupList, null, true));
    addTestSpecTab(request, group);
    
    String s = configInfo.getDropdown(request, ConfigInfo.GROUPS, "");
    request.mCurrent.put("fieldControlGroups", s);
    
    
    if (notAddedUsers != null)
    {
      request.mCurrent.put("errorMessage", "<p>Warning: The following users were selected" +
               "to be both added and moved, so they have only been added to the group:" + 
               notAddedUsers + "</p>");
    }
        
    // The saved filter is selected only if it is a system filter or owned by the current login and
    // still exists. Otherwise "-4" is sent with the owner, which matches the -4 "keep current
    // filter" case in saveGroup. "-1" means no filter.
    if ((group != null) && (group.mFilter != null))
    {
      String username = (String) request.mLongTerm.get("login");
      if ((group.mFilter.mSystemFilter || group.mFilter.mFilterOwner.equals(username)) &&
          (bm.getFilter(group.mFilter.mFilterId)!=null))
      {        
        setFilterField(request, group.mFilter.mFilterId+"", null);
      }
      else
      {
        // Otherwise, it is owned by someone else or no longer exists
        setFilterField(request, "-4", group.mFilter.mFilterOwner); 
      }      
    }
    else
    {
      setFilterField(request, "-1", null);
    }
    
    // The multi-select for "contextsToAddTo" read by the add branch is offered only when more than
    // one context is accessible; its options come from the active contexts, with the current
    // context id passed in.
    if (ContextManager.getAccessibleContextList(request).size()>1)
    {
      StringBuffer buff = new StringBuffer();
      buff.append("<tr><td valign=\"top\"><b><SUB sAddToTracks>:</b></td><td colspan=\"2\">");
      buff.append("<HR><SELECT NAME=\"contextsToAddTo\" MULTIPLE SIZE=\"5\">  ");
      buff.append("<SUB contextOptionsGroupAdmin></SELECT></td></tr>");
      request.mCurrent.put("addGroupToTracks", buff.toString());          
      
      ContextManager cm = ContextManager.getInstance();
      String contextOptions = cm.getActiveContextsAsOptions(bm.mContextId);
      request.mCurrent.put("contextOptionsGroupAdmin", contextOptions);
    }
    
    // The config table is cast to DropdownHashtable for the existing-groups list with edit links,
    // the menu, and the "sort<N>checked" radio key, e.g. "sort2checked" for sort order 2.
    DropdownHashtable groupTable2 = (DropdownHashtable) groupTable;
    String existing = renderListHtml(groupTable2, groupCfg, "com.other.AdminGroup&action=edit", "<SUB sEditGroup>");
    
    request.mCurrent.put("existing", existing);
    request.mCurrent.put("menu", groupTable2.getDropdown(""));
    
    int sortOrder = groupTable2.getSortOrder();
    request.mCurrent.put("sort"+sortOrder+"checked", "checked");
    
  }

  
  public static void setFilterField(Request request, String value, String filterOwner)
  {    
    // Delegates to AdminEvent with two false flags; filterOwner is null unless the filter belongs
    // to another user.
    AdminEvent.addFilterSelectForOwner(request, value, false, false, filterOwner);
  }
  
  
  /**
   * Builds one option per login, with the login as value and its profile tag as the text; an empty
   * Vector gives an empty string.
   */
  public static String buildUserOptions(Request request, Vector users)
  {
    StringBuffer userList = new StringBuffer("");
    String userLogin;
    
    BugManager bm = ContextManager.getBugManager(request);
    
    for (int i = 0; i < users.size(); i++) 
    {
      userLogin = (String) users.elementAt(i);
      String tag = UserProfile.getTagString(userLogin, bm.mContextId);      
      userList.append("<option value=\"");
      userList.append(userLogin);
      userList.append("\">");
      userList.append(tag);
      userList.append("\n");
    }
    return userList.toString();
  }
  
  
  /**
   * Each login is handled on its own. A missing profile is created and initialised for this
   * context. A null group means the master group. For MOVE_USERS, a user whose mGroupName already
   * contains the group name is skipped and collected. Every user, skipped or not, is stored. The
   * result is null when no user was skipped.
   */
  public static Vector updateUsersInGroup(Request request, BugManager bm, Group group, String[] userList, int operation) 
  throws Exception
  {
    UserProfile user = null;    
    String groupName;
    Vector badUsers = null;
    
    if (userList != null) 
    {      
      for (int i = 0; i < userList.length; i++) 
      {
        String userLogin = userList[i];
      
        user = bm.getUserProfile(userLogin);
        if (user == null)
        {
          user = new UserProfile(bm.mContextId);
          user.init(userLogin);          
        }
        
        groupName = Group.MASTERGROUP;
        if (group != null) groupName = group.mGroupName;
        
        if (operation==MOVE_USERS)
        {
          if ((user.mGroupName!=null) && (user.mGroupName.contains(groupName)))
          {
            if (badUsers == null) 
            {
              badUsers = new Vector();
            }
            badUsers.addElement(userLogin);
          }
          else
          {
            user.moveToGroup(groupName);
          }
        }
        else if (operation==ADD_USERS)
        {
          user.addToGroup(groupName);
        }
        else 
        {
          user.removeFromGroup(groupName);
        }
        bm.storeUser(user);
      }
    }
    return badUsers;
  }
  
  /**
   * If the TestSpec hookup returns null, no tab or project list is added; otherwise an extra
   * sub-tab, its unselect script and a project dropdown preselecting the group's TestSpec projects
   * are placed in mCurrent.
   */
  public static void addTestSpecTab(Request request, Group group)
  {
    Object result = HookupManager.getInstance().callHookup(
              "selroria.fts.TestCaseManager.isTestSpecPresent", request, null);
    if (result==null) return;
    StringBuffer buff = new StringBuffer();
    buff.append("<td width=5 class=subTabSpacer>&nbsp;</td>");
    buff.append("<td class=subTabUnselected id=testspec_SUBTAB onclick=\"selectSubTab('testspec');\">TestSpec</td>");
    request.mCurrent.put("additionalTabHtml", buff.toString());
    buff.setLength(0);
    buff.append("unSelectSubTab('testspec');");
    request.mCurrent.put("additionalTabUnselects", buff.toString());
    result = HookupManager.getInstance().callHookup( "selroria.fts.TestCaseManager.getProjectDropdown", 
                                     request, group==null? null : group.mTestSpecProjectList);
    if (result!=null) request.mCurrent.put("testspecProjectList", (String) result);
  }
  
  /**
   * Copies the submitted "testspecProjectList" values, or returns an empty Vector when the hookup
   * is absent or nothing was chosen.
   */
  public static Vector getTestSpecProjects(Request request, Group group)
  {
    Vector result = new Vector();
    Object tmp = HookupManager.getInstance().callHookup(
          "selroria.fts.TestCaseManager.isTestSpecPresent", request, null);
    if (tmp==null) return result;
    String tmpA[] = request.getAttributes("testspecProjectList");
    if (tmpA!=null)
    {
      for(int i = 0; i < tmpA.length; i++)
      {
        result.addElement(tmpA[i]);
      }
    }    
    return result;
  }
}
