/*
 * Tests a bug status against comma-separated status lists taken from configured substitutions. A
 * status matches when it appears followed by a comma or at the end of the list.
 */
package com.other;

public class ComparisonFilter
{
  private String hiddenComparison = null;

  public static boolean matchesClosedComparison(String currentStatus, int bugManagerId)
  {
    return matchesClosedComparison(currentStatus, null, bugManagerId);
  }

  public static boolean matchesClosedComparison(String currentStatus, Request inRequest, int bugManagerId)
  {
    String sClosedComparison = HttpHandler.subst("<SUB sClosedComparison>", inRequest,  ConfigInfo.getInstance(bugManagerId).getHashtable( ConfigInfo.STRINGS));

    // With "Closed,Fixed", "Closed" matches through "Closed," and "Fixed" through endsWith.
    if ( ( (currentStatus.length() > 0) && (sClosedComparison.indexOf(currentStatus + ",") >= 0))
        || (sClosedComparison.endsWith(currentStatus)))
      return true;
    else
      return false;
  }

  public void clearHiddenComparison()
  {
    hiddenComparison = null;
  }

  public boolean matchesHiddenComparison(BugStruct bugStruct, Request request)
  {
    if (bugStruct.mCurrentStatus.length() > 0)
    {
      // Stores the fetched list in hiddenComparison and compares against the translated status.
      hiddenComparison = HttpHandler.subst("<SUB sHiddenComparison>", request, null);
      String subStatus = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.STATUS, bugStruct.mCurrentStatus);
      if ((hiddenComparison.indexOf(subStatus + ",") >= 0) || (hiddenComparison.endsWith(subStatus)))
          return true;
    }

    return false;
  }
}
