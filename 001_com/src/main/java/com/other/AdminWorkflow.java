/*
 * Admin handler for workflow rules: it creates, renames, copies, shows, clears sections of and
 * deletes rules kept by the BugManager, and mirrors their names in the DropdownHashtable that
 * ConfigInfo holds under the workflow category. process is the entry point; it checks admin
 * rights, then either flips the global debug flag or dispatches to the inherited handleAction, and
 * finally renders the rule list and page variables. Each change must reach the BugManager
 * (storeWf, addWorkflow or removeWorkflowStruct) and the name list (put/remove followed by
 * updateHashtable), or the two fall out of step. Rendering helpers turn a rule into HTML fragments
 * that still hold <SUB ...> placeholders.
 */
package com.other;

import java.util.Enumeration;

/**
 * Supplies the list-editor hooks and row renderers for workflow rules; process passes them the
 * workflow hashtable and category loaded from ConfigInfo.
 */
public class AdminWorkflow extends ListEditor implements Action {

    /**
     * Saves the posted form into a rule and returns it, or returns null with an error page when
     * the new name is blank. When "original" is non-blank and differs from "key", this is a
     * rename: with original "A" and key "B", rule A is fetched, removed from the manager, renamed
     * to B, stored and re-added, and the list entry A is replaced by B. Otherwise the rule is
     * looked up by the new name, and a fresh struct with an empty definition filter is built when
     * none exists.
     */
    public Object createItem(Request pRequest, DropdownHashtable pHashtable, String pCategory) {
        WorkflowStruct struct = null;
        BugManager bugManager = ContextManager.getBugManager(pRequest);
        ConfigInfo configInfo = ContextManager.getConfigInfo(pRequest);

        try {
            String newName = ListEditor.getDisplayName(pRequest.getAttribute("key"));
            if ((newName == null) || (newName.length() == 0)) {
                pRequest.mCurrent.put("page", "com.other.error");
                pRequest.mCurrent.put("errorMessage", "Invalid Workflow Name!");
                return null;
            }

            String oldName = ListEditor.getDisplayName(pRequest.getAttribute("original"));
            // Only a real rename takes this branch; an unchanged or blank original name falls
            // through to a plain lookup by the new name.
            if ((oldName != null) && (oldName.length() > 0) && (!oldName.equals(newName))) {
                struct = bugManager.getWorkflow(oldName);
                if (struct != null) {
                    // The struct is taken out of the manager before its name changes, so it is not
                    // left registered under the old name when addWorkflow re-adds it below.
                    bugManager.removeWorkflowStruct(struct);
                }
            }
            else {
                struct = bugManager.getWorkflow(newName);
            }
            if (struct == null) {
                struct = new WorkflowStruct(bugManager.mContextId);
                struct.wfDef = new WorkflowFilterStruct(bugManager.mContextId, false);
            }
            struct.wfName = newName;

            // The description is only overwritten when the field is posted; if it is absent the
            // previous description is kept.
            String tmp = pRequest.getAttribute("wfDescription");
            if (tmp != null) {
                struct.wfDescription = tmp;
            }
            
            // Checkbox pattern used for each flag below: any non-empty value means ticked, and a
            // missing parameter means unticked, so clearing a box in the form turns the flag off.
            tmp = pRequest.getAttribute("wfKeepBuilding");
            if ((tmp != null) && (tmp.length() > 0)) {
                struct.wfKeepBuilding = true;
            }
            else {
                struct.wfKeepBuilding = false;
            }
            
            tmp = pRequest.getAttribute("wfNotification");
            if ((tmp != null) && (tmp.length() > 0)) {
                struct.wfNotification = true;
            }
            else {
                struct.wfNotification = false;
            }

            tmp = pRequest.getAttribute("wfReplaceAll");
            if ((tmp != null) && (tmp.length() > 0)) {
                struct.wfReplaceAll = true;
            }
            else {
                struct.wfReplaceAll = false;
            }

            // process reads and flips this flag as WorkflowStruct.wfDebug, so it is static: saving
            // any rule sets the single debug switch shared by all rules.
            tmp = pRequest.getAttribute("wfDebug");
            if ((tmp != null) && (tmp.length() > 0)) {
                struct.wfDebug = true;
            }
            else {
                struct.wfDebug = false;
            }

            tmp = pRequest.getAttribute("wfDisable");
            if ((tmp != null) && (tmp.length() > 0)) {
                struct.wfDisabled = true;
            }
            else {
                struct.wfDisabled = false;
            }

            tmp = pRequest.getAttribute("wfDisabledAllowForEventOrTrigger");
            if (tmp.length() > 0) {
                struct.wfDisabledAllowForEventOrTrigger = true;
            }
            else {
                struct.wfDisabledAllowForEventOrTrigger = false;
            }

            if (struct != null) {
              // The rule is persisted first and then placed in the manager's mapping, where its
              // order and presence among the other rules are kept.
              bugManager.storeWf(struct);

              // Now put the new rule into the existing mapping so the order/presence can be set.
              bugManager.addWorkflow(struct);
            }
            // With the name unchanged the entry is rewritten in place; after a rename the old key
            // is dropped so the list shows only the new name.
            pHashtable.put(struct.wfName, struct.wfName, oldName);
            if (!struct.wfName.equals(oldName)) {
              pHashtable.remove(oldName);
            }
            // Writes the changed name list back into the configuration for this category.
            configInfo.updateHashtable(pCategory, pHashtable);
        }
        catch (Exception e) {
            // Exceptions are handed to the shared handler and the struct, possibly only partly
            // updated, is still returned.
            ExceptionHandler.handleException(e);
        }

        return struct;
    }

