/*
 * Applies mail replies to existing bugs. processMailUpdate truncates the reply at stop tokens and
 * reloads the static label-to-field maps. It copies "Label: value" lines into a fresh Request,
 * then checks the bug id and seed time. Attachments are wrapped before SubmitBug runs, and on
 * failure the error is mailed back to the sender. updateBugFromMail does the same parsing for a
 * mail rule and fills a BugStruct from a cloned request. The two static maps are shared by every
 * caller. parseMailHeaders removes each label it uses, so loadMailFieldMaps must run before each
 * parse.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Supports updating bugs from retrieved mail.
 */
public class MailUpdateProcessor {

  public static String truncateAtStopTokens(String description, int contextId) {
    // firstPos starts at the notification tag position, or -1 when the tag is absent. A stop token
    // can only move the cut earlier when the tag is present, because any index l fails l < -1.
    String strippedDescription = description;
    // strip off any parsed replies
    int firstPos = strippedDescription.indexOf(notificationTag);

    // strip off the old stop tokens
    Context context = ContextManager.getInstance().getContext(contextId);
    // The language string is a comma-separated list of stop tokens. Empty tokens are skipped, and
    // a match at index 0 is ignored because of l > 0.
    String originalMessageRegex = context.getLanguageStringConverted("sOriginalMessageComparison",null);
    StringTokenizer st = new StringTokenizer (originalMessageRegex,",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if ((token != null) && (token.length() > 0)) {
        int l = strippedDescription.indexOf(token);
        if ((l > 0) && (l < firstPos)) {
          firstPos = l;
        }
      }
    }

