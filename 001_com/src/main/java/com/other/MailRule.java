package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.knallgrau.utils.textcat.TextCategorizer;

/**
 * Holds rules for updating bugs from email messages.
 * 
 */
public class MailRule 
{
	/** The Rule Id */
	public int mId;

	/**The Context Id */
	public int mContextId = -1;
	
	/** The name of this rule */
	public String mRuleName;
	
	/** The expression controlling when to apply this rule */
	public String mExpression;
	
	/** The Class name to use for Assignment. */
	public String mAssignType;

	/** The default assignment if not assigning the bug to another login. */
	public Vector mAssignedTo;

	/** The project to assign bug to. */
	public String mProject;
	
	/** The area to assign bug to. */
	public String mArea;
	
	/** The environment to assign bug to. */
	public String mEnvironment;
	
	/** The return message for auto response if any. */
	public String mReturnMessage;
	
	/** The priority to assign bug to. */
	public int mPriority;
	
	/** The notification list to assign bug to. */
	public String mNotifyList;
	
	/**Filename for this object if available, or null. */
	public String mFilename;
	
	/** If this rule is set to ignore the matching message. */
	public boolean mIgnore;

	/** The assignment algorithm instance kept for language identification. */
	public AssignAlgorithm mMaa = null;

	/**
	 * Returned by instructions() when the rule matches and mIgnore is set, so callers drop the
	 * mail without creating a bug.
	 */
	public static final String IGNORED = "IGNORED";

	/** A local helper instance for the storage helper. */
    private static IMailRuleStorageHelper storageHelper = null;

    /**
     * Zero or less turns update-by-field off. Otherwise the field id is this value minus 100, so
     * 105 selects field 5.
     */
    public int mUpdateByFieldValue;

    /**
     * Created only for a LanguageIdentifierAssignAlg. It carries "content" and "from" to the
     * algorithm and brings "language" and "content" back.
     */
    public Hashtable mData;


	/**Create a mail rule object. */
	public MailRule(int pContextId)
	{
		// Stays -1 until decoded. storeMailRule assigns an id only when mFilename is null, not
		// when mId is -1.
		mId=-1;
		mContextId = pContextId;
		mRuleName = "";
		mExpression = "";
		mAssignType = null;
		mAssignedTo = new Vector();
		mProject = "";
		mArea = "";
		mEnvironment = "";
		mReturnMessage = "";
		mPriority = -1;
		mNotifyList = "";
		mData = null;
		mFilename = null;
		mIgnore=false;
		mUpdateByFieldValue = 0;
	}


	/**Decode a mail rule information.
	 * @param pIn		The input buffered reader
	 */
	public void decodeMailRuleInfo(BufferedReader pIn) throws IOException
	{
		// Each line is "Key: value", and each substring offset equals its prefix length ("Id: " is
		// 4). Blank lines and unknown keys are skipped, and key order does not matter. A
		// non-numeric Id, Priority or UpdateByFieldValue throws NumberFormatException.
		String line;
		while((line=pIn.readLine())!=null)
		{
			if (line.trim().length()==0)
				continue;

			if (line.indexOf("Id: ")==0)
				mId = new Integer(line.substring(4)).intValue();
			else if (line.indexOf("RuleName: ")==0)
				mRuleName = line.substring(10);
			else if (line.indexOf("Expression: ")==0)
				mExpression = line.substring(12);
			else  if (line.indexOf("AssignType: ")==0)
				mAssignType = line.substring(12);
			else if (line.indexOf("AssignedTo: ")==0)
				mAssignedTo = RegexUtil.split(line.substring(12), ",");
			else  if (line.indexOf("Area: ")==0) 
				mArea = line.substring(6);
			else  if (line.indexOf("Environment: ")==0)
				mEnvironment = line.substring(13);
			else  if (line.indexOf("Project: ")==0) 
				mProject = line.substring(9);
			else  if (line.indexOf("ReturnMessage: ")==0)
				mReturnMessage = line.substring(15);
			else if (line.indexOf("Priority: ")==0)
				mPriority = Integer.parseInt(line.substring(10));
			else if (line.indexOf("NotifyList: ")==0)
				mNotifyList = line.substring(12);
			else  if (line.indexOf("Ignore: ")==0)
				mIgnore  = new Boolean(line.substring(8)).booleanValue();
			else if (line.indexOf("UpdateByFieldValue: ")==0)
					mUpdateByFieldValue  = Integer.parseInt(line.substring(20));
		}
		pIn.close();
	}		

	
	/**Encode a mail rule information.
	 * @return a string containing the mail rule information as to be stored.
	 */
	public String encodeMailRuleInfo() throws IOException
	{
		// Stored text is toString(), so its keys must stay in step with decodeMailRuleInfo.
		String ret = toString();
		return ret;
	}


