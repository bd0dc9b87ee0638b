/*
 * Sends any request whose long-term session map has no ADMIN entry to the error page with a
 * no-permission message.
 */
package com.other;

public class AdminCheckAction extends AbstractRequestAction implements Action {

  public void process(Request request) {
    if (request.mLongTerm.get("ADMIN") == null) {
      request.mCurrent.put("page","com.other.error");
      request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }
  }

}
