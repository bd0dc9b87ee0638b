/*
 * Polls each context's mail server and turns incoming messages into new bugs, bug updates or
 * return mails. getInstance creates one CheckMail thread per context id on first request and
 * starts it; its run loop calls hook about every five seconds, and hook calls go once the
 * configured number of minutes has passed. go opens the INBOX over POP3 or IMAP with JavaMail,
 * filters the messages, converts each with convertToMessageData and queues the result in
 * MailMessageQueue, or hands it straight to newBug when called with false. processAll later drains
 * each context's queue through process and newBug, which matches mail rules and answers through
 * sendVerificationEmail. The static htmlBody and historyStartIndex carry the html text of the
 * message being converted from its html part to its later inline-image parts.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

//
// This class implements the server side of the external mail system.
//

public class CheckMail extends Thread
{
	private static String mailCountKey = "MailCount";
	/**
	 * Millisecond time of the last go call; 0 means no check has run yet, which makes hook check
	 * at once.
	 */
	private long lastCheckTime = 0;

	/**
	 * Kept as a string because it is stored in the mail Properties, where it sets both the connect
	 * and the read timeout of the plain and the secure variant of the protocol.
	 */
	public static final String CONNECT_TIMEOUT = "60000"; // 60 seconds

	/**
	 * Set once by the constructor; selects the mail server config, queue and bug manager this
	 * thread works with.
	 */
	private int contextId = -1;

	/**
	 * Minutes between checks; 0 means the value has not been loaded yet, so getInterval reads it
	 * from config on demand.
	 */
	private int interval = 0;

	/**
	 * Maps each Integer context id to its CheckMail thread, filled only by getInstance.
	 */
	private static Hashtable instancesByContext = new Hashtable();

	/**
	 * Static html text of the html part last read by getAttachments. convertToMessageData resets
	 * it for each multipart message, and later parts with a Content-ID are looked up in it as
	 * "cid:" references.
	 */
	static String htmlBody = "";
	/**
	 * Index of FITNOTIFICATION_TAG in htmlBody, or -1 when absent; inline images referenced at or
	 * after this index are skipped as quoted history.
	 */
	static int historyStartIndex;

	/**
	 * Private so that instances come only from getInstance, which keeps one thread per context.
	 */
	private CheckMail(int contextId)
	{
		super();
		this.contextId = contextId;
	}

	/**
	 * Returns the thread registered for the context, creating, registering and starting it on the
	 * first call. A first getInstance(3) starts a poller for context 3; every later getInstance(3)
	 * returns that same object.
	 */
	public static CheckMail getInstance(int contextId)
	{
		Integer contextIdInt = new Integer(contextId);

		if (instancesByContext.get(contextIdInt) == null)
		{
			CheckMail instancesByContextIdInt = new CheckMail(contextId);
			instancesByContext.put(contextIdInt, instancesByContextIdInt);
			// start runs run on the new thread, and since lastCheckTime is still 0 the first hook
			// call checks the mailbox right away.
			instancesByContextIdInt.start();
		}
		return (CheckMail) instancesByContext.get(contextIdInt);
	}

	//
	// Goes and gets the mail if the check interval has passed
	//
	public boolean hook()
	{
		// Both branches call go with true, so messages found by the poller are only queued here
		// and rule processing waits for process. After the first check, a new one needs more than
		// interval minutes to pass, e.g. interval 5 needs over 300000 ms. Returns true only when
		// go produced a non-empty log.
		if (lastCheckTime == 0)
		{
			Debug.println("CheckMail go at " + System.currentTimeMillis());
			String go = go(true);
			if (go != null && go.length() > 0)
			{
				return true;
			}
		}
		else if ((System.currentTimeMillis() - lastCheckTime) > (60000 * getInterval())) // default 1 minute
		{
			Debug.println("CheckMail go at " + System.currentTimeMillis());
			String go = go(true);
			if (go != null && go.length() > 0)
			{
				Debug.println(go);
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads the interval lazily under the object lock and then keeps it, so a config change is
	 * seen only after setInterval runs again. A configured 0 leaves interval at 0, and the config
	 * is then read on every call.
	 */
	public synchronized int getInterval()
	{
		if (interval == 0)
			setInterval();
		return interval;
	}

	/**
	 * Reads "mailServerInterval" from the context's mail server table. A missing entry or one that
	 * is not an integer, e.g. "abc", leaves the default of 1 minute, because the parse error is
	 * swallowed.
	 */
	public synchronized void setInterval()
	{
		Hashtable server = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.MAIL_SERVER);

		int interval = 1;

		if (server.get("mailServerInterval") != null)
		{
			try
			{
				interval = Integer.parseInt((String) server.get("mailServerInterval"));
			}
			catch (Exception e)
			{
			}
		}
		this.interval = interval;
	}

	/**
	 * Runs on the caller's thread, not on the pollers. For every known context it gets the thread
	 * (starting one for a context not seen before) and drains its queue, then processes the event
	 * queue, and when ServerConstants.PASSIT is set it calls a hookup by its class and method
	 * name.
	 */
	public static void processAll()
	{
		Enumeration contexts = ContextManager.getContextList();
		while (contexts.hasMoreElements())
		{
			// Context ids are expected as Integer elements; getInstance also brings up polling for
			// any context added since the last call.
			getInstance(((Integer) contexts.nextElement())).process();
		}

		EventQueue.processAll();

		if (ServerConstants.PASSIT)
			HookupManager.getInstance().callHookup("com.other.CheckMail.checkDailyDownloads", null, null);
	}

	/**
	 * Takes the messages that go queued and runs each through newBug in queue order. A null result
	 * means there is nothing to process, and no log line is printed then.
	 */
	public void process()
	{
		Vector missedMessages = MailMessageQueue.getInstance(contextId).process();
		if (missedMessages != null)
		{
			StringBuffer result = new StringBuffer();
			result.append("queue size: " + missedMessages.size() + " - context:" + contextId);
			for (int i = 0; i < missedMessages.size(); i++)
			{
				// newBug appends its progress to the same buffer, so one debug line holds the
				// results of the whole batch.
				newBug((MessageData) missedMessages.elementAt(i), result, contextId);
			}

			Debug.println(result.toString());
		}
	}

	/**
	 * Builds a MessageData from a JavaMail message: sender, recipients, notify list, bug id and
	 * seed from the subject, a header block, body text and attachments. It is static synchronized,
	 * so calls run one at a time on the class lock, which also orders the resets of htmlBody done
	 * here. Any error is reported with the context and subject, and the partly filled MessageData
	 * is still returned.
	 */
	public static synchronized MessageData convertToMessageData(Message message, int contextId)
	{
		MessageData messageData = new MessageData(contextId);
		try
		{
			// When the content is not a Multipart, e.g. the String of a text/plain message, the
			// cast fails and the message is marked as single part; otherwise mMultipart keeps the
			// value MessageData gave it.
			messageData.mMessageParts = (Multipart) message.getContent();
		}
		catch (Exception e)
		{
			messageData.mMultipart = false;
		}

		try
		{
			messageData.mSubject = message.getSubject();

			// Only the first From address is used, as a bare address without display name; a
			// message with no From ends in the outer catch.
			messageData.mEntered = (((InternetAddress) message.getFrom()[0])).getAddress();

			Address[] recipients = null;
			boolean cont = false; // keep status of whether or not we found an exception occurring
			// getAllRecipients can fail on a malformed To header, so the catch below rebuilds the
			// list from the raw To headers.
			try
			{
				recipients = message.getAllRecipients();
			}
			catch (Exception e)
			{
				String[] toAddys = null;
				toAddys = message.getHeader("To");
				cont = false;
				recipients = new Address[toAddys.length];
				for (int index = 0; index < toAddys.length; index++)
				{
					if( toAddys[index].charAt(toAddys[index].length()-1) == '.' )
					{
						toAddys[index] = toAddys[index].substring(0,toAddys[index].length()-1);
						cont = true;
					}
					//Construct the address
					recipients[index] = new InternetAddress(toAddys[index]);
				}

				// The rebuilt list is used only when at least one trailing dot was removed;
				// otherwise the original exception goes on to the outer catch.
				if( !cont )
					throw e;
			}

			messageData.mTo = "";
			for (int j = 0; j < recipients.length; j++)
			{
				if (j > 0)
					messageData.mTo += ",";
				messageData.mTo += (((InternetAddress) recipients[j])).getAddress();
			}

			// Extra To and CC addresses that should be notified, as chosen by the addTO and addCC
			// settings.
			messageData.mNotify = collectOtherRecipients(message, contextId);

			ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);
			Hashtable strings = configInfo.getHashtable(ConfigInfo.STRINGS);
			// The language specific bug id word, used below to build the subject pattern.
			String sLanguageSpecificBugID = HttpHandler.subst("<SUB sBUGID>", null, strings);

			// Moves alternateSecurityString from the global properties of context 0 into this
			// context's mail server table, saves both and reloads the global properties. After the
			// first message that does this, the value is found only in the server table.
			Properties global = ContextManager.getGlobalProperties(0);
			String securityString = global.getProperty("alternateSecurityString");
			Hashtable server = configInfo.getHashtable(ConfigInfo.MAIL_SERVER);
			if (securityString != null)
			{
				//we need to update the value in the properties file
				//get the server hashtable and add the string
				server.put("alternateSecurityString", securityString);
				configInfo.updateHashtable(ConfigInfo.MAIL_SERVER, server);
				global.remove("alternateSecurityString");
				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, global);
				ContextManager.getInstance().setGlobalProperties();
			}
			// Read after the move, so the value just copied is used for this same message.
			securityString = (String) server.get("alternateSecurityString");

			// A custom pattern replaces the default one; "<SUB SLASH>" stands for a backslash in
			// the stored text, and the first capture group of the subject becomes the bug id. No
			// seed is taken on this path.
			if (securityString != null && securityString.trim().length() > 0)
			{
				//replace the slash placeholder with a real backslash
				securityString = RegexUtil.replaceAll(securityString, "<SUB SLASH>", "\\");
				messageData.mBugId = RegexUtil.firstGroup(messageData.mSubject, securityString);
			}
			else if (messageData.mSubject != null && messageData.mSubject.indexOf('[') >= 0)
			{
				// Default subject tag is "[word-id-seed]". With the word X, the subject "Re: Help
				// [X-42-7]" gives mBugId "42" and mSeed "7".
				messageData.mBugId = RegexUtil.firstGroup(messageData.mSubject, "\\[" + sLanguageSpecificBugID + "-(\\d+)-\\d+]");
				messageData.mSeed = RegexUtil.firstGroup(messageData.mSubject, "\\[" + sLanguageSpecificBugID + "-\\d+-(\\d+)]");
			}

			// Any non-empty bug id marks the message as an update of that bug; newBug uses mUpdate
			// to choose update or create.
			messageData.mUpdate = !(messageData.mBugId.equals(""));

			// The header block ends with an empty line that separates it from the body; it is put
			// in front of mContent unless disableAddHeader is set, so mail rules also see subject,
			// To and From.
			messageData.mHeader = "Subject: " + messageData.mSubject + "\r\n" + "To: " + messageData.mTo + "\r\n" + "From: " + messageData.mEntered + "\r\n\r\n";
			if (server.get("disableAddHeader") == null)
				messageData.mContent.append(messageData.mHeader);


			//Log the message
			MailServerLogger.logForContext("New Retrieval message: " + messageData.mHeader, contextId);

			// Multipart bodies go part by part through getAttachments; single part bodies are read
			// directly in the else branch below.
			if (messageData.mMultipart)
			{
				//
				// For multipart/alternative mail, skip a leading plain text
				// or html part so that only the remaining parts are used.
				//
				boolean isMultipartAlternative = ((MimeMessage) message).getContentType().indexOf("multipart/alternative") != -1;

				// Clears the shared html text so that a "cid:" lookup for this message never
				// matches html left from a previous message.
				htmlBody = "";

				int count = messageData.mMessageParts.getCount();

				for (int i = 0; i < count; i++)
				{
					try
					{
						Part part = messageData.mMessageParts.getBodyPart(i);
						//
						// Try to detect multipart/alternative with text/plain
						// and text/html, to ensure we only grab the html.
						//
						if (isMultipartAlternative && i == 0 && count > 1)
						{
							String contentType = part.getContentType();

							if (isPlainText(contentType) || isHtmlType(contentType))
								continue;
						}
						// Text is appended to mContent and attachments are added to mAttachments;
						// an error in one part is reported and the loop goes on with the next
						// part.
						getAttachments(part, messageData.mAttachments, messageData.mContent, contextId);
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			}
			else
			{
				//the header is already in the content, only the body is added here
				try
				{
					// html is decoded with its declared charset and cleaned by stripRetrievalJunk
					// and strip; other text is appended as decoded; any other type adds a notice
					// line instead of its content.
					if (message.isMimeType("text/html"))
					{
						String str = readStreamToString(message.getInputStream(), new ContentType(message.getContentType()).getParameter("charset"));
						//strip the stuff for this type of thing
						str = stripRetrievalJunk(str);
						// The leading newline keeps the body apart from the header block already
						// in mContent.
						messageData.mContent.append("\n" + strip(str));
					}
					else if (message.isMimeType("text/*") || message.isMimeType("text"))
					{
						messageData.mContent.append("\n" + readStreamToString(message.getInputStream(), new ContentType(message.getContentType()).getParameter("charset")));
					}
					else
					{
						messageData.mContent.append("\n*** format " + message.getContentType() + " not supported yet ***");
					}
				}
				catch (IOException ie)
				{

					// An IOException whose message contains "NO CONTENT" in any letter case is
					// ignored, leaving the body empty; any other IOException is reported.
					if (ie.getMessage().toUpperCase().indexOf("NO CONTENT") < 0)
					{
						ExceptionHandler.handleException(ie);
					}
				}
			}

			// JavaMail's MimeMessage.getReplyTo returns the From addresses when there is no
			// Reply-To header; the first entry is where sendVerificationEmail replies.
			messageData.mReplyTo = ((Address) message.getReplyTo()[0]).toString();
		}
		catch (Exception e)
		{
			// the message could not be parsed, report it with its context and subject
			ExceptionHandler.appendMessage("Context: " + contextId);
			ExceptionHandler.appendMessage("Subject: " + messageData.mSubject);
			ExceptionHandler.handleException(e);
		}
		return messageData;
	}

	/**
	 * One full poll of the mailbox. It returns an html-style log with "<br>" breaks, or "" when
	 * the context has no mail server table, credentials are missing or the mail setup throws. With
	 * secondTry true messages are converted and queued; with false each one goes straight to
	 * newBug.
	 */
	public String go(boolean secondTry)
	{
		// Set before connecting, so a failing check also waits a full interval before the next
		// try.
		lastCheckTime = System.currentTimeMillis();

		StringBuffer result = new StringBuffer("");
		result.append("Go routine - mContextId: " + contextId + "<br>\n");

		Session session = null;
		Store store = null;
		Folder folder = null;
		String host = null;
		String username = null;
		String password = null;
		String protocol = null;
		Properties props = null;

		Hashtable server = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.MAIL_SERVER);

		// An empty result makes hook return false.
		if (server == null)
			return "";

		try
		{
			host = (String) server.get("hostname");
			username = (String) server.get("username");
			// The stored password is decrypted here; host, username and protocol are read as plain
			// strings.
			password = AdminMailServer.decrypt((String) server.get("password"));
			protocol = (String) server.get("protocol");

			//Allow Pop3 as the base line
			if (!"pop3".equals(protocol) && !"imap".equals(protocol))
				protocol = "pop3";

			// A context without full credentials is skipped quietly, without a log line.
			if (username == null || username.length() == 0 || host == null || host.length() == 0 || password == null || password.length() == 0)
			{
				return "";
			}

			// System.getProperties is the JVM-wide property set, so the timeouts and socket
			// factory settings below are written into state shared by every context and by other
			// users of the system properties.
			props = System.getProperties();
			// For protocol "imap" this sets mail.imap.connectiontimeout and
			// mail.imaps.connectiontimeout, and the matching timeout keys, to 60000 milliseconds.
			props.put("mail." + protocol + ".connectiontimeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + "s.connectiontimeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + ".timeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + "s.timeout", CONNECT_TIMEOUT);

			props.put("mail." + protocol + ".connectiontimeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + "s.connectiontimeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + ".timeout", CONNECT_TIMEOUT);
			props.put("mail." + protocol + "s.timeout", CONNECT_TIMEOUT);

			//look for use secure protocol
			if (server.get("useSSL") != null)
			{
				// With useSSL set, connections use an SSL socket factory on the standard secure
				// port, 995 for POP3 and 993 for IMAP; fallback "false" makes a failed SSL connect
				// fail instead of retrying in plain text.
				props.setProperty("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.setProperty("mail." + protocol + ".socketFactory.fallback", "false");

				String secure_port = "995";
				if (protocol.equals("imap"))
				{
					secure_port = "993";
				}
				props.setProperty("mail." + protocol + ".socketFactory.port", secure_port);
			}
			else
			{
				// Without useSSL the socket factory keys are removed, so a context without SSL
				// does not inherit the SSL settings another context left in the shared properties.
				props.remove("mail." + protocol + ".socketFactory.port");
				props.remove("mail." + protocol + ".socketFactory.class");
				props.remove("mail." + protocol + ".socketFactory.fallback");
			}

			// get the session
			session = Session.getDefaultInstance(props, null);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			return "";
		}

		if (password == null)
			return result.toString();

		try
		{
			// get the store
			store = session.getStore(protocol);
			// Connects only when the store is not yet connected.
			if (!store.isConnected())
				store.connect(host, username, password);

			result.append("Connected to: " + host + " as " + username + "<br>");

			// get a reference to all the mail messages
			folder = store.getFolder("INBOX");

			// open the folder, need both read/write access
			// in order to delete messages
			folder.open(Folder.READ_WRITE);

			// getMessages returns every message in the INBOX; messages flagged DELETED below are
			// removed when the folder is closed with expunge true.
			Message[] messages = folder.getMessages();
			result.append("Read: " + messages.length + "<br>");

			// Fixed to true in this method, so every message that passes the filters is flagged
			// for deletion after it is handled.
			boolean deleteMessages = true;
			// -1 turns age-based deletion off. With a value of N, messages sent more than N days
			// before now are deleted without processing, e.g. N = 7 removes mail sent over a week
			// ago.
			int deleteMessagesOlderThan = -1;

			try
			{
				deleteMessagesOlderThan = Integer.parseInt((String) server.get("deleteMessagesOlderThan"));
			}
			catch (Exception e)
			{
			} // caught if not defined
			// When set, only messages whose subject contains this text are processed; the others
			// are neither handled nor flagged, so they stay in the INBOX.
			String skipIfSubjectNot = (String) server.get("skipIfSubjectNot");

			for (int i = 0, n = messages.length; i < n; i++)
			{
				//this is here to fire the exception so the page does not break.
				try
				{
					// An UnsupportedEncodingException is reported and the message is still
					// handled; any other exception from getContent leaves the loop for the outer
					// catch, which ends the whole run.
					messages[i].getContent();
				}
				catch (UnsupportedEncodingException ue)
				{
					ExceptionHandler.handleException(ue);
				}

				// auto-replies are skipped unless "allowAutoSubmitted" is set
				String[] autoSubmitted;
				// props here is the system property set, so auto-replies are allowed only when the
				// JVM property allowAutoSubmitted exists. Otherwise a message whose first
				// Auto-Submitted value is exactly "auto-replied" is deleted without processing.
				if ((props.get("allowAutoSubmitted") == null) && (autoSubmitted = messages[i].getHeader("Auto-Submitted")) != null && autoSubmitted[0].equals("auto-replied"))
				{
					messages[i].setFlag(Flags.Flag.DELETED, true);
					result.append("Skipping auto-reply: " + messages[i].getSubject() + "<br>");
				}
				else
				{

					Date sent = messages[i].getSentDate();
					Calendar cal = Calendar.getInstance();
					// Now minus N days; with the default -1 this lands one day ahead, but the
					// check below then never deletes.
					cal.add(Calendar.DATE, -1 * (deleteMessagesOlderThan));

					// A message without a sent date is never deleted for its age.
					if (deleteMessagesOlderThan > -1 && sent != null && sent.before(cal.getTime()))
					{
						//too old: delete without processing
						messages[i].setFlag(Flags.Flag.DELETED, true);
					}
					else if (skipIfSubjectNot == null || (messages[i].getSubject() != null && messages[i].getSubject().indexOf(skipIfSubjectNot) != -1))
					{
						//ignore messages that were sent by this server
						String[] sourceVendor = messages[i].getHeader("X-Server-Vendor");
						// A message whose first X-Server-Vendor value equals the fixed vendor
						// string is only logged and not processed, but it is still flagged for
						// deletion below.
						if (sourceVendor != null && sourceVendor.length > 0 && "Selroria".equals(sourceVendor[0]))
						{
							result.append("Ignoring message originally sent from FBT<br>");
						}
						else if (secondTry)
						{
							// Conversion happens now, while the folder is open; rule matching and
							// replies wait until process drains the queue.
							result.append("adding to queue:context" + contextId);
							MailMessageQueue.getInstance(contextId).addMessage(convertToMessageData(messages[i], contextId));
						}
						else
						{
							// Handles the message on this thread right away, replies included.
							newBug(convertToMessageData(messages[i], contextId), result, contextId);
						}

						//if needed delete message
						if (deleteMessages)
							messages[i].setFlag(Flags.Flag.DELETED, true);
					}
				}
			}

			// close the folder and delete deleted messages
			folder.close(true);
			// The folder close just above expunged all messages flagged DELETED in this run.
			store.close();
		}
		catch (Exception e)
		{
			// On failure the folder is still closed with expunge, so messages flagged before the
			// failure are removed while the ones after it stay for the next run.
			result.append("Unexpected exception: " + e.getMessage() + "<br>");
			ExceptionHandler.handleException(e);
			if (folder != null && folder.isOpen())
				try
				{
					folder.close(true);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			if (store != null)
				try
				{
					store.close();
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(e);
				}
		}

		return result.toString();
	}

	//debug helper: prints the structure of a message part
	private static void dumpPart(String prefix, Object o) throws MessagingException, IOException
	{
		// Prints the structure of a message part to System.err, descending recursively. Each
		// nested level extends the prefix with the part index, e.g. "0:1." for the second part of
		// a top multipart, and MimeBodyPart levels print every header before descending into the
		// content.
		System.err.println(prefix + "0:" + o.getClass() + " " + o);
		if (o instanceof Multipart)
		{
			Multipart multipart = (Multipart) o;
			for (int i = 0; i < multipart.getCount(); i++)
			{
				dumpPart(prefix + i + ".", multipart.getBodyPart(i));
			}
		}
		else if (o instanceof MimeBodyPart)
		{

			for (Enumeration e = ((MimeBodyPart) o).getAllHeaders(); e.hasMoreElements();)
			{
				Header header = (Header) e.nextElement();
				System.err.println(header.getName() + "=" + header.getValue());
			}


			Object o2 = ((MimePart) o).getContent();
			dumpPart(prefix + "0.", o2);
		}
		else if (o instanceof MimePart)
		{
			Object o2 = ((MimePart) o).getContent();
			dumpPart(prefix + "0.", o2);
		}
	}

	/**
	 * Case-insensitive. A text/plain type that contains "name" anywhere, e.g. "text/plain;
	 * name=notes.txt", returns false so that getAttachments stores it as an attachment.
	 */
	private static boolean isPlainText(String contentType)
	{
		if (contentType == null)
			return false;
		contentType = contentType.toLowerCase();
		//parts with a name are treated as attachments
		if (contentType.indexOf("text/plain") >= 0 && contentType.indexOf("name") == -1)
			return true;
		return false;
	}

	/**
	 * Same rule as isPlainText for text/html: a named html part, e.g. "text/html; name=page.htm",
	 * counts as an attachment.
	 */
	private static boolean isHtmlType(String contentType)
	{
		if (contentType == null)
			return false;
		contentType = contentType.toLowerCase();
		//parts with a name are treated as attachments
		if (contentType.indexOf("text/html") >= 0 && contentType.indexOf("name") == -1)
			return true;
		return false;
	}

	/**
	 * Case-insensitive substring test on the full content type string.
	 */
	private static boolean isMultipartAlternative(String contentType)
	{
		if (contentType == null)
			return false;
		contentType = contentType.toLowerCase();
		if (contentType.indexOf("multipart/alternative") >= 0)
			return true;
		return false;
	}

	/**
	 * Case-insensitive; related and mixed bodies are walked alike by getAttachments.
	 */
	private static boolean isMultipartRelatedOrMixed(String contentType)
	{
		if (contentType == null)
			return false;
		contentType = contentType.toLowerCase();
		if (contentType.indexOf("multipart/related") >= 0 || contentType.indexOf("multipart/mixed") >= 0)
			return true;
		return false;
	}

	/**
	 * Case-insensitive substring test, so any type containing "signature", e.g.
	 * application/pgp-signature, matches and getAttachments drops the part.
	 */
	private static boolean isSignature(String contentType)
	{
		if (contentType == null)
			return false;
		contentType = contentType.toLowerCase();
		if (contentType.indexOf("signature") >= 0)
			return true;
		return false;
	}

	//This method recursively grabs attachments, and appends plain text to the
	//result
	//
	public static void getAttachments(Object o, Vector attachments, StringBuffer result, int aContextId) throws MessagingException, IOException
	{
		// Walks one MIME node depth first. A Multipart recurses into each body part; a
		// MimeBodyPart is sorted by content type in the fixed order signature, plain text, html,
		// related or mixed, alternative, attachment, so a named text part falls through to
		// attachment; any other MimePart recurses into its content. Text goes into result, and
		// each attachment becomes a Hashtable with name, type and content in the attachments
		// vector.
		if (o instanceof Multipart)
		{
			Multipart multipart = (Multipart) o;
			for (int i = 0; i < multipart.getCount(); i++)
			{
				getAttachments(multipart.getBodyPart(i), attachments, result, aContextId);
			}
		}
		else if (o instanceof MimeBodyPart)
		{
			MimeBodyPart part = (MimeBodyPart) o;

			String type = part.getContentType();
			// An empty string keeps the type checks and the indexOf calls below free of null.
			if (type == null)
				type = "";

			if (isSignature(type))
			{
				return;
			}
			else if (isPlainText(type))
			{
				// Decoded with the part's declared charset, then cut at the configured stop tokens
				// before it is appended.
				String retrieveString = readStreamToString(part.getInputStream(), new ContentType(type).getParameter("charset"));
				retrieveString = MailUpdateProcessor.truncateAtStopTokens(retrieveString, aContextId);
				result.append(retrieveString);

				MailServerLogger.logForContext("found text: " + retrieveString, aContextId);
			}

			// if the body part is html
			else if (isHtmlType(type))
			{
				try
				{
					// For text/html, JavaMail returns the decoded text as a String; if getContent
					// fails or returns another type, the catch reads the raw stream without a
					// charset instead.
					htmlBody = (String) part.getContent();

					/*
					 * Handle bad charsets. For some reason, invalid characters like '\210' in ISO-8859-1 gets converted to '^' instead of &#8364; in linux jdk
					 * Even though the character value stored internally causes linux to interpret the unicode character as '\210' instead
					 * Remake the string as a byte array and astring to mark sure it doesnt change a unicode character into a '^' sign.
					 */
					if (Charset.forName("ISO-8859-1").newEncoder().canEncode(htmlBody))
						htmlBody = new String(htmlBody.getBytes("ISO-8859-1"), "windows-1252");
				}
				catch (Exception e)
				{
					//Some times you cant grab results if there is a problem with the part content
					//Instead, to get a more natural looking message, read the stream
					htmlBody = readStreamToString(part.getInputStream(), null);
				}

				// Taken from the full html before truncation and stripping, so it matches the
				// "cid:" lookups done later on the same htmlBody.
				historyStartIndex = htmlBody.indexOf("FITNOTIFICATION_TAG");

				// Works on a copy, so htmlBody keeps its full text for the inline image checks.
				String temp = MailUpdateProcessor.truncateAtStopTokens(htmlBody, aContextId);

				// disableRetrievalStrip is read from the global properties of context 0, so it
				// applies to all contexts.
				if (ContextManager.getGlobalProperties(0).get("disableRetrievalStrip") == null)
				{
					temp = strip(stripRetrievalJunk(temp));

					//cut the text at the last notification tag
					int start = temp.lastIndexOf("FITNOTIFICATION_TAG") - 1;

					// start points just before the last tag, so a missing tag (-2) or one at index
					// 0 (-1) skips the cut. Example: "Thanks\r\n-- FITNOTIFICATION_TAG" walks back
					// over ' ', '-', '-', '\n' and '\r' and keeps "Thanks".
					if (start > 0)
					{
						//drop trailing spaces, dashes and line breaks before the tag
						char c;
						while (start > 0 && ((c = temp.charAt(start)) == ' ' || c == '-' || c == '\r' || c == '\n'))
						{
							start--;
						}
						temp = temp.substring(0, start + 1);

						//find last line, "On ____:____:___ __:__:__ __ wrote:"
						start = temp.lastIndexOf("\n");
						// Removes a last line of the form "On ... wrote:", e.g. "Hi\nOn Mon, Sam
						// wrote:" becomes "Hi"; text of a single line is never cut here because
						// start must be above 0.
						if (start > 0 && start < temp.length())
						{
							String lastLine = temp.substring(start + 1);
							if (lastLine.startsWith("On ") && lastLine.endsWith(" wrote:"))
								temp = temp.substring(0, start);
						}
					}
				}
				else
				{
					// With stripping disabled the html is kept as it is, with this marker comment
					// put in front.
					temp = "<!-- FIT_TINY -->" + temp;
				}

				// The Windows punctuation in the html is turned into ASCII look-alikes or numeric
				// entities before it is appended.
				result.append(convertMicrosoftExtendedChars(temp));
				// Logs the whole result buffer so far, not only this part.
				MailServerLogger.logForContext("found html: " + result, aContextId);
			}
			else if (isMultipartRelatedOrMixed(type))
			{

				// Nested related or mixed parts are walked like a top-level Multipart.
				Multipart mpart = (Multipart) part.getContent();
				for (int i = 0; i < mpart.getCount(); i++)
				{
					getAttachments(mpart.getBodyPart(i), attachments, result, aContextId);
				}
			}
			else if (isMultipartAlternative(type))
			{
				//prefer the text/html branch over the text/plain one
				if (part.getContent() instanceof Multipart)
				{
					// Sorts the children into one html part, one text part and the rest; if there
					// are several html or text parts the last one wins, and children that are not
					// MimeBodyPart are ignored.
					Multipart mpart = (Multipart) part.getContent();

					MimeBodyPart htmlPart = null, textPart = null;
					Vector otherParts = new Vector();
					for (int i = 0; i < mpart.getCount(); i++)
					{
						BodyPart bp = mpart.getBodyPart(i);
						if (bp instanceof MimeBodyPart)
						{
							MimeBodyPart mbp = (MimeBodyPart) bp;
							if (isHtmlType(mbp.getContentType()))
								htmlPart = mbp;
							else if (isPlainText(mbp.getContentType()))
								textPart = mbp;
							else
								otherParts.addElement(mbp);
						}
					}

					//if there is html then get the html, strip it and add
					//it to the result
					if (htmlPart != null)
					{
						// When html is present, it is decoded with its charset, stripped and
						// appended, and the text alternative is not used.
						String str = strip(stripRetrievalJunk(readStreamToString(htmlPart.getInputStream(), new ContentType(htmlPart.getContentType()).getParameter("charset"))));
						result.append(str);

						MailServerLogger.logForContext("multipart alternative html: " + str, aContextId);
					}
					//else if there is only a text part then get that
					else if (textPart != null && otherParts.isEmpty())
					{
						result.append(readStreamToString(part.getInputStream(), null));
						MailServerLogger.logForContext("unknown multipart added: " + part.getContent(), aContextId);
					}

					//for all other parts of the email such as images attached as content or disposition
					//add the attachments
					for (int i = 0; i < otherParts.size(); i++)
					{
						// Other children, such as inline images, go through the normal dispatch
						// and usually end as attachments.
						MailServerLogger.logForContext("otherPart: " + i, aContextId);
						getAttachments(otherParts.elementAt(i), attachments, result, aContextId);
					}
				}
				else
				{
					//take the content and remove the junk.
					MailServerLogger.logForContext("unknown multipart added: " + part.getContent(), aContextId);
					// Content that is not a Multipart is read raw, without charset, and stripped
					// as html.
					result.append(strip(stripRetrievalJunk(readStreamToString(part.getInputStream(), null))));
				}
			}
			// Else it's an attachment
			else
			{
				//
				// Check for inline attachments.  If it is an inline
				// attachment, we see if the attached file occurs in the
				// message.
				//
				String contentID = part.getContentID();
				// Only parts with a Content-ID can be inline images that are skipped; parts
				// without one are always saved.
				if (contentID != null)
				{
					//
					// Remove < > if present
					//
					if (contentID.charAt(0) == '<')
					{
						// Removes surrounding angle brackets, e.g. "<img1@host>" becomes
						// "img1@host"; a trailing '>' is removed only when a leading '<' was
						// found.
						contentID = contentID.substring(1);
						if (contentID.charAt(contentID.length() - 1) == '>')
							contentID = contentID.substring(0, contentID.length() - 1);
					}

					// Relies on the html part of the same message having been read earlier, since
					// htmlBody is set there; an image the html does not reference is saved as an
					// attachment.
					if (htmlBody.indexOf("cid:" + contentID) >= 0)
					{
						//
						// Inline attachments referenced from the quoted
						// history are not saved.
						//
						if (historyStartIndex >= 0 && htmlBody.indexOf("cid:" + contentID) >= historyStartIndex)
						{
							// The reference sits in the quoted history after the notification tag,
							// so the image belongs to an earlier mail and is not saved again.
							MailServerLogger.logForContext("skip historical inline attachment : " + contentID, aContextId);
							return;
						}

						// JavaMail's getSize gives the size in bytes of the content as stored, or
						// -1 when unknown, which is below any limit and so skipped.
						int maxSize = part.getSize();

						// Default of 50000 bytes unless cidMaxSize is set; a value that is not an
						// integer is reported and the default kept. A 20000-byte logo is skipped
						// with the default, an 80000-byte screenshot is saved.
						int max = 50000;
						//
						// Can define a max size for auto processed inline 
						// attachments, eg signatures.
						//
						Properties global = ContextManager.getGlobalProperties(aContextId);
						try
						{
							String m = global.getProperty("cidMaxSize");
							if (m != null && m.length() > 0)
							{
								max = Integer.parseInt(m);
							}
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
						// inline attachments less than max file size are ignored
						if (maxSize < max)
						{
							// Small referenced inline images, such as signature logos, are dropped
							// without an attachment.
							MailServerLogger.logForContext("skip small (sig?) inline attachment (" + maxSize + " bytes) : " + contentID, aContextId);
							return;
						}
					}
				}
				// Reads the decoded part stream in 1000-byte blocks until read returns -1, then
				// closes it.
				DataInputStream in = new DataInputStream(part.getInputStream());

				byte[] buffer = new byte[1000];
				ByteArrayOutputStream content = new ByteArrayOutputStream();

				int len = 0;
				do
				{
					len = in.read(buffer, 0, buffer.length);
					if (len > 0)
						content.write(buffer, 0, len);
				}
				while (len >= 0);
				in.close();

				// Each attachment is a Hashtable with the keys "name", "type" and "content".
				Hashtable attachment = new Hashtable();
				// Cuts parameters off the type, e.g. "image/png; name=a.png" becomes "image/png".
				int end = type.indexOf(";");
				if (end > 0)
					type = type.substring(0, end);

				// The file name is used when present; otherwise a name is chosen from the type,
				// with "ATT" for anything that is not JPEG or GIF.
				if (part.getFileName() != null)
				{
					attachment.put("name", part.getFileName());
				}
				//otherwise pick a name from the content type
				else
				{
					int start = type.indexOf("image/jpeg");
					if (start != -1)
					{
						attachment.put("name", "attached.jpg");
					}
					else
					{
						start = type.indexOf("image/gif");
						if (start != -1)
						{
							attachment.put("name", "attached.gif");
						}
						else
						{
							attachment.put("name", "ATT");
						}
					}
				}

				attachment.put("type", type);
				// ByteArrayOutputStream.toString(0) turns each byte into one char in the range 0
				// to 255, so the binary content survives as a string with the same length in chars
				// as in bytes.
				attachment.put("content", content.toString(0));
				attachments.addElement(attachment);
			}
		}
		else if (o instanceof MimePart)
		{
			// A MimePart that is not a MimeBodyPart is unwrapped and its content walked.
			Object o2 = ((MimePart) o).getContent();
			getAttachments(o2, attachments, result, aContextId);
		}
		else
		{
			// Anything else, such as plain String content, is only printed to System.err and adds
			// nothing to the result or attachments.
			System.err.println("Unknown: " + o.getClass() + " " + o);
		}
	}

	private static String readStreamToString(InputStream in, String charset) throws IOException
	{
		// Reads the whole stream into memory in 1000-byte blocks and closes it before decoding.
		DataInputStream src = new DataInputStream(in);

		byte[] buffer = new byte[1000];
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		int len = 0;
		do
		{
			len = src.read(buffer, 0, buffer.length);
			if (len > 0)
				content.write(buffer, 0, len);
		}
		while (len >= 0);
		src.close();

		// A text is decoded with the charset that its part declares; without one, or with one that
		// Java does not know, each byte maps to one char as for attachments.
		if (charset != null)
		{
			try
			{
				// MimeUtility.javaCharset turns a MIME charset name into the name Java uses before
				// decoding.
				return content.toString(MimeUtility.javaCharset(charset));
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		return content.toString(0);
	}

	private static String collectOtherRecipients(Message message, int contextId)
	{
		// Builds a comma-separated list from the To addresses when addTO is set and from the CC
		// addresses when addCC is set. Addresses equal to the global "from" property or to the
		// mail server's hostname value are left out, and any exception is swallowed, returning
		// what was collected so far.
		String notify = "";
		// An empty string when "from" is not set, so the equals checks below do not see null.
		String from = ContextManager.getGlobalProperties(contextId).getProperty("from");
		if (from == null)
			from = "";
		Hashtable server = ConfigInfo.getInstance(contextId).getHashtable(ConfigInfo.MAIL_SERVER);
		try
		{
			Address[] to = message.getRecipients(Message.RecipientType.TO);
			Address[] cc = message.getRecipients(Message.RecipientType.CC);
			if (server.get("addTO") != null)
			{
				for (int i = 0; i < to.length; i++)
				{
					if (notify.length() > 0)
						notify += ",";
					String email = ((InternetAddress) to[i]).getAddress();
					if (!email.equals(from) && !email.equals(server.get("hostname")))
						notify += email;
				}
			}
			if (server.get("addCC") != null)
			{
				for (int i = 0; i < cc.length; i++)
				{
					if (notify.length() > 0)
						notify += ",";
					String email = ((InternetAddress) cc[i]).getAddress();
					if (!email.equals(from) && !email.equals(server.get("hostname")))
						notify += email;
				}
			}
		}
		catch (Exception e)
		{
		}

		return notify;
	}

	public static void newBug(MessageData messageData, StringBuffer result, int aContextId)
	{
		// Three stages: mail rules may first turn the message into an update, an update then runs
		// only the ignore rules before MailUpdateProcessor, and otherwise the rules are tried in
		// turn to create a bug. Every step is logged to result in html form.
		result.append("newBug: " + aContextId + "<br>\n");
		ConfigInfo configInfo = ContextManager.getConfigInfo(aContextId);
		BugManager bm = ContextManager.getBugManager(aContextId);

		// Language specific bug id word, used only in the log lines and not for matching.
		String bugId = ContextManager.getInstance().getContext(aContextId).getLanguageStringConverted("sBUGID", null);
		Hashtable rulesTable = configInfo.getHashtable(ConfigInfo.RULES);

		// An empty subject instead of null, so rules and the reply subject never see null.
		if (messageData.mSubject == null)
			messageData.mSubject = "";

		//
		// When "mrUpdateByFieldValue" is set, the mail rules may turn the
		// message into an update of an existing bug.
		//
		if (ContextManager.getGlobalProperties(aContextId).get("mrUpdateByFieldValue") != null)
		{
			// Rules are visited in Hashtable key order, which is not the order they were added, so
			// when several rules match, which one wins is not set by the config order.
			Enumeration keys = rulesTable.keys();

			MailRule mailRule = null;

			while (keys.hasMoreElements())
			{
				String elt = (String) keys.nextElement();
				mailRule = bm.getMailRule(elt);
				if (!mailRule.mIgnore)
				{
					// Each rule that is not an ignore rule may return a changed MessageData; the
					// first one that sets mUpdate ends the search.
					messageData = mailRule.checkUpdateByFieldValue(messageData);
					if (messageData.mUpdate)
					{
						break;
					}
				}
			}
		}

		// Updates consult only the ignore rules; the first one whose instructions return "IGNORED"
		// suppresses the update.
		if (messageData.mUpdate)
		{
			Enumeration keys = rulesTable.keys();

			MailRule mailRule = null;

			boolean isIgnored = false;
			while (keys.hasMoreElements())
			{
				String elt = (String) keys.nextElement();
				mailRule = bm.getMailRule(elt);
				if (mailRule.mIgnore)
				{
					if ("IGNORED".equals(mailRule.instructions(messageData)))
					{
						isIgnored = true;
						break;
					}
				}
			}
			if (!isIgnored)
			{
				// processMailUpdate returns "OK" on success; any other string is error text and is
				// copied into the log.
				String ret = MailUpdateProcessor.processMailUpdate(aContextId, messageData);

				if (ret.equals("OK"))
					result.append("Updating [" + bugId + ": " + messageData.mBugId + "]<br>");
				else
					result.append("Update Error [" + bugId + ": " + messageData.mBugId + "] - " + ret + "<br>");
			}
			else
			{
				// mailRule is the ignore rule that broke the loop above.
				result.append("Ignored update [" + bugId + ": " + messageData.mBugId + "] due to " + mailRule.toShortString() + "<br>");
			}
			// Returns here, so the create rules never run for an update.
			return;
		}

		Enumeration keys = rulesTable.keys();

		MailRule mailRule = null;

		// The full content, header block included, is logged between markers before matching.
		result.append("Trying to match the following content:<BR>\n" + "---start<BR>\n" + messageData.mContent.toString() + "\n<BR>end----<br>\n");
		while (keys.hasMoreElements())
		{
			String elt = (String) keys.nextElement();
			mailRule = bm.getMailRule(elt);
			// Each rule's instructions return null for no match, "IGNORED", or a result that is
			// stored as the bug id; the loop stops at the first non-null. With no rules, mBugId
			// keeps its value from the subject parse, which is empty when mUpdate is false.
			messageData.mBugId = mailRule.instructions(messageData);

			if ("IGNORED".equals(messageData.mBugId))
			{
				result.append("Matched rule and ignored: " + mailRule.toShortString() + "<br>\n");
				break;
			}
			else if (messageData.mBugId != null)
			{
				result.append("Matched rule: " + mailRule.toShortString() + "<br>\n");
				break;
			}
			else
			{
				result.append("Did not match rule: " + mailRule.toShortString() + "<br>\n");
			}
		}

		// A blank or null id means no rule matched and leads to the unmatched branch below.
		if (messageData.mBugId != null && messageData.mBugId.trim().length() != 0)
		{
			// A "WFERROR" result carries the workflow error text after the prefix; it is mailed
			// back with the original content and no bug id.
			if (messageData.mBugId.startsWith("WFERROR"))
			{
				ReturnMessage returnMessage = new ReturnMessage();
				result.append("Failed Workflow<br>");
				returnMessage.mMessage = messageData.mBugId.substring("WFERROR".length());
				returnMessage.mMessage += "\n\n-----Original Message-----\n" + messageData.mContent.toString();
				sendVerificationEmail(messageData, returnMessage, "noBugId", aContextId);
			}
			else if (messageData.mBugId.startsWith("UPDATEERROR"))
			{
				// A "UPDATEERROR" result is only logged, with the text after the prefix; no reply
				// is sent.
				result.append("Create Error [" + bugId + ": " + messageData.mBugId + "] - " + messageData.mBugId.substring("UPDATEERROR".length()) + "<br>");
			}
			else
			{
				// The created bug's id is reported, and a reply is sent only when the matched rule
				// names a return message that the bug manager finds.
				ReturnMessage returnMessage = null;
				result.append("Creating [" + bugId + ": " + messageData.mBugId + "]<br>");
				if (mailRule != null)
				{
					returnMessage = bm.getReturnMessage(mailRule.mReturnMessage);
				}

				if (returnMessage != null)
				{
					sendVerificationEmail(messageData, returnMessage, messageData.mBugId, aContextId);
				}
			}
		}
		else
		{
			// Unmatched mail gets a generic reply with the original content unless ignoreUnmatched
			// is set, in which case sender, subject and content are only logged.
			if (configInfo.getHashtable(ConfigInfo.MAIL_SERVER).get("ignoreUnmatched") == null)
			{
				result.append("Did not match any rules, sending generic return message<br>\n");
				ReturnMessage returnMessage = new ReturnMessage();
				returnMessage.mMessage = "Message ignored: Did not match any rules" + "\n\n-----Original Message-----\n" + messageData.mContent.toString();
				sendVerificationEmail(messageData, returnMessage, "noBugId", aContextId);
			}
			else
			{
				result.append("Message did not match rule: <pre>" + messageData.mEntered + "\n" + messageData.mSubject + "\n" + messageData.mContent + "</pre><br>");
			}
		}
	}

	public void run()
	{
		// Loops until BugTrack.mExitFlag is set; exceptions from hook are reported so the thread
		// keeps polling, and the 5-second sleep sets how finely the interval is kept.
		while (!BugTrack.mExitFlag)
		{
			try
			{
				hook();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			try
			{
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Sends a reply to the message's Reply-To address. With a real bug id the subject may carry
	 * the bug tag and the text is filled from the bug's fields; with "noBugId" the reply is the
	 * original subject plus the given text. Every exception is reported and none is rethrown.
	 */
	public static void sendVerificationEmail(MessageData messageData, ReturnMessage returnMessage, String bugId, int aContextId)
	{
		try
		{
			MailMessage mailMessage;

			String sBugIdTag = ContextManager.getInstance().getContext(aContextId).getLanguageStringConverted("sBUGID", null);

			String plainBugId;

			// An id with a '-' keeps only the part before it for the bug lookup, e.g. "42-7" gives
			// "42", while the full id still goes into the subject tag.
			if (!bugId.equals("noBugId") && bugId.indexOf("-") >= 0)
				plainBugId = bugId.substring(0, bugId.indexOf("-"));
			else
				plainBugId = bugId.toString();

			// "Re: " is added unless the subject already starts with exactly "Re: "; a subject
			// shorter than four characters or null gets no prefix. "Help" becomes "Re: Help",
			// while "Hi" stays "Hi".
			String prefix = "";

			if (messageData.mSubject != null)
				if (messageData.mSubject.length() >= 4)
					if (!messageData.mSubject.substring(0, 4).equals("Re: "))
						prefix = "Re: ";

			mailMessage = new MailMessage(aContextId);
			mailMessage.mTo = messageData.mReplyTo;

			if (!bugId.equals("noBugId"))
			{
				String subject = prefix + messageData.mSubject;
				// A non-blank subject set on the return message replaces the reply subject.
				if (returnMessage.mSubject != null && returnMessage.mSubject.trim().length() > 0)
					subject = returnMessage.mSubject;

				// Adds the tag in the form that convertToMessageData parses, e.g. "Re: Help
				// [X-42-7]", so a reply to this mail is read as an update of the bug.
				if (returnMessage.mAddSecurityString)
					mailMessage.mSubject = subject + " [" + sBugIdTag + "-" + bugId + "]";
				else
					mailMessage.mSubject = subject;

				//allow for bug id and seed to be used in a email return message
				Request thisRequest = new Request();

				// The bug's fields are copied into the request so that template substitution can
				// use them.
				BugManager bugManager = ContextManager.getBugManager(aContextId);
				try
				{
					// A non-numeric id or a failed lookup is reported here, and the mail is still
					// sent with an empty request.
					BugStruct thisBug = bugManager.getBug(Long.parseLong(plainBugId));

					mailMessage.mBugId = thisBug.mId;

					// Bug fields go into the request under the "bs." prefix, and the context id
					// goes into the long-term map as "CONTEXT".
					HttpHandler.populateObject(thisRequest.mCurrent, "bs.", thisBug, null);
					thisRequest.mLongTerm.put("CONTEXT", aContextId + "");

					// An html template gets the last description escaped for html; a plain
					// template gets it as it is.
					if (returnMessage.usesHtmlTemplate())
						thisRequest.mCurrent.put("bs.LastDescription", ModifyBug.fixDescription(ModifyBug.escapeHTML(thisBug.lastDescription(null, true), thisRequest, false)));
					else
						thisRequest.mCurrent.put("bs.LastDescription", thisBug.lastDescription(null, true));

					thisBug.clearBugEntries();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				// When populateMailMessageContent does not fill the mail itself, the subject and
				// the text are substituted with the request values here, after "#FBT-ID" has been
				// replaced by parseRMCode.
				if (!returnMessage.populateMailMessageContent(thisRequest, mailMessage))
				{
					mailMessage.mSubject = HttpHandler.subst(mailMessage.mSubject, thisRequest, null);

					mailMessage.mMessageText = HttpHandler.subst(parseRMCode(returnMessage.mMessage, plainBugId, aContextId), thisRequest, null);
				}
			}
			else
			{
				mailMessage.mSubject = prefix + messageData.mSubject;
				mailMessage.mMessageText = returnMessage.mMessage;
			}

			// The mail is sent by MailManager; any failure ends in the catch below.
			MailManager.sendMail(mailMessage);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	public static String parseRMCode(String input, String bugId, int aContextId)
	{
		// Replaces every "#FBT-ID" in the text with the project unique id of the bug. When the id
		// is "IGNORED", not a number, or the bug is not found, the text is returned unchanged; a
		// parse or lookup error is reported.
		BugStruct thisBug = null;

		try
		{
			if (!"IGNORED".equals(bugId))
			{
				long plainBugId = new Long(bugId).longValue();
				BugManager bugManager = ContextManager.getBugManager(aContextId);
				thisBug = bugManager.getBugFromBugTable(plainBugId);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		if (thisBug != null)
			input = RegexUtil.replaceAll(input, "#FBT-ID", Project.getUniqueProjectId(thisBug));

		return input;
	}

	static public String stripRetrievalJunk(String text)
	{
		// tmp keeps the original text for the error report in the line-joining loop below.
		String tmp = text;

		// remove line feeds after table cells
		text = StringUtils.replaceAll(text, "</td>\r\n", "</td>");
		text = StringUtils.replaceAll(text, "</th>\r\n", "</th>");

		// remove line feeds before <p>, <P>
		text = Util.replaceString(text, "\r\n<p", "<p");
		text = Util.replaceString(text, "\r\n<P", "<P");
				
		///<br>, <BR>
		text = Util.replaceString(text, "\r\n<br", "<br");
		text = Util.replaceString(text, "\r\n<BR", "<BR");
		
		///<div>, <DIV>
		text = Util.replaceString(text, "\r\n<div", "<div");
		text = Util.replaceString(text, "\r\n<DIV", "<DIV");

		//
		// remove style blocks and html comments
		//
		text = stripTag(text, "<style", "</style>");
		text = stripTag(text, "<STYLE", "</STYLE>");
		text = stripTag(text, "<!--", "-->");

		// join lines that were broken inside the html text
		if (text.indexOf("text/html") > 0)
		{
			// The loop joins soft line breaks: a CRLF becomes a space when the next char is not
			// '<', space or tab and the five chars before it do not end with "BR>" or "P>".
			// "Dear\r\nFit" becomes "Dear Fit", while "test<br>\r\n<br>" stays. Searching from
			// index 5 makes sure those five chars exist for the first match.
			int tmpPos = text.indexOf("\r\n", 5); // 5 = type="text/html"
			//exchange adds multiline pre tags that contain answers
			int preTagStart = text.indexOf("<pre");
			// The start of the first pre block, lower case or upper case; text inside pre blocks
			// keeps its line breaks.
			int preTagUpper = text.indexOf("<PRE");

			if (preTagUpper > 0 && preTagUpper < preTagStart)
			{
				preTagStart = preTagUpper;
			}

			int preTagEnd = -1;
			// Caps the loop at 10000 passes; when reached, the original text is added to the
			// exception report and joining stops with the text only partly joined.
			int loopCount = 0;
			while (tmpPos >= 0 && tmpPos < text.length() - 2)
			{
				//Handle case where endpos is never found or is behind the start pos
				if(loopCount++ > 10000)
				{
					String title = "The following text is causing a problem when FIT tries to remove unneeded info from it.\n Please contact support@vendor.example:";
					String exceptionText = title + "\n\n MESSAGE TEXT:\n" + tmp;
					
					ExceptionHandler.addMessage(exceptionText);
					break;
				}
				
				
				// If in pre tag
				if (preTagStart > 0 && tmpPos > preTagStart)
				{
					// get end of pre tag and move behind it
					preTagEnd = text.substring(preTagStart).indexOf("</pre");
					// Once the CRLF lies inside a pre block, jumps past its closing tag (6 is the
					// length of "</pre>") and looks for the next pre block; positions found in
					// substrings are shifted back to positions in text.
					preTagUpper = text.substring(preTagStart).indexOf("</PRE");

					if (preTagUpper > 0 && preTagUpper < preTagEnd)
					{
						preTagEnd = preTagUpper;
					}
					
					if (preTagEnd >= 0)
						preTagEnd += preTagStart;

					tmpPos = preTagEnd + 6;
					preTagStart = text.substring(tmpPos).indexOf("<pre");
					preTagUpper = text.substring(tmpPos).indexOf("<PRE");

					if (preTagUpper > 0 && preTagUpper < preTagStart)
					{
						preTagStart = preTagUpper;
					}

					if (preTagStart > 0)
					{
						preTagStart += tmpPos;
					}
					continue;
				}
				// The char right after the CRLF decides whether the break is joined.
				char c = text.charAt(tmpPos + 2);

				String lastFiveChars = text.substring(tmpPos -5 , tmpPos).toUpperCase();
				//Properly handle case when line ends with <br> or <p> with attached br or p
				if (tmpPos > 0 && c != '<' && c != ' ' && c != '\t' && !lastFiveChars.endsWith("BR>") && !lastFiveChars.endsWith("P>"))
				{
					// Replaces the two chars with one space, so text gets one char shorter and
					// preTagStart moves back by one to stay on the same tag.
					text = text.substring(0, tmpPos) + " " + text.substring(tmpPos + 2);
					preTagStart--;
				}
				else
				{
					// Steps past this CRLF so that the search below finds a later one.
					tmpPos++;
				}

				// Jumps to the next CRLF; when none is left the loop ends.
				int temp = text.substring(tmpPos).indexOf("\r\n");
				if (temp >= 0)
				{
					tmpPos += temp;
				}
				else
				{
					break;
				}
			}
		}

		// replace numeric entities for microsoft punctuation characters
		if (text.indexOf("&#82") > 0)
		{
			// Runs only when "&#82" occurs past index 0. Each numeric entity is swapped for an
			// ASCII look-alike, e.g. "&#8217;" becomes "'".
			text = Util.replaceString(text, "&#8208;", "-");
			text = Util.replaceString(text, "&#8209;", "-");
			text = Util.replaceString(text, "&#8211;", "--");
			text = Util.replaceString(text, "&#8212;", "--");
			text = Util.replaceString(text, "&#8213;", "--");
			text = Util.replaceString(text, "&#8214;", "||");
			text = Util.replaceString(text, "&#8215;", "<U>_</U>");
			text = Util.replaceString(text, "&#8216;", "`");
			text = Util.replaceString(text, "&#8217;", "'");
			text = Util.replaceString(text, "&#8218;", ",");
			text = Util.replaceString(text, "&#8219;", "`");
			text = Util.replaceString(text, "&#8220;", "\"");
			text = Util.replaceString(text, "&#8221;", "\"");
			text = Util.replaceString(text, "&#8222;", ",,");
			text = Util.replaceString(text, "&#8223;", "\"");
			text = Util.replaceString(text, "&#8226;", "&#183;");
			text = Util.replaceString(text, "&#8227;", "&#183;");
			text = Util.replaceString(text, "&#8228;", "&#183;");
			text = Util.replaceString(text, "&#8229;", "..");
			text = Util.replaceString(text, "&#8230;", "...");
			text = Util.replaceString(text, "&#8231;", "&#183;");
		}
		//
		// Strip tags line by line
		//
		StringBuffer out = new StringBuffer(100);

		// Splits on '\n' only, so a line keeps its trailing '\r'. StringTokenizer returns no empty
		// tokens, so an empty line between two '\n' disappears.
		StringTokenizer tokens = new StringTokenizer(text, "\n");
		boolean forceHtmlMode = false;
		while (tokens.hasMoreTokens())
		{
			String line = tokens.nextToken();
			
			//Count the number of left and right brackets, if there are more left brackets keep appending the next line until the tokens are even
			boolean tagsBalanced = false;
			// A tag broken across lines is joined back while the line has more '<' than '>',
			// without any separator: "<span" followed by " style=x>Hi" becomes "<span style=x>Hi",
			// which strip can then remove whole.
			while (!tagsBalanced && tokens.hasMoreElements())
			{
				int leftCount = 0;
				int rightCount = 0;
				for(int i = 0; i < line.length(); i++)
				{
					if(line.charAt(i) == '<') leftCount++;
					else if(line.charAt(i) == '>') rightCount++;
				}
				
				if(rightCount < leftCount)
				{
					//There are more left tokens then their are right tokens so add the next line.
					String nextToken = tokens.nextToken();
					line += nextToken;
				}
				else
				{
					tagsBalanced = true; //Carry on
				}
			}

			// Lines from the one that holds <FORCE_HTML> through the one that holds </FORCE_HTML>
			// are copied unchanged.
			if (line.indexOf("<FORCE_HTML>") > 0)
				forceHtmlMode = true;

			if (forceHtmlMode)
			{
				out.append(line + "\n");

				if (line.indexOf("</FORCE_HTML>") > 0)
					forceHtmlMode = false;

				continue;
			}

			// A shorter result means the line held tags.
			String stripped = strip(line);
			if (stripped.length() < line.length())
			{
				String strippedTrim = stripped.trim();
				// drop lines that were only tags, unless they end a div, br or p
				if (strippedTrim.length() <= 0 && !line.trim().endsWith("div>") && !line.trim().endsWith("DIV>"))
				{
					if (!line.trim().endsWith("br>") && !line.trim().endsWith("BR>") && !line.trim().endsWith("p>") && !line.trim().endsWith("P>"))
						continue;
				}

				// Lines that held tags and text are trimmed and end with CRLF.
				line = strippedTrim + "\r\n";
				out.append(line);
				continue;
			}

			// Lines without tags are kept as they are.
			out.append(line + "\n");

		}
		return out.toString();
	}

	static public String strip(String s)
	{
		// Divide forced HTML mode into: A, B, C
		//
		// A regular "strip" will occur on A and C, B is appended without
		// stripping.
		//
		int forceIndex = 0;
		if ((forceIndex = s.indexOf("<FORCE_HTML>")) >= 0)
		{
			String A = s.substring(0, forceIndex);
			String B = "";
			String C = "";
			String tmp = s.substring(forceIndex + "<FORCE_HTML>".length());
			int forceIndex2 = tmp.indexOf("</FORCE_HTML>");

			if (forceIndex2 == 0)
			{
				C = tmp.substring("</FORCE_HTML>".length());
				B = "";
			}
			else if (forceIndex2 > 0)
			{
				C = tmp.substring(forceIndex2 + "</FORCE_HTML>".length());
				B = tmp.substring(0, forceIndex2);
			}
			else
			{
				B = tmp;
			}
			// A and C are stripped recursively, B is kept raw:
			// "x<FORCE_HTML><b>y</b></FORCE_HTML>z" gives "x<b>y</b>z". Without a closing tag,
			// everything after <FORCE_HTML> is kept raw.
			return (strip(A) + B + strip(C));
		}

		StringBuffer out = new StringBuffer(100);
		StringBuffer tag = new StringBuffer(100);
		// inTag is true from a '<' up to the next '>'; tag collects those chars, '<' included and
		// '>' excluded.
		boolean inTag = false;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<' && !inTag)
				inTag = true;
			if (c == '>' && inTag)
			{
				inTag = false;
				String strAsString = tag.toString();

				//keep tags that look like an email address, e.g. <user@host.example>
				int space = strAsString.indexOf(" ");
				int at = strAsString.indexOf("@");
				int dot = strAsString.indexOf(".");
				if (at > 0 && dot > 0 && space < 0)
				{
					//tag contains an email address inside <
					out.append(tag);
					out.append(c);
				}

				//Convert <br> or <p> into \r\n as they should be
				if (tag.indexOf("<P") == 0 || tag.indexOf("<p") == 0 || tag.indexOf("<BR") == 0 || tag.indexOf("<br") == 0 || tag.indexOf("<DIV") == 0 || tag.indexOf("<div") == 0)
				{
					// A prefix match, so other tags beginning with the same letters, such as
					// <pre>, also give a line break.
					out.append("\r\n");
				}
				// A new buffer starts for the next tag.
				tag = new StringBuffer(100);
			}
			else if (!inTag)
			{
				out.append(c);
			}
			else
			{
				tag.append(c);
			}
		}
		String outString = out.toString();

		// The text of a tag that never closed is put back, e.g. "a < b" comes out unchanged.
		String outString2 = outString + tag.toString();

		//
		// Decode &nbsp; &lt; and &gt;, other entities are kept as they are.
		//
		out = new StringBuffer(outString2.length());
		StringBuffer tmp = new StringBuffer();

		boolean keep = false;
		boolean ampFound = false;

		// Second pass. A run starting at '&' is buffered until it forms nbsp;, lt; or gt;. Those
		// become ' ', '<' and '>', e.g. "&lt;b&gt;" gives "<b>".
		for (int i = 0; i < outString2.length(); i++)
		{
			char c = outString2.charAt(i);
			if (c == '&' && ampFound)
				keep = true;
			if (c == '&' && !ampFound)
				ampFound = true;

			if (!ampFound)
			{
				out.append(c);
			}
			else
			{
				if (keep)
				{
					out.append(tmp.toString());
					tmp = new StringBuffer();
					keep = false;
				}
				if (c != '&')
					tmp.append(c);
				if (tmp.toString().equals("nbsp;"))
				{
					out.append(' ');
					keep = true;
				}
				if (tmp.toString().equals("lt;"))
				{
					out.append('<');
					keep = true;
				}
				if (tmp.toString().equals("gt;"))
				{
					out.append('>');
					keep = true;
				}
				if (keep)
				{
					tmp = new StringBuffer();
					keep = false;
					ampFound = false;
				}
			}
		}
		out.append(tmp.toString());
		return out.toString();
	}

	static public String stripTag(String s, String tag, String endTag)
	{
		// Removes each block from tag through endTag, together with one following '\r' and/or
		// '\n'. An opener nested inside a block, past its first two chars, is removed from the
		// inner opener first and the search restarts from the start of the text, e.g. "<!-- a <!--
		// b --> c -->" becomes "". An opener with no end tag after it stops the loop and leaves
		// the rest.
		int beg = s.indexOf(tag);
		while (beg >= 0)
		{
			int starterPos = 0;
			int leng = s.substring(beg).indexOf(endTag);
			if (leng < 0)
				break;
			if (s.substring(beg, beg + leng).lastIndexOf(tag) > 1)
			{
				starterPos = beg;
				beg += s.substring(beg, beg + leng).lastIndexOf(tag);
				leng -= (beg - starterPos);
			}
			String after = s.substring(beg + leng + endTag.length());
			if (after.startsWith("\r"))
				after = after.substring(1);
			if (after.startsWith("\n"))
				after = after.substring(1);
			s = s.substring(0, beg) + after;
			if (starterPos > 0)
				beg = starterPos;
			else
				beg = s.indexOf(tag);
		}
		return s;
	}

	public static String convertMicrosoftExtendedChars(String text)
	{
		// Each C1 control char from U+0080 to U+009F, which is what Windows punctuation bytes
		// become when decoded as ISO-8859-1, and its Unicode counterpart map to the same ASCII
		// look-alike or numeric entity; U+2019 and U+0092 both become an apostrophe.
		return text.replaceAll("\u0080", "&#128;").replaceAll("\u20ac", "&#128;").replaceAll("\u0082", ",").replaceAll("\u201a", ",").replaceAll("\u0083", "&#131;").replaceAll("\u0192", "&#131;").replaceAll("\u0084", ",,").replaceAll("\u201e", ",,").replaceAll("\u0085", "...").replaceAll("\u2026", "...").replaceAll("\u0086", "&#134;").replaceAll("\u2020", "&#134;").replaceAll("\u0087", "&#135;").replaceAll("\u2121", "&#135;").replaceAll("\u0088", "&#136;").replaceAll("\u02c6", "&#136;").replaceAll("\u0089", "&#137;").replaceAll("\u2030", "&#137;").replaceAll("\u008a", "&#138;").replaceAll("\u0160", "&#138;").replaceAll("\u008b", "'").replaceAll("\u2039", "'").replaceAll("\u008c", "&#140;").replaceAll("\u0152", "&#140;").replaceAll("\u008e", "&#381;").replaceAll("\u017d", "&#381;").replaceAll("\u0091", "'").replaceAll("\u2018", "'").replaceAll("\u0092", "'").replaceAll("\u2019", "'").replaceAll("\u0093", "\"").replaceAll("\u201c", "\"").replaceAll("\u0094", "\"").replaceAll("\u201d", "\"").replaceAll("\u0095", "&#183;").replaceAll("\u2022", "&#183;").replaceAll("\u0096", "-").replaceAll("\u2013", "-").replaceAll("\u0097", "-").replaceAll("\u2014", "-").replaceAll("\u0098", "~").replaceAll("\u02dc", "~").replaceAll("\u0099", "&#153;").replaceAll("\u2122", "&#153;").replaceAll("\u009a", "&#154;").replaceAll("\u0161", "&#154;").replaceAll("\u009b", "'").replaceAll("\u203a", "'").replaceAll("\u009c", "&#156;").replaceAll("\u0153", "&#156;").replaceAll("\u009e", "&#382;").replaceAll("\u017e", "&#382;").replaceAll("\u009f", "&#159;").replaceAll("\u0178", "&#159;");
	}

	public void testQuarantineMessages()
	{
		// Reads a stored message file from the working directory, runs it through
		// convertToMessageData and newBug for this context, and then ends the JVM with
		// System.exit(0) whatever the outcome. It also sets mail.smtp.host in the system
		// properties.
		String host = "host.com";
		Properties props = System.getProperties();
		props.setProperty("mail.smtp.host", host);
		Session session = Session.getDefaultInstance(props);
		FileInputStream f = null;
		StringBuffer result = new StringBuffer();
		Store store = null;

		try
		{
			f = new FileInputStream("./quarantine.Dec27");
			Message m = new MimeMessage(session, f);
			MessageData messageData = convertToMessageData(m, contextId);
			newBug(messageData, result, contextId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Sends two sample html bodies through stripRetrievalJunk and then strip and prints the text,
	 * to check the stripping by eye.
	 */
	static public void main(String[] args)
	{
		{
			// A Word-style body with a style block, conditional comments and tags broken across
			// lines.
			String outString = "<html xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:w=\"urn:schemas-microsoft-com:office:word\" xmlns=\"http://www.w3.org/TR/REC-html40\">\r\n" + "\r\n" + "<head>\r\n" + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=us-ascii\">\r\n" + "<meta name=Generator content=\"Microsoft Word 11 (filtered medium)\">\r\n" + "<style>\r\n" + "<!--\r\n" + " /* Style Definitions */\r\n" + " p.MsoNormal, li.MsoNormal, div.MsoNormal\r\n" + "\t{margin:0cm;\r\n" + "\tmargin-bottom:.0001pt;\r\n" + "\tfont-size:12.0pt;\r\n" + "\tfont-family:\"Times New Roman\";}\r\n" + "a:link, span.MsoHyperlink\r\n" + "\t{color:blue;\r\n" + "\ttext-decoration:underline;}\r\n" + "a:visited, span.MsoHyperlinkFollowed\r\n" + "\t{color:purple;\r\n" + "\ttext-decoration:underline;}\r\n" + "span.EmailStyle17\r\n" + "\t{mso-style-type:personal-compose;\r\n" + "\tfont-family:Arial;\r\n" + "\tcolor:windowtext;}\r\n" + "@page Section1\r\n" + "\t{size:612.0pt 792.0pt;\r\n" + "\tmargin:72.0pt 90.0pt 72.0pt 90.0pt;}\r\n" + "div.Section1\r\n" + "\t{page:Section1;}\r\n" + "-->\r\n" + "</style>\r\n" + "<!--[if gte mso 9]><xml>\r\n" + " <o:shapedefaults v:ext=\"edit\" spidmax=\"1026\" />\r\n" + "</xml><![endif]--><!--[if gte mso 9]><xml>\r\n" + " <o:shapelayout v:ext=\"edit\">\r\n" + "  <o:idmap v:ext=\"edit\" data=\"1\" />\r\n" + " </o:shapelayout></xml><![endif]-->\r\n" + "</head>\r\n" + "\r\n" + "<body lang=EN-CA link=blue vlink=purple>\r\n" + "\r\n" + "<div class=Section1>\r\n" + "\r\n" + "<p class=MsoNormal><font size=3 face=\"Times New Roman\"><span style='font-size:\r\n" + "12.0pt'>For SMTP I do not have TLS. I just have the option to click SSL<br>\r\n" + "With or without it does not work?<o:p></o:p></span></font></p>\r\n" + "\r\n" + "<p class=MsoNormal><font size=3 face=\"Times New Roman\"><span style='font-size:\r\n" + "12.0pt'><br>\r\n" + "Help please<br>\r\n" + "Alex Tester</span></font><font size=2 face=Arial><span style='font-size:10.0pt;\r\n" + "font-family:Arial'><o:p></o:p></span></font></p>\r\n" + "\r\n" + "</div>\r\n" + "\r\n" + "</body>\r\n" + "\r\n" + "</html>\r\n" + "";
			String tmp = stripRetrievalJunk(outString);
			tmp = strip(tmp);
			System.out.println("Test1: \n" + tmp);
		}
		{
			// A forwarded mail with a header table, many nested tags, &nbsp; entities and a pre
			// block signature whose line breaks must survive.
			String outString = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n"
					+ "<html>\r\n"
					+ "<head>\r\n"
					+ "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">\r\n"
					+ "  <meta name=\"Generator\" content=\"Microsoft Word 11 (filtered medium)\">\r\n"
					+ "<!--[if !mso]>\r\n"
					+ "<style>\r\n"
					+ "v\\:* {behavior:url(#default#VML);}\r\n"
					+ "o\\:* {behavior:url(#default#VML);}\r\n"
					+ "w\\:* {behavior:url(#default#VML);}\r\n"
					+ ".shape {behavior:url(#default#VML);}\r\n"
					+ "</style>\r\n"
					+ "<![endif]--><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"City\">\r\n"
					+ "  <o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"PlaceName\"><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"Street\">\r\n"
					+ "  <o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"place\"><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"country-region\">\r\n"
					+ "  <o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"address\"><!--[if !mso]>\r\n"
					+ "<style>\r\n"
					+ "st1\\:*{behavior:url(#default#ieooui) }\r\n"
					+ "</style>\r\n"
					+ "<![endif]-->\r\n"
					+ "  <style>\r\n"
					+ "<!--\r\n"
					+ " /* Font Definitions */\r\n"
					+ " @font-face\r\n"
					+ "\t{font-family:Webdings;\r\n"
					+ "\tpanose-1:5 3 1 2 1 5 9 6 7 3;}\r\n"
					+ " /* Style Definitions */\r\n"
					+ " p.MsoNormal, li.MsoNormal, div.MsoNormal\r\n"
					+ "\t{margin:0in;\r\n"
					+ "\tmargin-bottom:.0001pt;\r\n"
					+ "\tfont-size:11.0pt;\r\n"
					+ "\tfont-family:Arial;}\r\n"
					+ "a:link, span.MsoHyperlink\r\n"
					+ "\t{color:blue;\r\n"
					+ "\ttext-decoration:underline;}\r\n"
					+ "a:visited, span.MsoHyperlinkFollowed\r\n"
					+ "\t{color:purple;\r\n"
					+ "\ttext-decoration:underline;}\r\n"
					+ "span.EmailStyle17\r\n"
					+ "\t{mso-style-type:personal-compose;\r\n"
					+ "\tfont-family:Arial;\r\n"
					+ "\tcolor:windowtext;}\r\n"
					+ "@page Section1\r\n"
					+ "\t{size:595.45pt 841.7pt;\r\n"
					+ "\tmargin:1.0in 1.0in 1.0in 1.0in;}\r\n"
					+ "div.Section1\r\n"
					+ "\t{page:Section1;}\r\n"
					+ "-->\r\n"
					+ "  </style></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType>\r\n"
					+ "</head>\r\n"
					+ "<body bgcolor=\"#ffffff\" text=\"#000000\">\r\n"
					+ "test<br>\r\n"
					+ "<br>\r\n"
					+ "-------- Original Message --------\r\n"
					+ "<table class=\"moz-email-headers-table\" border=\"0\" cellpadding=\"0\"\r\n"
					+ " cellspacing=\"0\">\r\n"
					+ "  <tbody>\r\n"
					+ "    <tr>\r\n"
					+ "      <th align=\"right\" nowrap=\"nowrap\" valign=\"baseline\">Subject: </th>\r\n"
					+ "      <td>How can we add more users to</td>\r\n"
					+ "    </tr>\r\n"
					+ "    <tr>\r\n"
					+ "      <th align=\"right\" nowrap=\"nowrap\" valign=\"baseline\">Date: </th>\r\n"
					+ "      <td>Fri, 8 May 2009 14:21:58 -0500</td>\r\n"
					+ "    </tr>\r\n"
					+ "    <tr>\r\n"
					+ "      <th align=\"right\" nowrap=\"nowrap\" valign=\"baseline\">From: </th>\r\n"
					+ "      <td>Sam Example <a class=\"moz-txt-link-rfc2396E\" href=\"mailto:Sam.Example@customer.example\">&lt;Sam.Example@customer.example&gt;</a></td>\r\n"
					+ "    </tr>\r\n"
					+ "    <tr>\r\n"
					+ "      <th align=\"right\" nowrap=\"nowrap\" valign=\"baseline\">To: </th>\r\n"
					+ "      <td>'<a class=\"moz-txt-link-abbreviated\" href=\"mailto:tracker@vendor.example\">tracker@vendor.example</a>' <a class=\"moz-txt-link-rfc2396E\" href=\"mailto:tracker@vendor.example\">&lt;tracker@vendor.example&gt;</a></td>\r\n"
					+ "    </tr>\r\n"
					+ "  </tbody>\r\n"
					+ "</table>\r\n"
					+ "<br>\r\n"
					+ "<br>\r\n"
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">\r\n"
					+ "<meta name=\"Generator\" content=\"Microsoft Word 11 (filtered medium)\">\r\n"
					+ "<!--[if !mso]>\r\n"
					+ "<style>\r\n"
					+ "v\\:* {behavior:url(#default#VML);}\r\n"
					+ "o\\:* {behavior:url(#default#VML);}\r\n"
					+ "w\\:* {behavior:url(#default#VML);}\r\n"
					+ ".shape {behavior:url(#default#VML);}\r\n"
					+ "</style>\r\n"
					+ "<![endif]--><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"City\">\r\n"
					+ "<o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"PlaceName\"><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"Street\">\r\n"
					+ "<o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\" name=\"place\"><o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"country-region\">\r\n"
					+ "<o:SmartTagType\r\n"
					+ " namespaceuri=\"urn:schemas-microsoft-com:office:smarttags\"\r\n"
					+ " name=\"address\"><!--[if !mso]>\r\n"
					+ "<style>\r\n"
					+ "st1\\:*{behavior:url(#default#ieooui) }\r\n"
					+ "</style>\r\n"
					+ "<![endif]-->\r\n"
					+ "<style>\r\n"
					+ "<!--\r\n"
					+ " /* Font Definitions */\r\n"
					+ " @font-face\r\n"
					+ "\t{font-family:Webdings;\r\n"
					+ "\tpanose-1:5 3 1 2 1 5 9 6 7 3;}\r\n"
					+ " /* Style Definitions */\r\n"
					+ " p.MsoNormal, li.MsoNormal, div.MsoNormal\r\n"
					+ "\t{margin:0in;\r\n"
					+ "\tmargin-bottom:.0001pt;\r\n"
					+ "\tfont-size:11.0pt;\r\n"
					+ "\tfont-family:Arial;}\r\n"
					+ "a:link, span.MsoHyperlink\r\n"
					+ "\t{color:blue;\r\n"
					+ "\ttext-decoration:underline;}\r\n"
					+ "a:visited, span.MsoHyperlinkFollowed\r\n"
					+ "\t{color:purple;\r\n"
					+ "\ttext-decoration:underline;}\r\n"
					+ "span.EmailStyle17\r\n"
					+ "\t{mso-style-type:personal-compose;\r\n"
					+ "\tfont-family:Arial;\r\n"
					+ "\tcolor:windowtext;}\r\n"
					+ "@page Section1\r\n"
					+ "\t{size:595.45pt 841.7pt;\r\n"
					+ "\tmargin:1.0in 1.0in 1.0in 1.0in;}\r\n"
					+ "div.Section1\r\n"
					+ "\t{page:Section1;}\r\n"
					+ "-->\r\n"
					+ "</style></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType></o:SmartTagType>\r\n"
					+ "<div class=\"Section1\">\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\">Dear\r\n"
					+ "Fit, <o:p></o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\"><o:p>&nbsp;</o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\">We\r\n"
					+ "have paid for additional hosted track, but that track needs to grow to\r\n"
					+ "allow\r\n"
					+ "more users.&nbsp;&nbsp; The problem is we are not supposed to exceed the number\r\n"
					+ "of users on our first track.<o:p></o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\"><o:p>&nbsp;</o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\">What\r\n"
					+ "can we do?&nbsp; I don&#8217;t need any more users on the first track.&nbsp; Is\r\n"
					+ "there a way to switch things around so that the newer track becomes the\r\n"
					+ "base\r\n"
					+ "and the original track becomes the additional track?<o:p></o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\"><o:p>&nbsp;</o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 10pt;\"><o:p>&nbsp;</o:p></span></font></p>\r\n"
					+ "<p class=\"MsoNormal\"><b><font color=\"#7f7f7f\" face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 11pt; color: rgb(127, 127, 127); font-weight: bold;\">Sam\r\n"
					+ "Example<br>\r\n"
					+ "</span></font></b><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Group IT\r\n"
					+ "Manager<br>\r\n"
					+ "</span></font><font size=\"1\"><span style=\"font-size: 9pt;\"><br>\r\n"
					+ "</span></font><b><font color=\"gray\"><span\r\n"
					+ " style=\"color: gray; font-weight: bold;\">Sample\r\n"
					+ "Traders</span></font><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\"> | Group<br>\r\n"
					+ "</span></font></b><ns0:address w:insauthor=\"au\"\r\n"
					+ " w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><ns0:Street w:insauthor=\"au\"\r\n"
					+ " w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><st1:address w:st=\"on\"><st1:Street\r\n"
					+ " w:st=\"on\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">PO Box</span></font></st1:Street></st1:address></ns0:Street><font\r\n"
					+ " color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\"> 100</span></font></ns0:address><br>\r\n"
					+ "<font color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\">1 </span></font><ns0:Street\r\n"
					+ " w:insauthor=\"au\" w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><ns0:address w:insauthor=\"au\"\r\n"
					+ " w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Example Road</span></font></ns0:address></ns0:Street><font\r\n"
					+ " color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\">, </span></font><ns0:address\r\n"
					+ " w:insauthor=\"au\" w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><ns0:Street w:insauthor=\"au\"\r\n"
					+ " w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Sample Town<br>\r\n"
					+ "St.</span></font></ns0:Street><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\"> </span></font><ns0:City\r\n"
					+ " w:insauthor=\"au\" w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Example</span></font></ns0:City><font\r\n"
					+ " color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\">, </span></font><ns0:country-region\r\n"
					+ " w:insauthor=\"au\" w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Sample</span></font></ns0:country-region></ns0:address><font\r\n"
					+ " color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\"> </span></font><ns0:place\r\n"
					+ " w:insauthor=\"au\" w:insdate=\"2009-05-08T15:15:00Z\" w:endinsauthor=\"au\"\r\n"
					+ " w:endinsdate=\"2009-05-08T15:15:00Z\"><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Land</span></font></ns0:place><font\r\n"
					+ " color=\"#7f7f7f\"><span style=\"color: rgb(127, 127, 127);\"><br>\r\n"
					+ "T: +000-555-0100 [ext.&nbsp;1000]<br>\r\n"
					+ "F: +000-555-0101<br>\r\n"
					+ "<a moz-do-not-send=\"true\" href=\"mailto:sam.example@customer.example\">sam.example@customer.example</a>\r\n"
					+ "<br>\r\n"
					+ "</span></font><font size=\"1\"><span style=\"font-size: 9pt;\"><br>\r\n"
					+ "</span></font><b><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127); font-weight: bold;\">The Region's\r\n"
					+ "Friendly Supplier<br>\r\n"
					+ "</span></font></b><font color=\"#7f7f7f\"><span\r\n"
					+ " style=\"color: rgb(127, 127, 127);\">Northtown,\r\n"
					+ "Southtown, Eastville, Westville<br>\r\n"
					+ "<a moz-do-not-send=\"true\" href=\"http://www.customer.example\"><font\r\n"
					+ " color=\"purple\"><span style=\"color: purple;\">www.customer.example</span></font></a>\r\n"
					+ "</span></font><font color=\"black\"><span style=\"color: black;\"><br>\r\n"
					+ "<br>\r\n"
					+ "</span></font><font color=\"#007e00\" face=\"Webdings\" size=\"1\"><span\r\n"
					+ " style=\"font-size: 9pt; font-family: Webdings; color: rgb(0, 126, 0);\">P\r\n"
					+ "</span></font><font color=\"#007e00\" size=\"1\"><span\r\n"
					+ " style=\"font-size: 9pt; color: rgb(0, 126, 0);\">Help the\r\n"
					+ "environment &#8211; please don't print this email unless you really need to!<o:p></o:p></span></font></p>\r\n"
					+ "<div class=\"MsoNormal\" style=\"text-align: center;\" align=\"center\"><b><font\r\n"
					+ " color=\"#00007f\" face=\"Arial\" size=\"2\"><span\r\n"
					+ " style=\"font-size: 11pt; color: rgb(0, 0, 127); font-weight: bold;\">\r\n"
					+ "<hr align=\"center\" size=\"4\" width=\"95%\"></span></font></b></div>\r\n"
					+ "<p class=\"MsoNormal\"><font face=\"Arial\" size=\"2\"><o:p>&nbsp;</o:p></font></p>\r\n"
					+ "</div>\r\n"
					+ "<br>\r\n"
					+ "<pre class=\"moz-signature\" cols=\"72\">-- \r\n"
					+ "Chris Placeholder\r\n"
					+ "Product Manager\r\n"
					+ "\r\n"
					+ "<a class=\"moz-txt-link-abbreviated\" href=\"http://www.vendor.example\">www.vendor.example</a>\r\n"
					+ "1-800-555-0100 | T. 555-555-0101 | F. 555-555-0102\r\n"
					+ "100 Main Street, Suite 1 | Sampleville | Region | Country | A1A 1A1\r\n"
					+ "\r\n"
					+ "\r\n"
					+ "</pre>\r\n"
					+ "</body>\r\n"
					+ "</html>\r\n";
			// The same two calls as in the first sample, for the output labelled Test4.
			String tmp = stripRetrievalJunk(outString);
			tmp = strip(tmp);
			System.out.println("Test4: \n" + tmp);
		}
	}
}