    String stripFromRetrieval = context.getLanguageStringConverted("sStripFromRetrieval",null);
    if ((stripFromRetrieval != null) && (stripFromRetrieval.length() > 0)) {
      int l = strippedDescription.indexOf(stripFromRetrieval);
      if ((l > 0) && (l < firstPos)) {
        firstPos = l;
      }
    }
    // The cut keeps the text up to firstPos plus the tag's 19 characters. For example, with the
    // tag at 100 and a stop token at 40, the result is the first 59 characters. Since firstPos
    // never exceeds the tag index, the end stays within the string.
    if (firstPos > 0) {
      strippedDescription = strippedDescription.substring(0,firstPos + notificationTag.length());
    }
    return strippedDescription;
  }

  /**
   * Modifies a bug based on a reply
   */
  public static String updateBugFromMail(Request request, BugStruct bug, MailRule mailRule, String subject, String login, String assignedTo, String newStatus, String descriptionStripped) throws Exception {
    // Truncates again at stop tokens and refreshes the static maps, so labels removed by an
    // earlier parse are available again.
    descriptionStripped = truncateAtStopTokens(descriptionStripped,bug.mContextId);

    loadMailFieldMaps(bug.mContextId);

    Request requestTemplate = new Request();
    // The clone is shallow. Puts into the template's current map do not reach the caller's map,
    // except the rule field value written explicitly below.
    requestTemplate.mCurrent = (Hashtable)request.mCurrent.clone();

    requestTemplate.mCurrent.put("mStatus",newStatus); // status
    requestTemplate.mCurrent.put("mAssignedTo",assignedTo);    // assigned to
    requestTemplate.mLongTerm.put("login",login);
    requestTemplate.mCurrent.put("mDescription",descriptionStripped); // description

    requestTemplate.mLongTerm.put("CONTEXT",new Integer(bug.mContextId));

    Hashtable serverProps = ContextManager.getConfigInfo(bug.mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
    if (serverProps.get("disableMailFieldUpdates") == null) {
      parseMailHeaders(requestTemplate,descriptionStripped);
    }

    // A rule field value above zero names a user field offset by 100; for example, 105 writes
    // "field5". The rule's regex first group supplies the value, and an empty result means no
    // match and leaves the field alone.
    if (mailRule.mUpdateByFieldValue > 0) {
      String fieldContent = RegexUtil.firstGroup(descriptionStripped,mailRule.mExpression);
      if (!"".equals(fieldContent)) {
        requestTemplate.mCurrent.put("field" + (mailRule.mUpdateByFieldValue - 100),fieldContent);
        request.mCurrent.put("field" + (mailRule.mUpdateByFieldValue - 100),fieldContent);
      }
    }

    if (serverProps.get("disableMailFieldUpdates") == null) {
      parseMailHeaders(requestTemplate,descriptionStripped);
    }

    if (mailRule.mUpdateByFieldValue > 0) {
      String fieldContent = RegexUtil.firstGroup(descriptionStripped,mailRule.mExpression);
      if (!"".equals(fieldContent)) {
        requestTemplate.mCurrent.put("field" + (mailRule.mUpdateByFieldValue - 100),fieldContent);
        request.mCurrent.put("field" + (mailRule.mUpdateByFieldValue - 100),fieldContent);
      }
    }

    // Errors from populateBugStruct come back through the template's "errorMessage" entry; a null
    // entry means success.
    SubmitBug.populateBugStruct(bug,requestTemplate,
        newStatus,false,null,null);
    String errorMessage = (String)requestTemplate.mCurrent.get("errorMessage");
    if (errorMessage == null) {
      return "OK";
    } else {
      // Drops the text from the invalid-type notes marker onward, together with the one character
      // before it.
      int i = errorMessage.indexOf("<SUB sInvalidTypeNotes>");
      if (i != -1) {
        errorMessage = errorMessage.substring(0,i-1);
      }
      Hashtable strings = ContextManager.getConfigInfo(bug.mContextId).getHashtable(ConfigInfo.STRINGS);
      // Sends the sender the substituted, stripped detail. The caller only receives the generic
      // localized user-error string.
      sendUpdateError(CheckMail.strip(HttpHandler.subst(errorMessage,null,strings)),subject,login,descriptionStripped,bug.mContextId);
      return HttpHandler.subst("<SUB sMailModifyUserError>",null,strings);
    }
  }

  /**
   * Applies an update from a mail reply to the bug it references.
   */
  public static String processMailUpdate(int contextId, MessageData messageData) {
    String bugIdOriginal = messageData.mBugId;
    String seedTime = messageData.mSeed;
    String from = messageData.mEntered;
    String subject = messageData.mSubject;
    String description = messageData.mContent.toString();
    Hashtable globalProperties = ContextManager.getGlobalProperties(contextId);
    Vector attachmentContent = messageData.mAttachments;

    // Header lines are parsed from the truncated text, so labels below a quoted earlier message
    // are not applied.
    String descriptionStripped = truncateAtStopTokens(description,contextId);
    loadMailFieldMaps(contextId);

    Request request = new Request();
    // The synthetic session marks itself valid and acts as the sender's login within this context.
    request.mLongTerm.put("VALIDSESSION","1");
    request.mLongTerm.put("CONTEXT",new Integer(contextId));
    request.mLongTerm.put("login",from);

    Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
    ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);

    Hashtable serverProps = configInfo.getHashtable(ConfigInfo.MAIL_SERVER);
    if (serverProps.get("disableMailFieldUpdates") == null) {
      parseMailHeaders(request,descriptionStripped);
    }
    // The mail subject is passed into the update only when the global "mailUpdatesSubject"
    // property is set.
    if (ContextManager.getGlobalProperties(0).get("mailUpdatesSubject") != null) {
      request.mCurrent.put("mSubject",subject);
    }

    String bugIdRaw = bugIdOriginal;

    // The raw id from the message is resolved to a numeric id. Any failure to parse it or load the
    // bug is reported, mailed back and returned as the not-found message.
    String bugId = ImportConfirm.resolveUniqueId(bugIdRaw,contextId);
    request.mLongTerm.put("mId",bugId);


    BugStruct bug = null;
    try {
      bug = ContextManager.getBugManager(contextId).getBug(Long.parseLong(bugId));
    } catch (Exception e) {
      String errorMessage = HttpHandler.subst("<SUB sMailModifyNotFound>: [" + bugIdRaw + "]",null,strings);
      ExceptionHandler.addMessage("Mail update failed: " + errorMessage + " (" + bugId + ")");
      sendUpdateError(errorMessage,subject,from,descriptionStripped,contextId);
      return errorMessage;
    }

    // Compare the message time to the seed string
    String alternativeSecurityString =
        (String)configInfo.getHashtable(ConfigInfo.MAIL_SERVER).get("alternateSecurityString");

    // Without an alternate security string, the seed in the reply must equal the bug's entry time
    // in milliseconds exactly. A mismatch rejects the update as an invalid id.
    if ( (alternativeSecurityString == null) ||
        (alternativeSecurityString.trim().length() == 0)) {
      Long time = Long.valueOf(seedTime);
      if (time.longValue() != bug.mDateEntered.getTime()) {
        String errorMessage = HttpHandler.subst("<SUB sMailModifyInvalidID>",null,strings);
        sendUpdateError(errorMessage,subject,from,descriptionStripped,contextId);
        return errorMessage;
      }
    }

    // parse the attachments.
    Vector descriptors = new Vector();
    Vector bytesVector = new Vector();
    // Each attachment map supplies "name", "type" and "content". A descriptor and its bytes are
    // added at the same index of the two vectors. When the descriptor constructor throws, the
    // attachment is reported and neither vector receives it, so the vectors stay aligned.
    Enumeration attachmentsEnum = attachmentContent.elements();
    while (attachmentsEnum.hasMoreElements()) {
      Hashtable attachment = (Hashtable) attachmentsEnum.nextElement();
      try {
        AttachmentDescriptor attachmentDescriptor = new AttachmentDescriptor(bug.mId,(String)attachment.get("name"),(String)attachment.get("type"),"",from,"1.0", 0L, ContextManager.getBugManager(contextId));
        attachmentDescriptor.mContextId = contextId;
        descriptors.addElement(attachmentDescriptor);
        bytesVector.addElement(attachment.get("content"));
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
    request.mCurrent.put("mailDescriptors",descriptors);
    request.mCurrent.put("mailContents",bytesVector);
    // Unlike updateBugFromMail, the description goes into the long-term map here.
    request.mLongTerm.put("mDescription",descriptionStripped);
    request.mCurrent.put("FROMMAILRULE","1");

    new SubmitBug().process(request);
    String errorMessage = (String)request.mCurrent.get("errorMessage");
    // SubmitBug signals success only through an "errorMessage" containing the updated-bugs banner.
    // A null message or any other text counts as failure, and a null becomes an empty detail in
    // the reply.
    if ((errorMessage == null) || (errorMessage.indexOf("<CENTER><B><SUB sUpdatedBugs>:</B>") < 0)) {
      if (errorMessage == null) {
        errorMessage = "";
      }
      int i = errorMessage.indexOf("<SUB sInvalidTypeNotes>");
      if (i != -1) {
        errorMessage = errorMessage.substring(0,i-1);
      }
      sendUpdateError(CheckMail.strip(HttpHandler.subst(errorMessage,null,strings)),subject,from,descriptionStripped,contextId);
      return HttpHandler.subst("<SUB sMailModifyUserError>",null,strings);
    } else {
      return "OK";
    }
 }


  public static String stripFieldUpdates(String input, String descriptionKey) {
    // Runs only when the global "stripRetrievalFieldUpdates" equals "1". It removes the first line
    // that begins with the field name and keeps both surrounding CRLFs. For example,
    // "a\r\nmStatus: x\r\nb" becomes "a\r\n\r\nb".
    if ("1".equals(ContextManager.getGlobalProperties(0).getProperty("stripRetrievalFieldUpdates"))) {
      int i = input.indexOf("\r\n" + descriptionKey);
      if (i >= 0) {
        i = i + 2;
        int j = input.indexOf("\r\n",i);

        // If no CRLF follows the line, as with a final line, nothing is removed.
        if (j > 0) {
          input = input.substring(0,i) + input.substring(j);
        }
      }
    }
    return input;
  }

  /**
   * Copies "Label: value" lines following the From: line into the
   * request's field values.
   */
  public static String parseMailHeaders(Request request, String input) {
    int j = 0;
    org.apache.oro.text.regex.MatchResult match;
    try {
      // Parsing starts on the line after the first "From:". Without "From:", substring(-1) throws
      // and parsing starts at 0; with "From:" but no newline after it, parsing starts at "From:"
      // itself.
      int i = input.indexOf("From:");
      j = i + input.substring(i).indexOf("\n") + 1;
    } catch (Exception exc) {
      j = 0;
    }
    while (true) {
      match = RegexUtil.firstMatch(input.substring( j), "^(.+?): *(.*\\S.*)$");
      if (match == null) {
        break;
      }
      // The label and value are trimmed, and the value must hold at least one non-space character.
      // Built-in column labels are checked before user field names.
      String cssHeader = match.group(1).trim();
      String headerValue = match.group(2).trim();
      if (headerToFieldMap.get(cssHeader) != null) {
        String fieldName = (String)headerToFieldMap.get(cssHeader);
        request.mCurrent.put(fieldName,headerValue);
        // Removing the label from the shared map means later lines with the same label are ignored
        // until loadMailFieldMaps runs again.
        headerToFieldMap.remove(cssHeader);
        input = stripFieldUpdates(input,fieldName);
      } else if (userFieldMap.get(cssHeader) != null) {
        UserField userField = (UserField)userFieldMap.get(cssHeader);
        request.mCurrent.put("field" + userField.mId,headerValue);
        userFieldMap.remove(cssHeader);
        input = stripFieldUpdates(input,"field" + userField.mId);
      }
      // The match offsets are relative to input.substring(j), so adding the end of group 2 moves
      // the scan past the matched value.
      j = j + match.endOffset(2);
    }

    return input;
  }


  /**
   * Static and shared by every caller. The first map links localized column labels to bug field
   * names, and the second links user field names to UserField objects.
   */
  public static Hashtable headerToFieldMap = null;
  public static Hashtable userFieldMap = null;

  public static final String notificationTag = "FITNOTIFICATION_TAG";


  /**
   * Replaces both shared maps with fresh ones, which restores any entries removed by earlier
   * parses.
   */
  public static void loadMailFieldMaps(int contextId) {
    headerToFieldMap = buildLocalizedFieldMap(contextId);
    userFieldMap = getFieldListCopy(contextId);

  }

  /**
   * Adds labels from every configured language to one map, so a reply in any language is
   * understood. A label shared by several languages keeps a single entry.
   */
  public static Hashtable buildLocalizedFieldMap(int contextId) {
    Hashtable returnMap = new Hashtable();
    ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);
    Hashtable languages = configInfo.getHashtable(ConfigInfo.LANGUAGES);
    Enumeration langKeys = languages.keys();
    while (langKeys.hasMoreElements()) {
      String language = (String)langKeys.nextElement();
      Hashtable stringsTable = AdminLanguage.getStringsTable(configInfo,language);
      addLocalizedColumns(returnMap,stringsTable,language,contextId);
    }
    return returnMap;
  }

  public static void addLocalizedColumns(Hashtable returnVector, Hashtable strings, String lang, int contextId) {
    // The throwaway request carries the language and context so that each substitution resolves in
    // that language.
    Request request = new Request();
    request.mLongTerm.put("Language",lang);
    request.mLongTerm.put("CONTEXT",new Integer(contextId));
    returnVector.put(HttpHandler.subst("<SUB sColumnAssignedTo>",request,strings),"mAssignedTo");
    returnVector.put(HttpHandler.subst("<SUB sColumnStatus>",request,strings),"mStatus");
    returnVector.put(HttpHandler.subst("<SUB sColumnArea>",request,strings),"mArea");
    returnVector.put(HttpHandler.subst("<SUB sColumnEnvironment>",request,strings),"mEnvironment");
    returnVector.put(HttpHandler.subst("<SUB sColumnVersion>",request,strings),"mVersion");
    returnVector.put(HttpHandler.subst("<SUB sColumnPriority>",request,strings),"mPriority");
    returnVector.put(HttpHandler.subst("<SUB sColumnProject>",request,strings),"mProject");
    returnVector.put(HttpHandler.subst("<SUB sColumnNotifyList>",request,strings),"mNotifyList");
    returnVector.put(HttpHandler.subst("<SUB sColumnRequestedDueDate>",request,strings),"mRequestedDueDate");
    returnVector.put(HttpHandler.subst("<SUB sColumnActualCompletionDate>",request,strings),"mActualCompletionDate");
    returnVector.put(HttpHandler.subst("<SUB sColumnEstimatedHours>",request,strings),"mEstimatedHours");
    returnVector.put(HttpHandler.subst("<SUB sColumnActualHours>",request,strings),"mActualHours");
    returnVector.put(HttpHandler.subst("<SUB sColumnPercentComplete>",request,strings),"mPercentComplete");
    returnVector.put(HttpHandler.subst("<SUB sColumnParent>",request,strings),"mParent");
    // "Suppress" carries no substitution tag, so it is passed to subst as plain text.
    returnVector.put(HttpHandler.subst("Suppress",request,strings),"mSuppress");
  }

  public static Hashtable getFieldListCopy(int contextId) {
    // Hashtable.clone is shallow. Removing labels from the copy leaves the bug manager's list
    // intact, while the UserField objects are shared.
    return (Hashtable)ContextManager.getBugManager(contextId).getFldList().clone();
  }

  public static void sendUpdateError(String errorMessage, String subjectSuffix, String from, String description, int contextId) {
    Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);

    // The reply subject is the localized error prefix followed by the original subject.
    String subject = HttpHandler.subst("<SUB sMailModifyUpdateError> ",null,strings) + subjectSuffix;


    MailMessage replyMessage = new MailMessage(contextId);
    replyMessage.mTo = from;
    replyMessage.mSubject = subject;
    // The body gives the localized intro, then the error detail, then the sender's truncated
    // message quoted back.
    replyMessage.mMessageText = HttpHandler.subst("<SUB sMailModifyErrorMessage>\n\n",null,strings) +
        errorMessage + "\n\n" + HttpHandler.subst("<SUB sMailModifyYourMessage>",null,strings) + "\n\n" +
        description;

    MailManager.sendMail(replyMessage);

  }
}
