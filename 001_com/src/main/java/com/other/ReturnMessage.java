/*
 * Holds an email return message and converts it to and from a line-based text record: id, name, a
 * bracketed body, then optional flag and header lines. toString writes that record and
 * decodeRetInfo reads it back, so the two must change together. When an HTML template name is set,
 * populateMailMessageContent fills a MailMessage from a template file with request values
 * substituted in.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
* This contains all the information relevant to an email return message.
*/
public class ReturnMessage {
	public int mId = -1;
	public String mName = "";
	public String mSubject;
	public String mMessage = "";
	public String mFilename = null;
	public boolean mAddSecurityString = false;
	public String mHtmlTemplate;

	public static IRetStorageHelper mRetStorageHelper = null;

	public ReturnMessage() {}

	/** populate a return message from file **/
	public void decodeRetInfo(BufferedReader in) throws IOException {
		String line = null;

		// The first record line is the id and the second the name; a non-numeric id line throws
		// NumberFormatException.
		mId = (Integer.valueOf(in.readLine())).intValue();
		mName = in.readLine();
		// Discards the "[" line that toString writes after the name.
		line = in.readLine();
		StringBuffer msgBuf = new StringBuffer();
		line = in.readLine();
		while((line != null) && (!line.equals("]"))) {
			// Each body line gets CRLF back, so a body "Hi" written as "Hi\r\n]" reads back as
			// "Hi\r\n".
			msgBuf.append(line+"\r\n");
			line = in.readLine();
		}
		if(line != null) line = in.readLine();
		while (line != null) {
			// Trailer lines after "]" are matched anywhere in the line and in any order.
			if(line.indexOf("AddSecurityString") >= 0) {
				mAddSecurityString = true;
			}
			if(line.indexOf("HtmlTemplate: ") >= 0) {
				// 14 and 9 are the lengths of the "HtmlTemplate: " and "Subject: " prefixes.
				mHtmlTemplate = line.substring(14);
			}
			if(line.indexOf("Subject: ") >= 0) {
                                mSubject = line.substring(9);
                        }
			
			line = in.readLine();
		}
		mMessage = msgBuf.toString();
	}

    /** encode a ret into ascii format **/
    public String encodeRetInfo() throws IOException {
        return toString();
    }

	public String toString() {
		StringBuffer rep = new StringBuffer("");

		rep.append(mId+"\r\n");
		rep.append(mName+"\r\n[\r\n");
		rep.append(mMessage+"\r\n]");
		if(mAddSecurityString) rep.append("\r\nAddSecurityString");
		// The Subject line is always written, as "Subject: null" when mSubject is unset.
		rep.append("\r\nSubject: " + mSubject);
		if(mHtmlTemplate != null) rep.append("\r\nHtmlTemplate: " + mHtmlTemplate);

		return(rep.toString());
	}
	
	/** Return true if this RM uses HTML template for the body of the mail message **/
	public boolean usesHtmlTemplate() {
                if (mHtmlTemplate != null && mHtmlTemplate.length() != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Copy & substitute contents for mail msg based on the HTML template **/
	public boolean populateMailMessageContent(Request requestForSubst, MailMessage mm) {
		if (!usesHtmlTemplate()) return false;
		// The path is relative to the process working directory.
		String fullPathToIrmHtmlTemplate = "rmTemplates/" + mHtmlTemplate;
	    StringBuffer original = new StringBuffer("");
		try {
			DataInputStream in  = new DataInputStream(new FileInputStream(fullPathToIrmHtmlTemplate));
			String line;
			while((line = in.readLine()) != null) {
				original.append(line + "\n");
			}
			in.close();
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(false);
		}
		String template = original.toString();
		// An empty template file returns false and leaves mm untouched.
		if (template.length() == 0) return(false);
		String processed = HttpHandler.subst(template, requestForSubst, null);
		// Substitution runs on mm's own subject, and only when this message defines a non-blank
		// subject.
		if (mSubject != null && mSubject.trim().length() > 0) {
			mm.mSubject = HttpHandler.subst(mm.mSubject, requestForSubst, null);
		}
		// The HTML goes in the alternate part, with a stripped plain-text version as the main
		// content.
		mm.mAlternateContent = processed;
		mm.mAlternateContentType = "text/html";
		mm.mContent = CheckMail.strip(processed);//stripped copy as plain text content
		mm.mContentType = "text/plain";
		return true;
	}
	
}
