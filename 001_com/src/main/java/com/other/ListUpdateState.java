/*
 * Tracks one client-side list refresh: register builds the state, loads its bug list, and stores
 * it in the long-term request table under a millisecond key. The changed checks compare the
 * current lists with what was last sent, and the script methods record what they send.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

// This class keeps track of information about client side lists to be updated.
public class ListUpdateState
{
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  /**
   * Placeholder for lists not yet sent, so the first check always reports a change.
   */
  public static final String INIT = "INIT";

  String key;
  Vector bugList;
  String workingListKey;
  String sentWorkingList;

  String sentInfoList;
  String infoListHtml;

  String workingList;
  String infoList;
  SetDefinition setDefinition;
  long createdTime;

  ListUpdateState(String inKey, long inCreatedTime, SetDefinition inSetDefinition)
  {
    key = inKey;
    workingListKey = INIT;
    sentWorkingList = INIT;
    sentInfoList = INIT;
    infoListHtml = "";
    workingList = "";
    infoList = "";

    createdTime = inCreatedTime;

    try
    {
      // Cloned so later changes to the caller's definition do not change this list; if cloning
      // fails, setDefinition stays null.
      setDefinition = (SetDefinition) inSetDefinition.clone();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public Vector loadBugList(int bugManagerId, Request inRequest)
  {
    BugManager bugManager = BugManager.getInstance(bugManagerId);
    return loadBugList(bugManager, inRequest);
  }

  public Vector loadBugList(BugManager bugManager, Request inRequest)
  {
    bugList = bugManager.getBugList(setDefinition, inRequest);
    bugList = MainMenu.buglistAsVectorOfLongs(bugList);
    return bugList;
  }

  public static void register(Request inRequest, int bugManagerId)
  {
    Long currentTime = new Long(System.currentTimeMillis());
    // The key is the current time in milliseconds, so two registrations in the same millisecond
    // share a key and the later one replaces the earlier.
    String key = currentTime.toString();

    inRequest.mCurrent.put("RAND_SET_EARLIER", key);

    SetDefinition setDefinition = (SetDefinition) inRequest.mLongTerm.get("SetDefinition");
    ListUpdateState listUpdateState = new ListUpdateState(key, currentTime.longValue(), setDefinition);
    listUpdateState.loadBugList(bugManagerId, inRequest);

    AjaxWhoWhatUpdate ajaxWhoWhatUpdate = AjaxWhoWhatUpdate.getInstance(bugManagerId);
    ajaxWhoWhatUpdate.addListsToRequest(inRequest);

    Hashtable hashtable = (Hashtable) inRequest.mLongTerm.get( "mainMenuUpdateList");
    if (hashtable==null)
    {
      hashtable = new Hashtable();
      inRequest.mLongTerm.put( "mainMenuUpdateList", hashtable);
    }
    hashtable.put(key, listUpdateState);
  }

  public boolean workingListChanged()
  {
    boolean workingListChanged = true;
    // Reports unchanged only when the list has been sent and equals the last script sent.
    if (workingList.equals(sentWorkingList) && !sentWorkingList.equals(INIT))
    {
      workingListChanged = false;
    }

    return workingListChanged;
  }

  public boolean infoListChanged()
  {
    boolean infoListChanged = true;
    if (infoList.equals(sentInfoList) && !sentInfoList.equals(INIT))
    {
      infoListChanged = false;
    }

    return infoListChanged;
  }

  public String workingListScript()
  {
    sentWorkingList = workingList;
    return "updateWorkingList('" + workingList + "');";
  }

  public String infoListScript()
  {
    sentInfoList = infoList;
    // Single quotes are replaced with backquotes so they cannot end the quoted script argument.
    String newInfoList = infoList.replace('\'', '`');
    return "updateInfoLists('" + newInfoList + "');";
  }

  public void clearInfoHtml()
  {
    infoListHtml = "";
  }

}
