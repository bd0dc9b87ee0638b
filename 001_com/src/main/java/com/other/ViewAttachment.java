/*
 * Serves an attachment's content, or a chosen stored version of it, as a raw HTTP response.
 * process looks up the attachment and its bug, refuses access when the session's security filter
 * rejects the bug, then calls viewAttachment, which writes the response headers into a buffer. The
 * headers follow one of three modes: a forced octet-stream download when BINARY is set, a GIF
 * conversion for .pcx files, or inline display with the stored or guessed content type. The body
 * then goes either into RAWINPUTSTREAM as a stream or, when the database is enabled without
 * ForceStreams, straight into the RAW string after the headers.
 */
package com.other;

import Acme.JPM.Encoders.GifEncoder;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * implements viewAttachment accessed by URLs like
 * ...&page=com.other.ViewAttachment&attachment=D9999
 * or
 * ...&page=com.other.ViewAttachment&attachment=D9999&version=12.3
 */
public class ViewAttachment implements Action {

/**
 * view attachment by given attachment token 
 * optionally view selected version
 */
 public void process(Request req) {
 BugManager bm = ContextManager.getBugManager(req);
    try {
        String token = req.getAttribute("attachment");
        String version = req.getAttribute("version");
        AttachmentDescriptor desc = bm.getAttachment(token);
        AttachmentDescriptor versionDesc = null;
        // A version is looked up only when one is given and the attachment has stored versions; an
        // unknown version leaves versionDesc null, so the current content is served.
        if (version != null && version.length()>0) {
          Hashtable versionTable = bm.getAttachmentVersionList(desc);
          if (versionTable != null && versionTable.size()>0)
            versionDesc = (AttachmentDescriptor)versionTable.get(version);
        }
        BugStruct bug = bm.getBug(desc.mBugId);
        // check filters
        Vector securityFilter = null;

        securityFilter =
          (Vector) req.mLongTerm.get("SECFILTER");
        // The check applies only when the session holds a security filter, and a bug granted a
        // bypass is shown even if it fails the filters.
        if (securityFilter != null && (!FilterStruct.checkSecurityBypass(req, bug)) &&
            (!FilterStruct.bugPassesFilters(securityFilter, bug, req))) {
          req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
          req.mCurrent.put("page", "com.other.error");
          return;
        }
        viewAttachment(req, bm, desc, versionDesc);
        return;
    } catch (SelroriaDataAccessException ade) {
       ExceptionHandler.handleException(ade);
       req.mCurrent.put("errorMessage", bm.getDataAccessError());
       req.mCurrent.put("page", "com.other.error");
    } catch (Exception e) {
       ExceptionHandler.handleException(e);
    }
  }

  /**
   * view attachment specreferenced by given attachment descriptor
   */
  public static void viewAttachment(Request req, AttachmentManager am,
                                    AttachmentDescriptor desc)
                                   throws IOException,
                                          SelroriaDataAccessException {
    // Passing null as the version serves the current content.
    viewAttachment(req, am, desc, null);
  }

