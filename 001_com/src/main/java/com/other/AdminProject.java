/*
 * Administers projects: the permission check, deleting, adding to one or several contexts, and
 * filling the edit form. process lets in admins or the one login or group named by the global
 * adminProjectPermission property, handles a delete request, hands the request to the shared list
 * handling, then adds or loads a project. Each project lives both as a record in BugManager
 * (prefix, suffix, unique-ID counter) and as a name in the ConfigInfo PROJECT table; saveProject
 * writes the name on each successful save and the record only when it carries such options, and
 * the delete callback removes the record once deletion is confirmed.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminProject extends AbstractRequestAction implements Action, DeleteConfirmationCallback {

	// implementation of DeleteConfirmationCallback	
	public void deleteConfirmationCallback(Request request,String keyValue) {
		BugManager bugMgr = ContextManager.getBugManager(request);
		try {
			Project curProject = bugMgr.getProject(keyValue);
			
			if (curProject != null) {
				bugMgr.getProjectList().remove(curProject.mName);
				bugMgr.mProjectStorageHelper.deleteProject(curProject.mId);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}		
	}
	
    /**
     * The existing project is found by the request's key attribute, while the stored name comes
     * from uniqueKeyVal after sanitizing; a project not yet known starts with a counter of 1.
     */
    public void saveProject(Request request, BugManager bugMgr, Hashtable table, String uniqueKeyVal) {
        try {
            Project curProject = bugMgr.getProject(request.getAttribute("key"));
            String key = sanitizeName(uniqueKeyVal);
            
            if (curProject == null) {
                curProject = new Project();
                curProject.mName = key;
                curProject.mCount = 1;
            }

            if (request.getAttribute("prefix") != null) {
                curProject.mPrefix = (String) request.getAttribute("prefix");
            }
            if (request.getAttribute("suffix") != null) {
                curProject.mSuffix = (String) request.getAttribute("suffix");
            }

            String uniqueId = (String) request.getAttribute("uniqueId");

            // With unique IDs on, a non-empty setNextId replaces the counter, e.g. "100" sets
            // mCount to 100; empty keeps it, and a missing or non-numeric value is printed and
            // skipped while the rest of the save goes on.
            if ((uniqueId != null) && (uniqueId.equalsIgnoreCase("on"))) {
                curProject.mUniqueId = true;
                try {
                    String a_new = (String) request.getAttribute("setNextId");
                    int newCount = 1;
                    if (a_new.length() > 0) {
                        newCount = Integer.parseInt(a_new);
                        curProject.mCount = newCount;
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // now check the groups
            String groupList[] = (String []) request.getAttributes("groupList");
            // A selected group gains the project only when its project list is non-null, non-empty
            // and lacks the name; other groups are left as they are and not stored.
            if (groupList != null)
            {
                for (int i = 0; i < groupList.length; i++) {
                    // update the group data structure
                    Group curGroup = bugMgr.getGroup(groupList[i]);

                    if ((curGroup.mProjectList != null) && 
                        (!curGroup.mProjectList.isEmpty()) &&
                        (!curGroup.mProjectList.contains(key))) {
                        curGroup.mProjectList.addElement(key);
                        bugMgr.storeGroup(curGroup);
                    }
                }
            }

            // update the database
            curProject.mContextId = bugMgr.mContextId;
            
            // The record is stored and registered only with a unique-ID, prefix or suffix setting;
            // the name goes into the PROJECT table either way.
            if (curProject.mUniqueId || curProject.mPrefix != null || curProject.mSuffix != null) {
                curProject.storeProject();
                bugMgr.addProject(curProject);
            }

            table.put(key, key);
            // The config is fetched by the manager's context id, not from the request, so a save
            // aimed at another context updates that context's table.
            ConfigInfo config = ContextManager.getConfigInfo(bugMgr.mContextId);	
            config.updateHashtable(ConfigInfo.PROJECT, table);
        } catch (Exception e) {
            ExceptionHandler.addMessage("Context: " + bugMgr.mContextId);
            ExceptionHandler.handleException(e);
        }
    }

    public void process(Request request) {
        // check permission to view this option
        String perm = (String) ContextManager.getGlobalProperties(request).get("adminProjectPermission");
        // adminProjectPermission names one login or group; it grants access only if it equals the
        // user's login or is in the user's group list, otherwise perm is cleared and ADMIN is
        // required.
        if (perm != null) {
            String userName = request.getAttribute("login");
            Vector groups = (Vector) request.mLongTerm.get("group");
            if ((!userName.equals(perm)) && 
                (groups == null || (!groups.contains(perm)))) {
                perm = null;
            }
        }

        if ((perm == null) && 
            (request.mLongTerm.get("ADMIN") == null)) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        AdminMenu.buildBreadcrumbs(request);

        ConfigInfo config = ContextManager.getConfigInfo(request);	
        BugManager bugMgr = ContextManager.getBugManager(request);	
        
        String category = ConfigInfo.PROJECT;
        
        Hashtable table = config.getHashtable(category);
        Project proj = null;
        String action = request.getAttribute("action");
        String uniqueKeyVal = null;
        
        if ("delete".equals(action)) {
        	String key = request.getAttribute("key");
            proj = bugMgr.getProject(request.getAttribute("key"));
            
            boolean hasBugs = false;
            
            // Only unique-ID projects are checked: if any bug still belongs to the project, action
            // and key are removed from mCurrent before processListAction runs and a note is shown;
            // if none does, the unique-ID flag is turned off and stored.
            if ((proj != null) && (proj.mUniqueId == true)) {
                Enumeration bugEnum = bugMgr.getBugList().elements();
	                    
                while (bugEnum.hasMoreElements()) {
                    BugStruct bug = (BugStruct) bugEnum.nextElement();
                    
                    if (bug.mProject.equals(proj.mName)) {
                        request.mCurrent.remove("action");
                        request.mCurrent.remove("key");
                        request.mCurrent.put("notes", "<SUB sDeleteUniqueProjectNote>");
                            
                        hasBugs = true;
                        break;
                    }
                }
                
                if (hasBugs == false) {
                    proj.mUniqueId = false;
                    
                    try {
                        proj.storeProject();
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
            
            // Reset so the delete path leaves the edit form fields below empty.
            proj = null;
        }

        processListAction(request, table, category);

        try {
            String uniqueKey = (String) request.mCurrent.get("key");
            
            // Add Entry
            if ("add".equals(action) && request.mCurrent.get("add") != null) {
            	// Each selected context id is parsed and saved into with that context's own
            	// manager and table; a bad id or a failure in one context is logged and the others
            	// still run.
            	String[] contextIds = request.getAttributes("contextsToAddTo");
            	
            	if (contextIds != null && contextIds.length != 0) {
            		// add to the selected contexts

            		for (int i = 0; i < contextIds.length; i++) {
            			String contextIdStr = contextIds[i];

               			try {
               				int contextId = Integer.parseInt(contextIdStr);
               				ConfigInfo curConfig = ContextManager.getConfigInfo(contextId);
               				BugManager curBugMgr = ContextManager.getBugManager(contextId);
               				
                			Hashtable curTable = curConfig.getHashtable(category);
                			saveProject(request, curBugMgr, curTable, uniqueKey);
               			} catch (Exception ex) {
               				ExceptionHandler.handleException(ex);
               			}
               		}

               		// reload values of the current context
                	table = config.getHashtable(category);
            	} else {
            		// add to current context
                	saveProject(request, bugMgr, table, uniqueKey);
                }
                
                proj = null;
            } else if ("edit".equals(action)) {
                // they want to edit a project
                proj = bugMgr.getProject(uniqueKey);
                // The key is kept as origKey for the form and as uniqueKeyVal so the groups
                // dropdown below is given the groups the project is visible to.
                request.mCurrent.put("origKey", uniqueKey);
                
                uniqueKeyVal = uniqueKey;
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        // Prefix, suffix and counter fields are filled only when a project was loaded for editing;
        // after an add or delete proj is null.
        if (proj != null && proj.mPrefix != null) {
            request.mCurrent.put("prefixValue", proj.mPrefix); 
        }
        
        if (proj != null && proj.mSuffix != null) {
            request.mCurrent.put("suffixValue", proj.mSuffix); 
        }
        
        if (proj != null && proj.mUniqueId) {
            request.mCurrent.put("nextIdValue", "<SUB sNextIdValue>: " + proj.mCount); 
            request.mCurrent.put("uniqueIdCHECKED", "CHECKED");
        }

        // put the dropdowns
        Vector vecProjList = null;
        
        if (uniqueKeyVal != null) {
            vecProjList = bugMgr.projectIsVisibleTo(uniqueKeyVal);
        }

        String groups = config.getDropdown(request, ConfigInfo.GROUPS, null, vecProjList, null, true);
        request.mCurrent.put("groupList", groups);
		
		// drop down menu support
		DropdownHashtable ht = (DropdownHashtable) table;
		
		String  existing = renderListHtml(table, category, "com.other.AdminProject&action=edit", "<SUB sEditProject>");
		
		request.mCurrent.put("existing", existing);
		
		request.mCurrent.put("menu", ht.getDropdown(""));
		
		// update sortorder radio-button
		
		int sortorder=ht.getSortOrder();
		
		request.mCurrent.put("sort"+sortorder+"checked","checked");
		
		// check if there are any other contexts to add the project to
		if (ContextManager.getAccessibleContextList(request).size() > 1) {
		    String addProjectToTracks = "<tr><td valign=\"top\"><b><SUB sAddToTracks>:</b></td><td colspan=\"2\">" + 
              "<HR>" +
              "<SELECT NAME=\"contextsToAddTo\" MULTIPLE SIZE=\"5\">" + 
              "  <SUB contextOptionsProjectAdmin>" +
              "</SELECT></td></tr>";

            request.mCurrent.put("addProjectToTracks", addProjectToTracks);
            request.mCurrent.put("contextOptionsProjectAdmin", 
                ContextManager.getInstance().getActiveContextsAsOptions(bugMgr.mContextId));
		}
    }
}
