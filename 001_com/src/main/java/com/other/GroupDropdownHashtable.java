/*
 * Builds a group dropdown that falls back to the master group selection when the selected group is
 * unknown for its bug manager.
 */
package com.other;

import java.util.Vector;

public class GroupDropdownHashtable extends DropdownHashtable
{
  private int bugManagerId = -1;

  public GroupDropdownHashtable(int inBugManager)
  {
    bugManagerId = inBugManager;
  }

  // should disallow default constructor
  private GroupDropdownHashtable()
  {
  }
  
  public String getDropdown(String inSelected, Vector inVector, Vector inLabels)
  {
    // A null value, or a name with no group, selects Group.MASTERGROUP; "gdhOverride" is passed
    // through unchanged.
    if (inSelected==null ||
            (!inSelected.equals("gdhOverride") &&
               ContextManager.getBugManager(bugManagerId).getGroup(inSelected)==null))
    {
      inSelected = Group.MASTERGROUP;
    }

    return super.getDropdown(inSelected, inVector, inLabels);
  }
}
