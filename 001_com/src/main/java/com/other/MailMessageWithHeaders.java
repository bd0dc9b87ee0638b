/*
 * Builds MIME messages that adjust headers after the standard header update. When the global
 * "smtpmessageid" property is non-empty, it sets the Message-ID from that format, and it adds a
 * server vendor header unless "noServerVendor" is set.
 */
package com.other;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A mail message that sets its Message-ID from the configured
 * "smtpmessageid" format and adds a vendor header.
 */
public class MailMessageWithHeaders extends MimeMessage {
  public MailMessageWithHeaders(Session session) {
      super(session);
  }

  protected void updateHeaders()     throws MessagingException {
    super.updateHeaders();
    try {
        String messageIDFormat =
            ContextManager.getGlobalProperties(0).getProperty("smtpmessageid");

        if ((messageIDFormat != null) &&
                    (messageIDFormat.length() > 0)) {
            // Each "*" in the format becomes the current milliseconds modulo 100000000, so the
            // value repeats about every 27.8 hours; for example, 1234567890123 ms gives 67890123.
            setHeader("Message-ID",
                      StringUtils.replaceAll(messageIDFormat,"*",(System.currentTimeMillis() % 100000000L) +
                      ""));
        }
        if (ContextManager.getGlobalProperties(0).getProperty("noServerVendor") == null) {
          setHeader("X-Server-Vendor", "Selroria");  
        }
    } catch (Exception ex) {
      // Property or header failures are reported here and not rethrown, so the headers already set
      // by super.updateHeaders() remain.
      ExceptionHandler.handleException(ex);
    }
  }
}
