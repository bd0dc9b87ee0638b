/*
 * Holds the parts of one mail message in public fields that callers fill directly: subject,
 * addresses, header, a body buffer, attachment and part vectors, and the bug id and context it
 * belongs to.
 */
package com.other;

import java.util.Vector;

import javax.mail.Multipart;

public class MessageData {

    public int mContextId = 0;
    public Multipart mMessageParts = null;
    public String mSubject = "";
    public String mEntered = "";
    public String mTo = "";
    public String mNotify = "";
    public boolean mMultipart = true;
    public boolean mUpdate = false;
    public Vector mAttachments = new Vector();
    public Vector mMultiparts = new Vector();
    public String mSeed = "";
    public String mBugId = "";
    public String mAssign = "";
    public String mHeader = "";
    public StringBuffer mContent = new StringBuffer("");

    public String mReplyTo;


    public MessageData(int contextId) {
        mContextId = contextId;
    }

}
