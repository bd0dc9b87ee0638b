/*
 * Checks that the user's groups may create issues and, if so, flags the request as a clone setup
 * and runs the handler chain again with ModifyBug as the page. Otherwise it routes the request to
 * the error page with a no-permission message.
 */
package com.other;

import java.util.Vector;

public class CloneBug
    implements
    Action
{
  public CloneBug ()
  {}


  /**
   * Sets up cloning of a bug and passes the request on to ModifyBug.<br>
   */
  public void process (Request aRequest)
  {

    Vector groups = (Vector) aRequest.mLongTerm.get ("group");

    if (!Group.groupsCanCreateNewIssues (aRequest, groups))
    {
      aRequest.mCurrent.put ("page", "com.other.error");
      aRequest.mCurrent.put ("errorMessage", "<SUB " + "sErrorNoPermission" +
                             ">");
      return;
    }
    aRequest.mCurrent.put ("cloneBugSetup", "true");
    aRequest.mCurrent.put ("page", "com.other.ModifyBug");


    HttpHandler.getInstance().processChain (aRequest);
    return;
  }

}
