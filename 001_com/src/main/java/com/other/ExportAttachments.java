/*
 * Admin action that writes attachment contents to disk under the bug directory, in an
 * exportedAttachments folder with one subfolder per project id. Either every attachment is
 * exported, or only those whose bug passes the current filter. Progress goes to standard output,
 * and an HTML log is put in the request's "output" value.
 */
package com.other;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExportAttachments implements Action {

  public void process(Request request) {
    // Does nothing when neither exportAll nor exportFilter is present; exportAll wins if both are.
    if(request.mCurrent.get("exportAll") != null)
    {
      System.out.println("Exporting all attachments...");
      this.exportAttachments(request, false);
    }
    else if(request.mCurrent.get("exportFilter") != null)
    {
      System.out.println("Exporting filtered attachments...");
      this.exportAttachments(request, true);      
    }
  }
  
  public void exportAttachments(Request request, boolean applyFilter) {
    StringBuffer display = new StringBuffer("Log: Exporting attachments...<br>");

    BugManager bm = ContextManager.getBugManager(request);

    Hashtable attTable = bm.getAttachmentList();

    File expDirectory = new File(bm.mBugDir, "exportedAttachments");
    if (!expDirectory.exists()) {
      System.out.println("Creating exportedAttachmented dir...");
      expDirectory.mkdir();
    }

    SetDefinition sd = MainMenu.getSetDefinition(request);
    int numErrors = 0;
    int numSkipped = 0;
    
    System.out.println("Exporting " + attTable.size() + " attachments...");

    Enumeration enumer = attTable.elements();
    while (enumer.hasMoreElements()) {
      AttachmentDescriptor ad = (AttachmentDescriptor) enumer.nextElement();

      // If we are applying the current filter, then we must compare the bugs
      // this attachment is in to the filter
      if(applyFilter)
      {
        try
        {
          BugStruct bs = bm.getBug(ad.mBugId);
          if(!sd.mFilterStruct.bugPass(bs, request, null))
          {
            System.out.println(ad.mOriginalFilename + 
                " does not match filter");
            numSkipped++;
            continue;
          }
        }
        catch(Exception e) 
        {
          // If the bug cannot be checked against the filter, the attachment
          // is exported anyway.
          ;
        }
      }
      
      String projId = Project.getUniqueProjectId(ad.mBugId, bm.mContextId);
      File projectDir = new File(expDirectory, projId);

      if (!projectDir.exists()) {
        System.out.println("Creating dir: " + projId);
        projectDir.mkdir();
      }

      String shortName = ModifyBug.getAttachShortName(ad.mOriginalFilename);
      File operatingFile = new File(projectDir, shortName);

      if (operatingFile.exists()) {
        // A name clash gets the attachment date in milliseconds as a prefix, so a second "a.txt"
        // becomes something like "1234-a.txt".
        operatingFile = new File(projectDir, ad.mAttachmentDate.getTime() +
            "-" + shortName);
      }

      display.append("<br><SUB sBug> " + projId + ", attachment " + shortName +
          " exporting to:");
      display.append("<br>" + operatingFile.getPath() + " ...");

      MBAOSMarker data = null;
      Object content = null;

      System.out.println("Exporting attachment: " + ad.mOriginalFilename);
      try {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(operatingFile));

        // Text content is turned into bytes, and any other content is cast to MBAOSMarker and
        // writes itself to the stream.
        if ( (content = bm.getAttachmentContent(ad)) instanceof String) {
          out.write(AttachmentDescriptor.getByteArray((String) content));
        }
        else {
          data = (MBAOSMarker) content;
          data.write(out);
        }

        out.close();
      }
      catch (Exception e) {
        // The log still gets "done." after this error note, because that append follows the catch.
        display.append("error, see log for details");

        ExceptionHandler.handleException(e);
        numErrors++;
      }

      display.append("done.");
    }

    System.out.println("Exported attachments.");
    // The success count is derived by subtraction; for example 10 attachments with 2 skipped and 1
    // error report 7 exported.
    display.append("<br><br>Exported " + 
        (attTable.size() - numErrors - numSkipped) + 
        " attachment(s), " + numErrors + " error(s).");
    
    request.mCurrent.put("output", display.toString());
  }

}
