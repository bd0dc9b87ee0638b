package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SystemMessage implements com.other.Action {

    /**
     * addRecipients - Add the comma-seperated list in the string aRecipient
     * to the Vector aRecipientList.
     */
    public static void addRecipients(Vector aMasterList, Vector aRecipientList, String aRecipient) {
		// Tokens are not trimmed here. They are trimmed when taken off the queue.
		StringTokenizer st = new StringTokenizer(aRecipient, MailManager.ADDRESSTOKE);

		while (st.hasMoreElements()) {
	    	String toAddress = (String)st.nextElement();

        	// masterList is shared across the whole resolution, so a name or address is queued at
        	// most once through this method. This stops user entries from looping.
        	if (!aMasterList.contains(toAddress)) {
				aRecipientList.addElement(toAddress);
				aMasterList.addElement(toAddress);
			}
		}
    }

    /**
     * resolveRecipients - A recipient could be any of the following:
	 * 	1. It can be a valid email address
	 *		(In this case we send the message to the email address of the recipient)
	 * 	2. It can be an account defined by the UserProfile in which case we send an email to the account's
	 *	   designated email addresses
	 *	3. It can be a GroupName in which case we send an email to each member of the group.
     */
    public static Vector resolveRecipients(Request request, String aRecipientList) {
		// Push the list of users we've already seen onto this stack so we inhibit
		// recursive loops and remove duplicates.
    	Vector masterList = new Vector();
		Vector recipients = new Vector();
		Vector resolvedRecipients = new Vector();
		addRecipients(masterList, recipients, aRecipientList);
		BugManager manager = ContextManager.getBugManager(request);

		// Work through the entries as a queue, because user and group entries add more entries to
		// the end.
		while (recipients.size() > 0) {
			String entry = ((String)recipients.elementAt(0)).trim();
			recipients.removeElementAt(0);

			// The recipient is a user profile.
			UserProfile user = manager.getUserProfile(entry);
			Group group = manager.getGroup(entry);

			// A user profile wins over a group with the same name.
			if (user != null) {
				// Add the addresses configured for the user.
				if (user.es1.recipient != null && user.es1.recipient.length() > 0)
					addRecipients(masterList, recipients, user.es1.recipient);

				if (user.es2.recipient != null && user.es2.recipient.length() > 0)
					addRecipients(masterList, recipients, user.es2.recipient);
			}
			else if (group != null) {
				// Group members are queued directly, without the masterList check.
				Vector userList = group.getUsers();

				for (int i = 0; i < userList.size(); i++)
					recipients.addElement((String)userList.elementAt(i));
			}
			else if (entry.indexOf('@') > 0) {
                // Send to the specified email address.
                // this doesn't really test if its a valid email address,
                // but its a good check nonetheless.
				resolvedRecipients.addElement(entry);
			}
			else {
                // Display a warning message that we had a bad email address.
				System.out.println("Info: Skipping " + entry + " from message recipient list!");
			}
		}

		return resolvedRecipients;
	}
    public void process(Request request) {
        // A non-admin may send only when normalSystemMessage is set in the global properties of
        // context 0.
        if (request.mLongTerm.get("ADMIN") == null) {
            //if they are not an admin user so check and see if
			//normal users can sendSystemMessages
			if (ContextManager.getGlobalProperties(0).get("normalSystemMessage")== null) {
				request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
				return;
			}
		}
		AdminMenu.buildBreadcrumbs(request);
        String message = (String)request.mCurrent.get("message");
		//once we are come back in again to send a message
		if (message != null && message.length() > 0) {
            // The message is HTML-escaped before newlines become <br>, so the inserted breaks are
            // the only markup.
            message = RegexUtil.replaceAll(ListEditor.escapeHtml(message), "\n", "<br>\n");
            Hashtable strings = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.STRINGS);
			Vector recipients = SystemMessage.resolveRecipients(request,
						BugStruct.extractNotifyElements(request,
								ContextManager.getContextId(request),
								request.getAttribute("mNotifyList"),""));
			String emailSentTo = "";
            for (Enumeration e = recipients.elements(); e.hasMoreElements();) {
				MailMessage mail = new MailMessage(ContextManager.getContextId(request));
				mail.mSubject = HttpHandler.subst("<SUB sSystemMessage>",request,strings);
				mail.mTo = (String)e.nextElement();
				mail.mContentType = "text/html";
				mail.mContent = message;
				// Only addresses whose send succeeded are listed. If none succeed, the
				// no-SMTP-server message is shown.
				if (MailManager.sendMail(mail)) {
					if (emailSentTo.length() > 0) {
						emailSentTo +=  ",";
					}
					emailSentTo += mail.mTo;
				}
			}
			if (emailSentTo.length() == 0) {
				request.mCurrent.put("resultString","<SUB sNoSMTPServer>");
			}
			else {
				request.mCurrent.put("resultString","<HR><BR><SUB sSystemMessage>: "+message+"<P>Message sent to: "+emailSentTo);
			}
		}
		// The options are built on every request, both on first display and after sending.
		request.mCurrent.put("SystemMessageOptions",NewBug.getNotifyList(request,"",null,""));
	}
}
