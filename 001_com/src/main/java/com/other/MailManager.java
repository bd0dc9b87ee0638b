/*
 * Queues outgoing email and sends it from a background thread, and works out who should receive
 * each bug notification. Callers either push a ready MailMessage or call sendMail, which gathers
 * logins, groups and addresses as EmailStruct entries and feeds them one at a time to
 * sendNotification; that method builds per-recipient messages and pushes them onto the shared
 * queue. The thread in run pops each message, turns it into a MIME message through setupMsg and
 * one of the body builders, and hands it to JavaMail. Static vectors (lastNotified, lastSkipped,
 * mOneEmailToExternal) keep state across calls until their reader or flush methods drain them.
 */
package com.other;

import com.sun.mail.smtp.SMTPSSLTransport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Extends Thread so the single instance is also the sending loop; the constructor is private, so
 * callers reach it through getInstance and the static helpers.
 */
public class MailManager
    extends Thread
{
  /**
   * Created lazily on the first getInstance call and replaced by getInstance when its thread has
   * stopped.
   */
  private static MailManager instance = null;
    
  
  private MailManager () {}
  
  /**
   * Synchronized and re-checks instance under the class lock, so two threads calling getInstance
   * at the same moment still share one started thread.
   */
  private static synchronized MailManager createInstance() {
    if (instance != null) return instance;
    MailManager nInstance = new MailManager();
    // the manager runs as its own thread
    nInstance.start();
    // Assigned only after start, so the isAlive check in getInstance sees a running thread rather
    // than a not-yet-started one.
    instance = nInstance;
    return instance;
  }

  /*
   * We need to check for the case where the singleton exits unexpectedly.
   */
  public static MailManager getInstance() {
    // A null instance means no thread exists yet; a dead one is replaced below.
    if (instance == null) {
      instance = createInstance();
    } else if (!instance.isAlive()) {
      ExceptionHandler.addMessage("MailManager quit?  Restarting now.");
      
      // messages still in queue are handed to the new thread
      MailManager nInstance = new MailManager();
      // The new thread takes over the same Vector object, so messages pushed to the stopped
      // instance are still sent, in their original order.
      nInstance.messageQueue = instance.messageQueue;
      instance = nInstance;
      instance.start();
    }
    
    return instance;
  }

  /**
   * FIFO queue of MailMessage objects: push appends at the end and pop removes index 0, both
   * synchronized on the instance, so the sender thread and request threads can use it at the same
   * time.
   */
  private Vector messageQueue = new Vector();

  public static String ADDRESSTOKE = "\t,\r\n;"; // delimiters between addresses in a list
  /**
   * run still pops each message while this is set, so messages leave the queue without reaching
   * the transport.
   */
  public static boolean mTestFlag = false;  // when set, messages are queued but not sent
  /**
   * Byte budget for all attachments of one message in buildMultipartBody; an attachment that would
   * take the running total over it is skipped while later smaller ones may still fit, e.g.
   * 30,000,000 is added, 20,000,000 is skipped, then 10,000,000 is added for a total of
   * 40,000,000.
   */
  public static int ATTACHMENTS_LIMIT = 48000000;

  /**
   * Wraps lines over a certain length
   * @param msg the message to be processed
   * @return the message with no line containing over 968 characters
   */
  protected static String wrapText(String msg) {
    // Plain text goes through the HTML-aware wrapper as well, so a long line is split at the 968
    // limit and any of its four break tags still ends a line.
    return wrapHtmlText(msg, 968);
  }

  /**
   * Wraps lines over a certain length, allows <br> before line breaks added
   * in to long text.  HTML </p>, </tr> and </table> also allowed between
   * @param msg The text to be broken into lines
   * @param len The number of characters allowed on a line (longest length)
   * @return the text with line breaks added
   */
  protected static String wrapHtmlText(String msg, int len) {
    final int LEN = len;
    StringBuffer ret = new StringBuffer();
    StringBuffer line = new StringBuffer();
    // Tags after which a line may end; each is tested case-insensitively at every '<', so <BR>
    // counts the same as <br>.
    String s[] = new String[] { "<br>", "</p>", "</table>", "</tr>" };
    // The extra newline makes the last piece of text end a line and get flushed into ret, since
    // text is only copied to ret when a line ends.
    msg = msg + "\n";
    for (int i = 0; i < msg.length(); i++) {
      char ch = msg.charAt(i);
      // Only '<' and newline can end a line, so every other character is simply collected into the
      // current line.
      if (ch == '<' || ch == '\n') {
        int len2 = 1;
        for (int j = 0; j < s.length; j++) {
          // At most one of the four tags can match at a position, since they differ by their
          // second character; len2 stays 1 when none matches.
          if (msg.regionMatches(true, i, s[j], 0, s[j].length())) {
            len2 = s[j].length();
          }
        }
        // A break tag ends the line: "a<BR>b" becomes "a<BR>\n" followed by "b\n" from the final
        // newline.
        if (len2 > 1) {
          line.append(msg.substring(i, i + len2));
          // An overlong line is handed to wrapLines, which ends every piece with CRLF itself, so
          // no extra newline is added in that case.
          if (line.length() > LEN) {
            line = wrapLines(line.toString(), LEN);
          } else {
            line.append('\n');
          }
          ret.append(line.toString());
          line = new StringBuffer();
          // Skips the rest of the tag; the loop's own increment then moves past its last
          // character.
          i = i + len2 - 1;
        } else if (ch == '\n' && ch != '<') {
          line.append(ch);
          if (line.length() > LEN) {
            line = wrapLines(line.toString(), LEN);
          }
          ret.append(line.toString());
          line = new StringBuffer();
        } else {
          line.append(ch);
        }
      } else {
        line.append(ch);
      }
    }
    return ret.toString();
  }

  /**
   * Breaks a single overlong line into lines of at most len characters.
   * Called by wrapHtmlText
   */
  protected static StringBuffer wrapLines(String msg, int len) {
    // Putting every tag at a line start lets the pattern below, which works line by line, see each
    // tag from its first character.
    msg = RegexUtil.replaceAll(msg, "<", "\r\n<");  // html tag can't be broken in half
    StringBuffer ret = new StringBuffer();
    // Each match is up to len characters ending in a non-whitespace character, plus one trailing
    // hyphen or space if present; \G continues from the end of the previous match and ^ restarts
    // after each line break. For len 5, "abcdefgh" gives "abcde" and "fgh", each followed by CRLF.
    Pattern p = Pattern.compile("(?:^|\\G)[^\\n]{0,"+(len-1)+"}\\S(?:-| |$)?", Pattern.MULTILINE); // \S = captures non-whitespace only.
    Matcher m = p.matcher(msg);
    while (m.find()) {
      ret.append(m.group());
      if (!m.group().endsWith("\n")) {
        ret.append("\r\n");
      }
    }
    return ret;
  }
  
  /**
   * Fills the envelope and headers of msg from the context properties and mailMsg, then normalises
   * mailMsg's content in place; sendEmailFromRun calls it before building the body, so the
   * wrapping and cid rewriting done here reach the body builders.
   */
  public void setupMsg(Properties props, MailMessage mailMsg, MimeMessage msg, String systemCharset)
      throws AddressException, MessagingException, UnsupportedEncodingException
  {
    // The sender comes from the context's "from" property, falls back to a fixed name when that is
    // empty, and is overridden by the message's own mFrom when one is set.
    String from = (String)props.get("from");
    
    if (from == null || from.length() == 0) {
      from = "FastBugTrack";
    }
    if (mailMsg.mFrom != null && mailMsg.mFrom.length() > 0) {
      from = mailMsg.mFrom;
    }
    
    // fromName, when present, becomes the display name next to the sender address.
    String fromName = (String)props.get("fromName");
    
    if (from == null || from.length() == 0) msg.setFrom(new InternetAddress(from));
    else msg.setFrom(new InternetAddress(from, fromName));
    
    // To is parsed as a comma-separated list; CC and BCC are set only when they are non-empty.
    InternetAddress ia[] = InternetAddress.parse(mailMsg.mTo);
    msg.setRecipients(Message.RecipientType.TO, ia);

    if (mailMsg.mCC != null && mailMsg.mCC.length() > 0) {
      InternetAddress cc[] = InternetAddress.parse(mailMsg.mCC);
      msg.setRecipients(Message.RecipientType.CC, cc);
    }

    if (mailMsg.mBCC != null && mailMsg.mBCC.length() > 0) {
      InternetAddress bcc[] = InternetAddress.parse(mailMsg.mBCC);
      msg.setRecipients(Message.RecipientType.BCC, bcc);
    }

    msg.setSentDate(new Date());

    // With a system charset the subject is MIME-encoded in that charset; without one it is set as
    // given.
    if (systemCharset != null && systemCharset.length() > 0) {
      msg.setSubject(MimeUtility.encodeText(mailMsg.mSubject, systemCharset, null)); // null = default encoding
    } else {
      msg.setSubject(mailMsg.mSubject);
    }
    
    String text = null;
    
    if (mailMsg.mContentType != null && mailMsg.mContent != null) {
      // emoticon images are sent inline and referenced by content id
      mailMsg.mContent = StringUtils.replaceAll(mailMsg.mContent.toString(), "tiny_mce/plugins/emotions/img/", "cid:");
    }
    
    // Multipart content is left as built; only string content with a content type, and string
    // alternate content, are wrapped to the line limit.
    if (mailMsg.mContent instanceof Multipart) {
      ;
    } else {
      text = (String)mailMsg.mContent;
      if (mailMsg.mContentType != null && text != null) {
        mailMsg.mContent = wrapText(text);
      }
    }
    
    text = (String)mailMsg.mAlternateContent;
    if (text != null)   mailMsg.mAlternateContent = wrapText(text);
  }
  
  /**
   * Guesses a MIME type from the file name alone, through the JavaBeans Activation type map; an
   * empty or null answer becomes application/octet-stream.
   */
  public static String tryToGetContentType(String filename) {
    String content = "";
    File f = new File(filename);
    
    MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
    content = fileTypeMap.getContentType(f);
    if (content == null || content.length() == 0) content = "application/octet-stream";
    return content;
  }

  /**
   * @return true if folder+name resolves to a file below folder (the working directory when folder is empty)
   */
  private static boolean isInsideFolder(String folder, String name) {
    try {
      // Both paths are made canonical, so ".." and symbolic links are resolved before comparing;
      // an empty folder means the working directory.
      File base = new File(folder.length() == 0 ? "." : folder).getCanonicalFile();
      File target = new File(folder + name).getCanonicalFile();
      // Requires the separator after the base path, so the folder itself and a sibling such as
      // "com/otherX" do not count; with folder "com/other/" the name "../x.gif" resolves outside
      // and gives false, while "H.gif" gives true.
      return target.getPath().startsWith(base.getPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Attaches each image referenced as src="cid:NAME" in HTML content to mp as a part whose
   * Content-ID is <NAME>, so mail clients can show the image inline; setupMsg rewrites the
   * emoticon paths to cid: references before this runs.
   */
  private void embedInlineImages(MailMessage mailMsg, MimeMessage msg, Multipart mp)
      throws MessagingException
  {
    if (mailMsg == null) return;
    if ("text/html".equals(mailMsg.mContentType))  {
      String contentHtml = (String)mailMsg.mContent;
      // Records names already attached, so an image used many times in the HTML is added only
      // once.
      Hashtable imagesFound = new Hashtable();
      int j = 0;
      // each src="cid:..." reference gets its image attached once
      while ((j = contentHtml.indexOf("src=\"cid:", j)) >= 0) {
        // Nine is the length of src="cid:, so j now points at the first character of the image
        // name.
        j = j + 9;
        int j2 = contentHtml.indexOf('"', j);
        if (j2 >= 0) {
          String filename = contentHtml.substring(j, j2);
          if (filename != null && filename.length() > 0) {
            if (!imagesFound.containsKey(filename)) {
              imagesFound.put(filename, true);
              String contentType = "image/gif";
              // The type comes from the text after the first dot: "H.gif" gives image/gif, "a.JPG"
              // gives image/jpeg, and a name without a dot stays image/gif.
              int k = filename.indexOf('.');
              if (k >= 0) {
                String ext = filename.substring(k+1).toLowerCase();
                if ("jpg".equals(ext)) contentType = "image/jpeg";
                else contentType = "image/"+ext;
              }
                              
              try {
                MimeBodyPart mbp = new MimeBodyPart();
                InputStream is = null;
                // Sources are tried in order: the ZipReader and then a file under com/other/, a
                // file relative to the working directory when it exists, then the emoticon folder
                // in the ZipReader and on disk; each is used only when isInsideFolder accepts the
                // name for that folder.
                if (isInsideFolder("com/other/", filename)) {
                  is = ZipReader.getInstance("").readFile("com/other/"+filename);
                  if (is == null) {
                    try {
                      is = new FileInputStream("com/other/"+filename);
                    } catch (Exception e) {;}
                  }
                }
                if (is == null && isInsideFolder("", filename) && new File(filename).exists()) {
                  is = new FileInputStream(filename);
                }
                if (is == null && isInsideFolder("tiny_mce/plugins/emotions/img/", filename)) {
                  is = ZipReader.getInstance("").readFile("tiny_mce/plugins/emotions/img/"+filename);
                  if (is == null) {
                    is = new FileInputStream("tiny_mce/plugins/emotions/img/"+filename);
                  }
                }
                // When no source yields a stream the reference is left without an image part; a
                // failure on one image is logged and the scan continues with the next reference.
                if (is != null) {
                  int len = is.available();
                  byte buf[] = new byte[len];
                  is.read(buf, 0, len);
                  is.close();
                  ChartDataSource cds = new ChartDataSource(buf, contentType);
                  mbp.setDataHandler(new DataHandler(cds));
                  mbp.setFileName(filename);
                  mbp.setHeader("Content-ID", "<"+filename+">");
                   
                  mp.addBodyPart(mbp);
                } 
              } catch (Exception e) { 
                ExceptionHandler.handleException(e);
              }
            }
          }
          // Resumes searching after the closing quote; when no quote follows, j stays past "cid:",
          // so the same reference is not found again and the loop still moves forward.
          j = j2;
        }
      }                 
    }   
  }


  /**
   * Builds the body used when the bug has attachments: a related multipart holds the text or HTML
   * plus inline images, and when any attachment qualifies it becomes the first part of a mixed
   * multipart followed by the attachment parts.
   */
  private void buildMultipartBody(
      MailMessage mailMsg, MimeMessage msg, String systemCharset, BugManager bm, Vector attachments) throws MessagingException
  {
    MimeBodyPart mbp;
    Multipart mp = null;

    mp = new MimeMultipart("related");
    
    // HTML or typed content gets one part with the charset headers; content without a content type
    // is already a Multipart and replaces mp; no content at all falls back to mMessageText as
    // plain text.
    if (mailMsg.mContent != null) {
      if (mailMsg.mContentType != null) {
        mbp = new MimeBodyPart();
        mbp.setContent(mailMsg.mContent, mailMsg.mContentType);
        if (systemCharset != null && systemCharset.length() > 0) {
          mbp.setHeader("Content-Transfer-Encoding", "8bit");   
          mbp.setHeader("Content-Type",  "text/html;charset=\""+systemCharset+"\";format=flowed"); 
        }
        mp.addBodyPart(mbp);
      } else {
        // without a content type the content is already a multipart
        mp = (Multipart)mailMsg.mContent;
      }
    } else {
      mbp = new MimeBodyPart();
      mbp.setText(mailMsg.mMessageText);
      if (systemCharset != null && systemCharset.length() > 0) {
        mbp.setHeader("Content-Transfer-Encoding", "8bit");
        mbp.setHeader("Content-Type",  "text/plain;charset=\""+systemCharset+"\";format=flowed");
      }
      mp.addBodyPart(mbp);
    }
    
    if (mailMsg.mContent != null) embedInlineImages(mailMsg, msg, mp);
    
    int totalBytesToAdd = 0;
    Multipart mp2 = new MimeMultipart("mixed");
    boolean noAttachToReturn = true;
    
    // Walks the bug's attachments in their stored order, so when the size budget runs out the
    // earlier ones are the ones kept.
    Enumeration enm = attachments.elements();
    while (enm.hasMoreElements()) {
      AttachmentDescriptor ad = (AttachmentDescriptor)enm.nextElement();
      if (mailMsg.mEntryDate > ad.mAttachmentDate.getTime()) continue; // only attachments added since this message's entry
        
      // Attachments without an original file name are not sent.
      if (ad.mOriginalFilename.length() == 0) continue;      
      
      // The related body is wrapped into the mixed multipart on the first qualifying attachment,
      // even when that attachment is then skipped for size, so such a message is still sent as
      // multipart/mixed.
      if (noAttachToReturn) {
        noAttachToReturn = false;
        mbp = new MimeBodyPart();
        mbp.setContent(mp);
        mp2.addBodyPart(mbp);
      }

      long bytes = ad.getFileSize();
      // Skipped attachments do not count toward the total, so later, smaller attachments can still
      // be added.
      if (totalBytesToAdd + bytes > ATTACHMENTS_LIMIT) continue;
      totalBytesToAdd += bytes;
      try {
        mbp = new MimeBodyPart();
        String fileContent = bm.getAttachmentContent(ad);
        String contentType = ad.mContentType;
        // A stored content type wins; otherwise the type is guessed from the original file name.
        if (contentType == null || contentType.length() == 0) {
          contentType = tryToGetContentType(ad.mOriginalFilename);
        }
        ChartDataSource cds = new ChartDataSource(fileContent, contentType);
        mbp.setDataHandler(new DataHandler(cds));
        mbp.setFileName(ad.mOriginalFilename);
        mp2.addBodyPart(mbp);
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
    // Mixed is used only when at least one attachment passed the date and name checks; otherwise
    // the related multipart is the whole body.
    if (!noAttachToReturn) {
      msg.setContent(mp2);
    } else {
      msg.setContent(mp);
    }
  }

  /**
   * A null content type means the content is a Multipart, the same convention the other body
   * builders use.
   */
  private BodyPart createBodyPart(Object content, String contentType) throws MessagingException {
    MimeBodyPart mp = new MimeBodyPart();
    if (contentType != null) {
      mp.setContent(content, contentType);
    } else {
      mp.setContent((Multipart)content);
    }
    return mp;
  }

  /**
   * Builds and sends one message taken off the queue.
   * @param mailMsg the message to send
   * @throws Exception
   */
  public void sendEmailFromRun(MailMessage mailMsg) throws Exception {
    Properties props = ContextManager.getGlobalProperties(mailMsg.mContextId);
    // When copiedSMTPFromBase is not yet set, AdminSMTP.mirrorSmtpSettings may fill these
    // properties before the server settings are read, as canSendEmail does.
    if (props.get("copiedSMTPFromBase") == null) AdminSMTP.mirrorSmtpSettings(props);
    
    String host = (String)props.get("smtpserver");
    String portStr = (String)props.getProperty("smtpPortOverride");
    int port = 25;
    try { 
        // A missing or non-numeric smtpPortOverride throws here and leaves the port at 25.
        port = new Integer(portStr).intValue(); 
    } catch (Exception e) {
        // ignore
    }
    String smtpUserName = props.getProperty("smtpusername");
    String smtppassword = props.getProperty("smtppassword");
    
    String systemCharset = MyByteArrayOutputStream.getSystemCharset();
    
    // The stored password is kept in a form that AdminMailServer.decrypt turns back into the value
    // sent to the server.
    if (smtppassword != null) {
        smtppassword = AdminMailServer.decrypt(smtppassword);
    }
    
    Properties javaMailProperties = new Properties();
    javaMailProperties.put("mail.smtp.host", host);
    // Both connection and read timeouts are sixty seconds, so an unreachable server stalls the
    // sender thread for a bounded time.
    javaMailProperties.put("mail.smtp.connectiontimeout", "60000");
    javaMailProperties.put("mail.smtp.timeout", "60000");
    
    // SMTP authentication is enabled only when a user name is configured; the send step below uses
    // the same test.
    if (smtpUserName != null && smtpUserName.length() > 0)
      javaMailProperties.put("mail.smtp.auth", "true");

    Session s = Session.getInstance(javaMailProperties, null);
    
    MimeMessage msg = new MailMessageWithHeaders(s);
    
    setupMsg(props, mailMsg, msg, systemCharset);
    
    MimeBodyPart mbp;
    Multipart mp;
    
    BugManager bm = ContextManager.getBugManager(mailMsg.mContextId);
    
    Vector attachments = null;
    // Attachments are looked up only for a positive bug id; a failed lookup is ignored and the
    // message goes out without them.
    try {
      if (mailMsg.mBugId > 0) {
        attachments = bm.getAttachments(mailMsg.mBugId);
      }
    } catch (Exception e) {;}
    // The attachment layout needs enableAttachments set and at least one attachment; everything
    // else uses the layouts below.
    if (attachments != null && props.get("enableAttachments") != null && attachments.size() > 0) {
      buildMultipartBody(mailMsg, msg, systemCharset, bm, attachments);
    } else {           
      if (mailMsg.mContent != null) {
        // With alternate content both versions go into a multipart/alternative, main content first
        // and alternate second, each typed by createBodyPart.
        if (mailMsg.mAlternateContent != null) {
          MimeMultipart mpArr = new MimeMultipart("alternative");

          BodyPart bp1 = createBodyPart(mailMsg.mContent, mailMsg.mContentType);
          BodyPart bp2 = createBodyPart(mailMsg.mAlternateContent, mailMsg.mAlternateContentType);
  
          mpArr.addBodyPart(bp1);
          mpArr.addBodyPart(bp2);
          
          msg.setContent(mpArr);
        } else if (mailMsg.mContentType != null) {
          String ctypeforSetter = mailMsg.mContentType;
          // html goes into a related multipart so inline images can be attached
          if (mailMsg.mContentType.indexOf("text/html") >= 0) {
            mp = new MimeMultipart("related");
            mbp = new MimeBodyPart();

            if (systemCharset != null && systemCharset.length() > 0) {
              ctypeforSetter = "text/html;charset=\""+systemCharset+"\";format=flowed";
              mbp.setHeader("Content-Transfer-Encoding", "8bit");
              mbp.setHeader("Content-Type", ctypeforSetter);
            }
            mbp.setContent(mailMsg.mContent, ctypeforSetter);            
            
            mp.addBodyPart(mbp);
                 
            embedInlineImages(mailMsg, msg, mp);
            msg.setContent(mp, ctypeforSetter);
          } else {
            if (systemCharset != null && systemCharset.length() > 0) {
              ctypeforSetter = "text/html;charset=\""+systemCharset+"\";format=flowed";
              msg.setHeader("Content-Transfer-Encoding", "8bit");
              msg.setHeader("Content-Type",  ctypeforSetter);
            }
            msg.setContent(mailMsg.mContent, mailMsg.mContentType);
          }
        } else {
          // without a content type the content is a Multipart
          msg.setContent((Multipart)mailMsg.mContent);
        }
      } else {
        // Without content the plain text mMessageText is the whole body, sent in the system
        // charset.
        msg.setText(mailMsg.mMessageText, systemCharset);
        if (systemCharset != null && systemCharset.length() > 0) {
          msg.setHeader("Content-Transfer-Encoding", "8bit");
          msg.setHeader("Content-Type",  "text/plain;charset=\""+systemCharset+"\";format=flowed");
        }
      }
    }
         
    // Updates the message headers to match the content set above before it is handed to the
    // transport.
    msg.saveChanges();

    // With mTestFlag the message is still fully built, so errors in building it still surface, but
    // nothing is sent and the pause is skipped.
    if (!mTestFlag) {
      if (smtpUserName == null || smtpUserName.length() == 0) {
        Transport.send(msg);
      } else {
        // Authenticated sends use the smtps transport when smtpUseSSL is set and plain smtp
        // otherwise; both connect with the override port and send to every To, CC and BCC
        // recipient.
        boolean secure = props.get("smtpUseSSL") != null;
        if (secure) {
          SMTPSSLTransport tr = (SMTPSSLTransport)s.getTransport("smtps");
          tr.connect(host, port, smtpUserName, smtppassword);
          tr.sendMessage(msg, msg.getAllRecipients());
          tr.close();
        } else {
          Transport tr = s.getTransport("smtp");
          tr.connect(host, port, smtpUserName, smtppassword);
          tr.sendMessage(msg, msg.getAllRecipients());
          tr.close();
        }
      }
      
      // pause between sends
      Thread.sleep(2000);
    }    
  }
  
  /**
   * Loops until BugTrack.mExitFlag is set, sleeping five seconds whenever the queue is empty; a
   * message is sent only when its context passes canSendEmail, and a failed send is logged with
   * its recipients and subject and is not queued again, so one bad message does not stop the loop.
   */
  public void run() {
    while (!BugTrack.mExitFlag) {
      try {
        MailMessage mailMsg = pop();
        if (mailMsg == null) {
          try {
            Thread.sleep(5000L);
            continue;
          } catch (Exception e) {
            ExceptionHandler.handleException(e);
            continue;
          }
        }
        
        if (!mTestFlag) {
          try {
            if (canSendEmail(mailMsg.mContextId)) {
              sendEmailFromRun(mailMsg);
            }
          } catch (Exception e) {
            ExceptionHandler.addMessage("Error occurred when sending mail to ["+mailMsg.mTo+"]\nSubject: "+mailMsg.mSubject);
            ExceptionHandler.handleException(e);
          }
        }
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
  }
  
  /**
   * Push an email onto the queue of items to be emailed. All threads should call
   * this if they need an email to be sent.
   */
  public synchronized void push(MailMessage mailMsg)
  {
    messageQueue.addElement(mailMsg);
  }
  
  /**
   * Fetch the oldest email stored in the queue
   * @return null if none are there
   */
  public synchronized MailMessage pop() {
    // An empty queue returns null rather than waiting, which run answers with its five-second
    // sleep.
    if (messageQueue.size() == 0) return null;
    MailMessage mm = (MailMessage)messageQueue.elementAt(0);
    messageQueue.removeElementAt(0);
    return mm;
  }
  
  public static String getHostUrl() {   
    Hashtable globals = ContextManager.getGlobalProperties(0);
    String ip = (String)globals.get("externalHostname"); 
    String urlPrefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null); 
    // unset or blank (as the server settings form saves it), the port is the one the server listens on
    Object port = globals.get("BugTrack.port") != null && !"".equals(globals.get("BugTrack.port")) ? globals.get("BugTrack.port") : "" + BugTrack.port;
    try {
      if (ip == null || ip.equals("")) {
        InetAddress addr = InetAddress.getLocalHost();
        // Get IP Address
        ip = "" + addr.getHostAddress();
      }
      String hostName = "";
      if (urlPrefix != null && (urlPrefix.startsWith("https://") || urlPrefix.startsWith("http://"))) {
        hostName = urlPrefix;
      } else {
        hostName = "http://" + ip + ":" + port;
      }
      return hostName;   
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      if (urlPrefix != null && urlPrefix.startsWith("https://")) {
        return "https://localhost:"+port;
      } else {
        return "http://localhost:"+port;
      }
    }
  }
  
  public static void populateStandardsForEmail(Request r) {
    int contextId = ContextManager.getContextId(r);
    String externalUrl = getHostUrl();
    String addRandom = "" + System.currentTimeMillis();
    r.mCurrent.put("externalUrl", externalUrl);
    String urlPrefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);
    if (urlPrefix != null  &&
        !urlPrefix.startsWith("http://") && !urlPrefix.startsWith("https://")) {
      urlPrefix = externalUrl + urlPrefix;      
    }
    String urlPrefixFile = HttpHandler.subst("<SUB sURLPREFIXFILE>", null, null);    
    if (urlPrefixFile == null) urlPrefixFile = "";
    r.mCurrent.put("URLADD",
        urlPrefix
        + "/" +
        urlPrefixFile + "?rand=" + addRandom + "&CONTEXT=" + contextId);             
    
    // SESSION is blanked, so links placed in mail carry no session value.
    r.mCurrent.put("SESSION", "");
    
    r.mCurrent.put("SHORTURL",
        urlPrefix
            + "/" + urlPrefixFile);
    
    r.mCurrent.put("RANDOM", "&rand="+addRandom);
  }
  
  
  
  /**
   * Adds the bug id and notification markers to the request and lets ViewBug.addViewBugLinks add
   * the bug's links; a failure is logged rather than thrown, so a notification can still be built
   * without links.
   */
  public static void populateNotificationLinks(BugStruct bug, Request r) {
    try {
      populateStandardsForEmail(r);
      if (bug != null) {
        r.mCurrent.put("bugId", bug.mId + "");
      }
      r.mCurrent.put("addExtraLinks", "1");
      r.mCurrent.put("FOR_NOTIFICATION", "1");
      ViewBug.addViewBugLinks(r);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Puts the stylesheet contents, wrapped in an html comment, into cssContents.
   */
  public static void populateCSS(Request r) {
    String styleName = (String)ContextManager.getGlobalProperties(r).get("styleName");
    try {
      // The stylesheet named by styleName is read from the ZipReader first and from disk when the
      // ZipReader has no such entry.
      InputStream is = ZipReader.getInstance("").readFile(styleName);
      if (is == null) is = new FileInputStream(styleName);
      if (is != null) is = new BufferedInputStream(is);
      byte fileBuffer[] = new byte[63000];
      int k;
      int k1 = 0;
      // Fills a fixed 63000-byte buffer and stops when read returns zero or less; a longer
      // stylesheet is cut at 63000 bytes.
      do {
        k = is.read(fileBuffer, k1, 63000-k1);
        if (k > 0) k1 += k;
      } while (k > 0);
      r.mCurrent.put("cssContents", "<!-- "+new String(fileBuffer, 0, k1)+" -->");
      is.close();
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }
  
  
  /**
   * Fills the request with everything the notification template needs
   * @param bug
   * @param r
   */
  public static void populateNotification (BugStruct bug, Request r) {
    populateNotificationLinks(bug, r);
    populateCSS(r);


    Login.verifyOptionalSettings(r);

    try {
      r.mCurrent.put("bugId", bug.mId+"");
      r.mCurrent.put("page", "com.other.ViewBug");
      r.mCurrent.put("populatingNotification", "1");
      // Without a recipient profile the history is shown in reversed detail order.
      if (r.mLongTerm.get("userProfile") == null) {
        r.mCurrent.put("DetailReversed", "true");
      }
      
      r.mCurrent.put("HideLinks", "true");
      HttpHandler.getInstance().processChain(r);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Returns the configured server name whether or not it looks usable; the check only decides
   * whether a diagnostic line is printed.
   */
  public static String canSendEmailString() {
    String server = (String)ContextManager.getGlobalProperties(0).get("smtpserver");
    if (server != null && server.length() != 0 && server.indexOf("xyz") <= 0) return server;
    System.err.println("canSendEmailString FALSE: "+server);
    return server;
  }

  public static boolean canSendEmail() {
    return canSendEmail(0);
  }
  
  /**
   * Returns true only when the context has a non-empty SMTP server name without "xyz" after its
   * first character; mirrorSmtpSettings may fill the context's properties first, as in
   * sendEmailFromRun.
   */
  public static boolean canSendEmail(int contextId) {
      
    Properties globals = ContextManager.getGlobalProperties(contextId);
      
    if (globals.get("copiedSMTPFromBase") == null) AdminSMTP.mirrorSmtpSettings(globals);
    String test = (String)globals.get("smtpserver");
    // a server name containing "xyz" is treated as a placeholder
    if (test == null || test.length() == 0 || test.indexOf("xyz") > 0) return false;
    return true;
  }
  
  /**
   * Adds an EmailStruct to mails for each address of each filter the bug passes. A filter counts
   * when it emails its owner or has a notify list; with the email flag and a known owner, the
   * owner replaces the notify list. Entries refused by okToSendToUser are left out, and a failing
   * filter is logged and skipped.
   */
  private static void addFilterRecipients(BugManager bm, BugStruct bug, Vector mails, Request r) {
    Enumeration filtersEnum = bm.getAllFilters();
    while (filtersEnum.hasMoreElements()) {
      try {
        FilterStruct fs =  (FilterStruct)filtersEnum.nextElement();
        if (fs.mEmailFlag || (fs.mNotifyList != null && fs.mNotifyList.length() > 0)) {
          String notifyList = fs.mNotifyList;
          String notifyUser = fs.mFilterOwner;
          if (fs.mEmailFlag && notifyUser != null) {
            notifyList = notifyUser;
          }

          if (fs.bugPass(bug, r)) {
            HookupManager.getInstance().callHookup("com.other.MailManager.checkFilters", r, fs);
            
            StringTokenizer st = new StringTokenizer(notifyList, ADDRESSTOKE);
            while (st.hasMoreElements()) {
              String notifyObject = (String)st.nextElement();
              if (!okToSendToUser(notifyObject, bm, bug)) continue;
              String followUp = "";
              // Reasons for filters that are not system filters also name the filter's owner.
              if (!fs.mSystemFilter) {
                followUp = " (<SUB sFilterOwnedBy> "+fs.mFilterOwner+")";
              }
              mails.addElement(new EmailStruct(notifyObject, "<SUB sFilterNotifyList> : "+fs.mFilterName+followUp));
            }
          } 
            
        }
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }    
  }
  
  
  /**
   * @param bm the manager of the context whose doNotSendList is checked
   * @param notify a login or email address
   * @return true if the address, or an address of the user's profile, is on the do-not-send list
   */
  public static boolean doNotSend(BugManager bm, String notify) {
    // Uses the do-not-send list of the manager's own context; an empty or blank list means nothing
    // is blocked.
    Hashtable globals = ContextManager.getGlobalProperties(bm.mContextId);
    
    String check = (String)globals.get("doNotSendList");
    
    if (check == null || check.trim().length() == 0) return false;
    
    UserProfile up = bm.getUserProfile(notify);
    
    String altAddress = null;
    
    if (up != null) {
       notify = up.es1.recipient;
       altAddress = up.es2.recipient;
    }
    
    StringTokenizer st = new StringTokenizer(check, ADDRESSTOKE);
    while (st.hasMoreElements()) {
      String totalProhibit = st.nextToken();
      // Each token is compared exactly, including case, against both addresses.
      if (totalProhibit.equals(notify) || totalProhibit.equals(altAddress)) return true;
    }
    return false;
  }
  
  
  /**
   * Decides whether notifyObject may receive mail about bug. Blocked addresses give false; a
   * negative bug id or an entry with no profile gives true; for a profile the bug must pass the
   * filters of the user's groups, or FilterStruct.checkSecurityBypass must allow it, using a
   * request built as that user.
   */
  public static boolean okToSendToUser(String notifyObject, BugManager bm, BugStruct bug) {
    if (doNotSend(bm, notifyObject)) return false;
    if (bug.mId < 0) return true;
    
    UserProfile up = bm.getUserProfile(notifyObject);
    if (up == null) return true; // not a profile (plain address)
      
    // the user's group filters decide whether the bug is visible to them
    Request r = new Request();
      
    r.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
      
      
    Vector groups = up.getGroups();
        
    // The request carries the user's login and groups so the filters and the bypass check are
    // evaluated as that user.
    r.mLongTerm.put("login", up.mLoginId);
    r.mLongTerm.put("group", groups);

    Vector filters = new Vector();
    for (Enumeration e = groups.elements(); e.hasMoreElements();) {
      String group = (String)e.nextElement();
      Group g = bm.getGroup(group);
      if (g == null) continue;
      FilterStruct fs = g.getFilter();
      if (fs == null) {
        // a group without a filter sees everything
        filters = new Vector();
        break;
      }

      // Closed bugs are not hidden for this check, so notifications about closing a bug still pass
      // the filter.
      fs.mHideClosed = false;
      // The static reqGettingFilter is set before the filters run, so they see this user's
      // request.
      FilterStruct.reqGettingFilter = r;
      filters.addElement(fs);
    }
    
    // An empty filter list, from no groups, only unknown groups or a group without a filter, lets
    // the bug through.
    if (!filters.isEmpty() && !FilterStruct.bugPassesFilters(filters,bug)) {
      if (!FilterStruct.checkSecurityBypass(r, bug)) return false;
    }
    
    return true;
  }
  
  /**
   * Queues a ready-made message; returns false without queueing when the context cannot send mail.
   */
  public static boolean sendMail(MailMessage mm) {
    if (!canSendEmail(mm.mContextId)) return false;
    MailManager.getInstance().push(mm);
    return true;
  }

  public static boolean sendMail(String notifyList, BugStruct bug, String subject) {
    return sendMail(notifyList, bug, subject, null);
  }
  
  /**
   * Each of these overloads builds a fresh request for the bug's context with VALIDSESSION set,
   * then delegates to the full sendMail.
   */
  public static boolean sendMail(String notifyList, BugStruct bug, String subject, WorkflowStruct ws) {
    Request r = new Request();
    r.mLongTerm.put("VALIDSESSION", "1");
    r.mLongTerm.put("CONTEXT", new Integer(bug.mContextId));
    
    return sendMail(notifyList, bug, subject, ws, null, r);
  }
  
  public static boolean sendMail(String notifyList, BugStruct bug, String subject, WorkflowStruct ws, 
      Hashtable hashtable) {
    Request r = new Request();
    r.mLongTerm.put("VALIDSESSION", "1");
    r.mLongTerm.put("CONTEXT", new Integer(bug.mContextId));
    
    return sendMail(notifyList, bug, subject, ws, hashtable, r);
  }
  
  public static boolean sendMail(String notifyList, BugStruct bug, String subject, WorkflowStruct ws,
      Request r) {
    return sendMail(notifyList, bug, subject, ws, null, r);
  }

  /**
   * Collects every recipient of a bug notification and sends it. Entries are gathered in order:
   * notifyList, selected-user fields, the bug's notify list, one-time notify and attendee lists
   * from the request, the workflow list, then filter recipients. The submitter is pre-marked as
   * handled unless exempt, and sendNotification is called until the list is empty. Returns false
   * only when the context cannot send mail.
   */
  public static boolean sendMail(String notifyList, BugStruct bug, String subject, WorkflowStruct ws,
      Hashtable hashtable, Request r) {
    int contextId = ContextManager.getContextId(bug, r);
    
    if (!canSendEmail(contextId)) return false;
    
    BugManager bm = ContextManager.getBugManager(contextId);
      
    boolean eventFlag = false;
    String eventMessage = "";
    // With an "event" entry the reasons name the event, the bug, one-time and attendee lists are
    // used only when eventNotify is also present, and filter recipients are not added.
    if (hashtable != null) {
      eventFlag = hashtable.get("event") != null;
      if (hashtable.get("eventMessage") != null) {
        eventMessage = (String)hashtable.get("eventMessage");
      }
    }
    
    String notifyReason;
      
    Vector mails = new Vector();
    
    notifyReason = "Assigned To";
    
    if (eventFlag && notifyList != null) {
      notifyReason = "<SUB sEventReason> "+hashtable.get("event");
    }
    
    if (notifyList != null) mails.addElement(new EmailStruct(notifyList, notifyReason));
    
    // Only user fields with mType 6 and mNotifySelectedUser set contribute; a Vector value adds
    // one entry per element, any other value one entry.
    if (bug.mUserFields != null && bug.mUserFields.size() > 0) {
      Enumeration e = bug.mUserFields.keys();
      for (; e.hasMoreElements(); ) {
        Integer ids = (Integer)e.nextElement();
        UserField fs = bm.getField(ids.intValue());
        // fields of type 6 hold selected users
        if (fs.mType == 6 && fs.mNotifySelectedUser) {
          Object value = bug.getUserField(fs.mId);
          if (value instanceof Vector) {
            Vector v = (Vector)value;
            for (int i = 0; i < v.size(); i++) {
              mails.addElement(new EmailStruct((String)v.elementAt(i), "<SUB sNotifySelectedUser>"));
            }
          } else {
            mails.addElement(new EmailStruct((String)value, "<SUB sNotifySelectedUser>"));
          }
        }
      }
    }
    
    String eventReason = "";
    if (eventFlag) eventReason = "<SUB sEventReason> \""+hashtable.get("event")+"\" -> ";
    
    StringTokenizer st = new StringTokenizer(bug.mNotifyList, ADDRESSTOKE);    
    
    if (!eventFlag || hashtable.get("eventNotify") != null) {
      while (st.hasMoreElements()) {
        String notifyString = (String)st.nextElement();
        mails.addElement(new EmailStruct(notifyString, eventReason+"<SUB sBugNotifyList>"));
      }
    }
    
    String oneTimeNotify = (String)r.mCurrent.get("OneTimeNotify");
    if (oneTimeNotify != null && oneTimeNotify.length() > 0) {
      StringTokenizer st2 = new StringTokenizer(oneTimeNotify, ADDRESSTOKE);
      if (!eventFlag || hashtable.get("eventNotify") != null) {
        while (st2.hasMoreElements()) {
          String notifyString = (String)st2.nextElement();
          // The trailing "*" marks entries that came from the one-time lists rather than the bug's
          // stored lists.
          mails.addElement(new EmailStruct(notifyString, eventReason+"<SUB sBugNotifyList>*"));
        }
      }
    }
    
    String oneTimeAttendees = (String)r.mCurrent.get("OneTimeNotifyAttendees");
    if (oneTimeAttendees != null && oneTimeAttendees.length() > 0) {
      StringTokenizer st2 = new StringTokenizer(oneTimeAttendees, ADDRESSTOKE);
      if (!eventFlag || hashtable.get("eventNotify") != null) {
        while (st2.hasMoreElements()) {
          String notifyString = (String)st2.nextElement();
          mails.addElement(new EmailStruct(notifyString, eventReason+"<SUB sBugAttendeeList>*"));
        }
      }
    }
    
    String attendees = (String)r.mCurrent.get("NotifyAttendees");
    if (attendees != null && attendees.length() > 0) {
      StringTokenizer st2 = new StringTokenizer(attendees, ADDRESSTOKE);
      if (!eventFlag || hashtable.get("eventNotify") != null) {
        while (st2.hasMoreElements()) {
          String notifyString = (String)st2.nextElement();
          mails.addElement(new EmailStruct(notifyString, eventReason+"<SUB sBugAttendeeList>"));
        }
      }
    }
    
    if (ws != null && ws.wfNotify != null) {
      StringTokenizer st2 = new StringTokenizer(ws.wfNotify, ADDRESSTOKE);
      while (st2.hasMoreElements()) {
        String notifyString = (String)st2.nextElement();
        mails.addElement(new EmailStruct(notifyString, "<SUB sWorkflowNotifyList> : "+ws.wfName));
      }
    }
    
    if (!eventFlag) {
      addFilterRecipients(bm, bug, mails, r);
    }

    Vector sentToQueue = new Vector();
    String uname = (String)r.getAttribute("login");
    boolean anonSubmit = r.mCurrent.get("ANONSUBMIT") != null;
    
    boolean manualAdjustedSend = false;
    
    // Mail rules whose mail server settings contain sendRedundant, and SOAP updates when
    // soapSendRedundant is set, send to the submitter as well.
    if (r.mCurrent.get("FROMMAILRULE") != null) {
        // mail rules may be configured to send to the submitter as well
        String ruleName = ConfigInfo.MAIL_SERVER;
        if (ConfigInfo.getInstance(contextId).getHashtable(ruleName).get("sendRedundant") != null) {
            manualAdjustedSend = true;
        }
    }
    if (ContextManager.getGlobalProperties(r).get("soapSendRedundant") != null 
            && r.mCurrent.get("SOAP UPDATE") != null) {
        manualAdjustedSend = true;
    }
    
    // the submitter is skipped unless their profile disables that
    if (!anonSubmit && !manualAdjustedSend
            &&  uname != null && uname.length() > 0) {
        String unameDisplay = uname;
        
        UserProfile up = bm.getUserProfile(uname);
        // Both flags are the negation of mDisableSkipSubmitter: a submitter without a profile, or
        // whose profile leaves that flag unset, is skipped; with the flag set the submitter
        // receives the mail.
        boolean disablePrimary = true;
        boolean disableSecondary = true;
        if (up != null) {
            disablePrimary = !up.mDisableSkipSubmitter;
            String skippedEmails = "";
            if (disablePrimary) {
                if (up.es1.recipient != null
                    && up.es1.recipient.trim().length() > 0) {
                    skippedEmails += up.es1.recipient;
                }
            }
            
            disableSecondary = !up.mDisableSkipSubmitter;
            if (disableSecondary) {
                if (up.es2.recipient != null
                    && up.es2.recipient.trim().length() > 0) {
                    if (skippedEmails.length() > 0) {
                        skippedEmails += ",";
                    }
                    skippedEmails += up.es2.recipient;
                }
            }

            if (skippedEmails.length() == 0)
                unameDisplay += "(<SUB sNoEmailSet>)";
            else
                unameDisplay += "("+skippedEmails+")";
        }
        
        if (disablePrimary || disableSecondary) {
            // Putting the login in sentToQueue makes sendNotification treat it as already handled.
            sentToQueue.addElement(uname);
            lastSkipped.addElement(unameDisplay);
        }
    }
    
    String oldgrp = (String)r.mCurrent.get("page");
    // The page is removed while sending so sendNotification builds the notification template
    // rather than taking text from an email page; it is restored afterwards.
    r.mCurrent.remove("page");

    // key that groups the messages for external recipients into one email
    String key = new Date().getTime()+"";
    r.mCurrent.put("ONE_EMAIL_ID", key);

    
    // Each call removes the first entry and may append more, such as group members or a profile's
    // logins, so the loop runs until every expansion is done.
    while (mails.size() > 0) {
      sendNotification(r, subject, bug, mails, sentToQueue, eventMessage);
    }
    
    pushOneEmailToExternal(key);
    
    if (oldgrp != null) r.mCurrent.put("page", oldgrp);
    
    return true;
  }
  
  /**
   * Queues the grouped external message with this key, if one was collected, and removes it from
   * the pending list; sendNotification keeps at most one message per key, so returning after the
   * first match is enough.
   */
  public static void pushOneEmailToExternal(String key) {
    for (int i = 0; i < mOneEmailToExternal.size(); i++) {
        MailMessage mmx = (MailMessage)mOneEmailToExternal.elementAt(i);
        if (key.equals(mmx.mId)) {
            MailManager.getInstance().push(mmx);
            mOneEmailToExternal.remove(mmx);
            return;
        }
    }
  }
  
  /**
   * Grouped messages for external recipients, waiting for pushOneEmailToExternal; static, so
   * shared by every thread that sends notifications.
   */
  public static Vector mOneEmailToExternal = new Vector();
  public static final String ONE_EMAIL_ID = "ONE_EMAIL_ID";
  
  /**
   * Recipients notified and skipped since the last read; both are static and grow across calls
   * until lastNotified() or lastSkipped() resets them.
   */
  public static Vector lastNotified = new Vector();
  public static Vector lastSkipped = new Vector();
  
  public static String lastNotified() {
    String ret = "";
    Enumeration enm = lastNotified.elements();
    while (enm.hasMoreElements()) {
      String lcemail = (String)enm.nextElement();
      ret += lcemail;
      if (enm.hasMoreElements()) ret += ", ";
    }
    lastNotified = new Vector();
    return ret;
  }
  
  /**
   * Works like lastNotified() for the skipped entries, which may carry a reason in parentheses.
   */
  public static String lastSkipped() {
    String ret = "";
    Enumeration enm = lastSkipped.elements();
    while (enm.hasMoreElements()) {
      String lcemail = (String)enm.nextElement();
      ret += lcemail;
      if (enm.hasMoreElements()) ret += ", ";
    }
    lastSkipped = new Vector();
    return ret;
  }
  
  /**
   * Placeholders are resolved later by HttpHandler.subst against the recipient's request in
   * buildMessage.
   */
  public static String buildTextOnlyTemplate() {
    return "<SUB sNotificationHeaderTextOnly>\n" +
        "<SUB eventMessage>\n" +
        "<SUB plainEditString>\n" +
        "<SUB TEXTONLYFIELDORDER>\n" +
        "<SUB bugHistoryTextOnly>\n" +
        "<SUB sNotifyReason>: <SUB notifyReason>\n" +
        "<SUB sNotificationTextOnlyFooter>";
  }
  
  // fills in the plain text and html content of a notification in a fresh request
  public static void buildMessage(Request r, MailMessage mailMsg, BugManager bm, EmailStruct mms, BugStruct bug,
      String eventMessage, boolean secureNotification, boolean secureNotificationContents, Hashtable params) {

      
    // Renders through a fresh request that stands for the recipient, so the caller's request is
    // not altered by the per-recipient settings.
    Request r2 = new Request();
    r2.mLongTerm.put("VALIDSESSION", "1");
    r2.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
    
    Hashtable ht = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.ADDITIONAL_CSS);
    if (ht.get("css") == null) {
        r2.mLongTerm.put("ADDITIONAL_CSS", "");
    } else {
        r2.mLongTerm.put("ADDITIONAL_CSS", 
            AdminCSS.wrapAsStyleBlock(""+ht.get("css")));
    }
    
    UserProfile up = mms.up;
    try {
    	// The signature comes from the author of the bug's latest history entry; with no history
    	// or no such profile none is set.
    	UserProfile up2 = bm.getUserProfile(((BugEntry)bug.mBugHistory.lastElement()).mWho);
    	r2.mLongTerm.put("signature", up2.mSignature);
    } catch (Exception e) {;}
    
    
    if (up != null)
        r2.mLongTerm.put("login", up.mLoginId);
    if (up != null)
        r2.mLongTerm.put("group", up.getGroups());
    
    // A recipient profile supplies login, groups and preference strings; without one any leftover
    // profile is removed so the template renders as anonymous.
    if (up != null) {
        r2.mLongTerm.put("userProfile", up);
        up.updatePreferenceStrings(r2);
    } else {
        r2.mLongTerm.remove("userProfile");
    }
    
    r2.mLongTerm.put("notifyReason", mms.reason);
    
    SessionTable.getSession(r2);
    
    r2.mCurrent.put("eventMessage", eventMessage);
    r2.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bug.mSubject, r2, false));
    
    String plainString = "";
    String htmlString = "";
    
    // With secureNotification only links are sent, and when secureNotificationContents is also set
    // even those are replaced by the secure message text; in both cases the bug's details stay out
    // of the mail.
    if (secureNotification) {
      if (!secureNotificationContents) {
        populateNotificationLinks(bug, r2);
        if (mms.type == 2) {
          plainString = "<SUB plainEditString>\n";
        } else {
          plainString = "<SUB plainEditString>\n";
          htmlString = "<p style=\"margin: 10; padding: 10;\"><SUB sNotificationTopLinks></p>";
        }
      } else {
        String secMessage = HttpHandler.subst("<SUB sSecureMessage>", r2, params);
        secMessage = CheckMail.parseRMCode(secMessage, bug.mId+"", bm.mContextId);
        plainString = secMessage;
        htmlString = secMessage;
      }
    } else {
      // Type 2 recipients get the text-only template, prefixed with a marker line when the
      // context's mail server settings have a hostname.
      if (mms.type == 2) {  
        plainString = eventMessage + buildTextOnlyTemplate();

        if (ContextManager.getConfigInfo(bug.mContextId).getHashtable(ConfigInfo.MAIL_SERVER).get("hostname") != null) {
          plainString = "-- FITNOTIFICATION_TAG --\n" + plainString;
        }
      } else {
        boolean customTemplate = ContextManager.getGlobalProperties(bug.mContextId).get("customEmailTemplate") != null;
        boolean customPlainOnly = ContextManager.getGlobalProperties(bug.mContextId).get("customEmailTemplatePlainEmailOnly") != null;
        // The custom template is used when customEmailTemplate is set, unless it is limited to
        // plain-address recipients and this recipient has a real account (a profile with a
        // non-negative id).
        if (customTemplate && (!customPlainOnly || up == null || up.mUid < 0)) {
          
          boolean pickAndChoose = ContextManager.getGlobalProperties(bm.mContextId).get("emailIssueChooseHistoryEntries") != null;
          boolean viewBugPage = r != null && (r.getAttribute("page").equals("com.other.ViewBug"));
          if (pickAndChoose && r != null && viewBugPage) {
              r2.mCurrent.put("eventMessage", r.getAttribute("emailPageComment"));
              r2.mCurrent.put("forwardComment", r.getAttribute("emailPageComment"));
          }
          if (r != null) {
            r2.mCurrent.put("checkedHistoryCheckboxes", r.getAttribute("checkedHistoryCheckboxes"));
          }
          
          // From the ViewBug page a non-empty forward template replaces the custom notification
          // template.
          if (viewBugPage) {
            String custTemplate = "<SUB sCustomNotificationForwardPlainTemplate>";
            String sub = HttpHandler.subst(custTemplate, r2, null);
            if (sub.length() > 0)  r2.mCurrent.put("sCustomNotificationTemplate", custTemplate);
          }
          
          htmlString = HttpHandler.loadTemplate("com.other.CustomEmailTemplate");
          
        } else {
          htmlString = HttpHandler.loadTemplate("com.other.EmailTemplate");
        }
      }
      if (mms.up != null) {
        r2.mLongTerm.put(ConfigInfo.FOR_NOTIFICATION, mms.up.mLoginId);
      }
      populateNotification(bug, r2);
      
      // The recipient's EmailStruct flags blank or remove parts of the rendered page: header
      // entry, links, field details and history.
      if (!mms.showHeader) {
        r2.mCurrent.put("sNotificationLatestEntry", " ");
        r2.mCurrent.put("sNotificationLatestEntryTextOnly", " ");
      }
      
      if (secureNotificationContents || !mms.showLinks) {
        r2.mCurrent.put("sNotificationLinksRightAtTop", " ");
        r2.mCurrent.put("sNotificationTopLinks", " ");
        r2.mCurrent.put("sNotificationBottomLinks", " ");
        r2.mCurrent.put("plainEditString", " ");
      }
      
      if (!mms.showDetails) {
        r2.mCurrent.remove("FIELDORDER");
        r2.mCurrent.remove("TEXTONLYFIELDORDER");
      }
      
      if (!mms.showHistory) {
        r2.mCurrent.remove("bugHistory");
        r2.mCurrent.remove("bugHistoryTextOnly");
      }
    }

    // The plain text is always filled; HTML content is added only for type 1 recipients.
    mailMsg.mMessageText = HttpHandler.subst(plainString, r2, 
            params);
    
    // type 1 recipients get html content as well
    if (mms.type == 1) {
      mailMsg.mContentType = "text/html";
      
      Hashtable hash = ContextManager.getGlobalProperties(0);
      // With inlineCssNotify the stylesheet block is replaced by an empty comment, and the class
      // attributes in the output are then swapped for inline styles, for mail clients that ignore
      // style blocks.
      if (hash.get("inlineCssNotify") != null) {
          r2.mCurrent.put("cssContents", "<!--nothing-->");
      }
      
      String lastOutput = HttpHandler.subst(htmlString, r2, 
            params);
      
      if (hash.get("inlineCssNotify") != null) {
          // replace the stylesheet classes with inline styles
          String color = "gray";
          // The title table background defaults to gray unless inlineCssColor is set.
          if (hash.get("inlineCssColor") != null) {
              color = (String)hash.get("inlineCssColor");
          }
          
          lastOutput = Util.replaceString(lastOutput, "<TABLE class=title", "<TABLE width=100% style='background: "+color+"; border: 1px solid black; padding: 0px 2px; width: 100%; color: white; font-weight: bold;' ");
          lastOutput = Util.replaceString(lastOutput, "<table class=info", "<table width=100% style='background: lightgrey; border: 1px solid black; xborder-top-width: 0px; width: 100%;' ");
          lastOutput = Util.replaceString(lastOutput, "<table class=view", "<table width=100% style='background: lightgrey; border: 1px solid black; width: 100%; padding: 0px 5px;' ");
          lastOutput = Util.replaceString(lastOutput, "<table class=history", "<table width=100% style='background: #EAE8D5; border: 1px solid black; width: 100%;' ");
          lastOutput = Util.replaceString(lastOutput, "<td class=label", "<td width=18% style='padding: 2px 0px 0px 5px; font-weight: bold; text-align: left; vertical-align:  top; width: 18%; white-space: nowrap;' ");
          lastOutput = Util.replaceString(lastOutput, "<td class=remainder", "<td width=68% xclass=remainder  style='width: 68%; text-align: left;' ");
          lastOutput = Util.replaceString(lastOutput, "<td class=in ", "<td width=25% xclass=in style='width: 25%; text-align: left;' ");
          lastOutput = Util.replaceString(lastOutput, "<td class=in>", "<td width=25% xclass=in style='width: 25%; text-align: left;' ");
      }
      
      mailMsg.mContent = lastOutput;
    }    
  }
  
  // resolves the entries of one of a user's email settings: plain addresses are
  // collected to be sent, users and group members are queued as further notifications
  private static void expandRecipients(EmailStruct original, EmailStruct currentRef, Vector mails, Vector callback, Vector sentToQueue, BugManager bm) {
      String elements = currentRef.recipient;
      StringTokenizer entries = new StringTokenizer(elements, ADDRESSTOKE);
      
      if (elements == null || elements.length() == 0 || entries == null) return;
      while (entries.hasMoreElements()) {
        String currentName = (String)entries.nextElement();
        currentName = currentName.trim();
        
        UserProfile up = bm.getUserProfile(currentName);
        
        if (up == null && currentName.indexOf("@") > 0) {
          try {
            // Starts from a clone of currentRef, so the message uses that email setting's other
            // fields, with the reason and profile taken from original.
            EmailStruct mms2 = (EmailStruct)currentRef.clone();
            mms2.recipient = currentName;
            mms2.reason = original.reason + " -> " + currentName;
            mms2.up = original.up;
            callback.addElement(mms2);
          } catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
          } else if (up != null && !sentToQueue.contains(currentName)) {
            EmailStruct newMms = new EmailStruct(currentName, 
                original.reason
                + " -> "+currentName);
            // logins that look like email addresses
            if (currentName.indexOf("@") > 0 && currentName.indexOf(".") > 0) {
                newMms.loginIsEmailFormat = true;
                original.loginIsEmailFormat = true;
            }
          mails.addElement(newMms);
          } else {
            Group g = bm.getGroup(currentName);
            if (g != null) {
              Enumeration enm = g.getUsers().elements();
              while (enm.hasMoreElements()) {
                String name = (String)enm.nextElement();
                try {
                  EmailStruct sendEmail = (EmailStruct) original.clone();
                  sendEmail.recipient = name;
                  sendEmail.reason = original.reason + " -> " + currentName;
                  sendEmail.up = null;

                  // an ever-growing reason means groups refer to each other
                  if (sendEmail.reason.length() > 1000) {
                    ExceptionHandler.addMessage("Looks like a possible Notification Loop: "+sendEmail.reason);
                  } else {
                    mails.addElement(sendEmail);
                  }
                } catch (Exception e) {
                  ExceptionHandler.handleException(e);
                }
              }

            } else {
              lastSkipped.addElement(currentName);
            }
          }
        }
  }

  /**
   * @param recipient login or email address
   * @param sentToQueue recipients already handled
   * @return true if the recipient, or an equal email address, is already in sentToQueue
   */
  public static boolean notificationSentAlready(String recipient, Vector sentToQueue) {
      // An exact match is tried first; otherwise an address containing '@' is parsed strictly and
      // compared with each handled entry that also contains '@'.
      boolean adjust = false;
      if (sentToQueue.contains(recipient)) adjust = true;
      if (!adjust && recipient.contains("@")) {
          // compare as parsed addresses so "Name <a@b>" matches "a@b"
          try {
              InternetAddress ia0 = new InternetAddress(recipient, true);
              for (int i = 0; !adjust && i < sentToQueue.size(); i++) {
                  String item = (String)sentToQueue.get(i);
                  if (item.contains("@")) {
                      InternetAddress ia0compare = new InternetAddress(item, true);
                      if (ia0.equals(ia0compare)) {
                          adjust = true;
                      }
                  }
              }
          } catch (AddressException e) {
              // not comparable
          }
      }
      return adjust;
  }
  
  public static void sendNotification(Request r, String subject, BugStruct bug, Vector mails, Vector callback) {
    sendNotification(r, subject, bug, mails, callback, "");
  }

  /**
   * Handles the first entry of mails and removes it; sendMail calls it until mails is empty. The
   * entry is resolved to a group, a profile or a plain address, checked for permission, expanded
   * into concrete addresses, and a MailMessage is built and queued for each address not yet
   * handled. callback collects handled logins and lowercased addresses so no one is mailed twice
   * in one send.
   */
  public static void sendNotification(Request r, String subject, BugStruct bug, Vector mails, Vector callback, 
      String eventMessage) {
    EmailStruct mms = (EmailStruct) mails.elementAt(0);
    mails.removeElementAt(0);
    if (mms.recipient == null || mms.recipient.length() == 0)  return;
    
    if (notificationSentAlready(mms.recipient, callback)) return;
    
    int contextId = ContextManager.getContextId(bug, null);
    BugManager bm = ContextManager.getBugManager(contextId);
    ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);
      
    Vector top = new Vector();
    
    mms.recipient = mms.recipient.trim();
    
    // A recipient containing "SUB" after its first character refers to bug values; without a
    // request, one is filled with the bug's fields under the "bs." prefix so the substitution can
    // resolve them.
    if (mms.recipient.indexOf("SUB") > 0) {
      // recipient refers to bug values
      if (r == null) {
        r = new Request();
        HttpHandler.populateObject(r.mCurrent, "bs."
            , bug, null);
      }
      
      mms.recipient = HttpHandler.subst(mms.recipient, r, null);
    }
          
    UserProfile up = bm.getUserProfile(mms.recipient);
    // A name that is not a profile but is a group is replaced by its members, appended to mails
    // with the reason extended by the group name; the loop check stops adding members once the
    // reason passes 1000 characters.
    if (up == null) {
      Group g = bm.getGroup(mms.recipient);
      if (g != null) {
        Enumeration enm = g.getUsers().elements();
        while (enm.hasMoreElements()) {
          String notifyObject = (String) enm.nextElement();
          try {
            EmailStruct sendEmail = (EmailStruct) mms.clone();
            sendEmail.recipient = notifyObject;
            sendEmail.reason = mms.reason + " -> " + mms.recipient;
            sendEmail.up = mms.up;

            if (sendEmail.reason.length() > 1000) {
              ExceptionHandler.addMessage("Looks like a possible Notification Loop: " +sendEmail.reason);
              return;
            }
            mails.addElement(sendEmail);
          } catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        }
      
        top.addElement(mms.recipient);
        return;
      }
    }
    
    Properties globalProperties = ContextManager.getGlobalProperties(bm.mContextId);
    String plainProfile = globalProperties.getProperty("plainEmailProfile");
    // With plainEmailProfile set, a plain address borrows a clone of that profile with its login
    // and first setting set to the address, no second setting and id -1, so it gets the profile's
    // mail options and permission checks.
    if (up == null && plainProfile != null) {
      // addresses without an account borrow the settings of the configured profile
      up = bm.getUserProfile(plainProfile);
      if (up != null) {
        try {
          up = (UserProfile) up.clone();
          up.mLoginId = mms.recipient;
          up.mUid = -1;
          up.es1.recipient = mms.recipient;
          up.es2.recipient = null;
        } catch (Exception e) {
          ExceptionHandler.handleException(e);
          up = null;
        }
      }
    }
    mms.up = up;
    // A recipient refused by okToSendToUser is recorded as handled and skipped, unless its login
    // is email-shaped.
    if (up != null && !okToSendToUser(up.mLoginId, bm, bug)) {
      if (!mms.loginIsEmailFormat) {
        callback.addElement(mms.recipient);
        lastSkipped.addElement(mms.recipient + "(<SUB sErrorNoPermission>)");
      }
      return;
    }
    
    // A borrowed profile whose recipient lists several addresses keeps its reason as it is instead
    // of appending the whole list.
    boolean multipleAddresses = false;
    if (mms.up != null && mms.up.mUid == -1
        && new StringTokenizer(mms.recipient, ADDRESSTOKE).countTokens() > 1) {
      multipleAddresses = true;
    }
    if (!multipleAddresses) {
      mms.reason = mms.reason + " -> " + mms.recipient;
    }
    
    // A real profile is expanded through both of its email settings; addresses go into top and
    // logins back into mails, and a profile with neither setting is recorded as having no email.
    if (up != null && !mms.loginIsEmailFormat) {
      if (callback.contains(up.mLoginId)) return;
      boolean noEmailSet = true;
      if (up.es1.recipient != null && up.es1.recipient.length() > 0) {
        expandRecipients(mms, up.es1, mails, top, callback, bm);
        noEmailSet = false;
      }
      if (up.es2.recipient != null && up.es2.recipient.length() > 0) {
        expandRecipients(mms, up.es2, mails, top, callback, bm);
        noEmailSet = false;
      }
      if (noEmailSet) {
        lastSkipped.addElement(mms.recipient + "(<SUB sNoEmailSet>)");
      }
    } else if (mms.recipient.indexOf('@') > 0) {
      top.addElement(mms);
    } else {
      lastSkipped.addElement(mms.recipient);
    }
    
    // Nothing to send from this entry now; the recipient is still recorded so repeated entries for
    // it stop early.
    if (top.size() == 0) {
      if (!mms.loginIsEmailFormat) {
        callback.addElement(mms.recipient);
      }
      return;
    }
    
    Hashtable globals = ContextManager.getGlobalProperties(contextId);
    boolean secureNotification = globals.get("secureNotification") != null;
    boolean secureNotificationLinks = globals.get("secureNotificationLinks") != null;
    boolean oneEmailToExternal = globals.get("oneEmailToExternal") != null;
    for (int i = 0; i < top.size(); i++) {
      EmailStruct sendTo = (EmailStruct) top.elementAt(i);
      String lcemail = sendTo.recipient.toLowerCase();
      if (callback.contains(lcemail)) continue;
      
      Request r2 = null;
      MailMessage mailMsg = new MailMessage(bm.mContextId);
      // With oneEmailToExternal, recipients on borrowed profiles share one message per send: the
      // first becomes the grouped message under the key, and later ones only add their address to
      // its To list.
      if (oneEmailToExternal && up != null && up.mUid == -1 && r.mCurrent.get("ONE_EMAIL_ID") != null) {
        // external recipients are collected into one message per send
        String key = (String) r.mCurrent.get("ONE_EMAIL_ID");
        MailMessage existing = null;
        for (int j = 0; existing == null && j < mOneEmailToExternal.size(); j++) {
          MailMessage candidate = (MailMessage) mOneEmailToExternal.elementAt(j);
          if (key.equals(candidate.mId)) {
            existing = candidate;
            existing.mTo = existing.mTo + "," + sendTo.recipient;
          }
        }
        if (existing == null) {
          mailMsg.mId = key;
          mOneEmailToExternal.addElement(mailMsg);
        }
      }
      mailMsg.mBugId = bug.mId;
      if (bug.mId > 0 && bug.mBugHistory.size() > 0) {
        // The time of the latest history entry lets buildMultipartBody attach only files added
        // since then.
        mailMsg.mEntryDate = ((BugEntry) bug.mBugHistory.lastElement()).mWhen.getTime();
      }
      Hashtable strings = configInfo.getHashtable(ConfigInfo.STRINGS);
      // The subject gets the bug's security tag unless disabled; sends from the ViewBug page with
      // emailIssueChooseHistoryEntries set keep the plain subject.
      mailMsg.mSubject = addSecurityString(bug, subject);
      mailMsg.mTo = sendTo.recipient;
      boolean pickAndChoose = globalProperties.get("emailIssueChooseHistoryEntries") != null;
      boolean viewBugPage = r != null && r.getAttribute("page").equals("com.other.ViewBug");
      if (pickAndChoose && r != null && viewBugPage) {
        mailMsg.mSubject = subject;
      }
      // When the request still names a page, as in sends from an email page, the text comes from
      // EmailPageText and the HTML from EmailPageHtml instead of the notification template.
      if (r != null && r.mCurrent.get("page") != null && (!viewBugPage || !pickAndChoose)) {
        // message text comes from the emailing page
        mailMsg.mSubject = subject;
        if (secureNotification && secureNotificationLinks) {
          mailMsg.mMessageText = CheckMail.parseRMCode(HttpHandler.subst("<SUB sSecureMessage>", r2, strings),
              bug.mId + "", bug.mContextId);
        } else {
          mailMsg.mMessageText = (String) r.mCurrent.get("EmailPageText");
          if (sendTo.type == 1 || "USE_HTML".equals(r.mCurrent.get("EmailPageText"))) {
            mailMsg.mContentType = "text/html";
            mailMsg.mContent = (String) r.mCurrent.get("EmailPageHtml");
          }
        }
      } else {
        buildMessage(r, mailMsg, bm, sendTo, bug, eventMessage, secureNotification, secureNotificationLinks, strings);
      }
      // Grouped external messages are queued later by pushOneEmailToExternal; every other message
      // is queued here.
      if (!oneEmailToExternal || up == null || up.mUid != -1 || r.mCurrent.get("ONE_EMAIL_ID") == null) {
        MailManager.getInstance().push(mailMsg);
      }
      callback.addElement(lcemail);
      lastNotified.addElement(sendTo.recipient);
      if (r2 != null) {
        r2.mLongTerm.remove("VALIDSESSION");
      }
    }
    
    // The original entry is recorded too, so a later entry for the same login or address is
    // skipped by notificationSentAlready.
    callback.addElement(mms.recipient);
    mms.up = null;
  }
  
  /**
   * Builds the tag added to subjects as "[" + serial + "-" + bug id + "-" + entry time in
   * milliseconds + "]", e.g. serial "S", bug 42 and time 1000 give "[S-42-1000]".
   */
  public static String getSecurityString(BugStruct bug) {
    String serialNo = HttpHandler.subst("<SUB sBUGID>", null, null);
    String date = ""+bug.mDateEntered.getTime();
    String security = "["+serialNo+"-"+bug.mId+"-"+date+"]";
    return security;
  }
  
  /**
   * Appends the tag with no space unless disableSecurityString is set, so "Bug changed" becomes
   * "Bug changed[S-42-1000]".
   */
  public static String addSecurityString(BugStruct bug, String s) {
    if (com.other.ContextManager.getGlobalProperties(bug.mContextId).
        getProperty("disableSecurityString") == null) {
      s+=MailManager.getSecurityString(bug);
    }
    return s;
  }
  
  /**
   * Sends a plain message to each login or address in whoList, with bug links
   * when basicResponseLinks is set.
   */
  public static void sendBasicEmail(Request r, BugStruct bug, String whoList, String subject, String plaintext) {

    BugManager bm = ContextManager.getBugManager(r);
    
    StringTokenizer e = new StringTokenizer(whoList, MailManager.ADDRESSTOKE);

    // basicResponseLinks is read from context 0 for every context.
    boolean ViewBugLinks = com.other.ContextManager.getGlobalProperties(0).get("basicResponseLinks") != null;
    
    String subst = null;
    // The HTML version is built once and shared by all recipients: link strings, then the plain
    // text with newlines turned into <br>.
    if (ViewBugLinks && bug != null) {
      populateNotificationLinks(bug, r);
      subst= HttpHandler.subst("<SUB viewString> <SUB editString> <SUB newString> <SUB mainmenuString><p>"+
          RegexUtil.replaceAll(plaintext, "\n", "<br>"), r, null);
    }


    while (e.hasMoreElements()) {
      String address = "";
      String item = (String) e.nextElement();
      // Entries containing '@' after the first character are used as addresses; others are logins
      // whose two email settings are joined with a comma, and a login with no profile or no
      // addresses sends nothing.
      if (item.indexOf('@') > 0) address = item;
      else {
        UserProfile u;
        u = bm.getUserProfile(item);
        if (u != null && u.es1 != null && u.es1.recipient != null) address = u.es1.recipient;
        if (u != null && u.es2 != null && u.es2.recipient != null) {
          if (address.length() > 0) address += ",";
          address += u.es2.recipient;
        }
      }
      
      if (address.length() > 0) {
        MailMessage mm = new MailMessage(bm.mContextId);
        mm.mSubject = subject;
        mm.mTo = address;
        mm.mMessageText = plaintext;
        if (ViewBugLinks && bug != null) {
          mm.mContentType = "text/html";
          mm.mContent = subst;
        }
        MailManager.getInstance().push(mm);
      
      }
    }
  }
  
  /**
   * Prints a sample HTML table row before and after wrapText, to show where the wrapper breaks a
   * long line.
   */
  public static void main(String [] args) {
  	String s = "<tr><td class=label><table align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr><td id=field22Icons style='padding:0px;'><A target=\"_blank\" href=\"http://tasklist.example//?rand=1295292212863&CONTEXT=1&page=com.other.HtmlDescription&dHTML=true&dBugId=3703&dBugEntry=1295292212737\"><img width=12 height=12 src=\"cid:H.gif\" title=\"View HTML\" alt=\"View HTML\" border=0></A><A target=\"_blank\" href=\"http://tasklist.example//?rand=1295292212863&CONTEXT=1&page=com.other.HtmlDescription&dHTML=false&dBugId=3703&dBugEntry=1295292212737\"><img width=12 height=12 src=\"cid:T.gif\" title=\"View Plain Text\" alt=\"View Plain Text\" border=0></A><img width=12 height=12 src=\"cid:trans16.gif\" alt=\"Transparent Image\" border=0></td></tr></table>Comment:</td><td class=remainder valign=top><font color=black><FORCE_HTML><a href=\"http://tasklist.example//?rand=1295292212863&CONTEXT=1&page=com.other.ViewBug&CONTEXT=1&bugId=3703\"><s>bug 3703</s></a></FORCE_HTML> - reverting changes asdkjfgskdjf lodsjkf df df";
  	System.out.println(s);
  	System.out.println(MailManager.wrapText(s));
  }


}
