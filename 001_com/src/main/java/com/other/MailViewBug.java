/*
 * Shows a bug page in read-only mode by marking the request READONLY, setting the page to ViewBug
 * and passing the same request straight to a new ViewBug action.
 */
package com.other;

/** 
  * Requests showing of bug without going through user authentication 
*/

public class MailViewBug implements Action, SecurityOverride {

     public MailViewBug() {}

     public void process(Request request) {
          String id    = request.getAttribute     ("id");
          String key   = request.getAttribute     ("cpwd");
          String bugId = request.getAttribute     ("bugId");
          String key1  = request.getAttribute     ("check");
          request.mCurrent.put("page", "com.other.ViewBug");
          request.mCurrent.put("READONLY", "1");
          ViewBug vb = new ViewBug();
          vb.process(request);
     }
}