  /**
   * view attachment specifed by desc and optionally versionDesc
   */
  public static void viewAttachment(Request req, AttachmentManager am,
                                    AttachmentDescriptor desc,
                                    AttachmentDescriptor versionDesc)
                                   throws IOException,
                                          SelroriaDataAccessException {
   StringBuffer bufOutputStream = new StringBuffer();
   DateFormat serverFormatter = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
   // Dates in the BINARY headers are formatted in GMT, the zone HTTP dates use.
   serverFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
   if (req.mCurrent.get("BINARY") != null) {
     bufOutputStream.append(HttpHandler.HTTP_OK +
                 "Date: " + serverFormatter.format(HttpHandler.currentDate) + "\r\n" +
                 "Server: FastBugTrack/" + BugTrack.mVersion + "\r\n" +
                 HttpHandler.getHttpHeaders(req) +
                 "Last-Modified: " + serverFormatter.format(HttpHandler.currentDate) + "\r\n" +
                 "Accept-Range: none" + "\r\n" +
                 "Content-Disposition: attachment; filename=" + quoteFilename(ModifyBug.getAttachShortName(desc.mOriginalFilename)) + "\r\n" +
                 "Connection: close" + "\r\n" +
                 "Content-Type: application/octet-stream" +
               "\r\n" +
               "\r\n"
            );
    } else if (desc.mOriginalFilename.endsWith(".pcx")) {
      // PCX images are converted only when SHOW is set; otherwise nothing is written to RAW.
      if (req.mCurrent.get("SHOW") == null) return;
      try {
        String contents = null;
        if (versionDesc != null)
          contents = am.getAttachmentVersionContent(desc, versionDesc);
        else 
          contents = am.getAttachmentContent(desc);
        ByteArrayInputStream is = new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contents));
        // The decoder returns null for data it cannot read, which sends the user to the error
        // page.
        Image pcxImage = new PcxImageDecoder().decode(is, AttachmentDescriptor.getByteArray(contents));
        if (pcxImage == null) { // not a valid PCX file
          req.mCurrent.put("page", "com.other.error");
          req.mCurrent.put("errorMessage", "Unrecognized PCX: open using the [Save] link instead");
          return;
        }
        // GIF conversion
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        (new GifEncoder(pcxImage, fos)).encode();
        String mime = "image/gif";
        bufOutputStream.append(HttpHandler.HTTP_OK + "Content-Type: " + mime + "\r\n" +
           "Content-Disposition: inline; filename=file.gif\r\n" +
           "Content-Length: " + (fos.size()) + "\r\n" +
           "\r\n");
        // toString(0) maps each byte to one char with a zero high byte, so the GIF bytes survive
        // inside the String response and its length equals the Content-Length sent.
        bufOutputStream.append(fos.toString(0));
        // The PCX path sets RAW itself and returns, so it never reaches the streaming step below.
        req.mCurrent.put("RAW", bufOutputStream.toString());
        return;
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
      return;
    } else { // standard behavior
       // determine content type from file extension
       String contentType = desc.mContentType;
       // An empty or missing stored type is replaced by one derived from the original filename.
       if (contentType == null || contentType.length()==0) {
         contentType  = MailManager.tryToGetContentType(desc.mOriginalFilename);
       }
       bufOutputStream.append(HttpHandler.HTTP_OK + "Content-Type: " + contentType + "\r\n" +
          "Content-Disposition: inline; filename=" + quoteFilename(ModifyBug.getAttachShortName(desc.mOriginalFilename)) + "\r\n" +
          "X-Content-Type-Options: nosniff\r\n" +
          "Content-Security-Policy: sandbox\r\n" +
          HttpHandler.getHttpHeaders(req) + 
          "\r\n");
    }
    Hashtable gp = ContextManager.getGlobalProperties(0);
    String enableDB = (String) gp.get("EnableDB");
    String dbDriver = (String) gp.get("dbDriver");
    // transmit ouput stream to browser
      if (enableDB == null || !enableDB.equals("1") || gp.get("ForceStreams") != null){
        // use streams
        InputStream is = null;
        if (versionDesc != null)
          is = am.getAttachmentVersionContentAsStream(desc, versionDesc);
        else
          is = am.getAttachmentContentAsStream(desc);
        req.mCurrent.put("RAWINPUTSTREAM", is);
      } else {
        // use RAM
        String contents = null;
        if (versionDesc != null)
          contents = am.getAttachmentVersionContent(desc, versionDesc);
        else 
          contents = am.getAttachmentContent(desc);
        // In RAM mode the whole content is appended after the headers, so RAW is the complete
        // response.
        bufOutputStream.append(contents);
      }
    req.mCurrent.put("RAW", bufOutputStream.toString());
  } // end of viewAttachment() method

  /**
   * quoted filename for the Content-Disposition header
   */
  private static String quoteFilename(String name) {
    // Example: a"b\c.txt becomes "a\"b\\c.txt" including the outer quotes; CR and LF are dropped
    // so the name cannot break the header line, and a null name yields an empty quoted string.
    StringBuffer sb = new StringBuffer("\"");
    if (name != null) {
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        if (c == '\r' || c == '\n') continue;
        if (c == '"' || c == '\\') sb.append('\\');
        sb.append(c);
      }
    }
    sb.append('"');
    return sb.toString();
  }
} // ViewAttachment class