    /**
     * Duplicates an existing rule under the first free name and returns the copy, or returns null
     * with an error page when "key" names no rule.
     */
    public Object copyItem(Request pRequest, DropdownHashtable pHashtable, String pCategory) {
        String key = pRequest.getAttribute("key");
        ConfigInfo configInfo = ContextManager.getConfigInfo(pRequest);
        BugManager bugManager = ContextManager.getBugManager(pRequest);
        WorkflowStruct original = bugManager.getWorkflow(key);
        if (original == null) {
            pRequest.mCurrent.put("page", "com.other.error");
            pRequest.mCurrent.put("errorMessage", "Invalid Workflow Name!");
            return null;
        }

        WorkflowStruct struct = null;
        try {

            // Find key which is not alredy in use
            String newName = "temp";
            // Tries suffixes 2 to 999 against the name list: for a rule "Close" it tries "Close2",
            // "Close3" and so on, and stops at the first one absent from the hashtable. If all are
            // taken the loop ends with "Close999".
            for (int i=2; i<1000; i++) {
              newName= original.wfName + i;
              if (pHashtable.get(newName) == null) {
                break;
              }
            }

            // Now load an exact copy of the old struct to the new name
            struct = bugManager.loadWf(original.wfId);
            struct.wfName = newName;
            struct.wfId = -1;
            bugManager.storeWf(struct);

            // Now put the new rule into the existing mapping so the order/presence can be set.
            bugManager.addWorkflow(struct);
            // A new entry needs no previous key, so the two-argument put is used here.
            pHashtable.put(struct.wfName, struct.wfName);

            configInfo.updateHashtable(pCategory, pHashtable);
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        return struct;
    }

    /**
     * Loads the rule named by "key" for the edit form; the result is null if no rule has that
     * name.
     */
    public Object editItem(Request pRequest, DropdownHashtable pHashtable, String pCategory) {
        String key = pRequest.getAttribute("key");

        BugManager bugManager = ContextManager.getBugManager(pRequest);
        return bugManager.getWorkflow(key);
    }

	/**
	 * Empties one section of a rule, chosen by the "attribute" value in the current request, then
	 * stores the rule and returns it. The accepted values are the pParam strings that
	 * buildSectionRow puts into its clear links. An unknown value changes nothing, but the rule is
	 * still stored.
	 */
	public Object clearItems(Request pRequest, DropdownHashtable pHashtable, String pCategory) {
		String key = pRequest.getAttribute("key");

        BugManager bugManager = ContextManager.getBugManager(pRequest);
        WorkflowStruct wfStruct = bugManager.getWorkflow(key);

		try {
	        String attribute = (String)pRequest.mCurrent.get("attribute");
	
			// "Def" also resets the three entry flags and replaces the definition with a new empty
			// filter instead of null, the same shape that createItem gives a new rule.
			if (attribute.equals("Def")) {
				wfStruct.wfNormalChange = false;
				wfStruct.wfNewEntry = false;
				wfStruct.wfCloneEntry = false;
	            wfStruct.wfDef = new WorkflowFilterStruct(bugManager.mContextId, false);
			}
			else if (attribute.equals("PreDef")) {
	            wfStruct.wfPreDef = null;
			}
			else if (attribute.equals("Restriction")) {
				wfStruct.wfAccess = null;
				wfStruct.wfAccessGroup = null;
	
				wfStruct.wfDeny = null;
				wfStruct.wfDenyGroup = null;
			}
			else if (attribute.equals("PreRequirement")) {
				wfStruct.wfPreRequirement = null;
			}
			else if (attribute.equals("PostRequirement")) {
				wfStruct.wfPostRequirement = null;
			}
			else if (attribute.equals("Action")) {
				// "Action" clears the field defaults as well, so it also covers what the separate
				// "Defaults" case clears.
				wfStruct.wfNotify = null;
				wfStruct.wfDefaults = null;
				wfStruct.wfAutoChange = null;
			}
			else if (attribute.equals("Flow")) {
				wfStruct.wfFlow = null;
			}
			else if (attribute.equals("Control")) {
				wfStruct.wfControl = null;
				wfStruct.wfMandatory = null;
			}
			else if (attribute.equals("Defaults")) {
				wfStruct.wfDefaults = null;
			}
	
			bugManager.storeWf(wfStruct);
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

        return wfStruct;
    }

	/**
	 * Removes the rule named by "key" from the BugManager and always returns true; the name list
	 * itself is not changed here.
	 */
	public boolean canDelete(Request pRequest, DropdownHashtable pHashtable, String pCategory) {
		String key = pRequest.getAttribute("key");
      BugManager bugManager = ContextManager.getBugManager(pRequest);
      WorkflowStruct workflow = bugManager.getWorkflow(key);
      bugManager.removeWorkflowStruct(workflow);
      return true;
    }

	/**
	 * Builds an HTML summary of a rule with one underlined label per section, in a fixed order,
	 * and skips sections whose text is empty. The Build Options line always appears, because
	 * buildBuildOptions returns at least the empty bracket wrapper; it looks the rule up again by
	 * pKey and does not read pWfStruct.
	 */
	public String describeWorkflow(Request pRequest, UserProfile pUserProfile, WorkflowStruct pWfStruct, String pKey, int pContextId) {
		StringBuffer output = new StringBuffer();

		String descrBefore = ModifyBug.fixDescription(pWfStruct.wfDescription);
		if (descrBefore.length() > 0) {
			output.append("<U>Description</U>: " + descrBefore + "<BR>\n");
		}

		String buildOptions = buildBuildOptions(pKey, pContextId);
		if (buildOptions.length() > 0)
			output.append("<U>Build Options</U>: " + buildOptions + "<BR>\n");

		String defString = pWfStruct.toDefString(pUserProfile);
		if (defString.length() > 0)
			output.append("<U>Def</U>: " + defString + "<BR>\n");
		
		String preDefString = pWfStruct.toPreDefString(pUserProfile);
		if (preDefString.length() > 0)
			output.append("<U>PreDef</U>: " + preDefString + "<BR>\n");
		
		String restriction = pWfStruct.toRestrictionString(pUserProfile);
		if (restriction.length() > 0)
			output.append("<U>Rest</U>: " + restriction + "<BR>\n");
		
		String preRequirement = pWfStruct.toPreRequirementString(pUserProfile);
		if (preRequirement.length() > 0)
			output.append("<U>Pre</U>: " + preRequirement + "<BR>\n");
		
		String postRequirement = pWfStruct.toPostRequirementString(pUserProfile);
		if (postRequirement.length() > 0)
			output.append("<U>Post</U>: " + postRequirement + "<BR>\n");
		
		String defaults = pWfStruct.toFieldDefaultsString(pUserProfile);
		if (defaults.length() > 0)
			output.append("<U>Defaults</U>: " + defaults + "<BR>\n");
		
		// The text from toFlowString is labelled "Flow" even though the variable is named
		// autoChange.
		String autoChange = pWfStruct.toFlowString(pUserProfile);
		if (autoChange.length() > 0)
			output.append("<U>Flow</U>: " + autoChange + "<BR>\n");
	
		String mandatory = pWfStruct.toControlString(pUserProfile);
		if (mandatory.length() > 0)
			output.append("<U>Control</U>: " + mandatory + "<BR>\n");
	
		String notify = pWfStruct.toActionString(pRequest);
		if (notify.length() > 0)
			output.append("<U>Action</U>: " + notify + "<BR>\n");
	
		return output.toString();
	}

  /**
   * Returns an inline style that renders a disabled rule at 20% opacity, giving both the legacy
   * filter form and the standard opacity property; an enabled or unknown rule gets an empty
   * string, so no attribute is added.
   */
  public String getRowStyle(String key, int pContextId) {
      BugManager bugManager = ContextManager.getBugManager(pContextId);
      WorkflowStruct wfStruct = bugManager.getWorkflow(key);
      if ((wfStruct != null) && (wfStruct.wfDisabled)) {
        return " style=\"filter: alpha(opacity=20);opacity: .20;\"";
      }
      return "";
  }

  /**
   * Returns a hidden DIV holding the rule description, or an empty string for an unknown key. Its
   * id comes from the rule id: wfId 42 gives "rule42_INNER", the same "rule42" prefix that
   * renderRowTail passes to toggleInnerSection from its plus icon.
   */
  public String renderCell(Request pRequest, String key, int pContextId) {
      StringBuffer output = new StringBuffer();
      UserProfile userProfile = (UserProfile)pRequest.mLongTerm.get("userProfile");

      BugManager bugManager = ContextManager.getBugManager(pContextId);
      WorkflowStruct wfStruct = bugManager.getWorkflow(key);
      if (wfStruct != null) {
          String innerName = "rule" + wfStruct.wfId;
          output.append("<DIV id=\"" +  innerName + "_INNER\" style=\"display: none;\"><TABLE bgcolor=lightgrey width=100%><TR><TD width=20>&nbsp;</TD><TD>" + describeWorkflow(pRequest, userProfile, wfStruct, key, pContextId) + "</TD></TR></TABLE></DIV>");
      }
      return output.toString();
  }

  /**
   * Lists the rule's option flags inside non-breaking brackets. A rule with keep-building and
   * disabled set gives "<nobr>[&nbsp;-ContinueBuilding <FONT color=red>-Disabled
   * </FONT>&nbsp;]</nobr>"; an unknown key gives the brackets with nothing between them.
   */
  public String buildBuildOptions(String key, int pContextId) {
    StringBuffer output = new StringBuffer();
    BugManager bugManager = ContextManager.getBugManager(pContextId);
    WorkflowStruct wfStruct = bugManager.getWorkflow(key);
    output.append("<nobr>[&nbsp;");
    if ((wfStruct != null) && (wfStruct.wfKeepBuilding))
        output.append("-ContinueBuilding ");
    if ((wfStruct != null) && (wfStruct.wfReplaceAll))
        output.append("-Overwrite ");
    if ((wfStruct != null) && (wfStruct.wfDisabled))
        output.append("<FONT color=red>-Disabled </FONT>");
    if ((wfStruct != null) && (wfStruct.wfDisabledAllowForEventOrTrigger))
        output.append("<FONT color=red>-Special </FONT>");
    if ((wfStruct != null) && (wfStruct.wfNotification))
        output.append("-Only for Notifications ");
    output.append("&nbsp;]</nobr>");
    return output.toString();
  }

	/**
	 * Returns the leading table cell for a rule row: a warning icon when the key has no rule,
	 * otherwise a plus icon titled with the rule id, carrying the row's opacity style and the
	 * toggle handler for the matching _INNER section.
	 */
	public String renderRowTail(String key, int pContextId) {
        StringBuffer output = new StringBuffer();

        BugManager bugManager = ContextManager.getBugManager(pContextId);
        WorkflowStruct wfStruct = bugManager.getWorkflow(key);
        if (wfStruct == null) {
            return "<TD width=20 valign=top><IMG alt=\"This Workflow Rule is missing!\" title=\"This Workflow Rule is missing!\" src=\"<SUB REVISIONPREFIX>com/other/req.gif\"></TD>";
        }
        String innerName = "rule" + wfStruct.wfId;

        String tmpRowStyle = getRowStyle(key, pContextId);
        output.append("<TD "+tmpRowStyle+" width=20 valign=top><IMG title=\"ID: " + wfStruct.wfId + "\" id=" + innerName + "_IMG src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onclick=\"toggleInnerSection('" + innerName + "');\"></TD>");

        return output.toString();
    }

	/**
	 * Builds one table row with a section label, its text, and edit and clear links. The edit link
	 * opens page pAddr with the rule name; the clear link returns to this handler with
	 * action=clear and attribute=pParam, so each pParam must match a string that clearItems checks
	 * for.
	 */
	public String buildSectionRow(WorkflowStruct pWfStruct, String pName, String pContent, String pAddr, String pParam) {
		StringBuffer output = new StringBuffer();

		output.append("  <TR>");
		output.append("    <TD width=100 valign=top><nobr>"+pName+"</nobr></TD> ");
		output.append("    <TD colspan=2><DIV class=fullLine>&nbsp;"+pContent+"</DIV></TD>");
		output.append("    <TD width=50 align=right>"
			 + "<nobr><a id=<SUB sEdit>" + pParam + " href=\"<SUB URLADD>&wfName=" + UrlEncoder.encode(pWfStruct.wfName) + "&page="+pAddr+"\"><SUB sEdit></a> | "
		     + "<a id=<SUB sClear>" + pParam + " href=\"" 
			 + "<SUB URLADD>&key=" 
            + UrlEncoder.encode(pWfStruct.wfName) 
			 + "&page=com.other.AdminWorkflow&action=clear&attribute=" + pParam + "\"><SUB sClear></A></nobr></TD>");
		output.append("  </TR>\n");

		return output.toString();
	}


    /**
     * Prepares the rule detail page: it sets the target page, copies the rule's name, id,
     * description and flags into page variables, then builds the section rows. A checkbox variable
     * is set only when its flag is true, so unticked boxes leave the variable unset.
     */
    public void afterUpdate(Request pRequest, Object pObject) {
        WorkflowStruct wfStruct = (WorkflowStruct)pObject;
		pRequest.mCurrent.put("page","com.other.AdminWorkflowShow");
		if (wfStruct != null) {
            pRequest.mCurrent.put("wfId", "" + wfStruct.wfId);
	        pRequest.mCurrent.put("wfName", ModifyBug.fixQuotes(wfStruct.wfName));
	        pRequest.mCurrent.put("original", ModifyBug.fixQuotes(wfStruct.wfName));

	        pRequest.mCurrent.put("wfDescription", wfStruct.wfDescription);
	        if (wfStruct.wfKeepBuilding) {
				pRequest.mCurrent.put("wfKeepBuildingCHECKED", "CHECKED");
			}
	        if (wfStruct.wfNotification) {
				pRequest.mCurrent.put("wfNotificationCHECKED", "CHECKED");
			}
	        if (wfStruct.wfReplaceAll) {
				pRequest.mCurrent.put("wfReplaceAllCHECKED", "CHECKED");
			}
	        if (wfStruct.wfDisabled) {
				pRequest.mCurrent.put("wfDisabledCHECKED", "CHECKED");
			}
	        if (wfStruct.wfDisabledAllowForEventOrTrigger) {
				pRequest.mCurrent.put("wfDisabledAllowForEventOrTriggerCHECKED", "CHECKED");
			}
		}
		
		UserProfile up = (UserProfile)pRequest.mLongTerm.get("userProfile");

		StringBuffer summary = new StringBuffer();
		StringBuffer def = new StringBuffer();
		StringBuffer restrictions = new StringBuffer();
		StringBuffer requirements = new StringBuffer();
		StringBuffer controls = new StringBuffer();
		StringBuffer actions = new StringBuffer();

		// Definition
		String defString = wfStruct.toDefString(up);
		// Each section row always goes into its group (definition, restrictions, requirements,
		// controls or actions), and into the summary only when the section has text.
		String tmp = buildSectionRow(wfStruct,"<SUB sWfDefinition>", defString, "com.other.AdminWorkflowDef", "Def");
		def.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		defString = wfStruct.toPreDefString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfPreDef>",defString, "com.other.AdminWorkflowPreDef", "PreDef");
		def.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());


		defString = wfStruct.toRestrictionString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfRestrictions>",defString, "com.other.AdminWorkflowRestriction","Restriction");
		restrictions.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		defString = wfStruct.toPreRequirementString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfPreRequirements>",defString, "com.other.AdminWorkflowPreRequirement", "PreRequirement");
		requirements.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		defString = wfStruct.toPostRequirementString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfPostRequirements>",defString, "com.other.AdminWorkflowPostRequirement", "PostRequirement");
		requirements.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		defString = wfStruct.toFieldDefaultsString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfFieldDefaults>",defString, "com.other.AdminWorkflowFieldDefaults", "Defaults");
		controls.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		defString = wfStruct.toFlowString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfFlowControl>",defString, "com.other.AdminWorkflowFlow", "Flow");
		controls.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());
		
		defString = wfStruct.toControlString(up);
		tmp = buildSectionRow(wfStruct,"<SUB sWfFieldControl>",defString, "com.other.AdminWorkflowControl", "Control");
		controls.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());
		
