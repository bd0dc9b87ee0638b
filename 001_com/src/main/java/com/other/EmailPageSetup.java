/*
 * Fills EmailPageOptions with the notify user list built by NewBug.getNotifyList.
 */
package com.other;

public class EmailPageSetup implements Action{
  public void process(Request request){
  		request.mCurrent.put("EmailPageOptions", NewBug.getNotifyList(request, "<SUB notifyUserList>", null, ""));
	}
}