	/**Does this rule apply to the given mail.
	 * @return null if the rule does not match, IGNORED, an error message,
	 * or the id and seed of the new bug.
	 */
	public String instructions(MessageData mDataObject) 
	{
		Hashtable config = ContextManager.getConfigInfo(mDataObject.mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
		String applyTo = mDataObject.mContent.toString();
		// Unless disableAddHeader is set, the header is prepended, so expressions can match header
		// lines as well as the body.
		if (config.get("disableAddHeader") == null) applyTo = mDataObject.mHeader + applyTo;

		ExpressionEvaluator eval = new ExpressionEvaluator(mExpression, applyTo);
		// An empty expression matches every mail.
		if (mExpression.equals("") || eval.evaluate())
		{	
			if (mIgnore)
				return IGNORED;
			else
			{
				String mEntered = mDataObject.mEntered;
				String mSubject = mDataObject.mSubject;
			    String mContent = mDataObject.mContent.toString();
				Vector mAttachments = mDataObject.mAttachments;
				String mNotify  = mDataObject.mNotify;

				String msg = null, id = null, seed = null, err = null;
				try
				{
					ConfigInfo info = ContextManager.getConfigInfo(mContextId);
					Hashtable statuses = info.getHashtable(ConfigInfo.STATUS);
				
					// Build the new BugStruct to submit
					BugStruct bug = new BugStruct(mContextId);
					bug.mSubject = mSubject;
					bug.mEnteredBy = mEntered;
					bug.mProject = mProject;
					bug.mArea = mArea;
					bug.mEnvironment = mEnvironment;
					bug.mPriority = mPriority;
					
					Hashtable strings = info.getHashtable(ConfigInfo.STRINGS);
					String defaultStatus = HttpHandler.subst("<SUB sDefaultStatus>", null, strings);
					String status = null;
					// Falls back to an arbitrary status key, since Hashtable order is unspecified.
					// An empty table throws, and that becomes UPDATEERROR below.
					if (statuses.containsKey(defaultStatus))
						status = defaultStatus;
					else
						status = (String) statuses.keys().nextElement();
					
					// The notify list is built as sender (if addFROM), then header notify, then
					// the rule's list. A comma is added only when something precedes.
					if (info.getHashtable(ConfigInfo.MAIL_SERVER).get("addFROM") != null)
					{ // Add email address from which message was sent to the notify list
						if (bug.mNotifyList.length() > 0)
							bug.mNotifyList += ',';
						bug.mNotifyList += mEntered;
					}			

					if (mNotify.length() > 0)
					{ // Add notify list from mail header to bug's notify list
						if (bug.mNotifyList.length() > 0)
							bug.mNotifyList += ',';
						bug.mNotifyList += mNotify;
					}
					if (mNotifyList.length() > 0)
					{ // Add notify list from mail rule to bug's notify list
						if (bug.mNotifyList.length() > 0)
							bug.mNotifyList += ',';
						bug.mNotifyList += mNotifyList;
					}

					bug.mVersion = "";

					AssignAlgorithm mailRuleAssignAlgorithm = null;
					// Only a language identifier is cached in mMaa. Other types are loaded from
					// mAssignType on every mail, and a load failure returns UPDATEERROR.
					if (mMaa == null)
					{
						Class assignClass = ZipReader.getInstance().loadClass(mAssignType);
						mailRuleAssignAlgorithm = (AssignAlgorithm) assignClass.newInstance();
					}
					else
						mailRuleAssignAlgorithm = mMaa;
					
					if ((mailRuleAssignAlgorithm instanceof LanguageIdentifierAssignAlg)) {
						if (mData == null) mData = new Hashtable();
						// mData must be filled before AssignTo(this), which reads it.
						mData.put("content", mSubject + "\n" + mContent);
						mData.put("from", mEntered);
						
						mMaa = mailRuleAssignAlgorithm;
					}							
					
					Request request = new Request(); 

					String assignTo = mailRuleAssignAlgorithm.AssignTo(this);

					// The detected language overwrites mReturnMessage and mContent, so rule state
					// changes with each language-identified mail.
					if ((mailRuleAssignAlgorithm instanceof LanguageIdentifierAssignAlg) && (mData != null)) {
						String language = (String) mData.get("language");
						
						int languageId = ((LanguageIdentifierAssignAlg)mMaa).mLanguageFieldId;
						
						if (languageId > 0) {
							request.mCurrent.put("field" + languageId, language);
						}
						
						mReturnMessage = language;
						
						mContent = (String) mData.get("content");
					}
					
					err = MailUpdateProcessor.updateBugFromMail(request,
														bug, this, 
														mSubject, bug.mEnteredBy, 
														assignTo, status, 
														mContent);
					// Any result other than "OK" is error text and is returned behind the
					// UPDATEERROR prefix.
					if (err.equals("OK"))
					{	
						// These session entries let workflow matching and notifications act as the
						// sender within this context.
						request.mLongTerm.put("VALIDSESSION", "1");  
						request.mLongTerm.put("login", mEntered);  
						request.mLongTerm.put("CONTEXT", new Integer(mContextId));  

						WorkflowStruct wfMatch = WorkflowStruct.matchNewEntryWf(request, bug, null, true);
						
						if (wfMatch != null)
						{
							// Exposes the bug's values as form fields for workflow validation.
							request.mCurrent.put("mStatus", bug.mCurrentStatus);
							request.mCurrent.put("mSubject", bug.mSubject);
							request.mCurrent.put("mDescription", mContent);
							request.mCurrent.put("mNotifyList", bug.mNotifyList);
							request.mCurrent.put("mArea", bug.mArea);
							request.mCurrent.put("mEnvironment", bug.mEnvironment);
							request.mCurrent.put("mPriority", "" + bug.mPriority);
							request.mCurrent.put("mEnteredBy", "" + bug.mEnteredBy);

							// Process the workflow
							bug = wfMatch.validateWorkflow(request, bug, null, null, false);
							// A workflow error returns before the bug is stored.
							if (request.mCurrent.get("wfErrorMessage") != null)
							{	
								return "WFERROR"+request.getAttribute("wfErrorMessage");
							}
						}
	
						BugManager bm = ContextManager.getBugManager(mContextId);
						// Reloading after the store gives the bug its assigned id and history.
						bm.storeBug(bug);
						bug = bm.loadBug(bug.mId);
						
						StringBuffer sb = new StringBuffer();
						
						Enumeration e = mAttachments.elements();
						while(e.hasMoreElements())
						{	
							// Each attachment is a Hashtable with name, type and content. A
							// failing one is logged and skipped, and the rest continue.
							Hashtable h = (Hashtable)e.nextElement();
							try
							{
								AttachmentDescriptor mAttached = new AttachmentDescriptor(bug.mId, (String)h.get("name"), (String)h.get("type"),
									"", bug.mEnteredBy, "1.0", 0,  bm);
								mAttached.mContextId = bm.mContextId;
								bm.storeAttachment(mAttached, (String)h.get("content"));
								bm.addAttachment(mAttached);
								sb.append("<SUB sAttachNote> ").append(SubmitBug.stripPathFromFilename(mAttached.mOriginalFilename)).append("\r\n");
							}
							catch(Exception expt)
							{
								ExceptionHandler.handleException(expt);
							}
						}
						// The attachment note goes into the newest history entry, then the bug is
						// stored and reloaded again.
						if (sb.length() > 0)
						{
							// Save info on attachments to Trace Note
							if (bug != null)
							{
								((BugEntry)bug.mBugHistory.elementAt(bug.mBugHistory.size()-1)).setTraceField(bug.mContextId, MainMenu.ATTACHMENTS, HttpHandler.subst(sb.toString(), null, strings));
								bm.storeBug(bug);
								bug = bm.loadBug(bug.mId);
							}
						}

						request.mCurrent.put("FROMMAILRULE", "1");
                        // Falls back to the algorithm's assignee only when the workflow left
                        // mAssignedTo empty.
                        if (request.getAttribute("mAssignedTo").length() == 0)  request.mCurrent.put("mAssignedTo", assignTo);
						SubmitBug.sendNotifications(request, bug, null, wfMatch, bug.mEnteredBy);
						id = ""+bug.mId;
						seed = ""+bug.mDateEntered.getTime();
					}
					else
					{
						msg =err;
						return "UPDATEERROR"+ msg;
					}
				}
				catch(SelroriaDataAccessException ade)
				{	
					ExceptionHandler.handleException(ade); 
					return "UPDATEERROR" + ade.toString();
				}
				catch(Exception expt)
				{	
					ExceptionHandler.handleException(expt); 
					return "UPDATEERROR" + expt.toString();
				}
				// Bug 42 yields "42-" followed by its entry time in milliseconds.
				return id + "-" + seed;
			}
		}
		else
		{	
			return null;
		}
	}

	/**Does this rule apply to the given mail and update using unique field values.
	 * @return the given message data, marked for update if a matching bug was found.
	 */
	public MessageData checkUpdateByFieldValue(MessageData mailData) 
	{
		// Here mExpression is used as a regex. Its first capture group is the field value to
		// search for.
		if (mUpdateByFieldValue <= 0) return mailData;
		
		Hashtable config = ContextManager.getConfigInfo(mailData.mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
		String applyTo = mailData.mContent.toString();
		if (config.get("disableAddHeader") == null) applyTo = mailData.mHeader + applyTo;

		String value = RegexUtil.firstGroup(applyTo, mExpression);
		if (!"".equals(value))
		{	
			FilterStruct filter = new FilterStruct(mContextId);
			// Closed bugs are included, so mail can update them too.
			filter.mHideClosed = false;
			BugManager bugMgr = ContextManager.getBugManager(mContextId);
			Vector values = new Vector();
			values.addElement(value);
			filter.setUserField(bugMgr.getField(mUpdateByFieldValue - 100), values);
			
			Hashtable bugHash = filter.filterBugs(bugMgr.getBugList().elements(), null, null);
			// With several matches, an arbitrary one is chosen (Hashtable order).
			if (bugHash.size() >= 1)
			{	
				// Match on unique field was found.
				// Update instead of create.
				BugStruct bug = (BugStruct)bugHash.elements().nextElement();
				mailData.mUpdate = true;
				mailData.mBugId = "" + bug.mId;
				mailData.mSeed = "" + bug.mDateEntered.getTime();
			}
		}
		return mailData;
	}
	
	/**Encode this data as text.
	 * @return a string containing the current information.
	 */
	public String toString()
	{
		String tmp = "";

		// Joins with commas and no trailing comma, matching the split in decodeMailRuleInfo.
		Enumeration e = mAssignedTo.elements();
		int i = 1;
		while(e.hasMoreElements())
			{
			tmp += (String)e.nextElement();
			if (i != mAssignedTo.size()) tmp += ",";
			i++;
			}

		// Values must stay on one line, because decoding reads one key per line.
		return	"Id: " + mId + "\n" +
					"RuleName: " + mRuleName + "\n" +
					"Expression: " + mExpression + "\n" +
					"AssignType: " + mAssignType + "\n" +
					"AssignedTo: " + tmp + "\n" +
					"Project: " + mProject + "\n" +
					"Area: " + mArea + "\n" +
					"Environment: " + mEnvironment + "\n" +
					"ReturnMessage: " + mReturnMessage + "\n" +
					"Priority: " + mPriority + "\n" +
					"NotifyList: " + mNotifyList + "\n" +
					"Ignore: " + mIgnore + "\n" +
					"UpdateByFieldValue: " + mUpdateByFieldValue + "\n";
	}

	/**Short description of this rule.
	 * @return a string containing the id, name and expression.
	 */
	public String toShortString()
	{
		String tmp = "MailRule"+ mId + " [" + mRuleName + "] [" + mExpression + "]"; 
		return tmp;
	}

	
	/**
	 * Manual check of TextCategorizer and RegexUtil.firstGroup.
	 */
	public static void main(String args[]) throws Exception
	{
		try
		{
			String text = "Facts about the land, people, history, government, political conditions, economy, foreign relations of Italy";
			TextCategorizer categorizer = new TextCategorizer();
			String lang = categorizer.categorize(text);
			System.out.println("Lang: " + lang);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		String applyTo = "go\nPhone...: 5552123\nstop";
		String exp = "^Phone\\.\\.\\.: (\\d+)$";
		String value = RegexUtil.firstGroup(applyTo, exp);
		System.out.println(value);
	}	
}