		defString = wfStruct.toActionString(pRequest);
		tmp = buildSectionRow(wfStruct,"<SUB sWfAction>",defString, "com.other.AdminWorkflowAction", "Action");
		actions.append(tmp);
		if (defString.length() > 0)
			summary.append(tmp.toString());

		// The explanatory paragraph is always appended, so the summary is never empty even when
		// every section is blank.
		summary.append("      <TR><TD style=\"font-weight: normal\" colspan=4>      <P><BR>    Workflow rules allow you to define advanced system behaviour.<BR>    The first thing you need to do is create a rule definition which defines constraints or advanced behaviour for <SUB sBug>s matching a specifically defined state.  Once the definition is defined, you can then set restrictions/requirements for <SUB sBug>s entering the defined state, or set Controls/Actions for <SUB sBug>s already matching that state.       <P>      </TD></TR>");
        
		pRequest.mCurrent.put("wfSummary", summary.toString());
		pRequest.mCurrent.put("wfDefinition", def.toString());
		pRequest.mCurrent.put("wfRestrictions", restrictions.toString());
		pRequest.mCurrent.put("wfRequirements", requirements.toString());
		pRequest.mCurrent.put("wfControls", controls.toString());
		pRequest.mCurrent.put("wfActions", actions.toString());
	}

	/**
	 * Walks the name list in its order to find the rules before and after the current one and puts
	 * Prev/Next edit links into the page. For the list A, B, C and key B, prev is A and next is C;
	 * for key A only Next (B) is set. If the key is not in the list, prev ends as the last name
	 * and next stays null.
	 */
	public void addRuleNavigation(Request pRequest, DropdownHashtable pHashtable, Object pObject) {
		String prev = null;
		String next = null;

		String key = ((WorkflowStruct)pObject).wfName;

		int found = 0;

       // Look through all the rules for the ones before and after this one
       Enumeration just_fill_list = pHashtable.getList(null);
       while (just_fill_list.hasMoreElements() == true) {
	       Object key_object = just_fill_list.nextElement();
	        if (key.equals(key_object)) {
	        	found = 1;
	        }
	        else {
	        	if (found == 0)
		        	prev = key_object.toString();
	        	// After the match only the first following name is needed, so the loop stops
	        	// there.
	        	if ((found == 1) && (next == null)) {
	        	    next = key_object.toString();
	        	    break;
	        	}
	        }
        }

		if (prev != null) {
			pRequest.mCurrent.put("PREVRULE","<A HREF=\"<SUB URLADD>&page=com.other.AdminWorkflow&action=edit&category=workflow&key=" + UrlEncoder.encode(prev) + "\">Prev Rule</A>");
		}
		if (next != null) {
			pRequest.mCurrent.put("NEXTRULE","<A HREF=\"<SUB URLADD>&page=com.other.AdminWorkflow&action=edit&category=workflow&key=" + UrlEncoder.encode(next) + "\">Next Rule</A>");
		}
	}

    /**
     * Request entry point. Without an "ADMIN" object in the long-term session it shows a
     * no-permission error and does nothing else.
     */
    public void process(Request pRequest) {
		Object adminObj = pRequest.mLongTerm.get("ADMIN");
        if (adminObj == null) {
            pRequest.mCurrent.put("page","com.other.error");
    		pRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
    		return;
        }
		AdminMenu.buildBreadcrumbs(pRequest);

        String category = ConfigInfo.WORKFLOW;

        ConfigInfo configInfo = ContextManager.getConfigInfo(pRequest);
        DropdownHashtable hashtable = (DropdownHashtable)configInfo.getHashtable(category);
        Object lastCreated = null;

        // A debug toggle request flips the shared flag and skips handleAction, so no create, copy,
        // edit or clear runs on that request.
        if (pRequest.mCurrent.get("toggleDebug") != null) {
            WorkflowStruct.wfDebug = !WorkflowStruct.wfDebug;
        }
        else {
            lastCreated = handleAction(pRequest, hashtable, category);
        }
        // The list is rendered after the action has run, so it already reflects any created,
        // renamed or copied rule.
        String existRules = renderList(pRequest, hashtable, category, "com.other.AdminWorkflow&action=edit", "<SUB sEditRule>", false, configInfo.mContextId);
        // Prev/Next links are only added when the action returned a rule object.
        if (lastCreated != null) {
            addRuleNavigation(pRequest, hashtable, lastCreated);
        }

        if (WorkflowStruct.wfDebug) {
            pRequest.mCurrent.put("wfDebugSTATUS","ON");
        }
        else {
            pRequest.mCurrent.put("wfDebugSTATUS","OFF");
        }

		// The notification checkbox is only offered when this global property is set. Without it
		// the form posts no wfNotification value, and createItem then sets that flag to false.
		if (ContextManager.getGlobalProperties(pRequest).get("wfNotificationOption") != null) {
			pRequest.mCurrent.put("wfNotificationOption","<TR>\n" + 
				"<TD> &nbsp; </TD>\n" + 
				"<TD> <input type=checkbox name=\"wfNotification\" <SUB wfNotificationCHECKED>> <SUB sWfNotification></TD>\n" + 
				"</TR>");
		}

        pRequest.mCurrent.put("existing", existRules.toString());
        pRequest.mCurrent.put("menu", hashtable.getDropdown(""));

        // Marks the radio button for the current sort order; for example, order 2 sets
        // "sort2checked" to " checked".
        int order = hashtable.getSortOrder();
        pRequest.mCurrent.put("sort" + order + "checked", " checked");
    }
}
