/*
 * Answers an import request with a raw plain-text reply naming the requested file. Requests
 * without an ADMIN entry in long-term state get the no-permission error page.
 */
package com.other;

public class Import implements Action {
  public void process (Request inRequest) {
    if (inRequest.mLongTerm.get ("ADMIN") == null) {
      inRequest.mCurrent.put ("page","com.other.error");
      inRequest.mCurrent.put ("errorMessage","<SUB sErrorNoPermission>");
      return;      
    }
    String filename = (String) inRequest.mCurrent.get("filename");
    String answer = "Import.java to be implemented here using --> "+filename;
    // The reply is placed under RAW as a complete HTTP response, so the status line and headers
    // are built here.
    String respHeader = HttpHandler.HTTP_OK+"Content-Type: text\r\n"
      +"Content-Length: "+answer.length()+"\r\n\r\n";
    inRequest.mCurrent.put("RAW",respHeader+answer);
  }
}
